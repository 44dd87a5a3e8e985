package com.cydevia.laguran;

import android.media.MediaPlayer;

import java.util.Set;

/**
 * The controls of the MediaPlayer that plays the current source. What they can do depends on that
 * source: a live stream cannot seek.
 */
public class PlaybackControls {

    public enum Capability {
        SEEK_TO
    }

    private final MediaPlayer player;

    private final Set<Capability> capabilities;

    PlaybackControls(MediaPlayer player, Set<Capability> capabilities) {
        this.player = player;
        // The set is stored as given. Whoever builds it decides what the current source allows.
        this.capabilities = capabilities;
    }

    public boolean supports(Capability capability) {
        return capabilities.contains(capability);
    }

    /**
     * Seeks to the given position in milliseconds; only valid while the player is started or
     * paused.
     */
    public void seekTo(int position) {
        // This does not consult the capability set; ask supports(SEEK_TO) before seeking.
        player.seekTo(position);
    }
}
