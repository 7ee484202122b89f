/*
 * Supplies the favorites tabs: page 0 builds a FavoriteVideosFragment from the videos array and
 * page 1 a FavoriteChannelsFragment from the channels array.
 */
package com.software.dsp.youtuberearth.favorite;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.software.dsp.youtuberearth.cluster.ChannelItem;
import com.software.dsp.youtuberearth.model.ContentItem;

public class FavoritesPagerAdapter extends FragmentPagerAdapter {

    private int tabCount;
    private ContentItem[] videos;
    private ChannelItem[] channels;

    public FavoritesPagerAdapter(FragmentManager fragmentManager, int tabCount, ChannelItem[] channels, ContentItem[] videos) {
        super(fragmentManager);
        this.tabCount = tabCount;
        this.channels = channels;
        this.videos = videos;
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                return FavoriteVideosFragment.newInstance(videos);
            case 1:
                return FavoriteChannelsFragment.newInstance(channels);
            default:
                // Any other position throws, so a tabCount above 2 fails as soon as the pager asks
                // for page 2.
                throw new RuntimeException("Tab position invalid " + position);
        }
    }

    @Override
    public int getCount() {
        return tabCount;
    }
}
