package com.dorlebex.sdk.api.ui_views.one_item_view;

/**
 * Click listener of the one-item view pager; HtmlAdView accepts it without using it.
 */
public interface OneItemClickListener {
}
