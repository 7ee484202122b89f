// Stand-in for the YouTube Android Player API's YouTubeInitializationResult (this stand-in always initializes successfully, so none is made).
package com.google.android.youtube.player;

public enum YouTubeInitializationResult {
}
