// Stand-in for the Vungle SDK's banner config; the stand-in's view takes its size from its container.
package com.vungle.warren;

public class BannerAdConfig {
    public BannerAdConfig(AdConfig.AdSize size) {
    }
}
