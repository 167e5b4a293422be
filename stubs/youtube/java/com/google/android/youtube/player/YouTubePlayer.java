// Stand-in for the YouTube player library (not available): no video is played.
package com.google.android.youtube.player;

public interface YouTubePlayer {

    /**
     * Only cueVideo is declared here; the library's player also plays, pauses and loads videos.
     */
    void cueVideo(String videoId);

    /** What hands out players (the player fragment). */
    interface Provider {
    }

    interface OnInitializedListener {
        void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

        void onInitializationFailure(Provider provider, YouTubeInitializationResult result);
    }
}
