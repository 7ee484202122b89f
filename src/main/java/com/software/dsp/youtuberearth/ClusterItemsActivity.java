/*
 * Lists the channels of one cluster, rebuilt from indexed intent extras, and marks which ones are
 * local favorites; tapping an item opens ChannelDetailActivity for it. favoriteFlags runs parallel
 * to channels, and both it and the list view are exposed through public getters, while
 * ClusterItemsAdapter receives the activity itself. A context menu shares or opens the channel at
 * selectedPosition. Returning from a detail screen reloads the favorites, so a change made there
 * appears in the list.
 */
package com.software.dsp.youtuberearth;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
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
import com.software.dsp.youtuberearth.database.FavoriteChannelDbHelper;
import com.software.dsp.youtuberearth.util.AppConstants;
import com.software.dsp.youtuberearth.adapter.ClusterItemsAdapter;
import com.software.dsp.youtuberearth.cluster.ChannelItem;

import java.util.ArrayList;

/**
 * @brief Este clase presenta información los artículos de una clúster en una
 * lista, permite además, abrir el canal al que pertenece cada artículo.
 */

public class ClusterItemsActivity extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
    AdView adView;
    ClusterItemsActivity activity;
    ClusterItemsAdapter adapter;
    /**
     * Filled once in onCreate and never resized afterwards, so its indexes match favoriteFlags.
     */
    private ArrayList<ChannelItem> channels = new ArrayList<>(0);
    public InterstitialAd interstitialAd;
    /**
     * Set from outside through setSelectedPosition and 0 by default; the context menu acts on this
     * index rather than on the menu info.
     */
    private int selectedPosition = 0;
    private ImageButton backButton;
    private ListView listView;
    private boolean[] favoriteFlags;

    /**
     * Expects itemsNumber plus a channelId, channelName and urlPhotoChannel extra for each index.
     * With itemsNumber 2 it reads channelId0 and channelId1, and so on; a missing itemsNumber
     * gives 0 and an empty list.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cluster_items_layout);
        adView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId("YOUR_ADMOB_INTERSTITIAL_UNIT_ID");
        interstitialAd.loadAd(new AdRequest.Builder().build());
        activity = this;
        // inicializa la vista
        backButton = findViewById(R.id.btnBackClusterItems);
        backButton.setOnClickListener(this);
        listView = findViewById(R.id.lstItemsListView);
        listView.setOnItemClickListener(this);
        // obtiene la información enviada al activity
        Intent i = getIntent();
        int itemsNumber = i.getIntExtra("itemsNumber", 0);
        ArrayList<String> favoriteChannelIds = loadFavoriteIds();
        // Obtiene todos los artículos del clúster
        favoriteFlags = new boolean[itemsNumber];
        for (int j = 0; j < itemsNumber; j++) {
            // get each channel
            String channelId = i.getStringExtra("channelId" + j);
            String channelName = i.getStringExtra("channelName" + j);
            String urlPhotoChannel = i.getStringExtra("urlPhotoChannel" + j);
            // created channel
            ChannelItem channel = new ChannelItem(0, 0.0, 0.0, channelId, urlPhotoChannel, channelName, null);
            channels.add(channel);
            // checks if is channel favorite
            favoriteFlags[j] = favoriteChannelIds.contains(channelId);
        }
        // crea el adaptador del listview
        adapter = new ClusterItemsAdapter(activity.getBaseContext(), channels, activity);
        listView.setAdapter(adapter);
    }

    // Carga todos los id de los canales favoritos
    private ArrayList<String> loadFavoriteIds() {
        // Reads the same FavoriteChannelC database that ChannelDetailActivity writes, so both
        // screens see the same favorites. The database is closed before returning.
        ArrayList<String> favoriteIds = new ArrayList<>();
        // get all favorite channels ids
        FavoriteChannelDbHelper helper = new FavoriteChannelDbHelper(this, "FavoriteChannelC", null, 1);
        SQLiteDatabase db = helper.getWritableDatabase();
        ChannelItem[] favoriteChannels = FavoriteChannelDbHelper.getAllChannels(db);
        for (int i = 0; i < favoriteChannels.length; i++) {
            favoriteIds.add(favoriteChannels[i].getChannelId());
        }
        db.close();
        return favoriteIds;
    }

    /**
     * Permite cargar los menús contextuales para cada elementos que hace parte de la lista.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (v.getId() == R.id.lstItemsListView) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.menu_channels_list, menu);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info =
                (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        switch (item.getItemId()) {
            case R.id.shareChannelList: {
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_SUBJECT, adapter.getChannel(selectedPosition).getTitle());
                sharingIntent.putExtra(Intent.EXTRA_TEXT, AppConstants.mobileChannelUrl + adapter.getChannel(selectedPosition).getChannelId());
                startActivity(Intent.createChooser(sharingIntent, getString(R.string.global_share)));
                return true;
            }
            case R.id.seeChannelList:
                // Dropping the interstitial here means later back presses and the back button skip
                // the ad.
                interstitialAd = null;
                openChannel(adapter.getChannel(selectedPosition).getChannelId());
                return true;
            default:
                return true;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnBackClusterItems: {
                if (interstitialAd != null) {
                    if (interstitialAd.isLoaded()) {
                        interstitialAd.show();
                    }
                }
                finish();
            }
            break;
        }
    }

    /**
     * Runs on return from ChannelDetailActivity whatever the result code. It recomputes
     * favoriteFlags from the database, then builds a new adapter so the list redraws with them.
     */
    @Override
    public void onActivityResult(int requestId, int resultCode, Intent intent) {
        super.onActivityResult(requestId, resultCode, intent);
        // re-load
        ArrayList<String> favoriteChannelIds = loadFavoriteIds();
        // This relies on favoriteFlags having the same length as channels, which onCreate guarantees.
        for (int j = 0; j < channels.size(); j++) {
            favoriteFlags[j] = favoriteChannelIds.contains(channels.get(j).getChannelId());
        }
        adapter = new ClusterItemsAdapter(activity.getBaseContext(), channels, activity);
        listView.setAdapter(adapter);
    }

    /**
     * Started for a result so that onActivityResult runs on return and refreshes the favorite
     * marks.
     */
    public void openChannel(String channelId) {
        Intent i = new Intent(this, ChannelDetailActivity.class);
        i.putExtra("channelId", channelId);
        startActivityForResult(i, 0);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        openChannel(adapter.getChannel(position).getChannelId());
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        if (adView != null) {
            adView.removeAllViews();
            adView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        if (interstitialAd != null) {
            if (interstitialAd.isLoaded()) {
                interstitialAd.show();
            }
        }
        finish();
    }

    /**
     * Stores the index that the context menu's share and open actions will use.
     */
    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    public boolean[] getFavoriteFlags() {
        return favoriteFlags;
    }

    public ListView getListView() {
        return listView;
    }
}
