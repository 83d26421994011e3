/*
 * Robolectric tests of ServiceSensor: its start and teardown, which models it supports, tap
 * detection from accelerometer samples, and the threshold tables chosen per model and sensitivity
 * level. Tap tests start the service, send a screen-off broadcast to arm detection, feed samples
 * through settleThenSpike and check the result with assertUnlocked. Because that reads only the
 * latest wake lock, tests clear wake locks before checking again. Static fields such as
 * tapDetected and upperThreshold are shared between the service and the tests.
 */
package com.renrilin.advantage.aawakeupscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.view.Display;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.Calendar;

public class ServiceSensorTest extends AppTestBase {

    @Test
    public void serviceStartsInForegroundWithReceiversLocksAndStoredThreshold() {
        // Level 3 is stored before start, so the service must load its threshold from it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("SensitivityLevelKey", 3).commit();
        setDisplayState(Display.STATE_OFF);
        // The alarm takes a wifi lock first, so the test can check that the service's own lock
        // leaves that one released.
        broadcast(new Intent(app, ReceiverAlarmWakeScreen.class));
        WifiManager.WifiLock alarmWifiLock = ServiceSensor.wifiLock;

        ServiceController<ServiceSensor> controller = startService();
        ServiceSensor service = controller.get();
        // Right after start, the latest wake lock must be the service's partial one.
        PowerManager.WakeLock partialWakeLock = ShadowPowerManager.getLatestWakeLock();
        WifiManager.WifiLock serviceWifiLock = ServiceSensor.wifiLock;

        assertTrue(ServiceSensor.serviceRunning);
        for (String action : new String[]{Intent.ACTION_SCREEN_OFF, "android.net.conn.CONNECTIVITY_CHANGE",
                "com.renrilin.advantage.MESSAGE_FROM_CB", "com.renrilin.advantage.aawakeupscreen.WAKE_SCREEN_UP"}) {
            assertTrue(action, shadowOf(app).hasReceiverForIntent(new Intent(action)));
        }
        assertTrue(shadowOf(sensorManager()).hasListener(service, accelerometer));
        assertEquals("aawakeupscreen:PARTIAL_WAKE_LOCK", shadowOf(partialWakeLock).getTag());
        assertTrue(partialWakeLock.isHeld());
        assertTrue(serviceWifiLock.isHeld());
        assertFalse(alarmWifiLock.isHeld());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // Id and channel are checked as literals, so changing them in the service breaks this
        // test.
        assertEquals(8877, shadowOf(service).getLastForegroundNotificationId());
        assertEquals("notification_channel_1", notification.getChannelId());
        assertEquals(app.getString(R.string.service_sensor_notification_title),
                notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(ServiceSensor.pic8gsThresholds[3], ServiceSensor.upperThreshold, 0f);

        // Destroying must undo everything start set up: the flag, the receivers, the listener and
        // both locks.
        controller.destroy();
        assertFalse(ServiceSensor.serviceRunning);
        assertFalse(shadowOf(app).hasReceiverForIntent(new Intent(Intent.ACTION_SCREEN_OFF)));
        assertFalse(shadowOf(sensorManager()).hasListener(service));
        assertFalse(partialWakeLock.isHeld());
        assertFalse(serviceWifiLock.isHeld());
    }

    @Test
    public void serviceStopsItselfOnUnsupportedModel() {
        ShadowBuild.setModel("SM-X200");
        setDisplayState(Display.STATE_OFF);

        ServiceSensor service = startService().get();

        assertTrue(shadowOf(service).isStoppedBySelf());
        assertFalse(ServiceSensor.serviceRunning);
        assertFalse(shadowOf(app).hasReceiverForIntent(new Intent(Intent.ACTION_SCREEN_OFF)));
        assertFalse(shadowOf(sensorManager()).hasListener(service));
    }

    @Test
    public void tapWithDisplayOffWakesDeviceAndDisablesKeyguard() {
        startService();
        // The screen-off broadcast arms detection before the samples arrive.
        broadcast(new Intent(Intent.ACTION_SCREEN_OFF));

        settleThenSpike(0f);

        assertTrue(ServiceSensor.tapDetected.get());
        assertUnlocked(true);
    }

    @Test
    public void tapIsRejectedWithSidewaysMovementOnEzoneFamily() {
        ShadowBuild.setModel("eZone");
        startService();
        broadcast(new Intent(Intent.ACTION_SCREEN_OFF));

        // A sideways movement of 2 must reject the knock on this model family; the same knock with
        // none is then accepted.
        settleThenSpike(2f);

        assertFalse(ServiceSensor.tapDetected.get());
        assertUnlocked(false);

        settleThenSpike(0f);
        assertTrue(ServiceSensor.tapDetected.get());
    }

    @Test
    public void tapsAreNotProcessedWithBlockPreferenceOrWhileWakeScreenShows() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("BlockTapProcessingKey", true).commit();
        ServiceController<ServiceSensor> blocked = startService();
        broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        settleThenSpike(0f);
        assertUnlocked(false);
        // Destroyed so that the second service starts without the block preference.
        blocked.destroy();

        PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
        startService();
        broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        Robolectric.setupActivity(ActivityWakeScreenByApp.class);
        // Clearing drops the wake screen's own lock, so only a lock taken by a tap could be the
        // latest.
        ShadowPowerManager.clearWakeLocks();
        settleThenSpike(0f);
        assertUnlocked(false);
    }

