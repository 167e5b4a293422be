// Stand-in for the YouTube player library (not available): no video is played.
package com.google.android.youtube.player;

import android.support.v4.app.Fragment;

/**
 * A fragment without a view whose initialize() succeeds at once with a player that only
 * remembers the video it was given.
 */
public class YouTubePlayerSupportFragment extends Fragment implements YouTubePlayer.Provider {

    private final Player player = new Player();

    /**
     * Ignores developerKey; the library checks it and calls the listener later, possibly with a
     * failure.
     */
    public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
        listener.onInitializationSuccess(this, player, false);
    }

    /** The player handed to the listener. */
    public Player getPlayer() {
        return player;
    }

    public static class Player implements YouTubePlayer {
        private String cuedVideoId;

        @Override
        public void cueVideo(String videoId) {
            cuedVideoId = videoId;
        }

        /** The last cued video id, or null. */
        public String getCuedVideoId() {
            return cuedVideoId;
        }
    }
}
