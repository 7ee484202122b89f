/*
 * Shows the favourite channels in a RecyclerView, with a thumbnail, a title, an options button and
 * a favourite toggle on each row. Every click on a row is handed to the OnFavoriteOptionListener,
 * which FavoriteChannelsFragment supplies together with the row position and this adapter. The
 * fragment records the selected position and opens a popup menu whose handler is the most recently
 * created view holder. That handler reads the chosen channel back through the fragment's selected
 * position. Choosing "see on map" runs FetchChannelTask, which posts the channel id to the server
 * in the background, then swaps the main content for a MapFragment at the returned coordinates and
 * syncs the navigation drawer and title.
 */
package com.software.dsp.youtuberearth.favorite;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.software.dsp.youtuberearth.FavoritesFragment;
import com.software.dsp.youtuberearth.MapFragment;
import com.software.dsp.youtuberearth.R;
import com.software.dsp.youtuberearth.util.AppConstants;
import com.software.dsp.youtuberearth.util.Utils;
import com.software.dsp.youtuberearth.cluster.ChannelItem;
import com.software.dsp.youtuberearth.model.PlaceRecord;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * FavoriteChannelAdapter to render items into a RecyclerView
 */
public class FavoriteChannelAdapter extends RecyclerView.Adapter<FavoriteChannelAdapter.ChannelViewHolder> {

    /**
     * Indexed by adapter position. The fragment passes in its own array, and the popup actions
     * read the same array back through fragment.getChannels().
     */
    private final ChannelItem[] channels;
    private FavoriteChannelsFragment fragment;
    private OnFavoriteOptionListener listener;
    /**
     * Created in onMenuItemClick and dismissed in FetchChannelTask.onPostExecute, so a second "see
     * on map" before the first answer replaces the reference.
     */
    private ProgressDialog progressDialog;
    /**
     * Set in each holder's constructor, so it points to the newest holder. The fragment uses it as
     * the popup listener, which works for any row because the menu handler reads the fragment's
     * selected position, not its own.
     */
    private ChannelViewHolder lastHolder;
    /**
     * Parallel to channels. The fragment flips an entry when the favourite button adds or removes
     * the database row, and onBindViewHolder reads it so recycled rows show the current icon.
     */
    private boolean[] favorites;
    /**
     * Self reference that each holder's onClick passes to the listener.
     */
    private FavoriteChannelAdapter adapter;

    public FavoriteChannelAdapter(FavoriteChannelsFragment favoriteChannelsFragment, ChannelItem[] channels, OnFavoriteOptionListener onFavoriteOptionListener) {
        this.channels = channels;
        this.adapter = this;
        this.fragment = favoriteChannelsFragment;
        this.listener = onFavoriteOptionListener;
        this.favorites = new boolean[channels.length];
        // Every row starts with the filled favourite icon.
        Arrays.fill(favorites, Boolean.TRUE);
    }

    @Override
    public int getItemCount() {
        return channels.length;
    }

    @Override
    public ChannelViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater =LayoutInflater.from(parent.getContext());
        View layoutView = layoutInflater.inflate(R.layout.fragment_item_favorite_channel, parent, false);

