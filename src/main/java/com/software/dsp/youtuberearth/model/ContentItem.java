/*
 * Holds one video entry's metadata in two forms: an Android Parcelable that carries six fields
 * between components, and a compact JSON string from toString that carries all ten. The forms
 * differ, because deviceId, token, extra and appVersion exist only in the JSON form and are lost
 * on a Parcel round trip. Both public constructors leave those four fields null.
 */
package com.software.dsp.youtuberearth.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class ContentItem implements Parcelable {
    private String title;
    private String videoId;
    private String publishedDate;
    private String description;
    private String imageUrl;
    private String channelId;
    private String deviceId;
    private String token;
    private String extra;
    private String appVersion;


    /**
     * Fields are read in the same order writeToParcel writes them; reordering either side shifts
     * every value. Only these six fields travel through a Parcel, so deviceId, token, extra and
     * appVersion come back null.
     */
    protected ContentItem(Parcel in) {
        title = in.readString();
        videoId = in.readString();
        publishedDate = in.readString();
        description = in.readString();
        imageUrl = in.readString();
        channelId = in.readString();
    }

    /**
     * Android finds this public static field by name when unparcelling, so it must keep this name
     * and build objects through the Parcel constructor.
     */
    public static final Creator<ContentItem> CREATOR = new Creator<ContentItem>() {
        @Override
        public ContentItem createFromParcel(Parcel in) {
            return new ContentItem(in);
        }

        @Override
        public ContentItem[] newArray(int size) {
            // Only allocates the array; every slot stays null until the framework fills it.
            return new ContentItem[size];
        }
    };

    public ContentItem() {}

    /**
     * Fills exactly the six fields that a Parcel also carries.
     */
    public ContentItem(final String title, final String videoId, final String publishedDate, final String description, final String imageUrl, final String channelId) {
        this.title = title;
        this.videoId = videoId;
        this.publishedDate = publishedDate;
        this.description = description;
        this.imageUrl = imageUrl;
        this.channelId = channelId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getVideoId() {
        return videoId;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getPublishedDate() {
        return publishedDate;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getDescription() {
        return description;
    }

    public void setToken(String token) {
        this.token = token;
    }

    @Override
    public int describeContents() {
        // Returning 0 means the Parcel holds no file descriptors, which fits because only strings
        // are written.
        return 0;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public String getChannelId() {
        return channelId;
    }

    @Override
    public String toString() {
        // Serialises all ten fields under single-letter keys, so a reader must use the same letter
        // mapping, for example "a" for videoId and "b" for title.
        JSONObject o = null;
        // JSONObject.put with a null value removes the key instead of storing null, so unset
        // fields, such as deviceId on a parcelled copy, are missing from the output.
        try {
                    o = new JSONObject();
                    o.put("a", this.videoId);
                    o.put("b", this.title);
                    o.put("c", this.publishedDate);
                    o.put("d", this.description);
                    o.put("e", this.channelId);
                    o.put("f", this.imageUrl);
                    o.put("g", this.deviceId);
                    o.put("h", this.token);
                    o.put("i", this.extra);
                    o.put("j", this.appVersion);
        } catch (JSONException e) {
            // A failed put gives null rather than a partial object, so callers must handle a null
            // string.
            return null;
        }

         return (o != null ? o.toString():null);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Adding a field means writing it here and reading it in the Parcel constructor at the
        // same position.
        dest.writeString(title);
        dest.writeString(videoId);
        dest.writeString(publishedDate);
        dest.writeString(description);
        dest.writeString(imageUrl);
        dest.writeString(channelId);
    }

}
