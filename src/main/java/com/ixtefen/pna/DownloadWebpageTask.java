/*
 * Runs one connectivity check off the main thread and reports it as a notification. doInBackground
 * checks the free trial first and only downloads the first URL when the trial is still valid.
 * onPostExecute either ends the trial or updates the status notification and sends two heartbeat
 * broadcasts. The expired case is recognised by comparing the result with the trial-expired
 * message string. Both notifications share one id with AppAlarmManager, so each replaces the last.
 */
package com.ixtefen.pna;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.util.Date;

public class DownloadWebpageTask extends AsyncTask<String, Void, String> 
{
	public Context context;
	/**
	 * Compared against whole elapsed hours in IsTrialTimeExpired.
	 */
	private int TRIAL_HOURS = 2;
	private int notificationId = 987123456; 
	
	public DownloadWebpageTask(Context context){
		this.context = context;
	}
	
    @Override
    protected String doInBackground(String... urls) 
    {
    	String result = "";

		// Checked before any network access, so an expired trial never downloads anything.
		if (IsTrialTimeExpired()){
			
			result = context.getString(R.string.msgTrialExpired);
		}
		else
		{
			// urls comes from the execute() call: urls[0] is the url.
		    try 
		    {
	        	// Only the first URL is used.
	        	result = downloadUrl(urls[0]);
		    } 
		    catch (IOException e) 
		    {
	            // downloadUrl turns its own failures into "Failed", so an IOException reaching
	            // here comes from closing the stream in its finally block.
	            Log.e(context.getString(R.string.msgDownloadErrorTitle), context.getString(R.string.msgDownloadErrorInfo));
	            result = context.getString(R.string.msgDownloadErrorInfo);
		    }
		}
		
		return result;
    }
    // onPostExecute displays the results of the AsyncTask.
    @Override
    protected void onPostExecute(String result) 
    {
    	if(context.getString(R.string.msgTrialExpired).equals(result)){
    		
    		EndFreeTrial();
    	}
    	else{
    		
    		// Every non-expired result goes here, including "Failed" and the error message text.
    		UpdateNotification(result);
    		
    		String dateString = String.valueOf(new Date());
    		Log.d("Download complete", dateString);
    		
    		//send Google TALK heartbeat
    		Intent intent = new Intent("com.google.android.intent.action.GTALK_HEARTBEAT");
    		context.sendBroadcast(intent);
    		//send Google MCS heartbeat
    		Intent intent2 = new Intent("com.google.android.intent.action.MCS_HEARTBEAT");
    		context.sendBroadcast(intent2);
    		
    	    Log.d("Heartbeat sent", dateString);
    	}
    }
    
    
    // Given a URL, establishes an HttpUrlConnection and retrieves
    // the webpage content as a InputStream, which it returns as
    // a string.
    private String downloadUrl(String myurl) throws IOException 
    {
        InputStream is = null;
        HttpURLConnection conn = null;
        // Only read the first 500 characters of the retrieved
        // webpage content.
        int len = 500;
            
        try 
        {
            URL url = new URL(myurl);
            conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(10000 /* milliseconds */);
            conn.setConnectTimeout(15000 /* milliseconds */);
            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            
            // Starts the query
            conn.connect();
            // The code is only logged; for error statuses getInputStream throws, which the catch
            // below turns into "Failed".
            int response = conn.getResponseCode();
            Log.d("Download Result", response + "");
            is = conn.getInputStream();

            // Convert the InputStream into a string
            String contentAsString = readIt(is, len);
            
            return contentAsString;
        
        // Makes sure that the InputStream is closed and the connection
        // released after the app is finished using it.
        } 
        catch (Exception e)
        {
        	if(e != null && e.getMessage() != null)
        		Log.e(context.getString(R.string.msgDownloadErrorTitle), e.getMessage());
        	
        	// The finally block still runs after this return, closing the stream and
        	// disconnecting.
        	return "Failed";
        }
        finally 
        {
            if (is != null) 
            {
                is.close();
            } 
            if (conn != null)
                conn.disconnect();
        }
    }

	// Reads an InputStream and converts it to a String.
    public String readIt(InputStream stream, int len) throws IOException, UnsupportedEncodingException 
    {
        Reader reader = null;
        // Decoded as UTF-8, so len limits characters, not bytes.
        reader = new InputStreamReader(stream, "UTF-8");        
        // One read() may fill only part of the buffer, so read until len characters or the end.
        char[] buffer = new char[len];
        int count = 0, read;
        // For example, reads of 300 and then 200 characters stop at count 500; a stream ending
        // after 120 characters returns those 120.
        while (count < len && (read = reader.read(buffer, count, len - count)) != -1)
            count += read;
        return new String(buffer, 0, count);
    }
    
