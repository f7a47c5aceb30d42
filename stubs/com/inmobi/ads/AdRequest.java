// Stand-in part of the InMobi SDK: the fetch and render steps of one placement, shared by banners
// and interstitials. A started SDK fills a positive placement after a short main-looper delay.
package com.inmobi.ads;

import android.os.Handler;
import android.os.Looper;

import com.inmobi.sdk.InMobiSdk;

final class AdRequest implements PreloadManager {
    /** Bid of every fetched ad: a CPM of 1.5 USD. */
    private static final double BID = 1.5;
    private static final long LOAD_DELAY_MS = 100;

    interface Result {
        /** Either info or status is null; rendered tells a load from a fetch. */
        void onResult(boolean rendered, AdMetaInfo info, InMobiAdRequestStatus status);
    }

    private final long placementId;
    private final Result result;
    private AdMetaInfo fetched;

    AdRequest(long placementId, Result result) {
        this.placementId = placementId;
        this.result = result;
    }

    @Override
    public void preload() {
        fetch(false);
    }

    @Override
    public void load() {
        AdMetaInfo info = fetched;
        fetched = null;
        if (info == null) {
            fetch(true);
        } else {
            new Handler(Looper.getMainLooper()).post(() -> result.onResult(true, info, null));
        }
    }

    private void fetch(boolean render) {
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            // In this stub no network request is made: the outcome hangs only on the start and the
            // placement's sign.
            InMobiAdRequestStatus.StatusCode code = !InMobiSdk.isSDKInitialized()
                    ? InMobiAdRequestStatus.StatusCode.CONFIGURATION_ERROR
                    : placementId <= 0 ? InMobiAdRequestStatus.StatusCode.NO_FILL : null;
            if (code != null) {
                result.onResult(render, null, new InMobiAdRequestStatus(code));
                return;
            }
            AdMetaInfo info = new AdMetaInfo(placementId + "-" + System.nanoTime(), BID);
            if (!render) fetched = info;
            result.onResult(render, info, null);
        }, LOAD_DELAY_MS);
    }
}
