/*
 * Holds one notification's display fields; title, text and icon may be null.
 */
package com.zenvavio.workspace.noti;

import android.app.PendingIntent;
import android.graphics.drawable.Drawable;

/**
 * A notification as the lock screen lists it.
 */
public class NotificationItem {
    public String packageName;
    public int id;
    public String title;
    public String text;
    public String time;
    public Drawable icon;
    public PendingIntent contentIntent;
}
