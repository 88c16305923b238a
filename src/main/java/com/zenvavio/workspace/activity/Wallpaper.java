/*
 * Lists the drawable ids of the wallpapers shipped with the app.
 */
package com.zenvavio.workspace.activity;

import com.zenvavio.workspace.password.phone8.lock.R;

/**
 * The built-in wallpapers.
 */
public class Wallpaper {
    public static Integer[] wallpaperIds = { R.drawable.wallpaper };
}
