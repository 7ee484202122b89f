/*
 * Tests for the map screen: loading channels near the camera centre through "getYoutubers"
 * requests (lat "b", lng "c", zoom "q", token "j"), the reload rules by zoom and distance, the
 * eye, refresh, location and map-type buttons, marker info windows, the cluster list activity and
 * the clustering rule. Before each test, AsyncTask's executor is replaced by a counting
 * single-thread executor, and settle waits for that count to reach zero and then idles the main
 * looper. openMap must run first, because it sets the activity and map fields that moveTo, click
 * and the marker helpers use.
 */
package com.software.dsp.youtuberearth;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.clustering.ClusterManager;
import com.software.dsp.youtuberearth.cluster.ChannelClusterRenderer;
import com.software.dsp.youtuberearth.cluster.ChannelItem;
import com.software.dsp.youtuberearth.cluster.NonHierarchicalClusterAlgorithm;
import com.software.dsp.youtuberearth.database.FavoriteChannelDbHelper;
import com.software.dsp.youtuberearth.util.AppConstants;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

// Channels near the camera centre on the map, the zoom and distance rules, the map's buttons;
// Markers and clusters opened; the clustering rule.
@RunWith(RobolectricTestRunner.class)
public class MapTest extends AppTestSupport {

    static final double MADRID_LAT = 40.4168;
    static final double MADRID_LNG = -3.7038;

    /**
     * Static so settle can read it. It is atomic because the test thread increments it and the
     * executor thread decrements it.
     */
    private static final AtomicInteger running = new AtomicInteger();
    MainActivity activity;
    GoogleMap map;

    // Background tasks run one at a time (as AsyncTask's serial executor does), counted so that
    // settle() knows when they are done.
    @Before
    public void countBackgroundTasks() {
        // A new single thread for each test, so tasks run in the order submitted, one at a time.
        final ExecutorService thread = Executors.newSingleThreadExecutor();
        ShadowPausedAsyncTask.overrideExecutor(command -> {
            // Incremented before handing off the task, so settle never sees zero while a task is
            // still queued.
            running.incrementAndGet();
            thread.execute(() -> {
                try {
                    command.run();
                } finally {
                    // Decremented in finally so a task that throws still counts as done and settle
                    // does not wait for it.
                    running.decrementAndGet();
                }
            });
        });
    }

