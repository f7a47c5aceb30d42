// Stand-in part of the SuperAwesome SDK: the shared state and full-screen dialog of SAVideoAd and SAInterstitialAd.
package tv.superawesome.sdk.publisher;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashSet;
import java.util.Set;

/**
 * SAVideoAd and SAInterstitialAd each hold one instance. After init, a loaded placement stays in a
 * set until one play removes it. That play opens a plain full-screen dialog with the network's
 * name instead of a real video or creative.
 */
final class SAFullscreenAd {
    static final long LOAD_DELAY_MS = 100;

    private final boolean video;
    private final Set<Integer> loaded = new HashSet<>();
    private SAInterface listener;

    SAFullscreenAd(boolean video) {
        this.video = video;
    }

    void setListener(SAInterface listener) {
        this.listener = listener;
    }

    boolean hasAdAvailable(int placementId) {
        return loaded.contains(placementId);
    }

    /** A positive placement fills after a short delay; any other is empty. */
    void load(int placementId) {
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            SAEvent event;
            if (!AwesomeAds.isInitialized()) event = SAEvent.adFailedToLoad;
            else if (placementId <= 0) event = SAEvent.adEmpty;
            else event = loaded.add(placementId) ? SAEvent.adLoaded : SAEvent.adAlreadyLoaded;
            send(placementId, event);
        }, LOAD_DELAY_MS);
    }

    /** Shows the loaded ad once: a tap on the body is a click; Close ends a video and closes. */
    void play(int placementId, Activity activity) {
        if (!loaded.remove(placementId)) {
            send(placementId, SAEvent.adFailedToShow);
            return;
        }
        Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        Button close = new Button(activity);
        close.setText("Close");
        close.setOnClickListener(v -> {
            dialog.dismiss();
            if (video) send(placementId, SAEvent.adEnded);
            send(placementId, SAEvent.adClosed);
        });
        TextView body = new TextView(activity);
        body.setText("SuperAwesome");
        body.setGravity(Gravity.CENTER);
        body.setOnClickListener(v -> send(placementId, SAEvent.adClicked));
        layout.addView(close);
        layout.addView(body, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        dialog.setContentView(layout);
        dialog.setCancelable(false);
        dialog.show();
        send(placementId, SAEvent.adShown);
    }

    private void send(int placementId, SAEvent event) {
        if (listener != null) listener.onEvent(placementId, event);
    }
}
