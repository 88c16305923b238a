/*
 * Feeds notifications to a NotificationService that is created before each test and destroyed
 * after it, and checks the rows the lock lists and what a tap on a row does. posted() gives each
 * notification a content intent whose action is "open." plus the package name, so the started
 * activity's action shows which row was tapped. Notifications reach the lock either as already
 * active when it starts, or through onNotificationPosted afterwards; idle(100) lets the list
 * update.
 */
package com.zenvavio.workspace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvavio.workspace.noti.NotificationService;
import com.zenvavio.workspace.password.phone8.lock.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

public class NotificationTest extends LockTestBase {
    private ServiceController<NotificationService> controller;
    private NotificationService service;

    @Before
    public void startService() {
        controller = Robolectric.buildService(NotificationService.class).create();
        service = controller.get();
    }

    @After
    public void stopService() {
        controller.destroy();
    }

    @Test
    public void notificationsShowAsRowsAndATapSendsItsIntentAndUnlocksOnce() {
        // This notification is added as already active before start(), so the lock picks it up
        // while starting. The second comes through onNotificationPosted afterwards, and the rows
        // appear in that order.
        shadowOf(service).addActiveNotification(posted("com.example.chat", 1, "Ann", "Hi"));
        start();
        service.onNotificationPosted(posted("com.example.mail", 2, "Bob", "New mail"));
        idle(100);
        ListView list = view(R.id.notify_listview);
        assertEquals(2, list.getChildCount());
        assertEquals("Ann", ((TextView) list.getChildAt(0).findViewById(R.id.name)).getText().toString());
        assertEquals("New mail", ((TextView) list.getChildAt(1).findViewById(R.id.msg)).getText().toString());
        // With notifications listed, the blurred wallpaper copy is fully shown at alpha 1.
        assertEquals(1.0f, view(R.id.iv_image).getAlpha(), 0.0f);
        // Taps row 1. The pending intent's activity is recorded on the application, and the second
        // read returning null shows it was sent only once.
        list.performItemClick(list.getChildAt(1), 1, 1);
        assertEquals("open.com.example.mail", shadowOf(app).getNextStartedActivity().getAction());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aNewTextFromAListedPackageUpdatesItsRow() {
        start();
        service.onNotificationPosted(posted("com.example.chat", 1, "Ann", "Hi"));
        idle(100);
        // Same package and id with new text: the row count stays 1 and the text is replaced.
        service.onNotificationPosted(posted("com.example.chat", 1, "Ann", "Are you there?"));
        idle(100);
        ListView list = view(R.id.notify_listview);
        assertEquals(1, list.getChildCount());
        assertEquals("Are you there?", ((TextView) list.getChildAt(0).findViewById(R.id.msg)).getText().toString());
    }

    @Test
    public void withPasscodeATapSendsTheIntentAfterTheRightCode() {
        startWithPasscode();
        service.onNotificationPosted(posted("com.example.chat", 1, "Ann", "Hi"));
        idle(100);
        ListView list = view(R.id.notify_listview);
        // With a passcode set, the tap sends nothing until the right code is typed.
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertNull(shadowOf(app).getNextStartedActivity());
        type("1234");
        assertEquals("open.com.example.chat", shadowOf(app).getNextStartedActivity().getAction());
        assertTrue(activity.isFinishing());
    }

    private StatusBarNotification posted(String packageName, int id, String title, String text) {
        // The request code is the notification id, so PendingIntents for different ids stay
        // distinct.
        Intent open = new Intent("open." + packageName);
        Notification notification = new Notification.Builder(app)
                .setSmallIcon(R.drawable.camera)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(PendingIntent.getActivity(app, id, open, PendingIntent.FLAG_IMMUTABLE))
                .build();
        // Tag is null, uid and pid are 0, and the post time is the current time.
        return new StatusBarNotification(packageName, packageName, id, null, 0, 0, notification,
                Process.myUserHandle(), null, System.currentTimeMillis());
    }
}
