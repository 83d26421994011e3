package com.renrilin.advantage.aawakeupscreen;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

/*
    Sets the hourly wake up alarm and starts the sensor service if it is not running
 */
public class ReceiverBoot extends BroadcastReceiver {

    private static final String TAG = ReceiverBoot.class.getSimpleName();

    /**
     * Receives boot or system broadcast messages
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.v(TAG, "onReceive");

        // Unsupported devices and versions before M get neither the alarm nor the service.
        if (!ServiceSensor.isSupportedDevice() || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            Log.d(TAG, "Device not supported!");
            return;
        }

        String action = intent.getAction();
        // A null action or com.renrilin.advantage.MESSAGE_FROM_CB skips arming the alarm, but the
        // service start below still runs.
        if (action != null && !action.equals("com.renrilin.advantage.MESSAGE_FROM_CB")) {
            // Start the system to wake up the screen every hour
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Intent alarmIntent = new Intent(context, ReceiverAlarmWakeScreen.class);
            // Same receiver and request code 0 as ActivityMain and ReceiverAlarmWakeScreen, so
            // this replaces any pending hourly alarm.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0,
                    alarmIntent, 0);

            long delay = ReceiverAlarmWakeScreen.getMillisUntilNextHour();
            am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime() + delay, pendingIntent);

            Log.v(TAG, "Alarm set");
        }

        if (!ServiceSensor.serviceRunning) {
            Log.v(TAG, "Sensor service is not running, Starting the service now!");
            Intent sensorServiceIntent = new Intent(context, ServiceSensor.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // O and later require a foreground service
                context.startForegroundService(sensorServiceIntent);
            } else {
                // Start the sensor service
                context.startService(sensorServiceIntent);
            }
        } else {
            Log.v(TAG, "Sensor service is already running");
        }
    }
}
