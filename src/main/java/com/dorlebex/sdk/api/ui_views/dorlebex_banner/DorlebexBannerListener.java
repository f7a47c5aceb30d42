package com.dorlebex.sdk.api.ui_views.dorlebex_banner;

/**
 * Receives the banner results reported by DorlebexBannerPresenter.
 */
public interface DorlebexBannerListener {

    void onBannerReady();

    void onBannerError(String errorMessage);

    /**
     * A separate result from onBannerError. A listener has to handle both.
     */
    void onBannerNoOffers();

    void onBannerClose();
}
