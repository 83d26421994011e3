/*
 * On the custom WAKE_SCREEN_UP broadcast, asks the running ServiceSensor to unlock the screen, but
 * only when the default display reports that it is off.
 */
package com.renrilin.advantage.aawakeupscreen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.view.Display;

public class WakeUpReceiver  extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // With no ServiceSensor instance there is nothing to act through, so the broadcast is
        // dropped before the action is checked.
        ServiceSensor svc = ServiceSensor.instance.get();
        if (svc == null) return;
        String action = intent.getAction();
        if (action != null && action.equals("com.renrilin.advantage.aawakeupscreen.WAKE_SCREEN_UP")) {
            // Only STATE_OFF counts as locked; a missing display manager or any other state leaves
            // the screen alone.
            boolean blnUserUnlocked = true;
            DisplayManager dm = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
            if(dm != null){
                Display display = dm.getDisplay(Display.DEFAULT_DISPLAY);
                if(display.getState() == Display.STATE_OFF){
                    blnUserUnlocked = false;
                }
            }
            if (!blnUserUnlocked) {
                svc.unlockScreen();
            }
        }
    }
}
