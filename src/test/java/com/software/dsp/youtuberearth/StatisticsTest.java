/*
 * Tests the trends and most-viewed screens, whose two tabs rank videos and channels by click
 * records on the backend stub, and the actions on their rows: play, open a channel, share,
 * favourite and show a channel on the map. A test seeds clicks with click, opens the screen with
 * openFromDrawer, then reads a tab with rows, row and text. Those helpers wait for the tab's
 * RecyclerView and scroll a position into view. clickMenuItem finds popup and context menus
 * through the window manager. The static helpers are shared with SearchTest through a static
 * import.
 */
package com.software.dsp.youtuberearth;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.software.dsp.youtuberearth.database.FavoriteChannelDbHelper;
import com.software.dsp.youtuberearth.database.FavoriteVideoDbHelper;
import com.software.dsp.youtuberearth.statistics.ChannelStatisticFragment;
import com.software.dsp.youtuberearth.statistics.VideoStatisticFragment;
import com.software.dsp.youtuberearth.util.AppConstants;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;

import stubserver.StubServers;

@RunWith(RobolectricTestRunner.class)
public class StatisticsTest extends AppTestSupport {

    @Test
    public void trendsRankRecordedClicksAndAVideoRowPlays() throws Exception {
        // Config is loaded first so that click sends a current AppConstants.token.
        loadConfig();
        // Seeded counts: two clicks on one video, one on another and one on a channel, so trends
        // ranks those two videos first in that order and that channel first.
        click("videos/videoClick", "GVTmusic001", 2);
        click("videos/videoClick", "BBVfinal001", 1);
        click("channels/channelClick", "UCretroGamesMadrid000001", 1);
        MainActivity main = openFromDrawer(R.id.nav_trends);
        assertEquals("Trends", main.getSupportActionBar().getTitle());

        RecyclerView videos = rows(main, VideoStatisticFragment.class);
        assertEquals(16, videos.getAdapter().getItemCount());
        assertEquals("Musicals on Gran Vía 2025", text(videos, 0, R.id.titleVideo));
        assertEquals("Beach final highlights", text(videos, 1, R.id.titleVideo));
        assertEquals("Best tapas around Sol", text(videos, 2, R.id.titleVideo));
        RecyclerView channels = rows(main, ChannelStatisticFragment.class);
        assertEquals("Retro Games Madrid", text(channels, 0, R.id.channelTitle));
        assertEquals("Madrid Food Walks", text(channels, 1, R.id.channelTitle));

        // Tapping a video title starts the standalone YouTube player for that video and posts a
        // click of its own.
        row(videos, 1).findViewById(R.id.titleVideo).performClick();
        assertPlayer(shadowOf(main).getNextStartedActivity(), "BBVfinal001");
        // Three seeded video clicks plus this tap give four videoClick records; the fourth is the
        // app's.
        JSONObject posted = lastRecord(servers, "videoClick", 4);
        assertEquals("BBVfinal001", posted.getString("a"));
        assertEquals("UCbcnBeachVolley00000001", posted.getString("e"));
        assertEquals(servers.backend().lastToken(), posted.getString("h"));
    }

    @Test
    public void mostViewedCountsOldClicksThatTrendsLeaveOut() throws Exception {
        loadConfig();
        // Moving the stub's clock back 30 days makes these three video and three channel clicks
        // old; trends leaves them out while most viewed counts them.
        servers.backend().setClock(Clock.fixed(Instant.now().minus(Duration.ofDays(30)), ZoneOffset.UTC));
        click("videos/videoClick", "PMPwater002", 3);
        click("channels/channelClick", "UCplazaMayorPainters0001", 3);
        // With the clock restored, the single cocido click is recent.
        servers.backend().setClock(Clock.systemUTC());
        click("videos/videoClick", "LCCcocido01", 1);
        MainActivity main = openFromDrawer(R.id.nav_trends);
        assertEquals("Cocido madrileño step by step", text(rows(main, VideoStatisticFragment.class), 0, R.id.titleVideo));
        assertEquals("Madrid Food Walks", text(rows(main, ChannelStatisticFragment.class), 0, R.id.channelTitle));

        navigate(main, R.id.nav_most_view);
        assertEquals("Most viewed", main.getSupportActionBar().getTitle());
        // Most viewed counts all clicks, so the three old clicks outrank the single recent one.
        assertEquals("Watercolour at sunset", text(rows(main, VideoStatisticFragment.class), 0, R.id.titleVideo));
        assertEquals("Cocido madrileño step by step", text(rows(main, VideoStatisticFragment.class), 1, R.id.titleVideo));
        assertEquals("Plaza Mayor Painters", text(rows(main, ChannelStatisticFragment.class), 0, R.id.channelTitle));
    }

