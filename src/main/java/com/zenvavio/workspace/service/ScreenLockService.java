/*
 * Runs as a bound service that owns a one-stream SoundPool for the unlock sound. Clients bind,
 * call loadSound, then playUnlockSound, and the pool is released when the service is destroyed.
 */
package com.zenvavio.workspace.service;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Binder;
import android.os.IBinder;

import com.zenvavio.workspace.password.phone8.lock.R;

/**
 * Bound by the lock screen: loads and plays the unlock sound.
 */
public class ScreenLockService extends Service {
    private final IBinder binder = new LocalBinder();
    private SoundPool soundPool;
    private int unlockSound;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public void loadSound() {
        // The sound loads only once, so repeated calls create no further pools.
        if (soundPool == null) {
            soundPool = new SoundPool(1, AudioManager.STREAM_SYSTEM, 0);
            unlockSound = soundPool.load(this, R.raw.unlock, 1);
        }
    }

    public void playUnlockSound() {
        // The sound plays at full volume in both channels, with priority 0, no loop and normal
        // speed; loadSound must have run first.
        soundPool.play(unlockSound, 1.0f, 1.0f, 0, 0, 1.0f);
    }

    @Override
    public void onDestroy() {
        if (soundPool != null) {
            soundPool.release();
        }
        super.onDestroy();
    }

    public class LocalBinder extends Binder {
        public ScreenLockService getService() {
            return ScreenLockService.this;
        }
    }
}
