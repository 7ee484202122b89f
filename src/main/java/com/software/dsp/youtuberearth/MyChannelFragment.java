/*
 * Lets a signed-in Google user list, add, update, delete and locate their registered channels on a
 * backend, tagging each request with the device's location. A successful sign-in, either
 * interactive or silent in onResume, starts ChannelListTask, which fills the parallel
 * channelNames/channels arrays behind the spinner. Adding a channel goes through a chain.
 * onChannelUrlEntered extracts a video id. VideoLookupTask checks that the video description
 * contains addChannelCode. ChannelInfoTask fetches the title and thumbnail, and a confirmation
 * dialog follows. sendAction waits for a location fix if needed, then ChannelRequestTask posts the
 * record and edits the arrays according to the reply code. The fields channelId, channelTitle,
 * thumbnailUrl and videoId carry data between these steps, and onResume must bind the views before
 * any click or task result touches them.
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
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

import com.software.dsp.youtuberearth.model.PlaceRecord;
import com.software.dsp.youtuberearth.util.AppConstants;
import com.software.dsp.youtuberearth.util.Utils;
import com.software.dsp.youtuberearth.cluster.ChannelItem;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.SecureRandom;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as its own click listener, as the sign-in client's failure listener and as the callback
 * target of AddCustomChannelDialog, so the URL typed there arrives in onChannelUrlEntered.
 */