    @Test
    public void videoRowMenuPlaysOpensTheChannelSharesAndTheStarToggles() throws Exception {
        // No clicks are seeded here, so the expected rows are those most viewed shows without
        // them.
        MainActivity main = openFromDrawer(R.id.nav_most_view);
        RecyclerView videos = rows(main, VideoStatisticFragment.class);
        View second = row(videos, 1);

        second.findViewById(R.id.btnVideoOptions).performClick();
        // The seeVideo menu item plays like a title tap and posts the only videoClick record of
        // this test.
        clickMenuItem(R.id.seeVideo);
        assertPlayer(shadowOf(main).getNextStartedActivity(), "MFWchurro02");
        assertEquals("MFWchurro02", lastRecord(servers, "videoClick", 1).getString("a"));

        second.findViewById(R.id.btnVideoOptions).performClick();
        clickMenuItem(R.id.seeChannel);
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals(ChannelDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("UCmadridFoodWalks0000001", detail.getStringExtra("channelId"));

        second.findViewById(R.id.btnVideoOptions).performClick();
        clickMenuItem(R.id.shareVideo);
        assertShared(shadowOf(main).getNextStartedActivity(), AppConstants.mobileVideoUrl + "MFWchurro02");

        second.findViewById(R.id.btnAddFavVideo).performClick();
        assertEquals(List.of("MFWchurro02"), favoriteVideoIds());
        second.findViewById(R.id.btnAddFavVideo).performClick();
        assertEquals(List.of(), favoriteVideoIds());
    }

    @Test
    public void channelRowOpensTheDetailSharesStarsAndShowsItsPlaceOnTheMap() throws Exception {
        MainActivity main = openFromDrawer(R.id.nav_trends);
        RecyclerView channels = rows(main, ChannelStatisticFragment.class);
        // row scrolls position 8 into view first, since a RecyclerView has holders only for rows
        // that are laid out.
        View bcn = row(channels, 8);
        assertEquals("Barcelona Beach Volley", text(channels, 8, R.id.channelTitle));

        bcn.findViewById(R.id.channelTitle).performClick();
        assertDetail(shadowOf(main).getNextStartedActivity(), "UCbcnBeachVolley00000001");
        bcn.findViewById(R.id.btnChannelOptions).performClick();
        clickMenuItem(R.id.seeChannel);
        assertDetail(shadowOf(main).getNextStartedActivity(), "UCbcnBeachVolley00000001");
        bcn.findViewById(R.id.btnChannelOptions).performClick();
        clickMenuItem(R.id.shareChannel);
        assertShared(shadowOf(main).getNextStartedActivity(), AppConstants.mobileChannelUrl + "UCbcnBeachVolley00000001");
        bcn.findViewById(R.id.btnAddFavChannel).performClick();
        assertEquals(List.of("UCbcnBeachVolley00000001"), favoriteChannelIds());

        bcn.findViewById(R.id.btnChannelOptions).performClick();
        // Showing a channel on the map asks the backend for it with a manageChannel request, then
        // switches the main screen to the map at its coordinates.
        clickMenuItem(R.id.seeChannelOnMap);
        JSONObject asked = lastRecord(servers, "manageChannel", 1);
        assertEquals("G_C", asked.getString("l"));
        assertEquals("UCbcnBeachVolley00000001", asked.getString("a"));
        assertMapAt(main, 41.3809, 2.1898);
    }

    @Test
    public void errorAnswersLeaveEmptyTabsAndNoMap() throws Exception {
        MainActivity main = openFromDrawer(R.id.nav_trends);
        // The row is taken before the token change so the list has loaded normally.
        View row = row(rows(main, ChannelStatisticFragment.class), 0);
        // The backend no longer takes the app's token: it answers with an error
        AppConstants.token = "expired";
        row.findViewById(R.id.btnChannelOptions).performClick();
        clickMenuItem(R.id.seeChannelOnMap);
        assertEquals("expired", lastRecord(servers, "manageChannel", 1).getString("j"));
        // After an error answer the statistics screen stays shown and no toast appears.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.main_layout) instanceof StatisticsFragment);
        assertNull(ShadowToast.getTextOfLatestToast());

        // Most viewed, loaded with the bad token, ends with empty tabs.
        navigate(main, R.id.nav_most_view);
        assertEquals(0, rows(main, VideoStatisticFragment.class).getAdapter().getItemCount());
        assertEquals(0, rows(main, ChannelStatisticFragment.class).getAdapter().getItemCount());
    }

    @Test
    public void withTheServerDownTabsAreEmptyAndSeeOnMapToastsAnError() throws Exception {
        MainActivity main = openFromDrawer(R.id.nav_trends);
        View row = row(rows(main, ChannelStatisticFragment.class), 0);
        // With the servers stopped the request cannot connect, and unlike an error answer this
        // shows a toast.
        servers.stop();
        row.findViewById(R.id.btnChannelOptions).performClick();
        clickMenuItem(R.id.seeChannelOnMap);
        waitFor("the error toast", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Something went wrong. Please try again.", ShadowToast.getTextOfLatestToast());

        navigate(main, R.id.nav_most_view);
        assertEquals(0, rows(main, VideoStatisticFragment.class).getAdapter().getItemCount());
        assertEquals(0, rows(main, ChannelStatisticFragment.class).getAdapter().getItemCount());
    }

    @Test
    public void answersArrivingAfterLeavingOnlyCloseTheDialog() throws Exception {
        MainActivity main = openMain();
        // The backend's answers are held until the user has left Trends
        holdTasks();
        navigate(main, R.id.nav_trends);
        // The loading dialog is open before any answer arrives.
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        // Switching to favourites before releasing means every answer arrives after the statistics
        // screen is gone.
        navigate(main, R.id.nav_favorites);
        releaseTasks();
        waitFor("the dialog closed by the last answer", () -> !loading.isShowing());
        // Exactly one trending request was recorded, and favourites stays shown after the late
        // answers.
        assertEquals(1, servers.backend().records("trendingYoutubers").size());
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.main_layout) instanceof FavoritesFragment);
    }

