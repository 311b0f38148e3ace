package com.ixtefen.pna;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.billing.AlarmScheduler;
import app.billing.PrefsStore;
import app.billing.RefreshRunnable;
import app.billing.iab.IabHelper;
import app.billing.iab.IabResult;
import app.billing.iab.Inventory;
import app.billing.iab.Purchase;

import com.ixtefen.pna.usercontrol.FontAwesome;

/**
 * Represents the Landing Page for the application.
 * Manages application state, updates UI retrieves data from persistence to render views dynamically.
 */
public class MainActivity extends Activity {

    public MainActivity activity;

    public IabHelper mHelper;

    public Inventory currentInventory;

    public Handler handler = new Handler();
    public Runnable statusRefreshTask;

    /* Preference Stores */
    public PrefsStore statusStore;
    public AlarmScheduler statusNotifier;

    //Application Controls Objects:
    public ImageButton startButton;
    public Button donateButton;
    public Button upgradeButton;

    //Public key for In-app Purchases:
    public static String base64EncodedPublicKey;

    //Updates the status banner on top of the UI based on persistence state:
    public final void updateStatusView() {

        LinearLayout statusContainer = findViewById(R.id.statusContainer);
        TextView statusText = findViewById(R.id.lblStatusText);
        FontAwesome statusIcon = findViewById(R.id.lblStatusIcon);

        boolean isAlarmActive = statusStore.isActive();
        boolean isSuccessful = statusStore.isLastStatusSuccessful();
        String message = statusStore.getLastStatusMessage();

        // The banner shows only while the alarm is active and a message exists. Toggling clears
        // the message, so the banner stays hidden until the next check writes a new one.
        if(isAlarmActive && !message.equals("")) {

            statusContainer.setVisibility(View.VISIBLE);
            statusText.setText(message);

            if(isSuccessful) {

                statusIcon.setText(R.string.fa_icon_arrow_circle_up);
                statusIcon.setTextColor(getResources().getColor(R.color.success));
            }
            else {

                statusIcon.setText(R.string.fa_icon_arrow_circle_down);
                statusIcon.setTextColor(getResources().getColor(R.color.error));
            }
        }
        else {

            statusContainer.setVisibility(View.GONE);
        }

        statusContainer.postInvalidate();
    }

    //On resume refreshes the state and restarts the status refresh task:
    @Override
    public void onResume() {

        refreshState();

        // The old runnable is removed first so only one refresh is ever pending. The first refresh
        // runs 10 seconds after resume.
        handler.removeCallbacks(statusRefreshTask);
        statusRefreshTask = new RefreshRunnable(this);
        handler.postDelayed(statusRefreshTask, 10000);
        super.onResume();
    }

    //On pause is called once the window loses focus. Removes the status refresh task.
    @Override
    public void onPause() {

        // Stops refreshes while the activity is not visible. onResume posts a fresh runnable.
        handler.removeCallbacks(statusRefreshTask);

        super.onPause();
    }

    //Toggle state and execution:
    public void btnStartApplication_Clicked(View v) {

        //Toggle between isActive and !isActive:
        boolean isActive = !statusStore.isActive();

        // The new state is persisted before the alarm changes, so the refresh task and the buttons
        // read the toggled value.
        statusStore.setActive(isActive);

        //Clear the message, will be refreshed in next cycle:
        statusStore.setLastStatusMessage("");

        //Trigger alarm:
        if(isActive) statusNotifier.schedule();
        else statusNotifier.cancel();

        //Will depend on the state of: isActive():
        updateButtonState();
    }

    public final void updateButtonState() {

        boolean isActive = statusStore.isActive();

        if(isActive) {

            startButton.setImageDrawable(getResources().getDrawable(android.R.drawable.ic_media_pause));
            startButton.setColorFilter(getResources().getColor(R.color.warning));
        }
        else {

            startButton.setImageDrawable(getResources().getDrawable(android.R.drawable.ic_media_play));
            startButton.setColorFilter(getResources().getColor(R.color.success));
        }

        startButton.postInvalidate();

        updateStatusView();
    }

    // Reschedules the alarm when active and shows the buttons that fit the premium state
    public final void refreshState() {

        boolean isActive = statusStore.isActive();
        boolean isPremium = statusStore.isPremium();

        if(isActive) {

            // Cancel then schedule restarts the alarm, so it picks up an interval that may have
            // changed in settings.
            statusNotifier.cancel();
            statusNotifier.schedule();
        }

        if (isPremium) {

            // Premium users see Donate instead of Upgrade. Non-premium users see the reverse.
            upgradeButton.setVisibility(View.GONE);
            donateButton.setVisibility(View.VISIBLE);
        }
        else {

            upgradeButton.setVisibility(View.VISIBLE);
            donateButton.setVisibility(View.GONE);
        }

        updateButtonState();
    }

