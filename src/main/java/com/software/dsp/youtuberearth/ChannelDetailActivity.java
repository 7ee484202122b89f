/*
 * Shows one channel's details from the YouTube Data API for the channelId passed in the launching
 * intent. It lets the user play the newest video, open or share the channel, toggle it as a
 * favorite in a local SQLite table, and list more videos. onCreate picks the detail layout or an
 * offline layout. On the detail path it starts FetchChannelInfoTask, whose UI-thread completion
 * starts FetchVideosTask and the ChannelViewPostTask report. The background tasks fill the
 * activity's channel fields and the videos list, and the UI callbacks and click handlers read them
 * afterwards. Opening the channel and playing the video also post usage records to the app's own
 * server.
 */
package com.software.dsp.youtuberearth;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.youtube.player.YouTubeStandalonePlayer;
import com.software.dsp.youtuberearth.database.FavoriteChannelDbHelper;
import com.software.dsp.youtuberearth.model.ContentItem;
import com.software.dsp.youtuberearth.model.PlaceRecord;
import com.software.dsp.youtuberearth.util.AppConstants;
import com.software.dsp.youtuberearth.util.Utils;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * @brief This class presents the information of a channel, like the title,
 * the number of subscribers, videos, views and comments, and its most recent
 * video, which the user can reproduce. In addition it allows the user to mark
 * the channel as a favorite, open it, see more of its videos and share it.
 */

public class ChannelDetailActivity extends Activity implements View.OnClickListener {

    /* Ad Admob*/
    AdView adView;
    /**
     * Loaded in onCreate only when online; offline it stays null, which is why every back path
     * checks it before showing.
     */
    InterstitialAd interstitialAd;
    private Activity activity;
    private ImageButton backButton;
    private ImageButton noOnlineBackButton;
    private ImageButton deletedBackButton;
    private ImageView channelImage;
    private TextView channelNameView;
    private TextView subscribersView;
    private TextView videosCountView;
    private TextView viewsView;
    private TextView commentsView;
    private ImageView videoImage;
    private Button visitButton;
    private Button seeMoreButton;
    private ImageButton favoriteButton;
    private ImageButton shareButton;
    private TextView videoTitleView;

    // Channel
    private Integer videoCount = 0;
    private Integer subscriberCount = 0;
    private Long viewCount = 0L;
    private Integer commentCount = 0;
    /**
     * When true, showChannel prints AppConstants.emptyValue in place of the subscriber count.
     */
    private boolean hiddenSubscriberCount = false;
    /**
     * Read from the "channelId" intent extra in onCreate, then used in the API URLs, the favorites
     * lookups and the server posts.
     */
    private String channelId;
    /**
     * Set by FetchChannelInfoTask and sanitized in showChannel; it stays null until the channel
     * fetch has succeeded.
     */
    private String channelTitle;
    private String channelThumbUrl;

    // Videos
    private ArrayList<ContentItem> videos = new ArrayList<>();

    /**
     * Result of the connectivity check in onCreate; it decides which of the two layouts is built.
     */
    private boolean online = true;
    /**
     * Set on the first playback so VideoStatsPostTask runs at most once for this activity
     * instance.
     */
    private boolean videoClickPosted = false;
    /**
     * Set by FetchChannelInfoTask only when the API returns an empty items array. showChannel then
     * swaps in the deleted layout, and ChannelViewPostTask tags its record with "D_C".
     */
    private boolean channelDeleted = false;

