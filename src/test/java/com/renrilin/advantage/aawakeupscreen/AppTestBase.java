package com.renrilin.advantage.aawakeupscreen;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.Display;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowSensor;

/** A supported tablet with an accelerometer, the display on, and the app's static state as at start. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected Application app;
    protected Sensor accelerometer;

    @Before
    public void freshTablet() {
        app = RuntimeEnvironment.getApplication();
        ShadowBuild.setModel("PIC8GS");
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensorManager()).addSensor(accelerometer);
        ServiceSensor.instance = null;
        ServiceSensor.serviceRunning = false;
        ServiceSensor.wifiLock = null;
        ServiceSensor.thresholdUpdatePending.set(false);
        ServiceSensor.processingEnabled.set(false);
        ServiceSensor.tapDetected.set(false);
        ServiceSensor.filteredX = ServiceSensor.filteredY = ServiceSensor.filteredZ = 1.0f;
    }

    protected SensorManager sensorManager() {
        return (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
    }

    protected void setDisplayState(int state) {
        shadowOf(ShadowDisplay.getDefaultDisplay()).setState(state);
    }

    protected ServiceController<ServiceSensor> startService() {
        return Robolectric.buildService(ServiceSensor.class).create().startCommand(0, 1);
    }

    protected void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
