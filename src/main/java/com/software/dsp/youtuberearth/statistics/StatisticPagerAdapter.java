/*
 * Supplies the two statistics tabs to a ViewPager: position 0 builds a VideoStatisticFragment and
 * position 1 a ChannelStatisticFragment, each from the array given to the constructor. getCount
 * returns whatever tabCount the caller passed, so a value above 2 makes getItem throw on position
 * 2.
 */
package com.software.dsp.youtuberearth.statistics;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.software.dsp.youtuberearth.cluster.ChannelItem;
import com.software.dsp.youtuberearth.model.ContentItem;

public class StatisticPagerAdapter extends FragmentPagerAdapter {
    private int tabCount;
    private ChannelItem[] channels;
    private ContentItem[] videos;

    public StatisticPagerAdapter(FragmentManager fm, int tabCount, ChannelItem[] channels, ContentItem[] videos) {
        super(fm);
        this.tabCount = tabCount;
        this.channels = channels;
        this.videos = videos;
    }


    @Override
    public Fragment getItem(int position) {
        Fragment fragment;
        // Any other position is rejected with a RuntimeException naming it.
        switch(position){
            case 0:
                fragment = VideoStatisticFragment.newInstance(videos);
                break;
            case 1 :
                fragment = ChannelStatisticFragment.newInstance(channels);
                break;
            default:
                throw new RuntimeException("Tab position invalid "+position);
        }
        return fragment;
    }

    @Override
    public int getCount() {
        return tabCount;
    }

}
