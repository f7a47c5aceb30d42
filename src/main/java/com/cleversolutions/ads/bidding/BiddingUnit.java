/*
 * A network's bidding participant. It holds the current bid, the bid's expiry time and the last
 * price, and it reaches its BiddingRequest through a weak reference. Each report method first
 * updates the request state inherited from RequestState. It then queues the request's onBidSuccess
 * or onBidFailed on the worker thread; once the request is gone, the outcome is only kept locally.
 * A unit whose agent bids by loading registers as that agent's load listener, so the agent's load
 * result becomes the bid result. Win and loss notices go to the bid's nurl and lurl on new
 * threads.
 */
package com.cleversolutions.ads.bidding;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.cleversolutions.ads.AdStatusHandler;
import com.cleversolutions.ads.AdType;
import com.cleversolutions.ads.mediation.MediationAgent;
import com.cleversolutions.ads.mediation.MediationBannerAgent;
import com.cleversolutions.ads.mediation.MediationInfo;
import com.cleversolutions.basement.CASHandler;
import com.cleversolutions.internal.bidding.BiddingHelper;
import com.cleversolutions.internal.bidding.BiddingRequest;
import com.cleversolutions.internal.mediation.AdRequestController;
import com.cleversolutions.internal.mediation.BannerController;
import com.cleversolutions.internal.mediation.LoadListener;
import com.cleversolutions.internal.mediation.RequestState;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * One network's place in the auction: bid() asks the network for a price, and the unit reports
 * the result to its BiddingRequest with onRequestSuccess or onBidRequestFailed. The winner's
 * agent then loads the ad.
 */
public abstract class BiddingUnit extends RequestState implements AdStatusHandler, LoadListener {
    /** A received bid can be used this long. */
    private static final long BID_EXPIRE_MILLIS = 30 * 60 * 1000L;

    /**
     * The ad type flag. Values other than 1, 2 and 4 map to AdType.None in getAdType.
     */
    private final int type;
    @NonNull
    private final MediationInfo data;
    @Nullable
    private volatile MediationAgent agent;
    @Nullable
    private volatile BidResponse bid;
    /**
     * Defaults to 1, meaning the cpm is a bid.
     */
    private int priceAccuracy = 1;
    private double lastPrice;
    /**
     * Zero means no usable bid; isAdCached compares this against the current time.
     */
    private volatile long expiresAt;
    @Nullable
    private String error;
    private boolean ignored;
    @Nullable
    private WeakReference<BiddingRequest> manager;

    /** type is the ad type flag: 1 banner, 2 interstitial, 4 rewarded. */
    public BiddingUnit(int type, @NonNull MediationInfo data) {
        this.type = type;
        this.data = data;
    }

    /** Asks the network for a bid; the result comes back through the report methods. */
    public abstract void bid(@NonNull BidRequest request);

    /** The agent that loads the won ad. */
    @NonNull
    public abstract MediationAgent initAgent();

    /** Binds the agent to the request that loads the winner's content. */
    public final void initAgent(@NonNull MediationAgent agent, @NonNull BiddingRequest request) {
        // getCpm is the current bid's price, so this must run before resetBid; afterwards the
        // agent would get 0.
        agent.initManager(getAdType(), request, getCpm(), data);
    }

    /** Keeps the agent that makes the bid request itself; a banner agent gets the banner's size. */
    public final void initAgentOnBidRequest(@NonNull MediationAgent agent) {
        // Kept so getVersionInfo and getCreativeIdentifier can read from the agent.
        this.agent = agent;
        BiddingRequest request = getRequest();
        agent.initManager(getAdType(), request, getCpm(), data);
        // With no live request, the controller is null and no banner size is set.
        AdRequestController controller = request != null ? request.getController() : null;
        if (agent instanceof MediationBannerAgent && controller instanceof BannerController)
            ((MediationBannerAgent) agent).setSize(((BannerController) controller).getAdSize());
    }

    public final void setSelfLoadListenerFor(@NonNull MediationAgent agent) {
        // The unit then gets the agent's onLoaded, onFailedToLoad and onAgentStateChanged
        // callbacks.
        agent.setLoadListener(this);
    }

    /** Accepts a placeholder unit of another mediation that bids through this network. */
    public boolean tryConnectingMediation(@NonNull String mediation, @NonNull MediationInfo data) {
        // By default no placeholder is accepted.
        return false;
    }

    /** The received bid stays usable for a while from now. */
    public final void setExpiredDelay() {
        // 30 * 60 * 1000 = 1,800,000 ms, or 30 minutes. setBid does not set the expiry, so this
        // must follow it or isAdCached stays false.
        expiresAt = System.currentTimeMillis() + BID_EXPIRE_MILLIS;
    }

