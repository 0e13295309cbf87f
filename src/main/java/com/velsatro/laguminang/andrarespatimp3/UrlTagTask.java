/*
 * Takes one URL per execute: the worker thread sets it as the retriever's source and reads the
 * tags, and the main thread passes them on through deliverTags.
 */
package com.velsatro.laguminang.andrarespatimp3;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of a remote audio file by its URL; a file that cannot be read gives no tags. */
public class UrlTagTask extends TrackInfoTask<String, String[]> {
    private final Listener listener;

    public UrlTagTask(Listener listener) {
        this.listener = listener;
    }

    @Override protected String[] doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The headers form of setDataSource opens a remote URL; the map is empty, so no extra
            // request headers are sent.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
        }
        catch (RuntimeException ex) {
            ex.printStackTrace();
            // readTags is skipped on this path, so the retriever is released here; the null result
            // then reaches deliverTags as four null tags.
            release(retriever);
            return null;
        }
        return readTags(retriever);
    }

    @Override protected void onPostExecute(String[] tags) {
        deliverTags(listener, tags);
    }
}
