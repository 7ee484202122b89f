/*
 * Holds the eight text fields of one user message, set once by the constructor and never changed.
 * The only way out is toString, which turns them into a JSON object string that is used as the
 * request body. Any JSON failure gives null in place of a body.
 */
package com.software.dsp.youtuberearth.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Contact or error message sent from MessageFragment; toString gives the request body.
 */
public class Message {
    private String sourceId;
    private String name;
    private String email;
    private String issue;
    private String description;
    private String deviceId;
    private String token;
    private String version;

    public Message(String sourceId, String name, String email, String issue, String description,
                   String deviceId, String token, String version) {
        this.sourceId = sourceId;
        this.name = name;
        this.email = email;
        this.issue = issue;
        this.description = description;
        this.deviceId = deviceId;
        this.token = token;
        this.version = version;
    }

    @Override
    public String toString() {
        // Single-letter keys a to h, in constructor order; null fields are left out.
        JSONObject o = null;
        try {
            o = new JSONObject();
            o.put("a", this.sourceId);
            o.put("b", this.name);
            o.put("c", this.email);
            o.put("d", this.issue);
            o.put("e", this.description);
            o.put("f", this.deviceId);
            o.put("g", this.token);
            o.put("h", this.version);
        } catch (JSONException e) {
            // A null return reaches the caller as a missing body, so callers must cope with null.
            return null;
        }

        return (o != null ? o.toString() : null);
    }
}