    public final void resetBid() {
        BidResponse current = bid;
        // With no current bid, lastPrice keeps its earlier value.
        if (current != null) lastPrice = current.getPrice();
        bid = null;
        expiresAt = 0;
    }

    public final double findNetworkECPM(@NonNull String net, int type) {
        return BiddingHelper.INSTANCE.getNetworkEcpm(net, type);
    }

    @Override
    public void onRequestSuccess() {
        // The inherited state is updated and the old error cleared before the request is told.
        super.onRequestSuccess();
        error = null;
        BiddingRequest request = getRequest();
        if (request != null) CASHandler.INSTANCE.runOnWorker(() -> request.onBidSuccess(this));
    }

    public final void onBidRequestFailed(@NonNull String message) {
        onBidRequestFailed(new BiddingError(0, message, null));
    }

    public final void onBidRequestFailed(@NonNull BiddingError error) {
        // The message is kept for getError. The reset makes getCpm 0 and isAdCached false before
        // the request is told.
        this.error = error.getMessage();
        resetBid();
        onRequestFailed(-1L, 3);
        BiddingRequest request = getRequest();
        if (request != null) CASHandler.INSTANCE.runOnWorker(() -> request.onBidFailed(this, error));
    }

    /** A bid still waiting for its response fails with code 2. */
    @Override
    public void onRequestTimeout() {
        // The status must be read before super.onRequestTimeout changes it. Status 2 is the one
        // getStatus shows as "Bidding".
        boolean waiting = getCurrStatus() == 2;
        super.onRequestTimeout();
        if (!waiting) return;
        error = "Timeout";
        BiddingRequest request = getRequest();
        if (request != null)
            CASHandler.INSTANCE.runOnWorker(() -> request.onBidFailed(this, new BiddingError(2, "Timeout", null)));
    }

    @Override
    public boolean isRequestAllowed() {
        // An ignored unit makes no request, whatever the inherited check says.
        return !ignored && super.isRequestAllowed();
    }

    // Load listener of an agent that makes the bid request itself
    @Override
    public void onLoaded(@NonNull MediationAgent agent) {
        onRequestSuccess();
    }

    @Override
    public void onFailedToLoad(@NonNull MediationAgent agent) {
        // The agent's load code becomes the bid error code.
        onBidRequestFailed(new BiddingError(agent.getLoadCode(), agent.getMessage(), null));
    }

    @Override
    public void onAgentStateChanged(@NonNull MediationAgent agent) {
        BiddingRequest request = getRequest();
        // Passes the agent's state changes on through the request.
        if (request != null) request.notifyControllerOfUnit(this);
    }

