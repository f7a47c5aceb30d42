/*
 * Builds a small modal dialog in code: a vertical layout with one line of text carrying the SDK
 * version and an OK button that dismisses it, sized from a pixel pair.
 */
package com.dorlebex.sdk.api.dialogs;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorlebex.sdk.api.DorlebexSDK;
import com.dorlebex.sdk.api.general.BaseDialog;

/**
 * The "About" dialog of the ads, sized to the given width and height in pixels.
 */
public class InfoDialog extends BaseDialog {

    public InfoDialog(Context context, int[] sizeWH) {
        super(context, android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        // sizeWH needs at least two entries, index 0 for width and index 1 for height; they are
        // only minimums, so longer text can still grow the layout.
        layout.setMinimumWidth(sizeWH[0]);
        layout.setMinimumHeight(sizeWH[1]);
        TextView text = new TextView(context);
        text.setText("Ads by Dorlebex, made for kids and families. SDK " + DorlebexSDK.getSDKVersion());
        Button close = new Button(context);
        close.setText(android.R.string.ok);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                safeDismiss();
            }
        });
        layout.addView(text);
        layout.addView(close);
        setContentView(layout);
    }
}
