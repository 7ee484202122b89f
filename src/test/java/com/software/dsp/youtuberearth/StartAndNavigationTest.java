/*
 * Checks app start-up and main-screen navigation against the stub servers. It covers the config
 * request posted on launch and how its answer fills AppConstants, the switch from siteUrl to
 * baseUrl after a not-found answer, and the failure marker with its retry on later drawer and menu
 * actions. It also covers answers that arrive after the activity has stopped or been destroyed.
 * Other tests walk every drawer item and the toolbar menu and check the share, rate and privacy
 * intents. launch builds MainActivity and waits for the map. holdTasks and releaseTasks bracket
 * steps that must happen before a pending answer is delivered.
 */
package com.software.dsp.youtuberearth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.TextView;

import com.software.dsp.youtuberearth.util.AppConstants;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.LinkedHashMap;
import java.util.Map;

// Start, config, drawer and options menu; share, rate and privacy.
@RunWith(RobolectricTestRunner.class)
public class StartAndNavigationTest extends AppTestSupport {

    @Test
    public void startPostsConfigAppliesItAndShowsMapWithDrawerAndToolbar() throws Exception {
        MainActivity a = launch();

        // The first config record carries the API key; the stored token, server URL and the three
        // paths come from the answer.
        JSONObject posted = servers.backend().records("get").get(0);
        assertEquals(AppConstants.apiKey, posted.getString("f"));
        assertEquals(servers.backend().lastToken(), AppConstants.token);
        assertEquals(servers.backendUrl(), AppConstants.serverUrl);
        assertEquals(Arrays.asList("channels/", "videos/", "messages/"),
                Arrays.asList(AppConstants.channelsPath, AppConstants.videosPath, AppConstants.messagesPath));
        // A good answer leaves no error flag, and the drawer's map item is checked as the start
        // screen.
        assertFalse(MainActivity.getHasError());
        assertTrue(a.findViewById(R.id.drawer_layout) instanceof DrawerLayout);
        assertEquals("Map", a.getSupportActionBar().getTitle());
        assertEquals(R.id.nav_map, drawer(a).getCheckedItem().getItemId());
    }

    @Test
    public void notFoundFromFirstHostSwitchesOnceToBaseUrl() {
        // The first config host points to a path the stub does not serve.
        AppConstants.siteUrl = servers.backendUrl() + "gone/";
        launch();
        // Trace: /gone/token/get fails, the same request is then sent to the base URL as
        // /token/get and succeeds, and configHost records the switch.
        assertEquals(Arrays.asList("/gone/token/get", "/token/get"), configPaths());
        assertEquals(AppConstants.baseUrl, AppConstants.configHost);
        assertEquals(servers.backend().lastToken(), AppConstants.token);

        // A 404 from baseUrl as well: no further switch, the map is shown all the same
        AppConstants.baseUrl = servers.backendUrl() + "gone2/";
        // The second launch starts again from siteUrl, so the list grows by the failed first host
        // and the failed base URL, with no third attempt.
        launch();
        assertEquals(Arrays.asList("/gone/token/get", "/token/get", "/gone/token/get", "/gone2/token/get"),
                configPaths());
    }

    @Test
    public void failedConfigLeavesMarkerAndIsRetriedOnNextDrawerAndMenuAction() {
        // A host answering an empty body where the config JSON should be
        AppConstants.siteUrl = servers.youtube().mediaUrl() + "thumb/";
        // configPosts counts these requests on the YouTube stub; after the bad answer the token
        // keeps the failure marker and the error flag is set.
        MainActivity a = launch();
        assertTrue(AppConstants.token.contains(AppConstants.failedToken));
        assertTrue(MainActivity.getHasError());
        assertEquals(1, configPosts());

        // The drawer action happens while tasks are held; releasing them lets the retried config
        // request go out.
        holdTasks();
        drawer(a).getMenu().performIdentifierAction(R.id.nav_favorites, 0);
        releaseTasks();
        waitFor("config retried from the drawer", () -> configPosts() == 2);
        // The retry leaves the screen the user opened in place
        assertTrue(current(a) instanceof FavoritesFragment);
        // The opened screen also asks for a fresh MainActivity while the config is missing
        assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // The retry from the toolbar menu is the third post; the host still fails, so the error
        // flag stays set.
        options(a).performIdentifierAction(R.id.action_settings, 0);
        releaseTasks();
        waitFor("config retried from the menu", () -> configPosts() == 3);
        assertTrue(current(a) instanceof SettingsFragment);
        assertTrue(MainActivity.getHasError());
    }