    /**
     * Sends the win notice URL of the bid ("nurl") with the clearing price; a bid without one
     * answers at once.
     */
    public void sendWinNotice(double price, @NonNull BiddingResponseListener listener) {
        BidResponse current = bid;
        String url = noticeUrl(current, "nurl");
        // The URL is null when there is no bid, no bid object or an empty nurl. The listener is
        // then answered at once on the calling thread.
        if (url == null) {
            listener.onBidResponse(new JSONObject());
            return;
        }
        // The win notice applies its macros with code 0, where the loss notice passes its own
        // code, such as 102 or 103.
        String target = BiddingHelper.INSTANCE.applyAuctionMacros(url, price, 0, current);
        // The HTTP call runs off the calling thread, and results reach the listener through
        // CASHandler.post.
        new Thread(() -> {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(target).openConnection();
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(5000);
                int code = connection.getResponseCode();
                // Any status of 400 or more fails, with that status as the code; a 404, for
                // example, gives code 404.
                if (code >= 400) {
                    CASHandler.INSTANCE.post(() -> listener.onBidRequestFailed(
                            new BiddingError(code, "Win notice HTTP " + code, null)));
                    return;
                }
                String body = read(connection.getInputStream()).trim();
                // A body that does not start with "{", including an empty one, gives an empty
                // object. A body that starts with "{" but is not valid JSON throws into the catch.
                JSONObject response = body.startsWith("{") ? new JSONObject(body) : new JSONObject();
                CASHandler.INSTANCE.post(() -> listener.onBidResponse(response));
            } catch (Throwable e) {
                // Any exception, such as a 5-second timeout, is reported with code 2.
                CASHandler.INSTANCE.post(() -> listener.onBidRequestFailed(new BiddingError(2, e.toString(), null)));
            }
        }).start();
    }

    /** Sends the loss notice URL of the bid ("lurl"), if it has one. */
    public void sendLossNotice(@NonNull AuctionNotice notice) {
        BidResponse current = bid;
        String url = noticeUrl(current, "lurl");
        if (url == null) return;
        String target = BiddingHelper.INSTANCE.applyAuctionMacros(url, notice.getPrice(), notice.getCode(), current);
        new Thread(() -> {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(target).openConnection();
                connection.setConnectTimeout(5000);
                // The response code is read only to complete the request. Its value is ignored,
                // and failures are only logged.
                connection.getResponseCode();
                connection.disconnect();
            } catch (Throwable e) {
                Log.w("CAS", "[" + getNetwork() + "] Loss notice failed: " + e);
            }
        }).start();
    }

    @Nullable
    private static String noticeUrl(@Nullable BidResponse current, String key) {
        JSONObject obj = current != null ? current.getObj() : null;
        // optString gives an empty string for a missing key, so a missing key and an empty value
        // both yield null.
        String url = obj != null ? obj.optString(key) : "";
        return url.isEmpty() ? null : url;
    }

    private static String read(InputStream stream) throws java.io.IOException {
        try (InputStream input = stream) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = input.read(buffer)) > 0) output.write(buffer, 0, count);
            // Decoding happens once all bytes are collected, so multi-byte characters split across
            // buffer reads still decode correctly.
            return output.toString("UTF-8");
        }
    }

    @Nullable
    private BiddingRequest getRequest() {
        WeakReference<BiddingRequest> ref = manager;
        return ref != null ? ref.get() : null;
    }

    public final int getType() {
        return type;
    }

    @NonNull
    public final MediationInfo getData() {
        return data;
    }

    @Nullable
    public final MediationAgent getAgent() {
        return agent;
    }

    public final void setAgent(@Nullable MediationAgent agent) {
        this.agent = agent;
    }

    @Nullable
    public final BidResponse getBid() {
        return bid;
    }

    public final void setBid(@Nullable BidResponse bid) {
        this.bid = bid;
    }

    /** Price of the previous bid, kept after the bid is reset. */
    public final double getLastPrice() {
        return lastPrice;
    }

    @Nullable
    public final WeakReference<BiddingRequest> getManager() {
        return manager;
    }

    public final void setManager(@Nullable WeakReference<BiddingRequest> manager) {
        this.manager = manager;
    }

    /** The network that made the bid; another mediation may sell a third network's ad. */
    @NonNull
    public String getDemandSource() {
        return getNetwork();
    }

    @Override
    public boolean isAdCached() {
        // Both a bid and an unexpired time are needed. A bid set without setExpiredDelay leaves
        // expiresAt at 0, so this returns false.
        return bid != null && System.currentTimeMillis() < expiresAt;
    }

    @Override
    public final void toggleIgnoreMode() {
        // While set, getStatus shows "Ignored" and isRequestAllowed returns false.
        ignored = !ignored;
    }

    @NonNull
    @Override
    public final AdType getAdType() {
        switch (type) {
            case 1:
                return AdType.Banner;
            case 2:
                return AdType.Interstitial;
            case 4:
                return AdType.Rewarded;
            default:
                return AdType.None;
        }
    }

    @NonNull
    @Override
    public final String getNetwork() {
        return data.getNet();
    }

    @Override
    public final int getPriceAccuracy() {
        return priceAccuracy;
    }

    public final void setPriceAccuracy(int priceAccuracy) {
        this.priceAccuracy = priceAccuracy;
    }

    /** Price of the current bid, 0 without one. */
    @Override
    public final double getCpm() {
        BidResponse current = bid;
        return current != null ? current.getPrice() : 0.0;
    }

    @NonNull
    @Override
    public String getVersionInfo() {
        MediationAgent current = agent;
        // Without an agent, the version is looked up by network name.
        return current != null ? current.getVersionInfo() : BiddingHelper.INSTANCE.getNetworkVersion(getNetwork());
    }

    @Override
    public String getIdentifier() {
        return data.getIdentifier();
    }

    @Nullable
    @Override
    public String getCreativeIdentifier() {
        MediationAgent current = agent;
        return current != null ? current.getCreativeIdentifier() : null;
    }

    @NonNull
    @Override
    public String getStatus() {
        if (ignored) return "Ignored";
        switch (getCurrStatus()) {
            case 0:
                // Status 0 reads "Bid received" only while isAdCached holds. Any status other than
                // 0, 2 and 4 reads "No bid".
                return isAdCached() ? "Bid received" : "Awake";
            case 2:
                return "Bidding";
            case 4:
                return "Timeout";
            default:
                return "No bid";
        }
    }

    @NonNull
    @Override
    public String getError() {
        String text = error;
        // Never null; an empty string stands for no error.
        return text != null ? text : "";
    }
}
