// Stand-in for the ad service's banner view (an ad service, not rebuilt): a loaded ad shows as a
// plain grey banner.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
        // Paints the view grey, where the real AdView requests and shows an ad.
        setBackgroundColor(Color.LTGRAY);
    }
}
