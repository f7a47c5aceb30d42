/*
 * Collects the columns of one click row in a ContentValues under fixed column names, which the
 * table insert takes from toContentValues. Each setter overwrites its key, so a repeated call
 * keeps the last value, and a setter never called leaves its column out of the values.
 */
package com.dorlebex.sdk.api.structure;

import android.content.ContentValues;

/**
 * A click on a promoted app, stored in the clicks table of AdDatabase.
 */
public class AdItemRecord {

    private final ContentValues values = new ContentValues();

    public void setPackageName(String packageName) {
        values.put("package_name", packageName);
    }

    public void setItemType(String itemType) {
        values.put("item_type", itemType);
    }

    public void setName(String name) {
        values.put("name", name);
    }

    public void setPosition(int position) {
        values.put("position", position);
    }

    public void setCampaignId(String campaignId) {
        values.put("campaign_id", campaignId);
    }

    public void setAdvertiserId(String advertiserId) {
        values.put("advertiser_id", advertiserId);
    }

    public void setTimestamp(String timestamp) {
        values.put("timestamp", timestamp);
    }

    public void setWidgetType(String widgetType) {
        values.put("widget_type", widgetType);
    }

    public void setStyleId(String styleId) {
        values.put("style_id", styleId);
    }

    /** The column values of the record, for the table insert. */
    public ContentValues toContentValues() {
        // The copy constructor hands out a separate map, so setters called afterwards don't change
        // values already passed to an insert.
        return new ContentValues(values);
    }
}