    @Test
    public void configAnsweredAfterLeavingShowsTheMapOnReturnOrIsDroppedOnceClosed() {
        // The config answer is held until this activity is paused, saved and stopped, then
        // delivered while it is in the background.
        holdTasks();
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        home.pause().saveInstanceState(new Bundle()).stop();
        releaseTasks();
        // Back in the foreground, the activity must show the map from that late answer.
        home.start().resume();
        waitFor("the map on return", () -> current(home.get()) instanceof MapFragment);

        holdTasks();
        // In the second case the answer arrives only after the activity is destroyed.
        ActivityController<MainActivity> back = Robolectric.buildActivity(MainActivity.class).setup();
        back.pause().stop().destroy();
        releaseTasks();
        // One config post for each activity built in this test.
        assertEquals(2, servers.backend().records("get").size());
    }

    @Test
    public void everyDrawerItemOpensItsScreenWithItsTitleChecked() {
        MainActivity a = launch();
        // LinkedHashMap keeps insertion order, so the items are visited as listed and end on the
        // map; trends and most viewed share a fragment class, as do contact and report error.
        Map<Integer, Class<?>> screens = new LinkedHashMap<>();
        screens.put(R.id.nav_trends, StatisticsFragment.class);
        screens.put(R.id.nav_most_view, StatisticsFragment.class);
        screens.put(R.id.nav_favorites, FavoritesFragment.class);
        screens.put(R.id.nav_search_channel, SearchChannelFragment.class);
        screens.put(R.id.nav_my_channel, MyChannelFragment.class);
        screens.put(R.id.nav_settings, SettingsFragment.class);
        screens.put(R.id.nav_contact, MessageFragment.class);
        screens.put(R.id.nav_report_error, MessageFragment.class);
        screens.put(R.id.nav_privacy, PrivacyFragment.class);
        screens.put(R.id.nav_map, MapFragment.class);
        for (Map.Entry<Integer, Class<?>> e : screens.entrySet()) {
            // The expected title is the drawer item's own title, read before the click.
            CharSequence title = drawer(a).getMenu().findItem(e.getKey()).getTitle();
            drawer(a).getMenu().performIdentifierAction(e.getKey(), 0);
            waitFor(title + " screen", () -> e.getValue().isInstance(current(a)));
            if (current(a) instanceof StatisticsFragment) {
                // Left only once its lists are in (a list arriving after leaving crashes; see report)
                waitFor(title + " lists", () -> ((ViewPager) current(a).getView().findViewById(R.id.pager)).getAdapter() != null);
            }
            // Each item must set the toolbar title and be the checked drawer item.
            assertEquals(title, a.getSupportActionBar().getTitle());
            assertEquals(e.getKey().intValue(), drawer(a).getCheckedItem().getItemId());
        }
        // The toolbar's settings action must reach the same screen and check the drawer's settings
        // item.
        options(a).performIdentifierAction(R.id.action_settings, 0);
        waitFor("settings from the menu", () -> current(a) instanceof SettingsFragment);
        assertEquals("Settings", a.getSupportActionBar().getTitle());
        assertEquals(R.id.nav_settings, drawer(a).getCheckedItem().getItemId());
    }

    @Test
    public void shareAppFromDrawerAndMenuOffersTheStoreUrl() {
        MainActivity a = launch();
        // Sharing starts a chooser and does not change fragments, so no wait is needed.
        drawer(a).getMenu().performIdentifierAction(R.id.nav_share_app, 0);
        assertShareChooser(shadowOf(a).getNextStartedActivity());
        options(a).performIdentifierAction(R.id.action_share_app, 0);
        assertShareChooser(shadowOf(a).getNextStartedActivity());
        // Sharing leaves the current screen as it was
        assertTrue(current(a) instanceof MapFragment);
        assertEquals(R.id.nav_map, drawer(a).getCheckedItem().getItemId());
    }

