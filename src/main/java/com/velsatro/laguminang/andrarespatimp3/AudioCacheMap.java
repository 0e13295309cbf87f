package com.velsatro.laguminang.andrarespatimp3;

/** The cache's records by uri. TODO(issue 7): the records, eviction and file names. */
public class AudioCacheMap {

    public interface EvictionListener {
        void onEvicted(String fromUri, String toPath, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public StatusListener statusListener;
    public EvictionListener evictionListener;

    public AudioCacheMap(int capacity, EvictionListener evictionListener) {
        this.evictionListener = evictionListener;
    }

    public boolean contains(String uri) { return false; }
    public CacheItem getItem(String uri) { return CacheItem.empty(); }
    public CacheItem.State getState(String uri) { return CacheItem.State.NONE; }
    public void setStatus(String uri, CacheItem.State state) { }
    public void setProgress(String uri, int progress) { }
    public void setProgressStatus(String uri, int progress, CacheItem.State state) { }
    public void setDownloaded(String uri, boolean downloaded) { }
    public boolean isDownloaded(String uri) { return false; }
    public String getPath(String uri) { return ""; }
    public String getUrl(String uri) { return ""; }
    public String getDirectory() { return ""; }
    public String createFileName(String uri) { return ""; }
    public void setFileName(String uri, String fileName) { }
    public void mergeFrom(AudioCacheMap other) { }
}
