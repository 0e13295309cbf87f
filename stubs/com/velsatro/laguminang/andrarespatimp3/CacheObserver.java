package com.velsatro.laguminang.andrarespatimp3;

/**
 * Stand-in for the ad service's observer of a delayed ad load; the stand-in ad service never
 * delays a load, so nothing implements it.
 */
public interface CacheObserver {
}
