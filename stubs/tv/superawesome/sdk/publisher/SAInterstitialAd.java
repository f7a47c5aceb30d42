// Stand-in for the SuperAwesome SDK's interstitial ads: only what the project calls.
package tv.superawesome.sdk.publisher;

import android.app.Activity;

public class SAInterstitialAd {
    private static final SAFullscreenAd ads = new SAFullscreenAd(false);

    /** Test mode has no effect on the stand-in. */
    public static void setTestMode(boolean value) {
    }

    public static void setListener(SAInterface listener) {
        ads.setListener(listener);
    }

    public static boolean hasAdAvailable(int placementId) {
        return ads.hasAdAvailable(placementId);
    }

    public static void load(int placementId, Activity activity) {
        ads.load(placementId);
    }

    public static void play(int placementId, Activity activity) {
        ads.play(placementId, activity);
    }
}
