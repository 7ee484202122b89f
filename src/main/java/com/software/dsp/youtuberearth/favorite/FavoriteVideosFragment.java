/*
 * Shows the favourite videos passed in through the fragment arguments and handles every row click
 * for FavoriteVideosAdapter. A tap on the image, title or date builds a ChannelSubmitter for that
 * video and plays it in the standalone YouTube player. The favourite button adds the video to the
 * local SQLite table or removes it, and keeps the icon and the adapter's flag in step. The options
 * button stores the row position and shows a popup handled by the adapter's holder. The host must
 * implement OnVideoInteractionListener, and the arguments must be present, or startup throws.
 */
package com.software.dsp.youtuberearth.favorite;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.google.android.youtube.player.YouTubeStandalonePlayer;
import com.software.dsp.youtuberearth.R;
import com.software.dsp.youtuberearth.util.AppConstants;
import com.software.dsp.youtuberearth.util.ChannelSubmitter;
import com.software.dsp.youtuberearth.util.Utils;
import com.software.dsp.youtuberearth.database.FavoriteVideoDbHelper;
import com.software.dsp.youtuberearth.model.ContentItem;

import java.util.Arrays;

/**
 * A fragment representing a list of Items.
 * <p/>
 * Activities containing this fragment MUST implement the {@link OnVideoInteractionListener}
 * interface.
 */
public class FavoriteVideosFragment extends Fragment
        {
    /**
     * Rebuilt from the arguments in onCreate and indexed by the adapter positions passed to the
     * click listener.
     */
    private ContentItem[] videos;
    private Activity activity;
    /**
     * Self reference for use inside the anonymous listener.
     */
    private FavoriteVideosFragment fragment;
    private OnVideoInteractionListener listener;
    /**
     * Set when a row's options button is tapped, before the popup shows, and returned by
     * getSelectedPosition.
     */
    private int selectedPosition = 0;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public FavoriteVideosFragment() {
    }

    /**
     * Stores the array under "KEY_MODEL", the key onCreate reads back.
     */
    public static FavoriteVideosFragment newInstance(ContentItem[] videos) {
        FavoriteVideosFragment fragment = new FavoriteVideosFragment();
        Bundle args = new Bundle();
        args.putParcelableArray("KEY_MODEL", videos);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_item_favorite_video_list, container, false);

        Context context = view.getContext();
        RecyclerView recyclerView = (RecyclerView) view;
        recyclerView.setLayoutManager(new LinearLayoutManager(context));

        recyclerView.setAdapter(new FavoriteVideosAdapter(fragment, videos, new OnFavoriteClickListener() {
            @Override
            public void onFavoriteClick(View view, int position, FavoriteVideosAdapter adapter) {
                ContentItem videoItem;
                switch (view.getId()) {
                    case R.id.imageVideoFav:
                    case R.id.titleVideoFav:
                    case R.id.dateVideoFav:
                        // Built with the video's channel id, video id, publish date, description
                        // and title before the player starts. The instance is not kept.
                        new ChannelSubmitter(
                                videos[position].getChannelId(),
                                videos[position].getVideoId(),
                                videos[position].getPublishedDate(),
                                videos[position].getDescription(),
                                videos[position].getTitle()
                        );

                        // Starts playback at 0 milliseconds with autoplay on and lightbox mode
                        // off, using the app's YouTube API key.
                        Intent playerIntent = YouTubeStandalonePlayer.createVideoIntent(
                                activity,
                                AppConstants.youtubeApiKey,
                                videos[position].getVideoId(),
                                0,
                                true,
                                false
                        );
                        activity.startActivity(playerIntent);
                        break;
                    case R.id.btnAddFavVideo:
                        // The clicked view is this button, so the lookup returns the button
                        // itself.
                        ImageButton btnAddFav = (ImageButton) view.findViewById(R.id.btnAddFavVideo);
                        videoItem = videos[position];
                        FavoriteVideoDbHelper favoriteVideoDbHelper =
                                new FavoriteVideoDbHelper(activity, "FavoriteVideoC", null, 1);
                        SQLiteDatabase sqLiteDatabase = favoriteVideoDbHelper.getWritableDatabase();
                        if (!Utils.isBlank(sqLiteDatabase)) {
                            // Video favourites are keyed by video id; when no row matches, the tap
                            // inserts it, otherwise it deletes it.
                            Cursor cursor = FavoriteVideoDbHelper.findVideo(sqLiteDatabase, videoItem.getVideoId());

                            if (cursor.getCount() < 1) {
                                String videoTitle = videoItem.getTitle();
                                String videoImageUrl = videoItem.getImageUrl();
                                String videoChannelId = videoItem.getChannelId();
                                FavoriteVideoDbHelper.insertVideo(
                                        sqLiteDatabase,
                                        videoTitle,
                                        videoItem.getVideoId(),
                                        videoItem.getPublishedDate(),
                                        videoChannelId,
                                        videoImageUrl,
                                        videoItem.getDescription()
                                );
                                btnAddFav.setImageResource(R.drawable.ic_fav);
                                // Updates the adapter's flag for this row so a rebound row keeps
                                // the filled icon.
                                adapter.getFavoriteFlags()[position] = true;
                            } else {
                                FavoriteVideoDbHelper.deleteVideo(sqLiteDatabase, videoItem.getVideoId());
                                btnAddFav.setImageResource(R.drawable.ic_no_fav);
                                // Clears the flag so a recycled row shows the empty icon.
                                adapter.getFavoriteFlags()[position] = false;
                            }
                            // Closed only on the normal path. An exception in insert or delete
                            // skips both closes.
                            cursor.close();
                            sqLiteDatabase.close();
                        }
                        break;
                    case R.id.btnVideoOptionsFav:
                        // Stored first, so the popup handler can find which video was chosen.
                        fragment.setSelectedPosition(position);

                        PopupMenu popup = new PopupMenu(view.getContext(), view);

                        popup.inflate(R.menu.menu_favorites_videos_list);
                        // The adapter's holder handles the menu. The chosen row comes from
                        // selectedPosition, not from the holder.
                        popup.setOnMenuItemClickListener(adapter.getHolder());
                        popup.show();

                        break;
                }
            }
        }));

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host without the interface makes attach fail with a RuntimeException.
        if (context instanceof OnVideoInteractionListener) {
            listener = (OnVideoInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnListFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Videos come only from the newInstance arguments; without them the fragment cannot
            // start.
            // Arguments restored from a parcel hold a plain Parcelable[], so the items are copied
            Parcelable[] models = getArguments().getParcelableArray("KEY_MODEL");
            // Copies into a ContentItem[]. A null array under "KEY_MODEL" throws when its length
            // is read.
            videos = Arrays.copyOf(models, models.length, ContentItem[].class);
        } else {
            throw new RuntimeException("You must to send a dummyModels ");
        }
        // The activity is used for the database helper and to start the player. It is set after
        // onAttach has run.
        this.activity = getActivity();
        this.fragment = this;
    }


    /**
     * Returns the same array the adapter and the click handler use, not a copy.
     */
    public ContentItem[] getVideos() {
        return videos;
    }

    /**
     * *Propiedades id√©ntificamos al item selecionado.
     */
    public int getSelectedPosition() {
        return selectedPosition;
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Releases the host reference when the fragment is detached.
        listener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment.
     */
    public interface OnVideoInteractionListener {

    }

}
