/*
 * Feeds a RecyclerView of channel rows: thumbnail, title, an options button and a favorite button
 * whose icon comes from a per-row flag array. The constructor reads every saved favorite id from
 * the local favorites database once and marks the matching rows. Later toggles update the same
 * array through getFavoriteFlags, so rebinding a recycled row shows the current state. Row clicks
 * are forwarded to the ChannelActionListener supplied by ChannelStatisticFragment, while popup
 * menu choices are handled by the holder itself using the fragment's selected position. The map
 * action runs FetchChannelInfoTask, which posts to the backend off the main thread and then swaps
 * in a MapFragment on the UI thread.
 */
package com.software.dsp.youtuberearth.statistics;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import android.app.ProgressDialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.PopupMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.software.dsp.youtuberearth.MapFragment;
import com.software.dsp.youtuberearth.R;
import com.software.dsp.youtuberearth.StatisticsFragment;
import com.software.dsp.youtuberearth.util.AppConstants;
import com.software.dsp.youtuberearth.util.Utils;
import com.software.dsp.youtuberearth.cluster.ChannelItem;
import com.software.dsp.youtuberearth.model.PlaceRecord;
import com.software.dsp.youtuberearth.database.FavoriteChannelDbHelper;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Adapter that lists channels with their favorite state.
 */
public class ChannelStatisticAdapter extends RecyclerView.Adapter {

    /**
     * Rows in display order; its length fixes getItemCount and the size of favoriteFlags.
     */
    private final ChannelItem[] channels;
    private ChannelActionListener listener;
    private ChannelStatisticFragment fragment;
    /**
     * Most recently constructed holder, set in the holder constructor; the fragment hands it to
     * popup menus as their click listener.
     */
    private ChannelViewHolder lastHolder;
    /**
     * Same object as this; lets the inner classes pass the adapter to the listener.
     */
    private ChannelStatisticAdapter self;
    /**
     * Dialog shown while FetchChannelInfoTask runs; kept as a field so handleResult can dismiss
     * it.
     */
    private ProgressDialog progressDialog;
    /**
     * Parallel to channels: favoriteFlags[i] is true when channels[i] is saved as a favorite.
     */
    private boolean[] favoriteFlags;


    /**
     * Opens the favorites database, loads all stored ids, marks each channel whose id is in that
     * list, then closes the database. Example: with stored ids [A, C] and channels A, B, C the
     * flags become true, false, true. Each lookup is ArrayList.contains, a linear scan per
     * channel.
     */
    public ChannelStatisticAdapter(ChannelStatisticFragment fragment, ChannelItem[] channels, ChannelActionListener listener) {
        this.channels = channels;
        this.self = this;
        this.fragment = fragment;
        this.listener = listener;
        favoriteFlags = new boolean[channels.length];
        FavoriteChannelDbHelper dbHelper = new FavoriteChannelDbHelper(fragment.getActivity(), "FavoriteChannelC", null, 1);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ArrayList<String> channelIds = FavoriteChannelDbHelper.getAllChannelIds(db);
        for (int i = 0; i < channels.length; i++) {
            favoriteFlags[i] = channelIds.contains(channels[i].getChannelId());
        }
        db.close();
    }


    @Override
    public int getItemCount() {
        return channels.length;
    }

