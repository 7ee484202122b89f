/*
 * Builds the JSON payload for one map place: a channel's coordinates, title and thumbnail,
 * together with device, token, email, action and app version values. The constructor fills most
 * fields and the two setters add the video id and zoom. toString then writes every field that is
 * set into a JSON string under single-letter keys.
 */
package com.software.dsp.youtuberearth.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only channelId through appVersion are set by the constructor; videoId and zoom come from setters,
 * and region is never assigned here, so its key never appears.
 */
public class PlaceRecord {
    private String channelId;
    private Double latitude;
    private Double longitude;
    private String title;
    private String thumbnailUrl;
    private String region;
    private String deviceId;
    private String token;
    private String email;
    private String action;
    private String appVersion;
    private String videoId;
    private Integer zoom;

    public PlaceRecord(String channelId, Double latitude, Double longitude, String title, String thumbnailUrl, String deviceId,
                       String token, String email, String action, String appVersion) {
        this.channelId = channelId;
        this.latitude = latitude;
        this.longitude = longitude;
        this.title = title;
        this.thumbnailUrl = thumbnailUrl;
        this.deviceId = deviceId;
        this.token = token;
        this.email = email;
        this.action = action;
        this.appVersion = appVersion;
    }

    public void setVideoId(String videoId) {
        this.videoId = videoId;
    }

    public void setZoom(Integer zoom) {
        this.zoom = zoom;
    }

    @Override
    public String toString() {
        JSONObject o = null;
        // Keys run from "a" to "q" but skip f, h, n and o, so a reader must use this exact
        // mapping, and put drops null fields such as an unset videoId or zoom.
        try {
            o = new JSONObject();
            o.put("a", this.channelId);
            // Coordinates go in as Numbers, so a NaN or infinite Double makes put throw and
            // toString return null.
            o.put("b", this.latitude);
            o.put("c", this.longitude);
            o.put("d", this.title);
            o.put("e", this.thumbnailUrl);
            o.put("g", this.region);
            o.put("i", this.deviceId);
            o.put("j", this.token);
            o.put("k", this.email);
            o.put("l", this.action);
            o.put("m", this.appVersion);
            o.put("p", this.videoId);
            o.put("q", this.zoom);
        } catch (JSONException e) {
            return null;
        }

        return (o != null ? o.toString(): null);
    }
}