        return new ChannelViewHolder(layoutView);
    }

    @Override
    public void onBindViewHolder(ChannelViewHolder channelViewHolder, int position) {
        ChannelItem channelItem = channels[position];

        channelViewHolder.channel = channelItem;
        // Uses the static application context kept in FavoritesFragment, not the row's view
        // context.
        Picasso.with(FavoritesFragment.appContext)
                .load(channelItem.getThumbnailUrl())
                .into(channelViewHolder.channelImage);
        channelViewHolder.titleView.setText(channelItem.getTitle());
        channelViewHolder.favButton.setImageResource((favorites[position]) ? R.drawable.ic_fav : R.drawable.ic_no_fav);
    }

    public ChannelViewHolder getLastHolder() {
        return lastHolder;
    }

    public boolean[] getFavorites() {
        return favorites;
    }

    public class ChannelViewHolder extends RecyclerView.ViewHolder implements PopupMenu.OnMenuItemClickListener, View.OnClickListener {

        public final View itemView;
        public final ImageView channelImage;
        public final TextView titleView;
        public final ImageButton optionsButton;
        public final ImageButton favButton;
        public ChannelItem channel;

        public ChannelViewHolder(View view) {
            super(view);
            itemView = view;
            // Records the newest holder for the popup menu (see lastHolder).
            lastHolder = this;
            channelImage = (ImageView) view.findViewById(R.id.imageChannelView);
            titleView = (TextView) view.findViewById(R.id.channelTitle);
            optionsButton = (ImageButton) view.findViewById(R.id.btnChannelOptions);
            favButton = (ImageButton) view.findViewById(R.id.btnAddFavChannel);

            // All four views share this one handler. The listener tells them apart by view id.
            channelImage.setOnClickListener(this);
            titleView.setOnClickListener(this); //title
            optionsButton.setOnClickListener(this);
            favButton.setOnClickListener(this);
        }

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            switch (item.getItemId()) {
                case R.id.seeChannel:
                    fragment.openChannelDetail(fragment.getChannels()[fragment.getSelectedPosition()].getChannelId());
                    break;
                case R.id.seeChannelOnMap:

                    progressDialog = new ProgressDialog(fragment.getContext());
                    Utils.showProgress(progressDialog, fragment.getActivity().getString(R.string.global_getting_processing));
                    // Arguments are the channel id and the request code "G_C", which
                    // doInBackground passes to PlaceRecord as data[0] and data[1].
                    new FetchChannelTask().execute(
                            fragment.getChannels()[fragment.getSelectedPosition()].getChannelId(),
                            "G_C"
                    );
                    break;
                case R.id.shareChannel:
                    Intent sendIntent;
                    sendIntent = new Intent(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, fragment.getChannels()[fragment.getSelectedPosition()].getTitle());
                    // The shared text is the mobile channel URL prefix followed by the channel id.
                    sendIntent.putExtra(Intent.EXTRA_TEXT, AppConstants.mobileChannelUrl + fragment.getChannels()[fragment.getSelectedPosition()].getChannelId());
                    fragment.getActivity()
                            .startActivity(Intent.createChooser(sendIntent, fragment.getString(R.string.global_share)));
                    break;
            }
            // Returns true for every menu item, marking the click as handled, including ids that
            // match no case.
            return true;
        }

        @Override
        public void onClick(View view) {
            // Passes the holder's current adapter position along with the clicked view. The
            // listener decides what to do from the view's id.
            listener.onFavoriteOptionSelected(view, getAdapterPosition(), adapter);
        }

    }

    /**
     * Fetch the channel position and show it on the map
     */
    private class FetchChannelTask extends AsyncTask<String, String, JSONObject> {

        /**
         * Builds a PlaceRecord from the channel id, the request code and the device id, token and
         * app version kept in AppConstants. It posts that record's toString() as a UTF-8 JSON body
         * and parses the reply as a JSONObject.
         */
        @Override
        protected JSONObject doInBackground(String... data) {
            JSONObject json;
            PlaceRecord requestLocalization = null;

            try {
                requestLocalization = new PlaceRecord(
                        data[0],
                        null,
                        null,
                        null,
                        null,
                        AppConstants.deviceId,
                        AppConstants.token,
                        null,
                        data[1],
                        AppConstants.appVersion
                );

                final MediaType mediaType = MediaType.parse("application/json; charset=utf-8");

                String requestUrl = AppConstants.serverUrl + AppConstants.channelsPath + AppConstants.manageChannelAction;
                // A new client is built on each run, with connect and write timeouts of 10 seconds
                // and a read timeout of 20 seconds.
                OkHttpClient okHttpClient = new OkHttpClient().newBuilder()
                        .connectTimeout(10, TimeUnit.SECONDS)
                        .writeTimeout(10, TimeUnit.SECONDS)
                        .readTimeout(20, TimeUnit.SECONDS)
                        .build();

                RequestBody body = RequestBody.create(mediaType, requestLocalization.toString());
                Request request = new Request.Builder()
                        .url(requestUrl)
                        .post(body)
                        .build();

                String serverResponse = okHttpClient
                        .newCall(request)
                        .execute()
                        .body().string();
                json = new JSONObject(serverResponse);
            } catch (Exception e) {
                // Any failure, whether network, HTTP body or JSON parsing, yields null.
                // onPostExecute then shows the general error toast.
                e.printStackTrace();
                json = null;
            }

            return json;
        }

        @Override
        protected void onPostExecute(JSONObject json) {
            super.onPostExecute(json);
            Utils.dismissProgress(progressDialog);
            // An answer that arrives after the user has left Favorites only closes the dialog
            if (!FavoriteChannelAdapter.this.fragment.isAdded()) return;
            double latitude;
            double longitude;
            String responseCode;

            try {
                // A null json from a failed request throws here, and the catch below shows the
                // toast.
                responseCode = json.getString("g");

                // The map opens only when the answer code is "7"; any other value closes the dialog
                // and does nothing else.
                if ("7".equals(responseCode)) {
                    // The coordinates are read from fields "b" and "c". A missing field throws and
                    // leads to the error toast instead of a map.
                    latitude = json.getDouble("b");
                    longitude = json.getDouble("c");

                    Fragment mapFragment = MapFragment.newInstance(latitude, longitude);
                    FragmentManager fragmentManager = FavoriteChannelAdapter.this.fragment
                            .getActivity().getSupportFragmentManager();
                    // Replaces whatever occupies main_layout, including this favourites screen.
                    fragmentManager.beginTransaction().replace(R.id.main_layout, mapFragment).commit();

                    // Checks the map entry in the drawer and copies its title to the action bar,
                    // so both match the new content.
                    NavigationView navigationView = (NavigationView) FavoriteChannelAdapter.this.fragment
                            .getActivity().findViewById(R.id.nav_view);
                    MenuItem mapMenuItem = navigationView.getMenu().findItem(R.id.nav_map);
                    mapMenuItem.setChecked(true);
                    AppCompatActivity appCompatActivity = ((AppCompatActivity) FavoriteChannelAdapter.this.fragment.getActivity());
                    appCompatActivity.getSupportActionBar().setTitle(mapMenuItem.getTitle());
                }
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(FavoriteChannelAdapter.this.fragment.getActivity(),
                        FavoriteChannelAdapter.this.fragment.getString(R.string.global_error_general),
                        Toast.LENGTH_LONG)
                        .show();
            }
        }

    }

}
