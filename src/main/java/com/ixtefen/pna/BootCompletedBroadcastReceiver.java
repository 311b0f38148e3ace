/*
 * On device boot, turns on the repeating status check, but only when both the premium and
 * start-on-boot preferences are true. It then marks broadcasting as enabled, stores the current
 * time under the trial-start key and sets a repeating wakeup alarm. The alarm sends a broadcast to
 * AppBroadcastReceiver every stored interval of minutes, which defaults to five.
 */
package com.ixtefen.pna;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import app.billing.AppPreferences;

import java.util.Date;

public class BootCompletedBroadcastReceiver extends BroadcastReceiver {
    //Received when device is done booting up.
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("BootCompletedReceiver", "Intent received");
        // Any other action delivered to this receiver does nothing.
        if (intent.getAction().equals("android.intent.action.BOOT_COMPLETED")) {
            Log.d("BootCompletedReceiver", "Boot completed");

            AppPreferences prefs = new AppPreferences(context);
            SharedPreferences.Editor editor = prefs.edit();

            boolean isPremium =  prefs.getBoolean(context.getString(R.string.preference_isPremium), false);
            boolean isStartOnBootEnabled = prefs.getBoolean(context.getString(R.string.preference_isStartOnBoot), false);
            // Both flags default to false when unset, so a missing preference never schedules the
            // alarm.
            boolean startOnBoot = isPremium && isStartOnBootEnabled;

            //If the user has a premium account, trigger the registered BroadcastReceiver (based on setting):
            if (startOnBoot) {
                // Commit writes synchronously, so the flag is saved before the alarm is set.
                editor.putBoolean(context.getString(R.string.preference_isBroadcastEnabled), true);
                editor.commit();

                AlarmManager alarmManager;
                alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

                Intent checkInIntent = new Intent(context, AppBroadcastReceiver.class);
                // Request code 0 with FLAG_UPDATE_CURRENT gives one PendingIntent for this
                // receiver, so scheduling again replaces the earlier alarm.
                PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0, checkInIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                Date date = new Date();

                AppPreferences servicePrefs = new AppPreferences(context);
                SharedPreferences.Editor servicePrefsEditor = servicePrefs.edit();

                String preference_intervalValue = context.getString(R.string.preference_intervalValue);
                // The interval is in minutes and is 5 when never stored.
                int interval = servicePrefs.getInt(preference_intervalValue, 5);

                // Example: an interval of 5 gives 5 * 60 * 1000 = 300000 ms.
                int ms = interval * 60 * 1000;

                if (alarmManager != null) {
                    long now = date.getTime();
                    // The start time is saved only when an AlarmManager was obtained.
                    servicePrefsEditor.putLong(context.getString(R.string.trialStartTime), now);
                    //It currently repeats 'interval' minutes from the set application 'check-in' interval:
                    servicePrefsEditor.commit();
                    // Trigger time 0 on the elapsed-realtime clock is already past, so the first
                    // broadcast fires at once and then every ms milliseconds.
                    alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, 0, ms, alarmIntent);
                    Log.d("Alarm scheduled", "Alarm will repeat once every '" + interval + "' minute(s).");
                }

                Log.d("BootCompletedReceiver", "Alarm started");
            }
        }
    }
}
