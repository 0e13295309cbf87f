package com.velsatro.laguminang.andrarespatimp3;

/** What the audio cache offers the players: its records of tracks, by uri. */
public interface AudioCacheApi {
    void setItemProgressState(String filename, int progress, CacheItem.State status);

    void setItemProgress(String filename, int progress);

    void setItemFlag(String filename, boolean flag);

    CacheItem getItem(String filename);

    String getItemPath(String filename);

    String getItemUrl(String filename);
}
