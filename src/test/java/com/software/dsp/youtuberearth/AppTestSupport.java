package com.software.dsp.youtuberearth;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.software.dsp.youtuberearth.util.AppConstants;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubserver.StubServers;

// Base of the app's tests: fresh stub servers for each test, the app's server settings pointed at
// them, and a wait that runs the main looper while background tasks talk to the servers.
public abstract class AppTestSupport {

    protected StubServers servers;

    @Before
    public void startServers() {
        servers = StubServers.start();
        AppConstants.siteUrl = servers.backendUrl();
        AppConstants.baseUrl = servers.backendUrl();
        AppConstants.youtubeApiUrl = servers.youtubeUrl();
        AppConstants.configHost = AppConstants.siteUrl;
        AppConstants.token = AppConstants.tokenNotLoaded;
        AppConstants.youtubeApiKey = AppConstants.serverUrl = AppConstants.channelsPath = AppConstants.videosPath = AppConstants.messagesPath = "";
        MainActivity.setHasError(false);
    }

    @After
    public void stopServers() {
        servers.stop();
    }

    // Runs the main looper, its clock moving as real time passes (Picasso hands images over after a
    // delay on that clock), until the condition holds, as background work finishes on real threads.
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private volatile CountDownLatch held;
    private final AtomicInteger running = new AtomicInteger();

    // Background tasks started from now on wait until releaseTasks(), which returns once all have
    // ended and what they handed to the main thread has run.
    protected void holdTasks() {
        held = new CountDownLatch(1);
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            CountDownLatch latch = held;
            running.incrementAndGet();
            new Thread(() -> {
                try {
                    latch.await();
                    task.run();
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                } finally {
                    running.decrementAndGet();
                }
            }).start();
        });
    }

    protected void releaseTasks() {
        held.countDown();
        do {
            waitFor("the held tasks", () -> running.get() == 0);
            shadowOf(Looper.getMainLooper()).idle();
        } while (running.get() > 0);
    }

    // For a screen started on its own: the config that MainActivity would have loaded at start.
    protected void loadConfig() throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(servers.backendUrl() + AppConstants.tokenPath
                + AppConstants.getTokenAction).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(new JSONObject().put("f", AppConstants.apiKey).toString().getBytes(StandardCharsets.UTF_8));
        }
        JSONObject config;
        try (InputStream in = c.getInputStream()) {
            config = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        AppConstants.token = config.getString("a");
        AppConstants.youtubeApiKey = config.getString("b");
        AppConstants.serverUrl = config.getString("c");
        AppConstants.channelsPath = config.getString("d");
        AppConstants.videosPath = config.getString("e");
        AppConstants.messagesPath = config.getString("i");
    }
}
