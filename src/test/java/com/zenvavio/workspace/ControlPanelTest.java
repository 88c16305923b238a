/*
 * Drives the lock's sliding control panel and its buttons through the started ScreenLockActivity,
 * and checks the system state they change. Each test calls start() from LockTestBase, then acts on
 * views by id or by dispatched touches. It advances the paused main looper with idle() wherever
 * the lock delays its work. System services come from Robolectric shadows, so Wi‑Fi, audio,
 * settings, broadcasts and started activities can be set up before start() and read back
 * afterwards. Toggle state is read from each view's drawable state through checked(), and
 * install() adds fake packages for the calculator test.
 */
package com.zenvavio.workspace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.hardware.Camera;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.util.StateSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zenvavio.workspace.controlcenter.ControlLayout;
import com.zenvavio.workspace.controlcenter.ThreeStateButton;
import com.zenvavio.workspace.password.phone8.lock.R;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

public class ControlPanelTest extends LockTestBase {

    @Test
    public void draggingThePanelOpensItHidesTheLockAndSyncsItsControls() {
        wifi().setWifiEnabled(false);
        start();
        assertFalse(checked(view(R.id.toggle_wifi)));
        // These are changed after start() and before the drag, so the toggle and volume checks
        // below show that the panel reads the system again while it opens, not only when the lock
        // starts.
        wifi().setWifiEnabled(true);
        audio().setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        ControlLayout panel = view(R.id.sliding_layout);
        int[] at = new int[2];
        panel.getLocationInWindow(at);
        // Touches begin 20 px right of and 10 px below the panel's top-left corner, in window
        // coordinates, because touch() dispatches through the activity window.
        float x = at[0] + 20, y = at[1] + 10;
        touch(MotionEvent.ACTION_DOWN, x, y);
        // A 60 px upward move leaves the panel only part way open, so the offset lies strictly
        // between 0 and 1, and the lock views are already hidden at that point.
        touch(MotionEvent.ACTION_MOVE, x, y - 60);
        assertTrue(panel.getSlideOffset() > 0.0f && panel.getSlideOffset() < 1.0f);
        assertEquals(View.INVISIBLE, view(R.id.notify_listview).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.unlock_view).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.camera_layout).getVisibility());
        assertTrue(checked(view(R.id.toggle_wifi)));
        assertEquals(5, ((SeekBar) view(R.id.seekbar_volumn)).getProgress());
        // A 2000 px move is far beyond the panel's travel, so after the release the offset ends at
        // fully open, 1.0.
        touch(MotionEvent.ACTION_MOVE, x, y - 2000);
        touch(MotionEvent.ACTION_UP, x, y - 2000);
        assertEquals(1.0f, panel.getSlideOffset(), 0.0f);
        // A page scroll closes the open panel, and the lock shows again.
        ViewPager pager = view(R.id.viewpager);
        // A fake drag of only 5 px is what the test uses as the page scroll.
        pager.beginFakeDrag();
        pager.fakeDragBy(5);
        pager.endFakeDrag();
        assertEquals(0.0f, panel.getSlideOffset(), 0.0f);
        assertEquals(View.VISIBLE, view(R.id.notify_listview).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.camera_layout).getVisibility());
    }

    @Test
    public void flashTurnsTheTorchOnHalfASecondLaterAndOffOnTheNextTap() {
        start();
        view(R.id.imv_flash).performClick();
        // At 400 ms after the tap, the private camera field is still null; by 600 ms the camera is
        // open with the torch on, so the torch starts between those two times.
        idle(400);
        assertNull(ReflectionHelpers.getField(lockView, "camera"));
        idle(200);
        Camera camera = ReflectionHelpers.getField(lockView, "camera");
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
        // The second tap switches the same Camera object to FLASH_MODE_OFF within 600 ms.
        view(R.id.imv_flash).performClick();
        idle(600);
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());
    }

    @Test
    public void wifiAndBluetoothApplyOnlyTheLastOfQuickTaps() {
        wifi().setWifiEnabled(false);
        start();
        // The first tap at 0 ms is still pending at 300 ms. Two more taps at 300 ms make
        // off→on→off→on, so the end state is on. Wi‑Fi is still off at 600 ms and on at 900 ms, so
        // the wait restarts at the last tap and lasts more than 300 ms and at most 600 ms. Had it
        // run from the first tap, Wi‑Fi would already be on at 600 ms.
        view(R.id.toggle_wifi).performClick();
        idle(300);
        view(R.id.toggle_wifi).performClick();
        view(R.id.toggle_wifi).performClick();
        // The Bluetooth tap has also been applied by the 900 ms check.
        view(R.id.toogle_bluetooth).performClick();
        idle(300);
        assertFalse(wifi().isWifiEnabled());
        idle(300);
        assertTrue(wifi().isWifiEnabled());
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
    }

    @Test
    public void rotationAndRingerTogglesSwitchTheSystem() {
        start();
        // One tap turns auto-rotation on, read back as ACCELEROMETER_ROTATION = 1 in system
        // settings.
        view(R.id.toogle_orientation).performClick();
        assertEquals(1, Settings.System.getInt(app.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0));
        // The ringer starts in normal mode, shown as checked; each tap swaps between vibrate and
        // normal.
        assertTrue(checked(view(R.id.mode_ring)));
        view(R.id.mode_ring).performClick();
        assertFalse(checked(view(R.id.mode_ring)));
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio().getRingerMode());
        view(R.id.mode_ring).performClick();
        assertTrue(checked(view(R.id.mode_ring)));
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio().getRingerMode());
    }

    @Test
    public void ringerIsLeftAloneUnderDoNotDisturb() {
        start();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Android refuses interruption-filter changes from apps without notification policy
        // access, so access is granted before the filter is set to NONE.
        shadowOf(notifications).setNotificationPolicyAccessGranted(true);
        notifications.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_NONE);
        view(R.id.mode_ring).performClick();
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio().getRingerMode());
    }

    @Test
    public void threeStateButtonStepsTheRingerModes() {
        start();
        // The button is built directly with a null attribute set instead of being taken from the
        // layout, so only its own click cycle is tested; it still changes the ringer through the
        // audio service.
        ThreeStateButton button = new ThreeStateButton(activity, null);
        List<Integer> shown = new ArrayList<>();
        button.setModeListener(shown::add);
        button.setMode(AudioManager.RINGER_MODE_NORMAL);
        button.performClick();
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio().getRingerMode());
        button.performClick();
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio().getRingerMode());
        button.performClick();
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio().getRingerMode());
        // The log holds ringer-mode constants: 2 (NORMAL) from setMode, then 1 (VIBRATE), 0
        // (SILENT) and 2 again from the three clicks. So setMode also reports to the listener, and
        // the cycle wraps back to normal.
        assertEquals(List.of(2, 1, 0, 2), shown);
    }

    @Test
    public void volumeAndBrightnessBarsSetTheSystem() {
        start();
        ((SeekBar) view(R.id.seekbar_volumn)).setProgress(3);
        assertEquals(3, audio().getStreamVolume(AudioManager.STREAM_MUSIC));
        ((SeekBar) view(R.id.skb_layout_slideup_brightness)).setProgress(51);
        assertEquals(0.2f, activity.getWindow().getAttributes().screenBrightness, 0.001f);
    }

    @Test
    public void musicButtonsSendPlayerCommandsAndShowTheTrack() {
        start();
        // The first tap sends play while music is inactive; once the audio service reports music
        // active, the same button sends pause.
        view(R.id.music_play).performClick();
        shadowOf(audio()).setIsMusicActive(true);
        view(R.id.music_play).performClick();
        view(R.id.music_prev).performClick();
        view(R.id.btn_layout_slideup__next).performClick();
        List<String> commands = new ArrayList<>();
        // Only broadcasts with the music-service command action are collected, in send order,
        // taking each one's command extra.
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if ("com.android.music.musicservicecommand".equals(sent.getAction())) {
                commands.add(sent.getStringExtra("command"));
            }
        }
        assertEquals(List.of("play", "pause", "previous", "next"), commands);
        // The play button follows the player 3 s after the last skip.
        assertFalse(checked(view(R.id.music_play)));
        idle(2900);
        assertFalse(checked(view(R.id.music_play)));
        idle(200);
        assertTrue(checked(view(R.id.music_play)));
        app.sendBroadcast(new Intent("com.android.music.metachanged").putExtra("track", "Blue Moon"));
        // idle(0) delivers the queued broadcast, so the receiver has set the track title before it
        // is read.
        idle(0);
        assertEquals("Blue Moon", ((TextView) view(R.id.music_name)).getText().toString());
    }

    @Test
    public void calculatorStartsTheFirstCalculatorWithALaunchIntentAndUnlocks() {
        // Only the second package gets a MAIN/LAUNCHER activity, so the lock is expected to pass
        // over the first package and start the second.
        install("com.example.calculator", false);
        install("com.example.calculator2", true);
        start();
        view(R.id.imv_calculator).performClick();
        assertEquals("com.example.calculator2", shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void alarmWithPasscodeStartsAfterTheRightCode() {
        assertStartsAfterThePasscode(R.id.imv_timmer, "android.intent.action.SET_ALARM");
    }

    /**
     * Registers a package with the shadow package manager. When launchable, it also adds a .Main
     * activity with a MAIN/LAUNCHER filter, which a launch intent for the package resolves to;
     * without it, the package has no launch intent.
     */
    private void install(String packageName, boolean launchable) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(app.getPackageManager()).installPackage(info);
        if (launchable) {
            ComponentName main = new ComponentName(packageName, packageName + ".Main");
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
        }
    }

    /**
     * Builds a single-pointer event at window coordinates with the current uptime and sends it
     * through the activity, so the window's view tree routes it as it would a real touch. The
     * event is recycled after dispatch because obtain() takes it from a pool.
     */
    private void touch(int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(0L, SystemClock.uptimeMillis(), action, x, y, 0);
        activity.dispatchTouchEvent(event);
        event.recycle();
    }

    /**
     * Reads state_checked from the view's drawable state, so it works for any view whose drawables
     * reflect that state, not only Checkable widgets.
     */
    private static boolean checked(View toggle) {
        return StateSet.stateSetMatches(new int[] { android.R.attr.state_checked }, toggle.getDrawableState());
    }

    private WifiManager wifi() {
        return (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
    }

    private AudioManager audio() {
        return (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
    }
}
