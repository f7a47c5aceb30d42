/*
 * Routes a tap on an ad item by item type to a store page, promoted app, in-app web player,
 * external browser, online game or HTML player. Store-page, promoted-app and sponsored
 * external-browser actions first pass confirmAction, which asks for the parental-lock password
 * when that lock is active. Most paths log a click or feed event to EventTracker before opening
 * the target. Taps within 1.7 seconds of the last handled one are dropped, and a main-looper
 * handler reports onFinished 3 seconds after the latest handled tap.
 */
package com.dorlebex.sdk.api.general;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.cleversolutions.adapters.dorlebex.DorlebexLog;
import com.dorlebex.events.EventTracker;
import com.dorlebex.sdk.api.dialogs.DialogUtils;
import com.dorlebex.sdk.api.general.database.AdDatabase;
import com.dorlebex.sdk.api.general.enums.ItemType;
import com.dorlebex.sdk.api.general.utils.DeviceUtils;
import com.dorlebex.sdk.api.players.web_player.PlayerType;
import com.dorlebex.sdk.api.players.web_player.WebPlayer;
import com.dorlebex.sdk.api.structure.AdItem;
import com.dorlebex.sdk.api.structure.AdItemRecord;

public class AdClickHandler  {
	public static final String TAG = "AdClickHandler";
    /**
     * Epoch milliseconds of the last handled tap, shared by all callers; dropped taps leave it
     * unchanged.
     */
    public static long lastClickTime;
    /**
     * Created lazily on the main looper. Its handleMessage ignores messages, since it only runs
     * the posted onFinished runnable.
     */
    protected static DeviceUtils.MainHandler handler;

