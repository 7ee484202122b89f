/*
 * Tests My channel in two hosts: the fragment reached from MainActivity's drawer, where the owner
 * signs in with Google, and MyChannelCustomActivity, which gets the owner's e-mail as an intent
 * extra. Setup grants location permission, enables GPS and stores a prior consent. Each test opens
 * one host, with or without a last known fix depending on fixAtStart, and drives add, update,
 * delete and see-on-map through the shared helpers click, confirm, select and addWithLink. Results
 * are checked against toasts, the spinner's items, and the places, owners and requests recorded by
 * the backend and YouTube servers. The activity field must be reassigned whenever the activity is
 * recreated or replaced, because every view helper reads from it.
 */
package com.software.dsp.youtuberearth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.google.android.gms.maps.GoogleMap;
import com.software.dsp.youtuberearth.util.AppConstants;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

// My channel in MainActivity's drawer (Google sign-in) and MyChannelCustomActivity (by e-mail).
@RunWith(RobolectricTestRunner.class)
public class MyChannelTest extends AppTestSupport {

    /**
     * ANA is the owner's e-mail, and the backend returns her two Madrid channels.
     */
    private static final String ANA = "ana.garcia@example.com";
    /**
     * Channel ids as the test servers know them. FOOD_WALKS and TECH_MEETUPS start in ANA's list,
     * and PAELLA is added by the tests.
     */
    private static final String FOOD_WALKS = "UCmadridFoodWalks0000001";
    private static final String TECH_MEETUPS = "UCmadridTechMeetups00001";
    private static final String PAELLA = "UCvalenciaPaellaLab00001";
    // The device stands in Valencia
    private static final double[] DEVICE = {39.4699, -0.3763};

    /**
     * Holds either MainActivity or MyChannelCustomActivity, whichever the test opened.
     */
    private FragmentActivity activity;
    /**
     * Set only by openMyChannel so that a test can recreate MainActivity. openCustom leaves it
     * unset.
     */
    private ActivityController<MainActivity> controller;
    /**
     * Supplies both the last known location at open time and later simulated fixes.
     */
    private LocationManager locationManager;
    // False for a device that has no fix yet when the screen opens
    private boolean fixAtStart = true;

    @Before
    public void deviceWithGpsAndSignedOut() {
        // The sign-in stand-in keeps its account process-wide
        Auth.GoogleSignInApi.signOut(null);
        // The application context's LocationManager is the same instance the app reads, so the
        // fixes set here reach the screens.
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // A returning user: consent already given
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("gdprConditions", AppConstants.yesFlag).commit();
    }

    // ---- My channel ----

