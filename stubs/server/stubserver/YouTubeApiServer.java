// Stand-in for the YouTube Data API v3 (channels, search and videos lists) over the seed
// channels and videos; also serves their thumbnails. Only the seed's key is accepted.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Answers channels, search and videos list requests from the seed, records the path and query of
 * each request, and serves video descriptions with any edits made through setVideoDescription laid
 * over the seed's text; any path under /thumb/ gets the same PNG. Unlike the real API, no list
 * here is ever paged: no nextPageToken is returned and pageToken is never read.
 */
public class YouTubeApiServer {

    private static final String API_PATH = "/youtube/v3/";
    /**
     * Only these channel parts are accepted; parts the real API offers, such as contentDetails,
     * get an unknownPart error in this stub.
     */
    private static final Set<String> CHANNEL_PARTS = Set.of("id", "snippet", "statistics");
    private static final Set<String> SEARCH_PARTS = Set.of("id", "snippet");
    /**
     * Video parts the real API offers, such as statistics or contentDetails, are likewise rejected
     * here as unknown.
     */
    private static final Set<String> VIDEO_PARTS = Set.of("id", "snippet");

    private final Seed seed;
    private final HttpServer server;
    private final String origin;
    private final byte[] thumbnail;
    // Descriptions changed by tests, by video id
    private final Map<String, String> descriptions = new HashMap<>();
    private final List<String> requests = new ArrayList<>();

