/*
 * Runs one status check off the main thread. It first decides whether the user is billed or still
 * inside a one-hour trial, and downloads a short response from the given URL only in those cases.
 * On the main thread, onPostExecute takes one of two paths. For the trial-expired message, it
 * disables checking, clears the trial start and last status, cancels the repeating alarm and posts
 * a notice that opens the trial info screen. Otherwise it judges the connection up or down from
 * the response, stores the outcome in preferences, may post a silent status notification, and
 * sends two broadcasts.
 */
package app.billing;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import app.notification.NotificationBuilder;
import app.text.StringBuilderUtil;

import com.ixtefen.pna.AppBroadcastReceiver;
import com.ixtefen.pna.MainActivity;
import com.ixtefen.pna.R;
import com.ixtefen.pna.TrialInfoActivity;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.util.Date;

public class StatusCheckTask extends AsyncTask<String, Void, String> {

    /**
     * Preference-backed state, read in doInBackground and written in onPostExecute.
     */
    public PrefsStore state;
    public Context context;

    public StatusCheckTask(Context context)
    {
        state = new PrefsStore(context);
        this.context = context;
    }

    /**
     * Returns up to the first 500 characters of the response, read until the buffer is full or the
     * stream ends.
     */
    public final String fetchUrl(String urlString) throws IOException {

        InputStream is = null;
        HttpURLConnection conn = null;

        try
        {
            URL url = new URL(urlString);
            conn = (HttpURLConnection) url.openConnection();
            // A read stalling over 10 s or a connect taking over 15 s throws, and the catch below
            // turns that into "Failed".
            conn.setReadTimeout(10000 /* milliseconds */);
            conn.setConnectTimeout(15000 /* milliseconds */);
            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            // Starts the query
            conn.connect();
            Log.d("Download Result", (conn.getResponseCode()) + "");
            is = conn.getInputStream();

            // Only the first 500 characters are kept; onPostExecute only searches this text for a
            // substring.
            int resultLength = 500;

            Reader reader = new InputStreamReader(is, "UTF-8");
            char[] buffer = new char[resultLength];
            int count = 0, read;
            // A read may return fewer characters than asked for, so the loop keeps filling from
            // offset count until 500 are held or read returns -1; e.g. a 1200-character body
            // yields its first 500, a 120-character body all 120.
            while (count < resultLength && (read = reader.read(buffer, count, resultLength - count)) != -1)
                count += read;
            return new String(buffer, 0, count);

        }
        catch(Exception ex)
        {
            // Any exception in the body, including one thrown by getInputStream, ends here as
            // "Failed", which onPostExecute reports as the connection being down.
            if(ex.getMessage() != null)
                Log.e(context.getString(R.string.msgDownloadErrorTitle),ex.getMessage());
            return "Failed";
        }
        finally {
            // Runs on success and failure alike; close() can still throw an IOException out of
            // this method.
            if (is != null) {
                is.close();
            }
            if (conn != null)
                conn.disconnect();
        }
    }



    @Override
    public String doInBackground(String... urls) {

        boolean isBilled = state.isBilled();
        boolean isTrialActive = false;
        String result = "";

        // A missing key yields 5, an instant near the epoch, so the elapsed time is far over one
        // hour and the trial counts as expired.
        long trialStartTime = state.preferences.getLong(state.context.getString(R.string.trialStartTime), 5L);
        state.trialStartTime = trialStartTime;

        if(!isBilled) {
            // A start time of 0, stored when a trial ends, leaves isTrialActive false, so the
            // result becomes the trial-expired message.
            if(trialStartTime != 0L)
            {
                Date trialStartDate = new Date(trialStartTime);
                Date currentDate = new Date();
                long diffInMillisec = currentDate.getTime() - trialStartDate.getTime();
                // Integer division truncates: 30 minutes is 1800000 ms, giving 1800 s and 0 hours,
                // so the trial is active; 90 minutes gives 1 hour, so it is not.
                long hours = (diffInMillisec / 1000) / 3600;
                //Trial is set to 1 hour
                if (hours >= 0 && hours < 1) {
                    isTrialActive = true;
                } else {
                    isTrialActive = false;
                }
            }

        }


        if(isBilled || isTrialActive) {

            try
            {
                // fetchUrl already turns errors in its body into "Failed", so this catch only sees
                // an IOException raised while closing the stream.
                result = fetchUrl(urls[0]);
            }
            catch(IOException ex)
            {
                Log.e(context.getString(R.string.msgDownloadErrorTitle),context.getString(R.string.msgDownloadErrorInfo));
                result = context.getString(R.string.msgDownloadErrorInfo);
            }
        }
        else
        {
            result = context.getString(R.string.msgTrialExpired);
        }


        return result;
    }

