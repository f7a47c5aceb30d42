// Stand-in for the Unity Ads SDK's banner size: the stand-in's view takes its size from its container.
package com.unity3d.services.banners;

public class UnityBannerSize {
    public UnityBannerSize(int width, int height) {
    }
}
