/*
 * Shows today's date as small status-bar icons through one or two ongoing notifications.
 * onStartCommand loads preferences into fields. startDateDisplay then reads the colour and format
 * settings, resolves drawable ids for the day and month, and posts them. showNotification creates
 * the channel and makes the service a foreground service with the first notification;
 * showSecondNotification then posts the other one on that same channel, so the first must run
 * before the second. On destroy, stopForegroundService removes the foreground notification,
 * deletes the channel and cancels both notification ids.
 */
package com.alsadex.fulldatestatusbar;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class FullDateStatusBarService extends Service {
    /**
     * Base for both notification ids: the day notification uses this plus DAY_ID and the month one
     * this plus MONTH_ID, so the offsets 10 and 20 keep the two ids apart.
     */
    private static int DAY_NOTIFICATIONS_ID = R.layout.date_status_bar_notification;
    public static final int DAY_ID = 10;
    public static final int MONTH_ID = 20;
    /**
     * These four initial values are overwritten from preferences in startDateDisplay before any
     * icon is looked up.
     */
    int dayColour = FullDateStatusBar.WHITE_DAY;
    int monthColour = FullDateStatusBar.WHITE_MONTH;
    int monthFormat = FullDateStatusBar.MMM_MONTH;
    int dateFormat = FullDateStatusBar.DAY_MONTH;
    /**
     * Only applied below Android O; from O on, the channel importance governs instead.
     */
    boolean isMaxPriority = true;
    private SharedPreferences settings;
    private Context context;
    String NOTIFICATION_CHANNEL_ID = "fulldate_in_status_channel";
    /**
     * Assigned only by showSecondNotification, so a non-null value tells stopForegroundService
     * that a second notification may have been posted.
     */
    private NotificationManager mNM;

    @Override
    public IBinder onBind(Intent intent) {
        //Unused at the moment
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        context = getApplicationContext();
        // Preferences are re-read on every start command, so restarting the service applies
        // changed settings.
        settings = context.getSharedPreferences("com.alsadex.fulldatestatusbar", Context.MODE_PRIVATE);
        isMaxPriority  = settings.getBoolean("maxpriority", true);
        startDateDisplay(context);
        // START_STICKY asks the system to recreate the service after it is killed; the intent is
        // never read, so recreation with a null intent takes the same path.
        return START_STICKY;
    }


    private SharedPreferences getSharedPref()
    {
        return settings;
    }

    private void startDateDisplay(Context context) {

        dayColour = settings.getInt("intDayTextColour", FullDateStatusBar.WHITE_DAY);
        monthColour = settings.getInt("intMonthTextColour", FullDateStatusBar.WHITE_MONTH);
        monthFormat = settings.getInt("intMonthFormat", FullDateStatusBar.MM_MONTH);
        dateFormat = settings.getInt("intDateFormat", FullDateStatusBar.DAY_MONTH);

        Calendar c = Calendar.getInstance();
        int theMonth = c.get(Calendar.MONTH); //* January 0  February 1 etc*//
        int theDay = c.get(Calendar.DAY_OF_MONTH); //* Day of the month*//
        String statusBarTitle = statusTitleBuilder(context, c);
        String statusBarText = "";

        // NO_MONTH posts only the day notification, which becomes the foreground one; every other
        // month format posts two.
        if (monthFormat == FullDateStatusBar.NO_MONTH) {
            //* Just the day of the month shown in the status bar *//
            showNotification(context, getDayIconId(context, theDay), statusBarTitle,statusBarText,DAY_ID);
        } else { //*Show both day and month* //
            // When dateFormat is 1 the day icon is posted first as the foreground notification and
            // the month icon second; otherwise the order is swapped. Each icon keeps its own
            // DAY_ID or MONTH_ID offset whichever order is used.
            if (dateFormat ==1) {
                showNotification(context, getDayIconId(context, theDay), statusBarTitle,statusBarText,DAY_ID);
                showSecondNotification(context, getMonthIconId(context, theMonth), statusBarTitle,statusBarText,MONTH_ID);
            }
            else
            {
                showNotification(context, getMonthIconId(context, theMonth), statusBarTitle,statusBarText,MONTH_ID);
                showSecondNotification(context, getDayIconId(context, theDay), statusBarTitle,statusBarText,DAY_ID);
            }
        }

    }

    /**
     * Formats the calendar time in the FULL style of the device locale, so the title holds the
     * weekday, day, month and year in that locale's order.
     */
    private String statusTitleBuilder(Context context, Calendar c)
    {
        Locale locale = context.getResources().getConfiguration().locale;
        DateFormat theTitleDate = DateFormat.getDateInstance(DateFormat.FULL, locale);
        return  theTitleDate.format(c.getTime());
    }

    private String statusBuilder(Context context)
    {
        Locale locale = context.getResources().getConfiguration().locale;

        DateFormat theDate = DateFormat.getDateInstance(DateFormat.FULL, locale);
        theDate.setTimeZone(TimeZone.getDefault());

        return  "";
    }


    /**
     * Builds a drawable name from a colour prefix and the 1-based day, for example day 5 with
     * GREEN_DAY gives "d3_5". It resolves the name with getIdentifier, which returns 0 when no
     * such drawable exists. Unknown colours fall back to the white "d0_" set.
     */
    private int getDayIconId(Context context, int theDay)
    {
        int iconId = -1;
        switch (dayColour)
        {
            case FullDateStatusBar.WHITE_DAY:
                iconId =  context.getResources().getIdentifier("d0_" + theDay, "drawable", context.getPackageName());
                break;
            case FullDateStatusBar.GREEN_DAY:
                iconId =  context.getResources().getIdentifier("d3_" + theDay, "drawable", context.getPackageName());
                break;
            default:
                iconId =  context.getResources().getIdentifier("d0_" + theDay, "drawable", context.getPackageName());
                break;
        }
        return iconId;
    }

    /**
     * Chooses the "m" set for MM_MONTH or the "mm" set for MMM_MONTH, then colour prefix 0 or 3,
     * and appends the zero-based month, so March in MMM_MONTH white gives "mm0_2". If monthFormat
     * matches neither format, the result stays -1.
     */
    private int getMonthIconId(Context context, int theMonth)
    {
        int iconId = -1;
        if (monthFormat == FullDateStatusBar.MM_MONTH) {
            switch (monthColour) {
                case FullDateStatusBar.WHITE_MONTH:
                    iconId = context.getResources().getIdentifier("m0_" + theMonth, "drawable", context.getPackageName());
                    break;
                case FullDateStatusBar.GREEN_MONTH:
                    iconId = context.getResources().getIdentifier("m3_" + theMonth, "drawable", context.getPackageName());
                    break;
                default:
                    iconId = context.getResources().getIdentifier("m0_" + theMonth, "drawable", context.getPackageName());
                    break;
            }
        }
        else if  (monthFormat == FullDateStatusBar.MMM_MONTH) {
            switch (monthColour) {
                case FullDateStatusBar.WHITE_MONTH:
                    iconId = context.getResources().getIdentifier("mm0_" + theMonth, "drawable", context.getPackageName());
                    break;
                case FullDateStatusBar.GREEN_MONTH:
                    iconId = context.getResources().getIdentifier("mm3_" + theMonth, "drawable", context.getPackageName());
                    break;
                default:
                    iconId = context.getResources().getIdentifier("mm0_" + theMonth, "drawable", context.getPackageName());
                    break;
            }
        }
        return iconId;
    }

    private void showNotification(Context context, int theImageId, String contentTitle, String contentText, int notificationIdOffset) {

        final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists updates it rather than adding another, so
            // repeating this on each start is allowed; IMPORTANCE_LOW keeps it silent.
            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, NOTIFICATION_CHANNEL_ID, NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setDescription(NOTIFICATION_CHANNEL_ID);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID);

        builder.setContentTitle("")
                .setContentText("")
                .setSmallIcon(theImageId)
                .setLargeIcon(null);

        PendingIntent pendingIntent;
        // FLAG_IMMUTABLE is only available from API 23, so older releases pass FLAG_UPDATE_CURRENT
        // alone; tapping either notification opens the FullDateStatusBar activity.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            pendingIntent = PendingIntent.getActivity(context, 0,
                    new Intent(context, FullDateStatusBar.class),
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            pendingIntent = PendingIntent.getActivity(context, 0, new Intent(context, FullDateStatusBar.class), PendingIntent.FLAG_UPDATE_CURRENT);
        }

        builder.setContentIntent(pendingIntent);

        // The group key ends in "1" here and in "2" in showSecondNotification, so the two
        // notifications are not placed in one group.
        builder.setContentTitle(contentTitle)
                .setContentText(contentText)
                .setGroup(NOTIFICATION_CHANNEL_ID + "1");

        final int sdkInt = Build.VERSION.SDK_INT;
        // Priority is set only below O because the channel importance replaces it from O on;
        // JELLY_BEAN is the lowest level at which it is applied.
        if (sdkInt < Build.VERSION_CODES.O) {
            if (sdkInt >= Build.VERSION_CODES.JELLY_BEAN && isMaxPriority) {
                builder.setPriority(Notification.PRIORITY_MAX);
            } else if (sdkInt >= Build.VERSION_CODES.JELLY_BEAN) {
                builder.setPriority(Notification.PRIORITY_DEFAULT);
            }
        }

        // Ongoing stops the user from swiping the date icon away.
        builder.setOngoing(true);

        final Notification mNotification = builder.build();
        if (sdkInt >= Build.VERSION_CODES.LOLLIPOP) {
            // VISIBILITY_SECRET keeps the notification off a secure lock screen.
            mNotification.visibility = Notification.VISIBILITY_SECRET;
        }

        // Makes this a foreground service showing this notification; a later start command with
        // the same id replaces the notification instead of adding one.
        this.startForeground((notificationIdOffset + DAY_NOTIFICATIONS_ID), mNotification);
    }

    /**
     * Posts a plain ongoing notification with the given icon. It relies on the channel created by
     * showNotification, which runs first in both branches of startDateDisplay.
     */
    private void showSecondNotification(Context context, int theImageId, String contentTitle, String contentText, int notificationIdOffset) {
        //* Get an instance of the NotificationManager service
        mNM = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID);

        builder.setContentTitle("")
                .setContentText("")
                .setSmallIcon(theImageId)
                .setLargeIcon(null);
        builder.setGroup(NOTIFICATION_CHANNEL_ID + "2");

        PendingIntent pendingIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            pendingIntent = PendingIntent.getActivity(context, 0,
                    new Intent(context, FullDateStatusBar.class),
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            pendingIntent = PendingIntent.getActivity(context, 0, new Intent(context, FullDateStatusBar.class), PendingIntent.FLAG_UPDATE_CURRENT);
        }

        builder.setContentIntent(pendingIntent);

        builder.setContentTitle(contentTitle);
        builder.setContentText(contentText);

        final int sdkInt = Build.VERSION.SDK_INT;
        if (sdkInt < Build.VERSION_CODES.O) {
            if (sdkInt >= Build.VERSION_CODES.JELLY_BEAN && isMaxPriority) {
                builder.setPriority(Notification.PRIORITY_MAX);
            } else if (sdkInt >= Build.VERSION_CODES.JELLY_BEAN) {
                builder.setPriority(Notification.PRIORITY_DEFAULT);
            }
        }
        builder.setOngoing(true);
        Notification mNotification = builder.build();
        if (sdkInt >= Build.VERSION_CODES.LOLLIPOP) {
            mNotification.visibility = Notification.VISIBILITY_SECRET;
        }
        // Uses the same base-plus-offset id scheme, so a repeated start updates this notification
        // instead of stacking a new one.
        mNM.notify(notificationIdOffset + DAY_NOTIFICATIONS_ID, mNotification);
    }

    @Override
    public void onDestroy() {
        // Passing true makes stopForeground also remove the foreground notification.
        boolean removeAll = true;
        stopForegroundService(removeAll);
    }

    public void stopNotification(Context c) {
        NotificationManager mNM = (NotificationManager) getApplicationContext()
                .getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mNM.deleteNotificationChannel(NOTIFICATION_CHANNEL_ID + "2");
        }
        stopForeground(true);
    }

    public void stopForegroundService(boolean removeAll) {
        if (context == null)
        {
            context = getApplicationContext();
        }
        NotificationManager notificationManager = (NotificationManager) getApplicationContext()
                .getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.deleteNotificationChannel(NOTIFICATION_CHANNEL_ID);
        }
        stopForeground(removeAll);

        // Only cancel the second notification if it was ever shown
        if (context != null && mNM != null) {

            mNM = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Both ids are cancelled because dateFormat decides whether the day or the month was
            // the non-foreground notification.
            mNM.cancel(DAY_NOTIFICATIONS_ID + DAY_ID);
            mNM.cancel(DAY_NOTIFICATIONS_ID + MONTH_ID);
        }
    }

}
