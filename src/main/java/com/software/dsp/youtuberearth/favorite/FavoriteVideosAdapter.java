/*
 * Shows favorite videos in a RecyclerView and forwards taps to an OnFavoriteClickListener.
 * onCreateViewHolder inflates a row and builds a FavoriteVideoHolder, whose constructor makes the
 * holder the click listener for all five row views. onBindViewHolder fills the row from the videos
 * array and sets the fav icon from favoriteFlags. Each click goes to the listener with the adapter
 * position and this adapter, while the holder's menu handler acts on the video at the fragment's
 * selected position.
 */
package com.software.dsp.youtuberearth.favorite;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.PopupMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.google.android.youtube.player.YouTubeStandalonePlayer;
import com.software.dsp.youtuberearth.ChannelDetailActivity;
import com.software.dsp.youtuberearth.FavoritesFragment;
import com.software.dsp.youtuberearth.R;
import com.software.dsp.youtuberearth.util.AppConstants;
import com.software.dsp.youtuberearth.util.ChannelSubmitter;
import com.software.dsp.youtuberearth.model.ContentItem;

import java.util.Arrays;

public class FavoriteVideosAdapter extends RecyclerView.Adapter {

    /**
     * The array's length fixes both the item count and the length of favoriteFlags.
     */
    private final ContentItem[] videos;
    private OnFavoriteClickListener listener;
    /**
     * Set by each FavoriteVideoHolder constructor, so it refers to the most recently created
     * holder, not to any particular bound row.
     */
    private FavoriteVideoHolder holder;
    private FavoriteVideosFragment fragment;
    /**
     * Points at this adapter so the inner holder can pass it to the listener.
     */
    private FavoriteVideosAdapter self;
    private boolean[] favoriteFlags;

    public FavoriteVideosAdapter(FavoriteVideosFragment fragment, ContentItem[] videos, OnFavoriteClickListener listener) {
        this.videos = videos;
        this.self = this;
        this.fragment = fragment;
        this.listener = listener;
        // One flag per video, all set to true, so every row first shows the ic_fav icon.
        this.favoriteFlags = new boolean[videos.length];
        Arrays.fill(favoriteFlags, true);
    }

    @Override
    public int getItemCount() {
        return this.videos.length;
    }

