/*
 * Binds a dialog to the Activity found in its context and displays it through openDialog instead
 * of show. openDialog copies the owner's system UI flags and shows the window unfocusable before
 * making it focusable. It can also save and override the owner's requested orientation, which is
 * restored on dismiss and on detach. Content views get an invisible WatcherView child that relays
 * configuration, visibility and focus changes to empty hooks for subclasses.
 */
package com.dorlebex.sdk.api.general;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.cleversolutions.adapters.dorlebex.DorlebexLog;

/**
 * This dialog must be opened with openDialog. show() only logs an error. It can optionally save
 * the owner's requested orientation and restore it afterwards.
 */
public class BaseDialog extends Dialog {
	private final String TAG = BaseDialog.class.getSimpleName();
	
	/**
	 * ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED until saveOrientation runs.
	 */
	protected int savedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
	/**
	 * Fixed at construction. When true, openDialog saves the orientation, and both dismissal and
	 * detachment restore it.
	 */
	private boolean restoreOrientation;
	/**
	 * Null when the context was neither an Activity nor wrapped directly around one; openDialog
	 * and safeDismiss then do nothing.
	 */
	protected Activity ownerActivity;

	public BaseDialog(Context context, int theme) {
		super(context, theme);
		
		attachContext(context, false);
	}
	
	/**
	 * @param restoreOrientation Save current source's required rotation when starting the dialog and restore it upon dialog dismissal.
	 */
	public BaseDialog(Context context, int theme, boolean restoreOrientation) {
		super(context, theme);
		
		attachContext(context, restoreOrientation);
	}

	/**
	 * An Activity is used directly. For other wrappers the base context is cast to Activity. If
	 * the cast fails, the error is logged and ownerActivity stays null, which turns openDialog
	 * into a no-op.
	 */
	private void attachContext(Context context, boolean restoreOrientation) {
		try {
			if (context != null){
				if (context instanceof Activity) {
					ownerActivity = (Activity) context;
				} else if (context instanceof ContextWrapper){
					// Only one wrapper level is unwrapped; a base context that is not an Activity
					// fails the cast and is logged.
					context = ((ContextWrapper) context).getBaseContext();
					ownerActivity = (Activity) context;
				} 
			}
		} catch (Exception ex){
			DorlebexLog.logErrorTagged(TAG, "No activity to open the dialog over: " + ex.getMessage());
		}
		
		this.restoreOrientation = restoreOrientation;
		// Dialog keeps a single dismiss listener, so a later setOnDismissListener call replaces
		// this restore step. The listener also skips the restore while the owner is finishing.
		setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				if (ownerActivity != null && !ownerActivity.isFinishing()) {
					if (BaseDialog.this.restoreOrientation)
						restoreRequestedOrientation();
				}
			}
		});
	}

	/**
	 * Only ViewGroup content receives the watcher. Other content views, and content set by layout
	 * id, trigger none of the hooks.
	 */
	private void addOverlayView(View view){
		if (view instanceof ViewGroup){
			WatcherView watcher = new WatcherView(getContext());
			((ViewGroup)view).addView(watcher);
		}
	}
	
	protected void onOrientationChanged(boolean isPortrait){
	}
	protected void onWindowVisibilityChanged(boolean isShown){
	}
	protected void onContentVisibilityChanged(int visibility){
	}
	protected void onFocusChanged(boolean hasWindowFocus){
	}
	
	/**
	 * Activity compatible fix of 'show()'.
	 */
	public void openDialog() {
		// The isShowing guard also stops a second call from saving the SENSOR orientation set by
		// the first.
		if (ownerActivity == null || ownerActivity.isFinishing() || isShowing())
			return;
		
		if (getWindow() != null) {
			// Keep the window unfocusable while it is being shown.
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
			// Copy system UI flags to dialog.
			getWindow().getDecorView().setSystemUiVisibility(ownerActivity.getWindow().getDecorView().getSystemUiVisibility());
		}
		
		super.show();

		if (getWindow() != null) {
			// Make the window focusable again.
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
		}

		WindowManager windowManager = (WindowManager)ownerActivity.getSystemService(Context.WINDOW_SERVICE);
		windowManager.updateViewLayout(getWindow().getDecorView(), getWindow().getAttributes());
		
		// Saving must come before setRequestedOrientation; in the other order the saved value
		// would be SENSOR and restoring would change nothing.
		if (restoreOrientation) {
			saveOrientation();
			ownerActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		}
	}

	@Override
	public void show() {
		try{
			throw new ShowNotSupportedException();
		}
		catch (Exception e) {
			DorlebexLog.logErrorTagged(TAG,"Error when trying to open dialog: " + e.getMessage());
		}
	}
	
	public void safeDismiss(){
		if (ownerActivity != null && !ownerActivity.isFinishing())
			dismiss();
	}

	/**
	 * Restores UNSPECIFIED if saveOrientation never recorded a value, for example because the
	 * owner was finishing at that point.
	 */
	public void restoreRequestedOrientation(){
		ownerActivity.setRequestedOrientation(savedOrientation );
	}

	public void saveOrientation() {

		if (ownerActivity == null || ownerActivity.isFinishing())
			return;
		
		savedOrientation = ownerActivity.getRequestedOrientation();
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Unlike the dismiss listener, this restore runs even while the owner is finishing.
		if (restoreOrientation) {
			restoreRequestedOrientation();
		}
	}
	
	private class ShowNotSupportedException extends Exception {
		
		@Override
		public String getMessage() {
			return "Don't use the show() method\nUse openDialog() instead!";
		}
		
	}

	@Override
	public void setContentView(View view) {
		super.setContentView(view);
		addOverlayView(view);
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		super.setContentView(view, params);
		addOverlayView(view);
	}

	public class WatcherView extends View {

		public WatcherView(Context context) {
			super(context);
		}
		
		@Override
		protected void onConfigurationChanged(Configuration newConfig) {
			super.onConfigurationChanged(newConfig);
			// Any orientation other than landscape, including undefined, is reported as portrait.
			onOrientationChanged(newConfig.orientation != Configuration.ORIENTATION_LANDSCAPE);
		}
		
		@Override
		protected void onVisibilityChanged(View changedView, int visibility) {
			super.onVisibilityChanged(changedView, visibility);
			onContentVisibilityChanged(visibility);
		}
		
		@Override
		public void onWindowFocusChanged(boolean hasWindowFocus) {
			super.onWindowFocusChanged(hasWindowFocus);
			BaseDialog.this.onFocusChanged(hasWindowFocus);
		}

		@Override
		protected void onWindowVisibilityChanged(int visibility) {
			super.onWindowVisibilityChanged(visibility);
			// VISIBLE maps to true and GONE or INVISIBLE to false; other values are not forwarded.
			switch (visibility){
			case View.VISIBLE:
				BaseDialog.this.onWindowVisibilityChanged(true);
				break;
			case View.GONE:
			case View.INVISIBLE:
				BaseDialog.this.onWindowVisibilityChanged(false);
				break;
			}
		}
		
	}
}
