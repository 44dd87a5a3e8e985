package com.cydevia.laguran;

import android.content.Context;

/**
 * Player preferences.
 */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /**
     * STREAM is the only player type there is, so nothing needs to be read.
     */
    public static PlayerType getPlayerType(Context context) {
        // The context goes unused while STREAM is the only type.
        return PlayerType.STREAM;
    }
}
