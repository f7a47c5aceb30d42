package com.dorlebex.sdk.api.ui_views.interstitial;

/**
 * Base of the full-screen ad formats: holds the InterstitialView and the listener types.
 */
public class InterstitialBase {

    protected InterstitialView view;

    public interface AdListener {
        void onInterstitialReady();

        void onInterstitialError();

        void onInterstitialNoOffers();

        void onInterstitialOpen();

        void onInterstitialClose();
    }

    /**
     * InterstitialView passes the page's reward callbacks here when a listener is set.
     */
    public interface RewardListener {
        void onRewardReceived();

        void onRewardedVideoStarted();
    }
}
