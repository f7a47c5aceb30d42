// Stand-in for the Vungle SDK's banner loader: only what the project calls.
package com.vungle.warren;

import android.os.Handler;
import android.os.Looper;

import com.vungle.warren.error.VungleException;

import java.util.HashSet;
import java.util.Set;

public class Banners {
    private static final long LOAD_DELAY_MS = 100;
    private static final int NO_FILL = 1;
    private static final int NOT_INITIALIZED = 9;

    private static final Set<String> loaded = new HashSet<>();

    /** A non-empty placement fills after a short delay; an empty one has no fill. */
    public static void loadBanner(String placementId, String adMarkup, BannerAdConfig config, LoadAdCallback callback) {
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (Vungle.getContext() == null) {
                callback.onError(placementId, new VungleException(NOT_INITIALIZED));
            } else if (placementId.isEmpty()) {
                callback.onError(placementId, new VungleException(NO_FILL));
            } else {
                loaded.add(placementId);
                callback.onAdLoad(placementId);
            }
        }, LOAD_DELAY_MS);
    }

    /** The banner of a loaded placement, once; null when none is loaded. */
    public static VungleBanner getBanner(String placementId, String adMarkup, BannerAdConfig config,
                                         PlayAdCallback callback) {
        if (!loaded.remove(placementId)) return null;
        return new VungleBanner(Vungle.getContext(), placementId, callback);
    }
}