    @Test
    public void screenOnStopsListeningAndScreenOffRearmsDetection() {
        ServiceSensor service = startService().get();
        broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        settleThenSpike(0f);
        assertTrue(ServiceSensor.tapDetected.get());

        broadcast(new Intent(Intent.ACTION_SCREEN_ON));
        // Screen on must unregister the accelerometer listener.
        assertFalse(shadowOf(sensorManager()).hasListener(service, accelerometer));

        broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        assertTrue(shadowOf(sensorManager()).hasListener(service, accelerometer));
        // Re-arming must also clear the earlier tap.
        assertFalse(ServiceSensor.tapDetected.get());
        // Clears the first tap's full wake lock, so the check below sees only a new one.
        ShadowPowerManager.clearWakeLocks();
        settleThenSpike(0f);
        assertUnlocked(true);
    }

    @Test
    public void thresholdForLevelFollowsTheDeviceTableInsideZeroToEleven() {
        assertEquals(ServiceSensor.pic8gsThresholds[0], ServiceSensor.thresholdForLevel(0), 0f);
        assertEquals(ServiceSensor.pic8gsThresholds[11], ServiceSensor.thresholdForLevel(11), 0f);
        // Levels outside 0 to 11 give 1f, so -1 and 12 never index the table.
        assertEquals(1f, ServiceSensor.thresholdForLevel(-1), 0f);
        assertEquals(1f, ServiceSensor.thresholdForLevel(12), 0f);
        // Another model switches the table: PIC10H reads pic10hThresholds.
        ShadowBuild.setModel("PIC10H");
        assertEquals(ServiceSensor.pic10hThresholds[7], ServiceSensor.thresholdForLevel(7), 0f);
    }

    @Test
    public void pic8ksIsSplitByBuildDateAndMyAir5IsLegacy() {
        // Build.TIME is changed by reflection below, so the finally block puts the saved value
        // back whatever the asserts do.
        long buildTime = android.os.Build.TIME;
        try {
            ShadowBuild.setModel("PIC8KS");
            // The earlier build time counts as legacy and uses the myAir5 table; the later one
            // counts as recent and uses the pic8ks table.
            setBuildTime(2018, Calendar.JANUARY, 15);
            assertTrue(ServiceSensor.isPic8ksLegacyOrMyAir5());
            assertFalse(ServiceSensor.isPic8ksRecent());
            assertEquals(ServiceSensor.myAir5Thresholds[7], ServiceSensor.thresholdForLevel(7), 0f);

            setBuildTime(2018, Calendar.MARCH, 1);
            assertFalse(ServiceSensor.isPic8ksLegacyOrMyAir5());
            assertTrue(ServiceSensor.isPic8ksRecent());
            assertEquals(ServiceSensor.pic8ksThresholds[7], ServiceSensor.thresholdForLevel(7), 0f);

            ShadowBuild.setModel("MyAir5");
            assertTrue(ServiceSensor.isPic8ksLegacyOrMyAir5());
            assertFalse(ServiceSensor.isPic8ksRecent());
        } finally {
            ReflectionHelpers.setStaticField(android.os.Build.class, "TIME", buildTime);
        }
    }

    @Test
    public void unknownModelIsNotSupported() {
        // A model outside the known list isn't supported.
        ShadowBuild.setModel("Pixel Tablet");
        assertFalse(ServiceSensor.isSupportedDevice());
    }

    private static void setBuildTime(int year, int month, int day) {
        Calendar cal = Calendar.getInstance();
        // Only the date is set; the time of day and the milliseconds stay as the current calendar
        // has them.
        cal.set(year, month, day);
        ReflectionHelpers.setStaticField(android.os.Build.class, "TIME", cal.getTimeInMillis());
    }
}