    // Waits for the background tasks and what they posted to the main looper.
    static void settle() {
        waitFor("background tasks", () -> running.get() == 0);
        // Idling after the count hits zero runs the results that the tasks posted back to the main
        // thread, so the order of these two steps matters.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // A returning user (consent given) starts the app; the map loads the channels around Madrid.
    void openMap() {
        // With consent stored as given, no consent dialog blocks the map.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("gdprConditions", AppConstants.yesFlag).commit();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Both the fragment and its GoogleMap must exist before the map can be used.
        waitFor("the map", () -> mapFragment() != null && mapFragment().getMap() != null);
        map = mapFragment().getMap();
        // Lets the first load finish and its markers be drawn.
        settle();
    }

    MapFragment mapFragment() {
        android.support.v4.app.Fragment f = activity.getSupportFragmentManager().findFragmentById(R.id.main_layout);
        // Null while another screen is in main_layout.
        return f instanceof MapFragment ? (MapFragment) f : null;
    }

    // The user moves the map; its move and idle listeners run; the channels it asked for are drawn.
    void moveTo(double lat, double lng, float zoom) {
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lng), zoom));
        // Idling runs the camera move and idle listeners, which may start a load; settle then
        // waits for that load and its drawing.
        shadowOf(Looper.getMainLooper()).idle();
        settle();
    }

    int loads() {
        // Counts every "getYoutubers" request the backend stub recorded.
        return servers.backend().records("getYoutubers").size();
    }

    JSONObject lastLoad() {
        List<JSONObject> r = servers.backend().records("getYoutubers");
        // Throws if no load has been recorded yet.
        return r.get(r.size() - 1);
    }

    Set<LatLng> markerPositions() {
        Set<LatLng> positions = new HashSet<>();
        // A set, so markers at the same position count once; positions are compared exactly.
        for (Marker m : map.getMarkers()) {
            positions.add(m.getPosition());
        }
        return positions;
    }

    void click(int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    int eyeIcon() {
        // Robolectric's shadow gives the resource id the button's current drawable was built from.
        return shadowOf(((ImageButton) activity.findViewById(R.id.btnEye)).getDrawable()).getCreatedFromResId();
    }

    static void assertLoad(JSONObject load, double lat, double lng, int zoom) throws Exception {
        assertEquals(lat, load.getDouble("b"), 1e-9);
        assertEquals(lng, load.getDouble("c"), 1e-9);
        assertEquals(zoom, load.getInt("q"));
    }

    @Test
    public void cameraStopLoadsTheChannelsAroundTheCentreAndDrawsThem() throws Exception {
        openMap();
        // Opening the map makes one load, at Madrid and zoom 12.
        assertEquals(1, loads());
        assertLoad(lastLoad(), MADRID_LAT, MADRID_LNG, 12);
        assertEquals(servers.backend().lastToken(), lastLoad().getString("j"));
        // The seven Madrid channels are close together: one cluster marker
        assertEquals(Set.of(new LatLng(MADRID_LAT, MADRID_LNG)), markerPositions());

        // Zoomed in far enough they split into single markers, without a new request
        moveTo(MADRID_LAT, MADRID_LNG, 15);
        // Zooming in from 12 to 15 at the same centre sends no request, yet the cluster splits
        // into 7 markers.
        assertEquals(1, loads());
        assertEquals(7, map.getMarkers().size());

        // Barcelona's two channels, near each other, are two markers
        moveTo(41.3809, 2.1898, 13);
        // Barcelona is beyond the distance limit from Madrid, so this move loads.
        assertEquals(2, loads());
        assertLoad(lastLoad(), 41.3809, 2.1898, 13);
        assertEquals(Set.of(new LatLng(41.3809, 2.1898), new LatLng(41.4036, 2.1744)), markerPositions());
    }

    @Test
    public void zoomingOutOrMovingPastTheDistanceReloads() throws Exception {
        openMap();
        // Zooming out from 12 to 11 reloads even though the centre stays the same.
        moveTo(MADRID_LAT, MADRID_LNG, 11);
        assertEquals(2, loads());
        assertLoad(lastLoad(), MADRID_LAT, MADRID_LNG, 11);
        // Zoom 10 to 13: 0.2 degrees from the last request
        moveTo(MADRID_LAT + 0.15, MADRID_LNG, 11);
        assertEquals(2, loads());
        moveTo(MADRID_LAT + 0.21, MADRID_LNG, 11);
        assertEquals(3, loads());
        assertLoad(lastLoad(), MADRID_LAT + 0.21, MADRID_LNG, 11);
        assertFalse(map.getMarkers().isEmpty());
        // Zooming in is no reason to reload
        moveTo(MADRID_LAT + 0.21, MADRID_LNG, 13);
        assertEquals(3, loads());
        // Above zoom 13: 0.1 degrees
        moveTo(MADRID_LAT + 0.06, MADRID_LNG, 14);
        assertEquals(4, loads());
        assertLoad(lastLoad(), MADRID_LAT + 0.06, MADRID_LNG, 14);
    }

    @Test
    public void belowZoomTenTheMarkersGoAndTheEyeSaysSo() throws Exception {
        openMap();
        click(R.id.btnEye);
        // At zoom 12 the eye button's toast says the zoom is fine.
        assertEquals(activity.getString(R.string.map_zoom_ok), ShadowToast.getTextOfLatestToast());

        // At zoom 9 no request is sent, the markers are cleared and the eye icon changes to
        // ic_eye.
        moveTo(MADRID_LAT, MADRID_LNG, 9);
        assertEquals(1, loads());
        assertTrue(map.getMarkers().isEmpty());
        assertEquals(R.drawable.ic_eye, eyeIcon());
        click(R.id.btnEye);
        assertEquals(activity.getString(R.string.map_zoom_nok), ShadowToast.getTextOfLatestToast());

        // Back at zoom 10 to 13 the channels are loaded again
        moveTo(MADRID_LAT, MADRID_LNG, 12);
        assertEquals(2, loads());
        assertEquals(1, map.getMarkers().size());
        assertEquals(R.drawable.ic_eye_green, eyeIcon());
    }

    @Test
    public void refreshShowsProgressAndReloadsOnlyFromZoomTen() throws Exception {
        openMap();
        // No idle before reading the dialog, so the progress dialog is still showing; settle then
        // runs the load, which closes it.
        activity.findViewById(R.id.btnRefresh).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        settle();
        assertEquals(2, loads());
        assertLoad(lastLoad(), MADRID_LAT, MADRID_LNG, 12);
        assertFalse(progress.isShowing());
        assertEquals(1, map.getMarkers().size());

        // Below zoom 10 nothing loads, and no "Loading…" stays up
        moveTo(MADRID_LAT, MADRID_LNG, 9);
        click(R.id.btnRefresh);
        settle();
        assertEquals(2, loads());
        assertFalse(progress.isShowing());
    }

    @Test
    public void errorAnswerMarksTheErrorStateAndRefreshFetchesTheConfigAgain() throws Exception {
        openMap();
        // The backend answers this token with an error.
        AppConstants.token = "bad";
        moveTo(MADRID_LAT, MADRID_LNG, 11);
        assertEquals("bad", lastLoad().getString("j"));
        assertTrue(MainActivity.getHasError());
        assertTrue(map.getMarkers().isEmpty());

        // In the error state, refresh asks for the "get" configuration again, giving two "get"
        // records: one at start and one now.
        click(R.id.btnRefresh);
        settle();
        assertEquals(2, servers.backend().records("get").size());
    }

    @Test
    public void myLocationButtonGoesToTheDeviceLocationOrSaysThereIsNone() throws Exception {
        openMap();
        // Without location permissions there is no fix, so a toast appears and the camera stays on
        // Madrid.
        click(R.id.btnCurrentLocation);
        assertEquals(activity.getString(R.string.global_no_gps_msg), ShadowToast.getTextOfLatestToast());
        assertEquals(new LatLng(MADRID_LAT, MADRID_LNG), map.getCameraPosition().target);

        // With location access and a known fix, on the next start
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(41.3809);
        here.setLongitude(2.1898);
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        // openMap builds a new activity that sees the granted permissions and the last known
        // location, and it replaces the activity and map fields.
        openMap();
        moveTo(MADRID_LAT, MADRID_LNG, 11);
        click(R.id.btnCurrentLocation);
        settle();
        // The button moves the camera to the known fix at AppConstants.defaultZoom.
        assertEquals(new LatLng(41.3809, 2.1898), map.getCameraPosition().target);
        assertEquals(AppConstants.defaultZoom, map.getCameraPosition().zoom, 0f);
    }

    @Test
    public void mapTypeMenuShowsTheCurrentTypeAndSetsTheChosenOne() throws Exception {
        openMap();
        // The stored "3" gives MAP_TYPE_TERRAIN, and the menu shows the terrain item as checked.
        assertEquals(GoogleMap.MAP_TYPE_TERRAIN, map.getMapType());
        assertEquals(R.id.typeTerrain, checkedMapType().getItemId());
        // Item 1 of the menu is satellite.
        chooseMapType(1);
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.getMapType());
        assertEquals(R.id.typeSatellite, checkedMapType().getItemId());
    }

    // The map-type button's context menu, as shown
    AlertDialog mapTypeMenu() {
        // The map-type button opens a context menu, which Robolectric shows as the latest dialog.
        click(R.id.btnMapType);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    MenuItem checkedMapType() {
        ListAdapter items = mapTypeMenu().getListView().getAdapter();
        MenuItem checked = null;
        // assertNull fails the test if more than one item is checked; the method returns null if
        // none is.
        for (int i = 0; i < items.getCount(); i++) {
            if (((MenuItem) items.getItem(i)).isChecked()) {
                assertNull(checked);
                checked = (MenuItem) items.getItem(i);
            }
        }
        return checked;
    }

    void chooseMapType(int index) {
        // Opens the menu fresh each time, then clicks the item at that index.
        shadowOf(mapTypeMenu()).clickOnItem(index);
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Channels opened from the map

    static final Set<String> MADRID = Set.of("UCmadridFoodWalks0000001", "UCsolStreetMusic00000001",
            "UCgranViaTheatre00000001", "UCmadridTechMeetups00001", "UCretroGamesMadrid000001",
            "UCplazaMayorPainters0001", "UClavapiesCooking0000001");

    @Test
    public void tappingAChannelMarkerShowsItsWindowWhichOpensTheChannel() throws Exception {
        openMap();
        moveTo(41.3809, 2.1898, 13);
        // Keeps the marker placed exactly at the beach volley channel's position.
        Marker volley = null;
        for (Marker m : map.getMarkers()) {
            volley = m.getPosition().equals(new LatLng(41.3809, 2.1898)) ? m : volley;
        }
        map.clickMarker(volley);
        // The info window's thumbnail is fetched from the stub YouTube server at
        // "/thumb/<channelId>.png", so the test waits until the image is set.
        waitFor("the thumbnail", () ->
                ((ImageView) map.getInfoWindowView().findViewById(R.id.info_window_image)).getDrawable() != null);
        assertEquals("Barcelona Beach Volley", ((TextView) map.getInfoWindowView()
                .findViewById(R.id.info_window_title)).getText().toString());
        assertTrue(servers.youtube().requests().contains("/thumb/UCbcnBeachVolley00000001.png"));

        // Tapping the info window opens ChannelDetailActivity for that channel.
        map.clickInfoWindow(volley);
        assertDetail(shadowOf(activity).getNextStartedActivity(), "UCbcnBeachVolley00000001");
    }

    @Test
    public void tappingAClusterListsExactlyItsChannelsAndARowOpensTheChannel() throws Exception {
        ClusterItemsActivity list = openMadridCluster();
        ListView rows = list.findViewById(R.id.lstItemsListView);
        Set<String> listed = new HashSet<>();
        // Collected into a set and checked along with the count of 7, so each Madrid channel
        // appears exactly once.
        for (int i = 0; i < rows.getCount(); i++) {
            listed.add(channel(rows, i).getChannelId());
        }
        assertEquals(MADRID, listed);
        assertEquals(7, rows.getCount());

        // getChildAt works because openMadridCluster laid out the rows with populateItems.
        TextView title = rows.getChildAt(2).findViewById(R.id.lstChannelTitle);
        assertEquals(channel(rows, 2).getTitle(), title.getText().toString());
        title.performClick();
        assertDetail(shadowOf(list).getNextStartedActivity(), channel(rows, 2).getChannelId());
    }

    @Test
    public void clusterListStarsMenuAndComingBack() throws Exception {
        ClusterItemsActivity list = openMadridCluster();
        ListView rows = list.findViewById(R.id.lstItemsListView);
        ImageButton star = rows.getChildAt(0).findViewById(R.id.btnAddFavChannel);
        String first = channel(rows, 0).getChannelId();
        // The star shows ic_no_fav for a channel that is not a favourite and toggles both the icon
        // and the database on each tap.
        assertEquals(R.drawable.ic_no_fav, shadowOf(star.getDrawable()).getCreatedFromResId());
        star.performClick();
        assertEquals(List.of(first), favouriteIds(list));
        assertEquals(R.drawable.ic_fav, shadowOf(star.getDrawable()).getCreatedFromResId());
        star.performClick();
        assertEquals(List.of(), favouriteIds(list));
        assertEquals(R.drawable.ic_no_fav, shadowOf(star.getDrawable()).getCreatedFromResId());

        // Row menu: share, then see the channel
        ChannelItem third = channel(rows, 2);
        // Menu item 1 shares: the started intent wraps the share intent in EXTRA_INTENT, carrying
        // the channel URL as text and the title as subject.
        rowMenu(rows, 2).clickOnItem(1);
        Intent share = shadowOf(list).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(AppConstants.mobileChannelUrl + third.getChannelId(), share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(third.getTitle(), share.getStringExtra(Intent.EXTRA_SUBJECT));
        rowMenu(rows, 2).clickOnItem(0);
        Intent detail = shadowOf(list).getNextStartedActivity();
        assertDetail(detail, third.getChannelId());

        // The detail screen made it a favourite; back in the list its star shows it
        SQLiteDatabase db = new FavoriteChannelDbHelper(list, "FavoriteChannelC", null, 1).getWritableDatabase();
        FavoriteChannelDbHelper.insertChannel(db, third.getChannelId(), third.getTitle(), third.getThumbnailUrl());
        db.close();
        // Returning from the detail screen makes the list re-read favourites; populateItems then
        // redraws the rows so the new star is visible.
        shadowOf(list).receiveResult(detail, Activity.RESULT_CANCELED, null);
        shadowOf(rows).populateItems();
        ImageButton thirdStar = rows.getChildAt(2).findViewById(R.id.btnAddFavChannel);
        assertEquals(R.drawable.ic_fav, shadowOf(thirdStar.getDrawable()).getCreatedFromResId());
    }

    // The user taps the Madrid cluster; the list of its channels opens
    ClusterItemsActivity openMadridCluster() {
        openMap();
        // At zoom 12 the only marker is the Madrid cluster, and tapping it starts
        // ClusterItemsActivity.
        map.clickMarker(map.getMarkers().get(0));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ClusterItemsActivity.class.getName(), intent.getComponent().getClassName());
        // Built from the captured intent so the activity gets the cluster's channels from its
        // extras.
        ClusterItemsActivity list = Robolectric.buildActivity(ClusterItemsActivity.class, intent).setup().get();
        // Lays out the rows so tests can reach them through getChildAt.
        shadowOf((ListView) list.findViewById(R.id.lstItemsListView)).populateItems();
        return list;
    }

    static ChannelItem channel(ListView rows, int position) {
        return (ChannelItem) rows.getAdapter().getItem(position);
    }

    // The row's options button, then its context menu as shown
    static ShadowAlertDialog rowMenu(ListView rows, int position) {
        rows.getChildAt(position).findViewById(R.id.btnChannelOptions).performClick();
        return shadowOf((AlertDialog) ShadowDialog.getLatestDialog());
    }

    /**
     * Opens and closes the database on each call, so every call reads the current stored ids.
     */
    static List<String> favouriteIds(Context context) {
        SQLiteDatabase db = new FavoriteChannelDbHelper(context, "FavoriteChannelC", null, 1).getReadableDatabase();
        List<String> ids = FavoriteChannelDbHelper.getAllChannelIds(db);
        db.close();
        return ids;
    }

    static void assertDetail(Intent intent, String channelId) {
        assertEquals(ChannelDetailActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(channelId, intent.getStringExtra("channelId"));
    }

    // Clustering rule (NonHierarchicalClusterAlgorithm + ChannelClusterRenderer): a channel gathers
    // those within 100 / 2^zoom / 256 of the world's width around it (half each side: 0.01717
    // degrees of longitude at zoom 12); a group of more than 5 is drawn as one cluster marker.
    @Test
    public void channelNameFillsTheIdPlaceholderAsWritten() {
        // The id "UC#" has its "#" filled with the name, and "$1" and the backslash come through
        // unchanged: "UC#" with a$1\b gives UCa$1\b.
        assertEquals("UCa$1\\b", new ChannelItem(0, 0, 0, "UC#", null, "Title", "a$1\\b").getChannelId());
    }

    @Test
    public void moreThanFiveWithinTheZoomSpanAreOneClusterOtherwiseSingleMarkers() {
        // At zoom 12 half the span is 0.01717 degrees. At -0.0170, channel 5 joins the channel at
        // 0 and the four east of it, making 6 (more than 5), so one cluster. At -0.0175 it falls
        // outside, leaving a group of 5 drawn singly, plus itself: 6 markers. At zoom 11 half the
        // span doubles to 0.03434, so -0.0175 is inside again and there is one cluster.
        assertEquals(1, markersDrawn(12, -0.0170));
        assertEquals(6, markersDrawn(12, -0.0175));
        assertEquals(1, markersDrawn(11, -0.0175));
    }

    // Markers drawn at a zoom for a channel at 0,0, four just east of it and one at the given longitude
    static int markersDrawn(float zoom, double longitude) {
        Context context = RuntimeEnvironment.getApplication();
        // A fresh map with its camera at 0,0 and the given zoom, because the zoom decides the
        // span.
        GoogleMap map = new GoogleMap();
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(0, 0), zoom));
        ClusterManager<ChannelItem> manager = new ClusterManager<>(context, map);
        manager.setAlgorithm(new NonHierarchicalClusterAlgorithm<ChannelItem>());
        // Uses the app's own algorithm and renderer, so the count reflects the app's clustering
        // rule.
        manager.setRenderer(new ChannelClusterRenderer<ChannelItem>(context, map, manager));
        for (int i = 0; i < 5; i++) {
            // Channels UC0 to UC4 sit at longitudes 0, 0.001, 0.002, 0.003 and 0.004, all within
            // the span of the channel at 0.
            manager.addItem(new ChannelItem(i, 0, 0.001 * i, "UC" + i, null, "channel " + i, null));
        }
        manager.addItem(new ChannelItem(5, 0, longitude, "UC5", null, "channel 5", null));
        // Clustering draws the markers on the map, which are then counted.
        manager.cluster();
        return map.getMarkers().size();
    }
}
