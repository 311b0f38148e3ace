package com.ixtefen.pna;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import app.billing.IntervalSelectionListener;
import app.billing.PrefsStore;
import app.billing.SpinnerItemAdapter;

public class SettingsActivity extends Activity {
    //Interface to the key/value preference store:
    public PrefsStore settingsStore;

    public Spinner intervalSpinner;
    public CheckBox startOnBootCheckBox;
    public CheckBox statusCheckBox;
    public String [] frequencyValues;
    public SettingsActivity activity;

    public final void loadSettings() {

        boolean isPremium = settingsStore.isPremium();

        int checkInIntervalMinutes = settingsStore.getIntervalValue();
        boolean startOnBoot = settingsStore.isStartOnBoot();
        boolean isStatusShown = settingsStore.isStatusShown();

        // If the stored interval matches no entry, item 3 is selected.
        int index = 3; //Default index when the stored interval is not in the list

        //Select the correct item in the list:
        for(int idx = 0; idx < frequencyValues.length; idx = idx + 1) {
            // Parse the static value into an integer and perform the comparison
            if(Integer.parseInt(frequencyValues[idx]) == checkInIntervalMinutes) {
                // Found it, update data and exit the loop:
                index = idx;
                break;
            }
        }
        intervalSpinner.setSelection(index);

        //Apply auto-start setting. Only allow the user to set this to true if they have have a premium account.
        //Therefore, if the check shows premium is false, the autoStart will be forced to false.
        startOnBootCheckBox.setChecked(isPremium && startOnBoot);
        statusCheckBox.setChecked(isStatusShown);

        // For premium users the upgrade button and the lock icon are hidden. Non-premium users
        // keep whatever the layout shows.
        if(isPremium) {

            Button upgradeButton = findViewById(R.id.btnUpgrade);

            upgradeButton.setVisibility(View.GONE);

            ImageView lockBox = findViewById(R.id.lockStartOnBoot);

            lockBox.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        activity = this;

        settingsStore = new PrefsStore(this);

        frequencyValues = getResources().getStringArray(R.array.check_in_frequency);

        intervalSpinner = findViewById(R.id.spinnerCheckInInterval);
        startOnBootCheckBox = findViewById(R.id.chkStartOnBoot);
        statusCheckBox = findViewById(R.id.chkShowStatus);

        intervalSpinner.setAdapter(new SpinnerItemAdapter(this,
                R.layout.custom_spinner, frequencyValues));
        // Spinner changes are saved by the listener. This screen never writes the interval
        // directly.
        intervalSpinner.setOnItemSelectedListener(new IntervalSelectionListener(this));

        loadSettings();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {

        // Settings are reloaded on every resume so a premium change made elsewhere, such as after
        // an upgrade, shows up here.
        loadSettings();

        super.onResume();
    }

    public void btnUpgrade_Clicked(View v) {

        //Pass control to the main activity to initiate the upgrade:
        Intent upgradeIntent = new Intent(this, MainActivity.class);
        // Integer.MIN_VALUE is the result code MainActivity checks to launch the upgrade purchase.
        setResult(Integer.MIN_VALUE, upgradeIntent);
        finish();
    }

    public void chkShowStatus_Clicked(View v) {

        boolean checked;

        checked = statusCheckBox.isChecked();

        settingsStore.setStatusShown(checked);
    }

    public void chkStartOnBoot_Clicked(View v) {

        boolean isPremium;

        isPremium = settingsStore.isPremium();

        // Do not allow the user to toggle the value of this checkbox if they are not a premium user
        // Always set the checkbox to unchecked and show the trial message.
        if(!isPremium) {

            Toast.makeText(activity, activity.getString(R.string.startOnBoot_trialMessage),
                    Toast.LENGTH_LONG).show();

            // For non-premium users the click is reverted and nothing is stored.
            startOnBootCheckBox.setChecked(false);
        }
        else {

            boolean isChecked = startOnBootCheckBox.isChecked();
            // Only premium users can persist the start-on-boot choice.
            settingsStore.setStartOnBoot(isChecked);
        }
    }
}
