/*
 * Holds the items the server answered, with source and label set after construction; hasContent is
 * false for a null list and for an empty one, and getItems returns the list as given.
 */
package com.dorlebex.sdk.api.structure;

import java.util.List;

/**
 * Content answered by the server for a source and label.
 */
public class AdResponse {

    private final List<AdItem> items;
    private String source;
    private String label;

    public AdResponse(List<AdItem> items) {
        this.items = items;
    }

    public boolean hasContent() {
        return items != null && !items.isEmpty();
    }

    public List<AdItem> getItems() {
        return items;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public void setLabel(String label) {
        this.label = label;
    }
}
