/*
 * Callback from video row views to the hosting fragment's click handling.
 */
package com.software.dsp.youtuberearth.statistics;

import android.view.View;

public interface VideoActionListener {
    public void onItemAction(View v, int position, VideoStatisticAdapter adapter);
}
