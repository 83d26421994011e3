/*
 * Base for the app's Robolectric tests. Before each test it sets a supported model, adds an
 * accelerometer and puts ServiceSensor's static fields back, since the app's statics outlast a
 * single test within one Robolectric sandbox. The helpers drive the app as the system would:
 * broadcasts run on the main looper, taps, accelerometer samples and display state. assertUnlocked
 * reads the wake lock and keyguard state that a detected tap should leave.
 */
package com.renrilin.advantage.aawakeupscreen;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowKeyguardManager;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

/** A supported tablet with an accelerometer, the display on, and the app's static state as at start. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected Application app;
    protected Sensor accelerometer;
    /** Held as Android holds a running service: the app reaches it only through a WeakReference. */
    private ServiceController<ServiceSensor> runningService;

    @Before
    public void freshTablet() {
        app = RuntimeEnvironment.getApplication();
        // Tests that need another model set it after this runs.
        ShadowBuild.setModel("PIC8GS");
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // Registering the sensor lets sample() reach any listener registered for it.
        shadowOf(sensorManager()).addSensor(accelerometer);
        ServiceSensor.instance = null;
        ServiceSensor.serviceRunning = false;
        ServiceSensor.wifiLock = null;
        ServiceSensor.thresholdUpdatePending.set(false);
        ServiceSensor.processingEnabled.set(false);
        ServiceSensor.tapDetected.set(false);
        // Filter state starts at 1.0 on each axis. The 100 rest samples in settleThenSpike carry
        // it toward the rest reading.
        ServiceSensor.filteredX = ServiceSensor.filteredY = ServiceSensor.filteredZ = 1.0f;
    }

    protected SensorManager sensorManager() {
        return (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
    }

    protected void setDisplayState(int state) {
        shadowOf(ShadowDisplay.getDefaultDisplay()).setState(state);
    }

    protected ServiceController<ServiceSensor> startService() {
        // startCommand(0, 1) passes flags 0 and start id 1. The controller is returned so a test
        // can destroy the service.
        return runningService = Robolectric.buildService(ServiceSensor.class).create().startCommand(0, 1);
    }

    /** A tap (down, then up) at x, 10 in the view. */
    protected static void touch(View view, float x) {
        long now = SystemClock.uptimeMillis();
        // Down and up share one timestamp and a y of 10, so the view sees an instant tap.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, 10, 0));
    }

    protected void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        // Broadcasts are only queued on the main looper; idling it runs the receivers before the
        // caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Samples of a tablet at rest until the filter settles, then one knock on Z with the given sideways movement. */
    protected void settleThenSpike(float sideways) {
        for (int i = 0; i < 100; i++) {
            sample(0f, 0f, 9.81f);
        }
        // The knock reads 9.81 + 3 = 12.81 on Z, with x set to the sideways value; the rest sample
        // after it ends the spike.
        sample(sideways, 0f, 9.81f + 3f);
        sample(0f, 0f, 9.81f);
    }

    protected void sample(float x, float y, float z) {
        // Sent straight to the listeners registered on the sensor manager. With none registered,
        // the sample is dropped.
        shadowOf(sensorManager()).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[]{x, y, z}).build());
    }

    protected void assertUnlocked(boolean unlocked) {
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        // Only the latest wake lock counts: a tap must leave the full wake lock as the most recent
        // one, so tests clear older locks before a second check.
        boolean fullWake = lock != null && "aawakeupscreen:FULL_WAKE_LOCK".equals(shadowOf(lock).getTag());
        assertEquals(unlocked, fullWake);
        if (unlocked) {
            int flags = ReflectionHelpers.getField(lock, "mFlags");
            assertEquals(PowerManager.ACQUIRE_CAUSES_WAKEUP, flags & PowerManager.ACQUIRE_CAUSES_WAKEUP);
        }
        KeyguardManager km = (KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE);
        // A tap that unlocks must leave the keyguard disabled; otherwise it must stay enabled.
        ShadowKeyguardManager.ShadowKeyguardLock keyguard = Shadow.extract(km.newKeyguardLock("test"));
        assertEquals(!unlocked, keyguard.isEnabled());
    }
}
