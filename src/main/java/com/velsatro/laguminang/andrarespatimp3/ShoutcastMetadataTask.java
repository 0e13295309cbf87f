/*
 * Runs as an AsyncTask. doInBackground builds the page URL, readPage fetches its text on the
 * worker thread, parse turns it into a ShoutcastMetadata, and onPostExecute hands that to the
 * listener on the main thread. A bad URL, a non-200 answer, a short line and a non-numeric field
 * each become ShoutcastMetadata.empty(), which the listener can recognise by reference.
 */
package com.velsatro.laguminang.andrarespatimp3;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Reads a live stream's metadata from its Shoutcast server's status page, /7.html on the
 * stream's host and port. The page's body is one line of comma-separated values: current
 * listeners, status, peak listeners, max listeners, unique listeners, bitrate and the song title
 * (which may itself hold commas). An unreachable or malformed page gives ShoutcastMetadata.empty().
 */
public class ShoutcastMetadataTask extends TrackInfoTask<String, ShoutcastMetadata> {

    /** Gets the stream's metadata on the main thread. */
    public interface Listener {
        void onMetadataLoaded(ShoutcastMetadata info);
    }

    /** The most of the page that is read; a status page is far shorter. */
    private static final int MAX_PAGE_CHARS = 16384;
    private static final int TIMEOUT_MILLISECS = 15000;

    private final Listener listener;

    public ShoutcastMetadataTask(Listener listener) {
        this.listener = listener;
    }

    @Override protected ShoutcastMetadata doInBackground(String... urls) {
        try {
            return parse(readPage(new URL(new URL(urls[0]), "/7.html")));
        }
        catch (IOException ex) {
            ex.printStackTrace();
            return ShoutcastMetadata.empty();
        }
    }

    /**
     * AsyncTask calls this on the main thread only when the task was not cancelled; with a null
     * listener the result is dropped.
     */
    @Override protected void onPostExecute(ShoutcastMetadata info) {
        if (listener != null) {
            listener.onMetadataLoaded(info);
        }
    }

    /**
     * The page's text. The server sends the status page only to browsers (others get the
     * stream), so the request names one.
     */
    private String readPage(URL pageUrl) throws IOException {
        HttpURLConnection connection = (HttpURLConnection)pageUrl.openConnection();
        try {
            // Each wait is bounded at 15 seconds, so a silent server ends in an IOException
            // instead of holding the worker thread.
            connection.setConnectTimeout(TIMEOUT_MILLISECS);
            connection.setReadTimeout(TIMEOUT_MILLISECS);
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // getResponseCode sends the request; any answer other than 200 becomes an IOException
            // and so the empty metadata.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("status page answered " + connection.getResponseCode());
            }
            StringBuilder page = new StringBuilder();
            // ISO-8859-1 maps every byte to one char, so decoding never fails, and every char
            // stays at or below 0xFF, which parse relies on.
            try (Reader reader = new InputStreamReader(connection.getInputStream(), StandardCharsets.ISO_8859_1)) {
                char[] buffer = new char[1024];
                int count;
                // The length check runs before each read of up to 1024 chars, so the page can
                // reach MAX_PAGE_CHARS + 1023 chars; cancelling stops the loop between reads and
                // keeps what was already read.
                while (!isCancelled() && (page.length() < MAX_PAGE_CHARS) && ((count = reader.read(buffer)) != -1)) {
                    page.append(buffer, 0, count);
                }
            }
            return page.toString();
        }
        finally {
            // Runs after an error status or a read failure too, releasing the connection.
            connection.disconnect();
        }
    }

    /**
     * The metadata in a status page, taken from inside its body tag when it has one. Example:
     * "&lt;body&gt;3,1,9,100,2,128,Band - Song, Live&lt;/body&gt;" has 3 listeners (2 unique),
     * peak 9, max 100, 128 kbit/s, online, song "Band - Song, Live".
     */
    private static ShoutcastMetadata parse(String page) {
        String body = page;
        // With Locale.US, each char up to 0xFF lower-cases to exactly one char, so an index found
        // in lowerPage is the same position in page; this makes the tag search ignore case.
        String lowerPage = page.toLowerCase(Locale.US);
        int bodyTag = lowerPage.indexOf("<body");
        if (bodyTag >= 0) {
            // The +1 steps past the '>' of the opening tag; without a closing tag, the body runs
            // to the end of the page.
            int bodyStart = lowerPage.indexOf('>', bodyTag) + 1;
            int bodyEnd = lowerPage.indexOf("</body", bodyStart);
            body = page.substring(bodyStart, (bodyEnd >= 0) ? bodyEnd : page.length());
        }

        // The limit of 7 keeps every comma after the sixth inside the title, so "Band - Song,
        // Live" stays one field; a line with fewer than six commas gives fewer than seven fields.
        String[] fields = body.trim().split(",", 7);
        if (fields.length < 7) {
            return ShoutcastMetadata.empty();
        }
        // Any non-numeric count, a blank field for example, throws NumberFormatException and gives
        // empty().
        try {
            ShoutcastMetadata info = new ShoutcastMetadata(fields[6].trim());
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.status = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
            return info;
        }
        catch (NumberFormatException ex) {
            return ShoutcastMetadata.empty();
        }
    }
}