    /**
     * Inflates one row without attaching it, because RecyclerView attaches rows itself.
     */
    public ChannelViewHolder createHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_item_statistic_channel, parent, false);
        return new ChannelViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindChannel((ChannelViewHolder) holder, position);
    }

    /**
     * Points the holder at the channel for this position and refreshes every view, the favorite
     * icon included, because a recycled holder still shows whatever its previous row showed.
     */
    public void bindChannel(ChannelViewHolder holder, int position) {
        ChannelItem channel = channels[position];
        holder.channel = channel;

        // Picasso loads the thumbnail asynchronously, using the shared context held in
        // StatisticsFragment.
        Picasso.with(StatisticsFragment.appContext).load(channel.getThumbnailUrl()).into(holder.thumbnail);
        holder.titleView.setText(channel.getTitle());
        holder.favButton.setImageResource(favoriteFlags[position] ? R.drawable.ic_fav : R.drawable.ic_no_fav);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public ChannelViewHolder getLastHolder() {
        return lastHolder;
    }

    /**
     * Holds one row's views and sends every click on the thumbnail, title, options or favorite
     * button to the fragment's listener.
     */
    public class ChannelViewHolder extends RecyclerView.ViewHolder implements PopupMenu.OnMenuItemClickListener,  View.OnClickListener  {
        public final View itemView;
        public final ImageView thumbnail;
        public final TextView titleView;
        public final ImageButton optionsButton;
        public final ImageButton favButton;
        public ChannelItem channel;

        public ChannelViewHolder(final View view) {
            super(view);
            this.itemView = view;

            // Each new holder overwrites lastHolder, so it ends up as whichever row was inflated
            // last.
            lastHolder = this;

            thumbnail = (ImageView) view.findViewById(R.id.imageChannelView);
            titleView = (TextView) view.findViewById(R.id.channelTitle);
            optionsButton = (ImageButton) view.findViewById(R.id.btnChannelOptions);
            favButton = (ImageButton) view.findViewById(R.id.btnAddFavChannel);

            thumbnail.setOnClickListener(this);
            titleView.setOnClickListener(this);
            optionsButton.setOnClickListener(this);
            favButton.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition gives the row's current position, which the listener uses to
            // index the fragment's channel array.
            listener.onItemAction(v, getAdapterPosition(), self);
        }

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            switch (item.getItemId()) {
                case R.id.seeChannel:
                    {
                        fragment.openChannelDetail(fragment.getChannels()[fragment.getSelectedPosition()].getChannelId());
                    }
                    break;
                case R.id.seeChannelOnMap:
                    {
                        // Shows the progress dialog first, then starts the task with the channel
                        // id and the fixed action code "G_C"; handleResult dismisses the dialog.
                        progressDialog = new ProgressDialog(fragment.getContext());
                        Utils.showProgress(progressDialog, fragment.getActivity().getString(R.string.global_getting_processing));

                        new FetchChannelInfoTask().execute(fragment.getChannels()[fragment.getSelectedPosition()].getChannelId(), "G_C");
                    }
                    break;
                case R.id.shareChannel:
                    {
                    // Shares through the system chooser, with the title as subject and the mobile
                    // channel URL followed by the channel id as text.
                    Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                    sharingIntent.setType("text/plain");
                    sharingIntent.putExtra(Intent.EXTRA_SUBJECT, fragment.getChannels()[fragment.getSelectedPosition()].getTitle());
                    sharingIntent.putExtra(Intent.EXTRA_TEXT, AppConstants.mobileChannelUrl + fragment.getChannels()[fragment.getSelectedPosition()].getChannelId());
                    fragment.getActivity().startActivity(Intent.createChooser(sharingIntent, fragment.getString(R.string.global_share)));
                    }
                    break;
            }
            return true;
        }


    }

    /**
     * Background request: doInBackground calls fetchChannelInfo on a worker thread, and
     * onPostExecute hands the resulting JSON to handleResult on the UI thread.
     */
    private class FetchChannelInfoTask extends AsyncTask<String, Void, JSONObject> {

        /**
         * Builds a PlaceRecord holding the channel id (args[0]), device id, token, the action code
         * (args[1]) and app version. It posts that record's toString as a JSON body to the
         * channels path plus the manage-channel action. Connect and write time out after 10
         * seconds and reads after 20. Any failure, including a body that isn't JSON, is printed
         * and yields null.
         */
        protected JSONObject fetchChannelInfo(String... args) {
            JSONObject result = null;
            try
            {
                PlaceRecord requestRecord = new PlaceRecord(args[0], null,
                        null, null, null,
                        AppConstants.deviceId, AppConstants.token,
                        null, args[1], Utils.getAppVersion(fragment.getActivity()));
                final MediaType mediaType = MediaType.parse("application/json; charset=utf-8");
                String backend = AppConstants.serverUrl + AppConstants.channelsPath;
                String action = AppConstants.manageChannelAction;
                final OkHttpClient client = new OkHttpClient().newBuilder().connectTimeout(10, TimeUnit.SECONDS)
                        .writeTimeout(10, TimeUnit.SECONDS).readTimeout(20, TimeUnit.SECONDS).build();
                RequestBody body = RequestBody.create(mediaType, requestRecord.toString());
                Request request = new Request.Builder()
                        .url(backend + action).post(body).build();
                String response = client.newCall(request).execute().body().string();

                result = new JSONObject(response);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return result;
        }

        /**
         * Dismisses the progress dialog first, so it closes on every outcome. Only when field "g"
         * equals "7" does it replace main_layout with a MapFragment built from the doubles under
         * "b" and "c". It then checks the map item in the navigation drawer and copies that item's
         * title to the action bar. A null result throws on getString and ends in the general error
         * toast, as does any missing key.
         */
        protected void handleResult(JSONObject result) {
            super.onPostExecute(result);
            Utils.dismissProgress(progressDialog);

            try {
                if ("7".equals(result.getString("g"))) {
                    // Show the channel's position on the map
                    MapFragment mapFragment = MapFragment.newInstance(result.getDouble("b"), result.getDouble("c"));
                    fragment.getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.main_layout, mapFragment).commit();
                    NavigationView navigationView = (NavigationView)fragment.getActivity().findViewById(R.id.nav_view);
                    MenuItem menuItemChecked = navigationView.getMenu().findItem(R.id.nav_map);
                    menuItemChecked.setChecked(true);
                    ((AppCompatActivity) fragment.getActivity()).getSupportActionBar().setTitle(menuItemChecked.getTitle());

                }
            } catch (Exception ex) {
                ex.printStackTrace();
                Toast.makeText(fragment.getActivity(), fragment.getString(R.string.global_error_general), Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected JSONObject doInBackground(String... params) {
            return fetchChannelInfo(params);
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            handleResult(result);
        }
    }

    /**
     * Exposes the live array, not a copy; the fragment writes toggles into it directly.
     */
    public boolean[] getFavoriteFlags() {
        return favoriteFlags;
    }

}