    private static DeviceUtils.MainHandler getHandler() {
        if (handler == null) {
            handler = new DeviceUtils.MainHandler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message inputMessage) {
                }
            };
        }

        return handler;
    }
	
	/**
	 * Without the lock this is synchronous: onConfirmed runs before the method returns. With the
	 * lock, the answer arrives later through onPasswordChecked, and onDialogDismissed forwards
	 * nothing to the callback.
	 */
	public static void confirmAction(final Context context, final ConfirmCallback callback) {
	    if (DialogUtils.isParentalLockActive(context)) {
	        DialogUtils.showPasswordDialog(context, true, 0.5f, 0.5f, new DialogUtils.DialogCallback() {
	            @Override
	            public void onDialogDismissed() {
	            }
	            @Override
	            public void onPasswordChecked(boolean isCorrect) {
	                callback.onPasswordChecked(isCorrect);
	            }
	        });
	    } else {
	        callback.onConfirmed();
	    }
	}
	
	public static interface ConfirmCallback {
	    public void onConfirmed();
	    public void onPasswordChecked(boolean isCorrect);
	}

    public static interface ClickCallback {
        public void onFinished();
    }

	protected static void openHtmlPlayer(Context context, AdItem adItem, String source, String label, int position, boolean isSplash) {

        WebPlayer webPlayer = new WebPlayer(context, adItem, source, label, PlayerType.HTML_PLAYBACK, isSplash);
        webPlayer.show();
    }
	
	public static void handleItemClick(final Context context, final AdItem item,
	                                   final String source, final String label,
	                                   final int position, final boolean isSplash, final ClickCallback callback) {

	    // Example: a tap at 0 ms is handled, one at 1000 ms is dropped with no callback, and one
	    // at 2000 ms is handled because 2000 exceeds 1700.
	    if(System.currentTimeMillis() - lastClickTime > 1700) { // ignore repeated clicks within 1.7 seconds
	        switch (item.getItemType()) {
	            // The store page opens only after confirmation; a wrong password logs an error
	            // event and opens nothing.
	            case GOOGLE_PLAY_APPLICATION: {
	                ConfirmCallback confirm = new ConfirmCallback() {
	                    @Override
	                    public void onConfirmed() {
	                        openGooglePlay(context, item, source, label, position);
	                    }
	                    @Override
	                    public void onPasswordChecked(boolean isCorrect) {
	                        if (isCorrect)
	                            openGooglePlay(context, item, source, label, position);
	                        else
	        					EventTracker.getInstance(context).logEvent(context, source, label, EventTracker.EVENT_TYPE_ERROR, null, "SDK","Incorrect Password", item.getPackageName());
	                    }
	                };
	                confirmAction(context, confirm);
	                break;
	            }
	            case PROMOTED_PLAY_APPLICATION:
	                // With a null context nothing opens, but the debounce time and finish callback
	                // below still run.
	                if (context != null) {
	                    confirmAction(context, new ConfirmCallback() {
	                        @Override
	                        public void onConfirmed() {
	                            openPromotedApp(context, item, source, label, position, isSplash);
	                            // A click row is stored only after the app was opened, with the
	                            // timestamp as the decimal string of epoch milliseconds. The
	                            // correct-password branch below builds the same record.
	                            AdItemRecord recordItem = new AdItemRecord();
	                            recordItem.setPackageName(item.getPackageName());
	                            recordItem.setItemType(item.getItemType().toString());
	                            recordItem.setName(item.getName());
	                            recordItem.setPosition(position);
	                            recordItem.setCampaignId(item.getCampaignId());
	                            recordItem.setTimestamp("" + System.currentTimeMillis());
	                            recordItem.setWidgetType(source);
	                            recordItem.setStyleId(label);

	                            AdDatabase.getInstance(context).getClicksTable().insert(recordItem);
	                        }
	                        @Override
	                        public void onPasswordChecked(boolean isCorrect) {
	                            if (isCorrect) {
	                                openPromotedApp(context, item, source, label, position, isSplash);
	                                AdItemRecord recordItem = new AdItemRecord();
	                                recordItem.setPackageName(item.getPackageName());
	                                recordItem.setItemType(item.getItemType().toString());
	                                recordItem.setName(item.getName());
	                                recordItem.setPosition(position);
	                                recordItem.setCampaignId(item.getCampaignId());
	                                recordItem.setTimestamp("" + System.currentTimeMillis());
	                                recordItem.setWidgetType(source);
	                                recordItem.setStyleId(label);

	                                AdDatabase.getInstance(context).getClicksTable().insert(recordItem);
	                            }
	                            else
	            					EventTracker.getInstance(context).logEvent(context, source, label, EventTracker.EVENT_TYPE_ERROR, null, "Sponsored Content","Incorrect Password", item.getPackageName());
	                        }
	                    });
	                }
	                break;
	            // Online games open without confirmation, even when sponsored.
	            case WEB_GAME_URL:
	                openOnlineGame(context, item, source, label, position, isSplash);
	                break;
	            case WEBSITE_URL:
	                // Sponsored links count as ad clicks and others as feed events. Either way the
	                // page opens in the in-app web player without confirmation.
	                if (item.isSponsored())
	                    EventTracker.getInstance(context).trackClick(context, source, label, item.getName(), item.getCampaignId(), item.getPackageName(), position);
	                else
	                    EventTracker.getInstance(context).trackEvent(context, source, label, "Feed Click", "URL", item.getPackageName(), position );
	                openWebBrowser(context, item, source, label, position, isSplash);
	                break;
	            case EXTERNAL_BROWSER_URL:
	                // Only sponsored external links need confirmation; unsponsored ones open at
	                // once.
	                if (item.isSponsored()) {
	                    ConfirmCallback confirm = new ConfirmCallback() {
	                        @Override
	                        public void onConfirmed() {
	                            openExternalBrowser(context, item, source, label, position);
	                        }
	                        @Override
	                        public void onPasswordChecked(boolean isCorrect) {
	                            if (isCorrect)
	                                openExternalBrowser(context, item, source, label, position);
	                            else
	            					EventTracker.getInstance(context).logEvent(context, source, label, EventTracker.EVENT_TYPE_ERROR, null, "Sponsored Content","Incorrect Password", item.getPackageName());
	                        }
	                    };
	                    confirmAction(context, confirm);
	                } else
	                    openExternalBrowser(context, item, source, label, position);
	                break;
	            // Always tracked as an ad click, whatever the sponsored flag says.
	            case ROVIO_ITEM:
	                EventTracker.getInstance(context).trackClick(context, source, label,  item.getName(), item.getCampaignId(), item.getPackageName(), position);
	                WebPlayer webPlayer = new WebPlayer(context, item, source, label, PlayerType.ROVIO, isSplash);
	                webPlayer.show();
	                break;
	            // No tracking happens on the HTML path.
	            case HTML:
		            openHtmlPlayer(context, item, source, label, position, isSplash);
		            break;
	            default:
	                break;
	        }
	        // Runs for every tap that passes the debounce, including unknown types that did
	        // nothing and gated actions still waiting for the password.
	        lastClickTime = System.currentTimeMillis();
	        // Cancelling pending runnables first means only the latest handled tap's onFinished
	        // fires. With taps at 0 and 2000 ms, the callback due at 3000 ms is removed and one
	        // fires at 5000 ms.
	        getHandler().removeCallbacksAndMessages(null);
	        getHandler().postDelayed(new Runnable() {
	            @Override
	            public void run() {
	                // Exceptions from the callback are swallowed, so they cannot escape the
	                // main-looper message.
	                try {
	                    if (callback != null)
	                        callback.onFinished();
	                } catch (Exception e) {
	                }
	            }
	        }, 3000L);
	    }
	}

    /**
     * Tracking happens before the launch, so a click is recorded even when no activity can open
     * the URL; that launch failure is swallowed.
     */
    private static void openExternalBrowser(Context context, AdItem item, String source, String label, int position) {
        if (item.isSponsored())
            EventTracker.getInstance(context).trackClick(context, source, label, item.getName(), item.getCampaignId(), item.getPackageName(), position);
        else
            EventTracker.getInstance(context).trackEvent(context, source, label, "Feed Click", "External Url", item.getPackageName(), position );

        try {
            Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(item.getUrl()));
            // NEW_TASK is needed because the context passed in may not be an Activity.
            webIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(webIntent);
        } catch (Exception e) {
        }
    }

    protected static void openPromotedApp(Context context, AdItem item, String source, String label, int position, boolean isSplash) {
		Log.e("DEV", "DORLEBEX_LOG  - onPromotedAppItemClick " + item.getUrl());
		// Store-style URLs get no tracking here. For them a details URI is built from the package
		// name, and anything after the package name in the original URL is appended.
		if (item.getUrl() != null && (item.getUrl().contains("market://") || item.getUrl().contains("start.google.com") || item.getUrl().contains("play.google.com"))) {
			String url = null;
			try {
				url = "market://details?id=" + item.getPackageName();
				// Example: package app.one and a URL ending in "id=app.one&ref=x" split into two
				// parts, so "&ref=x" follows the package in the built URI.
				String[] strParts = item.getUrl().split(item.getPackageName());
				if (strParts != null && strParts.length > 1) {
					url += strParts[1];
				}

				final Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(url));
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
				return;

			}catch (ActivityNotFoundException ex){
			}catch (Exception ex){
				DorlebexLog.logErrorTagged(TAG, "Error when trying to open Google Play for promoted app: \n" + ex.getMessage());
				return;
			}
		}
		else
			EventTracker.getInstance(context).trackClick(context, source, label,  item.getName(), item.getCampaignId(), item.getPackageName(), position);
		openWebBrowser(context, item, source, label, position, isSplash);
	}

	protected static void openGooglePlay(Context context, AdItem item,  String source, String label, int position) {
		if (item.isSponsored() )
			EventTracker.getInstance(context).trackClick(context, source, label, item.getName(), item.getCampaignId(), item.getPackageName(), position);
		else
			EventTracker.getInstance(context).trackEvent(context, source, label, "Feed Click", "Google Play App", item.getPackageName(), position );
		try {
			// Opens the store page from the package name alone, ignoring any URL on the item; a
			// launch failure is swallowed after the click was already tracked.
			Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + item.getPackageName()));
			webIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(webIntent);
		} catch (Exception e) {
		}		
	}
	
	/**
	 * Promoted apps open as an external link, with splash mode forced off and the player prepared
	 * before show. Everything else uses the web browser type and the caller's splash flag, and a
	 * null item takes this default path.
	 */
	protected static void openWebBrowser(Context context, AdItem item, String source, String label, int position, boolean isSplash) {
		PlayerType type = PlayerType.WEB_BROWSER;
		if (item != null && item.getItemType() == ItemType.PROMOTED_PLAY_APPLICATION) {
			type = PlayerType.EXTERNAL_LINK;
			isSplash = false;
		}
    	
		WebPlayer webPlayer = new WebPlayer(context, item, source, label, type, isSplash);
		if (item != null && item.getItemType() == ItemType.PROMOTED_PLAY_APPLICATION) {
			webPlayer.prepare();
		}
		webPlayer.show();
	}
	
	/**
	 * Tracks a click or feed event, then opens the item in an online-game player.
	 */
	protected static void openOnlineGame(Context context, AdItem item, final String source, String label, int position, boolean isSplash) {
		if (item.isSponsored() )
			EventTracker.getInstance(context).trackClick(context, source, label, item.getName(), item.getCampaignId(), item.getPackageName(), position);
		else
			EventTracker.getInstance(context).trackEvent(context, source, label, "Feed Click", "Online Game", item.getPackageName(), position );

		WebPlayer webPlayer = new WebPlayer(context, item, source, label, PlayerType.ONLINE_GAME, isSplash);
	    webPlayer.show();
	}
}
