/*
 * Robolectric tests of ChannelDetailActivity against the stub backend and stub video API started
 * by AppTestSupport. Each channel id is one the stubs answer in a particular way: full data,
 * hidden subscribers, missing channel, one video or none. Most tests start the screen through
 * open(), which loads the config once and waits for the backend to record the screen's
 * channelClick for that id. They then wait for views to fill and press buttons. Results are
 * checked through started intents, records on the stub backend and the favourites database.
 * single() fails on a repeated post of one action.
 */
package com.software.dsp.youtuberearth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.software.dsp.youtuberearth.database.FavoriteChannelDbHelper;
import com.software.dsp.youtuberearth.util.AppConstants;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

// The channel detail screen, its buttons, and its hidden-subscriber, deleted and few-videos branches.
@RunWith(RobolectricTestRunner.class)
public class ChannelDetailTest extends AppTestSupport {

    /**
     * This test covers the full-data channel: every counter, the latest video, and each button in
     * turn.
     */
    @Test
    public void showsChannelAndLatestVideoAndActsOnThem() throws Exception {
        ChannelDetailActivity a = open("UCmadridFoodWalks0000001");
        // Waiting for the video image means both the channel data and its latest video have
        // arrived.
        waitForImage(a, R.id.imageVideo);
        assertEquals("Madrid Food Walks", text(a, R.id.channelNameDetail));
        assertEquals("15400", text(a, R.id.suscribersDetailChannel));
        assertEquals("4", text(a, R.id.numVideosDetailChannel));
        assertEquals("2100000", text(a, R.id.viewsDetailChannel));
        assertEquals("312", text(a, R.id.commentsDetailChannel));
        assertEquals("Best tapas around Sol", text(a, R.id.videoTittleDetailChannel));
        assertTrue(servers.youtube().requests().contains("/thumb/MFWtapas001.png"));
        assertEquals(View.VISIBLE, a.findViewById(R.id.btnSeeMoreVideos).getVisibility());
        // Under j is the token the stub issued at config load, and l is absent for a channel that
        // exists.
        JSONObject view = single("channelClick");
        assertEquals("UCmadridFoodWalks0000001", view.getString("a"));
        assertEquals(servers.backend().lastToken(), view.getString("j"));
        assertFalse(view.has("l"));

        // Play, twice: the player opens each time, the video stat is posted once
        // (checked after the visit, whose click record is posted after it on the same task queue)
        a.findViewById(R.id.imageVideo).performClick();
        // These two clicks come before any start is popped, so both player intents are queued.
        a.findViewById(R.id.imageVideo).performClick();
        // getNextStartedActivity pops one intent per call in start order, so two pops confirm two
        // starts.
        for (int i = 0; i < 2; i++) {
            Intent play = shadowOf(a).getNextStartedActivity();
            assertEquals("MFWtapas001", play.getStringExtra("video_id"));
            assertEquals(AppConstants.youtubeApiKey, play.getStringExtra("developer_key"));
        }

        // Visit
        a.findViewById(R.id.btnVisitChannel).performClick();
        Intent visit = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, visit.getAction());
        assertEquals("https://m.youtube.com/channel/UCmadridFoodWalks0000001", visit.getDataString());
        assertEquals("UCmadridFoodWalks0000001", single("channelYoutubeClick").getString("a"));
        // Fields arrive under keys a to f and h. The thumbnail is sent twice, under d and f.
        JSONObject stat = single("videoClick");
        assertEquals("MFWtapas001", stat.getString("a"));
        assertEquals("Best tapas around Sol", stat.getString("b"));
        assertEquals("2025-05-20", stat.getString("c"));
        // The check uses endsWith because the stub server's address changes from run to run.
        assertTrue(stat.getString("d").endsWith("/thumb/MFWtapas001.png"));
        assertEquals("UCmadridFoodWalks0000001", stat.getString("e"));
        assertEquals(stat.getString("d"), stat.getString("f"));
        assertEquals(servers.backend().lastToken(), stat.getString("h"));

