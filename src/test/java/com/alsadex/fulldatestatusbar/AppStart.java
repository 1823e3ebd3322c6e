/*
 * Each launch walks one path: it resolves the launcher activity from the manifest, drives it
 * through setup, then hands over whatever service starts and stops it queued. The service field is
 * the state shared between `launch` and later `deliverServiceCalls` calls, so a service stays
 * alive across a test. In each delivery, all queued stops are handled before any queued start.
 */
package com.alsadex.fulldatestatusbar;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;

/**
 * The app's start, with Robolectric as the host (mvn test -Dtest=AppStart): launches the manifest's
 * launcher activity, hands the service calls it made to the service, saves a picture of the screen
 * to target/screen.png and prints the notifications then showing. The tests use it as their host.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    /**
     * The one live service controller. It is null until the first start, and null again after a
     * stop destroys it. Later starts reuse it, so the same instance gets each further
     * `onStartCommand`.
     */
    private ServiceController<? extends Service> service;

    Activity launch() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Loads the launcher class named in the intent; `asSubclass` throws `ClassCastException`
        // if that class is not an `Activity`.
        Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // `setup()` drives create, start, resume and visible, so the views are laid out and any
        // service calls made on the way are queued.
        Activity activity = Robolectric.buildActivity(launcher, intent).setup().get();
        // Delivered before returning, so callers see the service already running for anything the
        // activity started on opening.
        deliverServiceCalls();
        return activity;
    }

    /** Runs what was posted, then stops and starts the service as the app asked, as Android would. */
    void deliverServiceCalls() throws ClassNotFoundException {
        // Runs everything posted to the main looper first, such as the `InterstitialAd` load
        // callback and pending broadcasts, since these may queue further service calls.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // Drains every queued stop. A stop with no live service does nothing.
        while (app.getNextStoppedService() != null) {
            if (service != null) {
                service.destroy();
                service = null;
            }
        }
        // For each queued start, the service is built from the intent's component on the first
        // start only; later starts go to that same instance.
        for (Intent intent; (intent = app.getNextStartedService()) != null; ) {
            if (service == null) {
                service = Robolectric.buildService(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class), intent).create();
            }
            // `withIntent` makes `onStartCommand` see this start's own intent; flags are 0 and the
            // start id is always 1.
            service.withIntent(intent).startCommand(0, 1);
        }
    }

    @Test
    public void start() throws Exception {
        Activity activity = launch();
        View screen = activity.getWindow().getDecorView();
        // Width and height come from the decor view laid out by `setup()`; a zero size would make
        // `createBitmap` throw `IllegalArgumentException`.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        // A relative path, resolved against the working directory; the `target` directory must
        // exist or `FileOutputStream` throws.
        File file = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value 100 has no effect.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + file.getAbsolutePath());
        for (StatusBarNotification shown : activity.getSystemService(NotificationManager.class).getActiveNotifications()) {
            Notification notification = shown.getNotification();
            // `getResId` reads the icon as a resource, giving names such as the day and month icon
            // entries.
            System.out.println("Notification " + shown.getId() + ": " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + ", icon " + activity.getResources().getResourceEntryName(notification.getSmallIcon().getResId()));
        }
    }
}
