/*
 * Wraps the default SharedPreferences so callers read and write settings by key with a default,
 * and sends media commands as broadcasts. Each call fetches the preferences again from the context
 * it is given.
 */
package com.zenvavio.workspace.controlcenter;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The app's settings, kept in its default SharedPreferences.
 */
public final class SettingsPrefs {
    private SettingsPrefs() {
    }

    public static boolean getBoolean(Context context, String key, boolean defValue) {
        return prefs(context).getBoolean(key, defValue);
    }

    public static int getInt(Context context, String key, int defValue) {
        return prefs(context).getInt(key, defValue);
    }

    public static String getString(Context context, String key, String defValue) {
        return prefs(context).getString(key, defValue);
    }

    public static void putInt(Context context, String key, int value) {
        // apply() writes to storage in the background, but reads through the same preferences see
        // the new value at once.
        prefs(context).edit().putInt(key, value).apply();
    }

    /**
     * Tells the music player to "play", "pause", go to the "previous" or the "next" track.
     */
    public static void sendMediaCommand(Context context, String command) {
        // The command travels as the "command" extra of this broadcast action; it has an effect
        // only if a player listens for it.
        Intent intent = new Intent("com.android.music.musicservicecommand");
        intent.putExtra("command", command);
        context.sendBroadcast(intent);
    }

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }
}
