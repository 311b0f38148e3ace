/*
 * Opens one private SharedPreferences file and passes reads and edits straight through to it. Each
 * getter returns the caller's default when the key is absent, and edits take effect only once the
 * returned editor is committed or applied.
 */
package app.billing;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's preference file: one private SharedPreferences file, stored as plain values.
 */
public class AppPreferences {

    public final SharedPreferences preferences;

    public AppPreferences(Context context)
    {
        // The name is the package name plus "_preferences", e.g. com.example becomes
        // com.example_preferences.
        preferences = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    public boolean getBoolean(String key, boolean defaultValue)
    {
        return preferences.getBoolean(key, defaultValue);
    }

    public int getInt(String key, int defaultValue)
    {
        return preferences.getInt(key, defaultValue);
    }

    public long getLong(String key, long defaultValue)
    {
        return preferences.getLong(key, defaultValue);
    }

    public String getString(String key, String defaultValue)
    {
        return preferences.getString(key, defaultValue);
    }

    public SharedPreferences.Editor edit()
    {
        return preferences.edit();
    }
}
