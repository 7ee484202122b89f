/*
 * Plays one video, named by the launching intent, full screen in the embedded YouTube player, and
 * posts a stats record for it to the server when the activity is created. playVideo initializes
 * the player view once; the success callback stores the player, attaches the three listeners and
 * loads the video. The lifecycle methods and the listeners share the player field and set it to
 * null after releasing it, so each use checks for null first. Leaving full screen ends the
 * activity.
 */
package com.software.dsp.youtuberearth;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import com.google.android.youtube.player.YouTubeBaseActivity;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;
import com.software.dsp.youtuberearth.model.ContentItem;
import com.software.dsp.youtuberearth.util.AppConstants;
import com.software.dsp.youtuberearth.util.Utils;

import java.util.concurrent.TimeUnit;

public class WatchVideoActivity extends YouTubeBaseActivity {

    private YouTubePlayer player;
    private YouTubePlayer.OnInitializedListener initListener;
    private PlayerEventListener stateChangeListener;
    private PlaybackListener playbackListener;
    private FullscreenListener fullscreenListener;
    private YouTubeBaseActivity activity;

    private YouTubePlayerView playerView;

    private String videoId;
    private String videoTitle;
    private String publishedDate;
    private String imageUrl;
    private String channelId;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_watch_video);

        activity = this;

        Intent in = getIntent();
        channelId = in.getStringExtra("channelId");
        videoId = in.getStringExtra("videoID");
        videoTitle = in.getStringExtra("videoTittle");
        publishedDate = in.getStringExtra("publishedDate");
        imageUrl = in.getStringExtra("urlImageVideo");

        playerView = (YouTubePlayerView) findViewById(R.id.youtube_player_view_videos);
        stateChangeListener = new PlayerEventListener();
        playbackListener = new PlaybackListener();
        fullscreenListener = new FullscreenListener();

        // The stats post starts before playback and runs whether or not the player initializes.
        new SendVideoStatsTask().execute();

        playVideo(videoId);

    }

    @Override
    public void onBackPressed(){
        // Releasing before finish frees the player at once; onDestroy then finds null and skips a
        // second release.
        if (player != null) { player.release(); }
        player = null;
        this.finish();
    }

    @Override
    public void onDestroy() {
        if (player != null) { player.release(); }
        player = null;
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Playback is paused when state is saved, for example when the activity goes to the
        // background.
        if (player != null) { player.pause(); }
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Once a player exists, a new id is loaded directly; before that, only the first call starts
     * initialization, and later calls do nothing.
     */
    public void playVideo(String videoId) {
        if (player != null) {
            player.loadVideo(videoId);
            player.setFullscreen(true);
        } else {
            if (initListener == null) {
                initListener = new YouTubePlayer.OnInitializedListener() {

                    @Override
                    public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean wasRestored) {
                        player.setPlayerStateChangeListener(stateChangeListener);
                        player.setPlaybackEventListener(playbackListener);
                        player.setOnFullscreenListener(fullscreenListener);
                        WatchVideoActivity.this.player = player;
                        // This videoId is the parameter of the call that created the listener, not
                        // the field, so the first requested video is loaded.
                        player.loadVideo(videoId);
                        player.setFullscreen(true);
                    }

                    // Failure is silent: player stays null, and playVideo will not retry because
                    // initListener is already set.
                    @Override
                    public void onInitializationFailure(YouTubePlayer.Provider provider,
                          YouTubeInitializationResult errorReason) {
                    }

                };

                playerView.initialize(AppConstants.youtubeApiKey, initListener);
            }

        }
    }

    private final class PlayerEventListener implements YouTubePlayer.PlayerStateChangeListener {

        public void onLoaded(String name) {}
        public void onAdStarted() { }
        public void onVideoStarted() { }
        public void onVideoEnded() {}

        public void onLoading() {}

        public void onError(YouTubePlayer.ErrorReason errorReason) {
            // On this error code the player is set to full screen again; every other error is ignored.
            if (YouTubePlayer.ErrorReason.UNAUTHORIZED_OVERLAY.compareTo(errorReason) == 0) {
                if (player != null) { player.setFullscreen(true); }
            }
        }

    }

    private final class PlaybackListener implements YouTubePlayer.PlaybackEventListener {

        public void onPlaying() {}
        public void onPaused() {}
        public void onStopped() {}

        @Override public void onBuffering(boolean arg0) {}
        @Override public void onSeekTo(int arg0) {}

    }

    private final class FullscreenListener implements YouTubePlayer.OnFullscreenListener {
        /**
         * Entering full screen resumes playback; leaving it releases the player and closes the
         * activity, so the video is only ever shown in full screen.
         */
        public void onFullscreen(boolean isFullscreen) {
            if (player != null && isFullscreen) {
                player.play();
            } else if(!isFullscreen) {
                if (player != null) { player.release(); }
                player = null;
                finish();
            }
        }
    }

    // Posts the watched video as JSON to the stats endpoint
    private class SendVideoStatsTask extends AsyncTask<Integer, Void, Integer> {
        /**
         * The params are ignored; everything comes from the fields filled in onCreate.
         */
        @Override
        protected Integer doInBackground(Integer... params) {
            try {

                // Overwrites the field with the sanitized title, which the record then uses.
                videoTitle = Utils.sanitizeText(videoTitle);

                // The channel name slot is null, since this activity reads no channel name from
                // the intent.
                ContentItem cItem = new ContentItem(videoTitle, videoId, publishedDate, imageUrl, null, channelId);
                cItem.setToken(AppConstants.token);
                cItem.setAppVersion(AppConstants.appVersion);
                cItem.setDeviceId(AppConstants.deviceId);

                MediaType mediaType = MediaType.parse("application/json; charset=utf-8");
                String url = AppConstants.serverUrl + AppConstants.videosPath + AppConstants.videoClickAction;

                // A new client per request, with 10 s to connect, 10 s to write and 20 s to read.
                OkHttpClient client = new OkHttpClient().newBuilder()
                        .connectTimeout(10, TimeUnit.SECONDS)
                        .writeTimeout(10, TimeUnit.SECONDS)
                        .readTimeout(20, TimeUnit.SECONDS)
                        .build();

                RequestBody body = RequestBody.create(mediaType, cItem.toString());
                Request request = new Request.Builder().url(url)
                        .post(body).build();

                // The response is closed unread; any error is printed and dropped, and the task
                // always returns null.
                client.newCall(request).execute().close();

            }catch(Exception e){ e.printStackTrace(); }

            return null;
        }
    }


}
