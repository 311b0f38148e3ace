/*
 * Schedules and cancels a repeating wake-up alarm that broadcasts to AppBroadcastReceiver at a
 * user-set interval in minutes. schedule() also records the current wall-clock time as the trial
 * start, which StatusCheckTask reads to decide whether the trial is still running. Both methods
 * build an identical PendingIntent, so cancel() matches the alarm that schedule() set.
 */
package app.billing;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.ixtefen.pna.AppBroadcastReceiver;
import com.ixtefen.pna.R;

import java.util.Date;

public class AlarmScheduler {

    public Context context;
    public AlarmManager alarmManager;

    public AlarmScheduler(Context context)
    {
        this.context = context;
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    public void schedule()
    {
        Intent alarmIntent = new Intent(context, AppBroadcastReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);


        Date date = new Date();
        long time = date.getTime();

        AppPreferences prefs = new AppPreferences(context);
        prefs.edit();

        int repetitionMinutes = prefs.getInt(context.getString(R.string.preference_intervalValue),5);
        // Converts minutes to milliseconds, e.g. the default 5 becomes 5 * 60 * 1000 = 300000.
        int repetitionMs = (repetitionMinutes * 60 * 1000); //minutes to milliseconds

        if (alarmManager != null) {

            final SharedPreferences.Editor editor = prefs.edit();
            // Each call resets the trial start to now, so scheduling again restarts the one-hour
            // window checked in StatusCheckTask.
            editor.putLong(context.getString(R.string.trialStartTime), time);
            editor.commit();

            // A trigger time of 0 on the elapsed-realtime clock is already past, so the first
            // broadcast fires at once and then repeats every repetitionMs.
            alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, 0, repetitionMs, pendingIntent);

            Log.d("Alarm scheduled", "Alarm will repeat once every '"+repetitionMinutes + "' minute(s).");

        }

    }

    public void cancel()
    {
        Intent alarmIntent = new Intent(context, AppBroadcastReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        if (alarmManager != null) {
            alarmManager.cancel(pendingIntent);
            Log.d("Alarm cancelled", "");
        }
        NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Removes the status notification by the id StatusCheckTask posts under, then clears any
        // others.
        mNotifyMgr.cancel(987123456);
        mNotifyMgr.cancelAll();

    }

}
