// Stand-in for the YouTube Android Player API's YouTubePlayer and its listener types (members the app uses).
package com.google.android.youtube.player;

/**
 * Unlike the real API, only a few player members exist, and ErrorReason holds just
 * UNAUTHORIZED_OVERLAY of the real reasons.
 */
public interface YouTubePlayer {

    void release();

    void loadVideo(String videoId);

    void play();

    void pause();

    void setFullscreen(boolean fullscreen);

    void setPlayerStateChangeListener(PlayerStateChangeListener listener);

    void setPlaybackEventListener(PlaybackEventListener listener);

    void setOnFullscreenListener(OnFullscreenListener listener);

    interface Provider {

        void initialize(String developerKey, OnInitializedListener listener);
    }

    interface OnInitializedListener {

        void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

        void onInitializationFailure(Provider provider, YouTubeInitializationResult errorReason);
    }

    interface PlayerStateChangeListener {

        void onLoading();

        void onLoaded(String videoId);

        void onVideoStarted();
    }

    interface PlaybackEventListener {

        void onPlaying();

        void onPaused();

        void onBuffering(boolean isBuffering);

        void onSeekTo(int newPositionMillis);
    }

    interface OnFullscreenListener {

        void onFullscreen(boolean isFullscreen);
    }

    enum ErrorReason {
        UNAUTHORIZED_OVERLAY
    }
}
