/*
 * Checks the ways the lock is left: sliding to the keypad page, typing the passcode, and the
 * camera button with and without a passcode or lock-activity mode. Each test starts the lock
 * through LockTestBase, then turns the ViewPager or taps views. The result is judged from whether
 * the activity is finishing and which activity it started. The first test also binds a real
 * ScreenLockService so the unlock sound can be checked.
 */
package com.zenvavio.workspace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.SoundPool;
import android.os.Vibrator;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.zenvavio.workspace.activity.ScreenLockActivity;
import com.zenvavio.workspace.password.phone8.lock.R;
import com.zenvavio.workspace.service.ScreenLockService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class UnlockTest extends LockTestBase {

    @Test
    public void slidingToTheFirstPageUnlocksWithVibrationSoundAndOneCallback() {
        Intent intent = new Intent(app, ScreenLockService.class);
        ScreenLockService service = Robolectric.buildService(ScreenLockService.class, intent).create().get();
        // Registers the service's binder for bindService, so the activity's bind to
        // ScreenLockService gets this instance and its sound pool.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, ScreenLockService.class), service.onBind(intent));
        start();
        // A one-element array lets the lambda count its calls.
        int[] told = { 0 };
        lockView.setUnlockCallback(() -> told[0]++);
        ViewPager pager = view(R.id.viewpager);
        // Going 0, 1, 0 reaches the unlock page twice, but the callback must run only once.
        pager.setCurrentItem(0);
        pager.setCurrentItem(1);
        pager.setCurrentItem(0);
        assertTrue(activity.isFinishing());
        assertEquals(1, told[0]);
        // The unlock vibrates for 50 ms and plays R.raw.unlock through the service's private
        // soundPool.
        assertEquals(50L, shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        SoundPool sounds = ReflectionHelpers.getField(service, "soundPool");
        assertTrue(shadowOf(sounds).wasResourcePlayed(R.raw.unlock));
    }

    @Test
    public void rightPasscodeUnlocks() {
        startWithPasscode();
        ((ViewPager) view(R.id.viewpager)).setCurrentItem(0);
        assertFalse(activity.isFinishing());
        type("1234");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void wrongPasscodeIsClearedWithAHintAndLeavingThePageClearsTyping() {
        startWithPasscode();
        ViewPager pager = view(R.id.viewpager);
        pager.setCurrentItem(0);
        // Four wrong digits clear the field and show the wrong-passcode toast.
        type("1111");
        assertEquals("", ((TextView) view(R.id.psw_code)).getText().toString());
        assertEquals(app.getString(R.string.wrong_passcode), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        // Leaving the page must clear the partial "12"; otherwise the later "1234" would be
        // appended to it and not match.
        type("12");
        pager.setCurrentItem(1);
        assertEquals("", ((TextView) view(R.id.psw_code)).getText().toString());
        pager.setCurrentItem(0);
        type("1234");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cameraWithoutPasscodeStartsTheCameraAndUnlocks() {
        start();
        view(R.id.camera).performClick();
        assertEquals("android.media.action.STILL_IMAGE_CAMERA", shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cameraWithPasscodeStartsAfterTheRightCode() {
        assertStartsAfterThePasscode(R.id.camera, "android.media.action.STILL_IMAGE_CAMERA");
    }

    @Test
    public void cameraInLockActivityModeWithPasscodeStartsTheLockActivity() {
        // In lock-activity mode with a passcode, the camera button starts ScreenLockActivity
        // itself and the current lock does not finish.
        settings().putBoolean("key_lock_activity", true).commit();
        startWithPasscode();
        view(R.id.camera).performClick();
        assertEquals(ScreenLockActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertFalse(activity.isFinishing());
    }
}
