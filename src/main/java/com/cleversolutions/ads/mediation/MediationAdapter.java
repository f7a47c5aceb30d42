package com.cleversolutions.ads.mediation;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.cleversolutions.ads.AdSize;
import com.cleversolutions.ads.AdsSettings;
import com.cleversolutions.ads.android.CAS;
import com.cleversolutions.ads.bidding.BiddingUnit;
import com.cleversolutions.basement.CASEvent;
import com.cleversolutions.basement.CASHandler;
import com.cleversolutions.internal.ActivityTracker;
import com.cleversolutions.internal.mediation.MediationGlobals;

import kotlin.NotImplementedError;
import kotlin.jvm.JvmClassMappingKt;
import kotlin.reflect.KClass;

/**
 * Joins one network to the mediation: initializes its SDK once and creates its agents.
 * Adapters are created by reflection, so each subclass needs a no-argument constructor.
 */
public abstract class MediationAdapter {
    /** Delay after which an initialization reported as delayed counts as done. */
    private static final long INIT_DELAY_MILLIS = 1000L;

    private final String net;
    // 0 - ready, 1 - not initialized, 2 - initializing, 3 - initialization failed, 5 - unavailable
    private volatile int state = 1;
    /**
     * Holds the latest validation or initialization error, and is empty before any error.
     */
    private String errorMessage = "";
    private String appID = "";
    private final float[] adTypeECPM = new float[3];
    private final CASEvent<MediationInitListener> initListeners = new CASEvent<>();

    public MediationAdapter(@NonNull String net) {
        this.net = net;
    }

    @NonNull
    public final String getNet() {
        return net;
    }

    public final int getState() {
        return state;
    }

    @NonNull
    public final String getErrorMessage() {
        return errorMessage;
    }

    public final boolean isInitialized() {
        return state == 0;
    }

    /** Early networks are initialized as soon as the remote config is applied. */
    public boolean isEarlyInit() {
        return false;
    }

    /** Floor eCPM per ad type: banner, interstitial, rewarded. */
    @NonNull
    public final float[] getAdTypeECPM() {
        return adTypeECPM;
    }

    @NonNull
    public final String getAppID() {
        return appID;
    }

    public final void setAppID(@NonNull String appID) {
        this.appID = appID;
    }

    @NonNull
    public String getAdapterVersion() {
        return "";
    }

    /** The SDK version the adapter was made for; empty when any version will do. */
    @NonNull
    public String getRequiredVersion() {
        return "";
    }

    /** A class of the network SDK; loading it fails when the SDK is not bundled. */
    @NonNull
    public KClass<?> getNetworkClass() {
        return JvmClassMappingKt.getKotlinClass(getClass());
    }

    /** The SDK version; an adapter may also check here that the SDK works. */
    @NonNull
    public String getVersionAndVerify() {
        return getAdapterVersion();
    }

    /** Empty when the network settings are valid, else what is wrong with them. */
    @NonNull
    public String getVerifyError() {
        return "";
    }

    public void prepareSettings(@NonNull MediationInfo info) {
    }

    /**
     * Marks the network unavailable (state 5) when its SDK is missing or its settings are not
     * valid. Only a network not yet initialized is checked.
     */
    public final void validateBeforeInit() {
        // Only state 1 is checked, so a ready, initializing, failed or unavailable adapter keeps
        // its state.
        if (state != 1) return;
        String error;
        // Throwable, not Exception, is caught because a missing SDK class surfaces as a linkage
        // Error rather than an exception.
        try {
            getNetworkClass();
            String version = getVersionAndVerify();
            String required = getRequiredVersion();
            // A version mismatch only warns and never blocks. The prefix match means a required
            // "7.2" accepts "7.2.1".
            if (!required.isEmpty() && !version.startsWith(required))
                Log.w("CAS", "[" + net + "] SDK version " + version + " is not the required " + required);
            error = getVerifyError();
        } catch (Throwable e) {
            error = "SDK not found: " + e;
        }
        // An empty error leaves the state at 1, so the caller goes on to initialize.
        if (!error.isEmpty()) {
            errorMessage = error;
            state = 5;
            Log.e("CAS", "[" + net + "] " + error);
        }
    }

    /**
     * Starts the SDK initialization once, on the main thread. Subscribers are told at its end,
     * and at once when the network turned out unavailable.
     */
    public final void initialize() {
        // The lock stops two callers from both moving the state from 1 to 2 and running initMain
        // twice.
        synchronized (this) {
            if (state == 1) validateBeforeInit();
            if (state != 1) {
                // In state 2 the listeners wait for onInitialized. States 0, 3 and 5 are final, so
                // waiting listeners are told at once.
                if (state != 2) notifyInitListeners();
                return;
            }
            // Set inside the lock so that only one call posts initMain.
            state = 2;
        }
        // Runs outside the lock on the main thread. A throw from initMain counts as a failed
        // initialization.
        CASHandler.INSTANCE.main(() -> {
            try {
                initMain();
            } catch (Throwable e) {
                onInitialized(false, e.toString());
            }
        });
    }

