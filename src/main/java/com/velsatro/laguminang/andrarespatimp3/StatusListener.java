/*
 * Declares the single callback, which takes the item's source uri and its new CacheItem state.
 */
package com.velsatro.laguminang.andrarespatimp3;

/** Told of each change of a cache item's state. */
public interface StatusListener {
    void onStatusChanged(String fromUri, CacheItem.State status);
}
