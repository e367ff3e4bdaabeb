/*
 * Runs as a TrackInfoTask. doInBackground builds the status page URL, fetches it with 5-second
 * connect and read timeouts and a browser User-Agent, and parses the text with
 * ShoutcastMetadata.parse. The url and error fields carry what onPostExecute needs from the
 * background thread to the main thread, where the listener is told.
 */
package com.dalvitix.dev3.englishaudiobible;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's status page, <stream>/7.html. On the main thread the listener gets
 * onError(url, -1) when the page could not be read, or onError(url, -3) when it is no status page,
 * and then in every case onResult, with ShoutcastMetadata.empty() on failure.
 */
public class MetadataFetchTask extends TrackInfoTask<String> {
    /** SHOUTcast servers send the status page only to browsers. */
    private static final String USER_AGENT = "Mozilla/5.0 (Linux; Android)";

    /** A status page is short; reading stops after this many characters. */
    private static final int MAX_LENGTH = 8192;

    private final TrackInfoLoader.ResultListener listener;
    private String url;
    private int error;

    public MetadataFetchTask(TrackInfoLoader.ResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(String... params) {
        url = params[0];
        // 7.html is appended with exactly one slash: a stream URL ending in ":8000" gets
        // "/7.html", and one already ending in "/" gets only "7.html".
        String page = url.endsWith("/") ? url + "7.html" : url + "/7.html";
        StringBuilder body = new StringBuilder();
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(page).openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            connection.setRequestProperty("User-Agent", USER_AGENT);
            // Any status other than 200 gives -1 without reading the body.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                error = -1;
                return null;
            }
            // The body is always decoded as UTF-8, whatever charset the server declares.
            Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
            char[] buffer = new char[1024];
            int n;
            // The length is checked before each read, so the body can pass MAX_LENGTH by up to
            // 1023 characters. For example, at 8000 characters, one more read of 1024 gives 9024.
            while (body.length() < MAX_LENGTH && (n = reader.read(buffer)) != -1) {
                body.append(buffer, 0, n);
            }
            reader.close();
        } catch (IOException e) {
            error = -1;
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        // An empty or unrecognized body still reaches parse; a null result from it means the page
        // is not a status page (-3).
        ShoutcastMetadata result = ShoutcastMetadata.parse(body.toString());
        if (result == null) {
            error = -3;
        }
        return result;
    }

    @Override
    protected void onPostExecute(Object result) {
        // A null result always comes with error set to -1 or -3. AsyncTask makes the fields
        // written in doInBackground visible here.
        if (result == null) {
            listener.onError(url, error);
            result = ShoutcastMetadata.empty();
        }
        // The cast holds because doInBackground returns only a ShoutcastMetadata or null, and null
        // was replaced above.
        listener.onResult((ShoutcastMetadata) result);
    }
}
