/*
 * Tracks the load and show state of one network ad. Loading relies on the inherited RequestState:
 * beginRequest, onRequestSuccess, onRequestFailed and getCurrStatus hold the request status, and
 * this class adds the cached flag, the last error message and code, and an ignore switch. Load
 * results go to loadListener and show events go to contentListener, each posted to the worker
 * through CASHandler.runOnWorker. initManager should run before any request so that the type, cpm,
 * info and logger are set.
 */
package com.cleversolutions.ads.mediation;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.cleversolutions.ads.AdStatusHandler;
import com.cleversolutions.ads.AdType;
import com.cleversolutions.ads.AdsSettings;
import com.cleversolutions.ads.android.CAS;
import com.cleversolutions.basement.CASHandler;
import com.cleversolutions.internal.ActivityTracker;
import com.cleversolutions.internal.content.AdContent;
import com.cleversolutions.internal.content.FullscreenContent;
import com.cleversolutions.internal.mediation.BidLogger;
import com.cleversolutions.internal.mediation.LoadListener;
import com.cleversolutions.internal.mediation.MediationGlobals;
import com.cleversolutions.internal.mediation.RequestState;

/**
 * One loadable ad of a network. The mediation calls beginRequest on its worker thread, which
 * calls requestAd; the agent reports back with onAdLoaded or onAdFailedToLoad from any thread,
 * and the load listener and the shown content hear of it on the worker thread.
 */
public abstract class MediationAgent extends RequestState implements AdStatusHandler {
    private int index = -1;
    /**
     * Stays -1 until initManager supplies the price that getCpm reports.
     */
    private double cpm = -1.0;
    @Nullable
    private String message;
    private int loadCode = -1;
    /**
     * Volatile because SDK callbacks may write it from any thread while isAdCached reads it
     * elsewhere.
     */
    private volatile boolean cached;
    /**
     * Flipped by toggleIgnoreMode; while true, isRequestAllowed is false and getStatus reports
     * "Ignored".
     */
    private boolean ignored;
    @NonNull
    private AdType adType = AdType.None;
    @Nullable
    private MediationInfo info;
    @Nullable
    private volatile LoadListener loadListener;
    @Nullable
    private volatile BidLogger manager;
    @Nullable
    private volatile AdContent contentListener;

    /**
     * Without info, getNetwork returns "" and getIdentifier falls back to it; without a manager,
     * log output goes to Logcat.
     */
    public void initManager(@NonNull AdType type, @Nullable BidLogger manager, double cpm,
                            @NonNull MediationInfo info) {
        this.adType = type;
        this.manager = manager;
        this.cpm = cpm;
        this.info = info;
    }

    /** Starts loading the ad: may run on the worker thread, see requestMainThread. */
    protected abstract void requestAd();

    /**
     * The default implementation reports a failure, so a shown content hears onShowFailed instead
     * of waiting for a callback that never comes.
     */
    protected void showAd() {
        showFailed("Show not supported");
    }

    /** Runs onRequestMainThread on the main thread; a throw there fails the load. */
    public final void requestMainThread() {
        CASHandler.INSTANCE.main(() -> {
            try {
                // A throw becomes a load failure with code 0, so the waiting request still ends.
                onRequestMainThread();
            } catch (Throwable e) {
                onAdFailedToLoad(e.toString(), 0);
            }
        });
    }

    protected void onRequestMainThread() {
    }

    @Override
    public void beginRequest() {
        super.beginRequest();
        // Cleared before requestAd, so the previous ad does not count as loaded while the new
        // request runs.
        cached = false;
        requestAd();
    }

    @Override
    public boolean isRequestAllowed() {
        return !ignored && super.isRequestAllowed();
    }

    @Override
    public void onRequestTimeout() {
        // Unlike a load failure, a timeout leaves loadCode and cached unchanged and sends only
        // onFailedToLoad, without onAgentStateChanged.
        super.onRequestTimeout();
        message = "Timeout";
        warning("Request timeout");
        // The volatile field is read once into a local, so the posted task uses the same listener
        // that was null-checked even if setLoadListener changes it meanwhile.
        LoadListener listener = loadListener;
        if (listener != null) CASHandler.INSTANCE.runOnWorker(() -> listener.onFailedToLoad(this));
    }

