/*
 * Tests for the Favorites screen, whose two tabs, FavoriteVideosFragment and
 * FavoriteChannelsFragment, list rows starred elsewhere in the app. Most tests fill the favourites
 * through starInTrends, which stars rows in Trends, or through a channel search. They then
 * navigate to Favorites and check row text, taps, row menus, unstarring and "see on map" requests.
 * Helpers such as rows, row, text, navigate, clickMenuItem and lastRecord come from
 * StatisticsTest's static import and the base class. The stub servers record what the app posts,
 * and tests read those JSON records back by request name.
 */
package com.software.dsp.youtuberearth;

import static com.software.dsp.youtuberearth.StatisticsTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.software.dsp.youtuberearth.cluster.ChannelItem;
import com.software.dsp.youtuberearth.favorite.FavoriteChannelsFragment;
import com.software.dsp.youtuberearth.favorite.FavoriteVideosFragment;
import com.software.dsp.youtuberearth.model.ContentItem;
import com.software.dsp.youtuberearth.statistics.ChannelStatisticFragment;
import com.software.dsp.youtuberearth.statistics.VideoStatisticFragment;
import com.software.dsp.youtuberearth.util.AppConstants;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FavoritesTest extends AppTestSupport {

    @Test
    public void starredVideosAndChannelsAreListedInTwoTabsWhereRowsPlayOrOpenTheDetail() throws Exception {
        // Stars Trends video rows 2 and 6 and channel row 8, which gives two favourite videos and
        // one favourite channel.
        MainActivity main = starInTrends(new int[]{2, 6}, 8);
        navigate(main, R.id.nav_favorites);
        assertEquals("Favorites", main.getSupportActionBar().getTitle());
        RecyclerView videos = rows(main, FavoriteVideosFragment.class);
        assertEquals(2, videos.getAdapter().getItemCount());
        assertEquals("San Miguel market tour", text(videos, 0, R.id.titleVideoFav));
        // The date is shown as the stored "yyyy-MM-dd" text.
        assertEquals("2025-02-03", text(videos, 0, R.id.dateVideoFav));
        assertEquals("Musicals on Gran Vía 2025", text(videos, 1, R.id.titleVideoFav));
        RecyclerView channels = rows(main, FavoriteChannelsFragment.class);
        assertEquals(1, channels.getAdapter().getItemCount());
        assertEquals("Barcelona Beach Volley", text(channels, 0, R.id.channelTitle));

        // Tapping the thumbnail both starts the player and posts a "videoClick" record whose "a"
        // is the video id and "e" is its channel's id.
        row(videos, 1).findViewById(R.id.imageVideoFav).performClick();
        assertPlayer(shadowOf(main).getNextStartedActivity(), "GVTmusic001");
        JSONObject posted = lastRecord(servers, "videoClick", 1);
        assertEquals("GVTmusic001", posted.getString("a"));
        assertEquals("UCgranViaTheatre00000001", posted.getString("e"));
        // Tapping a channel's title opens ChannelDetailActivity for that channel.
        row(channels, 0).findViewById(R.id.channelTitle).performClick();
        assertDetail(shadowOf(main).getNextStartedActivity(), "UCbcnBeachVolley00000001");
    }

    @Test
    public void menusWorkAsInTrendsAndUnstarringRemovesFromTheDatabase() throws Exception {
        // Stars only video row 0 (the tapas video), plus channel row 8.
        MainActivity main = starInTrends(new int[]{0}, 8);
        navigate(main, R.id.nav_favorites);
        View video = row(rows(main, FavoriteVideosFragment.class), 0);
        View channel = row(rows(main, FavoriteChannelsFragment.class), 0);

        video.findViewById(R.id.btnVideoOptionsFav).performClick();
        clickMenuItem(R.id.seeVideo);
        assertPlayer(shadowOf(main).getNextStartedActivity(), "MFWtapas001");
        assertEquals("MFWtapas001", lastRecord(servers, "videoClick", 1).getString("a"));
        video.findViewById(R.id.btnVideoOptionsFav).performClick();
        clickMenuItem(R.id.seeChannel);
        assertDetail(shadowOf(main).getNextStartedActivity(), "UCmadridFoodWalks0000001");
        video.findViewById(R.id.btnVideoOptionsFav).performClick();
        clickMenuItem(R.id.shareVideo);
        assertShared(shadowOf(main).getNextStartedActivity(), AppConstants.mobileVideoUrl + "MFWtapas001");

        // On a favourites row the star button unstars, which deletes the item from the database
        // that favoriteVideoIds reads.
        video.findViewById(R.id.btnAddFavVideo).performClick();
        assertEquals(List.of(), favoriteVideoIds());
        channel.findViewById(R.id.btnAddFavChannel).performClick();
        assertEquals(List.of(), favoriteChannelIds());
        // The row view stays in place after unstarring, so a second tap on the same star adds the
        // channel back.
        channel.findViewById(R.id.btnAddFavChannel).performClick();
        assertEquals(List.of("UCbcnBeachVolley00000001"), favoriteChannelIds());

        channel.findViewById(R.id.btnChannelOptions).performClick();
        clickMenuItem(R.id.seeChannel);
        assertDetail(shadowOf(main).getNextStartedActivity(), "UCbcnBeachVolley00000001");
        channel.findViewById(R.id.btnChannelOptions).performClick();
        clickMenuItem(R.id.shareChannel);
        assertShared(shadowOf(main).getNextStartedActivity(), AppConstants.mobileChannelUrl + "UCbcnBeachVolley00000001");
        channel.findViewById(R.id.btnChannelOptions).performClick();
        // "See on map" posts a "manageChannel" request with "l" set to "G_C" and "a" set to the
        // channel id, and the answer moves the map to the channel's place in Barcelona.
        clickMenuItem(R.id.seeChannelOnMap);
        JSONObject asked = lastRecord(servers, "manageChannel", 1);
        assertEquals("G_C", asked.getString("l"));
        assertEquals("UCbcnBeachVolley00000001", asked.getString("a"));
        assertMapAt(main, 41.3809, 2.1898);
    }

    @Test
    public void emptyAtFirstThenSeeOnMapFailsQuietlyOnAnErrorAnswerAndToastsWithNoServer() throws Exception {
        // On a fresh start no favourites exist, so both tab adapters are empty.
        MainActivity main = openFromDrawer(R.id.nav_favorites);
        assertEquals(0, rows(main, FavoriteVideosFragment.class).getAdapter().getItemCount());
        assertEquals(0, rows(main, FavoriteChannelsFragment.class).getAdapter().getItemCount());

        navigate(main, R.id.nav_search_channel);
        // Stars the first result of a channel search for "gaudi", so the favourite comes from
        // Search instead of Trends.
        SearchTest.row(SearchTest.search(main, "gaudi"), 0).findViewById(R.id.btnAddFavChannel).performClick();
        navigate(main, R.id.nav_favorites);
        View gaudi = row(rows(main, FavoriteChannelsFragment.class), 0);
        assertEquals("Gaudí Architecture Tours", ((android.widget.TextView) gaudi.findViewById(R.id.channelTitle)).getText().toString());

        // The backend no longer takes the app's token: it answers with an error
        AppConstants.token = "expired";
        gaudi.findViewById(R.id.btnChannelOptions).performClick();
        clickMenuItem(R.id.seeChannelOnMap);
        assertEquals("expired", lastRecord(servers, "manageChannel", 1).getString("j"));
        // Lets the answer be handled on the main looper. The quiet failure means no navigation
        // away from Favorites and no toast.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.main_layout) instanceof FavoritesFragment);
        assertNull(ShadowToast.getTextOfLatestToast());

        // With the servers stopped the request itself fails, and that path does show the error
        // toast.
        servers.stop();
        gaudi.findViewById(R.id.btnChannelOptions).performClick();
        clickMenuItem(R.id.seeChannelOnMap);
        waitFor("the error toast", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Something went wrong. Please try again.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void placeArrivingAfterLeavingFavoritesOnlyClosesTheDialog() {
        // An empty array stars no videos, so only channel row 8 is starred.
        MainActivity main = starInTrends(new int[0], 8);
        navigate(main, R.id.nav_favorites);
        View channel = row(rows(main, FavoriteChannelsFragment.class), 0);
        // Holding background tasks keeps the progress dialog up while the user leaves for Privacy.
        // Releasing them lets the place arrive afterwards, and it must only close the dialog and
        // leave Privacy shown.
        holdTasks();
        channel.findViewById(R.id.btnChannelOptions).performClick();
        clickMenuItem(R.id.seeChannelOnMap);
        Dialog progress = ShadowDialog.getLatestDialog();
        navigate(main, R.id.nav_privacy);
        releaseTasks();
        assertFalse(progress.isShowing());
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.main_layout) instanceof PrivacyFragment);
    }

    @Test
    public void listsRebuiltFromSavedArgumentsShowTheirRows() {
        MainActivity main = openMain();
        // One item per list, so each rebuilt list must show exactly one row.
        ContentItem[] videos = {new ContentItem("Tapas", "MFWtapas001", "2025-05-20", null, "thumb", "UCmadridFoodWalks0000001")};
        ChannelItem[] channels = {new ChannelItem(0, 0, 0, "UCmadridFoodWalks0000001", "thumb", "Madrid Food Walks", null)};
        Fragment[] lists = {VideoStatisticFragment.newInstance(videos), ChannelStatisticFragment.newInstance(channels),
                FavoriteVideosFragment.newInstance(videos), FavoriteChannelsFragment.newInstance(channels)};
        for (Fragment list : lists) {
            // As after the process was ended: the arguments come back from a parcel
            Parcel parcel = Parcel.obtain();
            // The arguments Bundle is written to a Parcel and read back, as happens when fragments
            // are restored after the process ends.
            list.getArguments().writeToParcel(parcel, 0);
            // The position is reset to 0 so reading starts at the beginning of what was written.
            parcel.setDataPosition(0);
            Bundle restored = Bundle.CREATOR.createFromParcel(parcel);
            // Sets the app's class loader on the restored Bundle so its ContentItem and
            // ChannelItem arrays can be unparcelled.
            restored.setClassLoader(ContentItem.class.getClassLoader());
            list.setArguments(restored);
            // commitNow creates the fragment's view synchronously, so getView is ready for the
            // assertion that follows.
            main.getSupportFragmentManager().beginTransaction().replace(R.id.main_layout, list).commitNow();
            assertEquals(1, ((RecyclerView) list.getView()).getAdapter().getItemCount());
        }
    }

    // Opens Trends and taps the stars of those video rows and that channel row
    private static MainActivity starInTrends(int[] videoRows, int channelRow) {
        // Each row's star button adds that video or channel to the favourites databases.
        MainActivity main = openFromDrawer(R.id.nav_trends);
        RecyclerView videos = rows(main, VideoStatisticFragment.class);
        for (int position : videoRows) {
            row(videos, position).findViewById(R.id.btnAddFavVideo).performClick();
        }
        row(rows(main, ChannelStatisticFragment.class), channelRow).findViewById(R.id.btnAddFavChannel).performClick();
        return main;
    }
}
