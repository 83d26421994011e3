package com.renrilin.advantage.aawakeupscreen;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.lang.ref.WeakReference;

/*
   This class is a blank screen that turns on the screen via FULL_WAKE_LOCK.
   It closes when touched or when the screen is turned off.
 */

public class ActivityWakeScreenByApp extends Activity implements View.OnTouchListener {
    /**
     * Set on each onResume. Read by ScreenOffReceiver to find the activity to finish.
     */
    static WeakReference<ActivityWakeScreenByApp> instance;

    private static final String TAG = ActivityWakeScreenByApp.class.getSimpleName();

    private ScreenOffReceiver screenOffReceiver;

    /**
     * Called to create the view
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.blank);
    }

    /**
     * Called just before the activity is destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (screenOffReceiver != null) {
            unregisterReceiver(screenOffReceiver);
        }
    }

    /**
     * Called at the start of the visible lifetime.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Log.v(TAG, "onResume");

        ActivityWakeScreenByApp.instance = new WeakReference<>(this);
        // A new receiver is registered on every resume, replacing the previous one. onDestroy
        // unregisters the one held in this field.
        if (screenOffReceiver != null) {
            unregisterReceiver(screenOffReceiver);
        }
        screenOffReceiver = new ScreenOffReceiver();
        IntentFilter screenOffFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        registerReceiver(screenOffReceiver, screenOffFilter);

        findViewById(R.id.touchArea).setOnTouchListener(this);
        // Re-enable sensor processing
        ServiceSensor.processingEnabled.set(true);

        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (powerManager != null) {
            // Wake up the screen:
            final int wakeLockFlag = PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.FULL_WAKE_LOCK |
                    PowerManager.ACQUIRE_CAUSES_WAKEUP;
            // ACQUIRE_CAUSES_WAKEUP turns the screen on at acquire. The lock is released right
            // away, so the screen then follows the normal timeout; the 1000 ms timeout only bounds
            // the hold.
            PowerManager.WakeLock wakeLock = powerManager.newWakeLock(wakeLockFlag, "aawakeupscreenbyapp:FULL_WAKE_LOCK");
            wakeLock.acquire(1000);
            wakeLock.release();
        } else {
            Log.d(TAG, "Unable to get reference to power manager - cannot wake up the screen!");
        }
    }

    /**
     * Close blank screen if touched anywhere
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        finish();
        // Returning true consumes the touch, so nothing behind the blank screen receives it.
        return true;
    }

    private static class ScreenOffReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.v(TAG, "ScreenOffReceiver onReceive");
            // The activity may already be gone. A null action or any action other than screen off
            // is ignored.
            ActivityWakeScreenByApp instance = ActivityWakeScreenByApp.instance.get();
            if (instance != null) {
                String action = intent.getAction();
                if (action == null) {
                    return;
                }

                if (action.equals(Intent.ACTION_SCREEN_OFF)) {
                    Log.v(TAG, "ScreenOffReceiver onReceive screen off - finish blank screen activity");
                    instance.finish();
                }
            }
        }
    }
}
