/*
 * Holds one parsed status line from a stream server as immutable public fields, with the song
 * title reached only through getStreamTitle. The package-private constructor means instances are
 * built inside this package, while empty() always returns the same shared object.
 */
package com.torlavel.dennycaknan;

/**
 * The status of a SHOUTcast v1 stream server, as its status page /7.html reports it:
 * {@code CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE}.
 * The one "no metadata" value is the shared instance that empty() returns; callers compare it by
 * reference.
 */
public class ShoutcastMetadata {
    /**
     * All counts are zero and the title is "", so getStreamTitle on the empty value still never
     * returns null. A parsed status with the same values is a different object, and a reference
     * comparison keeps the two apart.
     */
    private static final ShoutcastMetadata EMPTY = new ShoutcastMetadata(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    /** 1 while the source is connected (online), 0 when it is not. */
    public final int online;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    /**
     * Kept private so it is read only through getStreamTitle, which makes the never-null rule
     * explicit.
     */
    private final String songTitle;

    ShoutcastMetadata(int currentListeners, int online, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.online = online;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    public static ShoutcastMetadata empty() {
        return EMPTY;
    }

    /** The title of the song now playing; "" when the server gives none. Never null. */
    public String getStreamTitle() {
        return songTitle;
    }
}
