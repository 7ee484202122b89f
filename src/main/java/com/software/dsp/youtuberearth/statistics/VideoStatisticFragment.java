/*
 * Shows the video tab: a RecyclerView backed by VideoStatisticAdapter over the videos unpacked
 * from the arguments bundle in onCreate. onCreate must run before onCreateView, because the
 * adapter and the click handler use the activity and self fields it caches. The anonymous
 * VideoActionListener routes row clicks. The favorite button toggles the video in the local
 * favorites database and in the adapter's flags. The options button stores selectedPosition and
 * opens a popup that the adapter handles, and the thumbnail, title or date start playback.
 */
package com.software.dsp.youtuberearth.statistics;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.PopupMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.google.android.youtube.player.YouTubeStandalonePlayer;
import com.software.dsp.youtuberearth.R;
import com.software.dsp.youtuberearth.util.AppConstants;
import com.software.dsp.youtuberearth.util.ChannelSubmitter;
import com.software.dsp.youtuberearth.util.Utils;
import com.software.dsp.youtuberearth.model.ContentItem;
import com.software.dsp.youtuberearth.database.FavoriteVideoDbHelper;

import java.util.Arrays;

public class VideoStatisticFragment extends Fragment {



    /**
     * Videos in row order; click handlers index it by adapter position.
     */
    private ContentItem[] videos;

    /**
     * Cached in onCreate; used for the database helper and for starting playback.
     */
    private Activity activity;

    /**
     * Same object as this; set in onCreate and used inside the anonymous listener.
     */
    private VideoStatisticFragment self;

    /**
     * Row whose options popup was opened last, read by the adapter's menu handler; starts at 0.
     */
    private int selectedPosition = 0;

    /**
     * Host cast to the marker interface in onAttach and cleared in onDetach.
     */
    private OnVideoInteractionListener listener;

    /**
     * The array is stored under "KEY_MODEL", which the create callback reads back.
     */
    public static VideoStatisticFragment newInstance(ContentItem[] videos) {
        VideoStatisticFragment fragment = new VideoStatisticFragment();
        Bundle args = new Bundle();
        args.putParcelableArray("KEY_MODEL", videos);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root view is the RecyclerView itself, hence the cast.
        View view = inflater.inflate(R.layout.fragment_item_statistic_video_list, container, false);
        Context context = view.getContext();
        // Set the adapter
        RecyclerView recyclerView = (RecyclerView) view;
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(new VideoStatisticAdapter(self, videos,
                new VideoActionListener() {

                    @Override
                    public void onItemAction(View view, final int position, final VideoStatisticAdapter adapter) {
                        switch (view.getId()) {
                            case R.id.btnAddFavVideo:

                                // Resolves to the clicked button itself, since View.findViewById
                                // returns the view when its own id matches.
                                ImageButton favButton = (ImageButton) view.findViewById(R.id.btnAddFavVideo);


                                ContentItem current = videos[position];
                                // Opens a fresh helper on each click; the toggle runs only if
                                // Utils.isBlank does not report the database blank.
                                FavoriteVideoDbHelper dbHelper = new FavoriteVideoDbHelper(activity, "FavoriteVideoC", null, 1);
                                SQLiteDatabase dbFavoriteVideo = dbHelper.getWritableDatabase();
                                if (!Utils.isBlank(dbFavoriteVideo)) {
                                    // Favorites are keyed by the item's video id; the same key is
                                    // used for delete and for the adapter's initial flags.
                                    Cursor cursor = FavoriteVideoDbHelper.findVideo(dbFavoriteVideo, current.getVideoId());
                                    // Count 0 means the video is not yet a favorite, so it is
                                    // inserted and the icon and flag are set; otherwise it is
                                    // deleted and both are cleared. Example: a first tap on an
                                    // unsaved video stores it and shows ic_fav, and a second tap
                                    // removes it and shows ic_no_fav.
                                    if (cursor.getCount() < 1) {
                                        /**
                                         * there are no records
                                         */
                                        String title = current.getTitle();
                                        String videoId = current.getVideoId();
                                        String publishedDate = current.getPublishedDate();
                                        String channelId = current.getChannelId();
                                        String imageUrl = current.getImageUrl();
                                        // The description field is stored as the thumbnail URL,
                                        // the same field bindVideo loads as the image.
                                        String thumbnailUrl = current.getDescription();

                                        FavoriteVideoDbHelper.insertVideo(dbFavoriteVideo, title, videoId, publishedDate, channelId, imageUrl, thumbnailUrl);
                                        favButton.setImageResource(R.drawable.ic_fav);
                                        // Writing the adapter's flag keeps the icon right when the
                                        // row is rebound after scrolling.
                                        adapter.getFavoriteFlags()[position] = true;
                                    } else {
                                        FavoriteVideoDbHelper.deleteVideo(dbFavoriteVideo, current.getVideoId());
                                        favButton.setImageResource(R.drawable.ic_no_fav);
                                        adapter.getFavoriteFlags()[position] = false;
                                    }
                                    // The cursor and the database are closed on both branches
                                    // before leaving.
                                    cursor.close();
                                    dbFavoriteVideo.close();
                                }

                                break;
                            case R.id.btnVideoOptions:
                                // Set before the popup opens, so its menu handler reads this row's
                                // video.
                                self.setSelectedPosition(position);

                                PopupMenu popup = new PopupMenu(view.getContext(), view);
                                //INFLATING MENU XML ON POPUP
                                popup.inflate(R.menu.menu_favorites_videos_list);
                                // Any holder serves, because the handler works from
                                // selectedPosition.
                                popup.setOnMenuItemClickListener(adapter.getLastHolder());
                                popup.show();
                                break;
                            case R.id.imageVideo:
                            case R.id.titleVideo:
                            case R.id.dateVideo:


                                // Built from the clicked video's fields before playback; no
                                // reference to it is kept.
                                new ChannelSubmitter(videos[position].getChannelId(), videos[position].getVideoId(), videos[position].getPublishedDate(),
                                        videos[position].getDescription(), videos[position].getTitle());

                                // Playback uses the item's video id as the video key, with start
                                // time 0.
                                Intent videoIntent = YouTubeStandalonePlayer.createVideoIntent(activity, AppConstants.youtubeApiKey, videos[position].getVideoId(), 0, true, false);
                                activity.startActivity(videoIntent);

                                break;
                            default:
                                break;
                        }

                    }
                }));
        return view;
    }

    /**
     * Attach to parent activity
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching fails at once unless the host implements the empty marker interface.
        if (context instanceof OnVideoInteractionListener) {
            listener = (OnVideoInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString() +
                    " must implement OnListFragmentInteractionListener");
        }
    }


    /**
     * Define primary data
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Arguments restored from a parcel hold a plain Parcelable[], so the items are copied
            Parcelable[] models = getArguments().getParcelableArray("KEY_MODEL");
            videos = Arrays.copyOf(models, models.length, ContentItem[].class);
        } else {
            throw new RuntimeException("You must to send a dummyModels ");
        }
        activity = getActivity();
        self = this;
    }

    /**
     * Returns the fragment's array itself; the adapter's menu handler indexes it with
     * selectedPosition.
     */
    public ContentItem[] getVideos() {
        return videos;
    }

    /**
     * Selected Position
     */
    public int getSelectedPosition() {
        return selectedPosition;
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    /**
     * Detach from activity
     */
    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }


    /**
     * Declares no methods; implementing it only satisfies the check in onAttach.
     */
    public interface OnVideoInteractionListener {



        }

}
