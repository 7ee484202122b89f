/*
 * Lists the videos of one channel, handed over through the launching intent, and lets the user
 * play or share each one from a context menu. onCreate rebuilds the items from numbered extras,
 * marks which are favorites by looking up the channel's saved ids in the local database, and fills
 * the list through VideosChannelAdapter. The menu actions act on the row set through
 * setSelectedPosition. Playing a video opens the standalone YouTube player and, the first time
 * each id is played here, posts a stats record to the server on a background task. Without a
 * connection only an offline layout with a back button is shown.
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
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.youtube.player.YouTubeStandalonePlayer;
import com.software.dsp.youtuberearth.database.FavoriteVideoDbHelper;
import com.software.dsp.youtuberearth.model.ContentItem;
import com.software.dsp.youtuberearth.util.AppConstants;
import com.software.dsp.youtuberearth.util.Utils;
import com.software.dsp.youtuberearth.adapter.VideosChannelAdapter;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class VideosChannelActivity extends Activity implements View.OnClickListener{

    private Activity activity;
    private ImageButton backButton;
    private ListView videosListView;

    private String channelId;
    private String channelName;
    private TextView titleView;

    /**
     * Parallel to videos: entry i is true when the i-th video's id is among the channel's saved
     * favorites; exposed through getFavorites.
     */
    private boolean[] favorites;
    private ArrayList<ContentItem> videos = new ArrayList<>();
    private VideosChannelAdapter adapter;
    /**
     * Row the context menu actions use; it starts at 0 and only changes through
     * setSelectedPosition.
     */
    private int selectedPosition = 0;
    private ImageButton noOnlineBackButton;

    private boolean online = true;
    /**
     * Ids already reported to the server by this activity instance, so replaying a video does not
     * post its stats again.
     */
    private ArrayList<String> watchedVideoIds = new ArrayList<>();
    AdView adView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        online = Utils.checkInternetConnection(this);

        Utils.openMainActivityIfConnected(this);

        if(online){
            setContentView(R.layout.activity_videos_channel_layout);

            //Ads
            adView = (AdView)this.findViewById(R.id.adView);
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);

            // Must be set before loadFavoriteIds runs, because that method opens the database with
            // this reference.
            activity = this;

            Intent in = getIntent();
            // Extras are keyed by index: with itemsNumber 2 the loop reads videoID0, videoTittle0,
            // publishedDate0 and urlImageVideo0, then the same keys ending in 1. A missing count
            // gives 0 and an empty list.
            int itemsNumber = in.getIntExtra("itemsNumber", 0);
            channelId = in.getStringExtra("channelId");
            channelName = in.getStringExtra("channelName");
            ArrayList<String> favoriteIds = loadFavoriteIds();

            favorites = new boolean[itemsNumber];
            for(int i=0; i < itemsNumber; i++){
                String videoId = in.getStringExtra("videoID"+i);
                String videoTitle = in.getStringExtra("videoTittle"+i);
                String publishedDate = in.getStringExtra("publishedDate"+i);
                String imageUrl = in.getStringExtra("urlImageVideo"+i);

                ContentItem item = new ContentItem(videoTitle, videoId, publishedDate, imageUrl, channelName, channelId);
                videos.add(item);
                // The flag is taken from the ids read once above, at the same index the item gets
                // in videos.
                favorites[i] = favoriteIds.contains(videoId);
            }

            titleView = (TextView) findViewById(R.id.txtVideosChannelTitle);
            titleView.setText(channelName);

            backButton = (ImageButton) findViewById(R.id.btnBackVideosChannel);
            backButton.setOnClickListener(this);

            videosListView = (ListView) findViewById(R.id.lstVideosChannelView);
            adapter = new VideosChannelAdapter(this, videos, this);
            videosListView.setAdapter(adapter);

        }else{
            // Offline, only the back button is wired, so the list, adapter and ad view stay null.
            setContentView(R.layout.no_online);
            noOnlineBackButton = (ImageButton) findViewById(R.id.btnBackNoOnline);
            noOnlineBackButton.setOnClickListener(this);
        }

    }

    @Override
    public void onClick(View v){

        switch (v.getId()){

            // Both back buttons simply finish; no result is set here, unlike in onBackPressed.
            case R.id.btnBackVideosChannel:
                this.finish();
                break;

            case R.id.btnBackNoOnline:
                this.finish();
                break;

            default:
                break;
        }
    }

    @Override
    public void onBackPressed(){
        Intent intent = new Intent();
        // The system back key reports RESULT_OK with an empty intent to the caller before
        // finishing.
        setResult(RESULT_OK, intent);
        this.finish();
    }

    @Override public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Only the video list gets this menu; other views registered for context menus get nothing
        // from here.
        if (v.getId()==R.id.lstVideosChannelView) {
           MenuInflater inflater = getMenuInflater();
           inflater.inflate(R.menu.menu_videos_channel_list, menu);
        }
    }

    @Override public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        switch (item.getItemId()) {
            case R.id.seeVideoChannelList:
                // Both actions use selectedPosition rather than the menu info, so it must already
                // hold the long-pressed row.
                playVideo(adapter.getVideo(selectedPosition).getVideoId(), selectedPosition);
                break;
            case R.id.shareVideoChannelList:
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, adapter.getVideo(selectedPosition).getTitle());
                // The shared text is the mobile base address followed by the video id.
                String message = AppConstants.mobileVideoUrl + adapter.getVideo(selectedPosition).getVideoId();
                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(Intent.createChooser(sendIntent, getString(R.string.global_share)));
                break;
            default:
                break;
        }
        // Returns true for every item, including ones not handled here, so the selection is always
        // treated as consumed.
        return true;
    }

    // Posts the watched video as JSON to the stats endpoint
    private class SendVideoStatsTask extends AsyncTask<Integer, Void, Integer> {
        @Override
        protected Integer doInBackground(Integer... pos) {
            // The single argument is the index into videos of the item that was played.
            int i = pos[0];

            // Any failure, such as a network error or a bad index, is printed and dropped, so
            // playback never waits on or fails because of this request.
            try {
                // A copy is edited here, so the item the list shows stays as it is
                ContentItem shown = videos.get(i);
                ContentItem cItem = new ContentItem(shown.getTitle(), shown.getVideoId(), shown.getPublishedDate(),
                        shown.getDescription(), shown.getImageUrl(), shown.getChannelId());
                cItem.setTitle(Utils.sanitizeText(cItem.getTitle()));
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

                // The call runs synchronously on this background thread, and the response is
                // closed without being read.
                client.newCall(request).execute().close();

            }catch(Exception e){ e.printStackTrace(); }

            // The result is always null and no onPostExecute is defined, so nothing reaches the
            // UI.
            return null;
        }
    }

    /**
     * Returns the first column of each row the database holds for channelId, or an empty list when
     * the database check fails; the cursor and the database are both closed after reading.
     */
    private ArrayList<String> loadFavoriteIds(){
        ArrayList<String> favoriteIds = new ArrayList<>();
        FavoriteVideoDbHelper dbHelper = new FavoriteVideoDbHelper(activity, "FavoriteVideoC", null, 1);
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        if(!Utils.isBlank(db)) {
            Cursor c = FavoriteVideoDbHelper.findVideosByChannel(db, channelId);
            while(c.moveToNext()){ favoriteIds.add(c.getString(0)); }
            c.close();
            db.close();
        }

        return favoriteIds;
    }

    /**
     * Sets the row that the context menu actions act on.
     */
    public void setSelectedPosition(int selectedPosition) { this.selectedPosition = selectedPosition; }

    public boolean[] getFavorites() {
        return favorites;
    }

    public ListView getVideosListView(){
        return videosListView;
    }

    /**
     * The stats post starts only on the first play of an id in this activity; the player opens on
     * every call.
     */
    public void playVideo(String videoId, int pos) {
        if(!watchedVideoIds.contains(videoId)) {
            watchedVideoIds.add(videoId);
            new SendVideoStatsTask().execute(pos);
        }
        // Starts at 0 ms with autoplay on and lightbox mode off, so the video opens in the
        // full-screen standalone player.
        Intent intent = YouTubeStandalonePlayer.createVideoIntent(activity, AppConstants.youtubeApiKey ,videoId, 0, true, false);
        activity.startActivity(intent);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) { super.onSaveInstanceState(savedInstanceState); }

    @Override
    public void onDestroy() {
        // adView exists only on the online path, so it is null here after the offline layout.
        if (adView != null) {
            adView.removeAllViews();
            adView.destroy();
        }
        super.onDestroy();
    }

}
