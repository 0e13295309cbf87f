package com.velsatro.laguminang.andrarespatimp3;

/** TODO(issue 5). */
public class UrlTagTask extends TrackInfoTask<String, String[]> {
    private final Listener listener;

    public UrlTagTask(Listener listener) {
        this.listener = listener;
    }

    @Override protected String[] doInBackground(String... urls) {
        return null;
    }
}
