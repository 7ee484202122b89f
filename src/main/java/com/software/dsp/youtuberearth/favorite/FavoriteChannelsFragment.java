/*
 * Shows the favourite channels passed in through the fragment arguments and handles every row
 * click for FavoriteChannelAdapter. A tap on the title or image opens the channel detail screen.
 * The options button stores the row position and shows a popup handled by the adapter's latest
 * view holder. The favourite button adds the channel to the local SQLite table or removes it, and
 * updates both the icon and the adapter's flag. The host must implement
 * OnChannelInteractionListener, and the arguments must be present, or startup throws.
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

import com.software.dsp.youtuberearth.ChannelDetailActivity;
import com.software.dsp.youtuberearth.R;
import com.software.dsp.youtuberearth.util.Utils;
import com.software.dsp.youtuberearth.cluster.ChannelItem;
import com.software.dsp.youtuberearth.database.FavoriteChannelDbHelper;

import java.util.Arrays;

/**
 * A fragment representing a list of Items.
 * <p/>
 * Activities containing this fragment MUST implement the {@link OnChannelInteractionListener}
 * interface.
 */
public class FavoriteChannelsFragment extends Fragment {
    /**
     * Rebuilt from the arguments in onCreate and shared with the adapter, which reads it through
     * getChannels().
     */
    private ChannelItem[] channels;
    private Activity activity;
    /**
     * Self reference for use inside the anonymous listener.
     */
    private FavoriteChannelsFragment fragment;
    private OnChannelInteractionListener listener;
    /**
     * Set when the options button is tapped and read by the adapter's popup handler. It keeps the
     * last value until another row's options button is tapped.
     */
    private int selectedPosition = 0;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public FavoriteChannelsFragment() {
    }

    /**
     * The array is stored under "KEY_MODEL", the same key onCreate reads, so it survives the
     * fragment being recreated.
     */
    public static FavoriteChannelsFragment newInstance(ChannelItem[] channels) {
        FavoriteChannelsFragment fragment = new FavoriteChannelsFragment();
        Bundle args = new Bundle();
        args.putParcelableArray("KEY_MODEL", channels);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_item_favorite_channel_list, container, false);

        Context context = view.getContext();
        RecyclerView recyclerView = (RecyclerView) view;
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        // The fragment and channels fields are set in onCreate(), so that must run before this view is
        // created.
        recyclerView.setAdapter(new FavoriteChannelAdapter(fragment, channels, new OnFavoriteOptionListener() {
            @Override
            public void onFavoriteOptionSelected(View view, int position, FavoriteChannelAdapter favoriteChannelAdapter) {
                ChannelItem channelItem;
                // The view is whichever child the holder received the click on.
                switch (view.getId()) {
                    case R.id.channelTitle:
                    case R.id.imageChannelView:
                        openChannelDetail(channels[position].getChannelId());
                        break;
                    case R.id.btnChannelOptions:
                        // Stored before the popup shows, because the menu handler reads the
                        // channel through this position.
                        fragment.setSelectedPosition(position);

                        PopupMenu popup = new PopupMenu(view.getContext(), view);

                        popup.inflate(R.menu.menu_favorites_channels_list);
                        // Any holder works as the handler, since it reads the row from
                        // getSelectedPosition.
                        popup.setOnMenuItemClickListener(favoriteChannelAdapter.getLastHolder());
                        popup.show();
                        break;
                    case R.id.btnAddFavChannel:
                        // The clicked view is this button, and findViewById on a view returns the
                        // view itself when its id matches.
                        ImageButton btnAddFav = (ImageButton) view.findViewById(R.id.btnAddFavChannel);
                        channelItem = channels[position];
                        // A new helper and database connection are opened on every tap and closed
                        // below.
                        FavoriteChannelDbHelper favoriteChannelDbHelper =
                                new FavoriteChannelDbHelper(activity, "FavoriteChannelC", null, 1);
                        SQLiteDatabase sqLiteDatabase = favoriteChannelDbHelper.getWritableDatabase();
                        if (!Utils.isBlank(sqLiteDatabase)) {
                            Cursor cursor = FavoriteChannelDbHelper.findChannel(sqLiteDatabase, channelItem.getChannelId());

                            // No stored row for this channel id means the tap adds it. An existing
                            // row means the tap removes it, so repeated taps toggle.
                            if (cursor.getCount() < 1) {
                                FavoriteChannelDbHelper.insertChannel(
                                        sqLiteDatabase,
                                        channelItem.getChannelId(),
                                        channelItem.getTitle(),
                                        channelItem.getThumbnailUrl()
                                );
                                btnAddFav.setImageResource(R.drawable.ic_fav);
                                // Keeps the adapter's flag in step so a rebound row shows the same
                                // icon.
                                favoriteChannelAdapter.getFavorites()[position] = true;
                            } else {
                                FavoriteChannelDbHelper.deleteChannel(sqLiteDatabase, channelItem.getChannelId());
                                btnAddFav.setImageResource(R.drawable.ic_no_fav);
                                favoriteChannelAdapter.getFavorites()[position] = false;
                            }
                            // Only the cursor and database are closed. If insert or delete throws,
                            // neither is closed.
                            cursor.close();
                            sqLiteDatabase.close();
                        }
                        break;
                }
            }
        }));

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a host without the interface fails at once with a RuntimeException.
        if (context instanceof OnChannelInteractionListener) {
            listener = (OnChannelInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnListFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // The channel array comes only from the arguments set by newInstance; without them the
            // fragment cannot start.
            // Arguments restored from a parcel hold a plain Parcelable[], so the items are copied
            Parcelable[] models = getArguments().getParcelableArray("KEY_MODEL");
            // A null array under "KEY_MODEL" would throw here, since its length is read.
            channels = Arrays.copyOf(models, models.length, ChannelItem[].class);
        } else {
            throw new RuntimeException("You must to send a dummyModels ");
        }
        // Keeps the host activity for the database helper and the detail intent. It is taken in
        // onCreate, after onAttach.
        this.activity = getActivity();
        this.fragment = this;
    }

    /**
     * Starts ChannelDetailActivity with the given id under the "channelId" extra, using request
     * code 0.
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
        // Drops the host reference when the fragment leaves its activity.
        listener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment.
     */
    public interface OnChannelInteractionListener {

    }

}
