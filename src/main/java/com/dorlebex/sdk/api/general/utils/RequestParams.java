/*
 * Collects request parameters into one JSON object through a chained builder: each setter puts a
 * fixed key and returns the same builder, and build wraps that object in a RequestParams whose
 * toString serializes it for the page. The builder and the built params share the object, so the
 * builder should not be touched after build.
 */
package com.dorlebex.sdk.api.general.utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The parameters the page reads through getParams(); toString() gives them as JSON.
 */
public class RequestParams {

    /**
     * The very object the builder filled, not a copy.
     */
    private final JSONObject json;

    private RequestParams(JSONObject json) {
        this.json = json;
    }

    @Override
    public String toString() {
        return json.toString();
    }

    public static class ParamsBuilder {

        private final JSONObject json = new JSONObject();

        /**
         * Every setter goes through here; setting a key twice keeps only the last value, and a
         * null value removes the key instead of storing null, as JSONObject.put does.
         */
        private ParamsBuilder put(String key, Object value) {
            try {
                json.put(key, value);
            } catch (JSONException e) {
            }
            return this;
        }

        public ParamsBuilder setPublisherId(String value) { return put("publisher_id", value); }
        public ParamsBuilder setAuthToken(String value) { return put("auth_token", value); }
        public ParamsBuilder setAppId(String value) { return put("app_id", value); }
        public ParamsBuilder setSdkType(String value) { return put("sdk_type", value); }
        public ParamsBuilder setSdkVersion(String value) { return put("sdk_version", value); }
        /**
         * Numeric setters store numbers, so the JSON holds os_version as 30, not "30".
         */
        public ParamsBuilder setOsVersion(int value) { return put("os_version", value); }
        public ParamsBuilder setOsType(String value) { return put("os_type", value); }
        public ParamsBuilder setBuildType(String value) { return put("build_type", value); }
        public ParamsBuilder setDeviceType(String value) { return put("device_type", value); }
        public ParamsBuilder setDeviceHash(String value) { return put("device_hash", value); }
        public ParamsBuilder setNetworkType(String value) { return put("network_type", value); }
        public ParamsBuilder setLanguage(String value) { return put("language", value); }
        public ParamsBuilder setCountry(String value) { return put("country", value); }
        public ParamsBuilder setManufacturer(String value) { return put("manufacturer", value); }
        public ParamsBuilder setModel(String value) { return put("model", value); }
        public ParamsBuilder setTimeZone(String value) { return put("time_zone", value); }
        /**
         * The float is boxed and stored as a number, so a density of 2.75 appears as 2.75 in the
         * JSON.
         */
        public ParamsBuilder setScreenDensity(float value) { return put("screen_density", value); }
        public ParamsBuilder setScreenSize(double value) { return put("screen_size", value); }
        public ParamsBuilder setScreenCategory(String value) { return put("screen_category", value); }
        public ParamsBuilder setAdvertisingId(String value) { return put("advertising_id", value); }
        public ParamsBuilder setCarrier(String value) { return put("carrier", value); }
        public ParamsBuilder setOrientation(int value) { return put("orientation", value); }
        public ParamsBuilder setScreenHeight(int value) { return put("screen_height", value); }
        public ParamsBuilder setScreenWidth(int value) { return put("screen_width", value); }
        public ParamsBuilder setWidgetType(String value) { return put("widget_type", value); }
        public ParamsBuilder setSessionId(String value) { return put("session_id", value); }

        /**
         * Setter calls made on this builder after build still change the returned params, because
         * both refer to the same JSONObject.
         */
        public RequestParams build() {
            return new RequestParams(json);
        }
    }
}
