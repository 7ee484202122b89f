/*
 * Lets the user named by the intent's email list, add, update, delete and locate their own
 * channels, which are stored at the backend in AppConstants.baseUrl together with the device
 * position. On start it posts that email to load the user's channels into a spinner, and a
 * location listener keeps the last GPS or network fix current. Adding runs as a chain. A link
 * typed into AddCustomChannelDialog is parsed for a video id, VideoLookupTask checks that the
 * video description holds the generated addChannelCode, ChannelLookupTask fetches the channel title
 * and thumbnail, and a confirm dialog leads to SubmitChannelTask. Every change goes through
 * performAction, which waits for a location fix when none is known. The response code from
 * SubmitChannelTask decides how the spinner arrays are rebuilt, and the shared add-chain fields
 * are cleared after each reply.
 */
package com.software.dsp.youtuberearth;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.software.dsp.youtuberearth.model.PlaceRecord;
import com.software.dsp.youtuberearth.util.AppConstants;
import com.software.dsp.youtuberearth.util.Utils;
import com.software.dsp.youtuberearth.cluster.ChannelItem;

import java.io.InputStream;
import java.net.URL;
import java.security.SecureRandom;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives clicks for all its buttons. As the AddCustomChannelDialog listener, it also receives
 * the link the user typed, through onChannelCodeEntered.
 */
public class MyChannelCustomActivity extends AppCompatActivity implements View.OnClickListener, AddCustomChannelDialog.OnCustomChannelListener {

    /**
     * Set when a submit is requested before any location is known. The location listener clears it
     * and continues the submit once a fix arrives.
     */
    private boolean waitingForLocation = false;
    /**
     * The action code (A_C, U_C or D_C) that waits for the first location fix.
     */
    private String pendingAction;
    /**
     * Decides in onCreate whether the full layout or the offline layout is shown. The offline
     * layout binds only its back button, so most other fields stay null in that case.
     */
    private boolean isOnline = true;
    /**
     * Filled step by step during an add: videoId from the typed link, channelId and channelTitle
     * from the video lookup, then channelTitle again and thumbnailUrl from the channel lookup.
     * SubmitChannelTask nulls the first four after every reply it can parse; email comes from the
     * intent.
     */
    private String videoId, channelTitle, channelId, thumbnailUrl, email;
    /**
     * Holds this activity so the inner tasks can build toasts, adapters and strings from it.
     */
    private AppCompatActivity activity;
    private Button addButton, seeOnMapButton, updateButton, deleteButton;
    private LinearLayout spinnerLayout, selectedChannelLayout;
    private Spinner channelSpinner;
    private ImageButton backButton, noOnlineBackButton;
    /**
     * Parallel to channels. Index 0 is the spinner prompt and has no ChannelItem, and entry i+1
     * holds the title of the i-th channel.
     */
    private String[] spinnerItems;
    private ChannelItem[] channels;
    private ChannelItem selectedChannel;
    private SharedPreferences preferences;
    private LocationListener locationListener;
    private LocationManager locationManager;
    private AlertDialog alertDialog;
    /**
     * Latest known position. SubmitChannelTask reads its latitude and longitude for every request.
     */
    private Location location;
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The connectivity result picks the layout below, and the full setup runs only when
        // online.
        isOnline = Utils.checkInternetConnection(this);
        Utils.openMainActivityIfConnected(this);

