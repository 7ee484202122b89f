package com.software.dsp.youtuberearth;

import okhttp3.Response;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.software.dsp.youtuberearth.util.AppConstants;
import com.software.dsp.youtuberearth.util.Utils;
import com.software.dsp.youtuberearth.favorite.FavoriteChannelsFragment;
import com.software.dsp.youtuberearth.favorite.FavoriteVideosFragment;
import com.software.dsp.youtuberearth.statistics.ChannelStatisticFragment;
import com.software.dsp.youtuberearth.statistics.VideoStatisticFragment;

import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

//Main activity class
public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener, FavoritesFragment.OnFragmentInteractionListener,
        FavoriteChannelsFragment.OnChannelInteractionListener, FavoriteVideosFragment.OnVideoInteractionListener,
        ChannelStatisticFragment.OnChannelInteractionListener, VideoStatisticFragment.OnVideoInteractionListener,
        MapFragment.OnFragmentInteractionListener, MessageFragment.OnMessageInteractionListener,
        MyChannelFragment.OnFragmentInteractionListener, SearchChannelFragment.OnSearchInteractionListener,
        SettingsFragment.OnSettingsInteractionListener, StatisticsFragment.OnFragmentInteractionListener
{
    //private static flags
    private static boolean retryPending;
    private static boolean mapPending;
    /**
     * The flags are static, so they are shared by every ConfigFetchTask and survive a new
     * MainActivity instance within the same process.
     */
    private static boolean hasError;

    //set has error
    public static void setHasError(boolean hasError) {
        MainActivity.hasError = hasError;
    }

    //get has error
    public static boolean getHasError() {
        return hasError;
    }

    //private variables
    private static AppCompatActivity currentActivity;
    //Map fragment
    private static MapFragment mapFragment;
    //static navigationview
    private static NavigationView navigationView;
    //private share preferences
    private SharedPreferences preferences;

    private InterstitialAd interstitialAd;

    //fetch config
    private void fetchConfig()
    {
        // A fetch is started again only while the last one failed, or while token still holds
        // tokenNotLoaded or contains failedToken, which is the marker written on failure below.
        if(hasError || AppConstants.token.equals(AppConstants.tokenNotLoaded) ||
                AppConstants.token.contains(AppConstants.failedToken))
        {
            // A retry leaves the screen the user is on; only the start shows the map.
            ConfigFetchTask retry = new ConfigFetchTask();
            retry.showMap = false;
            retry.execute();
        }
    }


    /**
     * Runs one config POST off the main thread; results go into the static AppConstants fields,
     * which later requests such as the channel search read to build their URL.
     */
    public static class ConfigFetchTask extends AsyncTask<Double, Void, Double>
    {
        // Whether the map is shown once the config is in
        private boolean showMap = true;

        //do in background
        @Override
        protected Double doInBackground(Double... params)
        {
            try
            {
                // Body keys are single letters: f is the API key, g the ANDROID_ID read in
                // onCreate, and h the app version set in onCreate.
                JSONObject requestJson = new JSONObject();
                requestJson.put("f",  AppConstants.apiKey);
                requestJson.put("g", AppConstants.deviceId);
                requestJson.put("h", AppConstants.appVersion);

                MediaType mediaType = MediaType.parse("application/json; charset=utf-8");
                //request to configure of applications
                String postUrl = AppConstants.configHost + AppConstants.tokenPath +  AppConstants.getTokenAction;
                // Timeouts are 10 s, 10 s and 20 s for the three phases; a hang past them throws
                // and lands in the catch below.
                OkHttpClient postClient = new OkHttpClient().newBuilder()
                        .connectTimeout(10, TimeUnit.SECONDS)
                        .writeTimeout(10, TimeUnit.SECONDS)
                        .readTimeout(20, TimeUnit.SECONDS)
                        .build();

                //getting responses
                RequestBody body = RequestBody.create(mediaType, requestJson.toString());
                Request postRequest = new Request.Builder()
                        .url(postUrl)
                        .post(body)
                        .build();

                Response response = postClient.newCall(postRequest).execute();

                //if error
                if (404 == response.code()) {
                    response.close();
                    // The host is switched at most once: if configHost already equals
                    // baseUrl, a second 404 sets no retry and the map is shown anyway.
                    if (!AppConstants.baseUrl.equals(AppConstants.configHost)) {
                        AppConstants.configHost = AppConstants.baseUrl;
                        retryPending = true;
                    }
                } else {
                    String bodyResponse = response.body().string();
                    final JSONObject config = new JSONObject(bodyResponse);

                    // The parsed config is applied on the main looper so the AppConstants fields
                    // change on the UI thread, not on the worker thread.
                    Handler handler =
                            new Handler(currentActivity.getApplicationContext().getMainLooper());

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (config != null) {
                                try {
                                    // All six keys must be present; if one is missing, getString
                                    // throws before any field is assigned, so the old values are
                                    // kept as a whole and only token is overwritten.
                                    String token = config.getString("a");
                                    String youtubeApiKey = config.getString("b");
                                    String serverUrl = config.getString("c");
                                    String channelsPath = config.getString("d");
                                    String videosPath = config.getString("e");
                                    String messagesPath = config.getString("i");

                                    AppConstants.token = token;
                                    AppConstants.youtubeApiKey = youtubeApiKey;
                                    AppConstants.serverUrl = serverUrl;
                                    AppConstants.channelsPath = channelsPath;
                                    AppConstants.videosPath = videosPath;
                                    AppConstants.messagesPath = messagesPath;
                                } catch (JSONException e) {
                                    AppConstants.token = AppConstants.failedToken;
                                    setHasError(true);
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
                }
            } catch (Exception e) {
                // Any network or parse failure stores the marker in token, which makes the next
                // fetchConfig call try again.
                AppConstants.token = AppConstants.failedToken;
                setHasError(true);
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Double result)
        {
            super.onPostExecute(result);
            // hasError is cleared only if token now holds a real value, meaning neither tokenNotLoaded
            // nor anything containing failedToken.
            if ((hasError && !AppConstants.token.equals(AppConstants.tokenNotLoaded)) &&
                    !AppConstants.token.contains(AppConstants.failedToken))
            {
                setHasError(false);
            }
            boolean showInitialFragment = showMap;
            // After a 404 with a host switch, the map is not shown yet; the new task shows it when
            // it finishes, if this one was to, so the map is shown at most once per chain of tasks.
            if (retryPending)
            {
                showInitialFragment = false;
                retryPending = false;
                ConfigFetchTask next = new ConfigFetchTask();
                next.showMap = showMap;
                next.execute();
            }
            if (showInitialFragment)
            {
                showMapFragment();
            }
        }
    }

    //show map fragment
    private static void showMapFragment() {
        // Uses the static currentActivity, so the map is placed in whichever MainActivity ran
        // onCreate last. A config that arrives once the activity is stopped leaves the map for
        // onResume.
        FragmentManager fragmentManager = currentActivity.getSupportFragmentManager();
        if (fragmentManager.isStateSaved()) {
            mapPending = true;
            return;
        }
        fragmentManager.beginTransaction()
                .replace(R.id.main_layout, mapFragment)
                .commit();

        navigationView.setCheckedItem(R.id.nav_map);
        currentActivity.getSupportActionBar().setTitle(R.string.navigation_drawer_menu_map);
    }



    //when an item on a navigation drawer is selected
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Each user action here, and in the back, result and options handlers, gives a failed
        // config a new chance to load.
        fetchConfig();
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        Fragment fragment = null;
        boolean fragmentIsSelected = true;

        if (id == R.id.nav_map) {
            fragment = new MapFragment();
        } else if (id == R.id.nav_trends) {
            fragment = StatisticsFragment.newInstance(AppConstants.trendingVideosAction);
            // The interstitial is shown at most once: after it is shown the field is set to null
            // and never reloaded in this activity.
            if (interstitialAd != null) {
                if (interstitialAd.isLoaded()) {
                    interstitialAd.show();
                    interstitialAd = null;
                }
            }
        } else if (id == R.id.nav_most_view) {
            fragment = StatisticsFragment.newInstance(AppConstants.videosMostViewedAction);
            if (interstitialAd != null) {
                if (interstitialAd.isLoaded()) {
                    interstitialAd.show();
                    interstitialAd = null;
                }
            }
        } else if (id == R.id.nav_favorites) {
            fragment = new FavoritesFragment();
        } else if (id == R.id.nav_search_channel) {
            fragment = new SearchChannelFragment();
            if (interstitialAd != null) {
                if (interstitialAd.isLoaded()) {
                    interstitialAd.show();
                    interstitialAd = null;
                }
            }
        } else if (id == R.id.nav_my_channel) {
            fragment = new MyChannelFragment();
        } else if (id == R.id.nav_settings) {
            fragment = new SettingsFragment();
        } else if (id == R.id.nav_share_app) {
            // Share and rate open other apps, so the current fragment, checked item and title are
            // left unchanged.
            fragmentIsSelected = false;
            //Open Share Dialog
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.global_app_name));
            sendIntent.putExtra(Intent.EXTRA_TEXT, AppConstants.playStoreUrl);
            Intent shareIntent = Intent.createChooser(sendIntent,
                    getString(R.string.global_share));
            startActivity(shareIntent);
        } else if (id == R.id.nav_contact) {
            fragment = MessageFragment.newInstance(AppConstants.contactAction);
        } else if (id == R.id.nav_report_error) {
            fragment = MessageFragment.newInstance(AppConstants.errorAction);
        } else if (id == R.id.nav_rate_app) {
            fragmentIsSelected = false;
            try {
                // The market URI fails with ActivityNotFoundException when no store app is
                // installed; the web URL is the fallback.
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse(AppConstants.playStoreMarketUrl)));
            } catch (ActivityNotFoundException anfe) {
                Intent i = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(AppConstants.playStoreUrl));
                startActivity(i);
            }
        } else if (id == R.id.nav_privacy) {
            fragment = new PrivacyFragment();
        } else {
            // The fragment created here is never shown, because fragmentIsSelected is false.
            fragment = new MapFragment();
            // Unknown items leave the current fragment in place
            fragmentIsSelected = false;
        }

        if (fragmentIsSelected) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            fragmentManager.beginTransaction()
                    .replace(R.id.main_layout, fragment)
                    .commit();

            item.setChecked(true);
            getSupportActionBar().setTitle(item.getTitle());
        }

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        fetchConfig();

        // data is read only after both checks pass, so a cancelled result with
        // null data is never touched.
        if (requestCode == 0 && resultCode == RESULT_OK && AppConstants.yesFlag.equals(data.getStringExtra
                ("backSettings")))
        {
            mapFragment.setMapTypeChanged(true);
        }
    }

    //onback pressed
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Back first closes an open drawer; the activity is left only when the drawer is already
        // closed.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
        fetchConfig();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        // The host and client fields must be set before the first ConfigFetchTask is started at
        // the end of this method.
        AppConstants.configHost = AppConstants.siteUrl;
        AppConstants.appVersion = Utils.getAppVersion(this);
        // currentActivity must be set before any ConfigFetchTask runs, since the task posts
        // through it and shows the map with it.
        currentActivity = this;
        try {
            AppConstants.deviceId = Settings.Secure.getString(this.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // Select default (Map Fragment)
        navigationView.setCheckedItem(R.id.nav_map);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setTitle(R.string.navigation_drawer_menu_map);

        final DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                currentActivity, drawer, toolbar, R.string.navigation_drawer_open,
                R.string.navigation_drawer_close
        );
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        MobileAds.initialize(this,
                "YOUR_ADMOB_APP_ID");

        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId("YOUR_MAIN_INTERSTITIAL_AD_UNIT_ID");
        AdRequest adRequest = new AdRequest.Builder().build();
        interstitialAd.loadAd(adRequest);

        // mapFragment is created before the fetch that will display it in onPostExecute.
        mapFragment = new MapFragment();
        // "See on map" (MyChannelCustomActivity) passes the place the map opens at.
        if (getIntent().hasExtra("latitude")) {
            mapFragment = MapFragment.newInstance(getIntent().getDoubleExtra("latitude", 0), getIntent().getDoubleExtra("longitude", 0));
        }

        new ConfigFetchTask().execute();
    }

    //main activity options menu creation
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.map, menu);
        preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        // The counter goes up only for the first two menu creations; from the third one on, both
        // rate items are made visible.
        int countAccess = preferences.getInt("countAccess", 0);
        if (2 > countAccess)
        {
            preferences.edit().putInt("countAccess", (countAccess + 1)).commit();
        }
        else
        {
            menu.findItem(R.id.action_rate_app).setVisible(true);
            navigationView.getMenu().findItem(R.id.nav_rate_app).setVisible(true);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        fetchConfig();

        int id = item.getItemId();

        //action for idsettings
        if (id == R.id.action_settings)
        {
            Fragment fragment = new SettingsFragment();
            FragmentManager fragmentManager = getSupportFragmentManager();
            fragmentManager.beginTransaction()
                    .replace(R.id.main_layout, fragment)
                    .commit();
            // The drawer selection and title are kept in step with the settings fragment opened
            // from the toolbar.
            navigationView.setCheckedItem(R.id.nav_settings);
            getSupportActionBar().setTitle(item.getTitle());
            return true;
        }

        //case idshare app
        if (id == R.id.action_share_app) {
            //Open Share Dialog
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.global_app_name));
            sendIntent.putExtra(Intent.EXTRA_TEXT, AppConstants.playStoreUrl);
            Intent shareIntent = Intent.createChooser(sendIntent, getString(R.string.global_share));
            startActivity(shareIntent);

            return true;
        }

        //case idrate app
        if (id == R.id.action_rate_app) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse(AppConstants.playStoreMarketUrl)));
            } catch (ActivityNotFoundException anfe) {
                Intent i = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(AppConstants.playStoreUrl));
                startActivity(i);
            }
            return true;
        }

        //case id privacy policy
        if (id == R.id.privacy_policy) {
            try {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(AppConstants.privacyPolicyUrl));
                startActivity(browserIntent);
            } catch (Exception ignored) {
            }
            return true;
        }

        //return
        return super.onOptionsItemSelected(item);
    }

    //calback in resuming the state of the activity
    @Override
    public void onResume() {
        super.onResume();
        // The map that arrived while the activity was stopped
        if (mapPending) {
            mapPending = false;
            showMapFragment();
        }
    }
}
