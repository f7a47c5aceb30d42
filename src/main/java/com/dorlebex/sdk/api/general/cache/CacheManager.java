package com.dorlebex.sdk.api.general.cache;

import java.util.HashMap;

/**
 * Process-wide record of the page URLs HtmlAdView loads, keyed by URL. HtmlAdView stores no HTML
 * in it, so isCached stays false and every load fetches the page.
 */
public class CacheManager {

    private static CacheManager instance;
    private final HashMap<String, Entry> entries = new HashMap<>();

    public static synchronized CacheManager getInstance() {
        if (instance == null) {
            instance = new CacheManager();
        }
        return instance;
    }

    /** Only an entry holding the page HTML counts; an entry put without HTML does not. */
    public synchronized boolean isCached(String url) {
        Entry entry = entries.get(url);
        return entry != null && entry.getHtml() != null;
    }

    /**
     * Replaces any entry for the URL. A null html records the URL, but isCached stays false.
     */
    public synchronized void put(String url, String baseUrl, String html) {
        entries.put(url, new Entry(baseUrl, html));
    }

    /**
     * May return an entry without HTML; the result is null only when the URL was never put.
     */
    public synchronized Entry get(String url) {
        return entries.get(url);
    }

    public static class Entry {

        private final String baseUrl;
        private final String html;

        Entry(String baseUrl, String html) {
            this.baseUrl = baseUrl;
            this.html = html;
        }

        public String getBaseUrl() {
            return baseUrl;
        }

        public String getHtml() {
            return html;
        }
    }
}
