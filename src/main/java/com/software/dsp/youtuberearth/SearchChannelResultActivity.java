/*
 * Shows the channels found for a free-text search. When online, onCreate loads the banner and
 * interstitial ads, cleans the search text from the intent, shows a progress dialog and starts
 * ChannelSearchTask. That task posts the text to the server and returns a JSON array, which
 * onPostExecute turns into ChannelItem rows, each with a flag for whether its ID is in the
 * favorites database. Tapping a row or using its context menu opens the channel detail, shares the
 * channel, or shows it on a map. Coming back from the detail screen recomputes the flags so the
 * list matches the database again.
 */
package com.software.dsp.youtuberearth;

import okhttp3.Response;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import android.app.ProgressDialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.maps.GoogleMap;
import com.software.dsp.youtuberearth.util.AppConstants;
import com.software.dsp.youtuberearth.util.Utils;
import com.software.dsp.youtuberearth.adapter.SearchChannelAdapter;
import com.software.dsp.youtuberearth.cluster.ChannelItem;
import com.software.dsp.youtuberearth.database.FavoriteChannelDbHelper;
import com.software.dsp.youtuberearth.model.PlaceRecord;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchChannelResultActivity extends AppCompatActivity
        implements View.OnClickListener, AdapterView.OnItemClickListener, MapFragment.OnFragmentInteractionListener,
        SearchChannelFragment.OnSearchInteractionListener
{
    /**
     * Set to this only in the online branch of onCreate; the task uses it as the adapter's context
     * and as the no-results back-button listener.
     */
    private SearchChannelResultActivity activity;
    private ImageButton backButton;
    private ImageButton backButtonNoOnline;
    private boolean isOnline = true;
    private ProgressDialog progressDialog;
    private ImageButton backButtonNoVideo;
    /**
     * Filled once by onPostExecute in server order, so index i here matches index i in
     * favoriteFlags and the position given to the adapter.
     */
    private ArrayList<ChannelItem> channels = new ArrayList<>(0);
    private ListView listView;
    SearchChannelAdapter adapter;
    /**
     * Allocated in onPostExecute with one entry per result; onActivityResult refills it by walking
     * channels, so both must keep the same length.
     */
    private boolean[] favoriteFlags;
    /**
     * Read by the share, detail and map context actions; it stays 0, the first row, until
     * setSelectedPosition is called.
     */
    private int selectedPosition = 0;
    /**
     * Only set through setMapFragment; the map-type menu actions use it and the map it returns.
     */
    private MapFragment mapFragment;
    public InterstitialAd interstitialAd;
    AdView adView;

    public void setMapFragment(MapFragment mapFragment) {
        this.mapFragment = mapFragment;
    }

    /**
     * Returns the live array, so a caller that writes into it changes the flags this activity
     * uses.
     */
    public boolean[] getFavoriteFlags() {
        return favoriteFlags;
    }

    public ListView getListView() {
        return listView;
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    //favorite chanels of database
    private ArrayList<String> getFavoriteChannelIds() {
        // Opens the favorites database "FavoriteChannelC" at version 1 and keeps only the channel
        // IDs from the rows read.
        FavoriteChannelDbHelper channelsDbHelper = new FavoriteChannelDbHelper(
                this, "FavoriteChannelC", null, 1
        );
        SQLiteDatabase db = channelsDbHelper.getWritableDatabase();
        ChannelItem[] favoriteChannels = FavoriteChannelDbHelper.getAllChannels(db);
        ArrayList<String> favorites = new ArrayList<>();
        for (int i = 0; i < favoriteChannels.length; i++) {
            favorites.add(favoriteChannels[i].getChannelId());
        }
        // The database is opened and closed on every call, so each call reads the favorites as
        // they are at that moment.
        db.close();
        return favorites;
    }

    public void openChannelDetail(String channelId) {
        Intent intent = new Intent(this, ChannelDetailActivity.class);
        intent.putExtra("channelId", channelId);
        // Request code 0; whatever the detail screen returns, onActivityResult rebuilds the
        // favorite flags.
        startActivityForResult(intent, 0);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request and result codes are ignored, because the user may have added or removed a
        // favorite on the detail screen whether or not it returned a result.
        ArrayList<String> favorites = getFavoriteChannelIds();
        for (int i = 0; i < channels.size(); i++)
        {
            favoriteFlags[i] = favorites.contains(channels.get(i).getChannelId());
        }
        // A new adapter is built over the same channels list instead of updating the old one.
        adapter = new SearchChannelAdapter(activity.getBaseContext(), channels, activity);
        listView.setAdapter(adapter);
    }

    @Override
    public void onBackPressed() {
        // Shows the interstitial if it has loaded, then finishes without calling the superclass
        // handler.
        if (interstitialAd != null) {
            if (interstitialAd.isLoaded()) {
                interstitialAd.show();
            }
        }
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // This case has no break, so after the ad check it falls through to finish like the
            // other two back buttons.
            case R.id.btnBackSearchChannelResult:
                if (interstitialAd != null) {
                    if (interstitialAd.isLoaded()) {
                        interstitialAd.show();
                    }
                }
            case R.id.btnBackNoOnline:
            case R.id.btnBackNoVideo:
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info =
                (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        switch (item.getItemId()) {
            case R.id.shareChannelList:
                // Open share dialog
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                // The subject is the channel title and the text is mobileChannelUrl followed by
                // the channel ID, both for selectedPosition rather than for the menu's own row
                // info.
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, adapter.getChannel
                        (selectedPosition).getTitle());
                sendIntent.putExtra(Intent.EXTRA_TEXT, AppConstants.mobileChannelUrl + adapter
                        .getChannel((selectedPosition)).getChannelId());
                Intent shareIntent = Intent.createChooser(sendIntent, getString(R.string
                        .global_share));
                startActivity(shareIntent);
                return true;
            case R.id.seeChannelList:
                // Clearing the ad makes both back handlers skip it from now on, because they check
                // for null first.
                interstitialAd = null;
                openChannelDetail(adapter.getChannel(selectedPosition).getChannelId());
                return true;
            case R.id.seeChannelOnMap:
                interstitialAd = null;
                // Replaces the results area with a map fragment built from this channel's
                // coordinates.
                ChannelItem channel = channels.get(selectedPosition);
                MapFragment channelMap = MapFragment.newInstanceFromSearch(channel
                        .getLatitude(), channel.getLongitude(), true);
                FragmentManager fragmentManager = activity.getSupportFragmentManager();
                fragmentManager.beginTransaction()
                        .replace(R.id.content_search_result, channelMap)
                        .commit();
                return true;
            case R.id.typeNormal:
                // Each map-type action stores the type in the fragment and also applies it to the
                // map it returns right away.
                mapFragment.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                mapFragment.getMap().setMapType(GoogleMap.MAP_TYPE_NORMAL);
                return true;
            case R.id.typeSatellite:
                mapFragment.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                mapFragment.getMap().setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                return true;
            case R.id.typeTerrain:
                mapFragment.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
                mapFragment.getMap().setMapType(GoogleMap.MAP_TYPE_TERRAIN);
                return true;
            case R.id.typeHybrid:
                mapFragment.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                mapFragment.getMap().setMapType(GoogleMap.MAP_TYPE_HYBRID);
                return true;
        }
        // Unknown items are also reported as handled.
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The result decides the layout: offline, only the no-connection screen and its back
        // button are set up.
        isOnline = Utils.checkInternetConnection(this);
        Utils.openMainActivityIfConnected(this);
        if (isOnline)
        {
            setContentView(R.layout.activity_search_channel_result_layout);
            adView = (AdView) findViewById(R.id.adView);
            AdRequest adRequest = new AdRequest.Builder()
                    .build();
            adView.loadAd(adRequest);
            interstitialAd = new InterstitialAd(this);
            interstitialAd.setAdUnitId("YOUR_SEARCH_INTERSTITIAL_AD_UNIT_ID");
            AdRequest adRequest2 = new AdRequest.Builder()
                    .build();
            interstitialAd.loadAd(adRequest2);
            activity = this;
            backButton = (ImageButton) findViewById(R.id.btnBackSearchChannelResult);
            backButton.setOnClickListener(this);
            listView = (ListView) findViewById(R.id.lstItemsListView);
            listView.setOnItemClickListener(this);
            String search = getIntent().getStringExtra("txtFreeSearch");
            progressDialog = new ProgressDialog(this);
            // The dialog is shown before the task starts and is closed at the end of onPostExecute
            // on every outcome.
            Utils.showProgress(progressDialog, getString(R.string.global_loading));
            String sanitizedSearch = Utils.sanitizeText(search);
            new ChannelSearchTask().execute(sanitizedSearch);
        } else {
            setContentView(R.layout.no_online);
            backButtonNoOnline = (ImageButton) findViewById(R.id.btnBackNoOnline);
            backButtonNoOnline.setOnClickListener(this);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo
            menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);
        // The search menu is inflated only for the results list.
        if (v.getId() == R.id.lstItemsListView)
        {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.menu_channels_search_list, menu);
        }
    }

    @Override
    public void onDestroy() {
        // adView stays null when the activity was started offline, because only the online branch
        // assigns it.
        if (adView != null)
        {
            adView.removeAllViews();
            adView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The list position is passed straight to the adapter, which is built from channels in the
        // same order.
        openChannelDetail(adapter.getChannel(position).getChannelId());
    }

    private class ChannelSearchTask extends AsyncTask<String, Boolean, JSONArray> {
        protected JSONArray doInBackground(String... params) {
            String searchTxt;
            // With no argument the task searches for emptyString.
            if (params != null && params.length > 0) {
                searchTxt = params[0];
            } else {
                searchTxt = AppConstants.emptyString;
            }
            // Stays null if the request, the read or the parse fails; onPostExecute then skips the
            // list and only closes the dialog.
            JSONArray result = null;
            try {
                // Sends the search text with the device ID, token and the app version taken from
                // the config and onCreate state.
                PlaceRecord record = new PlaceRecord(null, null, null, searchTxt, null, AppConstants.deviceId,
                        AppConstants.token, null, null, AppConstants.appVersion);

                MediaType mediaType = MediaType.parse("application/json; charset=utf-8");

                // The endpoint is built from serverUrl and channelsPath, so the result depends on
                // ConfigFetchTask having filled those fields.
                String postUrl = AppConstants.serverUrl + AppConstants.channelsPath + AppConstants.searchYoutubersAction;

                OkHttpClient postClient = new OkHttpClient().newBuilder()
                        .connectTimeout(10, TimeUnit.SECONDS)
                        .writeTimeout(10, TimeUnit.SECONDS)
                        .readTimeout(20, TimeUnit.SECONDS)
                        .build();

                // The body is the text of the PlaceRecord built above, sent as JSON.
                RequestBody body = RequestBody.create(mediaType, record.toString());

                Request postRequest = new Request.Builder()
                        .url(postUrl)
                        .post(body)
                        .build();

                Response response = postClient.newCall(postRequest).execute();
                String bodyResponse = response.body().string();
                // A response that is not a JSON array throws here and ends in the catch, leaving
                // result null.
                result = new JSONArray(bodyResponse);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        protected void onPostExecute(JSONArray channelsList) {
            super.onPostExecute(channelsList);
            if (channelsList != null) {
                try {
                    int count = channelsList.length();
                    // An empty array swaps in the no-results layout instead of the list.
                    if (count > 0) {
                        // Favorites are read once before the loop rather than once per row.
                        ArrayList<String> favorites = getFavoriteChannelIds();

                        favoriteFlags = new boolean[count];

                        for (int i = 0; i < channelsList.length(); i++) {
                            JSONObject item = channelsList.getJSONObject(i);
                            // The row ID is the loop index; the two doubles come from keys b and c
                            // and the four strings from keys a, e, d and h, in that order.
                            ChannelItem channel = new ChannelItem
                                    (
                                            i,
                                            item.getDouble("b"),
                                            item.getDouble("c"),
                                            item.getString("a"),
                                            item.getString("e"),
                                            item.getString("d"),
                                            item.getString("h")
                                    );
                            channels.add(channel);

                            // Example: if the favorites hold only the ID of the second result, the
                            // flags for three results are false, true, false.
                            favoriteFlags[i] = favorites.contains(channel.getChannelId());
                        }
                        adapter = new SearchChannelAdapter(
                                activity.getBaseContext(), channels, activity
                        );
                        // The adapter is set only after the whole loop, so if any entry fails to
                        // parse, the rows already added stay in channels but the list shows
                        // nothing.
                        listView.setAdapter(adapter);
                    } else {
                        // setContentView replaces the whole screen, so the back button of the new
                        // layout has to be found and wired again.
                        setContentView(R.layout.search_no_videos);
                        backButtonNoVideo = (ImageButton) findViewById(R.id.btnBackNoVideo);
                        backButtonNoVideo.setOnClickListener(activity);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Runs on success, on an empty result and after a failure alike.
            if (progressDialog != null && progressDialog.isShowing()) {
                Utils.dismissProgress(progressDialog);
            }
        }
    }
}
