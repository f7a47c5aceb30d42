// Stand-in for the SuperAwesome SDK's banner view: a plain view with the network's name.
package tv.superawesome.sdk.publisher;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;

public class SABannerAd extends TextView {
    private SAInterface listener;
    private int placementId;
    private boolean loaded;

    public SABannerAd(Context context) {
        super(context);
        setText("SuperAwesome");
        setGravity(Gravity.CENTER);
        setOnClickListener(v -> send(SAEvent.adClicked));
    }

    public void setListener(SAInterface listener) {
        this.listener = listener;
    }

    /** Test mode has no effect on the stand-in. */
    public void setTestMode(boolean value) {
    }

    public void setColorTransparent() {
        setBackgroundColor(Color.TRANSPARENT);
    }

    /** A positive placement fills after a short delay; any other is empty. */
    public void load(int placementId) {
        this.placementId = placementId;
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (!AwesomeAds.isInitialized()) {
                send(SAEvent.adFailedToLoad);
            } else {
                loaded = placementId > 0;
                send(loaded ? SAEvent.adLoaded : SAEvent.adEmpty);
            }
        }, SAFullscreenAd.LOAD_DELAY_MS);
    }

    public boolean hasAdAvailable() {
        return loaded;
    }

    public void play(Activity activity) {
        send(loaded ? SAEvent.adShown : SAEvent.adFailedToShow);
    }

    public void close() {
        loaded = false;
        listener = null;
    }

    private void send(SAEvent event) {
        if (listener != null) listener.onEvent(placementId, event);
    }
}
