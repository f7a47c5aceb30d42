package com.dorlebex.events;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parameters sent with an event: named values, and a list of plain values (type, raw JSON data).
 */
public class EventParams {

    private final JSONObject params = new JSONObject();
    private final JSONArray values = new JSONArray();

    /**
     * A pair JSONObject refuses, such as a non-finite number, is dropped without notice and the
     * chain goes on.
     */
    public EventParams put(String key, Object value) {
        try {
            params.put(key, value);
        } catch (JSONException e) {
        }
        return this;
    }

    public EventParams add(String value) {
        values.put(value);
        return this;
    }

    /**
     * Copies params first, so adding "values" leaves this object's params untouched; a param named
     * "values" is overwritten.
     */
    JSONObject toJson() throws JSONException {
        return new JSONObject(params.toString()).put("values", values);
    }
}
