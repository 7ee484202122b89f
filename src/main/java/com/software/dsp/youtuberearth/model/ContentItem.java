package com.software.dsp.youtuberearth.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class ContentItem implements Parcelable {
    private String title;
    private String url;
    private String author;
    private String description;
    private String imageUrl;
    private String category;
    private String subtitle;
    private String tag;
    private String extra;
    private String note;


    /**
     * Fields are read in the same order writeToParcel writes them; reordering either side shifts
     * every value. Only these six fields travel through a Parcel, so subtitle, tag, extra and note
     * come back null.
     */
    protected ContentItem(Parcel in) {
        title = in.readString();
        url = in.readString();
        author = in.readString();
        description = in.readString();
        imageUrl = in.readString();
        category = in.readString();
    }

    /**
     * Required by Parcelable; the system calls it to rebuild items and arrays of items.
     */
    public static final Creator<ContentItem> CREATOR = new Creator<ContentItem>() {
        @Override
        public ContentItem createFromParcel(Parcel in) {
            return new ContentItem(in);
        }

        @Override
        public ContentItem[] newArray(int size) {
            return new ContentItem[size];
        }
    };

    public ContentItem() {}

    public ContentItem(final String title, final String url, final String author, final String description, final String imageUrl, final String category) {
        this.title = title;
        this.url = url;
        this.author = author;
        this.description = description;
        this.imageUrl = imageUrl;
        this.category = category;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUrl() {
        return url;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getAuthor() {
        return author;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getDescription() {
        return description;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getCategory() {
        return category;
    }

    @Override
    public String toString() {
        // Serialises all ten fields under single-letter keys, so a reader must use the same letter
        // mapping, for example "a" for url and "b" for title.
        JSONObject o = null;
        try {
                    o = new JSONObject();
                    // With org.json, putting a null value removes the key, so unset fields are
                    // absent from the output rather than written as null.
                    o.put("a", this.url);
                    o.put("b", this.title);
                    o.put("c", this.author);
                    o.put("d", this.description);
                    o.put("e", this.category);
                    o.put("f", this.imageUrl);
                    o.put("g", this.subtitle);
                    o.put("h", this.tag);
                    o.put("i", this.extra);
                    o.put("j", this.note);
        } catch (JSONException e) {
            return null;
        }

         return (o != null ? o.toString():null);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order must match the Parcel constructor's read order exactly.
        dest.writeString(title);
        dest.writeString(url);
        dest.writeString(author);
        dest.writeString(description);
        dest.writeString(imageUrl);
        dest.writeString(category);
    }

}
