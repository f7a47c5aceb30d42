package com.dorlebex.sdk.api.players.web_player;

import android.content.Context;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;

import com.cleversolutions.adapters.dorlebex.DorlebexLog;
import com.dorlebex.sdk.api.general.BaseDialog;
import com.dorlebex.sdk.api.structure.AdItem;

/**
 * In-app full-screen browser for a clicked item: its page, game or HTML content, with a close
 * button. A splash player cannot be cancelled with the back key.
 */
public class WebPlayer extends BaseDialog {

    private final AdItem item;
    private final PlayerType type;
    private final String source;
    private final String label;
    private WebView webView;

    public WebPlayer(Context context, AdItem item, String source, String label, PlayerType type, boolean isSplash) {
        super(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen, true);
        this.item = item;
        this.type = type;
        this.source = source;
        this.label = label;
        // With isSplash the back key does not close the player, so the X button is the only way
        // out.
        setCancelable(!isSplash);
    }

    /** Starts loading the page before the player is shown; only the first call loads. */
    public void prepare() {
        if (webView != null) return;
        webView = new WebView(getContext());
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps link navigation inside this view instead of passing it to
        // another app.
        webView.setWebViewClient(new WebViewClient());
        // HTML_PLAYBACK with a content URL loads that URL, and every other case loads the item's
        // url. A null item or a null URL leaves the view blank but still shown.
        String url = item == null ? null : type == PlayerType.HTML_PLAYBACK && item.getContentUrl() != null ? item.getContentUrl() : item.getUrl();
        DorlebexLog.logDebugTagged("WebPlayer", type + " | " + source + " | " + label + " | " + url);
        if (url != null) webView.loadUrl(url);
        FrameLayout layout = new FrameLayout(getContext());
        layout.addView(webView);
        Button close = new Button(getContext());
        close.setText("X");
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                safeDismiss();
            }
        });
        // Added after the WebView so it draws on top, at the FrameLayout's default top-start
        // corner.
        layout.addView(close, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        setContentView(layout);
    }

    /** Opens the player with openDialog, which BaseDialog requires. */
    @Override
    public void show() {
        // A player already prepared keeps its loaded page.
        prepare();
        openDialog();
    }
}