    public FavoriteVideoHolder createHolder(ViewGroup parent, int viewType) {
        // Inflated with the parent for layout parameters but not attached, since RecyclerView adds
        // the view itself.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_item_favorite_video, parent, false);
        return new FavoriteVideoHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder always creates FavoriteVideoHolder instances.
        bindHolder((FavoriteVideoHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return createHolder(viewGroup, viewType);
    }

    /**
     * Returns the holder created last, or null before any holder exists.
     */
    public FavoriteVideoHolder getHolder() {
        return holder;
    }

    /**
     * The description field is passed to the image loader as the thumbnail address, and the
     * published date goes into the date view; the fav icon follows favoriteFlags at the same position.
     */
    public void bindHolder(FavoriteVideoHolder holder, int position) {
        ContentItem video = videos[position];
        // The holder keeps the bound item in its video field, so it can be read from the holder
        // later.
        holder.video = video;
        // Uses the static FavoritesFragment.appContext as the Picasso context, so it must be set
        // before the first bind.
        Picasso.with(FavoritesFragment.appContext)
                .load(video.getDescription())
                .into(holder.thumbnailView);
        holder.titleView.setText(video.getTitle());
        holder.dateView.setText(video.getPublishedDate());
        holder.favButton.setImageResource(favoriteFlags[position] ? R.drawable.ic_fav : R.drawable.ic_no_fav);
    }

    public class FavoriteVideoHolder extends RecyclerView.ViewHolder implements View.OnClickListener, PopupMenu.OnMenuItemClickListener {
        public final View rootView;
        public final ImageView thumbnailView;
        public final TextView titleView;
        public final TextView dateView;
        public final ImageButton optionsButton;
        public final ImageButton favButton;
        public ContentItem video;

        public FavoriteVideoHolder(View view) {
            super(view);
            this.rootView = view;
            // Records this holder in the adapter's holder field.
            holder = this;
            thumbnailView = (ImageView) view.findViewById(R.id.imageVideoFav);
            titleView = (TextView) view.findViewById(R.id.titleVideoFav);
            dateView = (TextView) view.findViewById(R.id.dateVideoFav);
            optionsButton = (ImageButton) view.findViewById(R.id.btnVideoOptionsFav);
            favButton = (ImageButton) view.findViewById(R.id.btnAddFavVideo);

            // The holder handles clicks on all five views itself, and each one goes through the
            // same onClick.
            thumbnailView.setOnClickListener(this);
            titleView.setOnClickListener(this);
            dateView.setOnClickListener(this);
            optionsButton.setOnClickListener(this);
            favButton.setOnClickListener(this);
        }

        /**
         * If the holder has no adapter position yet, getAdapterPosition returns
         * RecyclerView.NO_POSITION, which is -1, and that value reaches the listener.
         */
        @Override
        public void onClick(View view) {
            // getAdapterPosition() is passed on as the row position, and self is passed as the adapter, so the
            // listener can tell which row and which adapter the tap came from.
            listener.onFavoriteClick(view, getAdapterPosition(), self);
        }

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            // Every action reads the video at fragment.getSelectedPosition() from
            // fragment.getVideos(), not the one bound to this holder; with selected position 2,
            // all three cases use element 2.
            switch (item.getItemId()) {
                case R.id.seeVideo:
                    // A ChannelSubmitter is built from the selected video's channel id, video id,
                    // date, description and title before the player starts; the instance is not
                    // kept.
                    new ChannelSubmitter(
                            fragment.getVideos()[fragment.getSelectedPosition()].getChannelId(),
                            fragment.getVideos()[fragment.getSelectedPosition()].getVideoId(),
                            fragment.getVideos()[fragment.getSelectedPosition()].getPublishedDate(),
                            fragment.getVideos()[fragment.getSelectedPosition()].getDescription(),
                            fragment.getVideos()[fragment.getSelectedPosition()].getTitle());
                    // Starts the standalone YouTube player for the video id at 0 milliseconds,
                    // with autoplay on and lightbox mode off.
                    fragment.getActivity().startActivity(YouTubeStandalonePlayer.createVideoIntent(
                            fragment.getActivity(),
                            AppConstants.youtubeApiKey,
                            fragment.getVideos()[fragment.getSelectedPosition()].getVideoId(),
                            0, true, false));
                    break;
                case R.id.seeChannel:
                    Intent nextScreen = new Intent(fragment.getActivity(), ChannelDetailActivity.class);
                    // The channelId field is what is sent as the channel id.
                    nextScreen.putExtra("channelId", fragment.getVideos()[fragment.getSelectedPosition()].getChannelId());
                    fragment.getActivity().startActivityForResult(nextScreen, 0);
                    break;
                case R.id.shareVideo:
                    Intent share = new Intent(Intent.ACTION_SEND);
                    share.setType("text/plain");
                    share.putExtra(Intent.EXTRA_SUBJECT, fragment.getVideos()[fragment.getSelectedPosition()].getTitle());
                    // The shared text is AppConstants.mobileVideoUrl followed directly by the
                    // video id.
                    share.putExtra(Intent.EXTRA_TEXT, AppConstants.mobileVideoUrl + fragment.getVideos()[fragment.getSelectedPosition()].getVideoId());
                    fragment.getActivity().startActivity(Intent.createChooser(share, fragment.getString(R.string.global_share)));
                    break;
            }
            // Returns true for any item id, including one no case matches, so the click always
            // counts as handled.
            return true;
        }
    }

    /**
     * Returns the live array, so a caller's writes change the icon on the next bind.
     */
    public boolean[] getFavoriteFlags() {
        return favoriteFlags;
    }
}
