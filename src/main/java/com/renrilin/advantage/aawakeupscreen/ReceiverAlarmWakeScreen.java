/*
 * Handles the hourly alarm. It sets the next one-shot alarm for the following full hour, replaces
 * the WiFi lock kept in ServiceSensor's static field, and, during the 13:00 hour with WiFi on,
 * wakes the default display if it is off and logs the sensitivity level per device model to
 * analytics. ActivityMain and ReceiverBoot use getMillisUntilNextHour to arm the same alarm. Each
 * firing has to set the next alarm, or the hourly chain stops.
 */
package com.renrilin.advantage.aawakeupscreen;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.Display;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Calendar;

public class ReceiverAlarmWakeScreen extends BroadcastReceiver {
    private static final String TAG = ReceiverAlarmWakeScreen.class.getSimpleName();

    /**
     * The time until the next full hour: at 10:25:40.500 it is 34 min 19.5 s (2,059,500 ms), so the
     * alarm lands at 11:00:00.000. The range is 1 ms at 59:59.999 to 3,600,000 ms on the hour.
     */
    public static long getMillisUntilNextHour() {
        // Calendar uses the default time zone, so the full hour is a local hour.
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis());
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        // Start of the current hour plus one hour, minus now. The second clock read is slightly
        // later than the first, which can make the result a few ms smaller.
        return cal.getTimeInMillis() + (1000 * 60 * 60) - System.currentTimeMillis();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "onCreate");

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent alarmIntent = new Intent(context, ReceiverAlarmWakeScreen.class);
        // The same component and request code 0 mean this replaces any pending alarm instead of
        // adding one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0,
                alarmIntent, 0);

        // The alarm is re-armed first, so it is already set if anything later in this method
        // throws.
        long delay = getMillisUntilNextHour();
        am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + delay, pendingIntent);
        Log.v(TAG, "Alarm triggered and re-set");

        // The previous lock is released before the field is overwritten, so these calls never hold
        // two locks from this field.
        if (ServiceSensor.wifiLock != null) {
            ServiceSensor.wifiLock.release();
        }

        // The WiFi lock is always re-acquired, even if the screen is not woken up
        WifiManager wm = (WifiManager) context.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        ServiceSensor.wifiLock =
                wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "ServiceSensorWifiLock");
        ServiceSensor.wifiLock.acquire();

        // HOUR_OF_DAY runs 0 to 23 in local time. With alarms landing on the hour, the check below
        // matches once a day, at 13:00.
        Calendar now = Calendar.getInstance();
        now.setTimeInMillis(System.currentTimeMillis());
        // Only wake up at 1PM
        if (now.get(Calendar.HOUR_OF_DAY) == 13) {
            Log.v(TAG, "Its 1PM or 1AM - Check Wifi and wake up screen");
            if (wm.isWifiEnabled()) {
                DisplayManager dm = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
                if (dm != null) {
                    Display display = dm.getDisplay(Display.DEFAULT_DISPLAY);
                    // Only an off display is woken. An on display is left alone.
                    if (display.getState() == Display.STATE_OFF) {
                        Log.v(TAG, "Wifi enabled and screen is off - waking up screen");
                        Intent wakeScreenIntent = new Intent(context, ActivityWakeScreenByApp.class);
                        // NEW_TASK is needed because a receiver context has no activity task.
                        // CLEAR_TASK and CLEAR_TOP start the blank screen in a fresh task.
                        wakeScreenIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK |
                                Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION |
                                Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        context.startActivity(wakeScreenIntent);
                    } else {
                        Log.v(TAG, "Screen is already on");
                    }
                }

                final String deviceModel = Build.MODEL;
                // One is added to the stored level before logging, so a stored 6 is sent as 7.
                int level = ServiceSensor.loadSensitivityLevel(context) + 1;
                if (deviceModel != null) {
                    FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(context);
                    Bundle params = new Bundle();
                    params.putInt("selected_sensitivity_level", level);
                    // Runs whenever WiFi is enabled during the 13:00 hour, whether or not the
                    // screen was woken. The event name carries the model string.
                    analytics.logEvent("sensitivity_level_" + deviceModel, params);
                }

            } else {
                // With WiFi off, the lock is still acquired above, but there is no wake and no
                // analytics event.
                Log.v(TAG, "Wifi disabled - not waking up screen");
            }
        }

    }
}
