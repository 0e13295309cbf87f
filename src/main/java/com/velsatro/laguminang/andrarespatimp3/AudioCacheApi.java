/*
 * The players' view of the cache: one record per track, keyed by the track's uri, holding
 * progress, state, download flag, local path and source URL.
 */
package com.velsatro.laguminang.andrarespatimp3;

/** What the audio cache offers the players: its records of tracks, by uri. */
public interface AudioCacheApi {
    void setItemProgressState(String fromUri, int progress, CacheItem.State status);

    void setItemProgress(String fromUri, int progress);

    void setItemFlag(String fromUri, boolean downloaded);

    CacheItem getItem(String fromUri);

    String getItemPath(String fromUri);

    String getItemUrl(String fromUri);
}