        if (isOnline) {
            setContentView(R.layout.activity_my_channel_custom_layout);
            activity = this;

            preferences = PreferenceManager.getDefaultSharedPreferences(this);
            //setting up the buttons and the views
            backButton = (ImageButton) findViewById(R.id.btnBackMyChannelCustom);
            backButton.setOnClickListener(this);

            addButton = (Button) findViewById(R.id.my_channel_add);
            addButton.setOnClickListener(this);

            updateButton = (Button) findViewById(R.id.my_channel_update);
            updateButton.setOnClickListener(this);

            deleteButton = (Button) findViewById(R.id.my_channel_delete);
            deleteButton.setOnClickListener(this);

            seeOnMapButton = (Button) findViewById(R.id.btn_see_on_map);
            seeOnMapButton.setOnClickListener(this);

            // Update and delete act on a chosen channel, so they stay hidden until
            // showSelectedChannel reveals them.
            updateButton.setVisibility(View.GONE);
            deleteButton.setVisibility(View.GONE);

            spinnerLayout = (LinearLayout) findViewById(R.id.layout_spinner);
            // The spinner and the channel card stay hidden until ChannelListTask or a successful
            // add has items to show.
            spinnerLayout.setVisibility(View.GONE);

            selectedChannelLayout = (LinearLayout) findViewById(R.id.layout_selected_channel);
            selectedChannelLayout.setVisibility(View.GONE);

            channelSpinner = (Spinner) findViewById(R.id.spinner_channels);
            channelSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View v, int index, long id) {
                    // Position 0 is the prompt row, so it clears the selection instead of indexing
                    // channels, whose slot 0 is null.
                    if (index != 0) {
                        showSelectedChannel(channels[index]);

                    } else {
                        selectedChannelLayout.setVisibility(View.GONE);
                        selectedChannel = null;
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    selectedChannelLayout.setVisibility(View.GONE);
                    selectedChannel = null;
                }
            });

            email = getIntent().getStringExtra("email");
            // Loads the user's channels in the background. The spinner is filled later, in
            // ChannelListTask.onPostExecute.
            new ChannelListTask().execute(email);

            // Shared by every lookup and submit step. Each task that shows it dismisses it when it
            // finishes.
            progressDialog = new ProgressDialog(this);

            locationManager = (LocationManager) getBaseContext().getSystemService(Context.LOCATION_SERVICE);

            // Stays false whenever a permission request is issued here. Updates are therefore
            // requested now only if permission was already held; otherwise onResume registers them
            // once either permission is held.
            boolean locationPermission = false;

            // Fine location is checked first. Coarse location is checked, and requested, only
            // after fine has been granted, and the last known fix is read only when both are held.
            if (ContextCompat.checkSelfPermission(getBaseContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);

            } else {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 1);

                } else {
                    locationPermission = true;
                    if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                        // A disabled GPS provider only brings up a dialog; the last known fix
                        // below is still read.
                        Utils.showGpsDisabledDialog(alertDialog, getBaseContext(), this);
                    }
                    // last known position, GPS first and network as fallback
                    this.location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    if (this.location == null) {
                        this.location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    }
                }
            }

            // Replaces the stored position on every fix. If performAction was waiting, it closes
            // the progress dialog, clears the flag and continues with the waiting action.
            locationListener = new LocationListener() {

                @Override
                public void onLocationChanged(Location loc) {
                    if (loc != null) {
                        location = loc;

                        if (waitingForLocation && progressDialog != null) {
                            progressDialog.dismiss();
                            waitingForLocation = false;
                            performAction(pendingAction);
                        }
                    }
                }

                @Override
                public void onProviderDisabled(String provider) {
                }

                @Override
                public void onProviderEnabled(String provider) {
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                }
            };

            // Listens to GPS only, with zero minimum time and distance, so every fix reaches the
            // listener.
            if (locationPermission) {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0F, this.locationListener);
            }

        } else {
            setContentView(R.layout.no_online);
            noOnlineBackButton = (ImageButton) findViewById(R.id.btnBackNoOnline);
            noOnlineBackButton.setOnClickListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-registers GPS updates when either location permission is held. The null check covers
        // the offline layout, where locationManager is never set.
        if (locationManager != null && (ContextCompat.checkSelfPermission(getBaseContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || (ContextCompat.checkSelfPermission(getBaseContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED))) {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0F, locationListener);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops updates while paused, under the same conditions onResume uses to start them.
        if (locationManager != null && (ContextCompat.checkSelfPermission(getBaseContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || (ContextCompat.checkSelfPermission(getBaseContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED))) {
            locationManager.removeUpdates(locationListener);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (!Utils.isBlank(alertDialog)) {
            alertDialog.dismiss();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    }
                }
            }
        }
    }

    @Override
    public void onChannelUrlEntered(String url) {
        videoId = AppConstants.emptyString;
        if (!Utils.isBlank(url)) {
            // video id from a "watch?v=" link or from a youtu.be short link
            if (url.contains("v=")) {
                String[] parts = url.split("v=");
                if (parts.length > 1) {
                    String[] queryParts = parts[1].split("&");
                    videoId = queryParts[0];
                }
            } else if (url.contains("youtu.be")) {
                String[] parts = url.split("/");
                if (parts.length > 1) {
                    videoId = parts[parts.length - 1];
                }
            }

            // A lookup starts only for a non-blank id, and only while online.
            if (!Utils.isBlank(videoId)) {

                if (Utils.checkInternetConnection(this)) {
                    Utils.showProgress(progressDialog, getString(R.string.my_channel_searching_channel));

                    // VideoLookupTask continues the add chain. If the code check fails, it
                    // dismisses the progress dialog itself.
                    new VideoLookupTask().execute(videoId);
                } else {
                    Toast.makeText(this, getString(R.string.global_no_online_2), Toast.LENGTH_LONG).show();
                }
            }
        }
        if (Utils.isBlank(videoId)) {
            Toast.makeText(this, getString(R.string.my_channel_error_URL), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onClick(View button) {
        switch (button.getId()) {
            case R.id.btnBackNoOnline:
            case R.id.btnBackMyChannelCustom:
                finish();
                break;

            case R.id.my_channel_add:
                // The code must exist before the dialog opens, because VideoLookupTask later
                // requires it in the video's description.
                generateChannelCode();
                FragmentManager fragmentManager = getSupportFragmentManager();
                AddCustomChannelDialog dialog = new AddCustomChannelDialog();
                dialog.setCancelable(false);
                dialog.show(fragmentManager, AppConstants.emptyString);
                break;

            case R.id.my_channel_update:
                // Starts as the GPS-disabled message. It switches to the permission message only
                // when GPS is on but updates could not be requested; the break inside skips the
                // toast once the dialog is shown.
                int messageId = R.string.global_gps_disabled_info;

                if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    if (startLocationUpdates()) {
                        showUpdateDialog(alertDialog, getBaseContext(), this);
                        break;
                    }
                    messageId = R.string.global_no_location_permissions;
                }
                Toast.makeText(this, getString(messageId), Toast.LENGTH_LONG).show();
                break;

            case R.id.my_channel_delete:
                // Delete skips the GPS check, but performAction still needs a known location
                // before it submits.
                showDeleteDialog(alertDialog, getBaseContext(), this);
                break;

            case R.id.btn_see_on_map:

                // G_C sends the selected channel to the backend without showing a progress dialog.
                // A reply with code 7 opens MainActivity at the returned position, and code 8
                // shows a not-found toast.
                new SubmitChannelTask().execute(selectedChannel.getChannelId(),
                        selectedChannel.getTitle(),
                        selectedChannel.getThumbnailUrl(),
                        "G_C");
                break;
        }
    }

    private void showAddDialog(AlertDialog alertDialog, Context base, Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(activity.getString(R.string.my_channel_add_channel_info))
                .setCancelable(true)
                .setPositiveButton(R.string.global_add, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int id) {
                        // Confirming sends the add through performAction, which first waits for a
                        // location if none is known.
                        performAction("A_C");
                    }
                })
                .setNegativeButton(R.string.global_cancelar, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int id) {
                        d.dismiss();
                    }
                });
        builder.create().show();

    }

    private void showUpdateDialog(AlertDialog alertDialog, Context base, Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(activity.getString(R.string.my_channel_update_channel_info))
                .setCancelable(true)
                .setPositiveButton(R.string.global_continuar, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int id) {
                        performAction("U_C");
                    }
                })
                .setNegativeButton(R.string.global_cancelar, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int id) {
                        d.dismiss();
                    }
                });
        builder.create().show();
    }

    /**
     * When a location is known, dispatches the action code A_C, U_C or D_C to its submit method;
     * any other code does nothing. Without a location, it shows a progress dialog and sets
     * waitingForLocation so the location listener can continue.
     */
    private void performAction(String action) {
        if (this.location == null) {
            Utils.showProgress(progressDialog, activity.getString(R.string.global_getting_location));
            waitingForLocation = true;
            pendingAction = action;
        } else {
            if ("A_C".equals(action)) {
                submitAddChannel();
            } else if ("U_C".equals(action)) {
                submitUpdateChannel();
            } else if ("D_C".equals(action)) {
                submitDeleteChannel();
            }
        }
    }

    private void showDeleteDialog(AlertDialog alertDialog, Context base, Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(activity.getString(R.string.my_channel_delete_channel_info))
                .setCancelable(true)
                .setPositiveButton(R.string.global_continuar, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int id) {
                        performAction("D_C");
                    }
                })
                .setNegativeButton(R.string.global_cancelar, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int id) {
                        d.dismiss();
                    }
                });
        builder.create().show();
    }

    private void generateChannelCode() {
        // reuses the stored code, otherwise builds a new 10-character one and stores it

        MyChannelFragment.addChannelCode = preferences.getString("addChannelCode", null);

        // The loop keeps drawing until the string is exactly 10 characters long. Each round picks
        // one of three pools with nextInt(3), then a character from that pool with a bound equal
        // to its length (13, 15 and 7). Every round therefore adds one character, and the default
        // branch never runs.
        if (Utils.isBlank(MyChannelFragment.addChannelCode)) {
            Random random = new SecureRandom();
            String code = AppConstants.emptyString;

            while (code.length() != 10) {
                switch (random.nextInt(3)) {
                    case 0:
                        code += "ghijklmnopxyz".charAt(random.nextInt(13));
                        break;
                    case 1:
                        code += "ABCDEFRSTUVWXYZ".charAt(random.nextInt(15));
                        break;
                    case 2:
                        code += "0245679".charAt(random.nextInt(7));
                        break;
                    default:
                        break;
                }
            }
            MyChannelFragment.addChannelCode = code;

            // commit writes synchronously, so the code is stored before the dialog opens. After a
            // successful add, SubmitChannelTask overwrites this key with AppConstants.emptyString.
            preferences.edit().putString("addChannelCode", MyChannelFragment.addChannelCode).commit();
        }
    }

    /**
     * Requests GPS updates and returns true when either location permission is held. Callers show
     * a permission message when it returns false.
     */
    private boolean startLocationUpdates() {
        if (ContextCompat.checkSelfPermission(getBaseContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || (ContextCompat.checkSelfPermission(getBaseContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0F, this.locationListener);
            return true;
        }
        return false;
    }

    /**
     * Sends the channel found by the lookup tasks, so it relies on channelId, channelTitle and
     * thumbnailUrl still being set from the current add chain.
     */
    private void submitAddChannel() {
        Utils.showProgress(progressDialog, activity.getString(R.string.global_getting_processing));
        new SubmitChannelTask().execute(this.channelId,
                this.channelTitle,
                this.thumbnailUrl,
                "A_C");
    }

    /**
     * Uses the spinner selection rather than the lookup fields; selectedChannel is set by
     * showSelectedChannel.
     */
    private void submitUpdateChannel() {
        Utils.showProgress(progressDialog, activity.getString(R.string.global_getting_processing));
        new SubmitChannelTask().execute(this.selectedChannel.getChannelId(),
                this.selectedChannel.getTitle(),
                this.selectedChannel.getThumbnailUrl(),
                "U_C");
    }

    private void submitDeleteChannel() {
        Utils.showProgress(progressDialog, activity.getString(R.string.global_getting_processing));
        new SubmitChannelTask().execute(this.selectedChannel.getChannelId(),
                this.selectedChannel.getTitle(),
                this.selectedChannel.getThumbnailUrl(),
                "D_C");
    }

    /**
     * Called both from the spinner and after a successful add. The thumbnail is fetched in the
     * background and set into my_channel_image when it arrives.
     */
    private void showSelectedChannel(ChannelItem item) {
        this.selectedChannel = item;

        this.selectedChannelLayout.setVisibility(View.VISIBLE);
        this.updateButton.setVisibility(View.VISIBLE);
        this.deleteButton.setVisibility(View.VISIBLE);
        //load thumbnail
        try {
            new ImageLoadTask().execute(selectedChannel.getThumbnailUrl());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts the request key and the user's email to the channels endpoint. It returns the raw
     * response text, or null on any failure, which leaves the spinner hidden.
     */
    private class ChannelListTask extends AsyncTask {

        @Override
        protected String doInBackground(Object[] emails) {
            String response = null;
            try {
                // Compared with the record SubmitChannelTask builds, the channel id, position,
                // title, thumbnail and action slots are null here; only the constants, the key and
                // the email are set.
                PlaceRecord requestRecord = new PlaceRecord(null, null, null,
                        null, null, AppConstants.deviceId,
                        AppConstants.token, (String) emails[0], null,
                        AppConstants.appVersion);

                MediaType mediaType = MediaType.parse("application/json; charset=utf-8");

                String url = AppConstants.baseUrl + AppConstants.apiPath + AppConstants.channelsUserAction;

                // The client is built with values of 10, 10 and 20 seconds. Any failure, including
                // a timeout, is caught below and yields null.
                OkHttpClient httpClient = new OkHttpClient().newBuilder().connectTimeout(10, TimeUnit.SECONDS)
                                                     .writeTimeout(10, TimeUnit.SECONDS)
                                                     .readTimeout(20, TimeUnit.SECONDS)
                                                     .build();

                RequestBody requestBody = RequestBody.create(mediaType, requestRecord.toString());
                Request httpRequest = new Request.Builder().url(url).post(requestBody).build();
                response = httpClient.newCall(httpRequest).execute().body().string();

            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return response;
        }

        protected void onPostExecute(Object response) {
            super.onPostExecute(response);
            if (response == null) {
                return;
            }
            try {
                JSONArray resultArray = new JSONArray((String) response);
                // An empty array leaves the spinner hidden and the arrays unset, so a later
                // successful add starts them from scratch.
                if (resultArray.length() > 0) {
                    // Both arrays get one extra slot, so that index 0 holds the prompt and stays
                    // aligned with the spinner. For 3 records, both have length 4.
                    spinnerItems = new String[resultArray.length() + 1];
                    channels = new ChannelItem[resultArray.length() + 1];

                    spinnerItems[0] = activity.getString(R.string.my_channel_spinner_info);

                    int record = 0;
                    while (record < resultArray.length()) {
                        JSONObject channelJson = resultArray.getJSONObject(record);
                        // Fields b and c are read as doubles, and a, e, d and h as strings. They
                        // go in the same argument order SubmitChannelTask uses for latitude,
                        // longitude, channel id, thumbnail URL and title, with the record index
                        // first.
                        ChannelItem channel = new ChannelItem(record,
                                channelJson.getDouble("b"),
                                channelJson.getDouble("c"),
                                channelJson.getString("a"),
                                channelJson.getString("e"),
                                channelJson.getString("d"),
                                channelJson.getString("h"));
                        channel.setChannelId(channel.getChannelId());
                        spinnerItems[(record + 1)] = channel.getTitle();
                        channels[(record + 1)] = channel;

                        record++;
                    }

                    ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item, spinnerItems);
                    channelSpinner.setAdapter(adapter);
                    spinnerLayout.setVisibility(View.VISIBLE);

                    // A selection made before this result arrived keeps its card visible.
                    if (selectedChannel == null) {
                        selectedChannelLayout.setVisibility(View.GONE);
                    }
                }

            } catch (JSONException jsonEx) {
                jsonEx.printStackTrace();
            }
        }
    }

    /**
     * Reads the channelId field set by VideoLookupTask rather than task arguments, so it must only
     * start after that field is filled.
     */
    private class ChannelLookupTask extends AsyncTask {

        @Override
        protected JSONObject doInBackground(Object[] objects) {
            JSONObject json = null;
            try {
                String query = AppConstants.youtubeApiUrl + "channels?part=snippet&id="
                        + channelId + "&key=" + AppConstants.youtubeApiKey;

                json = Utils.fetchJson(query);

            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return json;
        }

        /**
         * For each returned item it stores the title and the medium thumbnail URL. When GPS is
         * enabled and updates can be requested, it closes the progress dialog and opens the add
         * confirmation; otherwise it shows a toast explaining why. addDialogShown records whether the
         * dialog opened, so in every other case, including a null or malformed reply, the progress
         * dialog is closed at the end.
         */
        protected void onPostExecute(Object obj) {
            super.onPostExecute(obj);

            boolean addDialogShown = false;

            if (obj != null) {
                try {
                    JSONArray resultArray = ((JSONObject) obj).getJSONArray("items");
                    for (int record = 0; record < resultArray.length(); record++) {
                        JSONObject snippet = resultArray.getJSONObject(record);
                        snippet = snippet.getJSONObject("snippet");
                        channelTitle = snippet.getString("title");

                        JSONObject thumbnail = snippet.getJSONObject("thumbnails");
                        thumbnail = thumbnail.getJSONObject("medium");
                        thumbnailUrl = thumbnail.getString("url");
                        Toast message;

                        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                            if (startLocationUpdates()) {
                                Utils.dismissProgress(progressDialog);
                                addDialogShown = true;
                                showAddDialog(alertDialog, getBaseContext(), activity);
                                // continue skips the toast, which is only created on the failure
                                // branches.
                                continue;
                            } else {
                                message = Toast.makeText(activity,
                                        getString(R.string.global_no_location_permissions), Toast.LENGTH_LONG);
                            }

                        } else {
                            message = Toast.makeText(activity,
                                    getString(R.string.global_gps_disabled_info), Toast.LENGTH_LONG);
                        }
                        message.show();
                    }
                } catch (Exception e) { 
                   e.printStackTrace();
                }
            }

            if (!addDialogShown) {
                Utils.dismissProgress(progressDialog);
            }
        }
    }
    
    /**
     * Takes the video id as its only argument and returns the parsed reply, or null if the fetch
     * throws.
     */
    private class VideoLookupTask extends AsyncTask {

        @Override
        protected JSONObject doInBackground(Object[] objects) {
            JSONObject json = null;
            try {
                String query = AppConstants.youtubeApiUrl + "videos?part=snippet&key=" +
                                AppConstants.youtubeApiKey + "&id=" + objects[0];

                json = Utils.fetchJson(query);

            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return json;
        }

        /**
         * Records channelId and channelTitle from every returned item and marks success when any
         * description contains addChannelCode. Only then does it start ChannelLookupTask, leaving the
         * progress dialog open. A null reply, no items or a parse error all end in the code error
         * toast.
         */
        protected void onPostExecute(Object object) {
            super.onPostExecute(object);

            boolean codeFound = false;

            if (object != null) {
                try {
                    JSONArray resultArray = ((JSONObject) object).getJSONArray("items");
                    int record = 0;
                    while (record < resultArray.length()) {
                        JSONObject snippet = resultArray.getJSONObject(record);
                        snippet = snippet.getJSONObject("snippet");
                        channelId = snippet.getString("channelId");
                        channelTitle = snippet.getString("channelTitle");
                        String description = snippet.getString("description");

                        // the channel is accepted only if the video description holds the generated code
                        if (!Utils.isBlank(description) && description.contains(MyChannelFragment.addChannelCode)) {
                            codeFound = true;
                        }
                        record++;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (codeFound) {
                new ChannelLookupTask().execute();
            } else {
                Toast.makeText(activity, getString(R.string.my_channel_error_code), Toast.LENGTH_LONG).show();
                Utils.dismissProgress(progressDialog);
            }
        }
    }

    /**
     * Arguments are channel id, title, thumbnail URL and action code, in that order. The title is
     * URL-encoded, the current location and email are added, and videoId is attached as the note.
     * It returns the reply parsed as a JSON object, or null on failure.
     */
    private class SubmitChannelTask extends AsyncTask {
        @Override
        protected JSONObject doInBackground(Object[] params) {
            JSONObject json = null;
            try {
                // See-on-map may run before the first fix; the place is then sent as 0, 0
                PlaceRecord requestRecord = new PlaceRecord((String) params[0],
                        location == null ? 0 : location.getLatitude(), location == null ? 0 : location.getLongitude(),
                        Utils.encodeForUrl((String) params[1]), (String) params[2],
                        AppConstants.deviceId, AppConstants.token, email,
                        (String) params[3], AppConstants.appVersion);

                requestRecord.setVideoId(videoId);
                MediaType mediaType = MediaType.parse("application/json; charset=utf-8");
                String url = AppConstants.baseUrl + AppConstants.apiPath + AppConstants.manageChannelAction;


                OkHttpClient httpClient = new OkHttpClient().newBuilder().connectTimeout(10, TimeUnit.SECONDS)
                                                     .writeTimeout(10, TimeUnit.SECONDS)
                                                     .readTimeout(20, TimeUnit.SECONDS)
                                                     .build();
                RequestBody requestBody = RequestBody.create(mediaType, requestRecord.toString());

                Request httpRequest = new Request.Builder().url(url).post(requestBody).build();
                String result = httpClient.newCall(httpRequest).execute().body().string();

                json = new JSONObject(result);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return json;
        }

        /**
         * The g field of the reply selects the outcome. A null reply throws inside the try and
         * shows the general error toast instead, and then the four add-chain fields are not
         * cleared.
         */
        protected void onPostExecute(Object obj) {
            super.onPostExecute(obj);

            Utils.dismissProgress(progressDialog);
            Toast toast = null;

            try {
                String responseCode = ((JSONObject) obj).getString("g");

                // Code 1 is a successful add. The stored code is overwritten, and both arrays grow
                // by one with the new channel at the end. For example, a spinner of 3 entries
                // becomes 4: entries 0 to 2 are copied, and the new item goes to index 3 and is
                // selected.
                if ("1".equals(responseCode)) {
                    preferences.edit().putString("addChannelCode", AppConstants.emptyString).commit();
                    // With no previous list, the arrays start with only the prompt, so the new
                    // channel lands at index 1.
                    if (spinnerItems == null) {
                        spinnerItems = new String[1];
                        channels = new ChannelItem[1];
                        spinnerItems[0] = activity.getString(R.string.my_channel_spinner_info);
                    }

                    String[] spinnerArray = new String[(spinnerItems.length + 1)];
                    ChannelItem[] channelsArray = new ChannelItem[(channels.length + 1)];
                    for (int i = 0; i < spinnerItems.length; i++) {
                        spinnerArray[i] = spinnerItems[i];

                        // Slot 0 has no channel, so it is skipped and left null in the copy.
                        if (!Utils.isBlank(channels[i])) {
                            channelsArray[i] = channels[i];
                        }
                    }
                    // The item index is the new array length, and its position comes from the
                    // device location used in the request.
                    ChannelItem newChannel = new ChannelItem(spinnerArray.length, location.getLatitude(), location.getLongitude(),
                                                     channelId, thumbnailUrl, channelTitle, AppConstants.emptyString);

                    spinnerArray[(spinnerArray.length - 1)] = channelTitle;
                    channelsArray[(channelsArray.length - 1)] = newChannel;
                    spinnerItems = spinnerArray;
                    channels = channelsArray;

                    ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item, spinnerItems);
                    channelSpinner.setAdapter(adapter);
                    channelSpinner.setSelection(spinnerItems.length - 1);

                    showSelectedChannel(newChannel);

                    spinnerLayout.setVisibility(View.VISIBLE);
                    selectedChannelLayout.setVisibility(View.VISIBLE);

                    toast = Toast.makeText(activity, getString(R.string.my_channel_add_channel_success), Toast.LENGTH_LONG);
                } else if ("2".equals(responseCode)) {
                    toast = Toast.makeText(activity, getString(R.string.my_channel_error_channel_exits), Toast.LENGTH_LONG);
                } else if ("0".equals(responseCode)) {
                    toast = Toast.makeText(activity, getString(R.string.global_error_general), Toast.LENGTH_LONG);
                } else if ("3".equals(responseCode)) {
                    toast = Toast.makeText(activity, getString(R.string.my_channel_update_channel_success), Toast.LENGTH_LONG);
                } else if ("4".equals(responseCode)) {
                    toast = Toast.makeText(activity, getString(R.string.my_channel_update_channel_not_found), Toast.LENGTH_LONG);
                } else if ("5".equals(responseCode)) {

                    // Code 5 is a successful delete. More than 2 slots means at least one channel
                    // remains besides the deleted one, so both arrays shrink by one; otherwise the
                    // list is emptied and hidden.
                    if (channels.length > 2) {
                        String[] spinnerArray = new String[(spinnerItems.length - 1)];
                        ChannelItem[] channelsArray = new ChannelItem[(channels.length - 1)];
                        int pos = 0;

                        // pos advances for every kept entry and stays put for the entry whose id
                        // matches the selection, so later entries shift down. With channels of
                        // length 3 and the selection at index 1, the prompt stays at 0 and the
                        // entry at index 2 moves to 1.
                        for (int i = 0; i < channels.length; i++) {
                            if (Utils.isBlank(channels[i])) {
                                spinnerArray[pos] = spinnerItems[i];
                            } else if (!channels[i].getChannelId().equals(selectedChannel.getChannelId())) {
                                spinnerArray[pos] = spinnerItems[i];
                                channelsArray[pos] = channels[i];
                            } else {
                                pos--;
                            }
                            pos++;
                        }
                        spinnerItems = spinnerArray;
                        channels = channelsArray;

                        ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item, spinnerItems);
                        channelSpinner.setAdapter(adapter);
                    } else {
                        spinnerItems = null;
                        channels = null;
                        spinnerLayout.setVisibility(View.GONE);
                    }
                    selectedChannel = null;
                    selectedChannelLayout.setVisibility(View.GONE);
                    toast = Toast.makeText(activity, getString(R.string.my_channel_delete_channel_success), Toast.LENGTH_LONG);
                } else if ("6".equals(responseCode)) {
                    toast = Toast.makeText(activity, getString(R.string.my_channel_delete_channel_not_found), Toast.LENGTH_LONG);
                }else if ("7".equals(responseCode)) {
                    // Code 7 opens MainActivity at the b and c coordinates from the reply, marked
                    // as coming from this screen, and shows no toast.
                    Intent intent = new Intent(activity, MainActivity.class);
                    intent.putExtra("previousActivity", "myChannelCustom");
                    intent.putExtra("latitude", ((JSONObject) obj).getDouble("b"));
                    intent.putExtra("longitude", ((JSONObject) obj).getDouble("c"));
                    startActivity(intent);
                } else if ("8".equals(responseCode)) {
                    toast = Toast.makeText(activity, getString(R.string.my_channel_get_channel_not_found), Toast.LENGTH_LONG);
                }

                if (toast != null) {
                    toast.show();
                }
                // Reset after every reply that parsed, so a later add cannot submit stale lookup
                // results.
                channelTitle = null;
                channelId = null;
                videoId = null;
                thumbnailUrl = null;

            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(activity, getString(R.string.global_error_general), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Downloads the image at the given URL in the background and shows it in my_channel_image. A
     * failed download passes null, which clears the image view.
     */
    private class ImageLoadTask extends AsyncTask {

        protected Bitmap loadBitmap(String... photoUrl) {
            Bitmap bmp = null;
            InputStream input;
            try {
                // Any failure while opening or decoding is printed and results in a null bitmap.
                URL url = new URL(photoUrl[0]);
                input = url.openConnection().getInputStream();
                bmp = BitmapFactory.decodeStream(input);
                input.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return bmp;
        }

        protected void showBitmap(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            ImageView imageView = (ImageView) findViewById(R.id.my_channel_image);
            imageView.setImageBitmap(bitmap);
        }

        @Override
        protected Object doInBackground(Object[] photoUrl) {
            return loadBitmap((String) photoUrl[0]);
        }

        @Override
        protected void onPostExecute(Object bmp) {
            showBitmap((Bitmap) bmp);
        }
    }
}
