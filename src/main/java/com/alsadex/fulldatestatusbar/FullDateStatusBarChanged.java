package com.alsadex.fulldatestatusbar;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.Calendar;

public class FullDateStatusBarChanged extends BroadcastReceiver{
    private NotificationManager mNM;
	private SharedPreferences settings;
    int dayColour=FullDateStatusBar.WHITE_DAY;
    int monthColour=FullDateStatusBar.WHITE_MONTH;
    int monthFormat=FullDateStatusBar.MMM_MONTH;
    int dateFormat=FullDateStatusBar.DAY_MONTH;
    private PendingIntent pendingIntent;
    
	@Override
	public void onReceive(Context context, Intent intent) {
		//start service
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
		// On API 26 and later the midnight broadcast starts a foreground service, because
		// background service starts are restricted there. From API 31 a background app may be
		// refused that; the service already runs while the alarm is armed, so a plain start
		// still hands it the new date.
		Intent svcIntent = new Intent(context, FullDateStatusBarService.class);
		try {
			context.startForegroundService(svcIntent);
		} catch (IllegalStateException e) {
			context.startService(svcIntent);
		}} else {
		Intent svcIntent = new Intent(context, FullDateStatusBarService.class);
		context.startService(svcIntent);
		}

		// The alarm is one-shot, so each midnight broadcast must re-arm the next one after
		// starting the service.
		setAlarm(context);		
	}

	public void start(Context context, boolean pIsForeground) {
		//start service
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && pIsForeground == true) {
		Intent svcIntent = new Intent(context, FullDateStatusBarService.class);
		context.startForegroundService(svcIntent);} else {
			Intent svcIntent = new Intent(context, FullDateStatusBarService.class);
			context.startService(svcIntent);
		}
		
		setAlarm(context);		
	}
	
	
	public void stop(Context context) {
		//stop service
		Intent svcIntent = new Intent(context, FullDateStatusBarService.class);
		context.stopService(svcIntent);
		//cancel the alarm of the pending intent
		AlarmManager alarmManager =  (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		if (pendingIntent != null)
		{
			alarmManager.cancel(pendingIntent);
		}
		else
		{
			Intent sIntent = new Intent(context, FullDateStatusBarChanged.class);
			// Each call from the activity uses a new receiver instance, so this field is normally
			// null here. The rebuilt intent uses the same component, request code 0 and flags as
			// setAlarm, so it matches and cancels the scheduled alarm.
			pendingIntent = PendingIntent.getBroadcast(context, 0,sIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
			alarmManager.cancel(pendingIntent);
		}
		
	}	

	public void setAlarm(Context context) {
	// next midnight
	Calendar cal = Calendar.getInstance();
	
	// Calendar is lenient, so adding one to DAY_OF_YEAR rolls over the year end. For example,
	// 23:59 on 31 December becomes 1 January of the next year, and the lines below set it to
	// 00:00:00.000.
	cal.set (Calendar.DAY_OF_YEAR, cal.get(Calendar.DAY_OF_YEAR) +1);		
	cal.set (Calendar.HOUR_OF_DAY, 0);
	cal.set (Calendar.MINUTE, 0);
	cal.set (Calendar.SECOND, 0);
	cal.set (Calendar.MILLISECOND,0);
	
	Intent intent = new Intent(context, FullDateStatusBarChanged.class);
	pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
	AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	// Cancelling the matching intent first keeps a single pending midnight alarm, however often
	// start or onReceive run. RTC does not wake the device; the broadcast is delivered once it is
	// awake.
	manager.cancel(pendingIntent);
	// set the alarm to fire this receiver again
	manager.set(AlarmManager.RTC, cal.getTimeInMillis(), pendingIntent);
	}
}
