/*
 * Binds a list of channel items to list rows, each showing a title and a Picasso-loaded thumbnail
 * plus options and favorite buttons. getView fills a reused or newly inflated row and attaches
 * click listeners that call back into ClusterItemsActivity. The options button opens the
 * activity's context menu, the favorite button toggles a row in the FavoriteChannelC database and
 * the activity's favorite flag at the same position, and the title or thumbnail opens the channel
 * by id. The adapter reads the activity's flag array by position, so that array and the channel
 * list must stay in step.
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
import com.software.dsp.youtuberearth.ClusterItemsActivity;
import com.software.dsp.youtuberearth.R;
import com.software.dsp.youtuberearth.util.Utils;
import com.software.dsp.youtuberearth.cluster.ChannelItem;
import com.software.dsp.youtuberearth.database.FavoriteChannelDbHelper;

import java.util.ArrayList;

/**
 * The channels list is handed to ArrayAdapter and also kept here; count and item lookups go
 * through the kept reference, so changes to that list show up in this adapter.
 */
public class ClusterItemsAdapter extends ArrayAdapter {

    /**
     * The four view fields are reassigned on every getView call, so after each call they refer to
     * the row bound last.
     */
    private TextView titleView;
    private ImageButton optionsButton;
    private ImageButton favButton;
    private ImageView thumbnailView;
    private ArrayList<ChannelItem> channels;
    private Context context;
    private ClusterItemsActivity activity;

    public ClusterItemsAdapter(Context context, ArrayList<ChannelItem> channels, ClusterItemsActivity activity) {
        super(context, R.layout.list_cluster_view_adapter, channels);
        this.context = context;
        this.channels = channels;
        this.activity = activity;
    }

    /**
     * A position outside 0 to getCount() - 1 throws IndexOutOfBoundsException, as ArrayList.get
     * does.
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
        // The row position serves as its id, so an id names a slot in the list rather than a
        // channel.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // A non-null convertView is a recycled row of this layout; the text, image, icon and every
        // listener below are set again so nothing from its previous channel remains.
        View rowView = convertView;

        if (rowView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated with no parent, so layout parameters set on the XML root are not resolved
            // against the list.
            rowView = inflater.inflate(R.layout.list_cluster_view_adapter, null);
        }

        TextView txtTitle = (TextView) rowView.findViewById(R.id.lstChannelTitle);
        ImageView imageView = (ImageView) rowView.findViewById(R.id.lstImageChannelView);
        txtTitle.setText(channels.get(position).getTitle());

        // Picasso loads the thumbnail URL asynchronously; on a recycled ImageView it replaces any
        // pending request left from the previous row.
        Picasso.with(context)
                .load(channels.get(position).getThumbnailUrl())
                .into(imageView);

        optionsButton = (ImageButton) rowView.findViewById(R.id.btnChannelOptions);
        // position is final, so each anonymous listener keeps the row index it was bound with even
        // after the row view is reused.
        optionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The list view is registered for context menus before openContextMenu is called,
                // and only afterwards is this row's position stored through setSelectedPosition.
                activity.registerForContextMenu(activity.getListView());
                activity.openContextMenu(activity.getListView());
                activity.setSelectedPosition(position);
            }
        });

        favButton = (ImageButton) rowView.findViewById(R.id.btnAddFavChannel);
        // getFavoriteFlags must be as long as the channel list, and it stays the single source for the
        // icon state.
        favButton.setImageResource(activity.getFavoriteFlags()[position] ? R.drawable.ic_fav : R.drawable.ic_no_fav);
        favButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // A new helper and writable database are opened for each tap and closed at the end
                // of the toggle branch.
                FavoriteChannelDbHelper dbHelper = new FavoriteChannelDbHelper(activity, "FavoriteChannelC", null, 1);
                SQLiteDatabase db = dbHelper.getWritableDatabase();

                if (!Utils.isBlank(db)) {
                    // Toggle the favorite state of this channel
                    Cursor cursor = FavoriteChannelDbHelper.findChannel(db, channels.get(position).getChannelId());
                    // The clicked view is the favorite button, and View.findViewById returns the
                    // view itself when its id matches, so this is the tapped button.
                    ImageButton clickedFavButton = (ImageButton) view.findViewById(R.id.btnAddFavChannel);
                    // No stored row for this channel id means it is added; one or more rows means
                    // it is removed. Example: a first tap at position 3 finds 0 rows, inserts and
                    // sets flag 3 true; a second tap finds 1 row, deletes and sets it false.
                    if (cursor.getCount() < 1) {
                        FavoriteChannelDbHelper.insertChannel(
                                db,
                                channels.get(position).getChannelId(),
                                channels.get(position).getTitle(),
                                channels.get(position).getThumbnailUrl());

                        clickedFavButton.setImageResource(R.drawable.ic_fav);
                        // Writing the flag back lets a later getView for this position show the
                        // same icon.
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
        // Thumbnail and title share one action: clear the activity's interstitialAd field, then
        // open the channel by its id.
        thumbnailView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.interstitialAd = null;
                activity.openChannel(channels.get(position).getChannelId());
            }
        });
        titleView = (TextView) rowView.findViewById(R.id.lstChannelTitle);
        titleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.interstitialAd = null;
                activity.openChannel(channels.get(position).getChannelId());
            }
        });
        return rowView;
    }
}