    public void onAdLoaded() {
        message = null;
        loadCode = -1;
        cached = true;
        // The request state is updated before the listener task is posted, so onAgentStateChanged
        // already sees the Loaded status.
        onRequestSuccess();
        log("Loaded", true);
        LoadListener listener = loadListener;
        if (listener != null) CASHandler.INSTANCE.runOnWorker(() -> {
            listener.onAgentStateChanged(this);
            listener.onLoaded(this);
        });
    }

    /** Fails with the growing retry delay. */
    public void onAdFailedToLoad(@Nullable String message, int code) {
        onAdFailedToLoad(message, code, -1f);
    }

    /**
     * delay is in seconds before the next request is allowed: 0 allows it at once, a negative
     * delay uses the growing retry delay. Code 6 (configuration) marks the agent invalid.
     */
    public void onAdFailedToLoad(@Nullable String message, int code, float delay) {
        this.message = message;
        loadCode = code;
        cached = false;
        // Converts seconds to milliseconds: a delay of 2.5 gives 2500, 0 gives 0, and any negative
        // delay gives -1. Code 6 passes status 6 (getStatus shows "Invalid config"); every other
        // code passes 3 ("Failed").
        onRequestFailed(delay < 0 ? -1L : (long) (delay * 1000), code == 6 ? 6 : 3);
        log("Failed: " + message + " Code: " + code, false);
        LoadListener listener = loadListener;
        if (listener != null) CASHandler.INSTANCE.runOnWorker(() -> {
            listener.onAgentStateChanged(this);
            listener.onFailedToLoad(this);
        });
    }

    /** Shows the loaded ad on the main thread; the ad is spent from here on. */
    public final void tryShowFullscreenAd(@NonNull FullscreenContent content) {
        // The content is set before showAd is posted, so callbacks fired during the show reach it.
        contentListener = content;
        // Cleared at once, so the same ad is not offered again while it is being shown.
        cached = false;
        CASHandler.INSTANCE.main(() -> {
            try {
                showAd();
            } catch (Throwable e) {
                showFailed(e.toString());
            }
        });
    }

    public final void onAdShown() {
        AdContent content = contentListener;
        // Show callbacks are posted to the worker and are dropped when no content was given
        // through tryShowFullscreenAd or setContentListener.
        if (content != null) CASHandler.INSTANCE.runOnWorker(() -> content.notifyShown(this));
    }

    public final void onAdClicked() {
        AdContent content = contentListener;
        if (content != null) CASHandler.INSTANCE.runOnWorker(() -> content.notifyClick(this));
    }

    public final void onAdCompleted() {
        AdContent content = contentListener;
        if (content != null) CASHandler.INSTANCE.runOnWorker(() -> content.onCompleted(this));
    }

    public final void onAdClosed() {
        AdContent content = contentListener;
        if (content != null) CASHandler.INSTANCE.runOnWorker(() -> content.onClosed(this));
    }

    public final void showFailed(@NonNull String message) {
        AdContent content = contentListener;
        // Without a content, the failure is only logged.
        if (content != null) CASHandler.INSTANCE.runOnWorker(() -> content.onShowFailed(this, message));
        else warning("Show failed: " + message);
    }

    /** Releases the ad; subclasses free their SDK objects and call super. */
    public void disposeAd() {
        // Subclasses that override this must call super, or isAdCached keeps reporting an ad that
        // has been released.
        cached = false;
    }

    public final void safeDisposeAd() {
        try {
            // A throw from an SDK release is only logged, so the caller's cleanup goes on.
            disposeAd();
        } catch (Throwable e) {
            warning("Dispose failed: " + e);
        }
    }

    /** Runs onDestroyMainThread(target) on the main thread when the target is not null. */
    public final void destroyMainThread(@Nullable Object target) {
        // A null target returns at once, so nothing is posted to the main thread.
        if (target == null) return;
        CASHandler.INSTANCE.main(() -> {
            try {
                onDestroyMainThread(target);
            } catch (Throwable e) {
                warning("Destroy failed: " + e);
            }
        });
    }

    public void onDestroyMainThread(@NonNull Object target) {
    }

    public final void log(@NonNull String message) {
        log(message, false);
    }

    /** Verbose messages are printed in debug mode only. */
    public final void log(@NonNull String message, boolean verbose) {
        String text = "[" + getNetwork() + "] " + message;
        BidLogger logger = manager;
        // With a manager, output goes to its logger with the verbose flag; without one, only debug
        // mode prints to Logcat, while warning below always prints.
        if (logger != null) logger.logInfo(text, verbose);
        else if (MediationGlobals.INSTANCE.getDebugMode()) Log.d("CAS", text);
    }

