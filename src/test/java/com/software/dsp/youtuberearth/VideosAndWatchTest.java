/*
 * Robolectric tests for a channel's video list, which is opened the way the channel detail
 * screen's see-more button opens it, and for the watch screen. openList loads the config, builds
 * ChannelDetailActivity and clicks see-more, then builds the list from the intent that click
 * started. The tests check rows and thumbnails fetched from the youtube test server. They check
 * the video_id extras of the player intents each tap starts, the videoClick stats the backend
 * records, favourites stored through FavoriteVideoDbHelper, and the options dialog's play and
 * share items. The watch test checks that the player runs full screen and that leaving full screen
 * releases it and finishes the activity.
 */
package com.software.dsp.youtuberearth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.youtube.player.PlainYouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;
import com.software.dsp.youtuberearth.database.FavoriteVideoDbHelper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

// A channel's videos, opened from the channel detail's "see more"; the watch screen.
@RunWith(RobolectricTestRunner.class)
public class VideosAndWatchTest extends AppTestSupport {

    @Test
    public void listShowsTheVideosAndPlaysEachStatOnce() throws Exception {
        // The list title and four rows come from the test data for channel
        // UCmadridFoodWalks0000001.
        VideosChannelActivity v = openList();
        assertEquals("Madrid Food Walks", text(v.findViewById(R.id.txtVideosChannelTitle)));
        ListView list = v.findViewById(R.id.lstVideosChannelView);
        // getChildCount counts only rows that are laid out, so this relies on all four rows being
        // attached.
        assertEquals(4, list.getChildCount());
        assertEquals("Best tapas around Sol", text(list.getChildAt(0).findViewById(R.id.lstTextTitle)));
        assertEquals("2025-05-20", text(list.getChildAt(0).findViewById(R.id.lstTextDate)));
        assertEquals("Squid sandwich ranking", text(list.getChildAt(3).findViewById(R.id.lstTextTitle)));
        assertEquals("2024-11-28", text(list.getChildAt(3).findViewById(R.id.lstTextDate)));
        // Waits for the first row's image, then for the thumbnail requests of rows 1 to 3 to reach
        // the youtube server.
        ChannelDetailTest.waitForImage(v, R.id.lstImageView);
        waitFor("row thumbnails", () -> servers.youtube().requests().containsAll(List.of(
                "/thumb/MFWchurro02.png", "/thumb/MFWmarket03.png", "/thumb/MFWbocata04.png")));

        // Title, thumbnail and date of a row all play it; its stat is posted once
        assertEquals("MFWchurro02", play(v, list.getChildAt(1).findViewById(R.id.lstTextTitle)));
        // Three taps hit two videos: title and thumbnail of row 1 both give MFWchurro02, and row
        // 0's date gives MFWtapas001. The stats check below expects two posts, so a second tap on
        // the same video posts no stat.
        assertEquals("MFWchurro02", play(v, list.getChildAt(1).findViewById(R.id.lstImageView)));
        assertEquals("MFWtapas001", play(v, list.getChildAt(0).findViewById(R.id.lstTextDate)));
        waitFor("two stats", () -> servers.backend().records("videoClick").size() >= 2);
        // waitFor only proves at least two stats. The pause lets a late third post arrive, so the
        // exact count of 2 is meaningful.
        Thread.sleep(300);
        List<JSONObject> stats = servers.backend().records("videoClick");
        assertEquals(stats.toString(), 2, stats.size());
        // The two posts may arrive in either order, so the churros stat is picked by its field a.
        JSONObject churros = stats.get(0).getString("a").equals("MFWchurro02") ? stats.get(0) : stats.get(1);
        assertEquals("Churros at dawn", churros.getString("b"));
        assertEquals("2025-04-11", churros.getString("c"));
        assertTrue(churros.getString("d").endsWith("/thumb/MFWchurro02.png"));
        assertEquals("UCmadridFoodWalks0000001", churros.getString("e"));
        // Field h must carry the token the backend handed out last.
        assertEquals(servers.backend().lastToken(), churros.getString("h"));
    }

    @Test
    public void starsToggleStoredFavouritesShownWhenTheListOpensAgain() throws Exception {
        VideosChannelActivity v = openList();
        ImageButton star = ((ListView) v.findViewById(R.id.lstVideosChannelView)).getChildAt(2)
                .findViewById(R.id.btnAddFavVideo);
        // getCreatedFromResId names the drawable resource the star was given, so ic_no_fav means
        // the row starts unstarred.
        assertEquals(R.drawable.ic_no_fav, shadowOf(star.getDrawable()).getCreatedFromResId());
        star.performClick();
        assertEquals(R.drawable.ic_fav, shadowOf(star.getDrawable()).getCreatedFromResId());
        // One click both swaps the icon and writes the row into the favourites database.
        assertEquals("San Miguel market tour", storedFavouriteTitle(v, "MFWmarket03"));

        // Building a fresh activity from the same intent shows the star state is read back from
        // storage, not kept in the first activity's views.
        VideosChannelActivity again = Robolectric.buildActivity(VideosChannelActivity.class, v.getIntent()).setup().get();
        ListView list = again.findViewById(R.id.lstVideosChannelView);
        assertEquals(R.drawable.ic_fav, starIcon(list, 2));
        assertEquals(R.drawable.ic_no_fav, starIcon(list, 1));
        ((ImageButton) list.getChildAt(2).findViewById(R.id.btnAddFavVideo)).performClick();
        assertEquals(R.drawable.ic_no_fav, starIcon(list, 2));
        // Unstarring in the second activity deletes the row. The lookup may use either activity as
        // its context.
        assertNull(storedFavouriteTitle(v, "MFWmarket03"));
    }

