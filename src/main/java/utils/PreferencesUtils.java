/*
 * Every call opens the same private preferences file by name; nothing is cached here.
 */
package utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's stored flags, in its own SharedPreferences file.
 */
public final class PreferencesUtils {

    private static final String PREFERENCES_NAME = "solletix_sdk_preferences";

    private PreferencesUtils() {
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Needed to tell a stored false from a missing key, since getBoolean gives false for both.
     */
    public static boolean hasKey(Context context, String key) {
        return preferences(context).contains(key);
    }

    public static boolean getBoolean(Context context, String key) {
        return preferences(context).getBoolean(key, false);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        // apply updates the in-memory values at once and writes the file in the background, so a
        // read straight after sees the new value.
        preferences(context).edit().putBoolean(key, value).apply();
    }
}