    public final void warning(@NonNull String message) {
        String text = "[" + getNetwork() + "] " + message;
        BidLogger logger = manager;
        if (logger != null) logger.logWarn(text);
        else Log.w("CAS", text);
    }

    @NonNull
    public final ContextService getContextService() {
        return ActivityTracker.INSTANCE.getContextService();
    }

    /** The context of the manager's request (the showing activity), else the app's. */
    @NonNull
    public final Context getContext() {
        BidLogger logger = manager;
        // A manager whose context is null also falls back to the context service.
        Context context = logger != null ? logger.getContext() : null;
        return context != null ? context : getContextService().getContext();
    }

    /** Throws ActivityNotFoundException when no activity is available. */
    @NonNull
    public final Activity findActivity() {
        Context context = getContext();
        // A non-activity context falls through to the tracked activity, whose lookup throws when
        // there is none.
        if (context instanceof Activity) return (Activity) context;
        return getContextService().getActivity();
    }

    @NonNull
    public final AdsSettings getAdSettings() {
        return CAS.getSettings();
    }

    public final boolean isDemo() {
        return Boolean.TRUE.equals(MediationGlobals.INSTANCE.getTestMode());
    }

    public boolean isShowWithoutNetwork() {
        return true;
    }

    @Override
    public boolean isAdCached() {
        return cached;
    }

    @Override
    public final void toggleIgnoreMode() {
        // Each call toggles, so two calls restore the previous mode; the listener is told so it
        // can read the new status.
        ignored = !ignored;
        LoadListener listener = loadListener;
        if (listener != null) CASHandler.INSTANCE.runOnWorker(() -> listener.onAgentStateChanged(this));
    }

    @NonNull
    @Override
    public final AdType getAdType() {
        return adType;
    }

    @NonNull
    @Override
    public String getNetwork() {
        MediationInfo data = info;
        return data != null ? data.getNet() : "";
    }

    @Override
    public int getPriceAccuracy() {
        return 0;
    }

    @Override
    public final double getCpm() {
        return cpm;
    }

    @NonNull
    @Override
    public String getVersionInfo() {
        return "";
    }

    @Override
    public String getIdentifier() {
        MediationInfo data = info;
        // Without info this falls back to getNetwork, which is then "".
        return data != null ? data.getIdentifier() : getNetwork();
    }

    @Nullable
    @Override
    public String getCreativeIdentifier() {
        return null;
    }

    @NonNull
    @Override
    public String getStatus() {
        if (ignored) return "Ignored";
        // Status 0 splits by the cached flag: "Loaded" when an ad is held, else "Awake". Any
        // status outside 0 to 6 reads "Pending".
        switch (getCurrStatus()) {
            case 0:
                return isAdCached() ? "Loaded" : "Awake";
            case 1:
                return "Init failed";
            case 2:
                return "Loading";
            case 3:
                return "Failed";
            case 4:
                return "Timeout";
            case 5:
                return "Not supported";
            case 6:
                return "Invalid config";
            default:
                return "Pending";
        }
    }

    @NonNull
    @Override
    public String getError() {
        String text = message;
        // Null after a successful load, so the error reads "" then.
        return text != null ? text : "";
    }

    public final int getIndex() {
        return index;
    }

    public final void setIndex(int index) {
        this.index = index;
    }

    @Nullable
    public final String getMessage() {
        return message;
    }

    public final void setMessage(@Nullable String message) {
        this.message = message;
    }

    /** Error code of the last failed load, -1 when none. */
    public final int getLoadCode() {
        // onAdLoaded resets it to -1, and onAdFailedToLoad sets it to the code passed in.
        return loadCode;
    }

    public final void setLoadCode(int loadCode) {
        this.loadCode = loadCode;
    }

    @Nullable
    public final LoadListener getLoadListener() {
        return loadListener;
    }

    public final void setLoadListener(@Nullable LoadListener listener) {
        loadListener = listener;
    }

    @Nullable
    public final BidLogger getManager() {
        return manager;
    }

    public final void setManager(@Nullable BidLogger manager) {
        this.manager = manager;
    }

    @Nullable
    public final AdContent getContentListener() {
        return contentListener;
    }

    public final void setContentListener(@Nullable AdContent listener) {
        contentListener = listener;
    }
}
