/*
 * Shows the channel tab: a RecyclerView backed by ChannelStatisticAdapter over the channels passed
 * in through the arguments bundle. onCreate unpacks the array and caches the activity and self,
 * which onCreateView then needs, so the lifecycle order is required. The anonymous
 * ChannelActionListener decides what each row click does: toggle a favorite in the local database,
 * open the options popup, or open ChannelDetailActivity. The options button records
 * selectedPosition, which the adapter's popup handler later reads to pick the channel.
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

import com.software.dsp.youtuberearth.ChannelDetailActivity;
import com.software.dsp.youtuberearth.R;
import com.software.dsp.youtuberearth.util.Utils;
import com.software.dsp.youtuberearth.cluster.ChannelItem;
import com.software.dsp.youtuberearth.database.FavoriteChannelDbHelper;

import java.util.Arrays;

public class ChannelStatisticFragment extends Fragment {


    /**
     * Activity cached in onCreate; used for the database helper and the detail intent.
     */
    private Activity activity;
    /**
     * Host cast to the marker interface in onAttach and cleared in onDetach.
     */
    private OnChannelInteractionListener listener;

    private ChannelStatisticFragment self;
    /**
     * Row whose options popup was opened last; starts at 0.
     */
    private int selectedPosition = 0;

    private ChannelItem[] channels;


    /**
     * Stores the channels under "KEY_MODEL", the key onCreate reads back.
     */
    public static ChannelStatisticFragment newInstance(ChannelItem[] channels) {
        ChannelStatisticFragment fragment = new ChannelStatisticFragment();
        Bundle args = new Bundle();
        args.putParcelableArray("KEY_MODEL", channels);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout root is itself the RecyclerView, hence the cast below.
        View view = inflater.inflate(R.layout.fragment_item_statistic_channel_list, container, false);
        Context context = view.getContext();
        // Set the adapter
        RecyclerView recyclerView = (RecyclerView) view;
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(new ChannelStatisticAdapter(self, channels,
                new ChannelActionListener() {
                    @Override
                    public void onItemAction(View view, final int position, final ChannelStatisticAdapter adapter) {
                        switch (view.getId()) {
                            case R.id.btnAddFavChannel:

                                // Resolves to the clicked button itself, since View.findViewById
                                // returns the view when its own id matches.
                                ImageButton favButton = (ImageButton) view.findViewById(R.id.btnAddFavChannel);

                                ChannelItem current = channels[position];
                                // Opens a fresh helper on each click; the toggle runs only if
                                // Utils.isBlank does not report the database blank.
                                FavoriteChannelDbHelper dbHelper = new FavoriteChannelDbHelper(activity, "FavoriteChannelC", null, 1);
                                SQLiteDatabase dbFavoriteChannel = dbHelper.getWritableDatabase();
                                if (!Utils.isBlank(dbFavoriteChannel)) {

                                    Cursor cursor = FavoriteChannelDbHelper.findChannel(dbFavoriteChannel, current.getChannelId());
                                    // Example: no row for the id gives count 0, so the channel is
                                    // inserted with its id, title and thumbnail URL, the icon
                                    // turns filled and the flag becomes true. Otherwise the
                                    // channel is deleted and both revert. Updating the adapter's
                                    // flag keeps the icon right after the row is recycled.
                                    if (cursor.getCount() < 1) {
                                        // there are no records
                                        FavoriteChannelDbHelper.insertChannel(dbFavoriteChannel, current.getChannelId(), current.getTitle(), current.getThumbnailUrl());
                                        favButton.setImageResource(R.drawable.ic_fav);
                                        adapter.getFavoriteFlags()[position] = true;
                                    } else {
                                        FavoriteChannelDbHelper.deleteChannel(dbFavoriteChannel, current.getChannelId());
                                        favButton.setImageResource(R.drawable.ic_no_fav);
                                        adapter.getFavoriteFlags()[position] = false;
                                    }
                                    cursor.close();
                                    dbFavoriteChannel.close();
                                }

                                break;
                            case R.id.btnChannelOptions:

                                // Must be set before the popup shows, because the menu handler
                                // finds the channel through this position.
                                self.setSelectedPosition(position);

                                PopupMenu popup = new PopupMenu(view.getContext(), view);
                                //INFLATING MENU XML ON POPUP
                                popup.inflate(R.menu.menu_favorites_channels_list);
                                // Any holder works here, because onMenuItemClick does not use its
                                // own row.
                                popup.setOnMenuItemClickListener(adapter.getLastHolder());
                                popup.show();
                                break;
                            case R.id.imageChannelView:
                            case R.id.channelTitle:
                                // The thumbnail and the title both open the detail screen.
                                openChannelDetail(channels[position].getChannelId());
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
        // The host must implement the empty marker interface, or attaching fails at once.
        if (context instanceof OnChannelInteractionListener) {
            listener = (OnChannelInteractionListener) context;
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
            channels = Arrays.copyOf(models, models.length, ChannelItem[].class);
        } else {
            throw new RuntimeException("You must to send a dummyModels ");
        }
        activity = getActivity();
        self = this;
    }

    /**
     * Starts ChannelDetailActivity with the id under the "channelId" extra and request code 0.
     */
    public void openChannelDetail(String channelId) {
        Intent intent = new Intent(activity, ChannelDetailActivity.class);
        intent.putExtra("channelId", channelId);
        startActivityForResult(intent, 0);
    }


    public ChannelItem[] getChannels() {
        return channels;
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
    public interface OnChannelInteractionListener {

    }


}
