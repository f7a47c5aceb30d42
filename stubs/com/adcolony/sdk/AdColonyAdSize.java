// Stand-in for the AdColony SDK's banner sizes: the stand-in's view takes its size from its container.
package com.adcolony.sdk;

public class AdColonyAdSize {
    public static final AdColonyAdSize BANNER = new AdColonyAdSize();
    public static final AdColonyAdSize LEADERBOARD = new AdColonyAdSize();
    public static final AdColonyAdSize MEDIUM_RECTANGLE = new AdColonyAdSize();

    private AdColonyAdSize() {
    }
}
