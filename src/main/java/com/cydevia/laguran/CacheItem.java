package com.cydevia.laguran;

/**
 * One entry of an AudioCacheMap: the state of one track's download and playback.
 */
public class CacheItem {

    public enum Status {
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        READY,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED,
        CANCELLED,
        ERROR
    }

    /** True when the track's file is on disk. */
    public boolean downloaded;

    /** Name of the downloaded file (AudioCacheService.getFilePath turns it into a path). */
    public String filename;

    /**
     * empty() makes a new instance on each call, so changing one entry never changes another.
     */
    public Status status = Status.NONE;

    /** Size in bytes, as AudioCacheMap.setSize / setStatusWithSize store it. */
    public int size;

    /**
     * An entry for a track the cache does not know: not downloaded, no file, status NONE.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