    /**
     * With a connection, it builds the detail layout, the ads, the listeners and the favorite
     * icon, then starts the channel fetch. Without one, it sets up only the offline layout and its
     * back button.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        online = Utils.checkInternetConnection(this);
        Utils.openMainActivityIfConnected(this);

        /**
         * If there is an Internet connection
         */
        if (online) {
            setContentView(R.layout.activity_channel_detail_layout);
            adView = findViewById(R.id.adView);
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
            interstitialAd = new InterstitialAd(this);
            interstitialAd.setAdUnitId("YOUR_ADMOB_INTERSTITIAL_UNIT_ID");
            interstitialAd.loadAd(new AdRequest.Builder().build());
            activity = this;
            channelImage = findViewById(R.id.imageDetailChannel);
            channelImage.setOnClickListener(this);
            channelNameView = findViewById(R.id.channelNameDetail);
            channelNameView.setOnClickListener(this);
            // sets up all UI components
            subscribersView = findViewById(R.id.suscribersDetailChannel);
            videosCountView = findViewById(R.id.numVideosDetailChannel);
            viewsView = findViewById(R.id.viewsDetailChannel);
            commentsView = findViewById(R.id.commentsDetailChannel);
            videoTitleView = findViewById(R.id.videoTittleDetailChannel);
            videoImage = findViewById(R.id.imageVideo);
            backButton = findViewById(R.id.btnBackChannelDetail);
            backButton.setOnClickListener(this);
            shareButton = findViewById(R.id.btnShareChannel);
            shareButton.setOnClickListener(this);
            visitButton = findViewById(R.id.btnVisitChannel);
            visitButton.setOnClickListener(this);
            seeMoreButton = findViewById(R.id.btnSeeMoreVideos);
            seeMoreButton.setOnClickListener(this);
            // Stays hidden until showVideos finds two or more videos.
            seeMoreButton.setVisibility(View.INVISIBLE);
            // Must be read before setupFavoriteButton and the fetch task, because both use
            // channelId.
            channelId = getIntent().getStringExtra("channelId");
            setupFavoriteButton();
            // The empty String array keeps the cast in doInBackground valid; the task reads the
            // activity's fields, not its arguments.
            new FetchChannelInfoTask().execute(new String[0]);
        } else {
            setContentView(R.layout.no_online);
            noOnlineBackButton = findViewById(R.id.btnBackNoOnline);
            noOnlineBackButton.setOnClickListener(this);
        }
    }


    /**
     * Shows the filled favorite icon when the channel already has a row in the FavoriteChannelC
     * database; otherwise the layout's default icon stays. A new helper is created on each call,
     * and the cursor and database are closed before returning.
     */
    private void setupFavoriteButton() {
        favoriteButton = findViewById(R.id.btnAddFavoriteChannel);
        favoriteButton.setOnClickListener(this);
        // Checks whether the channel is a favorite
        FavoriteChannelDbHelper helper = new FavoriteChannelDbHelper(this, "FavoriteChannelC", null, 1);
        SQLiteDatabase db = helper.getWritableDatabase();
        if (!Utils.isBlank(db)) {
            Cursor c = FavoriteChannelDbHelper.findChannel(db, channelId);
            if (c.getCount() > 0) {
                favoriteButton.setImageResource(R.drawable.ic_fav);
            }
            c.close();
            db.close();
        }
    }


    /**
     * Dispatches clicks by view id. This one listener serves the detail, offline and deleted
     * layouts, so ids from any of them can arrive here.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.channelNameDetail:
            case R.id.imageDetailChannel:
            case R.id.btnVisitChannel: {
                // Reports the visit to the server in the background while the channel page opens
                // in whatever app handles the URL.
                new ChannelStatsPostTask().execute(new String[0]);
                // The URL is AppConstants.mobileChannelUrl with the id appended; for id UCabc it
                // ends in UCabc. The share case below builds the same text.
                String url = AppConstants.mobileChannelUrl + channelId;
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
            }
            break;

            case R.id.imageVideo:
                playFirstVideo();
                break;
            // There is no break, so after showing the interstitial, control falls through to
            // finish() together with the offline and deleted back buttons.
            case R.id.btnBackChannelDetail: {
                if (interstitialAd != null) {
                    if (interstitialAd.isLoaded()) {
                        interstitialAd.show();
                    }
                }
            }
            case R.id.btnBackNoOnline:
            case R.id.btnBackChannelDeleted:
                finish();
                break;
            case R.id.btnShareChannel: {
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_SUBJECT, channelTitle);
                sharingIntent.putExtra(Intent.EXTRA_TEXT, AppConstants.mobileChannelUrl + channelId);
                startActivity(Intent.createChooser(sharingIntent, getString(R.string.global_share)));
            }
            break;
            // Toggles the favorite: an existing row is deleted and the icon cleared, otherwise a
            // row with the current id, title and thumbnail URL is inserted and the icon filled.
            case R.id.btnAddFavoriteChannel: {
                FavoriteChannelDbHelper helper = new FavoriteChannelDbHelper(this, "FavoriteChannelC", null, 1);
                SQLiteDatabase db = helper.getWritableDatabase();
                if (!Utils.isBlank(db)) {
                    Cursor c = FavoriteChannelDbHelper.findChannel(db, channelId);
                    if (c.getCount() > 0) {
                        FavoriteChannelDbHelper.deleteChannel(db, channelId);
                        favoriteButton.setImageResource(R.drawable.ic_no_fav_white);
                    } else {
                        FavoriteChannelDbHelper.insertChannel(db, channelId, channelTitle, channelThumbUrl);
                        favoriteButton.setImageResource(R.drawable.ic_fav);
                    }
                    c.close();
                    db.close();
                }
            }
            break;
            // Passes the list as indexed extras. For two videos, itemsNumber is 2 and the keys run
            // videoID0, videoTittle0, publishedDate0, urlImageVideo0, then the same names with
            // suffix 1; the receiving activity must read these exact spellings.
            case R.id.btnSeeMoreVideos: {
                Intent i = new Intent(ChannelDetailActivity.this, VideosChannelActivity.class);
                i.putExtra("itemsNumber", videos.size());
                i.putExtra("channelId", channelId);
                i.putExtra("channelName", channelTitle);

                int j = 0;
                for (ContentItem video : videos) {
                    i.putExtra("videoID" + j, video.getVideoId());
                    i.putExtra("videoTittle" + j, video.getTitle());
                    i.putExtra("publishedDate" + j, video.getPublishedDate());
                    i.putExtra("urlImageVideo" + j, video.getImageUrl());
                    j++;
                }
                // Request code 0; this activity does not override onActivityResult, so the
                // returned result goes unused.
                startActivityForResult(i, 0);
            }
        }

    }


    /**
     * Opens the activity that shows a video
     */
    public void playFirstVideo() {
        // This needs at least one video in the list. It is reached only from videoImage, which
        // gets its listener once the videos are in and is hidden when the list is empty.
        Intent i = YouTubeStandalonePlayer.createVideoIntent(activity, AppConstants.youtubeApiKey, videos.get(0).getVideoId(), 0,
                true, false);
        // The intent above starts at 0 ms with autoplay on and lightbox mode off, and it is
        // launched through the stored activity reference.
        activity.startActivity(i);
        /**
         * Reports the played video to the server only once
         */
        if (!videoClickPosted) {
            // The flag is set before the task starts, so repeat taps within the same activity
            // instance post nothing more.
            videoClickPosted = true;
            new VideoStatsPostTask().execute(new String[0]);
        }
    }

    /**
     * Shows the interstitial if it is loaded, then finishes the activity with finish() instead of
     * calling super.
     */
    @Override
    public void onBackPressed() {
        if (interstitialAd != null) {
            if (interstitialAd.isLoaded()) {
                interstitialAd.show();
            }
        }
        finish();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    /**
     * Fetches information for the specified channel
     */
    private class FetchChannelInfoTask extends AsyncTask {

        /**
         * Runs on the background thread. It requests snippet and statistics for the channel, then
         * copies the title, the medium thumbnail URL and the counts into the activity's fields. It
         * returns null in every case, so results reach the UI only through those fields, which
         * onPostExecute reads after this method ends.
         */
        protected String fetchChannelInfo(String... args) {
            try {
                // For id UCabc the URL is youtubeApiUrl followed by
                // channels?part=snippet,statistics&id=UCabc&key= and the API key.
                String channelUrl = AppConstants.youtubeApiUrl + "channels?part=snippet,statistics&id=" +
                        channelId + "&key=" + AppConstants.youtubeApiKey;

                JSONObject channelJson = Utils.fetchJson(channelUrl);
                // no result from server
                if (channelJson != null) {
                    // When the JSON is null, channelDeleted stays false, so the page is still
                    // shown with the default zero counts.
                    JSONArray items = channelJson.getJSONArray("items");
                    // An empty items array is the only case that marks the channel as deleted.
                    if (items == null || items.length() == 0) {
                        channelDeleted = true;
                    } else {
                        // With several items, each one overwrites the same fields, so the last one
                        // wins.
                        for (int i = 0; i < items.length(); i++) {
                            JSONObject json = items.getJSONObject(i);

                            // Gets basic snippet info
                            JSONObject snippet = json.getJSONObject("snippet");
                            channelTitle = snippet.getString("title");

                            // getJSONObject throws when medium is missing. That skips the
                            // statistics below, so the counts stay zero and hiddenSubscriberCount
                            // stays false.
                            JSONObject thumbnails = snippet.getJSONObject("thumbnails");
                            JSONObject medium = thumbnails.getJSONObject("medium");
                            channelThumbUrl = medium.getString("url");
                            // gets basic statistics
                            JSONObject statistics = json.getJSONObject("statistics");
                            // The views are read as long, as popular channels pass the int range;
                            // the other counts are read as int. A count sent as a non-numeric
                            // string throws, and the catch below leaves the channel shown.
                            videoCount = statistics.getInt("videoCount");
                            subscriberCount = statistics.getInt("subscriberCount");
                            viewCount = statistics.getLong("viewCount");
                            commentCount = statistics.getInt("commentCount");
                            // This is read last, so an earlier missing field leaves it false.
                            hiddenSubscriberCount = statistics.getBoolean("hiddenSubscriberCount");
                        }
                    }
                }
            } catch (Exception e) {
                // A fault while reading a found channel does not make it deleted
                e.printStackTrace();
            }
            return null;
        }


        /**
         * Runs on the UI thread after the fetch. For an existing channel it starts the video
         * fetch, loads the thumbnail with the launcher icon as placeholder, and fills the
         * counters. Otherwise it replaces the screen with the deleted layout.
         */
        protected void showChannel(String response) {
            super.onPostExecute(response);
            // updates UI
            if (!channelDeleted) {
                // now fetch most recent videos for this channel
                new FetchVideosTask().execute(new String[0]);
                Picasso.with(activity.getBaseContext()).load(channelThumbUrl)
                        .placeholder(R.mipmap.ic_launcher).into(channelImage);
                channelTitle = Utils.sanitizeText(channelTitle);
                channelNameView.setText(channelTitle);
                if (!hiddenSubscriberCount) {
                    subscribersView.setText(subscriberCount.toString());
                } else {
                    subscribersView.setText(AppConstants.emptyValue);
                }
                videosCountView.setText(videoCount.toString());
                viewsView.setText(viewCount.toString());
                commentsView.setText(commentCount.toString());
            } else
                showDeletedLayout();

            // Runs after both branches, so the report carries the sanitized title, or the D_C tag
            // for a deleted channel.
            new ChannelViewPostTask().execute(new String[0]);
        }

        /**
         * The task is declared with raw AsyncTask types, so the arguments arrive as Object[]. The
         * cast holds because execute is always given a String array.
         */
        @Override
        protected Object doInBackground(Object[] objects) {
            return fetchChannelInfo((String[]) objects);
        }

        /**
         * The background result is always null, so the cast yields null and showChannel does not
         * use it.
         */
        @Override
        protected void onPostExecute(Object o) {
            showChannel((String) o);
        }

    }

    // Fetches the channel's most recent videos
    private class FetchVideosTask extends AsyncTask {

        /**
         * Fetches up to 50 search results for the channel, newest first, and appends each one
         * whose id has a videoId to videos. Other results are skipped. An exception ends the loop
         * but keeps the videos added so far.
         */
        protected String fetchVideos(String... args) {
            try {

                // Example: for channel UCabc the query is search?key=, the API key,
                // &maxResults=50&order=date&channelId=UCabc&part=snippet.
                String url = AppConstants.youtubeApiUrl + "search?key=" + AppConstants.youtubeApiKey +
                        "&maxResults=50&order=date&channelId=" + channelId + "&part=snippet";

                JSONObject json = Utils.fetchJson(url);

                // no result from server
                if (json != null) {
                    JSONArray items = json.getJSONArray("items");

                    for (int i = 0; i < items.length(); i++) {
                        JSONObject item = items.getJSONObject(i);
                        JSONObject id = item.getJSONObject("id");

                        if (id.has("videoId")) {
                            String videoId = id.getString("videoId");

                            JSONObject snippet = item.getJSONObject("snippet");
                            String title = snippet.getString("title");

                            String publishedDate = snippet.getString("publishedAt");

                            if (Utils.isBlank(publishedDate) && publishedDate.length() > 9) {
                                publishedDate = AppConstants.emptyValue;
                            } else {
                                // Keeps the first ten characters of a yyyy-MM-ddThh:mm:ssZ
                                // timestamp, leaving yyyy-MM-dd.
                                publishedDate = publishedDate.substring(0, 10);
                            }

                            JSONObject thumbnails = snippet.getJSONObject("thumbnails");
                            String thumbUrl;
                            // Thumbnail preference is medium, then high, then default. When none
                            // of them is present, getJSONObject throws and ends the loop.
                            if (thumbnails.has("medium")) {
                                thumbUrl = thumbnails.getJSONObject("medium").getString("url");
                            } else {
                                if (thumbnails.has("high")) {
                                    thumbUrl = thumbnails.getJSONObject("high").getString("url");
                                } else {
                                    thumbUrl = thumbnails.getJSONObject("default").getString("url");
                                }
                            }
                            // add the current video to the result
                            ContentItem video = new ContentItem(title,
                                    videoId, publishedDate, channelTitle,
                                    thumbUrl, channelId);
                            // The list is filled on the background thread; showVideos reads it
                            // only after this task has ended.
                            videos.add(video);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        /**
         * With one or more videos, it shows the first as the playable preview and reveals See more
         * for two or more. With none, it hides the preview and the button and shows the no-videos
         * text.
         */
        protected void showVideos(String response) {
            super.onPostExecute(response);
            // Updates UI
            if (!videos.isEmpty()) {
                // The video can be played once the list is complete
                videoImage.setOnClickListener(ChannelDetailActivity.this);
                videoTitleView.setText(videos.get(0).getTitle());
                Picasso.with(activity.getBaseContext()).load(videos.get(0).getImageUrl()).into(videoImage);
                if (videos.size() > 1) {
                    seeMoreButton.setVisibility(View.VISIBLE);
                }
            } else {
                // no videos
                videoImage.setVisibility(View.INVISIBLE);
                seeMoreButton.setVisibility(View.INVISIBLE);
                videoTitleView.setText(R.string.channel_detail_no_videos);
            }

        }

        /**
         * The same Object[] to String[] cast as in FetchChannelInfoTask, made valid by the empty
         * String array passed to execute.
         */
        @Override
        protected Object doInBackground(Object[] objects) {
            return fetchVideos((String[]) objects);
        }

        /**
         * The result is always null; showVideos reads only the videos list.
         */
        @Override
        protected void onPostExecute(Object o) {
            showVideos((String) o);
        }

    }


    /**
     * Posts a channel-view record to the app server as JSON. The title is URL-encoded, and a
     * deleted channel gets "D_C" as the ninth constructor argument. Errors are printed and
     * ignored, and the response is closed unread.
     */
    private class ChannelViewPostTask extends AsyncTask {
        protected String postInBackground(String... args) {

            try {
                String title = Utils.encodeForUrl(channelTitle);
                // stores record in the server
                PlaceRecord placeRecord = new PlaceRecord(channelId, null, null, title, null, AppConstants.deviceId,
                        AppConstants.token, null, channelDeleted ? "D_C" : null, AppConstants.appVersion);
                MediaType mediaType = MediaType.parse("application/json; charset=utf-8");
                String urlRequest = AppConstants.serverUrl + AppConstants.channelsPath + AppConstants.channelClickAction;

                // Connecting and writing time out after 10 seconds and reading after 20 seconds; a
                // timeout lands in the catch below.
                OkHttpClient client = new OkHttpClient().newBuilder()
                        .connectTimeout(10, TimeUnit.SECONDS)
                        .writeTimeout(10, TimeUnit.SECONDS)
                        .readTimeout(20, TimeUnit.SECONDS)
                        .build();
                RequestBody body = RequestBody.create(mediaType, placeRecord.toString());
                Request request = new Request.Builder()
                        .url(urlRequest)
                        .post(body)
                        .build();
                client.newCall(request).execute().close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return postInBackground((String[]) objects);
        }
    }

    /**
     * Sends the same kind of request as ChannelViewPostTask to the channel YouTube-click action,
     * without a title or tag. It is started when the user opens the channel page.
     */
    private class ChannelStatsPostTask extends AsyncTask {
        protected String postInBackground(String... args) {

            try {

                PlaceRecord placeRecord = new PlaceRecord(channelId, null, null,
                        null, null, AppConstants.deviceId, AppConstants.token, null, null, AppConstants.appVersion);
                MediaType mediaType = MediaType.parse("application/json; charset=utf-8");
                String urlRequest = AppConstants.serverUrl + AppConstants.channelsPath + AppConstants.channelYoutubeClickAction;

                OkHttpClient client = new OkHttpClient().newBuilder()
                        .connectTimeout(10, TimeUnit.SECONDS)
                        .writeTimeout(10, TimeUnit.SECONDS)
                        .readTimeout(20, TimeUnit.SECONDS)
                        .build();
                RequestBody body = RequestBody.create(mediaType, placeRecord.toString());
                Request request = new Request.Builder()
                        .url(urlRequest)
                        .post(body)
                        .build();
                client.newCall(request).execute().close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return postInBackground((String[]) objects);
        }
    }

    /**
     * Posts the first video's click to the videos endpoint. It is started only from
     * playFirstVideo, so videos holds at least one item when it runs.
     */
    private class VideoStatsPostTask extends AsyncTask {
        protected String postInBackground(String... args) {

            try {
                // A copy of the first ContentItem is edited on this background thread and
                // serialised as the request body, so the shown item stays as it is.
                ContentItem first = videos.get(0);
                ContentItem contentItem = new ContentItem(first.getTitle(), first.getVideoId(), first.getPublishedDate(),
                        first.getDescription(), first.getImageUrl(), first.getChannelId());

                contentItem.setTitle(Utils.sanitizeText(contentItem.getTitle()));
                // The description field of the sent copy is filled with the thumbnail URL.
                contentItem.setDescription(contentItem.getImageUrl());
                contentItem.setToken(AppConstants.token);
                contentItem.setAppVersion(AppConstants.appVersion);
                contentItem.setDeviceId(AppConstants.deviceId);

                MediaType mediaType = MediaType.parse("application/json; charset=utf-8");
                String urlRequest = AppConstants.serverUrl + AppConstants.videosPath + AppConstants.videoClickAction;
                OkHttpClient client = new OkHttpClient().newBuilder()
                        .connectTimeout(10, TimeUnit.SECONDS)
                        .writeTimeout(10, TimeUnit.SECONDS)
                        .readTimeout(20, TimeUnit.SECONDS)
                        .build();
                RequestBody body = RequestBody.create(mediaType, contentItem.toString());
                Request request = new Request.Builder()
                        .url(urlRequest)
                        .post(body)
                        .build();
                client.newCall(request).execute().close();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return postInBackground((String[]) objects);
        }

    }

    /**
     * Replaces the whole content view, so the detail views found in onCreate leave the screen.
     * Only this layout's back button gets a listener, and onClick handles it with finish().
     */
    private void showDeletedLayout() {
        setContentView(R.layout.channel_deleted);
        deletedBackButton = findViewById(R.id.btnBackChannelDeleted);
        deletedBackButton.setOnClickListener(this);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * adView is null on the offline path, hence the check; the ad view is emptied and destroyed
     * before super.onDestroy.
     */
    @Override
    public void onDestroy() {
        if (adView != null) {
            adView.removeAllViews();
            adView.destroy();
        }
        super.onDestroy();
    }
}
