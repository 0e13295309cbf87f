package com.velsatro.laguminang.andrarespatimp3;

/**
 * An observer of the audio cache for the screen, dropped when the cache service disconnects;
 * nothing in the app creates one.
 */
public interface CacheObserver {
}
