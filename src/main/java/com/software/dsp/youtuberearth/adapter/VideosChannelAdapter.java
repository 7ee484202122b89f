/*
 * Lists a channel's videos as rows with title, published date, thumbnail, options button and
 * favorite button. getView binds each row and attaches listeners that reach VideosChannelActivity.
 * The options button opens the context menu on the videos list, and the favorite button toggles
 * the video in the FavoriteVideoC database and in the activity's favorites array at the same
 * index. A tap on the thumbnail, title or date plays the video, and the array from getFavorites
 * must cover every position in the videos list.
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
import com.software.dsp.youtuberearth.VideosChannelActivity;
import com.software.dsp.youtuberearth.util.AppConstants;
import com.software.dsp.youtuberearth.util.Utils;
import com.software.dsp.youtuberearth.model.ContentItem;
import com.software.dsp.youtuberearth.database.FavoriteVideoDbHelper;

import java.util.ArrayList;

/**
 * The videos list is shared with ArrayAdapter and also kept here for getCount, getItem and
 * getVideo.
 */
public class VideosChannelAdapter extends ArrayAdapter {

    /**
     * The view fields are reassigned for each bound row, so they refer to the row bound last.
     */
    private TextView titleView;
    private TextView dateView;
    private ImageButton optionsButton;
    private ImageButton favButton;
    private ImageView thumbnailView;
    private ArrayList<ContentItem> videos;
    private Context context;
    private VideosChannelActivity activity;

    public VideosChannelAdapter(Context context, ArrayList<ContentItem> videos, VideosChannelActivity activity) {
        super(context, R.layout.list_videos_channel_view_adapter, videos);
        this.context = context;
        this.videos = videos;
        this.activity = activity;
    }

    /**
     * A position outside the list throws IndexOutOfBoundsException from ArrayList.get.
     */
    public ContentItem getVideo(int position) {
        return videos.get(position);
    }

    @Override
    public int getCount() {
        return videos.size();
    }

    @Override
    public Object getItem(int position) {
        return getVideo(position);
    }

    @Override
    public long getItemId(int position) {
        // Returns the position as the id, so ids do not follow a video when the list changes.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // A recycled convertView still shows the previous video, so the title, date, image, icon
        // and all five listeners are set again below.
        View rowView = convertView;

        if (rowView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.list_videos_channel_view_adapter, null);
        }

        TextView txtTitle = (TextView) rowView.findViewById(R.id.lstTextTitle);
        TextView txtDate = (TextView) rowView.findViewById(R.id.lstTextDate);
        ImageView imageView = (ImageView) rowView.findViewById(R.id.lstImageView);
        txtTitle.setText(videos.get(position).getTitle());
        txtDate.setText(videos.get(position).getPublishedDate());

        // The description field is what is loaded as the thumbnail address, resized to 130 by 90
        // pixels before it is shown.
        Picasso.with(context).load(videos.get(position).getDescription()).resize(130, 90).into(imageView);

        optionsButton = (ImageButton) rowView.findViewById(R.id.btnVideoOptions);
        optionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the activity's videos list view for the menu, then stores this row's
                // position through setSelectedPosition.
                activity.registerForContextMenu(activity.getVideosListView());
                activity.openContextMenu(activity.getVideosListView());
                activity.setSelectedPosition(position);
            }
        });

        favButton = (ImageButton) rowView.findViewById(R.id.btnAddFavVideo);
        // An index beyond the favorites array throws here, so the array needs one entry per video.
        favButton.setImageResource(activity.getFavorites()[position] ? R.drawable.ic_fav : R.drawable.ic_no_fav);
        favButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // A helper and writable database are opened for each tap; the cursor and the
                // database are closed after the toggle.
                FavoriteVideoDbHelper dbHelper = new FavoriteVideoDbHelper(activity, "FavoriteVideoC", null, 1);
                SQLiteDatabase db = dbHelper.getWritableDatabase();

                if (!Utils.isBlank(db)) {
                    // Favorites are keyed by the video id, so two items with the same id share
                    // one stored favorite.
                    Cursor cursor = FavoriteVideoDbHelper.findVideo(db, videos.get(position).getVideoId());
                    // The tapped view is the favorite button itself, which findViewById returns
                    // because its id matches.
                    ImageButton clickedFavButton = (ImageButton) view.findViewById(R.id.btnAddFavVideo);
                    // With no stored row the video is added and flagged true; otherwise it is
                    // removed and flagged false.
                    if (cursor.getCount() < 1) {
                        // Sanitize text fields before storing them
                        String title = videos.get(position).getTitle().replaceAll(AppConstants.quoteString, AppConstants.emptyString);
                        // The getImageUrl value is what is stored as the channel name.
                        String channelName = videos.get(position).getImageUrl().replaceAll(AppConstants.quoteString, AppConstants.emptyString);
                        String channelId = videos.get(position).getChannelId().replaceAll(AppConstants.quoteString, AppConstants.emptyString);

                        // Arguments go in the order title, video id, published date, channel id,
                        // channel name, description; the description is the same value used as the
                        // thumbnail address above.
                        FavoriteVideoDbHelper.insertVideo(
                                db,
                                title,
                                videos.get(position).getVideoId(),
                                videos.get(position).getPublishedDate(),
                                channelId,
                                channelName,
                                videos.get(position).getDescription());

                        clickedFavButton.setImageResource(R.drawable.ic_fav);
                        // Writing the flag back keeps the icon right when this row is bound again.
                        activity.getFavorites()[position] = true;
                    } else {
                        // Deleting by video id removes every stored row with that id.
                        FavoriteVideoDbHelper.deleteVideo(db, videos.get(position).getVideoId());
                        clickedFavButton.setImageResource(R.drawable.ic_no_fav);
                        activity.getFavorites()[position] = false;
                    }
                    cursor.close();
                    db.close();
                }
            }
        });

        thumbnailView = (ImageView) rowView.findViewById(R.id.lstImageView);
        // Thumbnail, title and date each make the same playVideo call, so a tap on the row's image
        // or either text plays the video.
        thumbnailView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is passed along with the video id, so the activity can tell which list
                // item is playing.
                activity.playVideo(videos.get(position).getVideoId(), position);
            }
        });
        titleView = (TextView) rowView.findViewById(R.id.lstTextTitle);
        titleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.playVideo(videos.get(position).getVideoId(), position);
            }
        });
        dateView = (TextView) rowView.findViewById(R.id.lstTextDate);
        dateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.playVideo(videos.get(position).getVideoId(), position);
            }
        });
        return rowView;
    }
}
