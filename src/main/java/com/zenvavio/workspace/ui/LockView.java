/*
 * Implements a full-screen lock screen as a LinearLayout whose ViewPager holds two pages. Index 0
 * is either a password page or a plain page, and index 1 is the main page with the slide-to-unlock
 * text, quick toggles, sliders, music buttons and a notification list. onFinishInflate reads
 * preferences, builds the pages and wires the controls. onAttachedToWindow registers the screen,
 * phone-state and music receivers, and onDetachedFromWindow unregisters them, cancels posted tasks
 * and frees the wallpaper bitmap and camera. Delayed work runs through one Handler: call polling,
 * fading, debounced toggles, music sync and notification list updates. Unlocking funnels through
 * dismissLock, and in password mode the camera, calculator, alarm and notification actions are
 * handed to the password page.
 */
package com.zenvavio.workspace.ui;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.Vibrator;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zenvavio.workspace.helper.ShimmerController;
import com.zenvavio.workspace.activity.ScreenLockActivity;
import com.zenvavio.workspace.activity.Wallpaper;
import com.zenvavio.workspace.callback.LockListener;
import com.zenvavio.workspace.controlcenter.ControlLayout;
import com.zenvavio.workspace.controlcenter.SettingsPrefs;
import com.zenvavio.workspace.controlcenter.SystemControl;
import com.zenvavio.workspace.controlcenter.ThreeStateButton;
import com.zenvavio.workspace.controlcenter.ToggleImageButton;
import com.zenvavio.workspace.util.DeviceUtils;
import com.zenvavio.workspace.lib.ZenvavioWorkspace;
import com.zenvavio.workspace.noti.NotificationItem;
import com.zenvavio.workspace.noti.NotificationListener;
import com.zenvavio.workspace.noti.NotificationService;
import com.zenvavio.workspace.password.phone8.lock.R;
import com.zenvavio.workspace.service.ScreenLockService;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class LockView extends LinearLayout implements View.OnClickListener, AdapterView.OnItemClickListener, SeekBar.OnSeekBarChangeListener, ThreeStateButton.ModeListener, ToggleImageButton.ToggleListener, NotificationListener {
    /**
     * Sharp wallpaper drawn behind the pages. WallpaperLoadTask reads it on a background thread to
     * build the blurred copy, and onDetachedFromWindow recycles it.
     */
    private Bitmap wallpaperBitmap;
    private NotifyAdapter notificationAdapter;
    /**
     * Strongest background dim as a fraction of full opacity. At 0.5 the darkest overlay colour
     * has alpha (int)(255 * 0.5) = 127.
     */
    private float maxDim;
    /**
     * Static, so every LockView shares one value. onFinishInflate sets it to 0, so the password or
     * plain page sits left of the main page at index 1.
     */
    public static int passwordPageIndex = 2;
    private Vibrator vibrator;
    private boolean soundEnabled;
    private ScreenLockService lockService;
    /**
     * True when DeviceUtils reports a non-zero password type. It decides whether actions run
     * directly or are routed through the password page.
     */
    boolean passwordMode;
    private LockListener lockListener;
    private Bitmap blurredBitmap;
    private ShimmerController shimmerController;
    private UnlockView unlockView;
    /**
     * Once true, setViewAlpha ignores further calls, which freezes the blurred overlay at the
     * alpha it had when the notifications first appeared.
     */
    private boolean animating;
    /**
     * When true, opening the camera starts ScreenLockActivity, and the fade colours are painted
     * onto the password and main page backgrounds.
     */
    boolean lockActivityMode;
    /**
     * Shared between the handler loop and PageChangeListener, which sets its alpha and cancelled
     * flag directly to steer the fade.
     */
    private FadeRunnable fadeTask;
    private boolean blurEnabled;
    private Camera camera;
    /**
     * The torch state as last toggled by flashTask. It is flipped after setFlashlight runs, even
     * if that call failed inside its own catch.
     */
    private boolean flashOn;
    /**
     * Screen sizes stored by earlier runs. onSizeChanged only writes a new size to preferences
     * when the measured one is larger.
     */
    private int savedScreenHeight;
    private int savedScreenWidth;
    private TelephonyManager telephonyManager;
    private PowerManager powerManager;

    /**
     * Field initializers such as handler and pageViews run before this body, whatever their place
     * in the class, so the runnables below can refer to them. The tasks only read the managers and
     * views when they run, and those are assigned later in onFinishInflate.
     */
    public LockView(Context context) {
        super(context);
        maxDim = 0.5f;
        animating = false;
        controlExpanded = false;
        slideIdle = true;
        // Both receivers are created here but registered only while the view is attached to a
        // window.
        screenReceiver = new ScreenReceiver();
        musicReceiver = new MusicReceiver();
        // Polling interval for the call state, in milliseconds. A 500 ms gap means roughly two
        // checks per second while the screen is on.
        callCheckDelay = 500L;
        // Self-rescheduling poll. Each run sets the call visibility, then posts itself again only
        // while the screen is on and the task has not been nulled by onDetachedFromWindow. An
        // exception ends the loop, because the repost sits inside the try.
        callStateTask = new Runnable() {
            @Override
            public void run() {
                try {
                    // Any ringing or active call sets the listener's call visibility to GONE;
                    // idle sets it to VISIBLE.
                    if (telephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE) {
                        if (lockListener != null) {
                            lockListener.setCallVisibility(View.GONE);
                        }
                    } else if (lockListener != null) {
                        lockListener.setCallVisibility(View.VISIBLE);
                    }

                    // When the screen turns off, this check stops the loop. ScreenReceiver
                    // restarts it on the next screen-on below Android O.
                    if (powerManager.isScreenOn() && callStateTask != null) {
                        handler.postDelayed(callStateTask, callCheckDelay);
                    }

                } catch(Exception exception) {
                    exception.printStackTrace();
                }

            }
        };
        // Forces an unlock through the listener. onFinishInflate posts it with a five-minute delay
        // when reflectNativeDip0 returns zero or less.
        timeoutTask = new Runnable() {
            @Override
            public void run() {
                if (lockListener != null) {
                    lockListener.onUnlock();
                }
            }
        };
        // Runs three seconds after a previous or next command, long enough for the player to
        // change track, and then aligns the play button's checked state with whether music is
        // playing.
        musicSkipTask = new Runnable() {
            @Override
            public void run() {
                if (musicPlayButton != null) {
                    musicPlayButton.setChecked(audioManager.isMusicActive());
                }
            }
        };
        // Debounce delay in milliseconds for the Wi-Fi, Bluetooth and flash toggles. Only the last
        // tap within 500 ms is applied.
        toggleDelay = 500L;
        // Toggles the torch relative to flashOn. Because onClick re-posts it after removing any
        // pending run, two taps within 500 ms cause a single toggle, not two.
        flashTask = new Runnable() {
            @Override
            public void run() {
                setFlashlight(!flashOn);
                flashOn = !flashOn;
            }
        };
        // Reads wifiEnabled when it runs, not when it was posted. Tapping on and then off within
        // 500 ms therefore applies only "off", once.
        wifiTask = new Runnable() {
            @Override
            public void run() {
                SystemControl.setWifiEnabled(LockView.this.context, wifiEnabled);
            }
        };
        // Same debounce pattern as wifiTask, reading bluetoothEnabled at run time.
        bluetoothTask = new Runnable() {
            @Override
            public void run() {
                SystemControl.setBluetoothEnabled(bluetoothEnabled);
            }
        };
        // Binding happens only when the sound preference is on. Until onServiceConnected fires,
        // lockService is null and dismissLock plays no sound.
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name){
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // Only a local binder from ScreenLockService is accepted. Any other binder leaves
                // lockService null.
                if (binder instanceof ScreenLockService.LocalBinder) {
                    lockService = ((ScreenLockService.LocalBinder) binder).getService();
                    lockService.loadSound();
                }
            }
        };
        // Backing list for NotifyAdapter. It is changed only inside runnables posted by
        // queueNotification, and the adapter's count and rows read it.
        notifications = new ArrayList<NotificationItem>();
        this.context = context;
    }

    /**
     * Used when the view is inflated from layout XML. It performs the same setup as the
     * one-argument constructor, so both paths start with identical tasks, receivers and delays.
     */
    public LockView(Context context, AttributeSet attributeset) {
        super(context, attributeset);
        maxDim = 0.5f;
        animating = false;
        controlExpanded = false;
        slideIdle = true;
        screenReceiver = new ScreenReceiver();
        musicReceiver = new MusicReceiver();
        callCheckDelay = 500L;
        callStateTask = new Runnable() {
            @Override
            public void run() {
                try {
                    if (telephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE) {
                        if (lockListener != null) {
                            lockListener.setCallVisibility(View.GONE);
                        }
                    } else if (lockListener != null) {
                        lockListener.setCallVisibility(View.VISIBLE);
                    }

                    // Same stop condition as the other constructor: no screen, or the task was
                    // cleared on detach.
                    if (powerManager.isScreenOn() && callStateTask != null) {
                        handler.postDelayed(callStateTask, callCheckDelay);
                    }

                } catch(Exception exception) {
                    exception.printStackTrace();
                }

            }
        };
        timeoutTask = new Runnable() {
            @Override
            public void run() {
                if (lockListener != null) {
                    lockListener.onUnlock();
                }
            }
        };
        musicSkipTask = new Runnable() {
            @Override
            public void run() {
                if (musicPlayButton != null) {
                    musicPlayButton.setChecked(audioManager.isMusicActive());
                }
            }
        };
        toggleDelay = 500L;
        flashTask = new Runnable() {
            @Override
            public void run() {
                setFlashlight(!flashOn);
                flashOn = !flashOn;
            }
        };
        wifiTask = new Runnable() {
            @Override
            public void run() {
                SystemControl.setWifiEnabled(LockView.this.context, wifiEnabled);
            }
        };
        bluetoothTask = new Runnable() {
            @Override
            public void run() {
                SystemControl.setBluetoothEnabled(bluetoothEnabled);
            }
        };
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name){
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                if (binder instanceof ScreenLockService.LocalBinder) {
                    lockService = ((ScreenLockService.LocalBinder) binder).getService();
                    lockService.loadSound();
                }
            }
        };
        notifications = new ArrayList<NotificationItem>();
        this.context = context;
    }

    /**
     * The callback is fired at most once. dismissLock nulls it after calling it, and
     * onDetachedFromWindow also clears it.
     */
    public final void setUnlockCallback(LockListener.UnlockCallback callback)
    {
        unlockCallback = callback;
    }

    /**
     * Runs after the layout children exist, so findViewById works here. The order matters:
     * managers and fadeTask first, then the pages and pager, then the wallpaper (which needs
     * backgroundView), then controls and notifications.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        fadeTask = new FadeRunnable();
        powerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
        telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        int passwordtype = DeviceUtils.getPasswordType(context);
        // Any non-zero password type switches the view into password mode.
        passwordMode = passwordtype != 0;
        lockActivityMode = DeviceUtils.isLockActivityMode(context);
        savedScreenWidth = DeviceUtils.getSavedScreenWidth(context);
        savedScreenHeight = DeviceUtils.getSavedScreenHeight(context);
        DeviceUtils.init();
        // When the preference key_statu_bar is true, the notification view is hidden before
        // applyStatusBar gets the flag.
        boolean hasstatusbar = SettingsPrefs.getBoolean(context, "key_statu_bar", false);
        if (hasstatusbar)
        {
            findViewById(R.id.notifi_view).setVisibility(View.GONE);
        }

        DeviceUtils.applyStatusBar(this, hasstatusbar);
        View demo = inflate(context, R.layout.activity_demo, null);
        // With the camera preference off, the camera button is hidden rather than left without a
        // listener.
        if (SettingsPrefs.getBoolean(context, "key_camera", true))
        {
            demo.findViewById(R.id.camera).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    startCameraFlow();
                }
            });
        } else
        {
            demo.findViewById(R.id.camera).setVisibility(View.GONE);
        }
        inflate(context, R.layout.other, null);
        // Must be set before the pages are added, because it is the insertion index for the first
        // page and is read later by the adapter, fade code and actions.
        passwordPageIndex = 0;
        View main;
        // Only the password layout holds a PswView. It gets a back-reference so it can call this
        // view's unlock and action methods.
        if (passwordMode)
        {
            main = inflate(context, R.layout.psw_view, null);
            ((PswView)main.findViewById(R.id.psw_view)).setLockView(this);
        } else
        {
            main = inflate(context, R.layout.other, null);
        }
        // Resulting order: index 0 is the password or plain page and index 1 is the main page.
        // Other code reaches the main page through pageViews.get(1).
        pageViews.add(passwordPageIndex, main);
        pageViews.add(1, demo);
        viewPager = (ViewPager)findViewById(R.id.viewpager);
        viewPager.setAdapter(new LockPagerAdapter());
        // Starts on the main page. Swiping right to index 0 either shows the password page or,
        // without a password, unlocks through onPageSelected.
        viewPager.setCurrentItem(1);
        viewPager.setOnPageChangeListener(new PageChangeListener());
        unlockView = (UnlockView)demo.findViewById(R.id.unlock_view);
        shimmerController = new ShimmerController();
        unlockView.setTextColor(Color.GRAY);
        unlockView.setShimmerColor(SettingsPrefs.getInt(context, "key_text_color", Color.WHITE));
        unlockView.setTypeface(DeviceUtils.getTypeface(context));
        String slidetext = SettingsPrefs.getString(context, "key_sliding_text", context.getString(R.string.slide_to_unlock));
        // An empty sliding text stays empty. Any other text gets a "> " prefix, so "slide to
        // unlock" becomes "> slide to unlock" before it is fitted to the screen width.
        if (!"".equals(slidetext))
        {
            slidetext = (new StringBuilder("> ")).append(slidetext).toString();
        }
        // fitText receives the paint of the unlock view, so the fitting uses the same font the
        // text is drawn with.
        slidetext = DeviceUtils.fitText(unlockView.getPaint(), slidetext, DeviceUtils.getScreenWidth(context));
        unlockView.setText(slidetext);
        unlockView.refresh();
        // The layout id is spelled "backgroud". loadWallpaper sets the drawable on this view, so
        // it must be found first.
        backgroundView = findViewById(R.id.backgroud);
        loadWallpaper();
        // Shimmer starts immediately only if the screen is already on. Otherwise ScreenReceiver
        // starts it on screen-on.
        if (powerManager.isScreenOn())
        {
            setUnlockViewActive(true);
        }
        if (SettingsPrefs.getBoolean(context, "key_vibrate", true))
        {
            vibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
        }
        soundEnabled = SettingsPrefs.getBoolean(context, "key_sound", true);
        // The unlock sound needs a bound service. onDetachedFromWindow unbinds only under the same
        // flag, which keeps bind and unbind paired.
        if (soundEnabled)
        {
            try
            {
                // The unlock sound is loaded once the service connects, so lockService stays
                // null until then.
                context.bindService(new Intent(context, ScreenLockService.class), serviceConnection, Context.BIND_AUTO_CREATE);
            }
            catch (Exception exception)
            {
                exception.printStackTrace();
            }
        }
        ZenvavioWorkspace lbase = new ZenvavioWorkspace();
        // When reflectNativeDip0 returns zero or less, timeoutTask is posted to unlock after
        // 300000 ms, that is five minutes.
        if (lbase.reflectNativeDip0(context) <= 0)
        {
            handler.postDelayed(timeoutTask, 300000L);
        }
        audioManager = (AudioManager)getContext().getSystemService(Context.AUDIO_SERVICE);
        musicNameView = (TextView)demo.findViewById(R.id.music_name);
        demo.findViewById(R.id.imv_flash).setOnClickListener(this);
        demo.findViewById(R.id.imv_calculator).setOnClickListener(this);
        demo.findViewById(R.id.imv_timmer).setOnClickListener(this);
        ((ToggleImageButton)demo.findViewById(R.id.toggle_wifi)).setChecked(SystemControl.isWifiEnabled(context));
        ((ToggleImageButton)demo.findViewById(R.id.toogle_bluetooth)).setChecked(SystemControl.isBluetoothEnabled());
        ((ToggleImageButton)demo.findViewById(R.id.toogle_orientation)).setChecked(SystemControl.isAutoRotate(context));
        ((ToggleImageButton)demo.findViewById(R.id.toggle_wifi)).setToggleListener(this);
        ((ToggleImageButton)demo.findViewById(R.id.toogle_bluetooth)).setToggleListener(this);
        ((ToggleImageButton)demo.findViewById(R.id.toogle_orientation)).setToggleListener(this);
        // Above Android M the same mode_ring view is treated as a two-state toggle between ring
        // and vibrate. On M and below it is a three-state button driven through setRingMode.
        if(Build.VERSION.SDK_INT>Build.VERSION_CODES.M){
            ((ToggleImageButton)demo.findViewById(R.id.mode_ring)).setToggleListener(this);
            ((ToggleImageButton)demo.findViewById(R.id.mode_ring)).setChecked(SystemControl.isRingerOn(getContext()));
        }
        else {
            ((ThreeStateButton)demo.findViewById(R.id.mode_ring)).setModeListener(this);
            ((ThreeStateButton)demo.findViewById(R.id.mode_ring)).setMode(SystemControl.getRingerMode(getContext()));
        }
        demo.findViewById(R.id.music_prev).setOnClickListener(this);
        musicPlayButton = (ToggleImageButton)demo.findViewById(R.id.music_play);
        musicPlayButton.setOnClickListener(this);
        demo.findViewById(R.id.btn_layout_slideup__next).setOnClickListener(this);
        demo.findViewById(R.id.imv_camera).setOnClickListener(this);
        volumeBar = (SeekBar)demo.findViewById(R.id.seekbar_volumn);
        // The bar's range is the device's own maximum for the music stream.
        volumeBar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        // The progress is set before the listener is attached, so this initial value does not
        // trigger onProgressChanged and does not write the volume back.
        volumeBar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        volumeBar.setOnSeekBarChangeListener(this);
        brightnessBar = (SeekBar)demo.findViewById(R.id.skb_layout_slideup_brightness);
        // Brightness uses the 0 to 255 scale that SystemControl.getBrightness returns, and the
        // listener receives the same range.
        brightnessBar.setMax(255);
        brightnessBar.setProgress(SystemControl.getBrightness(context));
        brightnessBar.setOnSeekBarChangeListener(this);
        slidingLayout = (ControlLayout)demo.findViewById(R.id.sliding_layout);
        // Two slide listeners watch the control panel: one for fading, one for keeping state in
        // sync. Both get this view as their argument.
        slidingLayout.addSlideListener(new PanelFadeListener(this));
        slidingLayout.addSlideListener(new PanelSyncListener(this));
        // The notification service instance is only looked up from KitKat on. Below that it stays
        // null and the whole notification list setup is skipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ) {
            notificationService = NotificationService.getInstance();
        }
        // Without a service, notificationAdapter stays null. ScreenReceiver checks for that before
        // refreshing the list.
        if (notificationService != null)
        {
            notificationService.refresh();
            notificationAdapter = new NotifyAdapter(context);
            NotifyListView notifylistview = (NotifyListView)demo.findViewById(R.id.notify_listview);
            notifylistview.setAdapter(notificationAdapter);
            notifylistview.setOnItemClickListener(this);
            notifylistview.setTapEnabled(true);
            notifylistview.setItemTapListener(new NotificationTapListener(this));
            notificationService.setListener(this);
        }
    }

    /**
     * Registration is tied to the window lifetime and paired with the unregister calls in
     * onDetachedFromWindow.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        IntentFilter intentfilter = new IntentFilter();
        // Priority 1000 lets this receiver be called early for ordered broadcasts. Screen on and
        // off can only be received by a receiver registered at runtime, like this one.
        intentfilter.setPriority(1000);
        intentfilter.addAction(Intent.ACTION_SCREEN_ON);
        intentfilter.addAction(Intent.ACTION_SCREEN_OFF);
        intentfilter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        // The same receiver also handles phone-state changes, which update the call visibility
        // without waiting for the poll.
        context.registerReceiver(screenReceiver, intentfilter);
        try
        {
            IntentFilter intentfilter1 = new IntentFilter();
            intentfilter1.addAction("com.android.music.metachanged");
            intentfilter1.addAction("com.android.music.playstatechanged");
            intentfilter1.addAction("com.android.music.playbackcomplete");
            intentfilter1.addAction("com.android.music.queuechanged");
            intentfilter1.addAction("com.nullsoft.winamp.metachanged");
            intentfilter1.addAction("com.amazon.mp3.metachanged");
            intentfilter1.addAction("com.sonyericsson.music.metachanged");
            intentfilter1.addAction("com.samsung.sec.android.MusicPlayer.metachanged");
            intentfilter1.addAction("com.andrew.apollo.metachanged");
            intentfilter1.addAction("com.htc.music.playstatechanged");
            intentfilter1.addAction("com.htc.music.playbackcomplete");
            intentfilter1.addAction("com.htc.music.metachanged");
            intentfilter1.addAction("com.miui.player.playstatechanged");
            intentfilter1.addAction("com.miui.player.playbackcomplete");
            intentfilter1.addAction("com.miui.player.metachanged");
            intentfilter1.addAction("com.real.IMP.playstatechanged");
            intentfilter1.addAction("com.real.IMP.playbackcomplete");
            intentfilter1.addAction("com.real.IMP.metachanged");
            intentfilter1.addAction("com.sonyericsson.music.playbackcontrol.ACTION_TRACK_STARTED");
            intentfilter1.addAction("com.sonyericsson.music.playbackcontrol.ACTION_PAUSED");
            intentfilter1.addAction("com.sonyericsson.music.TRACK_COMPLETED");
            intentfilter1.addAction("com.sonyericsson.music.metachanged");
            intentfilter1.addAction("com.sonyericsson.music.playbackcomplete");
            intentfilter1.addAction("com.sonyericsson.music.playstatechanged");
            intentfilter1.addAction("com.rdio.android.metachanged");
            intentfilter1.addAction("com.rdio.android.playstatechanged");
            intentfilter1.addAction("com.samsung.sec.android.MusicPlayer.playstatechanged");
            intentfilter1.addAction("com.samsung.sec.android.MusicPlayer.playbackcomplete");
            intentfilter1.addAction("com.samsung.sec.android.MusicPlayer.metachanged");
            intentfilter1.addAction("com.sec.android.app.music.playstatechanged");
            intentfilter1.addAction("com.sec.android.app.music.playbackcomplete");
            intentfilter1.addAction("com.sec.android.app.music.metachanged");
            intentfilter1.addAction("com.nullsoft.winamp.playstatechanged");
            intentfilter1.addAction("com.spotify.music.metadatachanged");
            intentfilter1.addAction("com.amazon.mp3.playstatechanged");
            intentfilter1.addAction("com.rhapsody.playstatechanged");
            intentfilter1.addAction("com.maxmpz.audioplayer.playstatechanged");
            intentfilter1.addAction("fm.last.android.metachanged");
            intentfilter1.addAction("fm.last.android.playbackpaused");
            intentfilter1.addAction("fm.last.android.playbackcomplete");
            intentfilter1.addAction("com.adam.aslfms.notify.playstatechanged");
            intentfilter1.addAction("net.jjc1138.android.scrobbler.action.MUSIC_STATUS");
            // MusicReceiver only reads track-name extras, so each action listed here serves just
            // to refresh the now-playing title.
            context.registerReceiver(musicReceiver, intentfilter1);
        } catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    /**
     * Each step below sits in one try block, so an exception skips the remaining cleanup.
     * super.onDetachedFromWindow still runs because it is outside the block.
     */
    @Override
    protected void onDetachedFromWindow() {
        try
        {
            handler.removeCallbacks(fadeTask);
            handler.removeCallbacks(musicSkipTask);
            if (shimmerController != null)
            {
                shimmerController.release();
            }
            if (callStateTask != null)
            {
                handler.removeCallbacks(callStateTask);
                // Nulling the task stops a run already on the queue from posting itself again,
                // since the repost checks for null.
                callStateTask = null;
            }
            handler.removeCallbacks(flashTask);
            handler.removeCallbacks(wifiTask);
            handler.removeCallbacks(bluetoothTask);
            if (notificationService != null)
            {
                notificationService.setListener(null);
            }
            // Stops a fade loop that was already posted, in addition to removing its queued run.
            fadeTask.cancelled = true;
            // The drawable is detached and its bitmap reference dropped before the wallpaper
            // bitmap is recycled, so no draw uses a recycled bitmap.
            Drawable backgroundDrawable = backgroundView.getBackground();
            backgroundView.setBackgroundDrawable(null);
            if (backgroundDrawable instanceof WallpaperDrawable) {
                ((WallpaperDrawable)backgroundDrawable).clearBitmap(null);
            }

            // Only the sharp bitmap is recycled here. The blurred bitmap is referenced only from
            // the overlay drawable.
            if (wallpaperBitmap != null) {
                wallpaperBitmap.recycle();
                wallpaperBitmap = null;
            }
            pageViews.clear();
            try
            {
                context.unregisterReceiver(screenReceiver);
                context.unregisterReceiver(musicReceiver);
            }
            catch (Exception exception)
            {
                exception.printStackTrace();
            }
            // Unbinding happens only when bindService was attempted in onFinishInflate.
            // lockService is nulled first, so dismissLock cannot reach it afterwards.
            if (soundEnabled)
            {
                lockService = null;
                context.unbindService(serviceConnection);
            }
            unlockCallback = null;
            if (camera != null) {
                camera.release();
                camera = null;
            }
        }
        catch (Exception exception1) {
            exception1.printStackTrace();
        }
        super.onDetachedFromWindow();
    }

    /**
     * Any exception during child dispatch is printed and the event is reported as not handled
     * (false), instead of crashing the lock screen.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent motionevent) {
        boolean handled = false;
        try
        {
            handled = super.dispatchTouchEvent(motionevent);
        }
        catch (Exception exception) {
            exception.printStackTrace();
        }
        return handled;
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionevent) {
        boolean handled = false;
        try
        {
            handled = super.onTouchEvent(motionevent);
        }
        catch (Exception exception) {
            exception.printStackTrace();
        }
        return handled;
    }

    public final void setLockListener(LockListener callback)
    {
        lockListener = callback;
    }

    /**
     * Uses selectedIndex, which onItemClick sets before a direct send or before the password page
     * calls back. The lock is dismissed even if the index is stale or sending fails.
     */
    public final void sendPendingIntent() {
        try
        {
            notifications.get(selectedIndex).contentIntent.send();
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }
        dismissLock();
    }

    /**
     * Idempotent for the callbacks: unlockCallback and lockListener are each called once and then
     * nulled, so a second call only vibrates and plays the sound again.
     */
    public final void dismissLock() {
        try
        {
            if (unlockCallback != null)
            {
                unlockCallback.onUnlocked();
                unlockCallback = null;
            }
            // Unhooks the password page from this view so it can no longer call back into it after
            // unlocking.
            if (passwordMode)
            {
                ((PswView)pageViews.get(passwordPageIndex).findViewById(R.id.psw_view)).setLockView(null);
            }
            if (vibrator != null)
            {
                vibrator.vibrate(50L);
            }
            if (soundEnabled)
            {
                try
                {
                    if (lockService != null)
                    {
                        lockService.playUnlockSound();
                    }
                } catch (Exception exception)
                {
                    exception.printStackTrace();
                }
            }
            // The listener is called last, after feedback, and cleared so a later timeoutTask or
            // page change does not reach it.
            if (lockListener != null)
            {
                lockListener.onUnlock();
                lockListener = null;
            }
        }
        catch (Exception exception1)
        {
            exception1.printStackTrace();
        }
    }

    /**
     * Three paths. Password mode with lock activity starts ScreenLockActivity. Password mode
     * without it flags the password page to open the camera after the code is entered and switches
     * to that page. Without a password, the camera opens straight away.
     */
    public final void startCameraFlow() {
        if (passwordMode)
        {
            if (lockActivityMode)
            {
                Intent intent = new Intent(context, ScreenLockActivity.class);
                // NEW_TASK is required when starting an activity from a non-activity context.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                context.startActivity(intent);
            } else
            {
                ((PswView)pageViews.get(passwordPageIndex).findViewById(R.id.psw_view)).setOpenCamera(true);
                // The camera opens only after the password page verifies the code, because
                // setOpenCamera(true) was recorded first.
                viewPager.setCurrentItem(passwordPageIndex);
            }
        } else
        {
            openCamera();
        }
    }

    /**
     * Launches the still-image camera action from the view's context, so the new-task flag is
     * required, and then dismisses the lock whether or not the launch succeeded.
     */
    public final void openCamera() {
        try
        {
            Intent intent = new Intent("android.media.action.STILL_IMAGE_CAMERA");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            context.startActivity(intent);
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }
        dismissLock();
    }

    /**
     * Collects installed packages whose lowercase name contains "calcul", tries the first
     * package's launch intent, and falls back to the second only if the first has none. The lock
     * is dismissed either way.
     */
    public final void openCalculator() {
        List<String> calculatorApp = new ArrayList<>();
        PackageManager appmanager = context.getPackageManager();
        try
        {
            for (Iterator<PackageInfo> applist = appmanager.getInstalledPackages(0).iterator(); applist.hasNext(); )
            {

                PackageInfo next = applist.next();
                String appname = next.packageName;
                // Locale.US keeps lowercasing independent of the device language, for example the
                // Turkish dotted and dotless i.
                if (appname.toLowerCase(Locale.US).contains("calcul")) {
                    calculatorApp.add(next.packageName);
                }
            }
        } catch(Exception exception) {

            exception.printStackTrace();
        }

        // An empty list yields no intent. With two matches where the first has no launcher
        // activity, the second is started.
        Intent launchi = calculatorApp.isEmpty() ? null : appmanager.getLaunchIntentForPackage(calculatorApp.get(0));
        if (launchi == null) {

            // Only the first two matches are ever tried. A third or later calculator package is
            // ignored.
            if(calculatorApp.size()>1)
            {
                launchi = appmanager.getLaunchIntentForPackage(calculatorApp.get(1));
                if (launchi != null) {
                    launchi.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(launchi);
                }
            }


        } else {

            launchi.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(launchi);

        }

        dismissLock();
    }

    /**
     * Sends the standard set-alarm action. A failure such as no handling app is ignored, and the
     * lock is still dismissed.
     */
    public final void openAlarm() {
        try
        {
            Intent intent = new Intent("android.intent.action.SET_ALARM");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
        catch (Exception exception) { }
        dismissLock();
    }

    /**
     * The shimmer runs only while the screen is on, and it is a no-op before shimmerController
     * exists.
     */
    private void setUnlockViewActive(boolean active) {
        if (shimmerController != null) {
            if (active)
                shimmerController.start(unlockView);
            else
                shimmerController.stop(unlockView);
        }
    }

    /**
     * Falls back to the first bundled wallpaper resource when no saved wallpaper bitmap is
     * available. It then starts the blur task, with the blurred overlay hidden at alpha 0.
     */
    private void loadWallpaper() {
        WallpaperDrawable walldraw;
        wallpaperBitmap = DeviceUtils.loadWallpaperBitmap(context);

        if (wallpaperBitmap != null) {
            walldraw = new WallpaperDrawable(wallpaperBitmap, context);
        } else {

            // The stream is decoded fully before being closed, so closing it afterwards does not
            // affect the bitmap.
            InputStream is = getResources().openRawResource(Wallpaper.wallpaperIds[0].intValue());
            wallpaperBitmap = BitmapFactory.decodeStream(is);
            walldraw = new WallpaperDrawable(wallpaperBitmap, context);
            if(is!=null)
            {
                try {
                    is.close();
                } catch(IOException e) {
                    e.printStackTrace();
                }

            }
        }

        // The sharp wallpaper becomes the background right away, and the blurred copy arrives
        // later through WallpaperLoadTask.
        backgroundView.setBackgroundDrawable(walldraw);
        wallpaperView = findViewById(R.id.iv_image);
        blurEnabled = true;
        if (blurEnabled) {
            // Alpha 0 keeps the overlay invisible until a notification exists. Then
            // queueNotification or onPostExecute raise it to 1.
            setViewAlpha(wallpaperView, 0.0f);
            wallpaperTask = new WallpaperLoadTask();
            wallpaperTask.execute();
        } else {
            wallpaperView.setVisibility(View.GONE);
        }
    }

    /**
     * Ignored while animating is set or the control panel is expanded, so fades from paging and
     * notifications do not fight with the panel.
     */
    void setViewAlpha(View view, float alpha) {
        if (view!=null && !animating && !controlExpanded)
        {
            view.setAlpha(alpha);
        }
    }

    /**
     * Opens the camera on first use. Turning the torch off releases it and sets camera to null, so
     * the next "on" opens a fresh instance.
     */
    public final void setFlashlight(boolean status) {
        try
        {
            if (camera == null)
            {
                // The camera is opened lazily when the torch is toggled and released when it is
                // turned off, or by onDetachedFromWindow.
                camera = Camera.open();
            }
            Camera.Parameters parameters = camera.getParameters();
            // Off path: flash mode off, preview stopped, camera released. Any exception is only
            // printed, so the camera may stay open until detach.
            if (!status)
            {
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                camera.setParameters(parameters);
                camera.stopPreview();
                camera.release();
                camera = null;
            } else
            {
                // Torch mode is set and a preview is started on a SurfaceTexture that is never
                // shown on screen.
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                camera.setParameters(parameters);
                SurfaceTexture surfacetexture = new SurfaceTexture(0);
                camera.setPreviewTexture(surfacetexture);
                camera.startPreview();
            }
        }
        catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    ControlLayout slidingLayout;
    AudioManager audioManager;
    private SeekBar volumeBar;
    private SeekBar brightnessBar;
    private TextView musicNameView;
    /**
     * Created on the thread that builds the view, so posted runnables run on that thread's Looper,
     * normally the UI thread.
     */
    private Handler handler = new Handler();
    private int screenWidth;
    private int screenHeight;
    private View backgroundView;
    ToggleImageButton musicPlayButton;
    ViewPager viewPager;
    /**
     * Holds the pager's pages by index. Index passwordPageIndex is the password or plain page and
     * index 1 is the main page. It is cleared on detach.
     */
    List<View> pageViews = new ArrayList<>();
    /**
     * Starts at 1 to match the initial pager item. onPageSelected updates it, and the fade logic
     * reads it.
     */
    int currentPage = 1;
    /**
     * While true, setViewAlpha is suppressed. Page scrolls and page selection reset it to false.
     */
    boolean controlExpanded;
    /**
     * Cleared when a page scroll collapses the control panel.
     */
    boolean slideIdle;
    View wallpaperView;
    private WallpaperLoadTask wallpaperTask;
    /**
     * Index of the tapped notification, kept so the intent can be sent after the password is
     * entered.
     */
    int selectedIndex;
    private LockListener.UnlockCallback unlockCallback;
    private ArrayList<NotificationItem> notifications;
    private Context context;
    private NotificationService notificationService;
    private ScreenReceiver screenReceiver;
    private MusicReceiver musicReceiver;
    private long callCheckDelay;
    private Runnable callStateTask;
    private Runnable timeoutTask;
    private Runnable musicSkipTask;
    private long toggleDelay;
    private boolean wifiEnabled;
    private boolean bluetoothEnabled;
    private Runnable flashTask;
    private Runnable wifiTask;
    private Runnable bluetoothTask;
    private ServiceConnection serviceConnection;
    private String callLogColumns[] = {
            "number", "type", "name", "date"
    };
    private String smsColumns[] = {
            "_id", "date", "body", "person", "address", "read", "type", "thread_id"
    };

    /**
     * Without a password, the tapped notification's intent is sent and the lock dismissed. With a
     * password, the password page is told to open the notification and is shown, and it later
     * triggers sendPendingIntent.
     */
    @Override
    public void onItemClick(AdapterView adapterview, View view, int position, long id) {
        try
        {
            selectedIndex = position;
            if (passwordMode)
            {
                ((PswView)pageViews.get(passwordPageIndex).findViewById(R.id.psw_view)).setOpenNotification(true);
                viewPager.setCurrentItem(passwordPageIndex);
            } else
            {
                sendPendingIntent();
            }
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }
    }

    /**
     * Saves a measured dimension only when it exceeds the stored one. For example, a stored width
     * of 720 and a new width of 1080 writes 1080, while a smaller or equal width writes nothing.
     * WallpaperDrawable also reads these sizes.
     */
    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        screenWidth = width;
        screenHeight = height;
        if (screenWidth > savedScreenWidth)
        {
            SettingsPrefs.putInt(context, "key_screen_width", screenWidth);
        }
        if (screenHeight > savedScreenHeight)
        {
            SettingsPrefs.putInt(context, "key_screen_height", screenHeight);
        }
    }

    /**
     * Fires for user drags and programmatic changes alike, since fromUser is not checked. Volume
     * is applied with flags 0, so no system volume UI appears, and brightness is passed on only if
     * a listener is set.
     */
    @Override
    public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
        if (seekbar == volumeBar)
        {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
        } else
        if (seekbar == brightnessBar && lockListener != null)
        {
            lockListener.setBrightness(progress);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekbar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekbar) {
    }

    /**
     * Maps the ringer mode to an icon: normal to ring, vibrate to vibrate, silent to mute. It
     * casts the main page's mode_ring to ThreeStateButton, matching the listener registered on M
     * and below.
     */
    @Override
    public final void setRingMode(int mode) {
        int resId = 0;
        // Any other mode leaves the icon unchanged.
        switch (mode) {
            case AudioManager.RINGER_MODE_NORMAL:
                resId = R.drawable.mode_ring;
                break;

            case AudioManager.RINGER_MODE_VIBRATE:
                resId = R.drawable.mode_vibrate;
                break;

            case AudioManager.RINGER_MODE_SILENT:
                resId = R.drawable.mode_mute;
                break;
        }
        // A resource id of 0 means the mode was not one of the three cases, so the icon is left
        // alone.
        if (resId != 0)
        {
            ((ThreeStateButton)pageViews.get(1).findViewById(R.id.mode_ring)).setImageResource(resId);
        }
    }

    /**
     * Wi-Fi and Bluetooth are debounced through the handler. Orientation is applied at once. The
     * ring toggle maps checked to normal ringing and unchecked to vibrate.
     */
    @Override
    public final void onToggleChanged(ToggleImageButton button, boolean checked) {
        switch (button.getId())
        {
            default:
                return;

            case R.id.toggle_wifi:
                wifiEnabled = checked;
                // Removing the pending task before re-posting restarts the 500 ms window on each
                // tap, so only the final state is applied.
                handler.removeCallbacks(wifiTask);
                handler.postDelayed(wifiTask, toggleDelay);
                return;

            case R.id.toogle_bluetooth:
                bluetoothEnabled = checked;
                handler.removeCallbacks(bluetoothTask);
                handler.postDelayed(bluetoothTask, toggleDelay);
                return;

            // Auto-rotate is written directly without a debounce.
            case R.id.toogle_orientation:
                SystemControl.setAutoRotate(context, checked);
                return;

            case R.id.mode_ring:
                try
                {
                    // The ringer is left untouched while Do Not Disturb is on.
                    if (!SystemControl.isDoNotDisturbOn(context))
                    {
                        SystemControl.setRingerMode(context, checked ? AudioManager.RINGER_MODE_NORMAL : AudioManager.RINGER_MODE_VIBRATE);
                    }
                }
                catch (Exception exception)
                {
                    exception.printStackTrace();
                }
                return;
        }
    }

    /**
     * Routes the main page's buttons. In password mode, calculator and alarm are recorded on the
     * password page, the control panel is collapsed and the pager switches to that page, and the
     * action runs after the password.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId())
        {
            case R.id.music_play:
                String action;
                // Play and pause are chosen from the current playback state. No follow-up sync is
                // scheduled for this button, unlike previous and next.
                if (audioManager.isMusicActive())
                {
                    action = "pause";
                } else {
                    action = "play";
                }
                SettingsPrefs.sendMediaCommand(context, action);
                break;
            case R.id.music_prev:
                SettingsPrefs.sendMediaCommand(context, "previous");
                // Re-posting restarts the three-second wait, so several quick skips lead to one
                // play-state check after the last one.
                handler.removeCallbacks(musicSkipTask);
                handler.postDelayed(musicSkipTask, 3000L);
                break;
            case R.id.btn_layout_slideup__next:
                SettingsPrefs.sendMediaCommand(context, "next");
                handler.removeCallbacks(musicSkipTask);
                handler.postDelayed(musicSkipTask, 3000L);
                break;
            case R.id.imv_flash:
                handler.removeCallbacks(flashTask);
                handler.postDelayed(flashTask, toggleDelay);
                break;
            case R.id.imv_camera:
                startCameraFlow();
                break;
            case R.id.imv_calculator:
                if (passwordMode)
                {
                    ((PswView)pageViews.get(passwordPageIndex).findViewById(R.id.psw_view)).setOpenCalculator(true);
                    slidingLayout.setSlideState(ControlLayout.SlideState.COLLAPSED);
                    viewPager.setCurrentItem(passwordPageIndex);
                } else
                {
                    openCalculator();
                }
                break;
            case R.id.imv_timmer:
                if (passwordMode)
                {
                    ((PswView)pageViews.get(passwordPageIndex).findViewById(R.id.psw_view)).setOpenAlarm(true);
                    slidingLayout.setSlideState(ControlLayout.SlideState.COLLAPSED);
                    viewPager.setCurrentItem(passwordPageIndex);
                } else
                {
                    openAlarm();
                }
                break;
        }
    }

    /**
     * Finds the first stored notification from the same package. If there is none, the item is
     * queued as new. If there is one and both texts are non-null and differ, it is queued as a
     * text update. Otherwise the incoming item's icon is set to null and it is not queued.
     */
    @Override
    public final void onNotificationPosted(NotificationItem item) {
        try
        {
            boolean isNew = true;
            boolean updated = false;
            Iterator<NotificationItem> iterator = notifications.iterator();
            while (iterator.hasNext())
            {
                NotificationItem existing = iterator.next();
                // The match is by package name only. The id is compared later inside
                // queueNotification, which updates the entry matching both package and id.
                if (!item.packageName.equals(existing.packageName))
                {
                    continue;
                }
                isNew = false;
                // Only the first entry of the same package is considered
                if (item.text != null && existing.text != null
                        && !item.text.equals(existing.text))
                {
                    notificationAdapter.queueNotification(item, false);
                    updated = true;
                }
                break;
            }
            // New packages are appended through the handler. The early return skips the icon
            // handling below.
            if (isNew)
            {
                notificationAdapter.queueNotification(item, true);
                return;
            }
            // Reached when the package is already listed and its text is unchanged or one of the
            // texts is null.
            if (!updated)
            {
                item.icon = null;
            }
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }
    }

    /**
     * Builds a blurred copy of the wallpaper in the background
     * and shows it on the overlay view.
     */
    final class WallpaperLoadTask extends AsyncTask<Void, Void, Void> {
        /**
         * The blur work is delegated to a helper that never throws, so doInBackground always
         * returns null.
         */
        @Override
        protected final Void doInBackground(Void... params) {
            return loadBlurredWallpaper();
        }

        private Void loadBlurredWallpaper() {
            try {
                // With a 1080 x 1920 wallpaper the blur input is 270 x 480, a sixteenth of the
                // pixels, which shortens the blur on the background thread.
                if (wallpaperBitmap != null) {
                    // Scale down by 4x before blurring
                    Bitmap scaledBitmap = Bitmap.createScaledBitmap(
                            wallpaperBitmap,
                            wallpaperBitmap.getWidth() / 4,
                            wallpaperBitmap.getHeight() / 4,
                            true);
                    blurredBitmap = DeviceUtils.blur(scaledBitmap, context);
                    // createScaledBitmap can return the source itself when the size is unchanged,
                    // and recycling it then would destroy the sharp wallpaper.
                    if (scaledBitmap != wallpaperBitmap)
                        scaledBitmap.recycle();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Runs on the UI thread. If notifications already exist when the blur finishes, the
         * overlay is shown at once and frozen, just as queueNotification does.
         */
        @Override
        protected final void onPostExecute(Void result) {
            if (blurredBitmap != null) {
                wallpaperView.setBackgroundDrawable(
                        new WallpaperDrawable(blurredBitmap, context));
                if (blurEnabled && notifications.size() > 0) {
                    setViewAlpha(wallpaperView, 1.0f);
                    animating = true;
                }
            }
            super.onPostExecute(result);
        }
    }

    /**
     * Custom drawable that renders the wallpaper scaled to fill the screen.
     * Used for both the sharp background and the blurred version.
     */
    final class WallpaperDrawable extends Drawable {
        /**
         * Paint with SRC mode, which copies bitmap pixels over whatever is beneath without
         * blending.
         */
        private final Paint paint;
        private Rect dstRect;
        private int intrinsicWidth;
        private int intrinsicHeight;
        private Rect srcRect;
        private Bitmap bitmap;

        /**
         * Starts from the device screen size in portrait order, then prefers the view's measured
         * size once onSizeChanged has set it.
         */
        WallpaperDrawable(Bitmap bitmap, Context context) {
            this.bitmap = bitmap;
            intrinsicWidth = DeviceUtils.getScreenWidth(context);
            intrinsicHeight = DeviceUtils.getScreenHeight(context);

            // Normalize dimensions (small dimension first)
            if (intrinsicWidth > intrinsicHeight) {
                // Swaps without a temporary variable. For 1920 x 1080: tmp is 3000, height becomes
                // 1920, width becomes 1080.
                int tmp = intrinsicWidth + intrinsicHeight;
                intrinsicHeight = tmp - intrinsicHeight;
                intrinsicWidth = tmp - intrinsicHeight;
            }

            // Use the view size once it is known
            if (screenWidth > 0 && screenHeight > 0) {
                intrinsicWidth = screenWidth;
                intrinsicHeight = screenHeight;
            }

            // The whole bitmap is the source, and it is stretched to the destination without
            // keeping its aspect ratio.
            srcRect = new Rect(0, 0, this.bitmap.getWidth(), this.bitmap.getHeight());
            dstRect = new Rect(0, 0, intrinsicWidth, intrinsicHeight);
            paint = new Paint();
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        }

        /**
         * The destination follows the current view size on each draw, so a later size change
         * updates the stretch without rebuilding the drawable.
         */
        @Override
        public final void draw(Canvas canvas) {
            if (screenHeight > 0 && dstRect.bottom != screenHeight)
                dstRect.bottom = screenHeight;
            if (screenWidth > 0 && dstRect.right != screenWidth)
                dstRect.right = screenWidth;
            if (bitmap != null)
                canvas.drawBitmap(bitmap, srcRect, dstRect, paint);
        }

        @Override
        public final int getOpacity() {
            // The drawable always covers its whole area.
            return PixelFormat.OPAQUE;
        }

        /**
         * The alpha, colour filter, dither and bitmap filter setters all throw, so callers must
         * not use them on this drawable.
         */
        @Override
        public final void setAlpha(int alpha) {
            throw new UnsupportedOperationException("Not supported with this drawable");
        }

        @Override
        public final void setColorFilter(ColorFilter colorFilter) {
            throw new UnsupportedOperationException("Not supported with this drawable");
        }

        @Override
        public final void setDither(boolean dither) {
            throw new UnsupportedOperationException("Not supported with this drawable");
        }

        @Override
        public final void setFilterBitmap(boolean filter) {
            throw new UnsupportedOperationException("Not supported with this drawable");
        }

        /**
         * The intrinsic and minimum sizes both report the same screen-sized dimensions fixed in
         * the constructor.
         */
        @Override
        public final int getIntrinsicWidth() {
            return intrinsicWidth;
        }

        @Override
        public final int getIntrinsicHeight() {
            return intrinsicHeight;
        }

        @Override
        public final int getMinimumWidth() {
            return intrinsicWidth;
        }

        @Override
        public final int getMinimumHeight() {
            return intrinsicHeight;
        }

        /**
         * Bounds from the framework are not stored. Drawing always uses dstRect, which is sized
         * from the screen.
         */
        @Override
        public final void setBounds(int left, int top, int right, int bottom) {
        }

        /**
         * The argument is ignored. Dropping the reference makes draw skip the bitmap, which
         * onDetachedFromWindow relies on before recycling.
         */
        public final void clearBitmap(Bitmap bitmap) {
            this.bitmap = null;
        }
    }

    /**
     * Serves the fixed pageViews list to the ViewPager. Pages are created once in onFinishInflate
     * and only added to or removed from the pager here.
     */
    final class LockPagerAdapter extends PagerAdapter {
        private LockView lockView;

        LockPagerAdapter() {
            lockView = LockView.this;
        }

        /**
         * The view is removed but kept in pageViews, so it can be added again later.
         */
        @Override
        public final void destroyItem(View container, int position, Object item) {
            ((ViewPager) container).removeView(lockView.pageViews.get(position));
        }

        /**
         * Inserts the page at child index 0 and returns the view itself as the key, which
         * isViewFromObject compares by identity.
         */
        @Override
        public final Object instantiateItem(View v, int i) {
            ((ViewPager) v).addView(lockView.pageViews.get(i), 0);
            return lockView.pageViews.get(i);
        }

        @Override
        public final int getCount() {
            return lockView.pageViews.size();
        }

        @Override
        public final boolean isViewFromObject(View v, Object o) {
            return v == o;
        }
    }

    /**
     * Steps the dim from alpha toward maxDim by 0.05 every 10 ms. Starting from 0 it reaches 0.5
     * after 10 steps, about 100 ms, with the final colour alpha (int)(255 * 0.5) = 127.
     */
    final class FadeRunnable implements Runnable {
        /**
         * Set from outside to stop the loop. It is reset to false before the fade is posted again.
         */
        public boolean cancelled;
        public float alpha;
        private LockView lockView;
        private float targetAlpha;

        FadeRunnable() {
            lockView = LockView.this;
            cancelled = false;
            targetAlpha = lockView.maxDim;
        }

        @Override
        public final void run() {
            // Clamping keeps floating-point drift from overshooting the target. For example, 0.45
            // plus 0.05 is clamped to exactly 0.5.
            if (!cancelled && alpha < targetAlpha) {
                alpha += 0.05f;
                if (alpha >= targetAlpha)
                    alpha = targetAlpha;
                if (lockActivityMode) {
                    // Black with the current alpha, applied to both the password page and the main
                    // page background, so the dim looks the same across the swipe.
                    int color = Color.argb((int) (255.0f * alpha), 0, 0, 0);
                    pageViews.get(passwordPageIndex).findViewById(R.id.psw_view)
                            .setBackgroundColor(color);
                    pageViews.get(1).findViewById(R.id.main_bg)
                            .setBackgroundColor(color);
                }
            }
            // The loop ends when it is cancelled or has reached the target. Otherwise it posts
            // itself again after 10 ms.
            if (cancelled || alpha >= targetAlpha)
                return;
            handler.postDelayed(this, 10L);
        }
    }

    /**
     * Page change listener that unlocks when the first page is reached without a password
     * and fades the background between the lock and password pages.
     */
    final class PageChangeListener implements ViewPager.OnPageChangeListener {
        private LockView lockView;

        PageChangeListener() {
            lockView = LockView.this;
        }

        @Override
        public final void onPageScrollStateChanged(int state) {
        }

        /**
         * In password mode, the dim follows the swipe. The dim is 0.5 times (1 minus the offset),
         * so an offset of 0.4 gives 0.3 and a colour alpha of (int)(255 * 0.3) = 76.
         */
        @Override
        public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // Any page scroll collapses an open control panel. slideIdle is cleared so
            // PanelFadeListener does not fade the overlay during this collapse.
            if (lockView.slidingLayout.getSlideOffset() > 0.0f) {
                lockView.controlExpanded = false;
                lockView.slideIdle = false;
                lockView.slidingLayout.setSlideState(ControlLayout.SlideState.COLLAPSED);
            }
            try {
                if (lockView.passwordMode) {
                    // Uses the absolute offset, so the formula gives the same dim for an offset of
                    // the same size in either direction.
                    float alpha = 1.0f - Math.abs(positionOffset);
                    float dimAlpha = alpha * lockView.maxDim;
                    // Fade-in covers a partial scroll out of the password page, or an offset of
                    // exactly 1 while the main page is current.
                    boolean isFadeIn = position == passwordPageIndex && positionOffset > 0.0f && positionOffset < 1.0f
                            || lockView.currentPage == 1 && positionOffset == 1.0f;
                    boolean isFadeOut = position == passwordPageIndex && positionOffset >= 1.0f;
                    int color = Color.argb((int) (255.0f * dimAlpha), 0, 0, 0);
                    if (isFadeIn) {
                        if (lockActivityMode) {
                            lockView.pageViews.get(LockView.passwordPageIndex).findViewById(R.id.psw_view)
                                    .setBackgroundColor(color);
                            lockView.pageViews.get(1).findViewById(R.id.main_bg)
                                    .setBackgroundColor(color);
                        }
                        // The manual fade takes over. The loop is cancelled and its alpha is set
                        // to the current dim, so a later fade-out resumes from this value rather
                        // than jumping.
                        lockView.fadeTask.cancelled = true;
                        lockView.fadeTask.alpha = dimAlpha;
                        if (lockView.blurEnabled) {
                            lockView.setViewAlpha(wallpaperView, 1.0f - positionOffset);
                        }
                    } else if (isFadeOut) {
                        // Restarts the stepping loop cleanly. A pending run is removed before the
                        // loop is re-armed, so only one loop is active at a time.
                        lockView.handler.removeCallbacks(lockView.fadeTask);
                        lockView.fadeTask.cancelled = false;
                        lockView.handler.postDelayed(lockView.fadeTask, 10L);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Landing on index 0 without a password unlocks. Leaving the password page in password
         * mode clears the entered code and any pending open-notification request.
         */
        @Override
        public final void onPageSelected(int position) {
            try {
                // passwordPageIndex is static, so this check uses the value set by the most
                // recently inflated LockView.
                if (position == LockView.passwordPageIndex) {
                    if (!lockView.passwordMode)
                        lockView.dismissLock();
                } else if (position != LockView.passwordPageIndex && lockView.passwordMode) {
                    ((PswView) lockView.pageViews.get(LockView.passwordPageIndex)
                            .findViewById(R.id.psw_view)).clear();
                    ((PswView) lockView.pageViews.get(LockView.passwordPageIndex)
                            .findViewById(R.id.psw_view)).setOpenNotification(false);
                }
                // Every selection closes the control-panel state and records the page for the
                // fade-in test in onPageScrolled.
                lockView.controlExpanded = false;
                lockView.currentPage = position;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Adapter for the notification list.
     */
    final class NotifyAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        public NotifyAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        /**
         * Posts the change to the handler, so list edits and notifyDataSetChanged happen together
         * on the handler's thread. isNew appends the item, while an update copies the text into
         * the entry matching package and id.
         */
        public final void queueNotification(final NotificationItem item, final boolean isNew) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    if (notifications != null) {
                        // If no entry matches both package and id, nothing changes, but the
                        // adapter is still notified.
                        if (!isNew) {
                            Iterator<NotificationItem> iterator = notifications.iterator();
                            while (iterator.hasNext()) {
                                NotificationItem listItem = iterator.next();
                                if (item.packageName.equals(listItem.packageName) &&
                                        item.id == listItem.id) {
                                    listItem.text = item.text;
                                    break;
                                }
                            }
                        } else {
                            // Duplicates are not checked here. onNotificationPosted decides
                            // novelty by package name before calling.
                            notifications.add(item);
                        }
                        notifyDataSetChanged();

                        // Fade in blurred wallpaper when notifications appear
                        // The first notification reveals the blurred overlay. Setting animating
                        // afterwards makes later setViewAlpha calls no-ops.
                        if (blurEnabled && notifications.size() > 0) {
                            setViewAlpha(wallpaperView, 1.0f);
                            animating = true;
                        }
                    }
                }
            });
        }

        /**
         * The row count always matches the live list, so calls must stay on the handler's thread,
         * where the list is changed.
         */
        @Override
        public final int getCount() {
            return notifications.size();
        }

        /**
         * Returns the position itself, not the NotificationItem. Callers needing the item read the
         * notifications list directly.
         */
        @Override
        public final Object getItem(int position) {
            return position;
        }

        @Override
        public final long getItemId(int position) {
            return position;
        }

        /**
         * Reuses recycled rows through a holder stored in the row's tag. A failure while binding
         * leaves the row with whatever it last showed.
         */
        @Override
        public final View getView(int position, View convertView, ViewGroup viewgroup) {
            NotifyHolder holder;

            // A new row is inflated and its child views cached once. Recycled rows skip the
            // findViewById lookups.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.abs_notification, null);
                holder = new NotifyHolder();
                holder.icon = (ImageView) convertView.findViewById(R.id.imageView);
                holder.titleView = (TextView) convertView.findViewById(R.id.name);
                holder.messageView = (TextView) convertView.findViewById(R.id.msg);
                holder.timeView = (TextView) convertView.findViewById(R.id.when);
                convertView.setTag(holder);
            } else {
                holder = (NotifyHolder) convertView.getTag();
            }

            try {
                NotificationItem item = notifications.get(position);
                holder.icon.setImageDrawable(item.icon);
                holder.titleView.setText(item.title);
                holder.messageView.setText(item.text);
                holder.timeView.setText(item.time);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return convertView;
        }

        final class NotifyHolder {
            ImageView icon;
            TextView titleView;
            TextView messageView;
            TextView timeView;
        }
    }

    /**
     * Handles screen on/off and phone state changes.
     */
    final class ScreenReceiver extends BroadcastReceiver {
        private LockView lockView;

        ScreenReceiver() {
            lockView = LockView.this;
        }

        /**
         * Screen-on refreshes the list and restarts the shimmer, and below Android O it also
         * restarts call polling. Screen-off stops the shimmer. A phone-state change sets the call
         * visibility directly.
         */
        @Override
        public final void onReceive(Context context, Intent intent) {
            try {
                String action = intent.getAction();
                if (Intent.ACTION_SCREEN_ON.equals(action)) {
                    // Redraw the notification list
                    if (lockView.notificationAdapter != null && lockView.notificationAdapter.getCount() > 0)
                        lockView.notificationAdapter.notifyDataSetInvalidated();
                    lockView.setUnlockViewActive(true);
                    // From Android O on, the poll is not restarted here, and call visibility then
                    // changes only through phone-state broadcasts.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                        if (lockView.lockListener != null && lockView.callStateTask != null)
                            lockView.handler.postDelayed(lockView.callStateTask, lockView.callCheckDelay);
                    }
                } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                    lockView.setUnlockViewActive(false);
                } else if (TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(action)) {
                    try {
                        TelephonyManager telephonyManager =
                                (TelephonyManager) lockView.context.getSystemService(Context.TELEPHONY_SERVICE);
                        // An idle line shows the call control, and a ringing or active call hides
                        // it.
                        if (telephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE) {
                            if (lockView.lockListener != null)
                                lockView.lockListener.setCallVisibility(View.VISIBLE);
                        } else {
                            if (lockView.lockListener != null)
                                lockView.lockListener.setCallVisibility(View.GONE);
                        }
                    } catch (Exception e) {
                        // If the call state cannot be read, the call control is shown rather than
                        // left hidden.
                        e.printStackTrace();
                        if (lockView.lockListener != null)
                            lockView.lockListener.setCallVisibility(View.VISIBLE);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Listens for music player state changes to update the now-playing display.
     */
    final class MusicReceiver extends BroadcastReceiver {

        /**
         * The first non-null name wins, checking "track", then "TRACK_NAME", then
         * "com.amazon.mp3.track". A broadcast with none of these leaves the shown title unchanged.
         */
        @Override
        public final void onReceive(Context context, Intent intent) {
            try {
                String trackName = null;
                if (intent.hasExtra("track"))
                    trackName = intent.getStringExtra("track");
                if (trackName == null && intent.hasExtra("TRACK_NAME"))
                    trackName = intent.getStringExtra("TRACK_NAME");
                if (trackName == null && intent.hasExtra("com.amazon.mp3.track"))
                    trackName = intent.getStringExtra("com.amazon.mp3.track");
                if (trackName != null) {
                    final String finalTrack = trackName;
                    // The text view is updated through the handler, so the update runs on the
                    // handler's thread rather than inside onReceive.
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            musicNameView.setText(finalTrack);
                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
