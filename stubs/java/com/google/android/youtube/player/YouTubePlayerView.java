// Stand-in for the YouTube Android Player API's YouTubePlayerView: an empty FrameLayout whose initialize hands out a PlainYouTubePlayer.
package com.google.android.youtube.player;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class YouTubePlayerView extends FrameLayout implements YouTubePlayer.Provider {

    private PlainYouTubePlayer player;

    public YouTubePlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // Reports success with a new player from the main looper, as the real one does once the
    // player service answers
    @Override
    public void initialize(String developerKey, final YouTubePlayer.OnInitializedListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                player = new PlainYouTubePlayer();
                listener.onInitializationSuccess(YouTubePlayerView.this, player, false);
            }
        });
    }

    // Host hook: the player handed out by initialize (null before it reported)
    public PlainYouTubePlayer getPlayer() {
        return player;
    }
}
