package com.software.dsp.youtuberearth.util;

/**
 * Values shared by the whole app: server settings, backend paths, the fields filled from the
 * config answer and fixed texts.
 */
public class AppConstants {

    // Server settings; the start and the tests point them at their own servers.
    // First config host
    public static String siteUrl = "https://site.youtuberearth.example/";
    // Config host used after a 404 from siteUrl
    public static String baseUrl = "https://api.youtuberearth.example/";
    // YouTube Data API v3 base, ending with "/"
    public static String youtubeApiUrl = "https://www.googleapis.com/youtube/v3/";

    // Key sent with the config request
    public static String apiKey = "youtuberearth-android";

    // Backend paths and actions
    public static final String tokenPath = "token/";
    public static final String getTokenAction = "get";
    public static final String apiPath = "api/";
    public static final String manageChannelAction = "manageChannel";
    public static final String channelsUserAction = "channelsUser";
    public static final String getYoutubersAction = "getYoutubers";
    public static final String searchYoutubersAction = "searchYoutubers";
    public static final String trendingYoutubersAction = "trendingYoutubers";
    public static final String youtubersMostViewedAction = "youtubersMostViewed";
    public static final String channelClickAction = "channelClick";
    public static final String channelYoutubeClickAction = "channelYoutubeClick";
    public static final String trendingVideosAction = "trendingVideos";
    public static final String videosMostViewedAction = "videosMostViewed";
    public static final String videoClickAction = "videoClick";
    public static final String newMessageAction = "newMessage";

    // token holds tokenNotLoaded until the config is loaded, and failedToken after a failed load.
    public static final String tokenNotLoaded = "W";
    public static final String failedToken = " ";

    // Config answer: a token, b YouTube key, c server base, d channels path, e videos path,
    // i messages path
    public static String token = tokenNotLoaded;
    public static String youtubeApiKey = "";
    public static String serverUrl = "";
    public static String channelsPath = "";
    public static String videosPath = "";
    public static String messagesPath = "";

    public static final String emptyString = "";
    // Device id, app version and current config host, set in MainActivity.onCreate
    public static String deviceId = "";
    public static String appVersion = "";
    public static String configHost = "";

    public static final String yesFlag = "Y";
    public static final String NO_FLAG = "N";
    // Texts replaced in ids and titles
    public static final String hashString = "#";
    public static final String quoteString = "\"";
    // Shown where a value is missing or hidden
    public static final String emptyValue = "-";

    // Message kinds of MessageFragment
    public static final String contactAction = "contact";
    public static final String errorAction = "error";

    // Map: default place (Madrid), zoom of a map opened without a place, and zoom of a map opened
    // at a given place
    public static final double defaultLatitude = 40.4168;
    public static final double defaultLongitude = -3.7038;
    public static final float defaultZoom = 12f;
    public static final float placeZoom = 13f;

    public static final String mobileChannelUrl = "https://m.youtube.com/channel/";
    public static final String mobileVideoUrl = "https://m.youtube.com/watch?v=";
    public static final String playStoreUrl = "https://play.google.com/store/apps/details?id=com.software.dsp.youtuberearth";
    public static final String playStoreMarketUrl = "market://details?id=com.software.dsp.youtuberearth";
    public static final String privacyPolicyUrl = "https://site.youtuberearth.example/privacy";
}
