/*
 * Covers channel search end to end: the query typed on the search screen, the request body the
 * backend stub records, the result activity's list and its row actions, the no-result layout, and
 * error or no-server answers. The helpers form a chain. search fills the field and presses the
 * button, results builds the activity the main screen asked to start and waits for its progress
 * dialog to close, and titles and row then read its ListView. Favourites and menu taps use the
 * static helpers imported from StatisticsTest.
 */
package com.software.dsp.youtuberearth;

import static com.software.dsp.youtuberearth.StatisticsTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.google.android.gms.maps.model.LatLng;
import com.software.dsp.youtuberearth.cluster.ChannelItem;
import com.software.dsp.youtuberearth.util.AppConstants;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SearchTest extends AppTestSupport {

    @Test
    public void searchFromTheMapListsMatchesAndShowsOneOnTheResultScreensMap() throws Exception {
        MainActivity main = openMain();
        // The search button on the map opens the search screen; idling the main looper lets that
        // fragment transaction run before it is checked.
        main.findViewById(R.id.btnSearch).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.main_layout) instanceof SearchChannelFragment);
        assertEquals("Search channel", main.getSupportActionBar().getTitle());
        EditText input = main.findViewById(R.id.textFreeSearch);
        input.setText("madrid");
        // Sending the IME action starts the search here; the other tests press the button instead.
        input.onEditorAction(EditorInfo.IME_ACTION_SEND);

        SearchChannelResultActivity result = results(main);
        // The first record for this action holds the typed query and the token the app sent.
        JSONObject asked = servers.backend().records("searchYoutubers").get(0);
        assertEquals("madrid", asked.getString("d"));
        assertEquals(servers.backend().lastToken(), asked.getString("j"));
        assertEquals(List.of("Madrid Food Walks", "Madrid Tech Meetups", "Retro Games Madrid"), titles(result));

        // Position 1 is the second title listed above.
        View tech = row(result, 1);
        tech.findViewById(R.id.btnAddFavChannel).performClick();
        assertEquals(List.of("UCmadridTechMeetups00001"), favoriteChannelIds());
        tech.findViewById(R.id.btnChannelOptions).performClick();
        clickMenuItem(R.id.seeChannelOnMap);
        // The map opens inside the result activity's own container, not the main screen, and the
        // wait also needs the map object before its camera can be read.
        waitFor("the map", () -> result.getSupportFragmentManager().findFragmentById(R.id.content_search_result) instanceof MapFragment
                && ((MapFragment) result.getSupportFragmentManager().findFragmentById(R.id.content_search_result)).getMap() != null);
        MapFragment map = (MapFragment) result.getSupportFragmentManager().findFragmentById(R.id.content_search_result);
        LatLng target = map.getMap().getCameraPosition().target;
        assertEquals(40.4195, target.latitude, 1e-6);
        assertEquals(-3.7045, target.longitude, 1e-6);

        // Each map type change goes through the map's type button and its popup menu.
        map.getView().findViewById(R.id.btnMapType).performClick();
        clickMenuItem(R.id.typeSatellite);
        assertEquals(2, map.getMap().getMapType());
        map.getView().findViewById(R.id.btnMapType).performClick();
        clickMenuItem(R.id.typeHybrid);
        assertEquals(4, map.getMap().getMapType());
    }

    @Test
    public void resultRowsOpenTheDetailShareAndToggleTheStar() throws Exception {
        SearchChannelResultActivity result = searchFromDrawer("gaudi");
        // Only one channel matches this query, so its row is at position 0.
        assertEquals(List.of("Gaudí Architecture Tours"), titles(result));
        View gaudi = row(result, 0);

        // getNextStartedActivity consumes each intent it returns, so each check reads the intent
        // started by the action just before it.
        gaudi.findViewById(R.id.lstChannelTitle).performClick();
        assertDetail(shadowOf(result).getNextStartedActivity(), "UCgaudiTours000000000001");
        gaudi.findViewById(R.id.btnChannelOptions).performClick();
        clickMenuItem(R.id.seeChannelList);
        assertDetail(shadowOf(result).getNextStartedActivity(), "UCgaudiTours000000000001");
        gaudi.findViewById(R.id.btnChannelOptions).performClick();
        clickMenuItem(R.id.shareChannelList);
        assertShared(shadowOf(result).getNextStartedActivity(), AppConstants.mobileChannelUrl + "UCgaudiTours000000000001");

        // The star toggles: the second tap removes the channel saved by the first.
        gaudi.findViewById(R.id.btnAddFavChannel).performClick();
        assertEquals(List.of("UCgaudiTours000000000001"), favoriteChannelIds());
        gaudi.findViewById(R.id.btnAddFavChannel).performClick();
        assertEquals(List.of(), favoriteChannelIds());
    }

    @Test
    public void noMatchShowsTheNoResultLayoutWhoseBackButtonCloses() throws Exception {
        SearchChannelResultActivity result = searchFromDrawer("flamenco");
        // The no-result layout replaces the list, so the list view is no longer in the hierarchy.
        waitFor("the no-result layout", () -> result.findViewById(R.id.btnBackNoVideo) != null);
        assertNull(result.findViewById(R.id.lstItemsListView));
        result.findViewById(R.id.btnBackNoVideo).performClick();
        assertTrue(result.isFinishing());
    }

    @Test
    public void anErrorAnswerOrNoServerLeavesAnEmptyList() throws Exception {
        MainActivity main = openFromDrawer(R.id.nav_search_channel);
        // The backend no longer takes the app's token: it answers with an error
        AppConstants.token = "expired";
        // The request still goes out with the replaced token, but the list ends with no adapter.
        SearchChannelResultActivity result = search(main, "madrid");
        assertEquals("expired", servers.backend().records("searchYoutubers").get(0).getString("j"));
        assertNull(((ListView) result.findViewById(R.id.lstItemsListView)).getAdapter());

        // With the servers stopped the next search cannot connect; results still returns because
        // the progress dialog is closed, and the list again has no adapter.
        servers.stop();
        result = search(main, "madrid");
        assertNull(((ListView) result.findViewById(R.id.lstItemsListView)).getAdapter());
    }

    private SearchChannelResultActivity searchFromDrawer(String text) {
        return search(openFromDrawer(R.id.nav_search_channel), text);
    }

    // Types the text and presses the search button
    static SearchChannelResultActivity search(MainActivity main, String text) {
        ((EditText) main.findViewById(R.id.textFreeSearch)).setText(text);
        // Unlike the first test, this path presses the button rather than sending the IME action.
        main.findViewById(R.id.btnSearch).performClick();
        return results(main);
    }

    // Starts the result screen the search asked for and waits until its request is answered
    private static SearchChannelResultActivity results(MainActivity main) {
        // Robolectric only records the intent the main screen started, so the result activity is
        // built from it by hand to run its lifecycle.
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(SearchChannelResultActivity.class.getName(), started.getComponent().getClassName());
        SearchChannelResultActivity result = Robolectric.buildActivity(SearchChannelResultActivity.class, started).setup().get();
        // The latest dialog is the one the result activity opened for its request; its closing is
        // how the finished request is detected.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);
        waitFor("the search answer", () -> !progress.isShowing());
        return result;
    }

    private static List<String> titles(SearchChannelResultActivity result) {
        ListView list = result.findViewById(R.id.lstItemsListView);
        List<String> titles = new ArrayList<>();
        // Titles come from the adapter's ChannelItem objects, so no row has to be drawn to read
        // them.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            titles.add(((ChannelItem) list.getAdapter().getItem(i)).getTitle());
        }
        return titles;
    }

    // The row view of a result, as the list draws it
    static View row(SearchChannelResultActivity result, int position) {
        ListView list = result.findViewById(R.id.lstItemsListView);
        // A Robolectric ListView has no child views until its items are populated, so this creates
        // the rows first.
        shadowOf(list).populateItems();
        // Child indices count from the first visible row: position 1 with the first visible at 0
        // is child 1.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }
}
