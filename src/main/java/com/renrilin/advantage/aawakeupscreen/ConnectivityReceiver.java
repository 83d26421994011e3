/*
 * Reacts to a connectivity-change broadcast that reports no network left while Wi-Fi is switched
 * on. It reads the default display's state, and only when the screen is off does it start
 * ActivityWakeScreenByApp in a new task. In every such case it then logs a "wifi_connection_lost"
 * analytics event with the device model, the screen state and the uptime in whole minutes.
 */
package com.renrilin.advantage.aawakeupscreen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.Display;

import com.google.firebase.analytics.FirebaseAnalytics;

public class ConnectivityReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // The Wi-Fi manager comes from the application context; a null manager or Wi-Fi switched
        // off ends the handler with nothing launched or logged.
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(
                Context.WIFI_SERVICE);
        if (wifi != null && wifi.isWifiEnabled()) {
            if (action != null && action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                // The extra defaults to false, so broadcasts that lack it are ignored; only a
                // report of no connectivity at all goes on.
                if (intent.getBooleanExtra(
                    ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)) {
                    // track the amount of time the tablet has been working before this happens
                    String strScreenState = "";
                    // If the display manager is null, strScreenState stays the empty string and no
                    // wake attempt is made, but the event is still logged.
                    DisplayManager dm = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
                    if(dm != null){
                        Display display = dm.getDisplay(Display.DEFAULT_DISPLAY);
                        if(display.getState() == Display.STATE_OFF){
                            strScreenState = "OFF";
                            Intent wakeScreenIntent = new Intent(context, ActivityWakeScreenByApp.class);
                            // FLAG_ACTIVITY_NEW_TASK is needed because a receiver's context is not
                            // an activity; together with CLEAR_TASK it starts the activity in a
                            // fresh task.
                            wakeScreenIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                Intent.FLAG_ACTIVITY_MULTIPLE_TASK |
                                Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                Intent.FLAG_ACTIVITY_NO_ANIMATION |
                                Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            context.startActivity(wakeScreenIntent);
                        } else{
                            // Any state other than OFF and UNKNOWN, doze included, is reported as
                            // "ON".
                            if(display.getState() == Display.STATE_UNKNOWN)
                                strScreenState = "UNKNOWN";
                            else strScreenState = "ON";
                        }
                    }

                    String deviceModel = Build.MODEL;
                    if (deviceModel == null) {
                        deviceModel = "";
                    }

                    FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(context);
                    Bundle bundle = new Bundle();
                    bundle.putString("tablet_model", deviceModel);
                    bundle.putString("screen_state", strScreenState);
                    // Integer division floors the uptime, for example 185000 ms gives 3;
                    // uptimeMillis does not count time spent in deep sleep.
                    bundle.putLong("tablet_uptime_minutes", (SystemClock.uptimeMillis() / 60000));
                    analytics.logEvent("wifi_connection_lost", bundle);
                }
            }
        }
    }
}
