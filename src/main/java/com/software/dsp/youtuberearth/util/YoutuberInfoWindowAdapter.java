package com.software.dsp.youtuberearth.util;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.software.dsp.youtuberearth.ChannelDetailActivity;
import com.software.dsp.youtuberearth.R;
import com.software.dsp.youtuberearth.cluster.ChannelItem;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Info window of a channel marker: the channel selected by the last marker tap (selectedItems),
 * with its title and thumbnail. A tap on the window opens the channel detail.
 */
public class YoutuberInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

    private final Fragment fragment;
    // Keyed by channel rank: true once the window was shown again with the loaded thumbnail
    private final HashMap<Integer, Boolean> channelVisibility;
    private final ArrayList<ChannelItem> selectedItems;

    public YoutuberInfoWindowAdapter(GoogleMap map, Fragment fragment,
                                     HashMap<Integer, Boolean> channelVisibility,
                                     ArrayList<ChannelItem> selectedItems) {
        this.fragment = fragment;
        this.channelVisibility = channelVisibility;
        this.selectedItems = selectedItems;
        map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {
                if (selectedItems.isEmpty() || YoutuberInfoWindowAdapter.this.fragment.getActivity() == null) {
                    return;
                }
                Intent intent = new Intent(YoutuberInfoWindowAdapter.this.fragment.getActivity(), ChannelDetailActivity.class);
                intent.putExtra("channelId", selectedItems.get(0).getChannelId());
                YoutuberInfoWindowAdapter.this.fragment.getActivity().startActivity(intent);
            }
        });
    }

    @Override
    public View getInfoWindow(final Marker marker) {
        // No selected channel (e.g. not a channel marker): the map's default window is used.
        if (selectedItems.isEmpty() || fragment.getContext() == null) {
            return null;
        }
        final ChannelItem channel = selectedItems.get(0);
        View view = LayoutInflater.from(fragment.getContext()).inflate(R.layout.marker_info_window, null);
        TextView titleView = (TextView) view.findViewById(R.id.info_window_title);
        ImageView imageView = (ImageView) view.findViewById(R.id.info_window_image);
        titleView.setText(channel.getTitle());
        if (!Utils.isBlank(channel.getThumbnailUrl())) {
            Picasso.with(fragment.getContext()).load(channel.getThumbnailUrl()).into(imageView, new Callback() {
                @Override
                public void onSuccess() {
                    // The window is drawn once, so it is shown again the first time the image
                    // arrives for this channel.
                    if (!Boolean.TRUE.equals(channelVisibility.get(channel.getRank()))) {
                        channelVisibility.put(channel.getRank(), true);
                        marker.showInfoWindow();
                    }
                }

                @Override
                public void onError() {
                }
            });
        }
        return view;
    }

    @Override
    public View getInfoContents(Marker marker) {
        return null;
    }
}
