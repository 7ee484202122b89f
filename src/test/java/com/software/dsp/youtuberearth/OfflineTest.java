/*
 * Drives each screen with the device reported offline and checks that the shared no-connection
 * text appears. The @Before step clears the active network before any activity is built, so every
 * screen sees no network from its first lifecycle call. The main activity is walked through its
 * drawer items and checked after each switch. The standalone activities are each built from one
 * intent, their no-connection back button is pressed, and in the end neither stub server may have
 * received a request.
 */
package com.software.dsp.youtuberearth;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// Every screen with a no-connection layout shows it when the device is offline.
@RunWith(RobolectricTestRunner.class)
public class OfflineTest extends AppTestSupport {

    @Before
    public void goOffline() {
        // Setting the shadowed active network to null makes the ConnectivityManager report no
        // connection for the whole test; it must run before setup() builds any activity.
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    @Test
    public void mainScreensShowNoConnection() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The map is the start screen, so it is the first screen checked.
        waitFor("the map", () -> current(a) instanceof MapFragment);
        assertNoConnection(a, current(a));
        // Each entry is a drawer item whose screen must show the offline text; the map was already
        // checked above.
        int[] items = {R.id.nav_trends, R.id.nav_most_view, R.id.nav_favorites, R.id.nav_my_channel,
                R.id.nav_settings, R.id.nav_contact, R.id.nav_report_error, R.id.nav_privacy};
        for (int item : items) {
            // The shown fragment is remembered so the wait can tell the new screen from the old
            // one, and the new view must exist before findText can search it.
            Fragment before = current(a);
            ((NavigationView) a.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
            waitFor("screen " + item, () -> current(a) != before && current(a).getView() != null);
            assertNoConnection(a, current(a));
        }
    }

    @Test
    public void activitiesShowNoConnectionAndItsBackButtonCloses() {
        Class<?>[] screens = {ChannelDetailActivity.class, SearchChannelResultActivity.class,
                VideosChannelActivity.class, MyChannelCustomActivity.class};
        // One intent carrying a channel id, a search text and an email serves every activity in
        // the list.
        for (Class<?> screen : screens) {
            @SuppressWarnings("unchecked")
            Activity a = Robolectric.buildActivity((Class<Activity>) screen,
                    new Intent().putExtra("channelId", "UCmadridFoodWalks0000001")
                            .putExtra("txtFreeSearch", "madrid").putExtra("email", "ana.garcia@example.com"))
                    .setup().get();
            assertNotNull(screen.getSimpleName(), StartAndNavigationTest.findText(a.getWindow().getDecorView(),
                    a.getString(R.string.global_no_online)));
            // The offline layout's back button must finish the activity, which isFinishing reports
            // right after the click.
            a.findViewById(R.id.btnBackNoOnline).performClick();
            assertTrue(screen.getSimpleName(), a.isFinishing());
        }
        // While offline, no screen may have reached either stub server.
        assertTrue(servers.backend().paths().isEmpty());
        assertTrue(servers.youtube().requests().isEmpty());
    }

    /**
     * The fragment in the main container is the screen currently shown.
     */
    private static Fragment current(MainActivity a) {
        return a.getSupportFragmentManager().findFragmentById(R.id.main_layout);
    }

    /**
     * findText walks the fragment's view tree, so the view must already exist; the fragment class
     * name labels a failure.
     */
    private static void assertNoConnection(MainActivity a, Fragment f) {
        assertNotNull(f.getClass().getSimpleName(),
                StartAndNavigationTest.findText(f.getView(), a.getString(R.string.global_no_online)));
    }
}
