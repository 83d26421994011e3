/*
 * Handles a broadcast that asks for service info: on a supported device, when the sensor service
 * is not running, it arms a one-shot wakeup alarm aimed at ReceiverAlarmWakeScreen and then starts
 * ServiceSensor. Null inputs and other request values do nothing.
 */
package com.renrilin.advantage.aawakeupscreen

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.SystemClock
import android.util.Log

class ReceiverDataUart : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        // The device check comes first, so unsupported devices ignore every broadcast.
        if (ServiceSensor.isSupportedDevice()) {
            if (context != null && intent != null) {
                // The request is read from a string extra, not from intent.action. A missing extra
                // gives null, which falls through to the empty else branch.
                val action = intent.getStringExtra("com.renrilin.advantage.GET_DATA_REQUEST")
                when (action) {
                    "aaServiceInfo" -> {
                        // Only acts while ServiceSensor.serviceRunning is false, so the alarm is
                        // not re-armed and the service is not restarted while it already runs.
                        if(!ServiceSensor.serviceRunning) {
                            // Schedule the wake screen alarm, then restart the sensor service
                            val alarmManager =
                                context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
                            val alarmIntent = Intent(context, ReceiverAlarmWakeScreen::class.java)
                            // The same request code 0 and the same explicit intent give an equal
                            // PendingIntent, so a later set replaces an earlier pending alarm
                            // instead of adding a second one.
                            val pendingIntent =
                                PendingIntent.getBroadcast(
                                    context,
                                    0,
                                    alarmIntent,
                                    PendingIntent.FLAG_IMMUTABLE
                                )
                            // The delay is in milliseconds and is added to the time since boot
                            // below.
                            val delay = ReceiverAlarmWakeScreen.getMillisUntilNextHour()
                            // ELAPSED_REALTIME_WAKEUP counts from boot and wakes a sleeping
                            // device when the alarm is due.
                            alarmManager.set(
                                AlarmManager.ELAPSED_REALTIME_WAKEUP,
                                SystemClock.elapsedRealtime() + delay, pendingIntent
                            )
                            Log.v(
                                "ReceiverDataUart",
                                "Sensor service is not running, Starting the service now!"
                            )
                            val sensorServiceIntent = Intent(context.applicationContext, ServiceSensor::class.java)
                            // From Android O on, a service started from the background must be
                            // started with startForegroundService and must then call
                            // startForeground soon after.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                context.startForegroundService(sensorServiceIntent)
                            }else {
                                context.startService(sensorServiceIntent)
                            }
                        }
                    }
                    else -> {
                    }
                }
            }
        }
    }
}
