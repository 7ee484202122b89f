// Stand-in for the YouTube Android Player API's YouTubeInitializationResult (this stand-in always initializes with SUCCESS).
package com.google.android.youtube.player;

public enum YouTubeInitializationResult {
    SUCCESS,
    NETWORK_ERROR,
    DEVELOPER_KEY_INVALID
}
