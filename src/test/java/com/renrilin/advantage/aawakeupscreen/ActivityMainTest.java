/*
 * Robolectric tests of the main screen: what it shows on start, how a tap on a sensitivity label
 * is stored and handed to the running service's threshold, and that nothing is stored when no
 * service runs. The slider's private fields selectedIndex, slotWidth and labelSpacing are read by
 * reflection, so renaming them breaks these tests.
 */
package com.renrilin.advantage.aawakeupscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

public class ActivityMainTest extends AppTestBase {
    /**
     * JUnit runs this after AppTestBase.freshTablet. Without the overlay permission ActivityMain
     * shows no status, which the first test checks.
     */
    @Before
    public void overlayPermissionGranted() {
        ShadowSettings.setCanDrawOverlays(true);
    }

    @Test
    public void mainScreenShowsVersionActiveStatusAndSlider() {
        ActivityMain activity = Robolectric.setupActivity(ActivityMain.class);

        assertEquals("Version 1.0", ((TextView) activity.findViewById(R.id.versionString)).getText().toString());
        assertEquals(activity.getString(R.string.status_message_application_is_active),
                ((TextView) activity.findViewById(R.id.statusString)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.sensitivy_slider).getVisibility());
    }

    @Test
    public void touchOnSliderLabelSetsServiceSensitivityAndResumeShowsIt() {
        ActivityController<ActivityMain> controller = Robolectric.buildActivity(ActivityMain.class).setup();
        ViewSnapSlider slider = controller.get().findViewById(R.id.sensitivy_slider);
        // With nothing stored, the slider must start at index 7.
        assertEquals(7, (int) ReflectionHelpers.getField(slider, "selectedIndex"));
        // Started after setup, so the label tap below finds a service running.
        startService();

        touch(slider, labelX(slider, 3));

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // The default -1 tells a missing key apart from any real level.
        assertEquals(3, prefs.getInt("SensitivityLevelKey", -1));
        assertEquals(ServiceSensor.pic8gsThresholds[3], ServiceSensor.upperThreshold, 0f);

        prefs.edit().putInt("SensitivityLevelKey", 9).commit();
        // The stored 9 must be read back on resume, not only at create.
        controller.pause().resume();
        assertEquals(9, (int) ReflectionHelpers.getField(slider, "selectedIndex"));
    }

    @Test
    public void selectionIsNotStoredWithoutRunningService() {
        ViewSnapSlider slider = Robolectric.setupActivity(ActivityMain.class).findViewById(R.id.sensitivy_slider);

        touch(slider, labelX(slider, 3));

        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).contains("SensitivityLevelKey"));
    }

    /** The slider's x for a label, from its own layout as its setState places the thumb. */
    private static float labelX(ViewSnapSlider slider, int label) {
        int slotWidth = ReflectionHelpers.getField(slider, "slotWidth");
        float labelSpacing = ReflectionHelpers.getField(slider, "labelSpacing");
        // slotWidth / 2 divides as ints before the float is added: a width of 81 and a spacing of
        // 50.5 give 40 + 151.5 = 191.5 for label 3.
        return slotWidth / 2 + labelSpacing * label;
    }
}
