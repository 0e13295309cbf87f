package com.velsatro.laguminang.andrarespatimp3;

import android.os.AsyncTask;

/** The base of the track info lookups. TODO(issue 5). */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    public interface Listener {
        void onTagsLoaded(String title, String album, String artist, String year);
    }
}
