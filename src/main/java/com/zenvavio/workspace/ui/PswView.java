/*
 * Collects digit presses into a typed code and a masked display, and compares the code with the
 * passcode stored under key_password once the code reaches that length. Callers set the open flags
 * before switching to this page, and the flags pick what a right code does. openNotification wins
 * over camera, calculator and alarm, and with no flag set the lock is dismissed. clear resets both
 * the code and the display.
 */
package com.zenvavio.workspace.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvavio.workspace.controlcenter.SettingsPrefs;
import com.zenvavio.workspace.password.phone8.lock.R;

/**
 * The passcode page: digit keys. Once the typed code is as long as the stored passcode it is
 * checked: the right code runs the pending action of the LockView, or else unlocks; a wrong one
 * is cleared with a short hint.
 */
public class PswView extends LinearLayout implements View.OnClickListener {
    private final StringBuilder code = new StringBuilder();
    private TextView codeView;
    private LockView lockView;
    private boolean openNotification;
    private boolean openCamera;
    private boolean openCalculator;
    private boolean openAlarm;

    public PswView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        codeView = (TextView) findViewById(R.id.psw_code);
        ViewGroup keys = (ViewGroup) findViewById(R.id.psw_keys);
        for (int i = 0; i < keys.getChildCount(); i++) {
            // Every child of the key group gets this listener, and onClick casts it to Button, so
            // each child must be a Button.
            keys.getChildAt(i).setOnClickListener(this);
        }
    }

    public void setLockView(LockView lockView) {
        this.lockView = lockView;
    }

    public void setOpenNotification(boolean open) {
        openNotification = open;
    }

    public void setOpenCamera(boolean open) {
        openCamera = open;
    }

    public void setOpenCalculator(boolean open) {
        openCalculator = open;
    }

    public void setOpenAlarm(boolean open) {
        openAlarm = open;
    }

    public void clear() {
        code.setLength(0);
        codeView.setText("");
    }

    @Override
    public void onClick(View key) {
        // The key's label is appended as typed, and the display gains one mask character per key.
        code.append(((Button) key).getText());
        codeView.append("\u25cf");
        // The passcode is read anew on every press, so a changed setting applies at the next key.
        String password = SettingsPrefs.getString(getContext(), "key_password", "");
        // The code is checked only once it is as long as the passcode; a four-digit passcode is
        // checked on the fourth key.
        if (code.length() < password.length()) {
            return;
        }
        boolean right = password.contentEquals(code);
        // The input is cleared before the result is acted on, so the next attempt starts empty
        // whether this one was right or wrong.
        clear();
        if (!right) {
            Toast.makeText(getContext(), R.string.wrong_passcode, Toast.LENGTH_SHORT).show();
            return;
        }
        // dismissLock drops the LockView, so a lock that is already released does nothing.
        if (lockView == null) {
            return;
        }
        // The flags are not reset here; one stays set for later right codes until its setter
        // clears it.
        if (openNotification) {
            lockView.sendPendingIntent();
        } else if (openCamera) {
            lockView.openCamera();
        } else if (openCalculator) {
            lockView.openCalculator();
        } else if (openAlarm) {
            lockView.openAlarm();
        } else {
            lockView.dismissLock();
        }
    }
}
