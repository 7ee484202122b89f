/*
 * Holds one channel's map point and its display data, so the clustering utility can place it and
 * Android can pass it between screens as a Parcelable. The main constructor builds the LatLng
 * position from the two coordinates. The Parcel constructor restores the position as its own
 * stored value. Reading the id through getChannelId replaces every AppConstants.hashString in it
 * with the channel name and keeps the result, so later reads and parcels carry the replaced id.
 */
package com.software.dsp.youtuberearth.cluster;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;
import com.software.dsp.youtuberearth.util.AppConstants;
import com.software.dsp.youtuberearth.util.Utils;

/**
 * ClusterItem - Channel Item
 */
public class ChannelItem implements ClusterItem, Parcelable {

    /**
     * Set once per instance. NonHierarchicalClusterAlgorithm projects this value when the item is
     * added, so it decides where the item sits in the clusters.
     */
    private final LatLng position;
    private int rank;
    private double latitude;
    private double longitude;
    private String channelId;
    private String thumbnailUrl;
    private String title;
    private String channelName;

    public ChannelItem(int rank, double latitude, double longitude, String channelId, String thumbnailUrl, String title, String channelName) {
        this.rank = rank;
        this.latitude = latitude;
        this.longitude = longitude;
        this.channelId = channelId;
        this.thumbnailUrl = thumbnailUrl;
        this.title = title;
        this.channelName = channelName;
        this.position = new LatLng(latitude, longitude);
    }

    /**
     * Reads in exactly the order writeToParcel writes: an int, two doubles, four strings, then the
     * LatLng. Changing one side without the other shifts every later read.
     */
    protected ChannelItem(Parcel in) {
        rank = in.readInt();
        latitude = in.readDouble();
        longitude = in.readDouble();
        channelId = in.readString();
        thumbnailUrl = in.readString();
        title = in.readString();
        channelName = in.readString();
        position = in.readParcelable(LatLng.class.getClassLoader());
    }

    /**
     * Lets Android rebuild items from a Parcel, including whole arrays such as the one
     * FavoriteChannelsFragment stores in its arguments.
     */
    public static final Creator<ChannelItem> CREATOR = new Creator<ChannelItem>() {
        @Override
        public ChannelItem createFromParcel(Parcel in) {
            return new ChannelItem(in);
        }

        @Override
        public ChannelItem[] newArray(int size) {
            return new ChannelItem[size];
        }
    };

    @Override
    public LatLng getPosition() {
        return position;
    }

    /**
     * Stores the id exactly as given. The hashString replacement waits until the next getChannelId
     * call.
     */
    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    /**
     * Obtiene rank del canal
     */
    public int getRank() {
        return rank;
    }

    /**
     * Latitud del canal
     */
    public double getLatitude() {
        return latitude;
    }

    /**
     * Longitud del canal
     */
    public double getLongitude() {
        return longitude;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    public String getChannelId() {
        // Both values must be non-blank; each call replaces every hashString with channelName, taken
        // literally, and stores the result in the field.
        if (!Utils.isBlank(channelId) && !Utils.isBlank(this.channelName))
            channelId = channelId.replace(AppConstants.hashString, channelName);

        return channelId;
    }

    /**
     * Obtiene la url de thumbnail del canal
     */
    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    /**
     * Obtiene titulo del canal
     */
    public String getTitle() {
        return title;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The fields are written in the same order the Parcel constructor reads them.
        dest.writeInt(rank);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        // The id is written as it is currently stored. It carries the channel name only if
        // getChannelId has already run on this instance.
        dest.writeString(channelId);
        dest.writeString(thumbnailUrl);
        dest.writeString(title);
        dest.writeString(channelName);
        // The position goes last, after channelName, to match the final read in the Parcel
        // constructor.
        dest.writeParcelable(position, flags);
    }
}