    @Test
    public void rateAppShownFromThirdMenuCreationOpensWebUrlWithoutStoreAppElseMarket() {
        MainActivity a = launch();
        // The rate items are visible only on the third creation of the menus: creations 1 and 2
        // hide them, and invalidateOptionsMenu triggers the next creation.
        for (int creation = 1; creation <= 3; creation++) {
            assertEquals("menu creation " + creation, creation == 3, options(a).findItem(R.id.action_rate_app).isVisible());
            assertEquals(creation == 3, drawer(a).getMenu().findItem(R.id.nav_rate_app).isVisible());
            a.invalidateOptionsMenu();
        }

        // Only a browser: the market URI is not resolved, so the web URL is opened
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // With checkActivities(true), Robolectric lets an activity start only if some activity
        // resolves its intent, so here only the web URL can open.
        handles(new Intent(Intent.ACTION_VIEW, Uri.parse(AppConstants.playStoreUrl)), "browser");
        drawer(a).getMenu().performIdentifierAction(R.id.nav_rate_app, 0);
        assertEquals(AppConstants.playStoreUrl, shadowOf(a).getNextStartedActivity().getDataString());
        // With a store app installed, the market URI
        handles(new Intent(Intent.ACTION_VIEW, Uri.parse(AppConstants.playStoreMarketUrl)), "store");
        // Once the market URI also resolves, it is opened instead of the web URL.
        options(a).performIdentifierAction(R.id.action_rate_app, 0);
        assertEquals(AppConstants.playStoreMarketUrl, shadowOf(a).getNextStartedActivity().getDataString());
        assertTrue(current(a) instanceof MapFragment);
    }

    @Test
    public void privacyScreenAndPolicyUrl() {
        MainActivity a = launch();
        drawer(a).getMenu().performIdentifierAction(R.id.nav_privacy, 0);
        waitFor("privacy screen", () -> current(a) instanceof PrivacyFragment);
        // The privacy fragment must show the full privacy text in some TextView.
        assertNotNull(findText(current(a).getView(), a.getString(R.string.privacy_text)));
        // The privacy_policy entry of the toolbar menu opens the policy URL as a view intent.
        options(a).performIdentifierAction(R.id.privacy_policy, 0);
        Intent open = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(AppConstants.privacyPolicyUrl, open.getDataString());
    }

    private MainActivity launch() {
        // setup() runs the lifecycle through resume; the map fragment is waited for rather than
        // assumed.
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor("the map", () -> current(a) instanceof MapFragment);
        return a;
    }

    /**
     * Keeps only backend paths of config requests, in arrival order; each path includes any host
     * prefix such as /gone/.
     */
    private List<String> configPaths() {
        List<String> result = new ArrayList<>();
        for (String path : servers.backend().paths()) {
            if (path.endsWith("token/get")) {
                result.add(path);
            }
        }
        return result;
    }

    /**
     * Counts config posts that reached the YouTube stub's thumb path, which is where the
     * failed-config test points siteUrl.
     */
    private int configPosts() {
        int n = 0;
        for (String r : servers.youtube().requests()) {
            if (r.equals("/thumb/token/get")) {
                n++;
            }
        }
        return n;
    }

    private static Fragment current(MainActivity a) {
        return a.getSupportFragmentManager().findFragmentById(R.id.main_layout);
    }

    private static NavigationView drawer(MainActivity a) {
        return a.findViewById(R.id.nav_view);
    }

    private static Menu options(MainActivity a) {
        // Idling first lets a pending menu invalidation run, so the toolbar menu is rebuilt before
        // it is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return ((Toolbar) a.findViewById(R.id.toolbar)).getMenu();
    }

    private static void handles(Intent intent, String name) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.example." + name;
        info.activityInfo.name = "com.example." + name + ".Main";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    /**
     * Sharing the app goes through a chooser that wraps a send intent whose text is the store URL.
     */
    private static void assertShareChooser(Intent chooser) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(AppConstants.playStoreUrl, send.getStringExtra(Intent.EXTRA_TEXT));
    }

    /**
     * Depth-first search of the view tree for the first TextView whose text equals the string;
     * contentEquals also matches styled text, and the result is null when nothing matches or v is
     * null.
     */
    static TextView findText(android.view.View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            return (TextView) v;
        }
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                TextView t = findText(g.getChildAt(i), text);
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }
}
