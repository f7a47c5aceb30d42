// Stand-in for the SuperAwesome SDK's entry point: only what the project calls.
package tv.superawesome.sdk.publisher;

import android.app.Application;

public class AwesomeAds {
    private static boolean initialized;

    /** The stand-in needs nothing to start; loads made before init fail as not ready. */
    public static void init(Application application, boolean debug) {
        initialized = true;
    }

    static boolean isInitialized() {
        return initialized;
    }
}
