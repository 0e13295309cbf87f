package com.velsatro.laguminang.andrarespatimp3;

import android.content.res.AssetFileDescriptor;

/** TODO(issue 5). */
public class AssetTagTask extends TrackInfoTask<AssetFileDescriptor, String[]> {
    private final Listener listener;

    public AssetTagTask(Listener listener) {
        this.listener = listener;
    }

    @Override protected String[] doInBackground(AssetFileDescriptor... files) {
        return null;
    }
}
