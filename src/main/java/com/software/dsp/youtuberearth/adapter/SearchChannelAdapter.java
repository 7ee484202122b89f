/*
 * Shows channel search results as list rows with a title, a thumbnail loaded through Picasso, and
 * options and favorite buttons. getView binds each row and wires listeners back to
 * SearchChannelResultActivity. The options button opens its context menu for this row, and the
 * favorite button adds or removes the channel in the FavoriteChannelC database and mirrors the
 * state in the activity's favorite flag array. A tap on the title or thumbnail opens the channel
 * detail screen.
 */
package com.software.dsp.youtuberearth.adapter;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.software.dsp.youtuberearth.R;
import com.software.dsp.youtuberearth.SearchChannelResultActivity;
import com.software.dsp.youtuberearth.util.Utils;
import com.software.dsp.youtuberearth.cluster.ChannelItem;
import com.software.dsp.youtuberearth.database.FavoriteChannelDbHelper;

import java.util.ArrayList;

/**
 * Keeps its own reference to the channels list given to ArrayAdapter; getCount, getItem and
 * getChannel all read that list.
 */
public class SearchChannelAdapter extends ArrayAdapter {

    /**
     * These fields are reassigned for every bound row, so after a getView call they hold only that
     * row's views.
     */
    private TextView titleView;
    private ImageButton optionsButton;
    private ImageButton favButton;
    private ImageView thumbnailView;
    private ArrayList<ChannelItem> channels;
    private Context context;
    private SearchChannelResultActivity activity;

    public SearchChannelAdapter(Context context, ArrayList<ChannelItem> channels, SearchChannelResultActivity activity) {
        super(context, R.layout.list_cluster_view_adapter, channels);
        this.context = context;
        this.channels = channels;
        this.activity = activity;
    }

    /**
     * Valid positions run from 0 to getCount() - 1; others throw from ArrayList.get.
     */
    public ChannelItem getChannel(int position) {
        return channels.get(position);
    }

    @Override
    public int getCount() {
        return channels.size();
    }

    @Override
    public Object getItem(int position) {
        return getChannel(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions, so an id does not follow a channel when the list changes.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // Reusing convertView avoids a new inflation; a recycled row still carries the previous
        // channel's text, image, icon and listeners, so each one is replaced below.
        View rowView = convertView;

        if (rowView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.list_cluster_view_adapter, null);
        }

        TextView txtTitle = (TextView) rowView.findViewById(R.id.lstChannelTitle);
        ImageView imageView = (ImageView) rowView.findViewById(R.id.lstImageChannelView);
        txtTitle.setText(channels.get(position).getTitle());

        // The load runs asynchronously; the title is already set, so the row can show while the
        // image arrives.
        Picasso.with(context)
                .load(channels.get(position).getThumbnailUrl())
                .into(imageView);

        optionsButton = (ImageButton) rowView.findViewById(R.id.btnChannelOptions);
        // Each listener captures the final position of the row it was created for.
        optionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The row position is stored in the activity after the menu has been opened,
                // through setSelectedPosition.
                activity.registerForContextMenu(activity.getListView());
                activity.openContextMenu(activity.getListView());
                activity.setSelectedPosition(position);
            }
        });

        favButton = (ImageButton) rowView.findViewById(R.id.btnAddFavChannel);
        // The icon comes from the activity's flag array, so that array must hold at least
        // getCount() entries or this throws ArrayIndexOutOfBoundsException.
        favButton.setImageResource(activity.getFavoriteFlags()[position] ? R.drawable.ic_fav : R.drawable.ic_no_fav);
        favButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Each tap opens its own helper and writable database; the cursor and the database
                // are closed once the toggle finishes.
                FavoriteChannelDbHelper dbHelper = new FavoriteChannelDbHelper(activity, "FavoriteChannelC", null, 1);
                SQLiteDatabase db = dbHelper.getWritableDatabase();

                // When Utils.isBlank reports the database as blank, nothing changes, including the
                // icon.
                if (!Utils.isBlank(db)) {
                    // Toggle the favorite state of this channel
                    Cursor cursor = FavoriteChannelDbHelper.findChannel(db, channels.get(position).getChannelId());
                    // view is the tapped button; findViewById on it returns the button itself
                    // because the ids match.
                    ImageButton clickedFavButton = (ImageButton) view.findViewById(R.id.btnAddFavChannel);
                    // Zero rows for the channel id means add, more means remove. For example, with
                    // flag false at position 5 a tap inserts and turns it true, and the next tap
                    // deletes and turns it false.
                    if (cursor.getCount() < 1) {
                        FavoriteChannelDbHelper.insertChannel(
                                db,
                                channels.get(position).getChannelId(),
                                channels.get(position).getTitle(),
                                channels.get(position).getThumbnailUrl());

                        clickedFavButton.setImageResource(R.drawable.ic_fav);
                        activity.getFavoriteFlags()[position] = true;
                    } else {
                        FavoriteChannelDbHelper.deleteChannel(db, channels.get(position).getChannelId());
                        clickedFavButton.setImageResource(R.drawable.ic_no_fav);
                        activity.getFavoriteFlags()[position] = false;
                    }
                    cursor.close();
                    db.close();
                }
            }
        });

        thumbnailView = (ImageView) rowView.findViewById(R.id.lstImageChannelView);
        // Both the thumbnail and the title clear interstitialAd on the activity and then ask it
        // for the channel detail screen by channel id.
        thumbnailView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.interstitialAd = null;
                activity.openChannelDetail(channels.get(position).getChannelId());
            }
        });
        titleView = (TextView) rowView.findViewById(R.id.lstChannelTitle);
        titleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.interstitialAd = null;
                activity.openChannelDetail(channels.get(position).getChannelId());
            }
        });
        return rowView;
    }
}
