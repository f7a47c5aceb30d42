// Stand-in for the Vungle SDK's ad config: only the banner sizes the project names.
package com.vungle.warren;

public class AdConfig {
    public enum AdSize { BANNER, BANNER_SHORT, BANNER_LEADERBOARD, VUNGLE_MREC }
}
