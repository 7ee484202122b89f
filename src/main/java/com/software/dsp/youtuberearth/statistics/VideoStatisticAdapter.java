/*
 * Feeds a RecyclerView of video rows showing a thumbnail, title, date, an options button and a
 * favorite button. The constructor marks each video whose id is already in the local favorites
 * database. The fragment updates these flags on each toggle, so rebinding restores the right icon.
 * Row clicks go to the VideoActionListener from VideoStatisticFragment, while popup choices are
 * handled in the holder, using the fragment's selected position to play the video, open its
 * channel or share it.
 */
package com.software.dsp.youtuberearth.statistics;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.PopupMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.youtube.player.YouTubeStandalonePlayer;
import com.squareup.picasso.Picasso;
import com.software.dsp.youtuberearth.ChannelDetailActivity;
import com.software.dsp.youtuberearth.R;
import com.software.dsp.youtuberearth.StatisticsFragment;
import com.software.dsp.youtuberearth.util.AppConstants;
import com.software.dsp.youtuberearth.util.ChannelSubmitter;
import com.software.dsp.youtuberearth.model.ContentItem;
import com.software.dsp.youtuberearth.database.FavoriteVideoDbHelper;

import java.util.ArrayList;

/**
 * Adapter that lists videos with their favorite state.
 */
public class VideoStatisticAdapter extends RecyclerView.Adapter {

    /**
     * Rows in display order; its length sets getItemCount and the size of favoriteFlags.
     */
    private final ContentItem[] videos;
    private VideoActionListener listener;
    private VideoStatisticFragment fragment;
    /**
     * Holder most recently constructed; given to popups as their menu listener.
     */
    private VideoViewHolder lastHolder;
    private VideoStatisticAdapter self;
    /**
     * favoriteFlags[i] is true when videos[i] is stored as a favorite.
     */
    private boolean[] favoriteFlags;

    /**
     * Loads every stored video id once, sets each flag by ArrayList.contains on the video's id,
     * then closes the database. Example: stored ids [X] with videos X and Y give true, false.
     */
    public VideoStatisticAdapter(VideoStatisticFragment fragment, ContentItem[] videos, VideoActionListener listener) {
        this.videos = videos;
        this.self = this;
        this.fragment = fragment;
        this.listener = listener;
        favoriteFlags = new boolean[videos.length];
        FavoriteVideoDbHelper dbHelper = new FavoriteVideoDbHelper(fragment.getActivity(), "FavoriteVideoC", null, 1);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ArrayList<String> favoriteVideoIds = FavoriteVideoDbHelper.getAllVideoIds(db);
        for (int i = 0; i < videos.length; i++) {
            favoriteFlags[i] = favoriteVideoIds.contains(videos[i].getVideoId());
        }
        db.close();
    }


    @Override
    public int getItemCount() {
        return videos.length;
    }

    public VideoViewHolder createHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_item_statistic_video, parent, false);
        return new VideoViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindVideo((VideoViewHolder) holder, position);
    }

    /**
     * Rebinds every view, the favorite icon included, since a recycled holder still shows its
     * previous row.
     */
    public void bindVideo(VideoViewHolder holder, int position) {
        ContentItem video = videos[position];
        holder.video = video;

        // The thumbnail image comes from the description field and the date text from the
        // publishedDate field, in line with how fields are mapped on insert.
        Picasso.with(StatisticsFragment.appContext).load(video.getDescription()).into(holder.thumbnail);
        holder.titleView.setText(video.getTitle());
        holder.dateView.setText(video.getPublishedDate());
        holder.favButton.setImageResource(favoriteFlags[position] ? R.drawable.ic_fav : R.drawable.ic_no_fav);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public class VideoViewHolder extends RecyclerView.ViewHolder implements PopupMenu.OnMenuItemClickListener, View.OnClickListener {
        public final View itemView;
        public final ImageView thumbnail;
        public final TextView titleView;
        public final TextView dateView;

        public final ImageButton optionsButton;
        public final ImageButton favButton;
        public ContentItem video;

        public VideoViewHolder(final View view) {
            super(view);
            this.itemView = view;

            // Overwritten by each new holder, so it refers to the latest inflated row.
            lastHolder = this;

            thumbnail = (ImageView) view.findViewById(R.id.imageVideo);
            titleView = (TextView) view.findViewById(R.id.titleVideo);
            dateView = (TextView) view.findViewById(R.id.dateVideo);
            optionsButton = (ImageButton) view.findViewById(R.id.btnVideoOptions);
            favButton = (ImageButton) view.findViewById(R.id.btnAddFavVideo);

            thumbnail.setOnClickListener(this);
            titleView.setOnClickListener(this);
            dateView.setOnClickListener(this);
            optionsButton.setOnClickListener(this);
            favButton.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Forwards the click with the row's current adapter position.
            listener.onItemAction(v, getAdapterPosition(), self);
        }

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            switch (item.getItemId()) {
                case R.id.seeVideo:
                    {
                        // A ChannelSubmitter is built from the selected video's fields before
                        // playback, and no reference to it is kept.
                        new ChannelSubmitter(fragment.getVideos()[fragment.getSelectedPosition()].getChannelId(),
                                fragment.getVideos()[fragment.getSelectedPosition()].getVideoId(), fragment.getVideos()[fragment.getSelectedPosition()].getPublishedDate(),
                                fragment.getVideos()[fragment.getSelectedPosition()].getDescription(), fragment.getVideos()[fragment.getSelectedPosition()].getTitle());

                        // Playback starts at 0 ms with autoplay on and lightbox mode off.
                        Intent videoIntent = YouTubeStandalonePlayer.createVideoIntent(fragment.getActivity(), AppConstants.youtubeApiKey,
                                fragment.getVideos()[fragment.getSelectedPosition()].getVideoId(), 0, true, false);

                        fragment.getActivity().startActivity(videoIntent);
                    }
                    break;
                case R.id.seeChannel:
                    {
                        Intent intent = new Intent(fragment.getActivity(), ChannelDetailActivity.class);
                        // The channel id for a video is taken from its channelId field.
                        intent.putExtra("channelId", fragment.getVideos()[fragment.getSelectedPosition()].getChannelId());
                        // Started from the activity, so any result is delivered to the activity
                        // rather than to the fragment.
                        fragment.getActivity().startActivityForResult(intent, 0);
                    }
                    break;
                case R.id.shareVideo:
                    {
                        // Shares through the chooser, with the title as subject and the mobile
                        // video URL plus the video id as text.
                        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                        sharingIntent.setType("text/plain");
                        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, fragment.getVideos()[fragment.getSelectedPosition()].getTitle());
                        sharingIntent.putExtra(Intent.EXTRA_TEXT, AppConstants.mobileVideoUrl + fragment.getVideos()[fragment.getSelectedPosition()].getVideoId());
                        fragment.getActivity().startActivity(Intent.createChooser(sharingIntent, fragment.getString(R.string.global_share)));
                    }
                    break;
            }
            return true;
        }
    }

    public VideoViewHolder getLastHolder() {
        return lastHolder;
    }

    /**
     * Live array, not a copy; the fragment writes toggles straight into it.
     */
    public boolean[] getFavoriteFlags() {
        return favoriteFlags;
    }
}
