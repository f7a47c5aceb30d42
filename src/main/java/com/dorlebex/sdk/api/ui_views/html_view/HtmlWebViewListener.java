package com.dorlebex.sdk.api.ui_views.html_view;

import org.json.JSONObject;

/**
 * Callbacks of an HtmlAdView and its page. Every callback does nothing by default, so listeners
 * override only what they need.
 */
public class HtmlWebViewListener {

    /**
     * InterstitialView acts on this only while loading, so a later error never reaches its
     * listener.
     */
    public void onErrorReceived() {
    }

    public void onMaximize() {
    }

    public void onDone() {
    }

    public void onToggleWidgetState(boolean shouldShow) {
    }

    public void onHtmlStartedLoading() {
    }

    public void onHtmlFinishedLoading() {
    }

    public void onViewReady() {
    }

    public void onLoadedCallback() {
    }

    public void onClose() {
    }

    /**
     * InterstitialView reports isReady false as no offers and leaves the ad not ready, so it can
     * load again.
     */
    public void onAdReady(boolean isReady, JSONObject adProperties) {
    }

    public void onVastAdReady(boolean isReady, JSONObject vastProperties) {
    }

    public void onRewarded() {
    }

    public void onRewardedVideoStarted() {
    }

    public void onAdStateChanged(HtmlAdView.AdState adState) {
    }
}
