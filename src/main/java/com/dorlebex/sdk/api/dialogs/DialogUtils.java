package com.dorlebex.sdk.api.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorlebex.sdk.api.general.BaseDialog;
import com.dorlebex.sdk.api.general.utils.DisplayUtils;

import java.util.Random;

/**
 * Parental gate dialogs. The password is the answer to a multiplication only a grown-up can do;
 * while the parental lock is on, ad clicks need it.
 */
public class DialogUtils {

    private static final String PREFS = "dorlebex_sdk";
    private static final String KEY_PARENTAL_LOCK = "parental_lock";
    private static final Random random = new Random();

    public interface DialogCallback {
        /** The dialog was cancelled without an answer. */
        void onDialogDismissed();

        void onPasswordChecked(boolean isCorrect);
    }

    /**
     * Off until a correct answer in the lock dialog turns it on; the flag lives in the
     * "dorlebex_sdk" shared preferences.
     */
    public static boolean isParentalLockActive(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_PARENTAL_LOCK, false);
    }

    /** Asks the password before an ad click goes on. */
    public static void showPasswordDialog(Context context, boolean restoreOrientation, float widthRatio, float heightRatio,
                                          DialogCallback callback) {
        showGate(context, "Ask your parents", restoreOrientation, widthRatio, heightRatio, callback, false);
    }

    /** Switches the parental lock on or off; the right password is needed for either. */
    public static void showParentalLockDialog(Context context, boolean restoreOrientation, float widthRatio, float heightRatio,
                                              DialogCallback callback) {
        // The on or off word shows the state at the moment the dialog opens.
        String title = "Parental lock is " + (isParentalLockActive(context) ? "on" : "off") + ". Answer to switch it";
        showGate(context, title, restoreOrientation, widthRatio, heightRatio, callback, true);
    }

    private static void showGate(final Context context, String title, boolean restoreOrientation, float widthRatio,
                                 float heightRatio, final DialogCallback callback, final boolean toggleLock) {
        // Each factor is 3 to 9, so the answer runs from 9 to 81, as in 7 x 6 = 42.
        final int a = 3 + random.nextInt(7);
        final int b = 3 + random.nextInt(7);
        final BaseDialog dialog = new BaseDialog(context, android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar, restoreOrientation);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView titleView = new TextView(context);
        titleView.setText(title);
        TextView question = new TextView(context);
        question.setText(a + " x " + b + " = ?");
        final EditText answer = new EditText(context);
        answer.setInputType(InputType.TYPE_CLASS_NUMBER);
        Button ok = new Button(context);
        ok.setText(android.R.string.ok);
        layout.addView(titleView);
        layout.addView(question);
        layout.addView(answer);
        layout.addView(ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Compared as text after trimming: " 42 " passes, while "042" and empty input
                // fail.
                boolean isCorrect = answer.getText().toString().trim().equals(String.valueOf(a * b));
                // Flips the state read at click time, not the one shown in the title.
                if (isCorrect && toggleLock) {
                    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                            .putBoolean(KEY_PARENTAL_LOCK, !isParentalLockActive(context)).apply();
                }
                // Dismissed before the callback. Dismissing does not fire the cancel listener, so
                // only onPasswordChecked is called.
                dialog.safeDismiss();
                if (callback != null) callback.onPasswordChecked(isCorrect);
            }
        });
        // Back or a tap outside cancels the dialog; this reports it as onDialogDismissed.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface d) {
                if (callback != null) callback.onDialogDismissed();
            }
        });
        dialog.setContentView(layout);
        dialog.openDialog();
        // Each ratio scales one side of the window, so 1080 px wide at 0.8 gives 864 px.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setLayout((int) (DisplayUtils.getScreenSize(context, true) * widthRatio),
                    (int) (DisplayUtils.getScreenSize(context, false) * heightRatio));
        }
    }
}
