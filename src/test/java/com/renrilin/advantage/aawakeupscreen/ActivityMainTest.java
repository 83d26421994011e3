package com.renrilin.advantage.aawakeupscreen;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class ActivityMainTest {
    @Before
    public void supportedModelWithOverlayPermission() {
        ShadowBuild.setModel("PIC8GS");
        ShadowSettings.setCanDrawOverlays(true);
        ServiceSensor.serviceRunning = false;
    }

    @Test
    public void mainScreenShowsVersionActiveStatusAndSlider() {
        ActivityMain activity = Robolectric.setupActivity(ActivityMain.class);

        assertEquals("Version 1.0", ((TextView) activity.findViewById(R.id.versionString)).getText().toString());
        assertEquals(activity.getString(R.string.status_message_application_is_active),
                ((TextView) activity.findViewById(R.id.statusString)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.sensitivy_slider).getVisibility());
    }
}
