/*
 * Checks what the started lock shows and how it reacts to settings, screen and call broadcasts,
 * and also tests two DeviceUtils helpers on their own. Settings are written to default shared
 * preferences before start(), since the lock reads them while starting. Pixel checks draw a view
 * into a bitmap with draw(), which relies on the native graphics mode set on the class, and
 * shimmer() reads the text view's private animation offset. Time-based checks advance the paused
 * main looper through idle().
 */
package com.zenvavio.workspace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import com.zenvavio.workspace.password.phone8.lock.R;
import com.zenvavio.workspace.ui.UnlockView;
import com.zenvavio.workspace.util.DeviceUtils;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LockScreenTest extends LockTestBase {

    @Test
    public void showsMainPageSlideTextAndBuiltInWallpaperWhenGalleryFileIsMissing() {
        // A gallery path with no file behind it makes the lock fall back to its built-in
        // wallpaper.
        settings().putString("key_set_gallery", "/missing/wallpaper.png").commit();
        // Any AsyncTask work now runs at once on the calling thread, so background loading has
        // finished by the time start() returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        start();
        idle(100);
        // Page 1 is the main page; page 0 holds the keypad in the passcode tests.
        assertEquals(1, ((ViewPager) view(R.id.viewpager)).getCurrentItem());
        // The slide text is the string resource with "> " in front.
        assertEquals("> " + app.getString(R.string.slide_to_unlock), ((TextView) view(R.id.unlock_view)).getText());
        // The built-in wallpaper: an orange disc on dark blue.
        Bitmap screen = draw(view(R.id.backgroud));
        assertEquals(0xFFFF7043, screen.getPixel(screen.getWidth() / 2, screen.getHeight() / 2));
        assertEquals(0xFF1A237E, screen.getPixel(2, 2));
        // The blurred copy waits, unseen, for notifications; the lock's own strip replaces the status bar.
        assertNotNull(view(R.id.iv_image).getBackground());
        assertEquals(0.0f, view(R.id.iv_image).getAlpha(), 0.0f);
        assertEquals(View.VISIBLE, view(R.id.notifi_view).getVisibility());
        assertEquals(View.SYSTEM_UI_FLAG_FULLSCREEN, lockView.getSystemUiVisibility());
    }

    @Test
    public void galleryWallpaperStatusBarAndEmptySlideTextSettingsApply() throws Exception {
        File gallery = File.createTempFile("wallpaper", ".png");
        Bitmap green = Bitmap.createBitmap(30, 40, Bitmap.Config.ARGB_8888);
        green.eraseColor(Color.GREEN);
        try (FileOutputStream out = new FileOutputStream(gallery)) {
            green.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // A status-bar setting of true hides the lock's own strip and leaves the system status bar
        // visible. An empty slide text stays empty, without the "> " prefix.
        settings().putString("key_set_gallery", gallery.getPath()).putBoolean("key_statu_bar", true)
                .putString("key_sliding_text", "").commit();
        start();
        Bitmap screen = draw(view(R.id.backgroud));
        // The centre pixel is green although the picture is only 30×40, so the picture is sized or
        // placed to cover the middle of the view.
        assertEquals(Color.GREEN, screen.getPixel(screen.getWidth() / 2, screen.getHeight() / 2));
        assertEquals(View.GONE, view(R.id.notifi_view).getVisibility());
        assertEquals(View.SYSTEM_UI_FLAG_VISIBLE, lockView.getSystemUiVisibility());
        assertEquals("", ((TextView) view(R.id.unlock_view)).getText().toString());
    }

    @Test
    public void textIsShortenedToFitTheWidth() {
        Paint paint = new Paint();
        // The width is the measured width of "> Slide", rounded up, so that prefix just fits.
        int width = (int) Math.ceil(paint.measureText("> Slide"));
        // The longer text is cut to exactly that prefix, with no ellipsis; text that already fits
        // comes back unchanged.
        assertEquals("> Slide", DeviceUtils.fitText(paint, "> Slide to unlock", width));
        assertEquals("> Slide", DeviceUtils.fitText(paint, "> Slide", width));
    }

    @Test
    public void blurGivesABlurredCopyOfTheSameSize() {
        Bitmap source = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        source.eraseColor(Color.WHITE);
        // Columns 0–19 become black and columns 20–39 stay white.
        for (int y = 0; y < 20; y++) {
            for (int x = 0; x < 20; x++) {
                source.setPixel(x, y, Color.BLACK);
            }
        }
        Bitmap blurred = DeviceUtils.blur(source, app);
        assertEquals(40, blurred.getWidth());
        assertEquals(20, blurred.getHeight());
        // The outer columns keep their colour. Column 20, the first white one, is mixed with its
        // black neighbours, so its red channel lies strictly between 0 and 255.
        assertEquals(Color.BLACK, blurred.getPixel(0, 10));
        assertEquals(Color.WHITE, blurred.getPixel(39, 10));
        int edge = Color.red(blurred.getPixel(20, 10));
        assertTrue(edge > 0 && edge < 255);
        // The source is left unchanged, so blur returns a separate bitmap.
        assertEquals(Color.WHITE, source.getPixel(20, 10));
    }

    @Test
    public void screenOnRunsTheShimmerAndScreenOffStopsIt() {
        start();
        UnlockView text = view(R.id.unlock_view);
        // While the screen is off the offset stays 0. After screen on it has moved within 500 ms
        // and moves again in the next 500 ms, so the animation keeps running.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle(500);
        assertEquals(0.0f, shimmer(text), 0.0f);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        idle(500);
        float moved = shimmer(text);
        assertTrue(moved > 0.0f);
        idle(500);
        assertNotEquals(moved, shimmer(text), 0.0f);
    }

    @Test
    public void storedScreenSizeOnlyGrows() {
        // A stored width of 5000, larger than the screen, is kept. The height, not set here, takes
        // the lock view's height.
        settings().putInt("key_screen_width", 5000).commit();
        start();
        assertEquals(5000, DeviceUtils.getSavedScreenWidth(app));
        assertEquals(lockView.getHeight(), DeviceUtils.getSavedScreenHeight(app));
        // This guards against both heights being 0, which would let the equality above pass with
        // nothing saved.
        assertTrue(lockView.getHeight() > 0);
    }

    @Test
    public void aCallHidesTheLockAndIdleShowsItAgain() {
        start();
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // The broadcast carries no state extra, so the lock must read the call state from the
        // telephony service; idle(0) then delivers the broadcast.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        idle(0);
        assertEquals(View.GONE, lockView.getVisibility());
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        idle(0);
        assertEquals(View.VISIBLE, lockView.getVisibility());
    }

    @Test
    public void refusedProtectionCheckReleasesTheLockAfterFiveMinutes() {
        start();
        // 299 000 ms is one second short of five minutes (300 000 ms); the extra second crosses
        // that limit, and the activity finishes.
        idle(299_000);
        assertFalse(activity.isFinishing());
        idle(1_000);
        assertTrue(activity.isFinishing());
    }

    /**
     * Reads the private float field by reflection, so the name must match the field in UnlockView.
     */
    private static float shimmer(UnlockView text) {
        return ReflectionHelpers.getField(text, "shimmerOffset");
    }

    /**
     * Draws the view at its laid-out size, so it must be called after start() has laid the view
     * out.
     */
    private static Bitmap draw(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }
}
