/* Stand-in for the Google Mobile Ads SDK, which no reachable registry serves: only the members the app calls. */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

/** Empty until a banner is loaded, then a plain grey box. */
public class AdView extends View {
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest adRequest) {
        setBackgroundColor(Color.LTGRAY);
    }

    public void resume() {
    }

    public void pause() {
    }

    public void destroy() {
    }
}