        // Share
        a.findViewById(R.id.btnShareChannel).performClick();
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The share intent is wrapped in the chooser's EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Madrid Food Walks", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("https://m.youtube.com/channel/UCmadridFoodWalks0000001", share.getStringExtra(Intent.EXTRA_TEXT));

        // Favourite on, then off
        ImageButton star = a.findViewById(R.id.btnAddFavoriteChannel);
        star.performClick();
        // getCreatedFromResId names the drawable resource the star now shows.
        assertEquals(R.drawable.ic_fav, shadowOf(star.getDrawable()).getCreatedFromResId());
        assertEquals("Madrid Food Walks", storedFavouriteTitle(a, "UCmadridFoodWalks0000001"));
        star.performClick();
        assertEquals(R.drawable.ic_no_fav_white, shadowOf(star.getDrawable()).getCreatedFromResId());
        assertNull(storedFavouriteTitle(a, "UCmadridFoodWalks0000001"));
    }

    @Test
    public void seeMoreOpensTheChannelsVideos() throws Exception {
        ChannelDetailActivity a = open("UCmadridFoodWalks0000001");
        waitFor("see more", () -> a.findViewById(R.id.btnSeeMoreVideos).getVisibility() == View.VISIBLE);
        a.findViewById(R.id.btnSeeMoreVideos).performClick();
        Intent list = shadowOf(a).getNextStartedActivity();
        assertEquals(VideosChannelActivity.class.getName(), list.getComponent().getClassName());
        // The 4 equals the video count the first test reads from numVideosDetailChannel.
        assertEquals(4, list.getIntExtra("itemsNumber", 0));
        assertEquals("UCmadridFoodWalks0000001", list.getStringExtra("channelId"));
        assertEquals("Madrid Food Walks", list.getStringExtra("channelName"));
        // Per-video extras carry a numeric suffix; entry 1 is checked field by field.
        assertEquals("MFWchurro02", list.getStringExtra("videoID1"));
        assertEquals("Churros at dawn", list.getStringExtra("videoTittle1"));
        assertEquals("2025-04-11", list.getStringExtra("publishedDate1"));
        assertTrue(list.getStringExtra("urlImageVideo1").endsWith("/thumb/MFWchurro02.png"));
    }

    @Test
    public void hiddenSubscribersShowThePlaceholder() throws Exception {
        ChannelDetailActivity a = open("UCsolStreetMusic00000001");
        waitFor("latest video", () -> text(a, R.id.videoTittleDetailChannel).equals("Buskers of Puerta del Sol"));
        assertEquals("Sol Street Music", text(a, R.id.channelNameDetail));
        assertEquals(AppConstants.emptyValue, text(a, R.id.suscribersDetailChannel));
        // More views than an int holds
        assertEquals("3950000000", text(a, R.id.viewsDetailChannel));
    }

    @Test
    public void videoImageTappedBeforeTheVideosArriveWaitsForThem() throws Exception {
        // open() is not used: it waits for the channelClick record, which the held tasks would not
        // post until released.
        loadConfig();
        // Tasks started from here on, including the ones setup() queues, stay blocked until
        // releaseTasks().
        holdTasks();
        ChannelDetailActivity a = Robolectric.buildActivity(ChannelDetailActivity.class,
                new Intent().putExtra("channelId", "UCmadridFoodWalks0000001")).setup().get();
        a.findViewById(R.id.imageVideo).performClick();
        // A null here means the early click started nothing while the videos were missing.
        assertNull(shadowOf(a).getNextStartedActivity());
        // After release, the tasks run and their main-thread results are applied before the image
        // wait starts.
        releaseTasks();
        waitForImage(a, R.id.imageVideo);
        a.findViewById(R.id.imageVideo).performClick();
        assertEquals("MFWtapas001", shadowOf(a).getNextStartedActivity().getStringExtra("video_id"));
    }

    @Test
    public void channelMissingOnYouTubeShowsTheDeletedLayoutAndIsReportedSo() throws Exception {
        ChannelDetailActivity a = open("UCgaudiTours000000000001");
        // The screen has no channel title view to wait on here, so the test waits on the backend
        // record instead.
        waitFor("view record", () -> !servers.backend().records("channelClick").isEmpty());
        assertNotNull(a.findViewById(R.id.btnBackChannelDeleted));
        // The deleted layout replaces the normal one: its back button exists and the channel name
        // view does not.
        assertNull(a.findViewById(R.id.channelNameDetail));
        JSONObject view = single("channelClick");
        assertEquals("UCgaudiTours000000000001", view.getString("a"));
        // Unlike a normal visit, where l is absent, this record carries l.
        assertEquals("D_C", view.getString("l"));
        a.findViewById(R.id.btnBackChannelDeleted).performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void seeMoreOnlyWithMoreThanOneVideo() throws Exception {
        ChannelDetailActivity one = open("UCgranViaTheatre00000001");
        waitForImage(one, R.id.imageVideo);
        assertEquals("Musicals on Gran Vía 2025", text(one, R.id.videoTittleDetailChannel));
        // With one video the button is INVISIBLE (not GONE), so it keeps its place in the layout.
        assertEquals(View.INVISIBLE, one.findViewById(R.id.btnSeeMoreVideos).getVisibility());

        // The second screen opens in the same test, so open() must match its own channel id among
        // records left by the first.
        ChannelDetailActivity none = open("UCretroGamesMadrid000001");
        String noVideos = none.getString(R.string.channel_detail_no_videos);
        waitFor("no videos", () -> text(none, R.id.videoTittleDetailChannel).equals(noVideos));
        // With no videos, both the image and the see-more button stay INVISIBLE.
        assertEquals(View.INVISIBLE, none.findViewById(R.id.imageVideo).getVisibility());
        assertEquals(View.INVISIBLE, none.findViewById(R.id.btnSeeMoreVideos).getVisibility());
    }

    // The screen as a map tap opens it (after MainActivity loaded the config), once its channel loaded
    private ChannelDetailActivity open(String channelId) throws Exception {
        // AppTestSupport resets the token before each test, so the config loads once per test and
        // the second open() in a test reuses it.
        if (AppConstants.token.equals(AppConstants.tokenNotLoaded)) {
            loadConfig();
        }
        ChannelDetailActivity a = Robolectric.buildActivity(ChannelDetailActivity.class,
                new Intent().putExtra("channelId", channelId)).setup().get();
        // Matching on field a skips records left by an earlier screen opened in the same test.
        waitFor("the channel", () -> servers.backend().records("channelClick").stream()
                .anyMatch(r -> channelId.equals(r.optString("a"))));
        return a;
    }

    static void waitForImage(Activity a, int id) {
        // A non-null drawable shows the image has been set on the view.
        waitFor("image", () -> ((ImageView) a.findViewById(id)).getDrawable() != null);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private JSONObject single(String action) {
        waitFor(action, () -> !servers.backend().records(action).isEmpty());
        List<JSONObject> records = servers.backend().records(action);
        // Passing the record list as the message shows every duplicate when the count is not 1.
        assertEquals(records.toString(), 1, records.size());
        return records.get(0);
    }

    private static String storedFavouriteTitle(Activity a, String channelId) {
        // This opens the file named FavoriteChannelC at version 1. The star's writes are seen here
        // only if the activity uses the same name.
        SQLiteDatabase db = new FavoriteChannelDbHelper(a, "FavoriteChannelC", null, 1).getReadableDatabase();
        Cursor c = FavoriteChannelDbHelper.findChannel(db, channelId);
        // With no row, moveToFirst is false and null comes back, which is what the unfavourite
        // assertion expects.
        String title = c.moveToFirst() ? c.getString(c.getColumnIndexOrThrow("title")) : null;
        c.close();
        db.close();
        return title;
    }
}
