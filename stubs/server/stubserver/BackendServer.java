// Stand-in for the app's own backend: config and token, channels near a place, title search,
// rankings from the click records it receives, channel management per owner e-mail, messages.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.Normalizer;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class BackendServer {

    // Trending counts the records of this last period; most viewed counts all of them
    public static final Duration TRENDING_PERIOD = Duration.ofDays(7);
    private static final int MAX_LIST = 50;
    private static final double EARTH_RADIUS_KM = 6371.0;

    // A channel as the backend lists it
    private static class Placed {
        final String id;
        String title;
        String thumbnail;
        String name;
        double lat;
        double lng;
        String owner;

        Placed(String id, String title, String thumbnail, String name, double lat, double lng, String owner) {
            this.id = id;
            this.title = title;
            this.thumbnail = thumbnail;
            this.name = name;
            this.lat = lat;
            this.lng = lng;
            this.owner = owner;
        }
    }

    private static class Record {
        final String path;
        final JSONObject body;
        final Instant time;
        final boolean accepted;

        Record(String path, JSONObject body, Instant time, boolean accepted) {
            this.path = path;
            this.body = body;
            this.time = time;
            this.accepted = accepted;
        }
    }

    private final Seed seed;
    private final String mediaUrl;
    private final HttpServer server;
    private final String baseUrl;
    private final SecureRandom random = new SecureRandom();
    private final Set<String> tokens = new HashSet<>();
    private String lastToken;
    // Insertion order is the listing order: seed channels first, then added ones
    private final Map<String, Placed> channels = new LinkedHashMap<>();
    private final List<Record> records = new ArrayList<>();
    private final List<String> paths = new ArrayList<>();
    private final List<JSONObject> messages = new ArrayList<>();
    private volatile Clock clock = Clock.systemUTC();

    private BackendServer(Seed seed, String mediaUrl) {
        this.seed = seed;
        this.mediaUrl = mediaUrl;
        for (Seed.Channel c : seed.channels) {
            if (c.lat != null && c.lng != null) {
                channels.put(c.id, new Placed(c.id, c.title, Seed.absolute(mediaUrl, c.thumbnail), c.name,
                        c.lat, c.lng, c.owner));
            }
        }
        server = Http.create();
        server.createContext("/", this::handle);
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    // mediaUrl: the base the seed's relative thumbnail paths are answered on (the YouTube stand-in's)
    public static BackendServer start(Seed seed, String mediaUrl) {
        BackendServer s = new BackendServer(seed, mediaUrl);
        s.server.start();
        return s;
    }

    public void stop() {
        Http.stop(server);
    }

    // "http://127.0.0.1:PORT/", also answered as config c
    public String baseUrl() {
        return baseUrl;
    }

    // The most recent token issued by token/get, or null
    public synchronized String lastToken() {
        return lastToken;
    }

    // Bodies of the requests received on a path ending in "/" + action (e.g. "channelClick",
    // "api/manageChannel"), in order, whether the token was accepted or not
    public synchronized List<JSONObject> records(String action) {
        List<JSONObject> result = new ArrayList<>();
        for (Record r : records) {
            if (r.path.endsWith("/" + action)) {
                result.add(r.body);
            }
        }
        return result;
    }

    // Path of every request received, known or not, in order
    public synchronized List<String> paths() {
        return new ArrayList<>(paths);
    }

    // Messages stored by newMessage (accepted token only)
    public synchronized List<JSONObject> messages() {
        return new ArrayList<>(messages);
    }

    // {lat, lng} of a listed channel, or null
    public synchronized double[] place(String channelId) {
        Placed p = channels.get(channelId);
        return p == null ? null : new double[]{p.lat, p.lng};
    }

    // Owner e-mail of a listed channel, or null
    public synchronized String owner(String channelId) {
        Placed p = channels.get(channelId);
        return p == null ? null : p.owner;
    }

    // Time source of the records (trending counts the last TRENDING_PERIOD of it)
    public void setClock(Clock clock) {
        this.clock = clock;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String text = Http.body(exchange);
        JSONObject body;
        try {
            body = new JSONObject(text);
        } catch (JSONException e) {
            body = new JSONObject();
        }
        try {
            Object answer;
            synchronized (this) {
                paths.add(path);
                String tokenKey = tokenKey(path);
                if (tokenKey == null) {
                    answer = null;
                } else if (!"POST".equals(exchange.getRequestMethod())) {
                    answer = Integer.valueOf(405);
                } else if ("/token/get".equals(path)) {
                    records.add(new Record(path, body, clock.instant(), true));
                    answer = config();
                } else {
                    boolean accepted = tokens.contains(body.optString(tokenKey, ""));
                    records.add(new Record(path, body, clock.instant(), accepted));
                    if (!accepted) {
                        JSONObject error = new JSONObject().put("g", "error");
                        answer = returnsArray(path) ? new JSONArray().put(error) : error;
                    } else {
                        answer = answer(path, body);
                    }
                }
            }
            if (answer == null) {
                Http.send(exchange, 404, "text/plain", "Not Found".getBytes(StandardCharsets.UTF_8));
            } else if (answer instanceof Integer) {
                Http.send(exchange, (Integer) answer, "text/plain", new byte[0]);
            } else {
                Http.sendJson(exchange, 200, answer);
            }
        } catch (JSONException e) {
            Http.send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    // Body key holding the token for each known path (PlaceRecord j, ContentItem h, Message g);
    // "" for the config, which issues it; null for an unknown path
    private static String tokenKey(String path) {
        switch (path) {
            case "/token/get":
                return "";
            case "/channels/getYoutubers":
            case "/channels/searchYoutubers":
            case "/channels/trendingYoutubers":
            case "/channels/youtubersMostViewed":
            case "/channels/channelClick":
            case "/channels/channelYoutubeClick":
            case "/channels/manageChannel":
            case "/api/manageChannel":
            case "/api/channelsUser":
                return "j";
            case "/videos/trendingVideos":
            case "/videos/videosMostViewed":
            case "/videos/videoClick":
                return "h";
            case "/messages/newMessage":
                return "g";
            default:
                return null;
        }
    }

    private static boolean returnsArray(String path) {
        return !(path.endsWith("/channelClick") || path.endsWith("/channelYoutubeClick")
                || path.endsWith("/videoClick") || path.endsWith("/manageChannel")
                || path.endsWith("/newMessage"));
    }

    private JSONObject config() throws JSONException {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        StringBuilder token = new StringBuilder();
        for (byte b : bytes) {
            token.append(String.format("%02x", b));
        }
        lastToken = token.toString();
        tokens.add(lastToken);
        return new JSONObject()
                .put("a", lastToken)
                .put("b", seed.youtubeApiKey)
                .put("c", baseUrl)
                .put("d", "channels/")
                .put("e", "videos/")
                .put("i", "messages/");
    }

    private Object answer(String path, JSONObject body) throws JSONException {
        String action = path.substring(path.lastIndexOf('/') + 1);
        switch (action) {
            case "getYoutubers":
                return near(body);
            case "searchYoutubers":
                return search(body.optString("d", ""));
            case "trendingYoutubers":
                return rankedChannels(clock.instant().minus(TRENDING_PERIOD));
            case "youtubersMostViewed":
                return rankedChannels(Instant.MIN);
            case "trendingVideos":
                return rankedVideos(clock.instant().minus(TRENDING_PERIOD));
            case "videosMostViewed":
                return rankedVideos(Instant.MIN);
            case "channelsUser":
                return ofOwner(body.optString("k", ""));
            case "manageChannel":
                return manage(body);
            case "newMessage":
                messages.add(body);
                return new JSONObject().put("g", "ok");
            default:
                // channelClick, channelYoutubeClick, videoClick: the record is all they do
                return new JSONObject().put("g", "ok");
        }
    }

    private static JSONObject item(Placed p) throws JSONException {
        return new JSONObject()
                .put("a", p.id)
                .put("b", p.lat)
                .put("c", p.lng)
                .put("d", p.title)
                .put("e", p.thumbnail)
                .put("h", p.name);
    }

    static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * EARTH_RADIUS_KM * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    // Search radius for a map zoom: 1.5 x the km one 256 px tile spans at the equator, e.g.
    // zoom 10 -> 58.6 km, 12 -> 14.6 km, 13 -> 7.3 km
    public static double radiusKm(int zoom) {
        return 40000.0 / Math.pow(2, zoom) * 1.5;
    }

    private JSONArray near(JSONObject body) throws JSONException {
        JSONArray result = new JSONArray();
        if (!isNumber(body, "b") || !isNumber(body, "c")) {
            return result;
        }
        double lat = body.getDouble("b");
        double lng = body.getDouble("c");
        double radius = radiusKm(body.optInt("q", 10));
        for (Placed p : channels.values()) {
            if (distanceKm(lat, lng, p.lat, p.lng) <= radius) {
                result.put(item(p));
            }
        }
        return result;
    }

    // Lower case without accents, so "gaudi" finds "Gaudí"
    private static String fold(String s) {
        String decomposed = Normalizer.normalize(s, Normalizer.Form.NFD);
        return decomposed.replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
    }

    // Text as sent, or URL-decoded when the sender encoded it
    private static String decoded(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    private JSONArray search(String text) throws JSONException {
        JSONArray result = new JSONArray();
        String raw = fold(text.trim());
        String plain = fold(decoded(text).trim());
        if (raw.isEmpty() || plain.isEmpty()) {
            return result;
        }
        for (Placed p : channels.values()) {
            String title = fold(p.title);
            if (title.contains(raw) || title.contains(plain)) {
                result.put(item(p));
            }
        }
        return result;
    }

    private JSONArray ofOwner(String email) throws JSONException {
        JSONArray result = new JSONArray();
        for (Placed p : channels.values()) {
            if (p.owner != null && !email.trim().isEmpty() && p.owner.equalsIgnoreCase(email.trim())) {
                result.put(item(p));
            }
        }
        return result;
    }

    // Counts accepted records of an action since a time, by the body key naming the item
    private Map<String, Integer> counts(Instant since, String key, String... actions) {
        Map<String, Integer> counts = new HashMap<>();
        for (Record r : records) {
            if (!r.accepted || r.time.isBefore(since)) {
                continue;
            }
            for (String action : actions) {
                // A view of a channel YouTube no longer has (l "D_C") is not counted
                if (r.path.endsWith("/" + action) && !"D_C".equals(r.body.optString("l", ""))) {
                    String id = r.body.optString(key, "");
                    if (!id.isEmpty()) {
                        counts.merge(id, 1, Integer::sum);
                    }
                }
            }
        }
        return counts;
    }

    private JSONArray rankedChannels(Instant since) throws JSONException {
        Map<String, Integer> counts = counts(since, "a", "channelClick", "channelYoutubeClick");
        List<Placed> ranked = new ArrayList<>(channels.values());
        // Stable sort: equal counts keep the listing (seed) order
        ranked.sort((x, y) -> counts.getOrDefault(y.id, 0) - counts.getOrDefault(x.id, 0));
        JSONArray result = new JSONArray();
        for (Placed p : ranked.subList(0, Math.min(MAX_LIST, ranked.size()))) {
            result.put(new JSONObject()
                    .put("a", p.id)
                    .put("d", p.title)
                    .put("e", p.thumbnail));
        }
        return result;
    }

    private JSONArray rankedVideos(Instant since) throws JSONException {
        Map<String, Integer> counts = counts(since, "a", "videoClick");
        // Seed videos of listed channels YouTube has, then videos known only from click records
        Map<String, JSONObject> videos = new LinkedHashMap<>();
        for (Seed.Video v : seed.videos) {
            Seed.Channel c = seed.channel(v.channelId);
            if (c != null && c.onYouTube && channels.containsKey(c.id)) {
                String thumbnail = Seed.absolute(mediaUrl, v.thumbnail);
                videos.put(v.id, new JSONObject()
                        .put("a", v.id)
                        .put("b", v.title)
                        .put("c", v.publishedAt.substring(0, 10))
                        .put("d", thumbnail)
                        .put("e", v.channelId)
                        .put("f", thumbnail));
            }
        }
        for (Record r : records) {
            String id = r.body.optString("a", "");
            if (r.accepted && r.path.endsWith("/videoClick") && !id.isEmpty() && !videos.containsKey(id)) {
                videos.put(id, new JSONObject()
                        .put("a", id)
                        .put("b", r.body.optString("b", ""))
                        .put("c", r.body.optString("c", ""))
                        .put("d", r.body.optString("d", ""))
                        .put("e", r.body.optString("e", ""))
                        .put("f", r.body.optString("d", "")));
            }
        }
        List<JSONObject> ranked = new ArrayList<>(videos.values());
        ranked.sort((x, y) -> counts.getOrDefault(y.optString("a"), 0) - counts.getOrDefault(x.optString("a"), 0));
        JSONArray result = new JSONArray();
        for (JSONObject v : ranked.subList(0, Math.min(MAX_LIST, ranked.size()))) {
            result.put(v);
        }
        return result;
    }

    private static boolean isNumber(JSONObject body, String key) {
        return body.has(key) && !Double.isNaN(body.optDouble(key, Double.NaN));
    }

    private static boolean isBlank(JSONObject body, String key) {
        return body.optString(key, "").trim().isEmpty();
    }

    private static boolean ownedBy(Placed p, String email) {
        return p != null && p.owner != null && p.owner.equalsIgnoreCase(email.trim());
    }

    // l: A_C add (1 added, 2 exists, 0 missing fields), U_C place update (3, 4 not found),
    // D_C delete (5, 6 not found), G_C get (7 with b, c; 8 not found). Update and delete need the
    // owner's e-mail in k.
    private JSONObject manage(JSONObject body) throws JSONException {
        String action = body.optString("l", "");
        String id = body.optString("a", "").trim();
        String email = body.optString("k", "");
        JSONObject answer = new JSONObject();
        Placed p = channels.get(id);
        switch (action) {
            case "A_C":
                if (id.isEmpty() || isBlank(body, "d") || isBlank(body, "k")
                        || !isNumber(body, "b") || !isNumber(body, "c")) {
                    return answer.put("g", "0");
                }
                if (p != null) {
                    return answer.put("g", "2");
                }
                p = new Placed(id, decoded(body.getString("d")), body.optString("e", ""), "",
                        body.getDouble("b"), body.getDouble("c"), email.trim());
                channels.put(id, p);
                return answer.put("g", "1");
            case "U_C":
                if (!ownedBy(p, email)) {
                    return answer.put("g", "4");
                }
                if (!isNumber(body, "b") || !isNumber(body, "c")) {
                    return answer.put("g", "0");
                }
                p.lat = body.getDouble("b");
                p.lng = body.getDouble("c");
                return answer.put("g", "3");
            case "D_C":
                if (!ownedBy(p, email)) {
                    return answer.put("g", "6");
                }
                channels.remove(id);
                return answer.put("g", "5");
            case "G_C":
                if (p == null) {
                    return answer.put("g", "8");
                }
                return answer.put("g", "7").put("b", p.lat).put("c", p.lng);
            default:
                return answer.put("g", "0");
        }
    }
}
