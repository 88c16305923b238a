/*
 * Shared setup for the lock tests. settings() writes default shared preferences, and start()
 * builds ScreenLockActivity through its full start-up and keeps the activity and its LockView.
 * view(), type() and idle() then act on them. Settings must be committed before start(), and every
 * helper except settings() and idle() needs start() first. idle() moves the paused main looper's
 * clock so that delayed work in the lock runs.
 */
package com.zenvavio.workspace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.zenvavio.workspace.activity.ScreenLockActivity;
import com.zenvavio.workspace.password.phone8.lock.R;
import com.zenvavio.workspace.ui.LockView;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** Starts the lock as the app does, and gives the tests its settings, views and time. */
@RunWith(RobolectricTestRunner.class)
public abstract class LockTestBase {
    /**
     * This is the test application the activity runs in, so services and preferences read through
     * it are the ones the lock uses.
     */
    protected final Application app = RuntimeEnvironment.getApplication();
    protected ScreenLockActivity activity;
    protected LockView lockView;

    protected SharedPreferences.Editor settings() {
        return PreferenceManager.getDefaultSharedPreferences(app).edit();
    }

    protected void start() {
        activity = Robolectric.buildActivity(ScreenLockActivity.class).setup().get();
        // The LockView is the first child of the content frame, that is, the view the activity set
        // as its content.
        lockView = (LockView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Starts the lock with the passcode 1234. */
    protected void startWithPasscode() {
        settings().putInt("key_password_type", 1).putString("key_password", "1234").commit();
        start();
    }

    /** Taps the digits on the keypad. */
    protected void type(String digits) {
        // For each digit, every keypad button whose label starts with that character is clicked; a
        // digit with no such button is skipped.
        ViewGroup keys = view(R.id.psw_keys);
        for (char digit : digits.toCharArray()) {
            for (int i = 0; i < keys.getChildCount(); i++) {
                if (((Button) keys.getChildAt(i)).getText().charAt(0) == digit) {
                    keys.getChildAt(i).performClick();
                }
            }
        }
    }

    /**
     * With the passcode, the button turns the pager to the keypad and starts nothing; the right
     * code then starts the action and unlocks.
     */
    protected void assertStartsAfterThePasscode(int button, String action) {
        startWithPasscode();
        view(button).performClick();
        // Page 0 is the keypad page. getNextStartedActivity consumes the record, so null here
        // means the button started nothing yet.
        assertEquals(0, ((ViewPager) view(R.id.viewpager)).getCurrentItem());
        assertNull(shadowOf(activity).getNextStartedActivity());
        type("1234");
        assertEquals(action, shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(activity.isFinishing());
    }

    @SuppressWarnings("unchecked")
    protected <T extends View> T view(int id) {
        return (T) activity.findViewById(id);
    }

    /**
     * idle(0) only runs tasks that are already due, such as delivered broadcasts.
     */
    protected static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