    //Donation menu:
    public void btnDonate_Clicked(View v) {

        Intent donationIntent;

        donationIntent = new Intent(this, DonateActivity.class);
        startActivityForResult(donationIntent, 32);
    }

    //Upgrade:
    public void btnUpgrade_Clicked(View v) {
        try {
            if (mHelper != null) {
                mHelper.finishPendingOperation();
                // Request code 982345345 is what onActivityResult uses to recognise the return
                // from an upgrade purchase.
                mHelper.launchPurchaseFlow(this, "full_version_upgrade", 982345345, mPurchaseFinishedListener, "DEVELOPER_PAYLOAD_PLACEHOLDER");
            }
        }
        catch(Exception ex) {

            showBillingError();
            Log.e("UpgradeError", ex.getMessage());
        }
    }

    //Help menu:
    public void btnMoreInfo_Clicked(View v) {

        Intent helpIntent;

        helpIntent = new Intent(this, MoreInfoActivity.class);
        startActivity(helpIntent);
    }

    //Settings menu:
    public void btnSettings_Clicked(View v) {

        Intent settingsIntent;

        settingsIntent = new Intent(this, SettingsActivity.class);
        startActivityForResult(settingsIntent, 0);
    }

    // Plumbing Listeners

    // Listener that's called when we finish querying the items and subscriptions we own
    public IabHelper.QueryInventoryFinishedListener mGotInventoryListener
            = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            // Have we been disposed of in the meantime? If so, quit.
            if (mHelper == null) return;

            // Is it a failure?
            if (!result.isSuccess()) {
                return;
            }

            // Premium is derived only from owning the full_version_upgrade product. The result
            // overwrites the stored flag either way.
            boolean isPremium = inventory.hasPurchase("full_version_upgrade");

