/*
 * Receives a view, a row position and the FavoriteChannelAdapter behind it.
 */
package com.software.dsp.youtuberearth.favorite;

import android.view.View;

public interface OnFavoriteOptionListener {
    void onFavoriteOptionSelected(View v, int position, FavoriteChannelAdapter adapter);
}
