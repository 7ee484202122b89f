/*
 * Receives a tapped view, its row position and the FavoriteVideosAdapter.
 */
package com.software.dsp.youtuberearth.favorite;

import android.view.View;

public interface OnFavoriteClickListener {
    void onFavoriteClick(View v, int position, FavoriteVideosAdapter adapter);
}
