// The README's start, not a test: starts both server stand-ins, points the app at them and
// launches MainActivity in its host (Robolectric), then prints what a person would see.
package stubserver;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.software.dsp.youtuberearth.AppTestSupport;
import com.software.dsp.youtuberearth.MainActivity;
import com.software.dsp.youtuberearth.MapFragment;
import com.software.dsp.youtuberearth.R;
import com.software.dsp.youtuberearth.util.AppConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() {
        StubServers servers = StubServers.start();
        AppConstants.siteUrl = servers.backendUrl();
        AppConstants.baseUrl = servers.backendUrl();
        AppConstants.youtubeApiUrl = servers.youtubeUrl();
        System.out.println("backend at " + servers.backendUrl() + ", YouTube Data API at " + servers.youtubeUrl());

        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppTestSupport.waitFor("the map", () -> activity.getSupportFragmentManager()
                .findFragmentById(R.id.main_layout) instanceof MapFragment);
        System.out.println("config loaded: " + !AppConstants.token.equals(AppConstants.tokenNotLoaded));
        System.out.println("screen title: " + activity.getSupportActionBar().getTitle());

        // The consent dialog, then the help dialog, as a new user answers them.
        clickInDialog(activity, R.id.btnAceptar, "consent dialog");
        clickInDialog(activity, R.id.btnInitialTips, "help dialog");

        MapFragment mapFragment = (MapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main_layout);
        final GoogleMap map = mapFragment.getMap();
        AppTestSupport.waitFor("channels on the map", () -> map != null && !map.getMarkers().isEmpty());
        System.out.println("map at " + map.getCameraPosition().target.latitude + ", "
                + map.getCameraPosition().target.longitude + " zoom " + map.getCameraPosition().zoom
                + ", type " + map.getMapType() + ", markers drawn: " + map.getMarkers().size());
        for (Marker marker : map.getMarkers()) {
            map.clickMarker(marker);
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) {
                int count = next.getIntExtra("itemsNumber", 0);
                System.out.println("  cluster of " + count + " channels:");
                for (int i = 0; i < count; i++) {
                    System.out.println("    " + next.getStringExtra("channelName" + i));
                }
            } else {
                View window = map.getInfoWindowView();
                System.out.println("  channel: " + ((TextView) window.findViewById(R.id.info_window_title)).getText());
            }
        }
        servers.stop();
    }

    private static void clickInDialog(MainActivity activity, int buttonId, String what) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (!(fragment instanceof DialogFragment)) {
                continue;
            }
            DialogFragment f = (DialogFragment) fragment;
            if (f.getDialog() != null && f.getDialog().findViewById(buttonId) != null) {
                System.out.println(what + " shown; pressing " + ((TextView) f.getDialog().findViewById(buttonId)).getText());
                f.getDialog().findViewById(buttonId).performClick();
                AppTestSupport.waitFor(what + " closed", () -> true);
                return;
            }
        }
    }
}