public class MyChannelFragment extends Fragment implements View.OnClickListener,
        GoogleApiClient.OnConnectionFailedListener, AddCustomChannelDialog.OnCustomChannelListener {

    /**
     * Request codes let onActivityResult tell the sign-in screen's result apart from the return
     * from the map screen.
     */
    private static final int RC_SIGN_IN = 9001;
    private static final int RC_SEE_ON_MAP = 9002;
    /**
     * Used for both the fine and coarse location permission requests made in onCreate.
     */
    private static final int LOCATION_REQUEST_CODE = 1;
    /**
     * Set in onCreate, which runs before onCreateView, so it picks the layout; when false,
     * onResume also skips all view binding.
     */
    private boolean online = true;
    /**
     * Set by sendAction when an action is confirmed before any location is known; the location
     * listener clears it and replays pendingAction on the first fix.
     */
    private boolean waitingForLocation = false;
    private String pendingAction;
    /**
     * Static and public so it keeps one value for the whole process; VideoLookupTask reads it, and
     * it is persisted in the preferences under the same key.
     */
    public static String addChannelCode;
    /**
     * Set to this in onCreate; the inner tasks and the click handler reach the activity through
     * it.
     */
    private MyChannelFragment host;
    private ImageView channelImage;
    private Spinner channelSpinner;
    /**
     * Parallel to channels: both always have the same length, and index 0 holds the spinner prompt
     * text while channels[0] stays null.
     */
    private String[] channelNames;
    private LinearLayout loggedLayout, notLoggedLayout,
            spinnerLayout, selectedChannelLayout;
    private Button signOutButton, addButton, updateButton, deleteButton, seeOnMapButton;
    private SignInButton signInButton;
    /**
     * Static so the client and the signed-in account outlive a recreated fragment; onCreate builds
     * a new client only when none exists or it is disconnected.
     */
    private static GoogleApiClient apiClient;
    private static GoogleSignInAccount signedInAccount;
    private LocationManager locationManager;
    private LocationListener locationListener;
    private ChannelItem[] channels;
    private ChannelItem selectedChannel;
    private Location location;
    /**
     * Working values shared across the add flow's tasks; ChannelRequestTask sends and then clears
     * them, and setLoggedIn(false) clears them too.
     */
    private String accountName, channelId, channelTitle, thumbnailUrl, videoId;
    private ProgressDialog progressDialog;
    private AlertDialog gpsDialog;
    private SharedPreferences prefs;

    private OnFragmentInteractionListener listener;

    public MyChannelFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Shows an offline layout without any of the views that onResume would look up.
        View v = null;
        if (!online) v = inflater.inflate(R.layout.fragment_no_online,
                container, false);
        else v = inflater.inflate(R.layout.fragment_my_channels,
                container, false);
        return v;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Turns the sign-in screen's result intent into a result and updates the UI and channel
        // list from it.
        if (requestCode == RC_SIGN_IN) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            handleSignIn(result);
        }
        // Returning from the map screen with RESULT_OK reloads the list for the stored account;
        // this needs signedInAccount to have been set by an earlier sign-in.
        if (requestCode == RC_SEE_ON_MAP && resultCode == Activity.RESULT_OK) {

            accountName = signedInAccount.getAccount().name;
            new ChannelListTask().execute(accountName);
            setLoggedIn(true);

        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Only the first grant result is read; location updates are registered again in onResume
        // whenever either permission is present.
        if (requestCode == LOCATION_REQUEST_CODE && (grantResults.length > 0)) {
            int value = grantResults[0];
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The hosting activity must implement the listener interface, otherwise attaching fails
        // with a RuntimeException naming the context.
        if (context instanceof OnFragmentInteractionListener) {
            listener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        host = this;
        // Evaluated once per creation; a connection that comes back later does not switch the
        // layout until the fragment is created again.
        online = Utils.checkInternetConnection(getActivity());
        Utils.openMainActivityIfConnected(getActivity());
        progressDialog = new ProgressDialog(getContext());
        // enableAutoManage ties the client to the activity lifecycle and reports connection
        // failures to onConnectionFailed on this fragment.
        if (apiClient == null || !apiClient.isConnected()) {
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestEmail()
                    .build();
            apiClient = new GoogleApiClient.Builder(getActivity())
                    .enableAutoManage(getActivity(), this)
                    .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                    .build();
        }
        locationManager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
        boolean permission = false;
        // Three cases follow. Without fine permission, fine permission is requested. With coarse
        // permission also granted, the last known fix is read and updates start. Otherwise coarse
        // permission is requested. For example, if both are granted, the GPS fix is used, or the
        // network fix when GPS has none.
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    LOCATION_REQUEST_CODE);
        } else if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                // The current dialog is passed in and the returned one kept, so onDestroy can
                // dismiss whichever dialog is showing.
                gpsDialog = Utils.showGpsDisabledDialog(gpsDialog, getContext(), getActivity());
            }
            location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            // The network provider's cached fix is the fallback, so location may still be null
            // here, and sendAction then waits for the listener.
            if (location == null)
                location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            permission = true;

        } else ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                LOCATION_REQUEST_CODE);

        // Every non-null fix replaces the stored location; if a confirmed add or update is parked,
        // the first fix closes the progress dialog and runs it.
        locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                if (location != null) {
                    MyChannelFragment.this.location = location;
                    // The confirmed action was waiting for the first location fix
                    if (waitingForLocation) {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                            // The flag and the replay depend on progressDialog, which onCreate
                            // always creates before this listener can fire.
                            waitingForLocation = false;
                            sendAction(pendingAction);
                        }
                    }
                }
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {

            }

            @Override
            public void onProviderEnabled(String provider) {

            }

            @Override
            public void onProviderDisabled(String provider) {

            }
        };
        // Updates start here only in the branch where coarse permission was confirmed; onResume
        // and requestLocation register the same listener again later.
        if (permission) locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0
                , locationListener);

    }

    /**
     * Connection failures are not handled beyond the auto-manage behaviour of the client.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    @Override
    public void onChannelUrlEntered(String url) {
        // Reset first so the blank check at the end catches every way extraction can fail,
        // including a blank or unrecognised URL.
        videoId = AppConstants.emptyString;
        if (!Utils.isBlank(url)) {
            if (url.contains("v=")) {
                String[] parts = url.split("v=");
                // A URL ending exactly in "v=" splits into a single part, so no id is taken and
                // the error toast appears.
                if (parts.length > 1) {
                    videoId = parts[1].split("&")[0];
                }
            } else if (url.contains("youtu.be")) {
                String[] parts = url.split("/");
                if (parts.length > 1) {
                    String lastSegment = parts[parts.length - 1];
                    int queryStart = lastSegment.indexOf('?');
                    videoId = queryStart >= 0 ? lastSegment.substring(0, queryStart) : lastSegment;
                }
            }
            if (!Utils.isBlank(videoId)) {
                // The progress dialog opened here stays up through VideoLookupTask and
                // ChannelInfoTask, and one of them dismisses it.
                if (Utils.checkInternetConnection(getActivity())) {
                    Utils.showProgress(progressDialog,
                            getString(R.string.my_channel_searching_channel));
                    new VideoLookupTask().execute(videoId);
                } else
                    Toast.makeText(getActivity(), getString(R.string.global_no_online_2)
                            , Toast.LENGTH_LONG).show();
            }
        }
        // Reached both for failed extraction and for blank input; when an id was found but the
        // device is offline, only the offline toast is shown.
        if(Utils.isBlank(videoId)) Toast.makeText(getActivity(), getString(R.string.my_channel_error_URL)
                , Toast.LENGTH_LONG).show();
    }


    /**
     * Has no methods; onAttach only checks that the activity implements it.
     */
    public interface OnFragmentInteractionListener {
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the activity reference so the detached fragment does not hold it.
        listener = null;
    }

    @Override
    public void onClick(View v) {
        // Failing branches set context and msg, and a single toast at the end reports them, so
        // each case needs only one break.
        int id = v.getId();
        Context context = null;
        String msg = null;
        switch (id) {
            case R.id.btn_signin:
                startSignIn();
                break;
            case R.id.btn_signout:
                signOut();
                break;
            case R.id.my_channel_add:
                // Adding requires GPS to be enabled before the dialog opens. The ownership code is
                // prepared first, because the dialog's callback, onChannelUrlEntered, leads to
                // VideoLookupTask comparing against it.
                if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    generateChannelCode();
                    FragmentManager fragmentManager = host.getChildFragmentManager();
                    AddCustomChannelDialog dialog = new AddCustomChannelDialog();
                    dialog.setParentFragment(this);
                    // Not cancelable, so the dialog closes only through its own buttons.
                    dialog.setCancelable(false);
                    dialog.show(fragmentManager, AppConstants.emptyString);
                } else {
                    context = host.getActivity();
                    msg = getString(R.string.global_gps_disabled_info);
                }
                break;
            case R.id.my_channel_update:
                if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    // requestLocation both starts updates and reports whether either location
                    // permission is held; the update dialog opens only when it returns true.
                    if (requestLocation()) showUpdateDialog();
                    else {
                        context = host.getActivity();
                        msg = getString(R.string.global_no_location_permissions);
                    }
                } else {
                    context = host.getActivity();
                    msg = getString(R.string.global_gps_disabled_info);
                }
                break;
            case R.id.my_channel_delete:
                // Deleting needs no location, so no GPS or permission check is done.
                showDeleteDialog();
                break;
            case R.id.btn_see_on_map:
                // Sends the selected channel with action "G_C"; a reply of "7" swaps in the map
                // screen. This relies on a spinner selection having set selectedChannel.
                new ChannelRequestTask().execute(selectedChannel.getChannelId(),
                        selectedChannel.getTitle(), selectedChannel.getThumbnailUrl(), "G_C");
                break;
        }
        if (context != null)
            Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
    }


    /**
     * Returns true when fine or coarse permission is granted, and in that case registers the
     * shared listener for GPS updates with no minimum time or distance.
     */
    private boolean requestLocation() {
        boolean permission = false;
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            permission = true;
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0
                    , locationListener);
        }
        return permission;
    }

    private void startSignIn() {
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(apiClient);
        // The result comes back through onActivityResult with RC_SIGN_IN.
        startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    private void signOut() {
        // The UI is reset only in the callback, after the sign-out call has completed.
        Auth.GoogleSignInApi.signOut(apiClient).setResultCallback(new ResultCallback<Status>() {
            @Override
            public void onResult(Status status) {
                setLoggedIn(false);
            }
        });
    }

    /**
     * On success the account is kept statically and the list is requested. The progress dialog
     * shown here is closed by ChannelListTask.onPostExecute whether or not the request works.
     */
    private void handleSignIn(GoogleSignInResult result) {
        if (result.isSuccess()) {
            signedInAccount = result.getSignInAccount();
            Utils.showProgress(progressDialog,
                    getActivity().getString(R.string.global_loading));
            accountName = signedInAccount.getAccount().name;
            new ChannelListTask().execute(accountName);
            setLoggedIn(true);
        } else {
            setLoggedIn(false);
        }
    }

    /**
     * Logging out also clears every channel field and the thumbnail, so a later sign-in with
     * another account starts empty.
     */
    private void setLoggedIn(boolean logged) {
        if (logged) {
            notLoggedLayout.setVisibility(View.GONE);
            loggedLayout.setVisibility(View.VISIBLE);

        } else {
            notLoggedLayout.setVisibility(View.VISIBLE);
            loggedLayout.setVisibility(View.GONE);
            channelNames = null;
            channels = null;
            selectedChannel = null;
            accountName = null;
            channelId = null;
            channelTitle = null;
            thumbnailUrl = null;
            videoId = null;
            if (channelImage != null) channelImage.setImageBitmap(null);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (online) {
            // Views are looked up on the activity rather than on the fragment's view, so they
            // exist only once the fragment layout is attached, which is the case by onResume.
            loggedLayout = (LinearLayout) getActivity().findViewById(R.id.layout_my_channel_logged);
            notLoggedLayout = (LinearLayout) getActivity().findViewById(R.id.layout_my_channel_no_logged);

            // Both panels start hidden, and the silent sign-in below decides which one appears.
            notLoggedLayout.setVisibility(View.GONE);
            loggedLayout.setVisibility(View.GONE);

            // Holds the persisted add-channel code used by generateChannelCode and cleared after a
            // successful add.
            prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

            addButton = (Button) getActivity().findViewById(R.id.my_channel_add);
            addButton.setOnClickListener(this);

            updateButton = (Button) getActivity().findViewById(R.id.my_channel_update);
            updateButton.setOnClickListener(this);

            deleteButton = (Button) getActivity().findViewById(R.id.my_channel_delete);
            deleteButton.setOnClickListener(this);

            seeOnMapButton = (Button) getActivity().findViewById(R.id.btn_see_on_map);
            seeOnMapButton.setOnClickListener(this);

            signOutButton = (Button) getActivity().findViewById(R.id.btn_signout);
            signOutButton.setOnClickListener(this);

            // Update and delete appear only after showChannel selects a channel.
            updateButton.setVisibility(View.GONE);
            deleteButton.setVisibility(View.GONE);

            spinnerLayout = (LinearLayout) getActivity().findViewById(R.id.layout_spinner);
            spinnerLayout.setVisibility(View.GONE);

            selectedChannelLayout = (LinearLayout) getActivity().findViewById(R.id.layout_selected_channel);
            selectedChannelLayout.setVisibility(View.GONE);

            channelSpinner = (Spinner) getActivity().findViewById(R.id.spinner_channels);
            // Position 0 is the prompt entry, so choosing it hides the channel panel; any other
            // position maps directly onto channels.
            channelSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    if (position != 0) {
                        showChannel(channels[position]);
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

            signInButton = (SignInButton) getActivity().findViewById(R.id.btn_signin);
            signInButton.setOnClickListener(this);

            // A sign-in result that is already cached is handled at once. Otherwise the not-logged
            // panel is shown without waiting for the pending result, and the user can sign in with
            // the button.
            if (apiClient != null) {
                OptionalPendingResult<GoogleSignInResult> opr =
                        Auth.GoogleSignInApi.silentSignIn(apiClient);
                if (opr.isDone()) {
                    GoogleSignInResult result = opr.get();
                    handleSignIn(result);
                } else {
                    setLoggedIn(false);
                }
            }

        }

        // Runs even when offline. Updates are registered on every resume and removed in onPause,
        // so the listener only receives fixes while the screen is in front.
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED)
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0
                    , locationListener);

    }

    @Override
    public void onPause() {
        super.onPause();
        // removeUpdates is called only when a location permission is held, the same condition
        // under which updates were registered.
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) return;
        locationManager.removeUpdates(locationListener);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes the GPS warning dialog if one was created in onCreate.
        if (!Utils.isBlank(gpsDialog)) gpsDialog.dismiss();
    }

    /**
     * Confirming sends "A_C" through sendAction, which may wait for a location before addChannel
     * runs.
     */
    private void showAddChannelDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getActivity().getString(R.string.my_channel_add_channel_info))
                .setCancelable(true)
                .setPositiveButton(R.string.global_add, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        sendAction("A_C");
                    }
                })
                .setNegativeButton(R.string.global_cancelar, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }

    /**
     * Confirming sends "U_C"; the listener was already registered by requestLocation in onClick.
     */
    private void showUpdateDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getActivity().getString(R.string.my_channel_update_channel_info))
                .setCancelable(true)
                .setPositiveButton(R.string.global_continuar, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        sendAction("U_C");
                    }
                })
                .setNegativeButton(R.string.global_cancelar, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        builder.create().show();


    }

    /**
     * Confirming deletes at once without going through sendAction, since a delete does not wait
     * for a location.
     */
    private void showDeleteDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getActivity().getString(R.string.my_channel_delete_channel_info))
                .setCancelable(true)
                .setPositiveButton(R.string.global_continuar, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        deleteChannel();
                    }
                })
                .setNegativeButton(R.string.global_cancelar, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }

    /**
     * With no location yet, the action is parked and a progress dialog stays open until the
     * listener replays it. Only "A_C" and "U_C" are dispatched; any other value does nothing.
     */
    private void sendAction(String action) {
        if (location == null) {
            Utils.showProgress(progressDialog,
                    host.getActivity().getString(R.string.global_getting_location));
            waitingForLocation = true;
            pendingAction = action;
        } else if ("A_C".equals(action)) addChannel();
        else if ("U_C".equals(action)) updateChannel();
    }

    /**
     * Records the selection and reveals its controls; the thumbnail arrives later through
     * ThumbnailTask.
     */
    private void showChannel(ChannelItem channel) {
        selectedChannel = channel;
        selectedChannelLayout.setVisibility(View.VISIBLE);
        updateButton.setVisibility(View.VISIBLE);
        deleteButton.setVisibility(View.VISIBLE);
        try {
            new ThumbnailTask().execute(selectedChannel.getThumbnailUrl());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the channel data that VideoLookupTask and ChannelInfoTask stored in the shared fields.
     */
    private void addChannel() {
        Utils.showProgress(progressDialog,
                host.getActivity().getString(R.string.global_getting_processing));
        new ChannelRequestTask().execute(channelId, channelTitle, thumbnailUrl, "A_C");
    }


    /**
     * Update and delete send the spinner's selected channel rather than the shared fields.
     */
    private void updateChannel() {
        Utils.showProgress(progressDialog,
                host.getActivity().getString(R.string.global_getting_processing));
        new ChannelRequestTask().execute(selectedChannel.getChannelId(), selectedChannel.getTitle(),
                selectedChannel.getThumbnailUrl(), "U_C");
    }

    private void deleteChannel() {
        Utils.showProgress(progressDialog,
                host.getActivity().getString(R.string.global_getting_processing));
        new ChannelRequestTask().execute(selectedChannel.getChannelId(), selectedChannel.getTitle(),
                selectedChannel.getThumbnailUrl(), "D_C");
    }

    // Code the user puts in a video description to prove ownership of the channel
    private void generateChannelCode() {
        // The persisted code is reused so the code a user already put in a video description stays
        // valid across sessions; a reply of "1" clears it, so the next add gets a new one.
        addChannelCode = prefs.getString("addChannelCode", null);
        if (Utils.isBlank(addChannelCode)) {
            SecureRandom random = new SecureRandom();
            addChannelCode = AppConstants.emptyString;
            // Exactly one character is appended per pass, so the loop ends at ten. Each pass first
            // picks one of the three pools with equal chance, then a character within it. For
            // example, a draw of 2 then 0 appends the first character of the digit pool.
            while (addChannelCode.length() != 10) {
                switch (random.nextInt(3)) {
                    case 0:
                        addChannelCode += "ghijklmnopxyz".charAt(random.nextInt(13));
                        break;
                    case 1:
                        addChannelCode += "ABCDEFRSTUVWXYZ".charAt(random.nextInt(15));
                        break;
                    case 2:
                        addChannelCode += "0245679".charAt(random.nextInt(7));
                        break;
                }
            }
            // commit writes synchronously, so the code is stored before the dialog asking for it
            // appears.
            prefs.edit().putString("addChannelCode", addChannelCode).commit();
        }
    }


    /**
     * Posts one channel action to the backend. The arguments are channel id, title, thumbnail URL
     * and action code, in that order; the reply's "g" field selects how the local list and UI
     * change.
     */
    private class ChannelRequestTask extends AsyncTask<String, String, JSONObject> {

        @Override
        protected JSONObject doInBackground(String... args) {

            JSONObject json = null;
            try {
                // Stays 0,0 when no fix exists, for example on a delete or map request made before
                // any location arrived.
                double latitude = 0, longitude = 0;
                if (location != null) {
                    latitude = location.getLatitude();
                    longitude = location.getLongitude();

                }
                // Only the title is URL-encoded before being placed in the record; the current
                // videoId goes along with every action.
                PlaceRecord place = new PlaceRecord(args[0], latitude, longitude,
                        Utils.encodeForUrl(args[1]), args[2],
                        AppConstants.deviceId, AppConstants.token, accountName, args[3],
                        AppConstants.appVersion);
                place.setVideoId(videoId);
                MediaType mediaType = MediaType.parse("application/json; charset=utf-8");
                String url = AppConstants.baseUrl + AppConstants.apiPath
                        + AppConstants.manageChannelAction;
                // A new client is built per request, with ten-second connect and write limits and
                // a twenty-second read limit.
                OkHttpClient client = new OkHttpClient().newBuilder()
                        .connectTimeout(10, TimeUnit.SECONDS)
                        .writeTimeout(10, TimeUnit.SECONDS)
                        .readTimeout(20, TimeUnit.SECONDS)
                        .build();
                RequestBody body = RequestBody.create(mediaType, place.toString());
                Request request = new Request.Builder().url(url)
                        .post(body)
                        .build();
                // Any network, HTTP body or parse failure leaves json null, and onPostExecute then
                // falls into its catch and shows the general error.
                String response = client.newCall(request).execute().body().string();
                json = new JSONObject(response);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return json;
        }

        @Override
        protected void onPostExecute(JSONObject json) {
            super.onPostExecute(json);
            // The progress dialog is closed even when the fragment has gone, before the isAdded
            // check.
            Utils.dismissProgress(progressDialog);
            // An answer that arrives after the user has left the screen only closes the dialog
            if (!isAdded()) return;
            try {
                // A null or malformed reply throws here, which ends in the general error toast in
                // the catch below.
                String resp = json.getString("g");
                Toast toast = null;
                if ("1".equals(resp)) {
                    prefs.edit().putString("addChannelCode", AppConstants.emptyString).commit();
                    // The first channel of an empty list needs the prompt slot at index 0 first,
                    // keeping names and items aligned with spinner positions.
                    if (channelNames == null) {
                        channelNames = new String[1];
                        channels = new ChannelItem[1];
                        channelNames[0] = host.getActivity()
                                .getString(R.string.my_channel_spinner_info);
                    }
                    // Both arrays grow by one, with the new channel last. For example, names of
                    // length 3 become 4 and the new item goes at index 3; the null item at index 0
                    // is left null.
                    String[] newNames = new String[channelNames.length + 1];
                    ChannelItem[] newChannels = new ChannelItem[channels.length + 1];
                    for (int i = 0; i < channelNames.length; i++) {
                        newNames[i] = channelNames[i];
                        if (!Utils.isBlank(channels[i])) newChannels[i] = channels[i];
                    }
                    ChannelItem channelItem = new ChannelItem(newNames.length,
                            location.getLatitude(),
                            location.getLongitude(), channelId,
                            thumbnailUrl, channelTitle, AppConstants.emptyString);
                    newNames[newNames.length - 1] = channelTitle;
                    newChannels[newChannels.length - 1] = channelItem;
                    channelNames = newNames;
                    channels = newChannels;
                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(host.getActivity(),
                            android.R.layout.simple_spinner_dropdown_item, channelNames);
                    channelSpinner.setAdapter(adapter);
                    // Selects the new entry, and showChannel loads its thumbnail and reveals
                    // update and delete.
                    channelSpinner.setSelection(channelNames.length - 1);
                    showChannel(channelItem);
                    spinnerLayout.setVisibility(View.VISIBLE);
                    selectedChannelLayout.setVisibility(View.VISIBLE);
                    toast = Toast.makeText(host.getActivity(),
                            getString(R.string.my_channel_add_channel_success), Toast.LENGTH_LONG);

                } else if ("2".equals(resp)) {
                    toast = Toast.makeText(host.getActivity(),
                            getString(R.string.my_channel_error_channel_exits), Toast.LENGTH_LONG);
                } else if ("0".equals(resp)) {
                    toast = Toast.makeText(host.getActivity(),
                            getString(R.string.global_error_general), Toast.LENGTH_LONG);
                } else if ("3".equals(resp)) {
                    toast = Toast.makeText(host.getActivity(),
                            getString(R.string.my_channel_update_channel_success), Toast.LENGTH_LONG);
                } else if ("4".equals(resp)) {
                    toast = Toast.makeText(host.getActivity(),
                            getString(R.string.my_channel_update_channel_not_found), Toast.LENGTH_LONG);
                } else if ("5".equals(resp)) {
                    // Above two entries, meaning the prompt plus at least two channels, the arrays
                    // are rebuilt without the selected channel. For example, length 4 with the
                    // match at index 2 becomes prompt, old 1, old 3. With only one channel left,
                    // the list is emptied and the spinner hidden.
                    if (channels.length > 2) {
                        String[] channelTempNames = new String[channelNames.length - 1];
                        ChannelItem[] channelTempObjects = new ChannelItem[channels.length - 1];
                        int pos = 0;
                        for (int i = 0; i < channels.length; i++) {
                            // The null prompt item keeps its name, so the rebuilt arrays still
                            // start with the prompt at index 0.
                            if (Utils.isBlank(channels[i])) channelTempNames[pos] = channelNames[i];
                            else {
                                if (!channels[i].getChannelId().equals(selectedChannel.getChannelId())) {
                                    channelTempNames[pos] = channelNames[i];
                                    channelTempObjects[pos] = channels[i];
                                } else continue;
                            }
                            pos++;
                        }
                        channelNames = channelTempNames;
                        channels = channelTempObjects;
                        ArrayAdapter<String> adapter = new ArrayAdapter<String>(host.getActivity(),
                                android.R.layout.simple_spinner_dropdown_item, channelNames);
                        channelSpinner.setAdapter(adapter);
                    } else {
                        channelNames = null;
                        channels = null;
                        spinnerLayout.setVisibility(View.GONE);
                    }
                    // The deleted channel can no longer be selected, so its panel is hidden.
                    selectedChannel = null;
                    selectedChannelLayout.setVisibility(View.GONE);
                    toast = Toast.makeText(host.getActivity(),
                            getString(R.string.my_channel_delete_channel_success), Toast.LENGTH_LONG);
                } else if ("6".equals(resp)) {
                    toast = Toast.makeText(host.getActivity(),
                            getString(R.string.my_channel_delete_channel_not_found), Toast.LENGTH_LONG);
                } else if ("7".equals(resp)) {

                    // Fields "b" and "c" carry the channel's coordinates; the map fragment
                    // replaces the main content and the drawer's map item and the title are synced
                    // to match. No toast is shown.
                    double lat = json.getDouble("b");
                    double lon = json.getDouble("c");

                    MapFragment fragment = MapFragment.newInstance(lat, lon);
                    host.getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.main_layout, fragment).commit();
                    NavigationView navigationView = (NavigationView) getActivity().findViewById(R.id.nav_view);
                    Menu menu = navigationView.getMenu();
                    MenuItem item = menu.findItem(R.id.nav_map);
                    item.setChecked(true);
                    ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(item.getTitle());
                } else if ("8".equals(resp)) {
                    toast = Toast.makeText(host.getActivity(),
                            getString(R.string.my_channel_get_channel_not_found), Toast.LENGTH_LONG);

                }
                if (toast != null) toast.show();
                // The add flow's working values are cleared after every handled reply, so a later
                // action does not reuse a previous channel's data.
                channelTitle = null;
                channelId = null;
                videoId = null;
                thumbnailUrl = null;
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(host.getActivity(),
                        getString(R.string.global_error_general), Toast.LENGTH_LONG).show();
            }

        }
    }

    /**
     * Downloads and decodes a thumbnail in the background; on failure the bitmap is null, which
     * blanks the image view.
     */
    private class ThumbnailTask extends AsyncTask<String, Void, Bitmap> {

        @Override
        protected Bitmap doInBackground(String... args) {
            Bitmap bmp = null;
            try {

                URL url = new URL(args[0]);
                URLConnection connection = url.openConnection();
                InputStream is = connection.getInputStream();
                bmp = BitmapFactory.decodeStream(is);
                is.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return bmp;
        }

        @Override
        protected void onPostExecute(Bitmap bmp) {
            super.onPostExecute(bmp);
            // The user may have left the screen while the image loaded
            if (!isAdded()) return;
            // Looked up on each load, because setLoggedIn reads channelImage and it is first
            // assigned here.
            channelImage = (ImageView) host.getActivity().findViewById(R.id.my_channel_image);
            channelImage.setImageBitmap(bmp);
        }
    }


    /**
     * Posts the account name to the backend and builds the spinner list from the returned JSON
     * array of channels.
     */
    private class ChannelListTask extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... args) {

            String json = null;
            try {
                PlaceRecord place = new PlaceRecord
                        (null, null, null, null, null, AppConstants.deviceId,
                                AppConstants.token, args[0], null, AppConstants.appVersion);
                MediaType mediaType = MediaType.parse("application/json; charset=utf-8");
                String url = AppConstants.baseUrl + AppConstants.apiPath
                        + AppConstants.channelsUserAction;
                OkHttpClient client = new OkHttpClient().newBuilder()
                        .connectTimeout(10, TimeUnit.SECONDS)
                        .writeTimeout(10, TimeUnit.SECONDS)
                        .readTimeout(20, TimeUnit.SECONDS)
                        .build();
                RequestBody body = RequestBody.create(mediaType, place.toString());
                Request request = new Request.Builder().url(url)
                        .post(body)
                        .build();

                // Left null on any failure, which makes the JSONArray parse below throw and be
                // caught.
                json = client.newCall(request).execute().body().string();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return json;
        }

        @Override
        protected void onPostExecute(String json) {
            super.onPostExecute(json);
            try {
                JSONArray array = new JSONArray(json);
                int count = array.length();
                if (count > 0) {
                    // One extra slot holds the prompt: item j of the reply goes to index j + 1.
                    // For example, three channels give arrays of length 4.
                    channelNames = new String[count + 1];
                    channels = new ChannelItem[count + 1];
                    channelNames[0] = host.getActivity()
                            .getString(R.string.my_channel_spinner_info);
                    for (int j = 0; j < array.length(); j++) {
                        JSONObject obj = array.getJSONObject(j);
                        // Reply fields: "b" and "c" are the coordinates, "a" the channel id, "e"
                        // the image URL, "d" the title and "h" the channel name.
                        double lat = obj.getDouble("b");
                        double lon = obj.getDouble("c");
                        String cId = obj.getString("a");
                        String img = obj.getString("e");
                        String title = obj.getString("d");
                        String channelName = obj.getString("h");
                        ChannelItem item = new ChannelItem(j, lat, lon, cId, img, title, channelName);
                        channels[j + 1] = item;
                        channels[j + 1].setChannelId(item.getChannelId());
                        channelNames[j + 1] = item.getTitle();
                    }


                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(host.getActivity(),
                            android.R.layout.simple_spinner_dropdown_item, channelNames);
                    channelSpinner.setAdapter(adapter);
                    spinnerLayout.setVisibility(View.VISIBLE);
                    // Keeps the channel panel open if a channel is already selected, otherwise
                    // hides it.
                    if (selectedChannel == null)
                        selectedChannelLayout.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Outside the try, so the progress dialog from handleSignIn closes whatever the
            // outcome, including an empty list.
            Utils.dismissProgress(progressDialog);


        }
    }

    /**
     * Queries the video endpoint at youtubeApiUrl for the given id to learn which channel owns the
     * video and whether its description proves ownership.
     */
    private class VideoLookupTask extends AsyncTask<String, Void, JSONObject> {

        @Override
        protected JSONObject doInBackground(String... params) {
            JSONObject json = null;
            try {
                json = Utils.fetchJson(AppConstants.youtubeApiUrl + "videos?part=snippet&key="
                        + AppConstants.youtubeApiKey + "&id=" + params[0]);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return json;
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            super.onPostExecute(jsonObject);
            // Any item whose description contains the code confirms ownership; channelId and
            // channelTitle take the values of the last item read.
            boolean confirmed = false;
            if (jsonObject != null) {
                try {
                    JSONArray items = jsonObject.getJSONArray("items");
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject item = items.getJSONObject(i);
                        JSONObject snippet = item.getJSONObject("snippet");
                        channelId = snippet.getString("channelId");
                        channelTitle = snippet.getString("channelTitle");
                        String description = snippet.getString("description");
                        if (!Utils.isBlank(description) && description.contains(addChannelCode)) {
                            confirmed = true;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (confirmed) {
                // The progress dialog stays open, because ChannelInfoTask dismisses it.
                new ChannelInfoTask().execute();
            } else {
                // No toast once the user has left the screen
                if (isAdded()) Toast.makeText(host.getActivity(),
                        getString(R.string.my_channel_error_code), Toast.LENGTH_LONG).show();
                // Closes the dialog opened in onChannelUrlEntered, even when the fragment is no
                // longer added.
                Utils.dismissProgress(progressDialog);
            }

        }
    }

    /**
     * Fetches the confirmed channel's title and medium thumbnail URL, then opens the add
     * confirmation once location is available.
     */
    private class ChannelInfoTask extends AsyncTask<String, Void, JSONObject> {

        @Override
        protected JSONObject doInBackground(String... params) {
            JSONObject json = null;
            try {
                json = Utils.fetchJson(AppConstants.youtubeApiUrl + "channels?part=snippet&id="
                        + channelId + "&key=" + AppConstants.youtubeApiKey);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return json;
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            super.onPostExecute(jsonObject);
            boolean found = false;
            if (jsonObject != null) {
                try {
                    JSONArray array = jsonObject.getJSONArray("items");
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject item = array.getJSONObject(i);
                        JSONObject snippet = item.getJSONObject("snippet");
                        channelTitle = snippet.getString("title");
                        JSONObject thumbnails = snippet.getJSONObject("thumbnails");
                        JSONObject medium = thumbnails.getJSONObject("medium");
                        thumbnailUrl = medium.getString("url");
                        Toast toast = null;
                        // For each item, GPS must be on and a location permission held. Then the
                        // progress dialog closes and the add dialog opens, otherwise a toast
                        // explains what is missing.
                        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                            if (requestLocation()) {
                                Utils.dismissProgress(progressDialog);
                                found = true;
                                showAddChannelDialog();
                                continue;
                            } else {
                                toast = Toast.makeText(host.getActivity(),
                                        getString(R.string.global_no_location_permissions), Toast.LENGTH_LONG);
                            }
                        } else {
                            toast = Toast.makeText(host.getActivity(),
                                    getString(R.string.global_gps_disabled_info), Toast.LENGTH_LONG);
                        }
                        toast.show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // When no add dialog was opened, the progress dialog from the URL step is closed here
            // instead.
            if (!found) Utils.dismissProgress(progressDialog);
        }
    }

}
