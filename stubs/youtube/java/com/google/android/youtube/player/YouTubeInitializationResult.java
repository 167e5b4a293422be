// Stand-in for the YouTube player library (not available): no video is played.
package com.google.android.youtube.player;

public enum YouTubeInitializationResult {
    /**
     * Only SUCCESS exists here; the library's enum also lists failure results.
     */
    SUCCESS
}
