/*
 * Reports a played video to the backend without blocking the caller. The constructor builds a
 * ContentItem from the arguments and the app-wide token, version and device id, then queues an
 * AsyncTask. The task posts that item's JSON to serverUrl + videosPath + videoClickAction. Those
 * come from the loaded config, so before the config loads the URL has no host. The request then
 * throws, and the exception is caught and printed.
 */
package com.software.dsp.youtuberearth.util;

import android.os.AsyncTask;

import com.software.dsp.youtuberearth.model.ContentItem;

import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * Posts the click on a played video to the stats endpoint. Creating it starts the post in the
 * background; callers do not keep it.
 */
public class ChannelSubmitter {

    public ChannelSubmitter(String channelId, String videoId, String date, String thumbnail, String title) {
        // Same fields as WatchVideoActivity sends; the channel name is not known here.
        ContentItem item = new ContentItem(Utils.sanitizeText(title), videoId, date, thumbnail, null, channelId);
        // The AppConstants values are read here on the caller's thread, so a token loaded after
        // construction is not used for this post.
        item.setToken(AppConstants.token);
        item.setAppVersion(AppConstants.appVersion);
        item.setDeviceId(AppConstants.deviceId);
        // AsyncTask.execute uses the shared serial executor, so this post runs after any task
        // queued earlier the same way.
        new SendVideoClickTask().execute(item);
    }

    /**
     * Being static, the task keeps no reference to a ChannelSubmitter, which is dropped right
     * after construction.
     */
    private static class SendVideoClickTask extends AsyncTask<ContentItem, Void, Void> {
        @Override
        protected Void doInBackground(ContentItem... items) {
            try {
                MediaType mediaType = MediaType.parse("application/json; charset=utf-8");
                String url = AppConstants.serverUrl + AppConstants.videosPath + AppConstants.videoClickAction;

                // A new client is built for each post, with the same timeouts as Utils.fetchJson.
                OkHttpClient client = new OkHttpClient().newBuilder()
                        .connectTimeout(10, TimeUnit.SECONDS)
                        .writeTimeout(10, TimeUnit.SECONDS)
                        .readTimeout(20, TimeUnit.SECONDS)
                        .build();

                // Only the first item is sent; its toString supplies the JSON body.
                RequestBody body = RequestBody.create(mediaType, items[0].toString());
                Request request = new Request.Builder().url(url)
                        .post(body).build();

                // The answer's status and body are not used; closing releases the connection.
                client.newCall(request).execute().close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }
}
