/*
 * Robolectric tests that drive MainActivity through its navigation drawer to check the consent
 * dialog, the first-run help dialog and the map-type setting. Screens are linked only by default
 * SharedPreferences: accepting consent writes "gdprConditions" and a default "mapType", closing
 * the help writes "firtsAccess", and the next MapFragment reads them. The private helpers work
 * together: launch waits until the map is the first screen, openFromDrawer fires a drawer item and
 * waits for the matching fragment in main_layout, current reads that fragment, and dialog finds a
 * showing dialog fragment of a given type.
 */
package com.software.dsp.youtuberearth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.widget.ListView;

import com.google.android.gms.maps.GoogleMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

// Consent and first help, and settings (map type of the next map).
@RunWith(RobolectricTestRunner.class)
public class ConsentAndSettingsTest extends AppTestSupport {

    @Test
    public void firstMapViewAsksConsentThenShowsHelpOnceAndStoresMapType() {
        // launch returns only once MapFragment is current, and by then the consent dialog is
        // expected to be showing already.
        MainActivity a = launch();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(a);
        GdprDialog consent = dialog(a, GdprDialog.class);
        assertTrue(consent.getDialog().isShowing());

        // The help dialog follows the tap asynchronously, so the test waits for it before reading
        // the preferences that the tap wrote.
        consent.getDialog().findViewById(R.id.btnAceptar).performClick();
        waitFor("help dialog", () -> dialog(a, InitialHelpDialog.class) != null);
        assertEquals("Y", prefs.getString("gdprConditions", null));
        // "3" is the map type stored on first consent; the settings test reads the same "3" as the
        // preference's starting value.
        assertEquals("3", prefs.getString("mapType", null));
        InitialHelpDialog help = dialog(a, InitialHelpDialog.class);
        // Closing the help stores "N" under the key spelled "firtsAccess", exactly as the app
        // writes it.
        help.getDialog().findViewById(R.id.btnInitialTips).performClick();
        waitFor("help closed", () -> dialog(a, InitialHelpDialog.class) == null);
        assertEquals("N", prefs.getString("firtsAccess", null));

        // The next map view asks nothing
        openFromDrawer(a, R.id.nav_favorites, FavoritesFragment.class);
        // Leaving the map and coming back builds a new MapFragment, which is where consent is
        // checked; with "gdprConditions" set, no dialog appears.
        openFromDrawer(a, R.id.nav_map, MapFragment.class);
        assertNull(dialog(a, GdprDialog.class));

        // Asked again (consent cleared), accepting no longer shows the help
        prefs.edit().remove("gdprConditions").commit();
        openFromDrawer(a, R.id.nav_favorites, FavoritesFragment.class);
        openFromDrawer(a, R.id.nav_map, MapFragment.class);
        waitFor("consent asked again", () -> dialog(a, GdprDialog.class) != null);
        dialog(a, GdprDialog.class).getDialog().findViewById(R.id.btnAceptar).performClick();
        waitFor("consent closed", () -> dialog(a, GdprDialog.class) == null);
        // "firtsAccess" is still "N" from the first run, so accepting consent a second time leads
        // to no help dialog.
        assertNull(dialog(a, InitialHelpDialog.class));
    }

    @Test
    public void mapTypeChosenInSettingsIsUsedByTheNextMap() {
        MainActivity a = launch();
        openFromDrawer(a, R.id.nav_settings, SettingsFragment.class);
        // SettingsFragment holds a framework PreferenceFragment, so it is looked up through
        // getFragmentManager and not the support manager.
        waitFor("preference screen", () -> a.getFragmentManager().findFragmentById(R.id.fragment_settings) != null);
        SettingsPreferenceFragment screen =
                (SettingsPreferenceFragment) a.getFragmentManager().findFragmentById(R.id.fragment_settings);
        ListPreference mapType = (ListPreference) screen.findPreference("mapType");
        assertEquals("3", mapType.getValue());

        // Tap "Map type", then "Satellite" in its list
        ListView list = screen.getView().findViewById(android.R.id.list);
        // Row 0 of the preference list is "Map type"; clicking it opens the ListPreference's
        // AlertDialog of choices.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        AlertDialog choices = ShadowAlertDialog.getLatestAlertDialog();
        // Drawn (one frame) before it is tapped, as a person sees it
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Item 1 is "Satellite", which the preference stores as "2", and 2 is
        // GoogleMap.MAP_TYPE_SATELLITE.
        shadowOf(choices).clickOnItem(1);
        waitFor("choice stored", () -> "2".equals(
                PreferenceManager.getDefaultSharedPreferences(a).getString("mapType", null)));

        // A new MapFragment reads "mapType" when it builds its map, so the choice takes effect
        // here.
        openFromDrawer(a, R.id.nav_map, MapFragment.class);
        MapFragment map = (MapFragment) current(a);
        waitFor("the map", () -> map.getMap() != null);
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.getMap().getMapType());
    }

    private MainActivity launch() {
        // setup runs the activity through create, start and resume, as a real launch would.
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor("the map", () -> current(a) instanceof MapFragment);
        return a;
    }

    private static void openFromDrawer(MainActivity a, int item, Class<?> screen) {
        ((android.support.design.widget.NavigationView) a.findViewById(R.id.nav_view)).getMenu()
                .performIdentifierAction(item, 0);
        // The fragment class's simple name is the label waitFor reports if the wait fails.
        waitFor(screen.getSimpleName(), () -> screen.isInstance(current(a)));
    }

    private static Fragment current(MainActivity a) {
        return a.getSupportFragmentManager().findFragmentById(R.id.main_layout);
    }

    /**
     * Returns null when no fragment of that type has a showing dialog. A fragment whose dialog is
     * null or dismissed does not count, so "closed" checks pass as soon as the dialog is hidden.
     */
    private static <T extends DialogFragment> T dialog(MainActivity a, Class<T> type) {
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f) && ((DialogFragment) f).getDialog() != null
                    && ((DialogFragment) f).getDialog().isShowing()) {
                return type.cast(f);
            }
        }
        return null;
    }
}