    private void UpdateNotification(String result){
    	
    	SharedPreferences prefs = new SecurePreferences(context); 
    	// Defaults to false, so nothing is posted until broadcasting is switched on.
    	boolean isBroadcastingEnabled = prefs.getBoolean(context.getString(R.string.preference_isBroadcastEnabled), false);
    	if(isBroadcastingEnabled){
    	    
    	    NotificationManager mNotificationManager =
    	    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	    	String title = "";
	    	String text = "";
	    	NotificationCompat.Builder mNotifyBuilder;
	    	// Short-form time of this check, used as the prefix of the notification text.
	    	String connectionCheckTime = DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date());
	
	    	// A downloaded page mentioning "png" means the connection is up
	    	if(result.toLowerCase(context.getResources().getConfiguration().locale).contains("png")){
	        	mNotifyBuilder = new NotificationCompat.Builder(context)
	            .setSmallIcon(R.drawable.ic_notification_up);
	        	
	    		title = context.getString(R.string.msgInternetUp);
	    		text = connectionCheckTime + context.getString(R.string.msgNoIssuesDetected);
	    	}
	    	else{
	        	mNotifyBuilder = new NotificationCompat.Builder(context)
	            .setSmallIcon(R.drawable.ic_notification_down);
	        	
	    		title = context.getString(R.string.msgInternetDown);
	    		text = connectionCheckTime + context.getString(R.string.msgIssueDetected);
	    	}
	    	
	    	// Creates an explicit intent for an Activity in this app.
	    	Intent notificationIntent = new Intent(context, MainActivity.class);
	    	
	    	// Creates the PendingIntent
	    	PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,notificationIntent,PendingIntent.FLAG_UPDATE_CURRENT);
	    	
	    	Notification notification = mNotifyBuilder
	        	    .setContentIntent(pendingIntent)
	        	    .setContentTitle(title)
	        	    .setContentText(text).build();
	
	    	// Reusing the fixed id replaces the previous status notification instead of adding
	    	// another.
	    	mNotificationManager.notify(notificationId, notification);
    	}
    }
    
    private boolean IsTrialTimeExpired(){
    	
    	SharedPreferences prefs = new SecurePreferences(context); 
    	boolean isPremium = prefs.getBoolean(context.getString(R.string.preference_isPremium), false);
    	long trialStartTimeStamp = prefs.getLong(context.getString(R.string.trialStartTime), 0);
    	
    	boolean result = false;
    	
    	// Premium users never expire.
    	if(isPremium) 
    		return false;
    	else{

    		// Zero means no start time was recorded, or EndFreeTrial cleared it, and counts as
    		// expired.
    		if(trialStartTimeStamp == 0)
    			return true;
    		else{
    			Date trialStartDate = new Date(trialStartTimeStamp);
    			Date endTrialDate = new Date();
    			
    			long diff = endTrialDate.getTime() - trialStartDate.getTime();
    			// Integer division truncates: 119 minutes gives 7140000 / 3600000 = 1 hour (still
    			// in trial), 120 minutes gives 2 (expired). A clock set back only 30 minutes gives
    			// 0, so diffHours goes below zero only when the start time is a full hour or more
    			// ahead.
    			long diffHours = diff / (60 * 60 * 1000);
    			
    			result= (diffHours < 0 || diffHours >= TRIAL_HOURS);//Verify if trial time has elapsed
    		}
    	}
    	
    	return result;
    }
    
    private void EndFreeTrial(){
    	
    	SharedPreferences prefs = new SecurePreferences(context); 
    	SharedPreferences.Editor prefEditor = prefs.edit();
    	// Turning broadcasting off stops UpdateNotification from posting, and zeroing the start
    	// time makes every later check return expired, so each later run comes back here.
    	prefEditor.putBoolean(context.getString(R.string.preference_isBroadcastEnabled), false);
    	prefEditor.putLong(context.getString(R.string.trialStartTime), 0);
    	prefEditor.commit();

    	NotificationManager mNotificationManager =
		    	(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    	// Builds the notification and issues it.
    	NotificationCompat.Builder mNotifyBuilder = new NotificationCompat.Builder(context)
        .setSmallIcon(R.drawable.ic_notification_trial);
    	
    	// Creates an explicit intent for an Activity in this app.
    	Intent resultIntent = new Intent(context, MainActivity.class);
    	// Carries TrialInfoActivity's class name under the "activity" extra of the MainActivity
    	// intent.
    	resultIntent.putExtra("activity", TrialInfoActivity.class.getName());
    	// Creates the PendingIntent
    	PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

    	Notification notification = mNotifyBuilder
        	    .setContentIntent(pendingIntent)
        	    .setContentTitle(context.getString(R.string.trialExpiredTitle))
        	    .setContentText(context.getString(R.string.trialExpiredText)).build();	
    	
    	// Shares the status notification's id, so the trial notice takes its place.
    	mNotificationManager.notify(notificationId, notification);
    	
    	Log.d("Free Trial Stopped", String.valueOf(new Date()));
    }
}
