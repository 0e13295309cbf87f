/*
 * Two delivery choices for remote tracks.
 */
package com.velsatro.laguminang.andrarespatimp3;

/** How the player reaches a remote track: streamed, or downloaded to the cache first. */
public enum PlayerType {
    STREAM,
    DOWNLOAD
}
