/*
 * Runs the launcher activity named in the manifest through create and start, reports whether it
 * asked for the overlay permission, grants it, then resumes the screen. If the activity started
 * the service, this runs it too, and then prints what the user would see. The model is set before
 * anything is created, and the permission check has to fall between start and resume, so the order
 * of these steps matters.
 */
package com.renrilin.advantage.aawakeupscreen;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSettings;

/**
 * Starts the app in Robolectric as a launcher does, for the device model given as -Dmodel, and
 * prints the main screen. A start, not a test: surefire's default run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        ShadowBuild.setModel(System.getProperty("model", "PIC8GS"));
        Application app = RuntimeEnvironment.getApplication();
        // The launch intent comes from the manifest's launcher entry. With no such entry it is
        // null, and the next line fails.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(launcher, launch).create().start();
        // Takes the first started activity off Robolectric's queue, or null when none was started.
        Intent asked = shadowOf(app).getNextStartedActivity();
        boolean appAsked = asked != null && Settings.ACTION_MANAGE_OVERLAY_PERMISSION.equals(asked.getAction());
        // Without the permission ActivityMain shows no status: the user grants it on the screen
        // that the app opens, or else in the system's settings.
        System.out.println("User grants the overlay permission " + (appAsked ? "on " + asked.getData() : "in Settings"));
        ShadowSettings.setCanDrawOverlays(true);
        Activity screen = controller.resume().visible().get();
        // Robolectric only records started services, so the recorded intent is run here through
        // onCreate and onStartCommand, with flags 0 and start id 1.
        Intent service = shadowOf(app).getNextStartedService();
        if (service != null) {
            Robolectric.buildService(ServiceSensor.class, service).create().startCommand(0, 1);
        }
        System.out.println("Model: " + android.os.Build.MODEL);
        System.out.println("Screen: " + launcher.getSimpleName());
        System.out.println("  " + ((TextView) screen.findViewById(R.id.versionString)).getText());
        System.out.println("  " + ((TextView) screen.findViewById(R.id.statusString)).getText());
        System.out.println("  Sensitivity slider shown: "
                + (screen.findViewById(R.id.sensitivy_slider).getVisibility() == View.VISIBLE));
        System.out.println("ServiceSensor running: " + ServiceSensor.serviceRunning);
    }
}
