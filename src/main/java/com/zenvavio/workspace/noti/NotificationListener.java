/*
 * Receives each NotificationItem from NotificationService.
 */
package com.zenvavio.workspace.noti;

/**
 * Told of each notification that NotificationService holds or receives.
 */
public interface NotificationListener {
    void onNotificationPosted(NotificationItem item);
}
