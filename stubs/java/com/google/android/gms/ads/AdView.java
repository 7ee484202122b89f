// Stand-in for Google Mobile Ads' AdView: an empty FrameLayout usable in layouts; no ad is ever loaded.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest adRequest) {
        // No ad service here: the view stays empty.
    }

    public void destroy() {
    }
}
