/*
 * Shows a Google map whose markers are channel items fetched from a server for the area around the
 * camera centre, grouped by a cluster manager. onCreate reads the location permissions, the last
 * known location and any start coordinates from the arguments. onMapReady then places the camera,
 * builds the cluster manager and installs two camera listeners: the move listener records the
 * centre in lastLat/lastLng, and the idle listener uses zoom and distance from the last loaded
 * request to decide whether to start a ChannelLoadTask. That task posts a JSON body with OkHttp on
 * a background thread, then on the main thread replaces the channel list, cluster items and map
 * overlays and re-clusters. Location updates are registered in onCreate when permission is already
 * granted and in onResume, and removed in onPause.
 */
package com.software.dsp.youtuberearth;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;

import com.software.dsp.youtuberearth.model.PlaceRecord;
import com.software.dsp.youtuberearth.util.AppConstants;
import com.software.dsp.youtuberearth.util.Utils;
import com.software.dsp.youtuberearth.util.YoutuberInfoWindowAdapter;
import com.software.dsp.youtuberearth.cluster.ChannelClusterRenderer;
import com.software.dsp.youtuberearth.cluster.ChannelItem;
import com.software.dsp.youtuberearth.cluster.NonHierarchicalClusterAlgorithm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The hosting context must implement OnFragmentInteractionListener, or onAttach throws. The
 * fragment is also the click listener for its own overlay buttons and the callback that receives
 * the map.
 */
