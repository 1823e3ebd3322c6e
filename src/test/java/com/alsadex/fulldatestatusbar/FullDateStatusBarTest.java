/*
 * Each test drives the launched screen through an `AppStart` host, whose `deliverServiceCalls`
 * runs after every click or choice so the service has acted before anything is checked. Results
 * are read from three places: saved preferences, the active notifications and the scheduled
 * alarms. Icon names are built from a style prefix plus the current day or month.
 */
package com.alsadex.fulldatestatusbar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.ForegroundServiceStartNotAllowedException;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.service.notification.StatusBarNotification;
import android.widget.CheckBox;
import android.widget.Spinner;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FullDateStatusBarTest {
    /**
     * A plain instance rather than a runner-managed one; it uses the same `RuntimeEnvironment`
     * application, and its service field keeps one service alive for the whole test.
     */
    private final AppStart host = new AppStart();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Day, month and `nextMidnight` are all taken from this single instant.
     */
    private final Calendar today = Calendar.getInstance();
    /**
     * On the 7th of a month this gives "_7". `Calendar.MONTH` counts from zero, so March gives
     * "_2".
     */
    private final String day = "_" + today.get(Calendar.DAY_OF_MONTH);
    private final String month = "_" + today.get(Calendar.MONTH);

    private SharedPreferences prefs() {
        return app.getSharedPreferences(FullDateStatusBar.PREFS_NAME, Context.MODE_PRIVATE);
    }

    private NotificationManager notifications() {
        return app.getSystemService(NotificationManager.class);
    }

    private ShadowAlarmManager alarms() {
        return shadowOf(app.getSystemService(AlarmManager.class));
    }

    private void click(Activity activity, int id) throws Exception {
        activity.findViewById(id).performClick();
        // Click listeners may queue service starts or stops; delivering them here keeps the checks
        // that follow in step.
        host.deliverServiceCalls();
    }

    private void choose(Activity activity, int id, int position) throws Exception {
        ((Spinner) activity.findViewById(id)).setSelection(position);
        host.deliverServiceCalls();
    }

    private FullDateStatusBar startedScreen() throws Exception {
        FullDateStatusBar activity = (FullDateStatusBar) host.launch();
        // Starts the display the way a user does, so the test begins with two icons and a midnight
        // alarm.
        click(activity, R.id.notifyStart);
        return activity;
    }

    /** The small icons shown, the foreground one first. */
    private List<String> icons() {
        List<String> names = new ArrayList<>();
        for (StatusBarNotification shown : notifications().getActiveNotifications()) {
            Notification notification = shown.getNotification();
            String name = app.getResources().getResourceEntryName(notification.getSmallIcon().getResId());
            // The foreground notification goes to index 0 and the others are appended, so the
            // expected lists do not depend on the order the manager returns. For example, "d0_7"
            // returned before a foreground "m0_2" still yields [m0_2, d0_7].
            names.add((notification.flags & Notification.FLAG_FOREGROUND_SERVICE) != 0 ? 0 : names.size(), name);
        }
        return names;
    }

    private long nextMidnight() {
        // Cloned so `today` stays unchanged for other helpers.
        Calendar midnight = (Calendar) today.clone();
        // Adding to `DAY_OF_YEAR` rolls over month and year ends, so Dec 31 becomes Jan 1 of the
        // next year; the time fields are then zeroed in the local time zone.
        midnight.add(Calendar.DAY_OF_YEAR, 1);
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);
        return midnight.getTimeInMillis();
    }

    private void assertMidnightAlarm() {
        // Exactly one alarm may exist; a second, unreplaced alarm would fail the size check.
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms().getScheduledAlarms();
        assertEquals(1, scheduled.size());
        assertEquals(nextMidnight(), scheduled.get(0).getTriggerAtMs());
        // The alarm's `PendingIntent` must target the `FullDateStatusBarChanged` receiver.
        assertEquals(FullDateStatusBarChanged.class.getName(),
                shadowOf(scheduled.get(0).operation).getSavedIntent().getComponent().getClassName());
    }

    private boolean enabled(Activity activity, int id) {
        return activity.findViewById(id).isEnabled();
    }

    @Test
    public void openingRestoresSavedChoicesAndAsksForNotifications() throws Exception {
        // `commit` writes synchronously, so the launch below reads these values.
        prefs().edit().putInt(FullDateStatusBar.DAY_COLOUR, 1).putInt(FullDateStatusBar.MONTH_COLOUR, 1)
                .putInt(FullDateStatusBar.MONTH_FORMAT, 2).putInt(FullDateStatusBar.DATE_FORMAT, 1)
                .putBoolean(FullDateStatusBar.MAX_PRIOITY, false).commit();
        Activity activity = host.launch();

        assertEquals(1, ((Spinner) activity.findViewById(R.id.spDaySelectIcon)).getSelectedItemPosition());
        assertEquals(1, ((Spinner) activity.findViewById(R.id.spMonthSelectIcon)).getSelectedItemPosition());
        assertEquals(2, ((Spinner) activity.findViewById(R.id.spMonthFormatSelectIcon)).getSelectedItemPosition());
        assertEquals(1, ((Spinner) activity.findViewById(R.id.spFormat)).getSelectedItemPosition());
        assertFalse(((CheckBox) activity.findViewById(R.id.chkPriority)).isChecked());
        assertFalse(((CheckBox) activity.findViewById(R.id.chkStartOnBoot)).isChecked());
        // While stopped, the start-on-boot box is both unchecked and disabled.
        assertFalse(enabled(activity, R.id.chkStartOnBoot));
        assertTrue(enabled(activity, R.id.notifyStart));
        assertFalse(enabled(activity, R.id.notifyStop));
        // `AdView.loadAd` sets a light grey background, so a non-null background shows the banner
        // was requested.
        assertNotNull(activity.findViewById(R.id.adView1).getBackground());
        // The last request asks for exactly one permission, notification posting.
        assertEquals(Collections.singletonList(Manifest.permission.POST_NOTIFICATIONS),
                Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        // opening a stopped screen starts nothing
        assertEquals(0, notifications().getActiveNotifications().length);
        // With a default of false, this also passes when the key was never written.
        assertFalse(prefs().getBoolean(FullDateStatusBar.SERVICE_RUNNING, false));
    }

    @Test
    public void startShowsTodayArmsMidnightAndShowsTheInterstitialOnce() throws Exception {
        FullDateStatusBar activity = startedScreen();

        // The foreground notification is listed first, so with the default order the month
        // notification is the foreground one.
        assertEquals(Arrays.asList("m0" + month, "d0" + day), icons());
        // The expected title is the full-style date in the app's configured locale, the same text
        // on both notifications.
        String fullDate = DateFormat.getDateInstance(DateFormat.FULL, app.getResources().getConfiguration().locale).format(today.getTime());
        for (StatusBarNotification shown : notifications().getActiveNotifications()) {
            assertEquals(fullDate, shown.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE));
        }
        assertMidnightAlarm();
        assertTrue(prefs().getBoolean(FullDateStatusBar.SERVICE_RUNNING, false));
        assertTrue(prefs().getBoolean(FullDateStatusBar.START_BOOT, false));
        assertFalse(enabled(activity, R.id.notifyStart));
        assertTrue(enabled(activity, R.id.notifyStop));
        assertTrue(enabled(activity, R.id.chkStartOnBoot));
        // The loaded ad was shown during Start: its load callback is posted and run by the looper
        // idle, and `show` reports shown and dismissed at once.
        assertTrue(activity.hasAdShown);

        // the shown ad was cleared, so Stop shows none
        activity.hasAdShown = false;
        // Checks whether Stop shows another ad.
        click(activity, R.id.notifyStop);
        assertFalse(activity.hasAdShown);
    }

    @Test
    public void stopRemovesIconsChannelAndAlarm() throws Exception {
        Activity activity = startedScreen();
        click(activity, R.id.notifyStop);

        assertEquals(0, notifications().getActiveNotifications().length);
        // The literal channel id must match the one the service creates; null means the channel
        // was deleted.
        assertNull(notifications().getNotificationChannel("fulldate_in_status_channel"));
        assertTrue(alarms().getScheduledAlarms().isEmpty());
        // The default is true, so this fails unless the flag was actually written as false.
        assertFalse(prefs().getBoolean(FullDateStatusBar.SERVICE_RUNNING, true));
        assertTrue(enabled(activity, R.id.notifyStart));
        assertFalse(enabled(activity, R.id.notifyStop));
        assertFalse(enabled(activity, R.id.chkStartOnBoot));
    }

    @Test
    public void dayColourIsSavedAndRestartsTheDisplay() throws Exception {
        Activity activity = startedScreen();
        // `GREEN_DAY` is list position 1, which is saved as 1 but changes the day icon prefix from
        // d0 to d3.
        choose(activity, R.id.spDaySelectIcon, FullDateStatusBar.GREEN_DAY);

        assertEquals(1, prefs().getInt(FullDateStatusBar.DAY_COLOUR, 0));
        // Both icons come back after the restart, with only the day icon changed.
        assertEquals(Arrays.asList("m0" + month, "d3" + day), icons());
        assertEquals(app.getString(R.string.restart_colour), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void monthIconFollowsMonthColourAndFormat() throws Exception {
        Activity activity = startedScreen();
        // Month colour position `GREEN_MONTH` turns the m0 prefix into m3.
        choose(activity, R.id.spMonthSelectIcon, FullDateStatusBar.GREEN_MONTH);
        assertEquals(Arrays.asList("m3" + month, "d0" + day), icons());

        // `MMM_MONTH`, saved as 2, switches the prefix from m to mm and keeps colour 3.
        choose(activity, R.id.spMonthFormatSelectIcon, FullDateStatusBar.MMM_MONTH);
        assertEquals(Arrays.asList("mm3" + month, "d0" + day), icons());
        assertEquals(1, prefs().getInt(FullDateStatusBar.MONTH_COLOUR, 0));
        assertEquals(2, prefs().getInt(FullDateStatusBar.MONTH_FORMAT, 0));
    }

    @Test
    public void dayOnlyFormatChosenWhileStoppedStartsOneIconAndDisablesMonthLists() throws Exception {
        // Launched without pressing Start, to show that this choice alone starts the display.
        Activity activity = host.launch();
        choose(activity, R.id.spMonthFormatSelectIcon, FullDateStatusBar.NO_MONTH);

        // Only the day icon is shown, and it is then the foreground notification.
        assertEquals(Collections.singletonList("d0" + day), icons());
        assertTrue(prefs().getBoolean(FullDateStatusBar.SERVICE_RUNNING, false));
        assertFalse(enabled(activity, R.id.spMonthSelectIcon));
        // The month colour and date order lists are disabled while no month is shown; Start is
        // disabled because the service is running.
        assertFalse(enabled(activity, R.id.spFormat));
        assertFalse(enabled(activity, R.id.notifyStart));

        // Picking a month format again re-enables both lists.
        choose(activity, R.id.spMonthFormatSelectIcon, FullDateStatusBar.MM_MONTH);
        assertTrue(enabled(activity, R.id.spMonthSelectIcon));
        assertTrue(enabled(activity, R.id.spFormat));
    }

    @Test
    public void dateOrderOnePutsTheDayIconFirst() throws Exception {
        Activity activity = startedScreen();
        choose(activity, R.id.spFormat, 1);
        // The day notification is now first, which means it has become the foreground one.
        assertEquals(Arrays.asList("d0" + day, "m0" + month), icons());
        assertEquals(1, prefs().getInt(FullDateStatusBar.DATE_FORMAT, 0));
    }

    @Test
    public void maxPriorityIsSavedAndRestartsTheDisplay() throws Exception {
        Activity activity = startedScreen();
        // Clearing first means the two notifications counted below must have been posted again by
        // the restart.
        notifications().cancelAll();
        ((CheckBox) activity.findViewById(R.id.chkPriority)).setChecked(false);
        host.deliverServiceCalls();

        // A default of true means the key must have been written as false.
        assertFalse(prefs().getBoolean(FullDateStatusBar.MAX_PRIOITY, true));
        assertEquals(2, notifications().getActiveNotifications().length);
    }

    @Test
    public void startOnBootBoxIsSavedWhileRunning() throws Exception {
        // Unchecking start-on-boot while running only saves the choice.
        Activity activity = startedScreen();
        ((CheckBox) activity.findViewById(R.id.chkStartOnBoot)).setChecked(false);
        host.deliverServiceCalls();

        assertFalse(prefs().getBoolean(FullDateStatusBar.START_BOOT, true));
        // The service flag stays true, so unchecking did not stop the display.
        assertTrue(prefs().getBoolean(FullDateStatusBar.SERVICE_RUNNING, false));
    }

    @Test
    public void bootRestartsOnlyWhenBothFlagsAreSaved() throws Exception {
        // Round one: start-on-boot saved but no running flag, so nothing appears.
        prefs().edit().putBoolean(FullDateStatusBar.START_BOOT, true).commit();
        // The broadcast reaches the app's receivers when `deliverServiceCalls` idles the main
        // looper.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        host.deliverServiceCalls();
        assertEquals(0, notifications().getActiveNotifications().length);

        // Round two: running flag set but start-on-boot false, so still nothing.
        prefs().edit().putBoolean(FullDateStatusBar.START_BOOT, false).putBoolean(FullDateStatusBar.SERVICE_RUNNING, true).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        host.deliverServiceCalls();
        assertEquals(0, notifications().getActiveNotifications().length);

        // Round three: both flags set, so boot restores both icons and the midnight alarm.
        prefs().edit().putBoolean(FullDateStatusBar.START_BOOT, true).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        host.deliverServiceCalls();
        assertEquals(Arrays.asList("m0" + month, "d0" + day), icons());
        assertMidnightAlarm();
    }

    @Test
    public void midnightRestartsTheServiceAndRearmsTheAlarm() throws Exception {
        startedScreen();
        // Cleared so the icons checked after the alarm must have been posted by the alarm's
        // restart.
        notifications().cancelAll();
        ShadowAlarmManager.ScheduledAlarm midnight = alarms().peekNextScheduledAlarm();
        // Sends the alarm's `PendingIntent`, reaching `FullDateStatusBarChanged` as at midnight.
        alarms().fireAlarm(midnight);
        host.deliverServiceCalls();

        assertEquals(Arrays.asList("m0" + month, "d0" + day), icons());
        // The alarm was armed again for the following midnight, still as the only one.
        assertMidnightAlarm();

        // Android 12+ refuses a foreground service start from the background.
        notifications().cancelAll();
        // Wraps the application so only `startForegroundService` fails; every other call goes to
        // the real context.
        Context background = new ContextWrapper(app) {
            @Override
            public ComponentName startForegroundService(Intent service) {
                throw new ForegroundServiceStartNotAllowedException("app is in the background");
            }
        };
        // Calls the receiver directly so it gets the failing context; the checks below show the
        // icons and alarm still return after the exception.
        new FullDateStatusBarChanged().onReceive(background, new Intent(background, FullDateStatusBarChanged.class));
        host.deliverServiceCalls();

        assertEquals(Arrays.asList("m0" + month, "d0" + day), icons());
        assertMidnightAlarm();
    }

    @Test
    public void reopeningWhileRunningRestartsWithCurrentChoices() throws Exception {
        // Saved running and boot flags make the launch restart the display, with day colour 1
        // (icon d3) and month format 2 (icon mm0).
        prefs().edit().putBoolean(FullDateStatusBar.SERVICE_RUNNING, true).putBoolean(FullDateStatusBar.START_BOOT, true)
                .putInt(FullDateStatusBar.DAY_COLOUR, 1).putInt(FullDateStatusBar.MONTH_FORMAT, 2).commit();
        Activity activity = host.launch();

        assertEquals(Arrays.asList("mm0" + month, "d3" + day), icons());
        assertMidnightAlarm();
        // Start is disabled and Stop enabled, because the screen treats the service as running.
        assertFalse(enabled(activity, R.id.notifyStart));
        assertTrue(enabled(activity, R.id.notifyStop));
        assertTrue(((CheckBox) activity.findViewById(R.id.chkStartOnBoot)).isChecked());
    }

    @Test
    public void storeButtonsOpenStoreLinksOrWebLinksWithoutAStoreApp() throws Exception {
        // Until `checkActivities(true)`, every started activity is recorded even when nothing
        // resolves it, so the store links themselves are seen.
        Activity activity = host.launch();
        click(activity, R.id.btnPro);
        // The Pro button's store link must equal `PUBLISHER_SEARCH_GOOGLE_PRO`.
        assertEquals(Uri.parse(FullDateStatusBar.PUBLISHER_SEARCH_GOOGLE_PRO), shadowOf(app).getNextStartedActivity().getData());
        click(activity, R.id.btnOurApps);
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse(FullDateStatusBar.PUBLISHER_SEARCH_GOOGLE), view.getData());

        // From here, starting an intent that nothing resolves throws `ActivityNotFoundException`,
        // so each button falls back to its web link.
        shadowOf(app).checkActivities(true);
        for (String web : new String[] {FullDateStatusBar.PUBLISHER_SEARCH_GOOGLE_PRO_HTTP, FullDateStatusBar.PUBLISHER_SEARCH_GOOGLE_HTTP}) {
            // A browser entry registered for exactly these two web intents, so only the fallback
            // links resolve.
            ResolveInfo browser = new ResolveInfo();
            browser.activityInfo = new android.content.pm.ActivityInfo();
            browser.activityInfo.packageName = "browser";
            browser.activityInfo.name = "Browser";
            shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), browser);
        }
        click(activity, R.id.btnPro);
        // The store link had no handler, so the web link was opened instead.
        assertEquals(Uri.parse(FullDateStatusBar.PUBLISHER_SEARCH_GOOGLE_PRO_HTTP), shadowOf(app).getNextStartedActivity().getData());
        click(activity, R.id.btnOurApps);
        assertEquals(Uri.parse(FullDateStatusBar.PUBLISHER_SEARCH_GOOGLE_HTTP), shadowOf(app).getNextStartedActivity().getData());
    }
}
