package com.cydevia.laguran;

/**
 * The looked-up tags of one track.
 */
public class TrackInfo {
    /**
     * TrackInfoDialogOpener copies these three as they are.
     */
    public String artist;
    public String album;
    public String year;
}
