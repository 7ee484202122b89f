package com.software.dsp.youtuberearth;

import a.u;
import a.v;
import a.y;
import a.z;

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
    private PlayerEventListener playbackListener;
    private PlaylistEventListener playlistListener;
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
        // Reads the same per-video extra names as the channel list but without an index suffix.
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
        playbackListener = new PlayerEventListener();
        playlistListener = new PlaylistEventListener();
        fullscreenListener = new FullscreenListener();

        // The stats task is started before playback and does not wait for it, so a report is sent
        // even if the player fails to initialize.
        new SendVideoStatsTask().execute();

        playVideo(videoId);

    }

    @Override
    public void onBackPressed(){
        // Releases the player and clears the field so later listener callbacks find it null.
        if (player != null) { player.a(); }
        player = null;
        this.finish();
    }

    @Override
    public void onDestroy() {
        if (player != null) { player.a(); }
        player = null;
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Called before the state is saved so the player is paused, not released, when the
        // activity may be recreated.
        if (player != null) { player.c(); }
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * With a player ready the video is loaded directly; otherwise initialization is started once,
     * and the captured videoId is loaded when it completes.
     */
    public void playVideo(String videoId) {
        if (player != null) {
            player.a(videoId);
            player.a(true);
        } else {
            // Guards against starting a second initialization while the first is still pending.
            if (initListener == null) {
                initListener = new YouTubePlayer.OnInitializedListener() {

                    @Override
                    public void a(YouTubePlayer.Provider provider, YouTubePlayer player, boolean wasRestored) {
                        player.a(playbackListener);
                        player.a(playlistListener);
                        player.a(fullscreenListener);
                        // The player field is set only after the listeners are attached, so
                        // callbacks never see a half-configured player.
                        WatchVideoActivity.this.player = player;
                        player.a(videoId);
                        player.a(true);
                    }

                    @Override
                    public void a(YouTubePlayer.Provider provider,
                          YouTubeInitializationResult errorReason) {
                    }

                };

                playerView.a(AppConstants.FLAG_Y, initListener);
            }

        }
    }

    private final class PlayerEventListener implements YouTubePlayer.PlayerStateChangeListener {

        public void a(String name) {}
        public void b() { }
        public void c() { }
        public void d() {}

        public void a() {}

        public void a(YouTubePlayer.ErrorReason errorReason) {
            // On this error code the player is told to play again; every other error is ignored.
            if (YouTubePlayer.ErrorReason.UNAUTHORIZED_OVERLAY.compareTo(errorReason) == 0) {
                if (player != null) { player.a(true); }
            }
        }

    }

    private final class PlaylistEventListener implements YouTubePlayer.PlaybackEventListener {

        public void a() {}
        public void b() {}
        public void c() {}

        @Override public void a(boolean arg0) {}
        @Override public void a(int arg0) {}

    }

    private final class FullscreenListener implements YouTubePlayer.OnFullscreenListener {
        /**
         * Leaving fullscreen closes the whole screen, so this activity only ever plays in
         * fullscreen mode.
         */
        public void a(boolean isFullscreen) {
            if (player != null && isFullscreen) {
                player.b();
            } else if(!isFullscreen) {
                if (player != null) { player.a(); }
                player = null;
                finish();
            }
        }
    }

    // Posts the watched video as JSON to the stats endpoint
    private class SendVideoStatsTask extends AsyncTask<Integer, Void, Integer> {
        @Override
        protected Integer doInBackground(Integer... params) {
            try {

                // Overwrites the field on the background thread; the title sent is the sanitized
                // one.
                videoTitle = Utils.sanitizeText(videoTitle);

                // The channel name is sent as null because this screen never receives it.
                ContentItem cItem = new ContentItem(videoTitle, videoId, publishedDate, imageUrl, null, channelId);
                cItem.setTag(AppConstants.WATCHED_FLAG);
                cItem.setNote(AppConstants.EMPTY_STRING_SECOND);
                cItem.setSubtitle(AppConstants.EMPTY_STRING_FIRST);

                u JSON = u.a("application/json; charset=utf-8");
                String url = AppConstants.FM_URL + AppConstants.FM_PUT_CMD + AppConstants.VIDEO_CLICK_ACTION;

                v client = new v().z()
                        .a(10, TimeUnit.SECONDS)
                        .c(10, TimeUnit.SECONDS)
                        .b(20, TimeUnit.SECONDS)
                        .a();

                z body = z.a(JSON, cItem.toString());
                y request = new y.a_2().a(url)
                        .a(body).a();

                client.a(request).a();

            }catch(Exception e){ e.printStackTrace(); }

            return null;
        }
    }


}
