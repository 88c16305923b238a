/*
 * Renders the started lock twice for a visual check: once after a second of main-looper time, and
 * once with the control panel expanded. Along the way it prints the page count, current page,
 * slide text, and which control ids resolve to views. Native graphics mode makes the drawing
 * produce real pixels in the PNG files. The activity stays alive throughout, so both pictures come
 * from the same view tree.
 */
package com.zenvavio.workspace;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.zenvavio.workspace.activity.ScreenLockActivity;
import com.zenvavio.workspace.controlcenter.ControlLayout;
import com.zenvavio.workspace.password.phone8.lock.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

/**
 * The start: runs ScreenLockActivity, writes the screen to target/lock.png (and with the control
 * panel open to target/lock-panel.png) and prints what the lock shows. Run with: mvn -B -q test -Dtest=LaunchLock
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchLock {
    @Test
    public void launch() throws Exception {
        ScreenLockActivity activity = Robolectric.buildActivity(ScreenLockActivity.class).setup().get();
        // This runs the posted and delayed work of the first second before the screen is drawn.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View screen = activity.getWindow().getDecorView();
        write(screen, "target/lock.png");
        ViewPager pager = (ViewPager) activity.findViewById(R.id.viewpager);
        System.out.println("Lock screen written to target/lock.png (" + screen.getWidth() + "x" + screen.getHeight() + ")");
        System.out.println("Pages: " + pager.getAdapter().getCount() + ", showing page " + pager.getCurrentItem());
        System.out.println("Slide text: " + ((TextView) activity.findViewById(R.id.unlock_view)).getText());
        // Each id is named by its resource entry name, which exists even if the layout lacks the
        // view, so a missing control is reported instead of failing the run.
        int[] controls = { R.id.camera, R.id.toggle_wifi, R.id.toogle_bluetooth, R.id.toogle_orientation,
                R.id.mode_ring, R.id.skb_layout_slideup_brightness, R.id.seekbar_volumn, R.id.music_prev,
                R.id.music_play, R.id.btn_layout_slideup__next, R.id.imv_flash, R.id.imv_timmer,
                R.id.imv_calculator, R.id.imv_camera, R.id.notify_listview };
        StringBuilder found = new StringBuilder("Controls found:");
        for (int id : controls) {
            View control = activity.findViewById(id);
            found.append(' ').append(activity.getResources().getResourceEntryName(id))
                    .append(control == null ? "(missing)" : "");
        }
        System.out.println(found);
        ((ControlLayout) activity.findViewById(R.id.sliding_layout)).setSlideState(ControlLayout.SlideState.EXPANDED);
        write(screen, "target/lock-panel.png");
        System.out.println("Control panel opened: target/lock-panel.png");
    }

    private static void write(View screen, String path) throws Exception {
        // The bitmap uses the decor view's laid-out size; createBitmap throws if either side is 0.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        try (OutputStream out = new FileOutputStream(path)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