    static MainActivity openMain() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor("the map", () -> main.getSupportFragmentManager().findFragmentById(R.id.main_layout) instanceof MapFragment);
        return main;
    }

    // Picks a drawer item as a tap on it does
    static void navigate(MainActivity main, int navId) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(navId, 0);
        // Idling runs the fragment transaction the drawer action posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static MainActivity openFromDrawer(int navId) {
        MainActivity main = openMain();
        navigate(main, navId);
        return main;
    }

    // The list of a tab of the screen shown, once it is drawn
    static RecyclerView rows(MainActivity main, Class<? extends Fragment> tab) {
        // A lambda cannot assign a local variable, so this list carries the RecyclerView out of
        // waitFor.
        List<RecyclerView> found = new ArrayList<>();
        waitFor("the " + tab.getSimpleName() + " list", () -> {
            Fragment screen = main.getSupportFragmentManager().findFragmentById(R.id.main_layout);
            for (Fragment f : screen.getChildFragmentManager().getFragments()) {
                // The tab's root view is the RecyclerView itself, hence the cast; a tab whose view
                // is not created yet keeps the wait going.
                if (tab.isInstance(f) && f.getView() != null) {
                    found.add((RecyclerView) f.getView());
                    return true;
                }
            }
            return false;
        });
        return found.get(0);
    }

    // The row view of an adapter position, scrolled into view
    static View row(RecyclerView list, int position) {
        // Scrolling and then idling lets layout bind a holder for the position; without it a far
        // row such as 8 has no holder and the assert fails.
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        assertNotNull("row " + position, holder);
        return holder.itemView;
    }

    static String text(RecyclerView list, int position, int viewId) {
        return ((TextView) row(list, position).findViewById(viewId)).getText().toString();
    }

    // Taps an item of the menu shown last (a popup menu or a context menu)
    static void clickMenuItem(int itemId) {
        // Idling first attaches the popup or context menu that the previous click opened.
        shadowOf(Looper.getMainLooper()).idle();
        String[] names = WindowManagerGlobal.getInstance().getViewRootNames();
        // Window roots are searched newest first, so the menu shown last is found before older
        // windows.
        for (int n = names.length - 1; n >= 0; n--) {
            ListView list = findList(WindowManagerGlobal.getInstance().getRootView(names[n]));
            // Items come from the adapter, and child i is taken as the view of item i, so the list
            // is expected to start at position 0.
            for (int i = 0; list != null && i < list.getAdapter().getCount(); i++) {
                Object item = list.getAdapter().getItem(i);
                if (item instanceof MenuItem && ((MenuItem) item).getItemId() == itemId) {
                    // performItemClick delivers the choice to the menu's listener as a tap does;
                    // idling afterwards runs whatever the item posts.
                    list.performItemClick(list.getChildAt(i), i, list.getAdapter().getItemId(i));
                    shadowOf(Looper.getMainLooper()).idle();
                    return;
                }
            }
        }
        // Reached when no window holds a list with that item.
        fail("no menu item " + itemId + " shown");
    }

    /**
     * Depth-first search for the first ListView at or under v, or null when there is none.
     */
    private static ListView findList(View v) {
        if (v instanceof ListView) {
            return (ListView) v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            ListView list = findList(((ViewGroup) v).getChildAt(i));
            if (list != null) {
                return list;
            }
        }
        return null;
    }

    static void assertPlayer(Intent intent, String videoId) {
        // The player is launched by action name, with the video id and developer key as extras.
        assertEquals("com.google.android.youtube.api.StandalonePlayerActivity.START", intent.getAction());
        assertEquals(videoId, intent.getStringExtra("video_id"));
        assertEquals(AppConstants.youtubeApiKey, intent.getStringExtra("developer_key"));
    }

    static void assertDetail(Intent intent, String channelId) {
        assertEquals(ChannelDetailActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(channelId, intent.getStringExtra("channelId"));
    }

    static void assertShared(Intent chooser, String text) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(text, send.getStringExtra(Intent.EXTRA_TEXT));
    }

    // The main screen shows a map at that place, with the drawer's map item checked and its title
    static void assertMapAt(MainActivity main, double lat, double lng) {
        // The wait also needs getMap() to be non-null, because the camera position is read from
        // the map object.
        waitFor("the map at the place", () -> main.getSupportFragmentManager().findFragmentById(R.id.main_layout) instanceof MapFragment
                && ((MapFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_layout)).getMap() != null);
        LatLng target = ((MapFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_layout)).getMap().getCameraPosition().target;
        assertEquals(lat, target.latitude, 1e-6);
        assertEquals(lng, target.longitude, 1e-6);
        assertTrue(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_map).isChecked());
        assertEquals("Map", main.getSupportActionBar().getTitle());
    }

    // The n-th body received for an action, once it has arrived
    static JSONObject lastRecord(StubServers servers, String action, int n) {
        // Waits for at least n records, then requires exactly n, so an extra record fails the
        // test; n counts from 1, so n = 4 returns index 3.
        waitFor(n + " " + action + " records", () -> servers.backend().records(action).size() >= n);
        assertEquals(n, servers.backend().records(action).size());
        return servers.backend().records(action).get(n - 1);
    }

    static List<String> favoriteVideoIds() {
        // A new helper is opened on each call, so the ids reflect the database at that moment.
        return FavoriteVideoDbHelper.getAllVideoIds(new FavoriteVideoDbHelper(RuntimeEnvironment.getApplication(),
                "FavoriteVideoC", null, 1).getReadableDatabase());
    }

    static List<String> favoriteChannelIds() {
        return FavoriteChannelDbHelper.getAllChannelIds(new FavoriteChannelDbHelper(RuntimeEnvironment.getApplication(),
                "FavoriteChannelC", null, 1).getReadableDatabase());
    }

    // Posts n click records for an item, as other users' devices do
    void click(String path, String id, int n) throws Exception {
        // Video and channel click bodies carry the token under different keys; the videoClick
        // check above reads it under h.
        String key = path.startsWith("videos/") ? "h" : "j";
        for (int i = 0; i < n; i++) {
            // Each click is a separate POST sent straight to the backend stub, outside the app.
            HttpURLConnection c = (HttpURLConnection) new URL(servers.backendUrl() + path).openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            // The body is written and closed before getResponseCode, which sends the request and
            // reads the status; every click must get 200.
            try (OutputStream out = c.getOutputStream()) {
                out.write(new JSONObject().put("a", id).put(key, AppConstants.token).toString().getBytes(StandardCharsets.UTF_8));
            }
            assertEquals(200, c.getResponseCode());
        }
    }
}
