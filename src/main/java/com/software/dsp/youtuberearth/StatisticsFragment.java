/*
 * Shows two statistics tabs, videos and channels, filled from the server by two background
 * requests run one after the other. onCreate reads the action from the arguments and checks
 * connectivity. View creation then either inflates an offline layout, or builds the tabs, loads a
 * banner ad, shows a progress dialog and starts the video request for the chosen action. Each
 * video task parses its answer into the videos field on the main thread and starts the matching
 * channel task, which fills channels and calls setupPager. setupPager attaches the adapter, links
 * tabs and pager both ways, and closes the dialog.
 */
package com.software.dsp.youtuberearth;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.software.dsp.youtuberearth.util.AppConstants;
import com.software.dsp.youtuberearth.util.Utils;
import com.software.dsp.youtuberearth.statistics.StatisticPagerAdapter;
import com.software.dsp.youtuberearth.cluster.ChannelItem;
import com.software.dsp.youtuberearth.model.ContentItem;
import com.software.dsp.youtuberearth.model.PlaceRecord;

import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StatisticsFragment extends Fragment
{
    /**
     * Bundle key written by newInstance and read back by onCreate; both must use this same key.
     */
    private static final String ARG_PARAM1 = "param1";
    /**
     * Static, so it holds the context of whichever instance last ran onCreate.
     */
    public static Context appContext;
    AdView adView;
    /**
     * Compared with AppConstants.trendingVideosAction to pick the request chain; stays null when
     * the fragment has no arguments.
     */
    private String statisticsAction;
    private OnFragmentInteractionListener listener;
    /**
     * Set to this in onCreate; view creation uses it to get the context for the progress dialog.
     */
    private StatisticsFragment thisFragment;
    private View rootView;
    private TabLayout tabLayout;
    /**
     * Both arrays start empty so the adapter never gets null when a request fails; onPostExecute
     * replaces each array whole instead of editing it.
     */
    private ChannelItem[] channels = new ChannelItem[0];
    private ContentItem[] videos = new ContentItem[0];
    /**
     * Created only in the online branch of view creation and dismissed only by setupPager.
     */
    private ProgressDialog progressDialog;
    /**
     * Defaults to true and is overwritten in onCreate, which runs before onCreateView, so view
     * creation sees the real connectivity result.
     */
    private boolean online = true;

    public StatisticsFragment() {
    }
    
    /**
     * Moves the pager to the tapped tab's position. Together with the
     * TabLayoutOnPageChangeListener added in setupPager, this keeps tab and page in step in both
     * directions. Unselect and reselect do nothing.
     */
    private TabLayout.OnTabSelectedListener createTabListener(final ViewPager viewPager) {
        return new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(final TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());
            }
            
            @Override
            public void onTabUnselected(final TabLayout.Tab tab) {
            }
            
            @Override
            public void onTabReselected(final TabLayout.Tab tab) {
            }
        };
    }
    
    /**
     * Stores the action in the arguments bundle rather than a field, so onCreate reads it back
     * from there even when the system recreates the fragment from its arguments.
     */
    public static StatisticsFragment newInstance(final String statisticsAction) {
        final StatisticsFragment statisticsFragment= new StatisticsFragment();
        final Bundle arguments = new Bundle();
        arguments.putString(ARG_PARAM1, statisticsAction);
        statisticsFragment.setArguments(arguments);
        return statisticsFragment;
    }
    
    @Override
    public View onCreateView(final LayoutInflater layoutInflater, final ViewGroup viewGroup, final Bundle bundle) {
        // Offline path starts no request, so rootView, tabLayout and progressDialog stay null and
        // setupPager is never reached.
        if (!online) {
            return layoutInflater.inflate(R.layout.fragment_no_online, viewGroup, false);
        } else {
            rootView = layoutInflater.inflate(R.layout.fragment_statistics, viewGroup, false);

            adView = (AdView) rootView.findViewById(R.id.adView);

            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);

            tabLayout = ((TabLayout) rootView.findViewById(R.id.tab_layout));

            // Tab position 0 is videos and 1 is channels. setupPager passes the tab count, 2, to
            // StatisticPagerAdapter, and the tab listener maps a tab's position straight to a
            // pager page.
            tabLayout.addTab(tabLayout.newTab().setText(R.string.statistic_tab_videos));
            tabLayout.addTab(tabLayout.newTab().setText(R.string.statistic_tab_channels));
            tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);

            // The dialog is shown before the first request starts and stays up through both
            // requests until the channel task calls setupPager.
            progressDialog = new ProgressDialog(thisFragment.getContext());
            Utils.showProgress(progressDialog, getString(R.string.global_loading));

            // Picks which pair of requests runs: the trending pair ends in
            // FetchTrendingChannelsTask, any other action (including null) runs the most-viewed
            // pair ending in FetchMostViewedChannelsTask. Either way the video request runs first
            // and the channel request second, and only the second one builds the pager.
            if (AppConstants.trendingVideosAction.equals(statisticsAction))
                new FetchTrendingVideosTask().execute();
            else
                new FetchMostViewedVideosTask().execute();
        }


        return rootView;
    }
    
    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        // The host must implement this interface or attaching fails with a RuntimeException naming
        // the context. The interface has no methods, so the listener is only held until onDetach
        // clears it.
        if (context instanceof OnFragmentInteractionListener) {
            listener= ((OnFragmentInteractionListener)context);
            return;
        }
        throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
    }
    
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        // Without arguments statisticsAction stays null, which view creation treats as the
        // most-viewed action.
        if (getArguments() != null) {
            statisticsAction = getArguments().getString(ARG_PARAM1);
        }
        thisFragment = this;
        appContext = getContext();
        // Connectivity is checked once here, before any view is made; this instance does not
        // notice a later change in connection.
        online = Utils.checkInternetConnection(getActivity());
        Utils.openMainActivityIfConnected(getActivity());
    }
    
    @Override
    public void onDetach() {
        super.onDetach();
        listener= null;
    }
    
    @Override
    public void onDestroy() {
        // adView is null when view creation took the offline branch, hence the guard.
        if (adView != null) {
            adView.removeAllViews();
            adView.destroy();
        }
        super.onDestroy();
    }
    
    /**
     * Called from onPostExecute on the main thread after both arrays are filled. It needs rootView
     * and tabLayout from the online branch of view creation, which is the only branch that starts
     * the tasks. Answers that arrive after the fragment has left only close the dialog.
     */
    public void setupPager() {
        if (isAdded()) {
            ViewPager viewPager = (ViewPager)rootView.findViewById(R.id.pager);

            // Built from the arrays as the two tasks left them, with the two tabs' count.
            viewPager.setAdapter(new StatisticPagerAdapter(getChildFragmentManager(), tabLayout.getTabCount(), channels, videos));

            // Swiping the pager updates the selected tab; the next line makes tapping a tab move
            // the pager.
            viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
            tabLayout.addOnTabSelectedListener(createTabListener(viewPager));
        }

        // The isShowing check makes a second call harmless, and the null check covers a dialog
        // that was never created.
        if (progressDialog != null && progressDialog.isShowing())
            Utils.dismissProgress(progressDialog);

    }
    
    public interface OnFragmentInteractionListener {
    }
    
    /**
     * Posts a request record to the most-viewed videos endpoint and returns the parsed array, or
     * null on any failure. execute() is called with no arguments, so the Double parameters are
     * unused.
     */
    private class FetchMostViewedVideosTask extends AsyncTask<Double, Void, JSONArray>
    {
        protected JSONArray doInBackground(final Double... array) {
            try {
                // The request body is a ContentItem with only token, app version and device id
                // set; its toString() result is sent as the JSON body.
                final ContentItem requestRecord = new ContentItem();
                requestRecord.setToken(AppConstants.token);
                requestRecord.setAppVersion(AppConstants.appVersion);
                requestRecord.setDeviceId(AppConstants.deviceId);
                final MediaType mediaType= MediaType.parse("application/json; charset=utf-8");
                final String requestUrl= AppConstants.serverUrl+AppConstants.videosPath+AppConstants.videosMostViewedAction;

                // A new client is built for each request, with 10 s connect, 10 s write and 20 s
                // read timeouts. A timeout throws and ends in the catch below.
                final OkHttpClient client = new OkHttpClient().newBuilder().connectTimeout
                        (10L, TimeUnit.SECONDS).writeTimeout(10L, TimeUnit.SECONDS).readTimeout(20L, TimeUnit.SECONDS).build();

                final RequestBody body= RequestBody.create(mediaType, requestRecord.toString());
                // This call blocks, which is allowed here because doInBackground runs off the main
                // thread. The body is parsed whatever the HTTP status; a body that is not a JSON
                // array makes the JSONArray constructor throw, which is caught below.
                final String responseBody= client.newCall(new Request.Builder().url(requestUrl).post(body).build()).execute().body().string();

                return new JSONArray(responseBody);

            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // Null tells onPostExecute the request failed, and the previous videos array is then
            // left as it was.
            return null;
        }

        protected void onPostExecute(final JSONArray jsonArray) {

            super.onPostExecute(jsonArray);
            if (jsonArray != null) {

                try {
                    // The array is replaced before parsing; a JSONException part way through
                    // (e.g. an error answer) leaves an empty array again.
                    videos = new ContentItem[jsonArray.length()];
                    for (int i = 0; i < jsonArray.length(); ++i) {

                        final JSONObject jsonObject = jsonArray.getJSONObject(i);
                        // Fields are read by key and passed in the order b, a, c, d, f, e; keep
                        // that order when changing keys. A missing key throws JSONException, which
                        // resets the whole array to empty, not just this item.
                        videos[i] = new ContentItem(jsonObject.getString("b"),
                                jsonObject.getString("a"), jsonObject.getString("c"), jsonObject.getString("d"),
                                jsonObject.getString("f"), jsonObject.getString("e"));
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    videos = new ContentItem[0];
                }
            }
            // Runs whether or not the video request succeeded, so a failed video fetch still
            // shows the pager with an empty video list.
            new FetchMostViewedChannelsTask().execute();
        }
    }

    /**
     * Same request and parsing as the most-viewed video task, but it posts to the trending action
     * path and passes on to the trending channel task.
     */
    private class FetchTrendingVideosTask extends AsyncTask<Double, Void, JSONArray>
    {
        protected JSONArray doInBackground(final Double... array) {
            try {
                final ContentItem requestRecord = new ContentItem();
                requestRecord.setToken(AppConstants.token);
                requestRecord.setAppVersion(AppConstants.appVersion);
                requestRecord.setDeviceId(AppConstants.deviceId);
                final MediaType mediaType= MediaType.parse("application/json; charset=utf-8");
                final String requestUrl= AppConstants.serverUrl+AppConstants.videosPath+AppConstants.trendingVideosAction;

                final OkHttpClient client = new OkHttpClient().newBuilder().connectTimeout
                        (10L, TimeUnit.SECONDS).writeTimeout(10L, TimeUnit.SECONDS).readTimeout(20L, TimeUnit.SECONDS).build();

                final RequestBody body= RequestBody.create(mediaType, requestRecord.toString());
                final String responseBody= client.newCall(new Request.Builder().url(requestUrl).post(body).build()).execute().body().string();

                return new JSONArray(responseBody);

            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return null;
        }

        protected void onPostExecute(final JSONArray jsonArray) {

            super.onPostExecute(jsonArray);
            if (jsonArray != null) {

                try {
                    // Replaced before parsing, as in the most-viewed task, so a parse error in the
                    // middle ends with an empty array.
                    videos = new ContentItem[jsonArray.length()];
                    for (int i = 0; i < jsonArray.length(); ++i) {

                        final JSONObject jsonObject = jsonArray.getJSONObject(i);
                        videos[i] = new ContentItem(jsonObject.getString("b"),
                                jsonObject.getString("a"), jsonObject.getString("c"), jsonObject.getString("d"),
                                jsonObject.getString("f"), jsonObject.getString("e"));
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    videos = new ContentItem[0];
                }
            }
            // Runs whether or not the video request succeeded, so a failed video fetch still
            // shows the pager with an empty video list.
            new FetchTrendingChannelsTask().execute();
        }
    }

    /**
     * Posts to the trending channels path and returns the parsed array, or null on any failure;
     * its onPostExecute ends the trending chain.
     */
    private class FetchTrendingChannelsTask extends AsyncTask<Double, Void, JSONArray>
    {
        protected JSONArray doInBackground(final Double... array) {
            try {
                // Only device id, token and app version are set; every other PlaceRecord argument
                // is null.
                final PlaceRecord place= new PlaceRecord(null, null, null, null, null,
                        AppConstants.deviceId, AppConstants.token, null, null, AppConstants.appVersion);
                final MediaType mediaType= MediaType.parse("application/json; charset=utf-8");
                final String requestUrl= AppConstants.serverUrl+AppConstants.channelsPath+AppConstants.trendingYoutubersAction;

                final OkHttpClient client= new OkHttpClient().newBuilder()
                        .connectTimeout(10L, TimeUnit.SECONDS).writeTimeout(10L, TimeUnit.SECONDS).readTimeout(20L, TimeUnit.SECONDS).build();

                final RequestBody body= RequestBody.create(mediaType, place.toString());
                final String responseBody= client.newCall(new Request.Builder().url(requestUrl).post(body).build()).execute().body().string();

                return new JSONArray(responseBody);

            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return null;
        }

        protected void onPostExecute(final JSONArray jsonArray) {

            super.onPostExecute(jsonArray);
            if (jsonArray != null) {

                try {
                    // As with videos, the array is replaced first and reset to empty if any item
                    // fails to parse.
                    channels= new ChannelItem[jsonArray.length()];
                    for (int i= 0; i < jsonArray.length(); ++i) {

                        final JSONObject jsonObject= jsonArray.getJSONObject(i);
                        // The item's index i is the first argument and the next two are always 0;
                        // names come from keys a, e and d, and the last argument is null.
                        channels[i]= new ChannelItem(i, 0, 0, jsonObject.getString("a"),
                                jsonObject.getString("e"), jsonObject.getString("d"), null);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    channels = new ChannelItem[0];
                }
            }
            // This is the only place the trending flow dismisses the progress dialog, so the channel
            // task must always reach this call, even on a null or malformed response.
            setupPager();
        }
    }

    /**
     * Same as the trending channel task except for the endpoint; it ends the most-viewed chain.
     */
    private class FetchMostViewedChannelsTask extends AsyncTask<Double, Void, JSONArray>
    {
        protected JSONArray doInBackground(final Double... array) {
            try {
                final PlaceRecord place= new PlaceRecord(null, null, null, null, null,
                        AppConstants.deviceId, AppConstants.token, null, null, AppConstants.appVersion);
                final MediaType mediaType = MediaType.parse("application/json; charset=utf-8");
                final String requestURL =AppConstants.serverUrl+AppConstants.channelsPath+AppConstants.youtubersMostViewedAction;
                final OkHttpClient okHttpClient= new OkHttpClient().newBuilder()
                        .connectTimeout(10L, TimeUnit.SECONDS).writeTimeout(10L, TimeUnit.SECONDS).readTimeout(20L, TimeUnit.SECONDS).build();
                final RequestBody body= RequestBody.create(mediaType, place.toString());
                final String responseBody= okHttpClient.newCall(new Request.Builder().url(requestURL).post(body).build()).execute().body().string();
                return new JSONArray(responseBody);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return null;
        }

        protected void onPostExecute(final JSONArray jsonArray) {

            super.onPostExecute(jsonArray);
            if (jsonArray != null) {

                try {
                    // Replaced first; a JSONException for any item leaves an empty array, so the
                    // channels tab shows nothing rather than a partial list.
                    channels= new ChannelItem[jsonArray.length()];
                    for (int i= 0; i < jsonArray.length(); ++i) {

                        final JSONObject jsonObject= jsonArray.getJSONObject(i);
                        channels[i]= new ChannelItem(i, 0, 0, jsonObject.getString("a"),
                                jsonObject.getString("e"), jsonObject.getString("d"), null);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    channels = new ChannelItem[0];
                }
            }
            // This is the only place the most-viewed flow dismisses the progress dialog, so the
            // channel task must always reach this call, even on a null or malformed response.
            setupPager();
        }
    }
}
