/*
 * Listens to the system's notifications, turns each one into a NotificationItem and keeps the
 * items in a list for one listener. A static instance reference lets other code reach the running
 * service. refresh rebuilds the list from the active notifications, onNotificationPosted appends
 * to it and forwards the new item, and setListener first replays everything held.
 */
package com.zenvavio.workspace.noti;

import android.app.Notification;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.text.format.DateFormat;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Holds the active notifications for the lock screen and hands on each one posted.
 */
public class NotificationService extends NotificationListenerService {
    /**
     * The reference is set in onCreate and cleared in onDestroy, so callers must check it for
     * null.
     */
    private static NotificationService instance;
    private final List<NotificationItem> items = new ArrayList<>();
    private NotificationListener listener;

    /** The running service, else null. */
    public static NotificationService getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    @Override
    public void onDestroy() {
        instance = null;
        super.onDestroy();
    }

    /** Reads the active notifications again. */
    public void refresh() {
        StatusBarNotification[] active = getActiveNotifications();
        // On a null result the items already held stay unchanged.
        if (active == null) {
            return;
        }
        // The list is cleared only after a non-null read, and refresh never calls the listener.
        items.clear();
        for (StatusBarNotification notification : active) {
            items.add(toItem(notification));
        }
    }

    /** The listener receives the items held now, then each one posted. */
    public void setListener(NotificationListener listener) {
        this.listener = listener;
        if (listener != null) {
            for (NotificationItem item : items) {
                listener.onNotificationPosted(item);
            }
        }
    }

    @Override
    public void onNotificationPosted(StatusBarNotification notification) {
        NotificationItem item = toItem(notification);
        // Every post is appended, so a second post with the same package and id adds a second
        // item.
        items.add(item);
        if (listener != null) {
            listener.onNotificationPosted(item);
        }
    }

    private NotificationItem toItem(StatusBarNotification notification) {
        Notification content = notification.getNotification();
        Bundle extras = content.extras;
        NotificationItem item = new NotificationItem();
        item.packageName = notification.getPackageName();
        item.id = notification.getId();
        item.title = toString(extras.getCharSequence(Notification.EXTRA_TITLE));
        item.text = toString(extras.getCharSequence(Notification.EXTRA_TEXT));
        // The post time is formatted in the device's 12-hour or 24-hour style, e.g. 14:05 or 2:05
        // PM.
        item.time = DateFormat.getTimeFormat(this).format(new Date(notification.getPostTime()));
        item.contentIntent = content.contentIntent;
        try {
            // If the package's icon cannot be found, the stack trace is printed and icon stays
            // null.
            item.icon = getPackageManager().getApplicationIcon(item.packageName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return item;
    }

    private static String toString(CharSequence text) {
        // Missing extras stay null instead of becoming text.
        return text == null ? null : text.toString();
    }
}
