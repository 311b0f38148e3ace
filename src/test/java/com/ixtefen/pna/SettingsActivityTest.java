/*
 * Checks that the settings screen stores the chosen interval and status option and picks a spinner
 * position from the stored interval. It also checks that only premium users can turn on start on
 * boot. The test's own PrefsStore reads the same preference file as the activity.
 */
package com.ixtefen.pna;

import android.view.View;

import app.billing.PrefsStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private final PrefsStore store = new PrefsStore(RuntimeEnvironment.getApplication());

    private SettingsActivity open() {
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    @Test
    public void intervalAndStatusChoicesAreStored() {
        SettingsActivity settings = open();

        settings.intervalSpinner.setSelection(6);
        // Runs the posted item-selected callback, which stores the interval.
        shadowOf(settings.getMainLooper()).idle();
        settings.statusCheckBox.performClick();

        // Position 6 maps to 30 minutes through the activity's value list.
        assertEquals(30, store.getIntervalValue());
        assertTrue(store.isStatusShown());
    }

    @Test
    public void intervalNotInTheListSelectsItemThree() {
        // No stored interval reads as 5; both 5 and the stored 7 select position 3.
        assertEquals(3, open().intervalSpinner.getSelectedItemPosition());

        store.setIntervalValue(7);
        assertEquals(3, open().intervalSpinner.getSelectedItemPosition());
    }

    @Test
    public void startOnBootNeedsTheUpgrade() {
        SettingsActivity settings = open();
        settings.startOnBootCheckBox.performClick();

        // Without the upgrade the click is undone, nothing is stored and a toast explains why.
        assertFalse(settings.startOnBootCheckBox.isChecked());
        assertFalse(store.isStartOnBoot());
        assertEquals(settings.getString(R.string.startOnBoot_trialMessage), ShadowToast.getTextOfLatestToast());

        store.setPremium(true);
        // Reopened so the screen reads the premium flag set just before.
        settings = open();
        settings.startOnBootCheckBox.performClick();

        assertTrue(store.isStartOnBoot());
        assertEquals(View.GONE, settings.findViewById(R.id.lockStartOnBoot).getVisibility());
    }
}
