/*
 * On each broadcast it receives, starts a new StatusCheckTask with one fixed image URL as its only
 * argument.
 */
package com.ixtefen.pna;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.billing.StatusCheckTask;

public class AppBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        new StatusCheckTask(context).execute(new String[]{"http://www.status-host.example/images/1x1.png"});
    }
}
