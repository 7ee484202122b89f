/*
 * Callback from channel row views to the hosting fragment's click handling.
 */
package com.software.dsp.youtuberearth.statistics;

import android.view.View;

public interface ChannelActionListener {
    public void onItemAction(View v, int position, ChannelStatisticAdapter adapter);
}
