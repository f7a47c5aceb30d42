/*
 * Holds one ad item, created either empty for the setters to fill or from a server values row plus
 * a map from key name to column index. The row constructor looks up each field's column, keeps the
 * row itself as rawData and turns the type text into an ItemType.
 */
package com.dorlebex.sdk.api.structure;

import com.dorlebex.sdk.api.general.enums.ItemType;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One ad or offer. The server sends items as rows of values with a separate row of keys; the
 * values row is kept as the raw data.
 */
public class AdItem {

    private ItemType itemType;
    private String id;
    private String name;
    private String packageName;
    private String url;
    private String campaignId;
    private String advertiserId;
    private String contentUrl;
    private String thumbnail;
    private boolean sponsored;
    private JSONObject properties;
    private JSONArray rawData;

    public AdItem() {
    }

    /**
     * Keys missing from keyIndex leave their field empty. An unknown type gives ItemType.UNKNOWN.
     */
    public AdItem(JSONArray values, HashMap<String, Integer> keyIndex) {
        // The array is kept as passed, not copied, so getRawData returns the same row.
        rawData = values;
        id = text(values, keyIndex, "id");
        name = text(values, keyIndex, "name");
        packageName = text(values, keyIndex, "package_name");
        url = text(values, keyIndex, "url");
        campaignId = text(values, keyIndex, "campaign_id");
        advertiserId = text(values, keyIndex, "advertiser_id");
        contentUrl = text(values, keyIndex, "content_url");
        thumbnail = text(values, keyIndex, "thumbnail");
        // False when the column is missing or its value cannot be read as a boolean.
        sponsored = keyIndex.containsKey("sponsored") && values.optBoolean(keyIndex.get("sponsored"));
        // Null when the column is missing or its value is not a JSON object.
        properties = keyIndex.containsKey("properties") ? values.optJSONObject(keyIndex.get("properties")) : null;
        try {
            // valueOf needs the exact constant name, such as "HTML"; "html", any other name, or a
            // missing type column, where a null name throws, all fall to UNKNOWN.
            itemType = ItemType.valueOf(text(values, keyIndex, "type"));
        } catch (Exception e) {
            itemType = ItemType.UNKNOWN;
        }
    }

    private static String text(JSONArray values, HashMap<String, Integer> keyIndex, String key) {
        Integer index = keyIndex.get(key);
        // A JSON null gives null rather than the text "null", and an index beyond a short row
        // counts as null too; other values become text, so 7 becomes "7".
        return index == null || values.isNull(index) ? null : values.optString(index);
    }

    public ItemType getItemType() {
        return itemType;
    }

    public void setItemType(ItemType itemType) {
        this.itemType = itemType;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getCampaignId() {
        return campaignId;
    }

    public String getAdvertiserId() {
        return advertiserId;
    }

    public String getContentUrl() {
        return contentUrl;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public boolean isSponsored() {
        return sponsored;
    }

    public void setSponsored(boolean sponsored) {
        this.sponsored = sponsored;
    }

    public JSONObject getProperties() {
        return properties;
    }

    public JSONArray getRawData() {
        return rawData;
    }
}
