/*
 * Keeps at most one shared HtmlAdView per full-screen ad type in static fields, so a view created
 * in one place can be fetched in another. createViewForType builds a new view and stores it,
 * replacing any earlier view of that type. takeViewForType returns the stored view after detaching
 * it from its current parent. createView builds a view that is not stored.
 */
package com.dorlebex.sdk.api.ui_views.html_view;

import android.content.Context;
import android.util.Log;
import android.view.ViewGroup;

import com.dorlebex.sdk.api.DorlebexAdFormat;

/**
 * Manager to handle static persistence of the HtmlAdView.
 * It is used in order to surface a reusable view for a given AdType.
 */
public class HtmlViewManager {

    /**
     * Set only by createViewForType; it stays null until the first INTERSTITIAL view is created.
     */
    static HtmlAdView interstitialView;
    static HtmlAdView rewardedView;


    public static HtmlAdView createViewForType(Context context, DorlebexAdFormat.AdType adType) {
        switch (adType) {
            case INTERSTITIAL:
                interstitialView = new HtmlAdView(context, false);
                return interstitialView;
            case REWARDED_VIDEO:
                rewardedView = new HtmlAdView(context, false);
                return rewardedView;
            default:
                Log.e("DorlebexHtmlManager", "Error: Dorlebex HtmlManager got an unknown adType.");
                return null;
        }
    }

    public static HtmlAdView createView(Context context, boolean clearCache) {
        return new HtmlAdView(context, clearCache);
    }

    /**
     * A null adType throws NullPointerException from the switch; a type with no stored view
     * returns null.
     */
    public static HtmlAdView takeViewForType(Context context, DorlebexAdFormat.AdType adType) {
        switch (adType) {
            case INTERSTITIAL:
                // detach the saved view
                ViewGroup parent;
                // Detaching first lets the caller add the view to a new parent, which Android
                // rejects while the view still has one.
                if (interstitialView != null && (parent = (ViewGroup) interstitialView.getParent()) != null) {
                    parent.removeView(interstitialView);
                }
                return interstitialView;

            case REWARDED_VIDEO:
                // detach the saved view
                if (rewardedView != null && (parent = (ViewGroup) rewardedView.getParent()) != null) {
                    parent.removeView(rewardedView);

                }
                return rewardedView;

            default:
                return null;
        }
    }
}
