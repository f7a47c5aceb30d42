/*
 * Lists where the banner view places its container; the view turns each value into layout rules.
 */
package com.dorlebex.sdk.api.ui_views.new_dorlebex_banner;

public enum BannerPosition {
    @Deprecated
    TOP,
    @Deprecated
    BOTTOM,
    CENTER,
    TOP_LEFT,
    TOP_CENTER,
    TOP_RIGHT,
    BOTTOM_LEFT,
    BOTTOM_RIGHT,
    BOTTOM_CENTER
}
