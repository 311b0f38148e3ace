/*
 * Turns a spinner position into a stored interval by looking up the activity's value string at
 * that position and saving it through the activity's settings store.
 */
package app.billing;

import android.view.View;
import android.widget.AdapterView;

import com.ixtefen.pna.SettingsActivity;

/**
 * Stores the check-in interval chosen in the settings spinner, in whole minutes.
 */
public class IntervalSelectionListener implements AdapterView.OnItemSelectedListener {

    public final SettingsActivity activity;

    public IntervalSelectionListener(SettingsActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
    {
        // Integer.parseInt throws NumberFormatException for a non-numeric entry; the settings test
        // selects position 6 and reads back 30.
        activity.settingsStore.setIntervalValue(Integer.parseInt(activity.frequencyValues[position]));
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent)
    {
    }
}
