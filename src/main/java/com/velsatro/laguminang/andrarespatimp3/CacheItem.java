/*
 * One track's mutable cache record: its uri, state, whether its file exists, its file name and
 * download progress. empty() always returns the same single instance, with an empty uri.
 */
package com.velsatro.laguminang.andrarespatimp3;

/** The cache's record of one track. */
public class CacheItem {

    public enum State {
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        READY,
        CANCELLED,
        ERROR,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED
    }

    private static final CacheItem EMPTY = new CacheItem("");

    public String uri;
    public State state = State.NONE;
    public boolean fileAvailable;
    /** The file's name in the cache folder. */
    public String fileName = "";
    public int progress;

    public CacheItem(String uri) {
        this.uri = uri;
    }

    public static CacheItem empty() {
        return EMPTY;
    }
}