    /**
     * Initializes the SDK on the main thread; it must end with onInitialized or
     * onInitializeDelayed.
     */
    protected abstract void initMain();

    /** For SDKs without an init callback: the initialization counts as done after a delay. */
    public final void onInitializeDelayed() {
        CASHandler.INSTANCE.main(INIT_DELAY_MILLIS, () -> {
            // Only an initialization still in progress is completed here, so an earlier callback's
            // result, including a failure, is not overwritten.
            if (state == 2) onInitialized(true, "");
        });
    }

    public final void onInitialized(boolean success, @NonNull String error) {
        // The error and state are set before notifying, so listeners see the final result.
        errorMessage = error;
        state = success ? 0 : 3;
        if (success) {
            if (MediationGlobals.INSTANCE.getDebugMode()) Log.d("CAS", "[" + net + "] Initialized");
        } else {
            Log.w("CAS", "[" + net + "] Initialization failed: " + error);
        }
        notifyInitListeners();
    }

    public final void subscribeOnInit(@NonNull MediationInitListener listener) {
        initListeners.add(listener);
        // The initialization may have ended while the listener was added
        int current = state;
        // The state is read once into a local. A duplicate notification is harmless because each
        // notify takes and clears the list under its lock.
        if (current != 1 && current != 2) notifyInitListeners();
    }

    private void notifyInitListeners() {
        CASEvent.Node<MediationInitListener> node;
        // The list is taken and cleared under the lock, so each added listener is called at most
        // once even when two threads notify. Calls run outside the lock.
        synchronized (initListeners) {
            node = initListeners.getRoot();
            initListeners.clear();
        }
        while (node != null) {
            CASEvent.Node<MediationInitListener> next = node.getNext();
            // A throwing listener is logged and does not stop the rest.
            try {
                node.getValue().onMediationInitialized(this);
            } catch (Throwable e) {
                Log.e("CAS", "Catched SafeEvent", e);
            }
            node = next;
        }
    }

    public void onDebugModeChanged(boolean isDebugMode) {
    }

    public void onMuteAdSoundsChanged(boolean muted) {
    }

    public void onInitSecondProcess(@NonNull Context context) {
    }

    @Nullable
    public MediationAgent initInterstitial(@NonNull MediationInfo info) {
        // This default throws Kotlin's NotImplementedError, an Error, for a network that does not
        // support the format.
        throw new NotImplementedError();
    }

    @Nullable
    public MediationAgent initRewarded(@NonNull MediationInfo info) {
        throw new NotImplementedError();
    }

    /** Throws when the size is not supported, so the caller falls back to initBanner(info). */
    @Nullable
    public MediationBannerAgent initBanner(@NonNull MediationInfo info, @NonNull AdSize size) {
        throw new NotImplementedError();
    }

    @Nullable
    public MediationBannerAgent initBanner(@NonNull MediationInfo info) {
        throw new NotImplementedError();
    }

    /** Throws NotImplementedError when the network does not bid. */
    @Nullable
    public BiddingUnit initBidding(int adType, @NonNull MediationInfo info, @Nullable AdSize adSize) {
        throw new NotImplementedError();
    }

    /**
     * Name of the setting that holds the format's id, or with bidding its bidding switch:
     * banner_Id (banner_IdLEAD, banner_IdMREC with withSize), inter_Id, reward_Id; the bidding
     * names end in _bid instead of _Id. Null for an unknown ad type.
     */
    @Nullable
    public final String getRemoteField(int adType, @Nullable AdSize adSize, boolean withSize, boolean bidding) {
        String suffix = bidding ? "_bid" : "_Id";
        switch (adType) {
            case 1:
                // The size only matters with withSize. Heights are tested largest first because
                // 250 also passes the 90 test. For example, bidding with height 250 gives
                // "banner_bidMREC", height 90 gives "banner_IdLEAD", and height 50 gives
                // "banner_Id".
                if (withSize && adSize != null) {
                    if (adSize.getHeight() >= 250) return "banner" + suffix + "MREC";
                    if (adSize.getHeight() >= 90) return "banner" + suffix + "LEAD";
                }
                return "banner" + suffix;
            case 2:
                return "inter" + suffix;
            case 4:
                return "reward" + suffix;
            default:
                return null;
        }
    }

    @NonNull
    public final ContextService getContextService() {
        return ActivityTracker.INSTANCE.getContextService();
    }

    @NonNull
    public final AdsSettings getSettings() {
        return CAS.getSettings();
    }

    public final boolean isDemoAdMode() {
        // A null test mode counts as false.
        return Boolean.TRUE.equals(MediationGlobals.INSTANCE.getTestMode());
    }
}
