package com.alsadex.fulldatestatusbar;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

/**
 * Gives the store buttons their clicks: the Pro version and the publisher's other apps. When no
 * app opens the store link, the matching web link is opened instead.
 */
public class ExternalButtonManager {
    private final Activity activity;

    public ExternalButtonManager(Activity activity) {
        this.activity = activity;
    }

    public void setupAllButtons() {
        setupButton(R.id.btnPro, FullDateStatusBar.proLink, FullDateStatusBar.PUBLISHER_SEARCH_GOOGLE_PRO_HTTP);
        setupButton(R.id.btnOurApps, FullDateStatusBar.ourAppsLink, FullDateStatusBar.PUBLISHER_SEARCH_GOOGLE_HTTP);
    }

    private void setupButton(int buttonId, final String link, final String webLink) {
        activity.findViewById(buttonId).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
                } catch (ActivityNotFoundException e) {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(webLink)));
                }
            }
        });
    }
}
