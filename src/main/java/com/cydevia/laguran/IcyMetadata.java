package com.cydevia.laguran;

/**
 * The status of a SHOUTcast server as its /7.html page reports it. {@link #empty()} stands for
 * "no stats": one shared instance, so callers compare against it by identity.
 */
public class IcyMetadata {

    /**
     * Compare with empty() by identity: a real status line can carry the same zero values.
     */
    private static final IcyMetadata EMPTY = new IcyMetadata(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    /** 1 while the server has a source, 0 otherwise. */
    public final int serverStatus;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    /** In kbit/s. */
    public final int bitrate;

    /**
     * EMPTY holds "" here, so getTitle never returns null for it.
     */
    private final String title;

    /**
     * The values in the order of the /7.html line.
     */
    IcyMetadata(int currentListeners, int serverStatus, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String title) {
        this.currentListeners = currentListeners;
        this.serverStatus = serverStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.title = title;
    }

    /**
     * The current song title, or "" when there is none. Never null.
     */
    public String getTitle() {
        return title;
    }

    public static IcyMetadata empty() {
        return EMPTY;
    }
}
