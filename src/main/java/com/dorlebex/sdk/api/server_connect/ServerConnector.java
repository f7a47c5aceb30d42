/*
 * Talks to the ad server over HTTP. Each public method prepares query parameters or a JSON body
 * and passes them, with an optional parser, to request, which builds the URL, reads the body
 * through fetch, parses it and posts either onFailure or onResponse with the parsed object. With a
 * single worker thread, requests finish in the order they were submitted.
 */
package com.dorlebex.sdk.api.server_connect;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.cleversolutions.adapters.dorlebex.DorlebexLog;
import com.dorlebex.sdk.api.DorlebexSDK;
import com.dorlebex.sdk.api.structure.AdItem;
import com.dorlebex.sdk.api.structure.AdResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * HTTP client of the ad server. Requests run one at a time on a background thread and their
 * callbacks run on the main thread. The server address is the system property
 * "dorlebex.server.url", read at every request.
 */
public class ServerConnector {

    public static final String SERVER_URL_PROPERTY = "dorlebex.server.url";
    private static ServerConnector instance;

    /**
     * One worker thread, so a slow request delays every later one.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private interface Parser {
        Object parse(String body) throws Exception;
    }

    /**
     * Lazily creates the process-wide connector; synchronized so two threads cannot create two.
     */
    public static synchronized ServerConnector getInstance(Context context) {
        if (instance == null) {
            instance = new ServerConnector();
        }
        return instance;
    }

    /** Answers with the server's init JSON ("status", "settings", "app_id"). */
    public void initSdk(String publisherId, String token, ResponseCallback<JSONObject> callback) {
        ContentValues params = new ContentValues();
        params.put("publisher_id", publisherId);
        params.put("auth_token", token);
        // There is no post body, so this is a GET with publisher_id and auth_token in the query
        // string; malformed JSON makes the parser throw, which ends in onFailure.
        request("/init", params, null, "SDK Init", new Parser() {
            @Override
            public Object parse(String body) throws Exception {
                return new JSONObject(body);
            }
        }, callback);
    }

    /**
     * The content rows come as [[keys], [values], [values], ...]; each values row becomes an AdItem.
     */
    public void requestContent(Context context, String label, String source, String category, ResponseCallback<AdResponse> callback) {
        ContentValues params = new ContentValues();
        params.put("publisher_id", DorlebexSDK.getPublisherID());
        params.put("source", source);
        params.put("label", label);
        params.put("category", category);
        request("/content", params, null, "Content", new Parser() {
            @Override
            public Object parse(String body) throws Exception {
                // For {"content":[["id","type"],["7","HTML"],["8","WEBSITE_URL"]]} the key row
                // maps id to 0 and type to 1, and the loop from index 1 builds two AdItems; a
                // missing content array or an empty one throws here and becomes onFailure.
                JSONArray rows = new JSONObject(body).getJSONArray("content");
                HashMap<String, Integer> keyIndex = new HashMap<>();
                JSONArray keys = rows.getJSONArray(0);
                for (int i = 0; i < keys.length(); i++) {
                    keyIndex.put(keys.getString(i), i);
                }
                List<AdItem> items = new ArrayList<>();
                for (int i = 1; i < rows.length(); i++) {
                    items.add(new AdItem(rows.getJSONArray(i), keyIndex));
                }
                return new AdResponse(items);
            }
        }, callback);
    }

    /** Fires a tracking URL given by the page; the answer goes only to the given callback. */
    public void sendUrlEvent(Context context, String url, ResponseCallback<Object> callback) {
        // A URL without a leading slash is fetched as given, and with no parser the raw body
        // string is the response data.
        request(url, null, null, "URL Event", null, callback);
    }

    public void sendEvent(JSONObject event) {
        // The event JSON goes as a POST body and no callback is passed, so the outcome only
        // reaches the log.
        request("/event", null, event.toString(), "Event", null, null);
    }

    private void request(final String path, final ContentValues params, final String postBody, final String requestType,
                         final Parser parser, final ResponseCallback<?> callback) {
        // Read on the calling thread when the request is submitted, so changing the property
        // affects only requests submitted afterwards.
        final String base = System.getProperty(SERVER_URL_PROPERTY, "");
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Object data = null;
                boolean failed = false;
                try {
                    // Paths starting with a slash are appended to the server address; anything
                    // else is taken as a complete URL, and Uri.Builder encodes each appended query
                    // value.
                    Uri.Builder uri = Uri.parse(path.startsWith("/") ? base + path : path).buildUpon();
                    if (params != null) {
                        for (String key : params.keySet()) {
                            uri.appendQueryParameter(key, params.getAsString(key));
                        }
                        DorlebexLog.logGetRequest(base + path, params, requestType);
                    }
                    String body = fetch(uri.build().toString(), postBody);
                    DorlebexLog.logGetResponse(body, path, requestType);
                    // Parser exceptions reach the same catch as network errors, so an unreadable
                    // body and an unreachable server both give onFailure.
                    data = parser != null ? parser.parse(body) : body;
                } catch (Exception e) {
                    DorlebexLog.logErrorTagged("ServerConnector", requestType + " request failed: " + e.getMessage());
                    failed = true;
                }
                // Copied into final locals so the posted Runnable can capture them.
                final Object result = data;
                final boolean failure = failed;
                // Without a callback the result is dropped once logged.
                if (callback != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (failure) callback.onFailure();
                            else callback.onResponse(new ServerResponse<>(result));
                        }
                    });
                }
            }
        });
    }

    /** Returns the body for any HTTP status, so the server can explain a refusal. */
    private static String fetch(String url, String postBody) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // Ten seconds each for connecting and reading; a timeout throws and becomes onFailure.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            if (postBody != null) {
                ContentValues logged = new ContentValues();
                logged.put("body", postBody);
                DorlebexLog.logPostRequest(url, logged, "Event");
                // Enabling output makes HttpURLConnection send a POST.
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                OutputStream out = connection.getOutputStream();
                out.write(postBody.getBytes("UTF-8"));
                out.close();
            }
            // Status 400 and above reads the error stream, which can be null when there is no
            // body; the loop's null check then yields an empty string.
            InputStream in = connection.getResponseCode() >= 400 ? connection.getErrorStream() : connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // read returns -1 at end of stream, which stops the loop.
            for (int n; in != null && (n = in.read(buffer)) > 0; ) {
                body.write(buffer, 0, n);
            }
            return body.toString("UTF-8");
        } finally {
            // Runs even when writing or reading throws, so the connection is released on every
            // path.
            connection.disconnect();
        }
    }
}