    @Test
    public void signedInOwnerPlacesChannelFromShortVideoLink() {
        openMyChannel();
        // When signed out, only the sign-in layout shows. After sign-in the spinner lists a hint
        // entry and then the owner's two channels, and the channelsUser request carried the e-mail
        // under k.
        assertTrue(visible(R.id.layout_my_channel_no_logged));
        assertFalse(visible(R.id.layout_my_channel_logged));
        signIn(ANA);
        assertTrue(visible(R.id.layout_my_channel_logged));
        assertEquals(Arrays.asList(string(R.string.my_channel_spinner_info), "Madrid Food Walks", "Madrid Tech Meetups"),
                spinnerItems());
        assertEquals(ANA, servers.backend().records("channelsUser").get(0).optString("k"));

        // The youtu.be link names VPLpaella01, and addWithLink has put the code into that video's
        // description. The copy button must have placed the same code on the clipboard.
        String code = addWithLink("https://youtu.be/VPLpaella01", "VPLpaella01");
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(code, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(string(R.string.my_channel_add_channel_success),
                toastAfter(() -> confirm(R.string.my_channel_add_channel_info)));

        // After confirming, the new channel is selected, placed at DEVICE and owned by ANA. Its
        // manageChannel record has l set to A_C and the video id under p.
        assertEquals("Valencia Paella Lab", spinner().getSelectedItem());
        assertTrue(visible(R.id.layout_selected_channel));
        assertArrayEquals(DEVICE, servers.backend().place(PAELLA), 1e-9);
        assertEquals(ANA, servers.backend().owner(PAELLA));
        JSONObject added = servers.backend().records("manageChannel").get(0);
        assertEquals("A_C", added.optString("l"));
        assertEquals("VPLpaella01", added.optString("p"));
        // The second YouTube request (index 1) asks for the PAELLA channel's snippet, after the
        // video lookup.
        assertTrue(servers.youtube().requests().get(1).startsWith("/youtube/v3/channels?part=snippet&id=" + PAELLA));
        waitFor("the channel's thumbnail", () -> shownBitmap() != null);
    }

    @Test
    public void videoLinkWithoutCodeOrWithoutVideoIdIsRefused() {
        openMyChannel();
        signIn(ANA);
        // The long link form names the video, but its description lacks the code
        assertEquals(string(R.string.my_channel_error_code),
                toastAfter(() -> addWithLink("https://www.youtube.com/watch?v=VPLpaella01&t=5", null)));
        // The watch?v= link leads to a single lookup by its id, then is refused because the code
        // is missing.
        assertEquals(1, servers.youtube().requests().size());
        assertTrue(servers.youtube().requests().get(0).endsWith("&id=VPLpaella01"));
        assertEquals(string(R.string.my_channel_error_URL),
                toastAfter(() -> addWithLink("https://www.youtube.com/channel/" + PAELLA, null)));
        // A channel link carries no video id, so it is refused without another YouTube request and
        // the count stays at 1. Nothing reaches manageChannel, and PAELLA stays unplaced.
        assertEquals(1, servers.youtube().requests().size());
        assertTrue(servers.backend().records("manageChannel").isEmpty());
        assertNull(servers.backend().place(PAELLA));
    }

    @Test
    public void updateAndDeleteActOnSelectedChannel() {
        openMyChannel();
        signIn(ANA);
        select("Madrid Food Walks");
        click(R.id.my_channel_update);
        assertEquals(string(R.string.my_channel_update_channel_success),
                toastAfter(() -> confirm(R.string.my_channel_update_channel_info)));
        // The update moves the selected channel to the device's fix.
        assertArrayEquals(DEVICE, servers.backend().place(FOOD_WALKS), 1e-9);

        click(R.id.my_channel_delete);
        assertEquals(string(R.string.my_channel_delete_channel_success),
                toastAfter(() -> confirm(R.string.my_channel_delete_channel_info)));
        assertNull(servers.backend().place(FOOD_WALKS));
        // The delete removes the entry from the spinner and hides the selected-channel layout.
        assertEquals(Arrays.asList(string(R.string.my_channel_spinner_info), "Madrid Tech Meetups"), spinnerItems());
        assertFalse(visible(R.id.layout_selected_channel));

        // Deleting the last one hides the list
        select("Madrid Tech Meetups");
        click(R.id.my_channel_delete);
        toastAfter(() -> confirm(R.string.my_channel_delete_channel_info));
        assertNull(servers.backend().place(TECH_MEETUPS));
        assertFalse(visible(R.id.layout_spinner));
    }

    @Test
    public void seeOnMapShowsChannelPlaceAndSignOutShowsSignedOutLayout() {
        openMyChannel();
        signIn(ANA);
        select("Madrid Food Walks");
        click(R.id.btn_see_on_map);
        // waitForMap returns only once markers are drawn. The camera target must equal the
        // channel's stored place, not the device's position.
        GoogleMap map = waitForMap(activity);
        double[] place = servers.backend().place(FOOD_WALKS);
        assertEquals(place[0], map.getCameraPosition().target.latitude, 1e-9);
        assertEquals(place[1], map.getCameraPosition().target.longitude, 1e-9);
        assertEquals(string(R.string.navigation_drawer_menu_map), String.valueOf(((MainActivity) activity).getSupportActionBar().getTitle()));

        // Back to My channel: still signed in, then signed out
        openDrawerItem(R.id.nav_my_channel);
        // A size of 3 is the hint plus both channels, which shows the sign-in outlasted the trip
        // to the map.
        waitFor("the signed-in list", () -> spinnerItems().size() == 3);
        click(R.id.btn_signout);
        waitFor("the signed-out layout", () -> visible(R.id.layout_my_channel_no_logged));
        assertFalse(visible(R.id.layout_my_channel_logged));
    }

    @Test
    public void channelAlreadyPlacedOrGoneFromServerGetsItsAnswer() throws Exception {
        openMyChannel();
        signIn(ANA);
        assertAlreadyPlacedAndNotFoundAnswers();
        // None of these error answers leaves the My channel screen.
        assertTrue(current() instanceof MyChannelFragment);
    }

    // Answer 2 for a channel already placed, then 4, 6 and 8 once another device deleted it
    private void assertAlreadyPlacedAndNotFoundAnswers() throws Exception {
        // MFWtapas001 belongs to a channel that is already placed, so adding it brings the
        // "already exists" toast.
        addWithLink("https://youtu.be/MFWtapas001", "MFWtapas001");
        assertEquals(string(R.string.my_channel_error_channel_exits),
                toastAfter(() -> confirm(R.string.my_channel_add_channel_info)));

        select("Madrid Food Walks");
        // The channel is removed through the backend while it stays selected on screen. The
        // update, delete and see-on-map that follow each get their not-found toast.
        deleteOnOtherDevice(FOOD_WALKS);
        click(R.id.my_channel_update);
        assertEquals(string(R.string.my_channel_update_channel_not_found),
                toastAfter(() -> confirm(R.string.my_channel_update_channel_info)));
        click(R.id.my_channel_delete);
        assertEquals(string(R.string.my_channel_delete_channel_not_found),
                toastAfter(() -> confirm(R.string.my_channel_delete_channel_info)));
        assertEquals(string(R.string.my_channel_get_channel_not_found),
                toastAfter(() -> click(R.id.btn_see_on_map)));
    }

    @Test
    public void updateConfirmedBeforeTheFirstFixIsSentAsUpdateOnceItArrives() {
        // No last known location is set when the screen opens. The confirmed update is sent only
        // when simulateLocation delivers the first fix, and its record must have l set to U_C.
        fixAtStart = false;
        openMyChannel();
        signIn(ANA);
        select("Madrid Food Walks");
        click(R.id.my_channel_update);
        confirm(R.string.my_channel_update_channel_info);
        assertEquals(string(R.string.my_channel_update_channel_success),
                toastAfter(() -> shadowOf(locationManager).simulateLocation(at(DEVICE[0], DEVICE[1]))));
        assertEquals("U_C", servers.backend().records("manageChannel").get(0).optString("l"));
        assertArrayEquals(DEVICE, servers.backend().place(FOOD_WALKS), 1e-9);
    }

    @Test
    public void addDialogKeptThroughTurningThePhoneStillSendsTheLink() {
        openMyChannel();
        signIn(ANA);
        click(R.id.my_channel_add);
        // The new activity's config is held back, so that My channel stays until the link is sent
        holdTasks();
        // recreate builds a new activity instance, so the field is reassigned and the add dialog
        // is looked up again among the new fragments.
        controller.recreate();
        activity = controller.get();
        Dialog dialog = addDialog();
        ((EditText) dialog.findViewById(R.id.add_channel_custom_url)).setText("https://youtu.be/VPLpaella01");
        dialog.findViewById(R.id.my_channel_custom_send).performClick();
        releaseTasks();
        // The link sent from the dialog after the rotation still reaches YouTube with the video
        // id.
        assertTrue(servers.youtube().requests().stream().anyMatch(r -> r.endsWith("&id=VPLpaella01")));
    }

    @Test
    public void answersArrivingAfterLeavingMyChannelAreDropped() {
        openMyChannel();
        signIn(ANA);
        // While tasks are held, an update is confirmed and an add is sent, and then the user moves
        // to privacy. After the release the screen must still show PrivacyFragment, and the update
        // must still have been stored at DEVICE.
        holdTasks();
        select("Madrid Food Walks");
        click(R.id.my_channel_update);
        confirm(R.string.my_channel_update_channel_info);
        addWithLink("https://youtu.be/VPLpaella01", null);
        openDrawerItem(R.id.nav_privacy);
        releaseTasks();
        assertTrue(current() instanceof PrivacyFragment);
        assertArrayEquals(DEVICE, servers.backend().place(FOOD_WALKS), 1e-9);
    }

    // ---- MyChannelCustomActivity ----

    @Test
    public void customSeeOnMapBeforeTheFirstFixOpensTheChannelsPlace() throws Exception {
        // Even without a fix, see-on-map starts MainActivity with the channel's stored latitude in
        // the "latitude" extra.
        fixAtStart = false;
        openCustom(ANA);
        select("Madrid Food Walks");
        click(R.id.btn_see_on_map);
        waitFor("MainActivity started", () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(servers.backend().place(FOOD_WALKS)[0], next.getDoubleExtra("latitude", 0), 1e-9);
    }

    @Test
    public void customDeleteConfirmedBeforeTheFirstFixIsSentAsDeleteOnceItArrives() throws Exception {
        fixAtStart = false;
        openCustom(ANA);
        select("Madrid Food Walks");
        click(R.id.my_channel_delete);
        confirm(R.string.my_channel_delete_channel_info);
        assertEquals(string(R.string.my_channel_delete_channel_success),
                toastAfter(() -> shadowOf(locationManager).simulateLocation(at(DEVICE[0], DEVICE[1]))));
        assertNull(servers.backend().place(FOOD_WALKS));
        assertEquals(Arrays.asList(string(R.string.my_channel_spinner_info), "Madrid Tech Meetups"), spinnerItems());
    }

    @Test
    public void channelsByEmailAddedAndSeenOnMainMap() throws Exception {
        openCustom(ANA);
        assertEquals(Arrays.asList(string(R.string.my_channel_spinner_info), "Madrid Food Walks", "Madrid Tech Meetups"),
                spinnerItems());
        // The code shown is the one the description is checked for
        String code = addWithLink("https://www.youtube.com/watch?v=VPLpaella01", "VPLpaella01");
        // The custom activity shows the static MyChannelFragment.addChannelCode as its code.
        assertEquals(MyChannelFragment.addChannelCode, code);
        assertEquals(string(R.string.my_channel_add_channel_success),
                toastAfter(() -> confirm(R.string.my_channel_add_channel_info)));
        assertEquals("Valencia Paella Lab", spinner().getSelectedItem());
        assertArrayEquals(DEVICE, servers.backend().place(PAELLA), 1e-9);
        assertEquals(ANA, servers.backend().owner(PAELLA));
        waitFor("the channel's thumbnail", () -> shownBitmap() != null);

        click(R.id.btn_see_on_map);
        waitFor("MainActivity started", () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The started intent is given to a new MainActivity. Its map must centre on DEVICE, where
        // PAELLA was just placed.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        GoogleMap map = waitForMap(main);
        assertEquals(DEVICE[0], map.getCameraPosition().target.latitude, 1e-9);
        assertEquals(DEVICE[1], map.getCameraPosition().target.longitude, 1e-9);
    }

    @Test
    public void customUpdateFollowsDeviceAndDeleteShrinksList() throws Exception {
        openCustom(ANA);
        select("Madrid Food Walks");
        // This fix arrives after the screen opened, and the update must send it rather than the
        // DEVICE fix from the start.
        shadowOf(locationManager).simulateLocation(at(37.3891, -5.9845));
        click(R.id.my_channel_update);
        assertEquals(string(R.string.my_channel_update_channel_success),
                toastAfter(() -> confirm(R.string.my_channel_update_channel_info)));
        assertArrayEquals(new double[]{37.3891, -5.9845}, servers.backend().place(FOOD_WALKS), 1e-9);

        click(R.id.my_channel_delete);
        assertEquals(string(R.string.my_channel_delete_channel_success),
                toastAfter(() -> confirm(R.string.my_channel_delete_channel_info)));
        assertNull(servers.backend().place(FOOD_WALKS));
        assertEquals(Arrays.asList(string(R.string.my_channel_spinner_info), "Madrid Tech Meetups"), spinnerItems());
        assertFalse(visible(R.id.layout_selected_channel));
    }

    @Test
    public void customChannelAlreadyPlacedOrGoneFromServerGetsItsAnswer() throws Exception {
        openCustom(ANA);
        assertAlreadyPlacedAndNotFoundAnswers();
        // In the custom host these errors never start another activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void customWithoutEmailListsNothingAndAddIsRefused() throws Exception {
        openCustom(null);
        // Without an e-mail extra the list is still requested, but no spinner shows.
        waitFor("the list request", () -> servers.backend().records("channelsUser").size() == 1);
        assertFalse(visible(R.id.layout_spinner));
        addWithLink("https://youtu.be/VPLpaella01", "VPLpaella01");
        assertEquals(string(R.string.global_error_general),
                toastAfter(() -> confirm(R.string.my_channel_add_channel_info)));
        // The add request then reaches the backend with no k key, is answered with the general
        // error, and places nothing.
        assertFalse(servers.backend().records("manageChannel").get(0).has("k"));
        assertNull(servers.backend().place(PAELLA));
        assertFalse(visible(R.id.layout_spinner));
    }

    // ---- helpers ----

    private void openMyChannel() {
        // setup drives the activity through create and resume. waitForMap also needs markers, so
        // channels are loaded before the fix is set and the drawer is used.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // The map opens at its default place (Madrid, without a fix); then the GPS gets its fix
        waitForMap(activity);
        if (fixAtStart) deviceHasFix();
        openDrawerItem(R.id.nav_my_channel);
        // Beyond the fragment being shown, the action bar title must change to My channel.
        waitFor("the My channel screen", () -> current() instanceof MyChannelFragment);
        assertEquals(string(R.string.navigation_drawer_menu_my_channel),
                String.valueOf(((MainActivity) activity).getSupportActionBar().getTitle()));
    }

    private void openCustom(String email) throws Exception {
        // No MainActivity is built here, so loadConfig is called before the custom activity opens.
        loadConfig();
        if (fixAtStart) deviceHasFix();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MyChannelCustomActivity.class);
        if (email != null) {
            intent.putExtra("email", email);
        }
        activity = Robolectric.buildActivity(MyChannelCustomActivity.class, intent).setup().get();
        // Without an e-mail there is no list to wait for, and the caller waits on the list request
        // itself.
        if (email != null) {
            waitFor("the owner's channels", () -> !spinnerItems().isEmpty());
        }
    }

    private void deviceHasFix() {
        // Sets GPS's last known location to DEVICE. Tests that clear fixAtStart skip this and
        // supply a fix later through simulateLocation.
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, at(DEVICE[0], DEVICE[1]));
    }

    private void openDrawerItem(int id) {
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(id, 0);
        // Idling the main looper runs the queued work that the menu action posts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Answers the sign-in screen with the chosen account, as Google's would
    private void signIn(String email) {
        click(R.id.btn_signin);
        // The sign-in click must have started an activity for result. Its intent is answered with
        // RESULT_OK and the e-mail under GoogleSignInApi.EXTRA_EMAIL, and the wait then needs a
        // non-empty list.
        Intent signIn = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(signIn, Activity.RESULT_OK,
                new Intent().putExtra(GoogleSignInApi.EXTRA_EMAIL, email));
        waitFor("the owner's channels", () -> !spinnerItems().isEmpty());
    }

    // Add: copies the shown code (into the video's description when one is named), sends the link; returns the code
    private String addWithLink(String link, String videoWithCode) {
        click(R.id.my_channel_add);
        Dialog dialog = addDialog();
        String code = ((TextView) dialog.findViewById(R.id.add_channel_custom_code)).getText().toString();
        dialog.findViewById(R.id.my_channel_custom_copy_code).performClick();
        if (videoWithCode != null) {
            // Appends a space and the code to the video's existing description, so a description D
            // becomes "D " followed by the code.
            servers.youtube().setVideoDescription(videoWithCode,
                    servers.youtube().videoDescription(videoWithCode) + " " + code);
        }
        ((EditText) dialog.findViewById(R.id.add_channel_custom_url)).setText(link);
        dialog.findViewById(R.id.my_channel_custom_send).performClick();
        // Idling lets the send's follow-up work run before the caller checks toasts or requests.
        shadowOf(Looper.getMainLooper()).idle();
        return code;
    }

    private Dialog addDialog() {
        // The add dialog may be a fragment of the activity or a child of one of its fragments, so
        // both levels are searched, and deeper levels are not.
        List<Fragment> fragments = new ArrayList<>(activity.getSupportFragmentManager().getFragments());
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            fragments.addAll(f.getChildFragmentManager().getFragments());
        }
        for (Fragment f : fragments) {
            if (f instanceof AddCustomChannelDialog && ((DialogFragment) f).getDialog().isShowing()) {
                return ((DialogFragment) f).getDialog();
            }
        }
        // Failing here makes a missing dialog an assertion error rather than a null pointer later
        // on.
        throw new AssertionError("no add dialog shown");
    }

    // Waits for the question dialog and answers yes
    private void confirm(int message) {
        // The dialog is matched by its message text, so an earlier question still held as the
        // latest dialog does not answer the wait.
        waitFor("the question " + string(message), () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && string(message).equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private String toastAfter(Runnable action) {
        // Toasts are counted before the action, so an earlier toast with the same text cannot
        // satisfy the wait.
        int shown = ShadowToast.shownToastCount();
        action.run();
        waitFor("a toast", () -> ShadowToast.shownToastCount() > shown);
        return ShadowToast.getTextOfLatestToast();
    }

    private static GoogleMap waitForMap(FragmentActivity main) {
        waitFor("the map with channels", () -> {
            Fragment f = main.getSupportFragmentManager().findFragmentById(R.id.main_layout);
            // The map must exist and hold at least one marker, which shows the channels have been
            // drawn.
            return f instanceof MapFragment && ((MapFragment) f).getMap() != null
                    && !((MapFragment) f).getMap().getMarkers().isEmpty();
        });
        return ((MapFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_layout)).getMap();
    }

    // The owner's other phone removes a channel behind this screen's back
    private void deleteOnOtherDevice(String channelId) throws Exception {
        // Posts directly to the backend's manageChannel endpoint with the channel under a,
        // AppConstants.token under j, ANA under k and l set to D_C.
        HttpURLConnection c = (HttpURLConnection) new URL(servers.backendUrl() + AppConstants.apiPath
                + AppConstants.manageChannelAction).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(new JSONObject().put("a", channelId).put("j", AppConstants.token).put("k", ANA).put("l", "D_C")
                    .toString().getBytes(StandardCharsets.UTF_8));
        }
        // A 200 answer and a null place confirm the removal before the screen acts on the channel.
        assertEquals(200, c.getResponseCode());
        assertNull(servers.backend().place(channelId));
    }

    private void select(String title) {
        Spinner spinner = spinner();
        // indexOf counts the hint entry as 0, so the index of a title matches its adapter
        // position.
        spinner.setSelection(spinnerItems().indexOf(title));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(visible(R.id.layout_selected_channel));
    }

    private Spinner spinner() {
        return activity.findViewById(R.id.spinner_channels);
    }

    private List<Object> spinnerItems() {
        List<Object> items = new ArrayList<>();
        Spinner spinner = spinner();
        // While no adapter is set, the list comes back empty instead of failing, which the waits
        // rely on.
        for (int i = 0; spinner.getAdapter() != null && i < spinner.getAdapter().getCount(); i++) {
            items.add(spinner.getAdapter().getItem(i));
        }
        return items;
    }

    private Object shownBitmap() {
        ImageView image = activity.findViewById(R.id.my_channel_image);
        // Returns null until the image holds a BitmapDrawable, which is what the thumbnail waits
        // poll for.
        return image.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) image.getDrawable()).getBitmap() : null;
    }

    private Fragment current() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_layout);
    }

    private void click(int id) {
        View v = activity.findViewById(id);
        assertNotNull(v);
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean visible(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private static Location at(double lat, double lng) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        // Each Location is stamped with the current time and the GPS provider.
        l.setTime(System.currentTimeMillis());
        return l;
    }
}
