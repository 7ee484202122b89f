/*
 * Shows the user's saved favorite videos and channels in two swipeable tabs, or an offline layout
 * when there is no connection. onCreate checks connectivity and reads both favorite lists from
 * their local databases, and onCreateView hands those arrays to a FavoritesPagerAdapter, so the
 * data must be loaded before the view is built. The tab strip and the pager are linked both ways:
 * swiping changes the selected tab, and tapping a tab moves the pager. The host activity must
 * implement OnFragmentInteractionListener, and the ad view is torn down when the fragment is
 * destroyed.
 */
package com.software.dsp.youtuberearth;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.software.dsp.youtuberearth.database.FavoriteChannelDbHelper;
import com.software.dsp.youtuberearth.database.FavoriteVideoDbHelper;
import com.software.dsp.youtuberearth.model.ContentItem;
import com.software.dsp.youtuberearth.util.Utils;
import com.software.dsp.youtuberearth.cluster.ChannelItem;
import com.software.dsp.youtuberearth.favorite.FavoritesPagerAdapter;

public class FavoritesFragment extends Fragment {

    private String firstArg;
    private String secondArg;
    private OnFragmentInteractionListener listener;

    private ChannelItem[] channels;
    private ContentItem[] videos;
    /**
     * Static, so it holds the context of the most recently created instance and can be read from
     * other classes without a reference to the fragment.
     */
    public static Context appContext;

    /**
     * Decided once in onCreate; onCreateView picks its layout from it, and the ad view and the
     * pager exist only when it is true.
     */
    private boolean online = true;
    AdView adView;

    public FavoritesFragment() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            firstArg = getArguments().getString("param1");
            secondArg = getArguments().getString("param2");
        }

        appContext = getContext();

        online = Utils.checkInternetConnection(getActivity());

        Utils.openMainActivityIfConnected(getActivity());

        // Both lists are read from their named databases here, before any view exists, and are
        // later passed unchanged to the pager adapter.
        channels = FavoriteChannelDbHelper.getAllChannels(new FavoriteChannelDbHelper(getActivity(), "FavoriteChannelC", null, 1).getWritableDatabase());
        videos = FavoriteVideoDbHelper.getAllVideos(new FavoriteVideoDbHelper(getActivity(), "FavoriteVideoC", null, 1).getWritableDatabase());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v;

        if(!online){ v = inflater.inflate(R.layout.fragment_no_online, container, false); }
        else{
            v = inflater.inflate(R.layout.fragment_favorites, container, false);

            //Ads
            adView = (AdView)v.findViewById(R.id.adView);
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);

            final TabLayout tabLayout = (TabLayout) v.findViewById(R.id.tab_layout);
            tabLayout.addTab(tabLayout.newTab().setText(R.string.favorite_tab_videos));
            tabLayout.addTab(tabLayout.newTab().setText(R.string.favorite_tab_channels));
            tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);

            final ViewPager viewPager = (ViewPager) v.findViewById(R.id.pager);
            // The page count is read from the tab layout after both tabs were added, so the
            // adapter is given two.
            final FavoritesPagerAdapter adapter = new FavoritesPagerAdapter(getChildFragmentManager(), tabLayout.getTabCount(), channels, videos);
            viewPager.setAdapter(adapter);
            // Keeps the selected tab in step with swipes, while the listener added next moves the
            // pager when a tab is tapped.
            viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
            tabLayout.addOnTabSelectedListener(createTabListener(viewPager));
        }

        return v;
    }

    /**
     * Only selection matters: the pager jumps to the tapped tab's index, so the tab order must
     * match the adapter's page order; unselect and reselect do nothing.
     */
    private TabLayout.OnTabSelectedListener createTabListener(final ViewPager pager){
        return new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                pager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        };
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a context that does not implement the interface fails at once with a
        // RuntimeException naming that context.
        if (context instanceof OnFragmentInteractionListener) {
            listener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onDestroy() {
        // adView is only set on the online path, so it is null and skipped when the offline layout
        // was shown.
        if (adView != null) {
            adView.removeAllViews();
            adView.destroy();
        }
        super.onDestroy();
    }

    public interface OnFragmentInteractionListener {}

}
