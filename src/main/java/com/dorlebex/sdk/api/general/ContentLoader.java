/*
 * Requests ad content for a source, label and category through ServerConnector and reports one of
 * three outcomes to a LoadListener: error, no content, or loaded. A per-instance loading flag
 * blocks overlapping requests until the server answers. Every response with data logs one
 * impression event with the count of sponsored items before the listener is told.
 */
package com.dorlebex.sdk.api.general;

import android.content.Context;
import android.util.Log;

import com.dorlebex.events.EventTracker;
import com.dorlebex.sdk.api.server_connect.ResponseCallback;
import com.dorlebex.sdk.api.server_connect.ServerConnector;
import com.dorlebex.sdk.api.server_connect.ServerResponse;
import com.dorlebex.sdk.api.structure.AdItem;
import com.dorlebex.sdk.api.structure.AdResponse;

public class ContentLoader {

    public interface LoadListener {
        void onNoContent();

        void onContentLoaded(AdResponse adResponse);

        void onError();
    }

    private boolean loading;
    /**
     * May be null; every callback checks it, and results are then dropped silently.
     */
    LoadListener listener;

    public ContentLoader(LoadListener listener) {
        this.listener = listener;
    }

    /**
     * Only one request runs per instance. Calls made while it is pending are dropped without
     * notifying the listener; the flag is cleared before the listener hears of the result, so a
     * listener may load again from its callback.
     */
    public void loadContent(final Context context, final String source, final String label, final String category) {

        if (loading)
            return;

        loading = true;

        ServerConnector.getInstance(context).requestContent(context, label, source, category, new ResponseCallback<AdResponse>() {
            @Override
            public void onFailure() {
                loading = false;

                if (listener != null)
                    listener.onError();
            }

            @Override
            public void onResponse(ServerResponse<?> response) {
                loading = false;
                // A missing response or missing payload counts as an error, the same as a network
                // failure.
                if (response == null || response.getData() == null) {
                    if (listener != null)
                        listener.onError();
                } else {
                    // The returned AdResponse is stamped with the requesting source and label
                    // before anyone sees it.
                    AdResponse adResponse = (AdResponse) response.getData();
                    adResponse.setSource(source);
                    adResponse.setLabel(label);
                    int sponsoredOffersCount = 0;
                    if (adResponse.hasContent()) {
                        for (AdItem item : adResponse.getItems()) {
                            if (item.isSponsored()) {
                                sponsoredOffersCount++;
                            }
                        }
                    }
                    // Logged even when there are no items, with a count of 0. For example, 5 items
                    // of which 2 are sponsored report 2.
                    EventTracker.getInstance(context).logImpression(context, source, label, EventTracker.EVENT_IMPRESSION, "Sponsored Content", "Impression Served", null, sponsoredOffersCount);
                    if (adResponse.hasContent()) {
                        if (listener != null) {
                            listener.onContentLoaded(adResponse);
                        }
                    } else {
                        if (listener != null) {
                            Log.d("ContentLogicLoader", "loadWaterfall | isHasContentToShow() = false. No offers.");
                            listener.onNoContent();
                        }
                    }
                }
            }
        });
    }
}
