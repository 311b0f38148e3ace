/*
 * Reads and writes the app's settings and status in one preference file, taking each key's text
 * from a string resource through the context. Every setter builds a new editor, puts one value and
 * commits it synchronously, so a later getter, or another PrefsStore on the same file, sees the
 * value at once. Several methods are aliases: the enabled and notification calls use the active
 * flag, and isBilled uses the premium flag.
 */
package app.billing;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixtefen.pna.R;

/**
 * Typed view of the app's preference file. Every setter commits at once.
 */
public class PrefsStore {

    public Context context;
    public AppPreferences preferences;
    /**
     * Holds the editor of the latest setter call; each setter replaces it before writing.
     */
    public SharedPreferences.Editor editor;

    public long trialStartTime;
    public boolean isStatusShown;
    public boolean lastStatusSuccessful;

    public PrefsStore(Context context)
    {
        this.context = context;
        preferences = new AppPreferences(context);
        editor = preferences.edit();
    }

    private boolean getBoolean(int keyId)
    {
        // An absent flag reads as false.
        return preferences.getBoolean(context.getString(keyId), false);
    }

    private void putBoolean(int keyId, boolean value)
    {
        editor = preferences.edit();
        editor.putBoolean(context.getString(keyId), value);
        // commit() writes to disk before returning, unlike apply().
        editor.commit();
    }

    // The one "monitoring on" flag: set by the start button and on boot, cleared when the trial ends.
    public boolean isActive()
    {
        return getBoolean(R.string.preference_isBroadcastEnabled);
    }

    public void setActive(boolean isActive)
    {
        putBoolean(R.string.preference_isBroadcastEnabled, isActive);
    }

    public void setEnabled(boolean isEnabled)
    {
        setActive(isEnabled);
    }

    public boolean isNotificationEnabled()
    {
        return isActive();
    }

    public boolean isPremium()
    {
        return getBoolean(R.string.preference_isPremium);
    }

    public void setPremium(boolean isPremium)
    {
        putBoolean(R.string.preference_isPremium, isPremium);
    }

    public boolean isBilled()
    {
        return isPremium();
    }

    public int getIntervalValue()
    {
        // An unset interval reads as 5 minutes, which the main screen test expects as a 300000 ms
        // alarm.
        return preferences.getInt(context.getString(R.string.preference_intervalValue), 5);
    }

    public void setIntervalValue(int minutes)
    {
        editor = preferences.edit();
        editor.putInt(context.getString(R.string.preference_intervalValue), minutes);
        editor.commit();
    }

    public boolean isStartOnBoot()
    {
        return getBoolean(R.string.preference_isStartOnBoot);
    }

    public void setStartOnBoot(boolean isStartOnBoot)
    {
        putBoolean(R.string.preference_isStartOnBoot, isStartOnBoot);
    }

    public boolean isStatusShown()
    {
        return getBoolean(R.string.preference_isStatusShown);
    }

    public void setStatusShown(boolean isShown)
    {
        putBoolean(R.string.preference_isStatusShown, isShown);
    }

    public boolean isLastStatusSuccessful()
    {
        return getBoolean(R.string.last_status_isSuccessful);
    }

    public String getLastStatusMessage()
    {
        // An unset message reads as the empty string.
        return preferences.getString(context.getString(R.string.preference_lastStatusMessage), "");
    }

    public void setLastStatusMessage(String message)
    {
        editor = preferences.edit();
        editor.putString(context.getString(R.string.preference_lastStatusMessage), message);
        editor.commit();
    }

    public void setLastStatus(String message)
    {
        setLastStatusMessage(message);
    }

    public void setTrialStartTime(long time)
    {
        // The field keeps the same milliseconds value that is written to the file.
        trialStartTime = time;
        editor = preferences.edit();
        editor.putLong(context.getString(R.string.trialStartTime), time);
        editor.commit();
    }
}
