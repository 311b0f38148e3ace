/*
 * Drives the main screen under Robolectric and checks its buttons, the monitoring alarm and the
 * billing flows. Payment is simulated through the billing helper's static set of paid product
 * names. A purchase succeeds only for names in the set, and consuming removes a name, so each test
 * adds names before the click it means to pay for. Results of started activities are handed back
 * by hand with receiveResult.
 */
package com.ixtefen.pna;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Spinner;

import app.billing.PrefsStore;
import app.billing.iab.IabHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @After
    public void clearPayments() {
        // The set is static and outlives one test, so a payment left in it would make later tests
        // see a paid user.
        IabHelper.PAID_BY_TEST.clear();
    }

    static MainActivity launch() {
        // setup() takes the activity through create, start and resume to visible.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(activity).clearNextStartedActivities(); // the battery optimisation prompt
        return activity;
    }

    static List<ScheduledAlarm> alarms(Context context) {
        // Lists the alarms scheduled so far, read from the alarm service's shadow.
        return shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    static int startIcon(MainActivity activity) {
        // Returns the resource id the start button's drawable was created from, to tell play from
        // pause.
        return shadowOf(activity.startButton.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void launchForUnpaidUserShowsUpgradeAndPlay() {
        MainActivity activity = launch();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnUpgrade).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.btnDonate).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.statusContainer).getVisibility());
        assertEquals(android.R.drawable.ic_media_play, startIcon(activity));
    }

    @Test
    public void startButtonSwitchesMonitoringOnAndOff() {
        MainActivity activity = launch();
        long before = System.currentTimeMillis();

        activity.findViewById(R.id.btnStartApplication).performClick();

        PrefsStore store = new PrefsStore(activity);
        assertTrue(store.isActive());
        List<ScheduledAlarm> alarms = alarms(activity);
        assertEquals(1, alarms.size());
        // The default interval of 5 minutes gives 5 × 60 × 1000 = 300000 ms.
        assertEquals(5 * 60 * 1000, alarms.get(0).getIntervalMs());
        assertEquals(AppBroadcastReceiver.class.getName(),
                shadowOf(alarms.get(0).operation).getSavedIntent().getComponent().getClassName());
        // The trial start is the click time in epoch milliseconds, so it can't be below the time
        // read before the click.
        assertTrue(store.preferences.getLong(activity.getString(R.string.trialStartTime), 0) >= before);
        assertEquals(android.R.drawable.ic_media_pause, startIcon(activity));

        activity.findViewById(R.id.btnStartApplication).performClick();

        assertFalse(store.isActive());
        // Stopping cancels the repeating alarm as well as clearing the flag.
        assertTrue(alarms(activity).isEmpty());
        assertEquals(android.R.drawable.ic_media_play, startIcon(activity));
    }

    @Test
    public void moreInfoOpensMoreInfoActivity() {
        MainActivity activity = launch();

        activity.findViewById(R.id.btnMoreInfo).performClick();

        assertEquals(MoreInfoActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void upgradeStaysUnpaidUnlessPaid() {
        MainActivity activity = launch();

        // With no paid products the purchase fails, so the flag and the upgrade button stay as
        // they were.
        activity.findViewById(R.id.btnUpgrade).performClick();
        assertFalse(activity.statusStore.isPremium());
        assertEquals(View.VISIBLE, activity.upgradeButton.getVisibility());

        IabHelper.PAID_BY_TEST.add("full_version_upgrade");
        activity.findViewById(R.id.btnUpgrade).performClick();
        assertTrue(activity.statusStore.isPremium());
        assertEquals(View.GONE, activity.upgradeButton.getVisibility());
        assertEquals(View.VISIBLE, activity.donateButton.getVisibility());
    }

    @Test
    public void returnFromPurchaseFlowRereadsInventory() {
        MainActivity activity = launch();
        IabHelper.PAID_BY_TEST.add("full_version_upgrade");

        // Sends the result straight to the activity with this request code and no data; afterwards
        // the premium flag is expected to follow the paid set.
        activity.onActivityResult(982345345, Activity.RESULT_OK, null);

        assertTrue(activity.statusStore.isPremium());
    }

    @Test
    public void chosenDonationIsPurchasedAndConsumed() {
        // Paid before launch, so the donate button is visible to click.
        IabHelper.PAID_BY_TEST.add("full_version_upgrade");
        MainActivity activity = launch();
        activity.findViewById(R.id.btnDonate).performClick();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();

        DonateActivity donate = Robolectric.buildActivity(DonateActivity.class, started.intent).setup().get();
        ((Spinner) donate.findViewById(R.id.donationSpinner)).setSelection(1);
        // The name at index 1 matches spinner position 1; adding it makes its purchase succeed.
        String donation = donate.donationNames[1];
        IabHelper.PAID_BY_TEST.add(donation);
        donate.findViewById(R.id.btnDonate).performClick();
        assertTrue(donate.isFinishing());

        // Delivers the donate screen's result to the main screen, which is expected to consume the
        // donation and so drop it from the paid set.
        shadowOf(activity).receiveResult(started.intent, shadowOf(donate).getResultCode(), shadowOf(donate).getResultIntent());

        assertFalse(IabHelper.PAID_BY_TEST.contains(donation));
    }

    @Test
    public void settingsUpgradeReturnsToMainForThePurchase() {
        MainActivity activity = launch();
        activity.findViewById(R.id.btnSettings).performClick();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, started.intent).setup().get();
        IabHelper.PAID_BY_TEST.add("full_version_upgrade");
        settings.findViewById(R.id.btnUpgrade).performClick();
        // The settings screen finishes instead of buying; its result carries the request back to
        // the main screen.
        assertTrue(settings.isFinishing());

        shadowOf(activity).receiveResult(started.intent, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());

        // The purchase runs in the main screen after the result arrives.
        assertTrue(activity.statusStore.isPremium());
    }
}
