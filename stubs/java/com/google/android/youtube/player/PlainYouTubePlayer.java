// Stand-in player behind the YouTube Android Player API's YouTubePlayer: plays nothing, records what it was told and calls the listeners as a player would.
package com.google.android.youtube.player;

/**
 * Host view of the player: getVideoId() (last loadVideo), isPlaying(), isFullscreen(),
 * isReleased(). loadVideo calls onLoading, onLoaded(videoId), then starts playing
 * (onVideoStarted, onPlaying), as the real loadVideo does; play/pause call onPlaying/onPaused
 * when the state changes; setFullscreen calls the OnFullscreenListener when the state changes
 * (setFullscreen(false) is the host's way to leave full screen). After release() every call
 * throws IllegalStateException, as with the real player.
 */
public final class PlainYouTubePlayer implements YouTubePlayer {

    private PlayerStateChangeListener stateListener;
    private PlaybackEventListener playbackListener;
    private OnFullscreenListener fullscreenListener;
    private String videoId;
    private boolean playing;
    private boolean fullscreen;
    private boolean released;

    PlainYouTubePlayer() {
    }

    @Override
    public void release() {
        checkNotReleased();
        released = true;
        playing = false;
    }

    @Override
    public void loadVideo(String videoId) {
        checkNotReleased();
        this.videoId = videoId;
        playing = false;
        if (stateListener != null) {
            stateListener.onLoading();
            stateListener.onLoaded(videoId);
        }
        playing = true;
        if (stateListener != null) {
            stateListener.onVideoStarted();
        }
        if (playbackListener != null) {
            playbackListener.onPlaying();
        }
    }

    @Override
    public void play() {
        checkNotReleased();
        if (videoId == null || playing) {
            return;
        }
        playing = true;
        if (playbackListener != null) {
            playbackListener.onPlaying();
        }
    }

    @Override
    public void pause() {
        checkNotReleased();
        if (!playing) {
            return;
        }
        playing = false;
        if (playbackListener != null) {
            playbackListener.onPaused();
        }
    }

    public boolean isPlaying() {
        checkNotReleased();
        return playing;
    }

    @Override
    public void setFullscreen(boolean fullscreen) {
        checkNotReleased();
        if (this.fullscreen == fullscreen) {
            return;
        }
        this.fullscreen = fullscreen;
        if (fullscreenListener != null) {
            fullscreenListener.onFullscreen(fullscreen);
        }
    }

    @Override
    public void setPlayerStateChangeListener(PlayerStateChangeListener listener) {
        checkNotReleased();
        stateListener = listener;
    }

    @Override
    public void setPlaybackEventListener(PlaybackEventListener listener) {
        checkNotReleased();
        playbackListener = listener;
    }

    @Override
    public void setOnFullscreenListener(OnFullscreenListener listener) {
        checkNotReleased();
        fullscreenListener = listener;
    }

    // Host hooks (readable after release too)
    public String getVideoId() {
        return videoId;
    }

    public boolean isFullscreen() {
        return fullscreen;
    }

    public boolean isReleased() {
        return released;
    }

    private void checkNotReleased() {
        if (released) {
            throw new IllegalStateException("This YouTubePlayer has been released");
        }
    }
}
