// Stand-in for the SuperAwesome SDK's video ads: only what the project calls.
package tv.superawesome.sdk.publisher;

import android.app.Activity;

public class SAVideoAd {
    private static final SAFullscreenAd ads = new SAFullscreenAd(true);

    /** Display options have no effect on the stand-in's dialog. */
    public static void setSmallClick(boolean value) {
    }

    public static void setCloseAtEnd(boolean value) {
    }

    public static void setCloseButton(boolean value) {
    }

    public static void setCloseButtonWarning(boolean value) {
    }

    /**
     * Ignored here; the SDK uses it to request test ads.
     */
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
