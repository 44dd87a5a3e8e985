package com.cydevia.laguran;

/**
 * Receives the result of a track-info look-up; trackInfo is null when nothing was found.
 */
public interface TrackInfoListener {
    /**
     * A null argument means the look-up finished without a result; TrackInfoDialogOpener then
     * shows empty fields.
     */
    void onTrackInfo(TrackInfo trackInfo);
}