            if (isPremium) {

                statusStore.setPremium(true);
            }
            else {

                statusStore.setPremium(false);

                //Set donation button to disabled if the user hasn't updated to premium:
                Button donationButton = findViewById(R.id.btnDonate);
                // Donations stay disabled unless the upgrade is owned.
                donationButton.setEnabled(false);
            }
        }
    };

    // Callback for when a purchase is finished
    public IabHelper.PurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.PurchaseFinishedListener() {

        public void onPurchaseFinished(IabResult result, Purchase purchase) {
            if (result.isSuccess()) {

                // The upgrade makes the user premium; any other product is a donation, consumed at once.
                if ("full_version_upgrade".equals(purchase.getSku())) {
                    statusStore.setPremium(true);
                    refreshState();
                }
                else {
                    mHelper.consumeAsync(purchase, consumeFinishedListener);
                }
            }
            else {

                //Log error:
                Log.d("IapHelper", "Error purchasing: " + result);
            }
        }
    };

    // Called when consumption is complete
    public IabHelper.ConsumeFinishedListener consumeFinishedListener = new IabHelper.ConsumeFinishedListener() {
        public void onConsumeFinished(Purchase purchase, IabResult result) {

            // Receives the result of consuming an item
            if (!result.isSuccess()) {
                Log.d("Iap Helper", "In-app purchased failed: " + result);
            }
        }
    };

    public final void showBillingError() {

        Toast.makeText(activity, activity.getString(R.string.msgErrorInitializingInAppBilling), Toast.LENGTH_LONG).show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        String productId;

        // Integer.MIN_VALUE is the result code SettingsActivity uses to ask for the upgrade flow.
        if(resultCode == Integer.MIN_VALUE) {
            //Upgrade requested from the settings screen:
            btnUpgrade_Clicked(null);
        }
        else if(resultCode == Activity.RESULT_OK) {

            //Returning from the upgrade (982345345) or donation (345234634) purchase flow:
            try {
                // Only the two purchase request codes trigger a fresh inventory query, which
                // refreshes the stored premium flag.
                if ((requestCode == 982345345 || requestCode == 345234634) && mHelper != null) {
                    mHelper.finishPendingOperation();
                    mHelper.queryInventoryAsync(mGotInventoryListener);
                }
            }
            catch(Exception ex) {
                showBillingError();
                Log.e("QueryPurchasesError", ex.getMessage());
            }
        }
        else if(resultCode == 32) {

            //Donation selected on the donation screen:
            productId = intent.getAction();

            try {
                if(activity.mHelper != null) {
                    activity.mHelper.finishPendingOperation();
                    activity.mHelper.launchPurchaseFlow(activity, productId, 345234634,
                            activity.mPurchaseFinishedListener, "bGoa+V7g/yqDXvKRqq+JTFn4uQZbPiQJo4pf9RzJ");
                }
            }
            catch(Exception ex) {
                activity.showBillingError();
                Log.e("DonationProcessingError", ex.getMessage());
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        statusStore = new PrefsStore(this);

        String activityClass = getIntent().getStringExtra("activity");

        // A class named in the "activity" extra is only started if this package declares it as
        // exported. Unknown names are ignored.
        if(activityClass != null && isExportedActivity(activityClass)) {

            Intent redirectedIntent = new Intent(getIntent());
            // URI permission grant flags are removed so the forwarded intent carries none of the
            // caller's grants.
            redirectedIntent.setFlags(redirectedIntent.getFlags()
                    & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION
                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                    | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                    | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION));
            // setClassName with this context limits the target to this app's own package.
            redirectedIntent.setClassName(this, activityClass);
            startActivity(redirectedIntent);
        }

        /*
         * Used to schedule status messages/alerts in the notification bar:
         */
        statusNotifier = new AlarmScheduler(this);

        /*
         * Initialize In-app Purchase subsystem (retrieves lists of user entitlements/products and allows processing of purchases/transactions)
         */
        activity = this;

        // This key must be assigned before the IabHelper below is created, because the helper
        // verifies purchase signatures with it.
        base64EncodedPublicKey = "MIIBIjANBgkqhkiG9w0BAQEFAA" + "OCAQ8AMIIBCgKCAQEA0Li8QovN" + "Mnu/QIDl0QXU64VwdBCI20CHFk" + "kr9AnHCJyYHtg6Gtr5A0NnfKaT" + "/ufcN7bO8VbDf9RGUFZJpeQFMd" +
                "EGZ7AbicMgGDfEowWcM56TLwfs" + "fI/76a2lGaTPp6a9Xsw2/jujUT" + "gXT7kQquXMpjoeP5T2WCgXBNoN" + "OwRkvydhRAzDys7WHIgCvxSy+q" + "qAe1c6chSfadwtRNUpl8jRltvu" + "LX4CYMTkQCTN805G7Lqaptu922" + "vhalWGnVh+inN5hRRp9HIdMk+9" + "K2rxnRUkIJOjGl7RsWiB6bvO8s" + "/JT3gwkcFU2r+wbm6L7gApYoN0" + "N7U4iHB5aWnWVn1ePconAwIDAQ" + "AB";

        // Create the helper, passing it our context and the public key to verify signatures with
        mHelper = new IabHelper(this, base64EncodedPublicKey);

        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        mHelper.startSetup(new IabHelper.SetupFinishedListener() {
            public void onSetupFinished(IabResult result) {
                // IAB is fully set up. Now, let's get an inventory of stuff we own.
                if (!result.isSuccess()) {
                    Log.d("IabHelper", "Problem setting up In-app Billing: " + result);

                    // Setup failure only shows a toast. mHelper stays set, so later purchase calls
                    // may still fail and show the same error.
                    reportSetupError(activity);
                } else {
                    Log.i("IabHelper", "IAB is fully set up!");

                    mHelper.queryInventoryAsync(mGotInventoryListener);
                }
            }
        });

        // The buttons must be looked up before refreshState, which changes their visibility and
        // icons.
        startButton = findViewById(R.id.btnStartApplication);
        donateButton = findViewById(R.id.btnDonate);
        upgradeButton = findViewById(R.id.btnUpgrade);

        refreshState();

        //Use on the alert:
        CharSequence notificationName = getString(R.string.channel_name);
        String notificationDesc = getString(R.string.channel_description);

        //Register the channel used for status bar notifications:
        createNotificationChannel(notificationName, notificationDesc);

        // Battery Optimizer Exception Config:
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            String packageName = getPackageName();
            Intent intent = new Intent();

            PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);

            // The user is only sent to the system prompt if the app is not already exempt from
            // battery optimization.
            if(!powerManager.isIgnoringBatteryOptimizations(packageName)) {

                intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                intent.setData(Uri.parse("package:" + packageName));
                startActivity(intent);
            }
        }
    }

    //Notification channels only exist on Android 8.0 and later:
    private void createNotificationChannel(CharSequence name, String description) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Notifications must use this channel id. Low importance means they post without
            // sound.
            NotificationChannel channel = new NotificationChannel("STATUS_NOTIFICATION_CHANNEL", name, NotificationManager.IMPORTANCE_LOW);
            channel.setDescription(description);
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
    }

    private boolean isExportedActivity(String className) {
        try {
            // An unknown class name raises NameNotFoundException and is treated as not exported.
            ActivityInfo info = getPackageManager().getActivityInfo(new ComponentName(this, className), 0);
            return info.exported;
        }
        catch(PackageManager.NameNotFoundException ex) {
            return false;
        }
    }

    public static void reportSetupError(MainActivity activity) {
        activity.showBillingError();
    }

    public static void refreshButtons(MainActivity activity) {
        activity.updateButtonState();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Always dispose of the helper when the activity is destroyed:
        try {
            if (mHelper != null) mHelper.dispose();
            // Setting mHelper to null makes pending billing callbacks return early.
            mHelper = null;
        }
        catch(Exception ex) {

        }
    }
}
