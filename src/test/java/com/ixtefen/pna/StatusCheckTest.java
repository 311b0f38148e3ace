/*
 * Runs the periodic status check end to end: the start button schedules the alarm and tick() fires
 * it. The test then reads the stored status, the status banner, the posted notification and the
 * started activities. A local HTTP server acts as the JVM proxy so the check reaches a host, and
 * stopping it makes the check fail. The trial rules are tested by moving the stored trial start
 * back in time.
 */
package com.ixtefen.pna;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import app.billing.PrefsStore;
import app.statushost.StatusHostServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static com.ixtefen.pna.MainActivityTest.alarms;
import static com.ixtefen.pna.MainActivityTest.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StatusCheckTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Built on the application context, it reads and writes the same preference file as the app.
     */
    private final PrefsStore store = new PrefsStore(context);
    private StatusHostServer statusHost;

    @Before
    public void startStatusHost() throws Exception {
        statusHost = new StatusHostServer();
        // Points the JVM's plain HTTP requests at the local server, which serves a 1x1 PNG.
        statusHost.useAsProxy();
        // The check runs where the tick arrives, so the test can wait for its result on the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void stopStatusHost() {
        statusHost.stop();
    }

    // Monitoring switched on from the main screen, as a user does.
    private MainActivity startMonitoring() {
        MainActivity activity = launch();
        activity.findViewById(R.id.btnStartApplication).performClick();
        return activity;
    }

    // Sends the alarm's PendingIntent, as the system does on each tick.
    private void tick() throws Exception {
        // Index 0 is the single alarm the start button schedules; idle() then runs the callbacks
        // posted to the main thread.
        alarms(context).get(0).operation.send();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Notification posted() {
        // The check posts its notification under this id; null means nothing is posted.
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(987123456);
    }

    // Class names of the activities started, leaving out the battery optimisation prompt, which names none.
    private static List<String> startedActivities(MainActivity activity) {
        List<String> names = new ArrayList<>();
        // Each call removes one intent, so the queue is empty afterwards.
        for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (started.getComponent() != null) names.add(started.getComponent().getClassName());
        }
        return names;
    }

    private void setTrialStart(long minutesAgo) {
        // Minutes become milliseconds, e.g. 61 minutes ago is 3660000 ms before now.
        store.setTrialStartTime(System.currentTimeMillis() - minutesAgo * 60 * 1000);
    }

    @Test
    public void reachableHostReportsUp() throws Exception {
        store.setStatusShown(true);
        MainActivity activity = startMonitoring();

        tick();

        assertTrue(store.isLastStatusSuccessful());
        assertTrue(store.getLastStatusMessage().endsWith(context.getString(R.string.msgNoIssuesDetected)));
        // Advances the main looper's clock by ten seconds so posts delayed up to that long run
        // before the banner is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.statusContainer).getVisibility());
        assertEquals(store.getLastStatusMessage(), ((TextView) activity.findViewById(R.id.lblStatusText)).getText().toString());
        TextView icon = activity.findViewById(R.id.lblStatusIcon);
        assertEquals(context.getString(R.string.fa_icon_arrow_circle_up), icon.getText().toString());
        // Up shows the up-arrow glyph in the success colour, and the notification uses the up icon
        // and title.
        assertEquals(context.getColor(R.color.success), icon.getCurrentTextColor());
        assertEquals(R.drawable.ic_notification_up, posted().icon);
        assertEquals(context.getString(R.string.msgInternetUp), posted().extras.getString(Notification.EXTRA_TITLE));
        List<String> broadcasts = new ArrayList<>();
        // Collects the actions of every broadcast the application sent; the check is expected to
        // send both heartbeat actions.
        for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) broadcasts.add(sent.getAction());
        assertTrue(broadcasts.contains("com.google.android.intent.action.GTALK_HEARTBEAT"));
        assertTrue(broadcasts.contains("com.google.android.intent.action.MCS_HEARTBEAT"));
    }

    @Test
    public void unreachableHostReportsDownAndNotifiesOnlyWhenShown() throws Exception {
        // Stopped before the tick, so the request to the proxy fails and the check reports down.
        statusHost.stop();
        store.setStatusShown(true);
        MainActivity activity = startMonitoring();

        tick();

        assertFalse(store.isLastStatusSuccessful());
        assertTrue(store.getLastStatusMessage().endsWith(context.getString(R.string.msgIssueDetected)));
        // Refreshes the banner directly instead of waiting for the looper.
        activity.updateStatusView();
        assertEquals(context.getString(R.string.fa_icon_arrow_circle_down),
                ((TextView) activity.findViewById(R.id.lblStatusIcon)).getText().toString());
        assertEquals(R.drawable.ic_notification_down, posted().icon);

        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        // With the status option off, a failing check posts no notification.
        store.setStatusShown(false);
        tick();
        assertNull(posted());
    }

    @Test
    public void trialEndsAfterAnHour() throws Exception {
        startMonitoring();
        // 61 minutes is past the one-hour trial without the upgrade.
        setTrialStart(61);

        tick();

        assertFalse(store.isActive());
        // The default -1 tells a reset start time of 0 from an absent one.
        assertEquals(0L, store.preferences.getLong(context.getString(R.string.trialStartTime), -1));
        assertTrue(alarms(context).isEmpty());
        Notification expired = posted();
        assertEquals(R.drawable.ic_notification_trial, expired.icon);
        assertEquals(context.getString(R.string.trialExpiredTitle), expired.extras.getString(Notification.EXTRA_TITLE));

        // Opens the main screen with the notification's tap intent, which is expected to start the
        // trial-info screen.
        Intent opened = shadowOf(expired.contentIntent).getSavedIntent();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, opened).setup().get();
        assertTrue(startedActivities(main).contains(TrialInfoActivity.class.getName()));
    }

    @Test
    public void onlyExportedActivitiesAreOpenedFromTheExtra() {
        // Neither the settings class name nor an unknown one in the "activity" extra may start an
        // activity.
        for (String name : new String[]{SettingsActivity.class.getName(), "com.ixtefen.pna.Unknown"}) {
            Intent intent = new Intent(context, MainActivity.class).putExtra("activity", name);
            MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
            assertEquals(List.of(), startedActivities(main));
        }
    }

    @Test
    public void checkRunsWithinTheTrialOrWithTheUpgrade() throws Exception {
        startMonitoring();
        // 59 minutes is still within the hour, so the check runs and the flag stays set.
        setTrialStart(59);
        tick();
        assertTrue(store.isActive());
        assertTrue(store.isLastStatusSuccessful());

        store.setPremium(true);
        setTrialStart(24 * 60);
        // Clearing the message proves the next tick writes a new one: with the upgrade, a trial
        // started 24 hours (1440 minutes) ago no longer stops the check.
        store.setLastStatus("");
        tick();
        assertTrue(store.isActive());
        assertFalse(store.getLastStatusMessage().isEmpty());
    }

    @Test
    public void bootRestartsMonitoringOnlyWithTheUpgrade() {
        store.setStartOnBoot(true);
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        // Without the upgrade a boot broadcast schedules nothing, even with start on boot set.
        assertTrue(alarms(context).isEmpty());

        store.setPremium(true);
        store.setIntervalValue(10);
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(store.isActive());
        // With the upgrade the alarm uses the stored 10 minutes: 10 × 60 × 1000 = 600000 ms.
        assertEquals(10 * 60 * 1000, alarms(context).get(0).getIntervalMs());
        PendingIntent operation = alarms(context).get(0).operation;
        assertEquals(AppBroadcastReceiver.class.getName(), shadowOf(operation).getSavedIntent().getComponent().getClassName());
    }
}