    private YouTubeApiServer(Seed seed) throws IOException {
        this.seed = seed;
        try (InputStream in = YouTubeApiServer.class.getResourceAsStream("/thumb.png")) {
            if (in == null) {
                throw new IllegalStateException("thumb.png is not on the class path");
            }
            thumbnail = Seed.readAll(in);
        }
        server = Http.create();
        server.createContext("/", this::handle);
        origin = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public static YouTubeApiServer start(Seed seed) {
        try {
            YouTubeApiServer s = new YouTubeApiServer(seed);
            s.server.start();
            return s;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void stop() {
        Http.stop(server);
    }

    // "http://127.0.0.1:PORT/youtube/v3/"
    public String baseUrl() {
        return origin + API_PATH.substring(1);
    }

    // "http://127.0.0.1:PORT/": seed thumbnails are answered relative to this
    public String mediaUrl() {
        return origin;
    }

    // As a channel owner would edit it on YouTube (the add-channel check reads it)
    public synchronized void setVideoDescription(String videoId, String description) {
        if (seed.video(videoId) == null) {
            throw new IllegalArgumentException("no seed video " + videoId);
        }
        descriptions.put(videoId, description);
    }

    public synchronized String videoDescription(String videoId) {
        Seed.Video v = seed.video(videoId);
        if (v == null) {
            return null;
        }
        return descriptions.getOrDefault(videoId, v.description);
    }

    // Path and query of every request received, in order
    public synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            synchronized (this) {
                String query = exchange.getRequestURI().getRawQuery();
                requests.add(query == null ? path : path + "?" + query);
            }
            if (path.startsWith("/thumb/") && path.length() > "/thumb/".length()) {
                if (!"GET".equals(exchange.getRequestMethod())) {
                    Http.send(exchange, 405, "text/plain", new byte[0]);
                } else {
                    // Every thumbnail path gets this one PNG, whatever image the seed names.
                    Http.send(exchange, 200, "image/png", thumbnail);
                }
                return;
            }
            String resource = path.startsWith(API_PATH) ? path.substring(API_PATH.length()) : null;
            if (resource == null || !Arrays.asList("channels", "search", "videos").contains(resource)) {
                Http.send(exchange, 404, "text/plain", "Not Found".getBytes());
                return;
            }
            if (!"GET".equals(exchange.getRequestMethod())) {
                Http.sendJson(exchange, 405, error(405, "Method Not Allowed", "global", "methodNotAllowed",
                        null, null, "INVALID_ARGUMENT"));
                return;
            }
            Map<String, String> params = Http.query(exchange);
            String key = params.get("key");
            if (key == null || key.isEmpty()) {
                Http.sendJson(exchange, 403, error(403,
                        "The request is missing a valid API key.", "global", "forbidden",
                        null, null, "PERMISSION_DENIED"));
                return;
            }
            if (!key.equals(seed.youtubeApiKey)) {
                Http.sendJson(exchange, 400, error(400,
                        "API key not valid. Please pass a valid API key.", "global", "badRequest",
                        null, null, "INVALID_ARGUMENT"));
                return;
            }
            JSONObject answer;
            synchronized (this) {
                if ("channels".equals(resource)) {
                    answer = channels(params);
                } else if ("search".equals(resource)) {
                    answer = search(params);
                } else {
                    answer = videos(params);
                }
            }
            Http.sendJson(exchange, answer.has("error") ? answer.getJSONObject("error").getInt("code") : 200,
                    answer);
        } catch (JSONException e) {
            Http.send(exchange, 500, "text/plain", String.valueOf(e).getBytes());
        }
    }

    // The real API's error body
    private static JSONObject error(int code, String message, String domain, String reason,
                                    String location, String locationType, String status) throws JSONException {
        JSONObject item = new JSONObject()
                .put("message", message)
                .put("domain", domain)
                .put("reason", reason);
        if (location != null) {
            item.put("location", location).put("locationType", locationType);
        }
        return new JSONObject().put("error", new JSONObject()
                .put("code", code)
                .put("message", message)
                .put("errors", new JSONArray().put(item))
                .put("status", status));
    }

    // The parts asked for, or an error answer in "error" when one is missing or unknown
    private static Set<String> parts(Map<String, String> params, Set<String> known, JSONObject[] error)
            throws JSONException {
        String part = params.get("part");
        if (part == null || part.trim().isEmpty()) {
            error[0] = error(400, "Required parameter: part", "global", "required",
                    "part", "parameter", "INVALID_ARGUMENT");
            return null;
        }
        Set<String> parts = new LinkedHashSet<>();
        for (String p : part.split(",")) {
            String name = p.trim();
            if (!known.contains(name)) {
                error[0] = error(400, "'" + name + "'", "youtube.part", "unknownPart",
                        "part", "parameter", "INVALID_ARGUMENT");
                return null;
            }
            parts.add(name);
        }
        return parts;
    }

    private static List<String> ids(String value) {
        List<String> ids = new ArrayList<>();
        if (value != null) {
            for (String id : value.split(",")) {
                if (!id.trim().isEmpty()) {
                    ids.add(id.trim());
                }
            }
        }
        return ids;
    }

    private static String etag(Object... values) {
        return Integer.toHexString(Arrays.deepHashCode(values)) + "stub";
    }

    private JSONObject thumbnails(String path, int[][] sizes) throws JSONException {
        String url = Seed.absolute(origin, path);
        String[] names = {"default", "medium", "high"};
        JSONObject thumbnails = new JSONObject();
        for (int i = 0; i < names.length; i++) {
            // All three sizes share one URL here, unlike the real API, which gives each size its
            // own image.
            thumbnails.put(names[i], new JSONObject()
                    .put("url", url)
                    .put("width", sizes[i][0])
                    .put("height", sizes[i][1]));
        }
        return thumbnails;
    }

    private static JSONObject list(String kind, JSONArray items, int totalResults) throws JSONException {
        return new JSONObject()
                .put("kind", kind)
                .put("etag", etag(kind, items.toString()))
                .put("pageInfo", new JSONObject()
                        .put("totalResults", totalResults)
                        .put("resultsPerPage", items.length()))
                .put("items", items);
    }

    private JSONObject channels(Map<String, String> params) throws JSONException {
        JSONObject[] error = new JSONObject[1];
        Set<String> parts = parts(params, CHANNEL_PARTS, error);
        if (parts == null) {
            return error[0];
        }
        if (!params.containsKey("id")) {
            return error(400, "No filter selected. Expected one of: id, mine, forUsername, forHandle",
                    "youtube.parameter", "missingRequiredParameter", "parameters", "other", "INVALID_ARGUMENT");
        }
        JSONArray items = new JSONArray();
        for (String id : ids(params.get("id"))) {
            Seed.Channel c = seed.channel(id);
            if (c == null || !c.onYouTube) {
                continue;
            }
            JSONObject item = new JSONObject()
                    .put("kind", "youtube#channel")
                    .put("etag", etag(c.id, c.title))
                    .put("id", c.id);
            if (parts.contains("snippet")) {
                item.put("snippet", new JSONObject()
                        .put("title", c.title)
                        .put("description", c.description)
                        .put("customUrl", "@" + c.name)
                        .put("publishedAt", c.publishedAt)
                        .put("thumbnails", thumbnails(c.thumbnail, new int[][]{{88, 88}, {240, 240}, {800, 800}}))
                        .put("localized", new JSONObject()
                                .put("title", c.title)
                                .put("description", c.description)));
            }
            if (parts.contains("statistics")) {
                // A hidden count is answered as "0" next to hiddenSubscriberCount true
                item.put("statistics", new JSONObject()
                        .put("viewCount", String.valueOf(c.views))
                        .put("commentCount", String.valueOf(c.comments))
                        .put("subscriberCount", c.hiddenSubscribers ? "0" : String.valueOf(c.subscribers))
                        .put("hiddenSubscriberCount", c.hiddenSubscribers)
                        .put("videoCount", String.valueOf(seed.videosOf(c.id).size())));
            }
            items.put(item);
        }
        return list("youtube#channelListResponse", items, items.length());
    }

    private JSONObject search(Map<String, String> params) throws JSONException {
        JSONObject[] error = new JSONObject[1];
        Set<String> parts = parts(params, SEARCH_PARTS, error);
        if (parts == null) {
            return error[0];
        }
        int maxResults = 5;
        if (params.containsKey("maxResults")) {
            try {
                maxResults = Integer.parseInt(params.get("maxResults"));
            } catch (NumberFormatException e) {
                maxResults = -1;
            }
            if (maxResults < 0 || maxResults > 50) {
                return error(400, "Invalid value '" + params.get("maxResults")
                                + "'. Values must be within the range: [0, 50]", "global", "invalidParameter",
                        "maxResults", "parameter", "INVALID_ARGUMENT");
            }
        }
        String order = params.getOrDefault("order", "relevance");
        if (!Arrays.asList("date", "rating", "relevance", "title", "videoCount", "viewCount").contains(order)) {
            return error(400, "Invalid value '" + order + "'", "global", "invalidParameter",
                    "order", "parameter", "INVALID_ARGUMENT");
        }
        String channelId = params.get("channelId");
        String q = params.get("q") == null ? null : params.get("q").toLowerCase(Locale.ROOT);
        List<Seed.Video> found = new ArrayList<>();
        for (Seed.Video v : seed.videos) {
            Seed.Channel c = seed.channel(v.channelId);
            if (c == null || !c.onYouTube || (channelId != null && !channelId.equals(v.channelId))) {
                continue;
            }
            // Matching is a case-insensitive substring test on the title and the current
            // description, not the real API's ranked search.
            if (q != null && !(v.title.toLowerCase(Locale.ROOT).contains(q)
                    || videoDescription(v.id).toLowerCase(Locale.ROOT).contains(q))) {
                continue;
            }
            found.add(v);
        }
        // Only date and title reorder the results; relevance, rating, viewCount and videoCount all
        // leave the seed's order in this stub.
        if ("date".equals(order)) {
            // Newest first; ISO-8601 UTC times sort as text
            found.sort((a, b) -> b.publishedAt.compareTo(a.publishedAt));
        } else if ("title".equals(order)) {
            found.sort((a, b) -> a.title.compareToIgnoreCase(b.title));
        }
        JSONArray items = new JSONArray();
        for (Seed.Video v : found.subList(0, Math.min(maxResults, found.size()))) {
            JSONObject item = new JSONObject()
                    .put("kind", "youtube#searchResult")
                    .put("etag", etag(v.id))
                    .put("id", new JSONObject().put("kind", "youtube#video").put("videoId", v.id));
            if (parts.contains("snippet")) {
                item.put("snippet", videoSnippet(v)
                        .put("liveBroadcastContent", "none")
                        .put("publishTime", v.publishedAt));
            }
            items.put(item);
        }
        // regionCode is always "ES" here, whatever the request asked.
        return list("youtube#searchListResponse", items, found.size()).put("regionCode", "ES");
    }

    private JSONObject videos(Map<String, String> params) throws JSONException {
        JSONObject[] error = new JSONObject[1];
        Set<String> parts = parts(params, VIDEO_PARTS, error);
        if (parts == null) {
            return error[0];
        }
        if (!params.containsKey("id")) {
            return error(400, "No filter selected. Expected one of: id, myRating, chart",
                    "youtube.parameter", "missingRequiredParameter", "parameters", "other", "INVALID_ARGUMENT");
        }
        JSONArray items = new JSONArray();
        for (String id : ids(params.get("id"))) {
            Seed.Video v = seed.video(id);
            Seed.Channel c = v == null ? null : seed.channel(v.channelId);
            if (c == null || !c.onYouTube) {
                continue;
            }
            JSONObject item = new JSONObject()
                    .put("kind", "youtube#video")
                    .put("etag", etag(v.id, videoDescription(v.id)))
                    .put("id", v.id);
            if (parts.contains("snippet")) {
                item.put("snippet", videoSnippet(v)
                        .put("categoryId", "22")
                        .put("liveBroadcastContent", "none")
                        .put("localized", new JSONObject()
                                .put("title", v.title)
                                .put("description", videoDescription(v.id))));
            }
            items.put(item);
        }
        return list("youtube#videoListResponse", items, items.length());
    }

    private JSONObject videoSnippet(Seed.Video v) throws JSONException {
        return new JSONObject()
                .put("publishedAt", v.publishedAt)
                .put("channelId", v.channelId)
                .put("title", v.title)
                .put("description", videoDescription(v.id))
                .put("thumbnails", thumbnails(v.thumbnail, new int[][]{{120, 90}, {320, 180}, {480, 360}}))
                .put("channelTitle", seed.channel(v.channelId).title);
    }
}
