package com.software.dsp.youtuberearth.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only name through tag are set by the constructor; note and rating come from setters, and region
 * is never assigned here, so its key never appears.
 */
public class PlaceRecord {
    private String name;
    private Double latitude;
    private Double longitude;
    private String city;
    private String country;
    private String region;
    private String street;
    private String zipCode;
    private String imageUrl;
    private String link;
    private String tag;
    private String note;
    private Integer rating;

    public PlaceRecord(String name, Double latitude, Double longitude, String city, String country, String street,
                       String zipCode, String imageUrl, String link, String tag) {
        this.name = name;
        this.latitude = latitude;
        this.longitude = longitude;
        this.city = city;
        this.country = country;
        this.street = street;
        this.zipCode = zipCode;
        this.imageUrl = imageUrl;
        this.link = link;
        this.tag = tag;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setRating(Integer rating) {
        this.rating = rating;
    }

    @Override
    public String toString() {
        // Keys are single letters with gaps (no f, h, n or o), so readers depend on this exact
        // mapping.
        JSONObject o = null;
        try {
            o = new JSONObject();
            o.put("a", this.name);
            // Coordinates are boxed Doubles; a null one drops its key, and org.json rejects NaN or
            // infinite values, which makes toString return null.
            o.put("b", this.latitude);
            o.put("c", this.longitude);
            o.put("d", this.city);
            o.put("e", this.country);
            o.put("g", this.region);
            o.put("i", this.street);
            o.put("j", this.zipCode);
            o.put("k", this.imageUrl);
            o.put("l", this.link);
            o.put("m", this.tag);
            o.put("p", this.note);
            o.put("q", this.rating);
        } catch (JSONException e) {
            return null;
        }

        return (o != null ? o.toString(): null);
    }
}
