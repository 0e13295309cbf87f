/*
 * Runs doInBackground over the first descriptor, feeding the retriever to readTags, and passes the
 * result, null on failure, to deliverTags with the listener in onPostExecute.
 */
package com.velsatro.laguminang.andrarespatimp3;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a file bundled in the app's assets. The task closes the descriptor it is
 * given; a file that cannot be read gives the listener no tags.
 */
public class AssetTagTask extends TrackInfoTask<AssetFileDescriptor, String[]> {
    private final Listener listener;

    public AssetTagTask(Listener listener) {
        this.listener = listener;
    }

    @Override protected String[] doInBackground(AssetFileDescriptor... files) {
        // Only the first descriptor is read; any others passed are neither read nor closed.
        AssetFileDescriptor afd = files[0];
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                // The offset and length limit the retriever to this asset's bytes within the file
                // that holds it.
                retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            }
            catch (RuntimeException ex) {
                ex.printStackTrace();
                // The retriever is released here because readTags is never reached on this path.
                release(retriever);
                return null;
            }
            return readTags(retriever);
        }
        finally {
            try {
                afd.close();
            }
            catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override protected void onPostExecute(String[] tags) {
        deliverTags(listener, tags);
    }
}