    @Override
    public void onPostExecute(String result)
    {
        if(context.getString(R.string.msgTrialExpired).equals(result)) {
            // Trial expired: stop the alarm and notify the user

            state.setEnabled(false);
            // Once the start time is 0, later checks treat the trial as over without measuring
            // elapsed time.
            state.setTrialStartTime(0L);
            state.setLastStatus("");

            Context mContext = context;

            //Cancel Alarm

            Context context = mContext;
            Intent alarmIntent = new Intent(context, AppBroadcastReceiver.class);
            // Built like the one in AlarmScheduler, with the same receiver and request code 0, so
            // cancel() removes that scheduled alarm.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

            if (am != null) {
                am.cancel(pendingIntent);
                Log.d("Alarm cancelled", "");
            }
            NotificationManager mNotifyMgr = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            // Clears any status notification under the shared id before the expiry notice is
            // posted with that same id.
            mNotifyMgr.cancel(987123456);
            mNotifyMgr.cancelAll();


            Intent resultIntent = new Intent(mContext, MainActivity.class).putExtra("activity", TrialInfoActivity.class.getName());


            PendingIntent resultPendingIntent =
                    PendingIntent.getActivity(
                            mContext,
                            0,
                            resultIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT
                    );

            String CHANNEL_ID = "STATUS_NOTIFICATION_CHANNEL";

            NotificationBuilder builder = new NotificationBuilder(mContext, CHANNEL_ID);
            builder.contentIntent = resultPendingIntent;
            builder.notification.icon = R.drawable.ic_notification_trial;
            builder.setContentTitle(mContext.getString(R.string.trialExpiredTitle));
            builder.setContentText(mContext.getString(R.string.trialExpiredText));


            builder.priority = Notification.PRIORITY_HIGH;

            // Auto-cancel dismisses the expiry notice once the user taps it.
            builder.notification.flags |= Notification.FLAG_AUTO_CANCEL;

            Notification notification = builder.build();

            NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

            notificationManager.notify(987123456, notification);

            Log.d("Free Trial Stopped", String.valueOf(new Date()));

        }
        else {

            String title = "";
            String details = "";
            boolean isUp = false;
            int state_icon = 0;

            boolean isStatusShown = state.isStatusShown = state.preferences.getBoolean(state.context.getString(R.string.preference_isStatusShown), false);

            boolean isNotificationEnabled = state.isNotificationEnabled();

            //Try to read the reply from server
            if (result.toLowerCase(context.getResources().getConfiguration().locale).contains("png"))
            {
                isUp = true;
                state_icon = R.drawable.ic_notification_up;
                title = context.getString(R.string.msgInternetUp);
                details = StringBuilderUtil.newBuilder(DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date())).append(context.getString(R.string.msgNoIssuesDetected)).toString();
            }
            else
            {
                state_icon = R.drawable.ic_notification_down;
                title = context.getString(R.string.msgInternetDown);
                details = StringBuilderUtil.newBuilder(DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date())).append(context.getString(R.string.msgIssueDetected)).toString();
            }

            // commit() writes synchronously, so anything reading these preferences next sees the
            // new outcome.
            state.editor = state.preferences.edit();
            state.lastStatusSuccessful = isUp;
            state.editor.putBoolean(state.context.getString(R.string.last_status_isSuccessful), isUp);
            state.editor.commit();


            state.setLastStatus(details);

            // A notification is posted only when both the status display and notifications are
            // enabled; the stored status above is updated either way.
            if(isStatusShown && isNotificationEnabled) {

                Intent resultIntent = new Intent(context, MainActivity.class);


                PendingIntent resultPendingIntent =
                        PendingIntent.getActivity(
                                context,
                                0,
                                resultIntent,
                                PendingIntent.FLAG_UPDATE_CURRENT
                        );

                String CHANNEL_ID = "STATUS_NOTIFICATION_CHANNEL";

                NotificationBuilder builder = new NotificationBuilder(context, CHANNEL_ID);
                builder.contentIntent = resultPendingIntent;
                builder.notification.icon = state_icon;
                builder.setContentTitle(title);
                builder.setContentText(details);

                // Silent notification
                Notification silentNotification = builder.notification;

                // Alongside clearing the sound, the stream type and, on Lollipop and later, the
                // audio attributes are set on the notification before build().
                silentNotification.sound = null;
                silentNotification.audioStreamType = Notification.STREAM_DEFAULT;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    silentNotification.audioAttributes = new AudioAttributes.Builder()
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION).build();
                }

                builder.notification.vibrate = null;

                Notification notification = builder.build();

                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                // Uses the same id as the expiry notice, so each status update replaces the
                // previous notification rather than adding another.
                notificationManager.notify(987123456, notification);

                Log.d(title, details);
            }

            String timeTxt = String.valueOf(new Date());

            Log.d("Download complete", timeTxt);

            // These two broadcasts go out after every completed check that is not a trial expiry,
            // whether the connection was judged up or down.
            context.sendBroadcast(new Intent("com.google.android.intent.action.GTALK_HEARTBEAT"));
            context.sendBroadcast(new Intent("com.google.android.intent.action.MCS_HEARTBEAT"));

            Log.d("Heartbeat sent", timeTxt);
        }

    }


}
