/*
 * Restarts the date display when a broadcast arrives, but only if the stored settings enable start
 * on boot and record that the service was running.
 */
package com.alsadex.fulldatestatusbar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class StartOnBoot extends BroadcastReceiver {

    public StartOnBoot() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences settings = context.getSharedPreferences("com.alsadex.fulldatestatusbar", Context.MODE_PRIVATE);
        boolean serviceRunning = settings.getBoolean("serviceRunning", false);

        boolean startOnBoot  = settings.getBoolean("startOnBoot",false);
        // Both flags default to false, so with no stored preferences nothing starts.
        if (startOnBoot && serviceRunning==true) {
            final FullDateStatusBarChanged fs = new FullDateStatusBarChanged();
            fs.start(context, true);
        }
    }
}
