// Stand-in data for the app's backend and the YouTube Data API: the channels, their places and
// videos, read from seed.json on the class path.
package stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Reads seed.json from the class path on each load call and turns it into unmodifiable channel and
 * video lists plus the one API key. A missing file, malformed JSON or a missing required field
 * each end up as an IllegalStateException. Lookups by id scan the lists in file order and give
 * null when nothing matches, so with duplicate ids the first one wins. absolute joins a relative
 * thumbnail path onto a server base.
 */
public class Seed {

    public static class Channel {
        public final String id;
        public final String title;
        public final String name;
        public final String description;
        public final String publishedAt;
        // Relative to the YouTube stand-in's base, e.g. "thumb/UC....png"
        public final String thumbnail;
        public final long subscribers;
        public final long views;
        public final long comments;
        public final boolean hiddenSubscribers;
        // False for a channel the backend still lists but YouTube no longer has
        public final boolean onYouTube;
        // Null when the channel is not placed on the map
        public final Double lat;
        public final Double lng;
        public final String owner;

        Channel(JSONObject o) throws JSONException {
            id = o.getString("id");
            title = o.getString("title");
            name = o.optString("name", "");
            description = o.optString("description", "");
            publishedAt = o.getString("publishedAt");
            thumbnail = o.getString("thumbnail");
            subscribers = o.optLong("subscribers", 0);
            views = o.optLong("views", 0);
            comments = o.optLong("comments", 0);
            hiddenSubscribers = o.optBoolean("hiddenSubscribers", false);
            onYouTube = o.optBoolean("onYouTube", true);
            JSONObject place = o.optJSONObject("place");
            lat = place != null ? place.getDouble("lat") : null;
            lng = place != null ? place.getDouble("lng") : null;
            owner = o.has("owner") ? o.getString("owner") : null;
        }
    }

    public static class Video {
        public final String id;
        public final String channelId;
        public final String title;
        public final String description;
        public final String publishedAt;
        public final String thumbnail;

        Video(JSONObject o) throws JSONException {
            id = o.getString("id");
            channelId = o.getString("channelId");
            title = o.getString("title");
            description = o.optString("description", "");
            publishedAt = o.getString("publishedAt");
            thumbnail = o.getString("thumbnail");
        }
    }

    // The one key the YouTube stand-in accepts; the backend hands it out in its config answer
    public final String youtubeApiKey;
    public final List<Channel> channels;
    public final List<Video> videos;

    private Seed(JSONObject o) throws JSONException {
        youtubeApiKey = o.getString("youtubeApiKey");
        List<Channel> cs = new ArrayList<>();
        JSONArray ca = o.getJSONArray("channels");
        for (int i = 0; i < ca.length(); i++) {
            cs.add(new Channel(ca.getJSONObject(i)));
        }
        List<Video> vs = new ArrayList<>();
        JSONArray va = o.getJSONArray("videos");
        for (int i = 0; i < va.length(); i++) {
            vs.add(new Video(va.getJSONObject(i)));
        }
        channels = Collections.unmodifiableList(cs);
        videos = Collections.unmodifiableList(vs);
    }

    public static Seed load() {
        try (InputStream in = Seed.class.getResourceAsStream("/seed.json")) {
            if (in == null) {
                throw new IllegalStateException("seed.json is not on the class path");
            }
            return new Seed(new JSONObject(new String(readAll(in), StandardCharsets.UTF_8)));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (JSONException e) {
            throw new IllegalStateException("seed.json: " + e.getMessage(), e);
        }
    }

    public Channel channel(String id) {
        for (Channel c : channels) {
            if (c.id.equals(id)) {
                return c;
            }
        }
        return null;
    }

    public Video video(String id) {
        for (Video v : videos) {
            if (v.id.equals(id)) {
                return v;
            }
        }
        return null;
    }

    public List<Video> videosOf(String channelId) {
        List<Video> result = new ArrayList<>();
        for (Video v : videos) {
            if (v.channelId.equals(channelId)) {
                result.add(v);
            }
        }
        return result;
    }

    // A seed path made absolute on the given base ("http://host:port/"); absolute URLs stay as they are
    static String absolute(String base, String path) {
        if (path == null || path.isEmpty() || path.contains("://")) {
            return path;
        }
        return base + (path.startsWith("/") ? path.substring(1) : path);
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
