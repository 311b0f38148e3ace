/*
 * Schedules and cancels a repeating broadcast to AppBroadcastReceiver, with the interval taken
 * from preferences in minutes. RegisterAlarm also stamps the current time as the trial start.
 * UnregisterAlarm first removes the status notification, then cancels the alarm.
 */
package com.ixtefen.pna;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import app.billing.AppPreferences;

import java.util.Date;

/*
 * Alarm manager class, register/cancel the repeating alarm for AppBroadcastReceiver
 */

public class AppAlarmManager {

	/**
	 * Same value DownloadWebpageTask posts its notifications under, so cancelling it here removes
	 * whatever status or trial notice is showing.
	 */
	private int notificationId = 987123456; 
	private AlarmManager aManager;
	private Context context;
	
	public AppAlarmManager(Context context){

		this.context = context;
		aManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	}
	
	public void RegisterAlarm(){
		
		Intent intent = new Intent(context, AppBroadcastReceiver.class);
		// Intent target, request code 0 and flags must match those in UnregisterAlarm, otherwise
		// the PendingIntent built there would not match this alarm and cancel would leave it
		// running.
		PendingIntent sender = PendingIntent.getBroadcast(context,0,intent,PendingIntent.FLAG_UPDATE_CURRENT);

		Date date = new Date();
		
		AppPreferences prefs = new AppPreferences(context); 
		// Falls back to 5 minutes when the preference is unset, giving 5 * 60 * 1000 = 300000 ms
		// between runs.
		int interval = prefs.getInt(context.getString(R.string.preference_intervalValue), 5);
		int repeatMSTime = interval * 60 * 1000; //interval in minutes
		
		if(aManager != null){
			
			// Registering the alarm starts the trial period
			SharedPreferences.Editor prefEditor = prefs.edit();
			
			// Overwritten on every call, so each registration restarts the trial clock.
			prefEditor.putLong(context.getString(R.string.trialStartTime), date.getTime());
			prefEditor.commit();
		
			// A trigger time of 0 on the elapsed-realtime clock is already past, so the first
			// broadcast fires at once and then every repeatMSTime milliseconds.
			aManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, 0, repeatMSTime, sender);
			
			Log.d("Alarm schedued", "Alarm will repeat once every '" + interval + "' minute(s).");
		}
	}
	public void UnregisterAlarm(){
		
		//cancel notification
		NotificationManager mNotificationManager =
	    	    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		    	mNotificationManager.cancel(notificationId);
		
		
		Intent intent = new Intent(context, AppBroadcastReceiver.class);
		PendingIntent sender = PendingIntent.getBroadcast(context,0,intent,PendingIntent.FLAG_UPDATE_CURRENT);
		
		if(aManager != null){
		
			aManager.cancel(sender);
			
			Log.d("Alarm cancelled", "");
		}	
	}
}
