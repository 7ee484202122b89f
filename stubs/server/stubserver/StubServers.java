// Stand-in for the app's two servers at once: starts the YouTube Data API stand-in and the backend
// stand-in on free ports of 127.0.0.1 over one freshly loaded seed.
package stubserver;

public class StubServers {

    private final BackendServer backend;
    private final YouTubeApiServer youtube;

    private StubServers(BackendServer backend, YouTubeApiServer youtube) {
        this.backend = backend;
        this.youtube = youtube;
    }

    public static StubServers start() {
        Seed seed = Seed.load();
        YouTubeApiServer youtube = YouTubeApiServer.start(seed);
        return new StubServers(BackendServer.start(seed, youtube.mediaUrl()), youtube);
    }

    public BackendServer backend() {
        return backend;
    }

    public YouTubeApiServer youtube() {
        return youtube;
    }

    // "http://127.0.0.1:PORT/": for AppConstants.siteUrl and baseUrl
    public String backendUrl() {
        return backend.baseUrl();
    }

    // "http://127.0.0.1:PORT/youtube/v3/": for AppConstants.youtubeApiUrl
    public String youtubeUrl() {
        return youtube.baseUrl();
    }

    public void stop() {
        backend.stop();
        youtube.stop();
    }
}
