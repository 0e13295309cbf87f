/*
 * Holds the numbers and song title parsed by ShoutcastMetadataTask; the numbers are public and set
 * after construction, while the title is fixed when the object is made.
 */
package com.velsatro.laguminang.andrarespatimp3;

/**
 * What a Shoutcast server's status page tells about its stream. empty() is the one value for "no
 * metadata" and is compared by reference.
 */
public class ShoutcastMetadata {
    /**
     * A shared instance whose title is "" and whose numbers are 0; because the fields are public,
     * assigning one here would change what every empty() returns.
     */
    private static final ShoutcastMetadata EMPTY = new ShoutcastMetadata("");

    /** 1 while a source feeds the stream (online), 0 otherwise. */
    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    /** In kbit/s. */
    public int bitrate;
    private final String songTitle;

    ShoutcastMetadata(String songTitle) {
        // Null becomes "", so getSongTitle never returns null.
        this.songTitle = (songTitle != null) ? songTitle : "";
    }

    public static ShoutcastMetadata empty() {
        return EMPTY;
    }

    /** The song now playing; "" when the server names none. */
    public String getSongTitle() {
        return songTitle;
    }
}
