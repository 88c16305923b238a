/*
 * Collects static helpers for the lock screen: typed reads of lock settings through SettingsPrefs,
 * screen size, status bar mode, a shared typeface, text fitting, loading the wallpaper file and a
 * two-pass box blur. Only the typeface is cached, and init clears it.
 */
package com.zenvavio.workspace.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.View;

import com.zenvavio.workspace.controlcenter.SettingsPrefs;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Device and settings helpers of the lock screen.
 */
public final class DeviceUtils {
    /**
     * A blur pass averages this many pixels on each side, so a full window spans 13 pixels.
     */
    private static final int BLUR_RADIUS = 6;
    private static Typeface typeface;

    private DeviceUtils() {
    }

    /** 0 when no passcode is set. */
    public static int getPasswordType(Context context) {
        return SettingsPrefs.getInt(context, "key_password_type", 0);
    }

    public static boolean isLockActivityMode(Context context) {
        return SettingsPrefs.getBoolean(context, "key_lock_activity", false);
    }

    public static int getSavedScreenWidth(Context context) {
        // The result is 0 when no width was saved, unlike getScreenWidth, which reads the live
        // display metrics.
        return SettingsPrefs.getInt(context, "key_screen_width", 0);
    }

    public static int getSavedScreenHeight(Context context) {
        return SettingsPrefs.getInt(context, "key_screen_height", 0);
    }

    /** Drops what is cached, so that a new lock reads its settings afresh. */
    public static void init() {
        typeface = null;
    }

    /** With the status bar shown the lock leaves room for it; else it hides it. */
    public static void applyStatusBar(View view, boolean shown) {
        // FULLSCREEN hides the status bar, while VISIBLE clears every system UI flag on the view,
        // not only that one.
        view.setSystemUiVisibility(shown ? View.SYSTEM_UI_FLAG_VISIBLE : View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    public static Typeface getTypeface(Context context) {
        if (typeface == null) {
            // The typeface is created on first use after init and then shared by every caller.
            typeface = Typeface.create("sans-serif-light", Typeface.NORMAL);
        }
        return typeface;
    }

    /** The text, shortened at its end until it fits the width. */
    public static String fitText(Paint paint, String text, int width) {
        // Each pass drops one character, until the text fits or is empty; text measuring 120 at
        // width 100 loses characters from its end until it measures 100 or less.
        while (text.length() > 0 && paint.measureText(text) > width) {
            text = text.substring(0, text.length() - 1);
        }
        return text;
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /** The wallpaper image file that the gallery setting names, or null. */
    public static Bitmap loadWallpaperBitmap(Context context) {
        // Any IOException, a missing file included, yields null, and try-with-resources closes the
        // stream in every case.
        try (InputStream in = new FileInputStream(SettingsPrefs.getString(context, "key_set_gallery", ""))) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            return null;
        }
    }

    /** A blurred copy: a box blur along the rows, then along the columns. */
    public static Bitmap blur(Bitmap source, Context context) {
        int width = source.getWidth();
        int height = source.getHeight();
        int[] pixels = new int[width * height];
        source.getPixels(pixels, 0, width, 0, 0, width, height);
        // The first pass runs along rows: a row holds width pixels, one apart, and rows start
        // width apart.
        pixels = boxBlur(pixels, width, height, 1, width);
        // The second pass treats columns as lines: a column holds height pixels, width apart, and
        // columns start one apart.
        pixels = boxBlur(pixels, height, width, width, 1);
        Bitmap blurred = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        blurred.setPixels(pixels, 0, width, 0, 0, width, height);
        return blurred;
    }

    /**
     * Averages each pixel with its neighbours on its line. A line holds length pixels, step
     * apart; the lines start lineStep apart.
     */
    private static int[] boxBlur(int[] in, int length, int lines, int step, int lineStep) {
        int[] out = new int[in.length];
        for (int line = 0; line < lines; line++) {
            int start = line * lineStep;
            for (int i = 0; i < length; i++) {
                // Near an edge the window is cut off: with radius 6, pixel 2 averages indices
                // 0..8, so n is 9 instead of 13.
                int from = Math.max(0, i - BLUR_RADIUS);
                int to = Math.min(length - 1, i + BLUR_RADIUS);
                int a = 0, r = 0, g = 0, b = 0;
                for (int k = from; k <= to; k++) {
                    int color = in[start + k * step];
                    // The unsigned shift keeps alpha in 0..255, because the top byte would
                    // sign-extend under a signed shift.
                    a += color >>> 24;
                    r += (color >> 16) & 0xff;
                    g += (color >> 8) & 0xff;
                    b += color & 0xff;
                }
                int n = to - from + 1;
                // Integer division truncates each channel's average, and no sum can overflow,
                // since each is at most 13 × 255.
                out[start + i * step] = (a / n) << 24 | (r / n) << 16 | (g / n) << 8 | b / n;
            }
        }
        return out;
    }
}