public class MapFragment extends Fragment
        implements View.OnClickListener, OnMapReadyCallback {

    /**
     * Bundle keys written by the factory methods and read back in onCreate; FROM_SEARCH is present
     * only when the fragment is built through newInstanceFromSearch.
     */
    private static final String PARAM_LAT = "paramLat";
    private static final String PARAM_LON = "paramLon";
    private static final String FROM_SEARCH = "fromSearch";
    /**
     * Request codes for requestPermissions; both hold 1, so onRequestPermissionsResult's
     * comparison with the fine code matches either request.
     */
    private static final int PERMISSION_REQUEST_ACCESS_FINE_LOCATION = 1;
    private static final int PERMISSION_REQUEST_ACCESS_COARSE_LOCATION = 1;
    /**
     * Request code passed with the ClusterItemsActivity intent started on a cluster click.
     */
    private static final int CLUSTER_ACTIVITY_CHECK = 0;
    /**
     * Zero time and zero distance ask the GPS provider for every update it produces.
     */
    private static final long MIN_TIME_BETWEEN_UPDATES = 0L;
    private static final float MIN_DISTANCE_CHANGE_FOR_UPDATES = 0.0F;
    /**
     * Zoom bands for loading: below 10 markers are cleared, from 10 to 13 inclusive a reload needs
     * a move of more than DIFF_POSITION degrees, above 13 more than SMALL_DIFF_POSITION.
     */
    private static final float MARKERS_CENTRAL_ZOOM_LEVEL_THRESHOLD = 10.0F;
    private static final float MARKERS_MAX_ZOOM_LEVEL_THRESHOLD = 13.0F;
    /**
     * Stored in lastRequestedZoom when markers are cleared below zoom 10. For example, zooming out
     * to 9 sets it to 13; zooming back in to 11 then gives 13 > 11, so the idle listener reloads
     * without any move.
     */
    private static final double MARKERS_FALL_ZOOM_LEVEL_THRESHOLD = 13.0;
    private static final double DIFF_POSITION = 0.2;
    private static final double SMALL_DIFF_POSITION = 0.1;
    /**
     * Used by onResume when no "mapType" preference has been saved.
     */
    private static final int MAP_TYPE_DEFAULT = GoogleMap.MAP_TYPE_TERRAIN;

    /**
     * Items from the latest load; refreshClusters re-adds them all to the cluster manager.
     */
    private ArrayList<ChannelItem> channels;
    private GoogleMap map;
    /**
     * Camera zoom at the last idle event; the refresh button reads it to decide whether to load.
     */
    private float zoom;
    /**
     * Camera centre, updated on every camera move; -1 marks "not set yet", which the idle listener
     * replaces with the default coordinates.
     */
    private double lastLat;
    private double lastLng;
    /**
     * Centre and zoom of the last request whose response produced at least one item; they keep
     * their old values when a response is empty or fails.
     */
    private double lastRequestedLat;
    private double lastRequestedLng;
    private double lastRequestedZoom;
    private Double startLat;
    private Double startLon;
    private float initialZoom;
    private OnFragmentInteractionListener listener;
    private ClusterManager<ChannelItem> clusterManager;
    private ImageButton currentLocationButton;
    private ImageButton mapTypeButton;
    private ImageButton refreshButton;
    private ImageButton searchButton;
    private ImageButton eyeButton;
    /**
     * Holds 0 until onResume or the map-type menu sets it.
     */
    private int mapType;
    /**
     * Reference to this fragment, set in onCreate, used by the inner listeners and to reach the
     * activity.
     */
    private Fragment fragment;
    /**
     * Keyed by item rank and shared with the info window adapter, so it is cleared in place rather
     * than replaced whenever markers are cleared.
     */
    private HashMap<Integer, Boolean> channelVisibility;
    /**
     * Shared with the info window adapter; holds the single clicked item, or nothing after a
     * cluster click.
     */
    private ArrayList<ChannelItem> selectedItems;
    /**
     * Last known device location, or the start coordinates from the arguments; the location
     * listener overwrites it once the map exists.
     */
    private Location location;
    private LocationManager locationManager;
    private LocationListener locationListener;
    private ProgressDialog progressDialog;
    /**
     * Set when arguments supply coordinates; the first idle event then loads at whatever zoom the
     * camera has.
     */
    private boolean needsInitialLoad;
    private boolean fromSearch;
    /**
     * Tracks which eye icon is shown: true means zoom is 10 or above. The eye button's toast also
     * depends on it.
     */
    private boolean eyeOk;
    /**
     * Checked once in onCreate; it chooses the layout and whether the map is requested at all.
     */
    private boolean isOnline;
    private AlertDialog gpsDialog;
    /**
     * Static, so it is shared by every instance; set through setMapTypeChanged and consumed by the
     * next onResume that applies a new preference.
     */
    private static boolean mapTypeChanged;
    private SharedPreferences preferences;

    /**
     * Coordinates start at -1 to mark them unknown; the eye flag starts true to match the green
     * icon assumed at startup.
     */
    public MapFragment() {
        channels = new ArrayList<>(0);
        zoom = 0f;
        lastLat = -1;
        lastLng = -1;
        lastRequestedLat = -1;
        lastRequestedLng = -1;
        channelVisibility = new HashMap<>(0);
        selectedItems = new ArrayList<>(0);
        needsInitialLoad = false;
        fromSearch = false;
        eyeOk = true;
        lastRequestedZoom = 0;
        isOnline = true;
    }

    /**
     * The two coordinates are unboxed by putDouble, so neither may be null. With only two entries,
     * onCreate sees size 2 and leaves fromSearch false.
     */
    public static MapFragment newInstance(Double lat, Double lon) {
        MapFragment fragment = new MapFragment();
        Bundle args = new Bundle();
        args.putDouble(PARAM_LAT, lat);
        args.putDouble(PARAM_LON, lon);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Three entries make onCreate read the flag; all three arguments are unboxed and must be
     * non-null.
     */
    public static MapFragment newInstanceFromSearch(Double lat, Double lon, Boolean fromSearch) {
        MapFragment fragment = new MapFragment();
        Bundle args = new Bundle();
        args.putDouble(PARAM_LAT, lat);
        args.putDouble(PARAM_LON, lon);
        args.putBoolean(FROM_SEARCH, fromSearch);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Adds every stored item and re-clusters. Its caller clears the cluster manager first, so
     * items are not added twice.
     */
    private void refreshClusters() {
        for (ChannelItem channel : this.channels) {
            this.clusterManager.addItem(channel);
        }
        this.clusterManager.cluster();
    }

    /**
     * Jumps without animation to the stored location at the default zoom; that location may be the
     * argument coordinates rather than a real fix. With no location or no map yet, only a toast is
     * shown.
     */
    private void moveToCurrentLocation() {
        if (null != location && null != map) {
            this.map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(),
                    location.getLongitude()), AppConstants.defaultZoom));
        } else {
            Toast.makeText(this.getContext(), getString(R.string.global_no_gps_msg), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Needs a non-null map, so it is called from onMapReady after the camera has been placed.
     */
    private void initClusterManager() {
        clusterManager = new ClusterManager<>(this.getContext(), map);
        clusterManager.setAlgorithm(new NonHierarchicalClusterAlgorithm());
        clusterManager.setRenderer(new ChannelClusterRenderer(this.getContext(), map, clusterManager));
        // The cluster manager acts as the map's marker click listener.
        map.setOnMarkerClickListener(this.clusterManager);
        clusterManager.setOnClusterItemClickListener(new ClusterManager.OnClusterItemClickListener<ChannelItem>() {
            @Override
            public boolean onClusterItemClick(ChannelItem channelItem) {
                // A single-item click replaces the selection with that item for the info window
                // adapter, and gives its rank a false visibility entry if it has none. Returning
                // false keeps the map's default marker behaviour, which shows the info window.
                selectedItems.clear();
                selectedItems.add(channelItem);
                if (!channelVisibility.containsKey(channelItem.getRank())) {
                    channelVisibility.put(channelItem.getRank(), false);
                }
                return false;
            }
        });
        clusterManager.setOnClusterClickListener(new ClusterManager.OnClusterClickListener<ChannelItem>() {
            @Override
            public boolean onClusterClick(Cluster<ChannelItem> cluster) {
                // Packs the cluster into indexed extras: itemsNumber holds the count, and each
                // item i writes channelId<i>, channelName<i> and urlPhotoChannel<i>. For a cluster
                // of 3 the keys run from channelId0 to channelId2.
                selectedItems.clear();
                int index = 0;
                Intent intent = new Intent(fragment.getActivity(), ClusterItemsActivity.class);
                final Collection<ChannelItem> channelItems = cluster.getItems();
                intent.putExtra("itemsNumber", channelItems.size());
                for (ChannelItem channelItem : channelItems) {
                    // If reading the id throws, only that extra is skipped; the name and photo are
                    // still written under the same index.
                    try {
                        intent.putExtra("channelId" + index, channelItem.getChannelId());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    intent.putExtra("channelName" + index, channelItem.getTitle());
                    intent.putExtra("urlPhotoChannel" + index, channelItem.getThumbnailUrl());
                    index++;
                }
                startActivityForResult(intent, CLUSTER_ACTIVITY_CHECK);
                // Returning true consumes the click, so the map does not apply its default marker
                // handling.
                return true;
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {
        View v;
        // Offline, the no-connection layout has no map or buttons, and onViewCreated skips the map
        // request. The error flag is raised when the token was never loaded or carries the failure
        // marker.
        if (!isOnline) {
            v = inflater.inflate(R.layout.fragment_no_online, container, false);
            if (AppConstants.token.equals(AppConstants.tokenNotLoaded) || AppConstants.token.contains(AppConstants.failedToken)) {
                MainActivity.setHasError(true);
            }
        } else {
            v = inflater.inflate(R.layout.fragment_maps, container, false);
            currentLocationButton = v.findViewById(R.id.btnCurrentLocation);
            currentLocationButton.setOnClickListener(this);
            mapTypeButton = v.findViewById(R.id.btnMapType);
            mapTypeButton.setOnClickListener(this);
            refreshButton = v.findViewById(R.id.btnRefresh);
            refreshButton.setOnClickListener(this);
            searchButton = v.findViewById(R.id.btnSearch);
            searchButton.setOnClickListener(this);
            eyeButton = v.findViewById(R.id.btnEye);
            eyeButton.setOnClickListener(this);
            // Created once per view and reused by the refresh button and by ChannelLoadTask when
            // it finishes.
            progressDialog = new ProgressDialog(fragment.getContext());

            // The consent dialog appears whenever the "gdprConditions" preference is blank; it
            // cannot be cancelled, so the user must answer it.
            String gdprConditions = preferences.getString("gdprConditions", null);
            if (Utils.isBlank(gdprConditions)) {
                FragmentManager fm = this.getActivity().getSupportFragmentManager();
                GdprDialog dialog = new GdprDialog();
                dialog.setCancelable(false);
                dialog.show(fm, AppConstants.emptyString);
            }
        }
        return v;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Location updates are not started from here; onResume checks the permissions again and
        // registers the listener.
        if (requestCode == PERMISSION_REQUEST_ACCESS_FINE_LOCATION) {
            if (grantResults.length > 0) {
                int accessFineLocation = grantResults[0];
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails fast when the host does not implement the listener interface.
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
        // Must run before onCreateView, which builds the progress dialog from this reference.
        this.fragment = this;
        this.preferences = PreferenceManager.getDefaultSharedPreferences(this.getContext());
        this.locationManager = (LocationManager) this.getContext().getSystemService(Context.LOCATION_SERVICE);
        mapTypeChanged = false;
        // Connectivity is read only at creation; a later change does not swap the layout.
        this.isOnline = Utils.checkInternetConnection(this.getActivity());
        boolean canGetLocation = false;
        // Coarse permission is checked only when fine permission is granted, and the last known
        // location is read only when both are granted; canGetLocation becomes true only in that
        // branch.
        if (ContextCompat.checkSelfPermission(this.getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this.getActivity(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    PERMISSION_REQUEST_ACCESS_FINE_LOCATION);
        } else if (ContextCompat.checkSelfPermission(this.getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this.getActivity(), new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                    PERMISSION_REQUEST_ACCESS_COARSE_LOCATION);
        } else {
            // The GPS dialog is kept so onDestroy can dismiss it; the last known location is still
            // read while it shows.
            if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                gpsDialog = Utils.showGpsDisabledDialog(gpsDialog, this.getContext(), this.getActivity());
            }
            // Falls back to the network provider's last fix. Both may be null, and then onMapReady
            // opens at the default coordinates.
            location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (location == null) {
                location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
            canGetLocation = true;
        }
        // Updates before the map exists are ignored. Later fixes only update the stored location,
        // which the current-location button uses; the camera is not moved.
        this.locationListener = new LocationListener() {
            public void onLocationChanged(Location location) {
                if (null != location) {
                    if (map == null) {
                        return;
                    }
                    MapFragment.this.location = location;
                }
            }

            public void onStatusChanged(String provider, int status, Bundle extras) {

            }

            public void onProviderEnabled(String provider) {

            }

            public void onProviderDisabled(String provider) {

            }
        };
        if (canGetLocation) {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME_BETWEEN_UPDATES,
                    MIN_DISTANCE_CHANGE_FOR_UPDATES, this.locationListener);
        }
        // Argument coordinates replace any device location, set the place zoom and force a load on
        // the first idle event. getDouble returns 0.0 for a missing key.
        if (this.getArguments() != null) {
            this.startLat = this.getArguments().getDouble(PARAM_LAT);
            this.startLon = this.getArguments().getDouble(PARAM_LON);
            if (this.getArguments().size() == 3) {
                this.fromSearch = this.getArguments().getBoolean(FROM_SEARCH);
            }
            this.initialZoom = AppConstants.placeZoom;
            needsInitialLoad = true;
            location = new Location("");
            location.setLatitude(startLat);
            location.setLongitude(startLon);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (isOnline) {
            // The map child must exist in fragment_maps; onMapReady is called back later,
            // asynchronously.
            SupportMapFragment mapFragment = (SupportMapFragment) this.getChildFragmentManager().findFragmentById(R.id.map1);
            mapFragment.getMapAsync(this);
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        // The info window adapter receives the same visibility map and selection list this
        // fragment mutates.
        map.setMapType(mapType);
        map.setInfoWindowAdapter(new YoutuberInfoWindowAdapter(map, this, channelVisibility, selectedItems));
        // initialZoom equals placeZoom only when coordinates came in the arguments. Otherwise
        // the map opens at the default zoom.
        if (AppConstants.placeZoom != initialZoom) {
            zoom = AppConstants.defaultZoom;
        } else {
            zoom = initialZoom;
        }
        // lastLat/lastLng are set only when a location exists; otherwise they stay -1 until the
        // first camera move.
        if (null != location) {
            lastLat = location.getLatitude();
            lastLng = location.getLongitude();
            this.map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lastLat, lastLng), zoom));
        } else {
            this.map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(AppConstants.defaultLatitude, AppConstants.defaultLongitude), zoom));
        }
        // The own location button is disabled because the overlay supplies its own
        // current-location button.
        UiSettings uiSettings = this.map.getUiSettings();
        uiSettings.setMyLocationButtonEnabled(false);
        uiSettings.setMapToolbarEnabled(false);
        uiSettings.setZoomControlsEnabled(true);
        // Built before the idle listener is installed, because that listener calls cluster() on
        // it.
        initClusterManager();
        map.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
            @Override
            public void onCameraIdle() {
                // Re-clustering on every idle keeps the grouping in step with the new zoom.
                clusterManager.cluster();
                if (-1.0 == lastLat || -1.0 == lastLng) {
                    lastLat = AppConstants.defaultLatitude;
                    lastLng = AppConstants.defaultLongitude;
                }
                // Read after the move so the branches below compare the zoom the camera has now.
                zoom = map.getCameraPosition().zoom;
                double diffLat;
                double diffLng;
                // The distance compares signed coordinates, so a move across the equator or the
                // prime meridian counts in full. For example, a previous request at lng -0.1 and a
                // centre at 0.1 gives diffLng 0.2.
                if (lastRequestedLat > lastLat) {
                    diffLat = lastRequestedLat - lastLat;
                } else {
                    diffLat = lastLat - lastRequestedLat;
                }
                if (lastRequestedLng > lastLng) {
                    diffLng = lastRequestedLng - lastLng;
                } else {
                    diffLng = lastLng - lastRequestedLng;
                }
                // Reload channels only when zoomed in and the camera zoomed out or moved far enough.
                if (needsInitialLoad) {
                    ChannelLoadTask task = new ChannelLoadTask();
                    task.execute(lastLat, lastLng, new Double(zoom));
                    needsInitialLoad = false;
                } else if (zoom >= MARKERS_CENTRAL_ZOOM_LEVEL_THRESHOLD && zoom <= MARKERS_MAX_ZOOM_LEVEL_THRESHOLD
                        && (lastRequestedZoom > zoom || Math.abs(diffLat) > DIFF_POSITION
                        || Math.abs(diffLng) > DIFF_POSITION)) {
                    ChannelLoadTask task = new ChannelLoadTask();
                    task.execute(lastLat, lastLng, new Double(zoom));
                } else if (zoom > MARKERS_MAX_ZOOM_LEVEL_THRESHOLD
                        && (lastRequestedZoom > zoom || Math.abs(diffLat) > SMALL_DIFF_POSITION
                        || Math.abs(diffLng) > SMALL_DIFF_POSITION)) {
                    ChannelLoadTask task = new ChannelLoadTask();
                    task.execute(lastLat, lastLng, new Double(zoom));
                } else if (zoom < MARKERS_CENTRAL_ZOOM_LEVEL_THRESHOLD) {
                    channels.clear();
                    clusterManager.clearItems();
                    map.clear();
                    channelVisibility.clear();
                    lastRequestedZoom = MARKERS_FALL_ZOOM_LEVEL_THRESHOLD;
                }
                // The icon is swapped only when the zoom crosses 10, and eyeOk records which icon
                // is showing.
                if (zoom < MARKERS_CENTRAL_ZOOM_LEVEL_THRESHOLD && eyeOk) {
                    eyeButton.setImageResource(R.drawable.ic_eye);
                    eyeOk = false;
                } else if (zoom >= MARKERS_CENTRAL_ZOOM_LEVEL_THRESHOLD && !eyeOk) {
                    eyeButton.setImageResource(R.drawable.ic_eye_green);
                    eyeOk = true;
                }
            }
        });
        map.setOnCameraMoveListener(new GoogleMap.OnCameraMoveListener() {
            @Override
            public void onCameraMove() {
                // Runs continuously while the camera moves, so the idle listener always reads the
                // final centre.
                LatLng center = map.getCameraPosition().target;
                lastLat = center.latitude;
                lastLng = center.longitude;
            }
        });
    }

    /**
     * The flag is static, so a value set through any instance is seen by the next onResume of any
     * instance.
     */
    public void setMapTypeChanged(boolean flag) {
        mapTypeChanged = flag;
    }

    /**
     * Stores the chosen type in the field only (not in preferences) and applies it to the map,
     * which must already exist. An unknown id keeps the current type.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        switch (item.getItemId()) {
            case R.id.typeNormal:
                this.mapType = GoogleMap.MAP_TYPE_NORMAL;
                item.setChecked(true);
                break;
            case R.id.typeSatellite:
                this.mapType = GoogleMap.MAP_TYPE_SATELLITE;
                item.setChecked(true);
                break;
            case R.id.typeTerrain:
                this.mapType = GoogleMap.MAP_TYPE_TERRAIN;
                item.setChecked(true);
                break;
            case R.id.typeHybrid:
                this.mapType = GoogleMap.MAP_TYPE_HYBRID;
                item.setChecked(true);
                break;
            default:
                break;
        }
        this.map.setMapType(mapType);
        return true;
    }

    /**
     * Returns null until onMapReady has run.
     */
    public GoogleMap getMap() {
        return map;
    }

    /**
     * Only stores the value; it reaches the map at the next onMapReady or menu selection.
     */
    public void setMapType(int mapType) {
        this.mapType = mapType;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.listener = null;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnCurrentLocation:
                moveToCurrentLocation();
                break;
            case R.id.btnMapType:
                // Registering just before opening makes onCreateContextMenu build the map-type
                // menu for this button.
                registerForContextMenu(v);
                fragment.getActivity().openContextMenu(v);
                break;
            case R.id.btnRefresh:
                // When MainActivity has flagged an error, the configuration is fetched again
                // alongside the channel reload.
                if (MainActivity.getHasError()) {
                    MainActivity.ConfigFetchTask task = new MainActivity.ConfigFetchTask();
                    task.execute();
                }
                // Channels are reloaded only at zoom 10 or above, matching the threshold of the
                // idle handler; only then is the progress shown, as the load closes it.
                if (zoom >= MARKERS_CENTRAL_ZOOM_LEVEL_THRESHOLD) {
                    Utils.showProgress(progressDialog, getString(R.string.global_loading));
                    ChannelLoadTask task = new ChannelLoadTask();
                    task.execute(lastLat, lastLng, new Double(zoom));
                }
                break;
            case R.id.btnSearch:
                // From search, the fragment sits in the search result activity, and finishing that
                // activity goes back. Otherwise the main layout is replaced by the search
                // fragment, and the drawer item and title are updated to match.
                if (fromSearch) {
                    fragment.getActivity().finish();
                } else {
                    SearchChannelFragment searchFragment = new SearchChannelFragment();
                    MapFragment.this.fragment.getActivity().getSupportFragmentManager().beginTransaction()
                            .replace(R.id.main_layout, searchFragment)
                            .commit();
                    NavigationView navigationView = (NavigationView) MapFragment.this.fragment.getActivity().findViewById(R.id.nav_view);
                    navigationView.setCheckedItem(R.id.nav_search_channel);
                    ((AppCompatActivity) MapFragment.this.fragment.getActivity()).getSupportActionBar().setTitle(getString(R.string.navigation_drawer_menu_search));
                }
                break;
            case R.id.btnEye:
                if (eyeOk) {
                    Toast.makeText(this.getActivity(), getString(R.string.map_zoom_ok),
                            Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(this.getActivity(), getString(R.string.map_zoom_nok),
                            Toast.LENGTH_LONG).show();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Checks the menu item that matches the current type. Any other value, including an unset
        // 0, checks the hybrid item.
        if (v.getId() == R.id.btnMapType) {
            this.fragment.getActivity().getMenuInflater().inflate(R.menu.menu_map_type, menu);
            int itemType;
            MenuItem item;
            switch (mapType) {
                case GoogleMap.MAP_TYPE_NORMAL:
                    itemType = R.id.typeNormal;
                    item = menu.findItem(itemType);
                    break;
                case GoogleMap.MAP_TYPE_SATELLITE:
                    itemType = R.id.typeSatellite;
                    item = menu.findItem(itemType);
                    break;
                case GoogleMap.MAP_TYPE_TERRAIN:
                    itemType = R.id.typeTerrain;
                    item = menu.findItem(itemType);
                    break;
                default:
                    itemType = R.id.typeHybrid;
                    item = menu.findItem(itemType);
            }
            item.setChecked(true);
            // In search mode the host must be SearchChannelResultActivity, which is given this
            // fragment.
            if (fromSearch) {
                ((SearchChannelResultActivity) this.fragment.getActivity()).setMapFragment(this);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Location updates are registered here and removed in onPause(), so they follow this pair of
        // callbacks.
        if (ContextCompat.checkSelfPermission(this.getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this.getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME_BETWEEN_UPDATES,
                    MIN_DISTANCE_CHANGE_FOR_UPDATES, this.locationListener);
        }
        if (isOnline) {
            // The preference is stored as a string, and Integer.valueOf throws on a non-numeric
            // value. An unset type takes the preference; a type already set changes only when it
            // differs and the static flag is raised, and then the map must already exist.
            String mapTypePref = this.preferences.getString("mapType", null);
            int mapTypeInt = MAP_TYPE_DEFAULT;
            if (!Utils.isBlank(mapTypePref)) {
                mapTypeInt = Integer.valueOf(mapTypePref);
            }
            if (Utils.isBlank(this.mapType) || 0 == this.mapType) {
                this.mapType = mapTypeInt;
            } else {
                if (this.mapType != mapTypeInt && mapTypeChanged) {
                    this.mapType = mapTypeInt;
                    this.map.setMapType(this.mapType);
                    mapTypeChanged = false;
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Removes the listener registered in onCreate or onResume; without permission none was
        // registered.
        if (ContextCompat.checkSelfPermission(this.getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this.getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            locationManager.removeUpdates(this.locationListener);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes the GPS dialog if onCreate showed one, so it does not outlive the fragment.
        if (!Utils.isBlank(gpsDialog)) {
            gpsDialog.dismiss();
        }
    }

    /**
     * Declares no methods; it is only the type the host must implement.
     */
    public interface OnFragmentInteractionListener {

    }

    /**
     * Takes latitude, longitude and zoom as parameters; its result is always null.
     */
    private class ChannelLoadTask extends AsyncTask<Double, Void, Double> {
        /**
         * Runs on the background thread. Network or parse failures here, including a non-array
         * response, are printed and leave the markers as they were.
         */
        protected Double fetchChannels(Double... geo) {
            try {
                double lat = geo[0];
                double lng = geo[1];
                double requestZoom = geo[2];
                //Set Youtuber rating in place record as metric to map scaling.
                PlaceRecord placeRecord = new PlaceRecord(null, lat, lng, null, null,
                        AppConstants.deviceId, AppConstants.token, null, null, AppConstants.appVersion);
                // The zoom is sent truncated. For example, zoom 12.7 is sent
                // as 12.
                placeRecord.setZoom((int) requestZoom);
                // A new client with 10 s connect and write timeouts and a 20 s read timeout is
                // built for each request.
                MediaType mediaType = MediaType.parse("application/json; charset=utf-8");
                String url = AppConstants.serverUrl + AppConstants.channelsPath + AppConstants.getYoutubersAction;
                OkHttpClient client = new OkHttpClient().newBuilder()
                        .connectTimeout(10, TimeUnit.SECONDS)
                        .writeTimeout(10, TimeUnit.SECONDS)
                        .readTimeout(20, TimeUnit.SECONDS)
                        .build();
                // The body is the PlaceRecord's string form, sent as JSON.
                RequestBody body = RequestBody.create(mediaType, placeRecord.toString());
                Request request = new Request.Builder()
                        .url(url)
                        .post(body)
                        .build();
                // Blocks this background thread until the whole response body is read.
                final String jsonString = client.newCall(request).execute().body().string();
                final JSONArray array = new JSONArray(jsonString);
                // Map and cluster changes are posted to the main looper, since they must run on
                // the UI thread.
                new Handler(fragment.getContext().getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // Clearing comes before parsing, so an empty array removes every marker
                        // and leaves the last-request values unchanged.
                        channels.clear();
                        clusterManager.clearItems();
                        map.clear();
                        channelVisibility.clear();
                        if (array != null) {
                            try {
                                for (int i = 0; i < array.length(); i++) {
                                    JSONObject channelMetadata = array.getJSONObject(i);
                                    // An entry with a non-blank "g" value raises the error flag
                                    // and stops the loop; items read before it are still
                                    // clustered.
                                    if (channelMetadata.has("g")) {
                                        String error = channelMetadata.getString("g");
                                        if (!Utils.isBlank(error)) {
                                            MainActivity.setHasError(true);
                                            break;
                                        }
                                    }
                                    // The array position i is passed as the first argument. A
                                    // missing key throws JSONException, which skips
                                    // refreshClusters and leaves the map cleared.
                                    ChannelItem channel = new ChannelItem(i,
                                            channelMetadata.getDouble("b"),
                                            channelMetadata.getDouble("c"),
                                            channelMetadata.getString("a"),
                                            channelMetadata.getString("e"),
                                            channelMetadata.getString("d"),
                                            channelMetadata.getString("h"));
                                    {
                                        channels.add(channel);
                                        // Recorded per item, so the request position changes only
                                        // when at least one item was parsed.
                                        lastRequestedLat = lat;
                                        lastRequestedLng = lng;
                                        lastRequestedZoom = requestZoom;
                                    }
                                }
                                refreshClusters();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
            }
            // The result carries nothing; onPostExecute only closes the progress dialog.
            return null;
        }

        /**
         * Runs on the main thread from onPostExecute and closes the dialog that the refresh button
         * opened, if it is still showing.
         */
        protected void finishLoading(Double info) {
            super.onPostExecute(info);
            if (progressDialog != null && progressDialog.isShowing()) {
                Utils.dismissProgress(progressDialog);
            }
        }

        @Override
        protected Double doInBackground(Double... params) {
            return fetchChannels(params);
        }

        @Override
        protected void onPostExecute(Double info) {
            finishLoading(info);
        }
    }
}
