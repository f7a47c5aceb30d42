package com.dorlebex.events;

import android.content.Context;

import com.cleversolutions.adapters.dorlebex.DorlebexLog;
import com.dorlebex.sdk.api.DorlebexSDK;
import com.dorlebex.sdk.api.server_connect.ServerConnector;

import org.json.JSONObject;

/**
 * Sends analytics events to the ad server. Each event carries the widget type (source) and style id
 * (label) of the view it comes from, a type, category, action, label and an int value.
 */
public class EventTracker {

    public static final String EVENT_TYPE_ERROR = "Error";
    public static final String EVENT_TYPE_ACTION = "Action";
    public static final String EVENT_IMPRESSION = "Impression";
    private static final String EVENT_TYPE_CLICK = "Click";
    private static final String EVENT_TYPE_CONVERSION = "Conversion";

    private static EventTracker instance;
    private final Context context;

    private EventTracker(Context context) {
        this.context = context;
    }

    /**
     * Keeps the application context, so the Activity that first asked is not held for the life of
     * the process.
     */
    public static synchronized EventTracker getInstance(Context context) {
        if (instance == null) {
            instance = new EventTracker(context.getApplicationContext());
        }
        return instance;
    }

    public void logEvent(Context context, String widgetType, String styleId, String type, EventParams params,
                         String category, String action, String label) {
        send(widgetType, styleId, type, params, category, action, label, 0);
    }

    public void logImpression(Context context, String widgetType, String styleId, String type,
                              String category, String action, String label, int value) {
        send(widgetType, styleId, type, null, category, action, label, value);
    }

    public void logConversion(Context context, String widgetType, String styleId, EventParams params, String label,
                              String category, String action, int position, int rewardKey, int rewardValue) {
        // Writes into the caller's params, which must not be null because this runs outside send's
        // try.
        params.put("RewardKey", rewardKey).put("RewardValue", rewardValue);
        send(widgetType, styleId, EVENT_TYPE_CONVERSION, params, category, action, label, position);
    }

    /** A click on a sponsored item. */
    public void trackClick(Context context, String source, String label, String name, String campaignId,
                           String packageName, int position) {
        // Here label is the style id; packageName becomes the event label and position becomes its
        // value.
        EventParams params = new EventParams().put("ItemName", name).put("CampaignID", campaignId);
        send(source, label, EVENT_TYPE_CLICK, params, "Sponsored Content", "Click", packageName, position);
    }

    /** A feed event, such as a click on an item that is not sponsored. */
    public void trackEvent(Context context, String source, String label, String category, String action,
                           String eventLabel, int value) {
        send(source, label, EVENT_TYPE_ACTION, null, category, action, eventLabel, value);
    }

    private void send(String widgetType, String styleId, String type, EventParams params,
                      String category, String action, String label, int value) {
        try {
            // JSONObject.put drops a key whose value is null, so events carry no publisher_id
            // until init succeeds.
            JSONObject event = new JSONObject()
                    .put("publisher_id", DorlebexSDK.getPublisherID())
                    .put("widget_type", widgetType)
                    .put("style_id", styleId)
                    .put("type", type)
                    .put("category", category)
                    .put("action", action)
                    .put("label", label)
                    .put("value", value);
            // With null params the "params" key is left out.
            if (params != null) event.put("params", params.toJson());
            ServerConnector.getInstance(context).sendEvent(event);
        } catch (Exception e) {
            // Any failure, from JSON or from the connector, is logged and the event dropped;
            // callers never see it.
            DorlebexLog.logErrorTagged("EventTracker", "Error when trying to send event: " + e.getMessage());
        }
    }
}