    @Test
    public void contextMenuPlaysOrSharesTheRow() throws Exception {
        VideosChannelActivity v = openList();
        ListView list = v.findViewById(R.id.lstVideosChannelView);

        list.getChildAt(1).findViewById(R.id.btnVideoOptions).performClick();
        // Item 0 of the options dialog plays the row and posts its stat like a tap does.
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(0);
        assertEquals("MFWchurro02", shadowOf(v).getNextStartedActivity().getStringExtra("video_id"));
        waitFor("the stat", () -> !servers.backend().records("videoClick").isEmpty());
        assertEquals("MFWchurro02", servers.backend().records("videoClick").get(0).getString("a"));

        list.getChildAt(2).findViewById(R.id.btnVideoOptions).performClick();
        // Item 1 shares. The share intent arrives wrapped in a chooser under EXTRA_INTENT.
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(1);
        Intent chooser = shadowOf(v).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("San Miguel market tour", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("https://m.youtube.com/watch?v=MFWmarket03", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void watchScreenPlaysFullScreenPostsTheStatAndClosesOnLeavingFullScreen() throws Exception {
        loadConfig();
        // The watch screen takes its data under its own extra keys, not the list's video_id.
        Intent watch = new Intent().putExtra("videoID", "GVTmusic001").putExtra("videoTittle", "Musicals on Gran Vía 2025")
                .putExtra("publishedDate", "2025-01-19").putExtra("urlImageVideo", servers.youtube().mediaUrl()
                        + "thumb/GVTmusic001.png").putExtra("channelId", "UCgranViaTheatre00000001");
        WatchVideoActivity w = Robolectric.buildActivity(WatchVideoActivity.class, watch).setup().get();
        YouTubePlayerView view = w.findViewById(R.id.youtube_player_view_videos);
        // The player is attached asynchronously, so the test polls until getPlayer is non-null.
        waitFor("the player", () -> view.getPlayer() != null);
        PlainYouTubePlayer player = view.getPlayer();
        assertEquals("GVTmusic001", player.getVideoId());
        assertTrue(player.isPlaying());
        assertTrue(player.isFullscreen());

        waitFor("the stat", () -> !servers.backend().records("videoClick").isEmpty());
        JSONObject stat = servers.backend().records("videoClick").get(0);
        assertEquals("GVTmusic001", stat.getString("a"));
        assertEquals("Musicals on Gran Vía 2025", stat.getString("b"));
        assertEquals("2025-01-19", stat.getString("c"));
        assertTrue(stat.getString("d").endsWith("/thumb/GVTmusic001.png"));
        assertEquals("UCgranViaTheatre00000001", stat.getString("e"));
        assertEquals(servers.backend().lastToken(), stat.getString("h"));

        // Checked first, so the finish below is shown to come from leaving full screen.
        assertFalse(w.isFinishing());
        player.setFullscreen(false);
        assertTrue(player.isReleased());
        assertTrue(w.isFinishing());
    }

    // The list as the channel detail's "see more" opens it
    private VideosChannelActivity openList() throws Exception {
        loadConfig();
        ChannelDetailActivity d = Robolectric.buildActivity(ChannelDetailActivity.class,
                new Intent().putExtra("channelId", "UCmadridFoodWalks0000001")).setup().get();
        waitFor("see more", () -> d.findViewById(R.id.btnSeeMoreVideos).getVisibility() == View.VISIBLE);
        // Also waits for the detail screen's channelClick record, so the list opens only after
        // that post has landed.
        waitFor("the view record", () -> !servers.backend().records("channelClick").isEmpty());
        d.findViewById(R.id.btnSeeMoreVideos).performClick();
        // getNextStartedActivity consumes the intent the see-more click started.
        return Robolectric.buildActivity(VideosChannelActivity.class, shadowOf(d).getNextStartedActivity()).setup().get();
    }

    // Taps the view and returns the video id of the player intent it started
    private static String play(VideosChannelActivity v, View view) {
        view.performClick();
        // Consuming the intent means each call sees only its own tap. A tap that starts nothing
        // yields null here and the call throws.
        return shadowOf(v).getNextStartedActivity().getStringExtra("video_id");
    }

    private static String text(View view) {
        // Throws ClassCastException if the view is not a TextView.
        return ((TextView) view).getText().toString();
    }

    private static int starIcon(ListView list, int row) {
        // Reads the resource id the row's star drawable was created from.
        return shadowOf(((ImageButton) list.getChildAt(row).findViewById(R.id.btnAddFavVideo)).getDrawable())
                .getCreatedFromResId();
    }

    private static String storedFavouriteTitle(Activity a, String videoId) {
        // Opens the favourites database by its name, FavoriteVideoC, at version 1.
        SQLiteDatabase db = new FavoriteVideoDbHelper(a, "FavoriteVideoC", null, 1).getReadableDatabase();
        Cursor c = FavoriteVideoDbHelper.findVideo(db, videoId);
        // Gives null when no row matches the id, which the unstar check relies on.
        String title = c.moveToFirst() ? c.getString(c.getColumnIndexOrThrow("title")) : null;
        // Cursor and database are closed on each call, so repeated lookups leave nothing open.
        c.close();
        db.close();
        return title;
    }
}
