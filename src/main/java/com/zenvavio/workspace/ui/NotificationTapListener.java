/*
 * Routes a tap on a notification row through the lock: it records the row on the LockView, then
 * either opens the notification at once or hands it to the password page.
 */
package com.zenvavio.workspace.ui;

import android.view.View;

import com.zenvavio.workspace.password.phone8.lock.R;

/**
 * Notification list item click handler.
 */
final class NotificationTapListener implements NotifyListView.ItemTapListener {
    private LockView lockView;

    NotificationTapListener(LockView lockView) {
        this.lockView = lockView;
    }

    @Override
    public final void onItemTap(int pos) {
        // A tap behaves like onItemClick. With a password set, the notification opens only after
        // the password page is passed; otherwise its intent is sent at once.
        try {
            lockView.selectedIndex = pos;
            if (lockView.passwordMode) {
                ((PswView) lockView.pageViews.get(LockView.passwordPageIndex)
                        .findViewById(R.id.psw_view)).setOpenNotification(true);
                lockView.viewPager.setCurrentItem(LockView.passwordPageIndex);
            } else {
                lockView.sendPendingIntent();
            }
        } catch (Exception e) {
            // Any failure, such as a missing page or view, is only printed, so the tap is dropped.
            e.printStackTrace();
        }
    }
}
