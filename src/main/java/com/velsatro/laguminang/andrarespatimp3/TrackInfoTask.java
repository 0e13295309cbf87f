/*
 * Subclasses supply doInBackground and onPostExecute, and use the static helpers in order. After
 * setDataSource succeeds, readTags reads the four tags and releases the retriever; onPostExecute
 * then passes the array, or null on failure, to deliverTags. Because readTags releases the
 * retriever in its finally, the retriever can't be used after that call, and a caller whose
 * setDataSource failed must call release itself.
 */
package com.velsatro.laguminang.andrarespatimp3;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * The base of the track info lookups: a background task whose result goes to a listener on the
 * main thread. It also reads a track's tags for the tasks that look at the audio itself.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /** Gets a track's tags; a tag the track lacks is null. Called on the main thread. */
    public interface Listener {
        void onTagsLoaded(String title, String album, String artist, String year);
    }

    /**
     * Reads title, album, artist and year, in that order, from a retriever whose data source is
     * set, and releases the retriever.
     */
    static String[] readTags(MediaMetadataRetriever retriever) {
        try {
            // This order fixes the positions deliverTags reads: 0 title, 1 album, 2 artist, 3
            // year; extractMetadata gives null for a missing tag.
            return new String[] {
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)
            };
        }
        finally {
            release(retriever);
        }
    }

    /** Frees the retriever's native resources. */
    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /** Hands tags read by readTags (or none, when the track could not be read) to the listener. */
    static void deliverTags(Listener listener, String[] tags) {
        if (listener != null) {
            if (tags == null) {
                // A null result becomes four nulls, so the listener hears "no tags" the same way
                // it hears missing tags.
                tags = new String[4];
            }
            listener.onTagsLoaded(tags[0], tags[1], tags[2], tags[3]);
        }
    }
}
