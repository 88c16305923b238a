/*
 * Gives static read and write access to the wifi, bluetooth, auto-rotate, ringer, do-not-disturb
 * and brightness settings. Each call gets the system service or settings provider it needs from
 * the passed context. Nothing is kept between calls, so every read reflects the system at that
 * moment.
 */
package com.zenvavio.workspace.controlcenter;

import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.provider.Settings;

/**
 * Reads and switches the system settings that the control panel shows.
 */
public final class SystemControl {
    private SystemControl() {
    }

    public static boolean isWifiEnabled(Context context) {
        return wifi(context).isWifiEnabled();
    }

    public static void setWifiEnabled(Context context, boolean enabled) {
        wifi(context).setWifiEnabled(enabled);
    }

    public static boolean isBluetoothEnabled() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // A device without bluetooth has no default adapter, and it reads as off.
        return adapter != null && adapter.isEnabled();
    }

    public static void setBluetoothEnabled(boolean enabled) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Without an adapter the switch does nothing.
        if (adapter == null) {
            return;
        }
        if (enabled) {
            adapter.enable();
        } else {
            adapter.disable();
        }
    }

    public static boolean isAutoRotate(Context context) {
        // Any stored value other than 1, including a missing one, which defaults to 0, counts as
        // off.
        return Settings.System.getInt(context.getContentResolver(),
                Settings.System.ACCELEROMETER_ROTATION, 0) == 1;
    }

    public static void setAutoRotate(Context context, boolean enabled) {
        Settings.System.putInt(context.getContentResolver(),
                Settings.System.ACCELEROMETER_ROTATION, enabled ? 1 : 0);
    }

    /** AudioManager's ringer modes: 0 silent, 1 vibrate, 2 normal. */
    public static int getRingerMode(Context context) {
        return audio(context).getRingerMode();
    }

    public static void setRingerMode(Context context, int mode) {
        audio(context).setRingerMode(mode);
    }

    /** The two-state ringer toggle is checked in normal mode, with the ringer on. */
    public static boolean isRingerOn(Context context) {
        // Vibrate and silent both read as off, so the toggle is unchecked in either mode.
        return getRingerMode(context) == AudioManager.RINGER_MODE_NORMAL;
    }

    public static boolean isDoNotDisturbOn(Context context) {
        NotificationManager manager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // A filter above INTERRUPTION_FILTER_ALL, under which every notification may interrupt,
        // counts as do-not-disturb; the unknown filter, which is lower, reads as off.
        return manager.getCurrentInterruptionFilter() > NotificationManager.INTERRUPTION_FILTER_ALL;
    }

    /** The screen brightness, 0..255. */
    public static int getBrightness(Context context) {
        // A missing setting is reported as the full 255.
        return Settings.System.getInt(context.getContentResolver(),
                Settings.System.SCREEN_BRIGHTNESS, 255);
    }

    private static WifiManager wifi(Context context) {
        // The application context is used, so the returned manager is not tied to a short-lived
        // activity context.
        return (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    private static AudioManager audio(Context context) {
        return (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }
}
