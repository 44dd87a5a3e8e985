package com.cydevia.laguran;

/**
 * How the player gets its audio. The app only streams (plays from assets or URIs as they are).
 */
public enum PlayerType {
    /**
     * The only value; PodcastPreferences.getPlayerType always returns it.
     */
    STREAM
}
