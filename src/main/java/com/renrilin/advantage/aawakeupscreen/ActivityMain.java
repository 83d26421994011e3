/*
 * Runs the main screen. It shows a sensitivity slider only on a listed set of device models and
 * passes each slider change to the running sensor service. On every resume it shows the version
 * and a status line, arms the hourly wake alarm, starts the sensor service if it is not running,
 * and restores the slider from the saved level. On Q and later, onCreate opens the overlay
 * settings page for those models when the permission is missing, and onResume stops early until
 * the permission is granted.
 */
package com.renrilin.advantage.aawakeupscreen;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class ActivityMain extends AppCompatActivity implements ViewSnapSlider.OnChangeListener {

    private static final String TAG = ActivityMain.class.getSimpleName();

    /**
     * Assigned in onCreate. onResume uses it to restore the saved level.
     */
    private ViewSnapSlider slider;

    /**
     * Called when the slider label has been changed.
     */
    @Override
    public void onLabelSelected(int newSensitivityLevel) {
        // The service is reached through a static weak reference. Either the reference or its
        // target may be null when no service is alive, and then the change is dropped here without
        // being stored.
        if (ServiceSensor.instance != null) {
            ServiceSensor ss = ServiceSensor.instance.get();
            if (ss != null) {
                ss.setSensitivity(newSensitivityLevel);
            }
        }
    }


    /**
     * Called to create the view
     */
    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        slider = findViewById(R.id.sensitivy_slider);
        slider.setOnChangeListener(this);

        slider.setDefaultLabelPosition(7);

        // Only these device checks show the slider, its two labels and the overlay permission
        // request. Other devices keep the layout's visibility for the slider and never get the
        // request.
        if (ServiceSensor.isPic8ksLegacyOrMyAir5() || ServiceSensor.isPic8ksRecent() || ServiceSensor.isPic8gsDevice() ||
                ServiceSensor.isEzoneDevice() || ServiceSensor.isPic7gsDevice() || ServiceSensor.isPic10hDevice() ||
                ServiceSensor.isPic10gsDevice()) {
            slider.setVisibility(View.VISIBLE);
            findViewById(R.id.slider_left_label).setVisibility(View.VISIBLE);
            findViewById(R.id.slider_right_label).setVisibility(View.VISIBLE);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Sends the user to the system page for this package. When they come back,
                // onResume checks the permission again.
                if (!Settings.canDrawOverlays(this)) {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            Uri.parse("package:" + getPackageName()));
                    startActivity(intent);
                }
            }
        }
        // force landscape orientation
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
    }


    /**
     * Called at the start of the visible lifetime.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Display version on screen
        TextView textViewVersion = findViewById(R.id.versionString);
        // A failure to read the version is logged and reported to Crashlytics, and the rest of
        // onResume still runs.
        try {
            PackageInfo pInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
            String version = pInfo.versionName;
            textViewVersion.setText(getResources().getString(R.string.version_number, version));

        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        TextView tv = findViewById(R.id.statusString);
        // overlay permission is required on Q and higher
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Returning here leaves the status text and slider state unchanged and starts no alarm
            // or service. A later resume, after the permission is granted, runs the rest.
            if (!Settings.canDrawOverlays(this)) {
                return;
            }
        }

        // On unsupported devices or below M, no alarm is set and no service is started. Only the
        // status text changes.
        if (ServiceSensor.isSupportedDevice() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!ServiceSensor.serviceRunning) {
                // Same receiver and request code 0 as ReceiverBoot and ReceiverAlarmWakeScreen, so
                // setting it again replaces the pending alarm instead of adding one.
                // ELAPSED_REALTIME_WAKEUP alarms wake a sleeping device.
                AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
                Intent alarmIntent = new Intent(this, ReceiverAlarmWakeScreen.class);
                PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0,
                        alarmIntent, 0);

                // The delay is measured from the wall clock but added to elapsedRealtime, so a
                // clock change after arming shifts when the alarm fires.
                long delay = ReceiverAlarmWakeScreen.getMillisUntilNextHour();
                am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                        SystemClock.elapsedRealtime() + delay, pendingIntent);

                Log.v(TAG, "Sensor service is not running, Starting the service now!");
                Intent sensorServiceIntent = new Intent(getApplicationContext(), ServiceSensor.class);
                // Unlike ReceiverBoot, this uses plain startService, because the call comes from a
                // resumed activity.
                startService(sensorServiceIntent);
            } else {
                Log.v(TAG, "Sensor service is already running");
            }
            tv.setText(R.string.status_message_application_is_active);

        } else {
            tv.setText(R.string.status_message_device_not_supported);
        }

        // This line is reached only when the overlay check above did not return early.
        slider.setState(ServiceSensor.loadSensitivityLevel(this));
    }
}
