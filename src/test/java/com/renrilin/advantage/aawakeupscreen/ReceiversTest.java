/*
 * Robolectric tests of the app's receivers: boot, the CB message, the data request, the hourly
 * alarm, connectivity loss, the wake-up broadcast and the wake screen activity. Each test starts
 * with wifi on and the clock at 10:25:40.500. It then checks what a broadcast left behind: the
 * next alarm, started services and activities taken off Robolectric's queues, wifi and wake locks,
 * and the last analytics line the Firebase stub wrote to the log. Taking an entry off a queue
 * consumes it, so each check sees only what happened since the last one.
 */
package com.renrilin.advantage.aawakeupscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.Display;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.Calendar;

/** The app's classes are instrumented so that their clock is Robolectric's, which the tests set. */
@Config(instrumentedPackages = "com.renrilin.advantage.aawakeupscreen")
public class ReceiversTest extends AppTestBase {
    /**
     * Used both as the action and as the extra key that carries the request value.
     */
    private static final String DATA_REQUEST = "com.renrilin.advantage.GET_DATA_REQUEST";

    @Before
    public void wifiOnAt1025() {
        wifi().setWifiEnabled(true);
        setClock(10, 25, 40, 500);
    }

    @Test
    public void bootArmsHourlyAlarmAndStartsService() {
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));

        assertHourlyAlarmArmed();
        assertServiceStarted(true);
    }

    @Test
    public void cbMessageOnlyStartsServiceWhenNotRunning() {
        // buildService records no start, so the queue stays empty and only a start by the receiver
        // would show.
        startService();
        broadcast(new Intent("com.renrilin.advantage.MESSAGE_FROM_CB"));
        assertServiceStarted(false);

        // Clearing the flag by hand makes the service look stopped without destroying it.
        ServiceSensor.serviceRunning = false;
        broadcast(new Intent("com.renrilin.advantage.MESSAGE_FROM_CB"));
        assertServiceStarted(true);
        // The CB message starts the service but arms no alarm.
        assertNull(alarms().getNextScheduledAlarm());
    }

    @Test
    public void bootOnUnsupportedModelDoesNothing() {
        ShadowBuild.setModel("SM-X200");
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));

        assertNull(alarms().getNextScheduledAlarm());
        assertServiceStarted(false);
    }

    @Test
    public void millisUntilNextHourCountsToTheFullHour() {
        // From 10:25:40.500 to 11:00:00.000 is 34 min 19.5 s. That is 34 * 60 + 19 = 2059 whole
        // seconds, times 1000, plus 500 ms, giving 2059500.
        assertEquals((34 * 60 + 19) * 1000 + 500, ReceiverAlarmWakeScreen.getMillisUntilNextHour());
    }

    @Test
    public void alarmAt1pmWithWifiOnWakesScreenAndLogsLevel() {
        // One o'clock with the display off is the case that opens the wake screen.
        setClock(13, 0, 0, 20);
        setDisplayState(Display.STATE_OFF);

        // An explicit intent reaches the receiver as the alarm's PendingIntent would.
        broadcast(new Intent(app, ReceiverAlarmWakeScreen.class));

        assertHourlyAlarmArmed();
        assertTrue(ServiceSensor.wifiLock.isHeld());
        assertWakeScreenOpened(true);
        // With no stored level, the event reports level 8 for this model.
        assertEquals("sensitivity_level_PIC8GS selected_sensitivity_level=8", lastAnalyticsEvent());
    }

    @Test
    public void alarmAtOtherHoursOrWithWifiOffOnlyRearms() {
        // At 10:25 the alarm re-arms and takes the wifi lock, but opens nothing.
        setDisplayState(Display.STATE_OFF);
        broadcast(new Intent(app, ReceiverAlarmWakeScreen.class));
        assertHourlyAlarmArmed();
        assertTrue(ServiceSensor.wifiLock.isHeld());
        assertWakeScreenOpened(false);

        setClock(13, 30, 0, 0);
        wifi().setWifiEnabled(false);
        broadcast(new Intent(app, ReceiverAlarmWakeScreen.class));
        // With wifi off at 13:30, the lock must still be held, and no screen or event may follow.
        assertTrue(ServiceSensor.wifiLock.isHeld());
        assertWakeScreenOpened(false);
        assertNull(lastAnalyticsEvent());
    }

    @Test
    public void wakeScreenWakesBrightlyStopsTapsAndClosesOnTouch() {
        ActivityController<ActivityWakeScreenByApp> controller =
                Robolectric.buildActivity(ActivityWakeScreenByApp.class).setup();

        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        int flags = ReflectionHelpers.getField(lock, "mFlags");
        // The mask ignores any other flag bits; both the bright and the wake-up bits must be set.
        int wanted = PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP;
        assertEquals(wanted, flags & wanted);
        // Showing the wake screen must set processingEnabled.
        assertTrue(ServiceSensor.processingEnabled.get());

        touch(controller.get().findViewById(R.id.touchArea), 100);
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void wakeScreenClosesWhenScreenTurnsOff() {
        ActivityWakeScreenByApp activity = Robolectric.setupActivity(ActivityWakeScreenByApp.class);

        broadcast(new Intent(Intent.ACTION_SCREEN_OFF));

        assertTrue(activity.isFinishing());
    }

    @Test
    public void connectivityLostWithWifiOnLogsAndWakesScreen() {
        startService();
        setDisplayState(Display.STATE_OFF);

        // With EXTRA_NO_CONNECTIVITY set, this is a lost connection.
        broadcast(connectivityChange(true));

        assertWakeScreenOpened(true);
        // Robolectric's clock moves only when a test moves it, so this matches the uptime the
        // receiver logged.
        long uptimeMinutes = SystemClock.uptimeMillis() / 60000;
        assertEquals("wifi_connection_lost tablet_model=PIC8GS screen_state=OFF tablet_uptime_minutes=" + uptimeMinutes,
                lastAnalyticsEvent());
    }

    @Test
    public void connectivityChangeWithoutLossOrWithWifiOffDoesNothing() {
        startService();
        setDisplayState(Display.STATE_OFF);

        // A change without loss, then a loss with wifi off: neither may open the screen or log an
        // event.
        broadcast(connectivityChange(false));
        wifi().setWifiEnabled(false);
        broadcast(connectivityChange(true));

        assertWakeScreenOpened(false);
        assertNull(lastAnalyticsEvent());
    }

    @Test
    public void wakeUpBroadcastUnlocksOnlyWhenDisplayIsOff() {
        startService();
        Intent wakeUp = new Intent("com.renrilin.advantage.aawakeupscreen.WAKE_SCREEN_UP");

        // The display starts on, so the first wake-up must not unlock.
        broadcast(wakeUp);
        assertUnlocked(false);

        setDisplayState(Display.STATE_OFF);
        broadcast(wakeUp);
        assertUnlocked(true);
    }

    @Test
    public void dataRequestArmsAlarmAndStartsService() {
        broadcast(new Intent(DATA_REQUEST).putExtra(DATA_REQUEST, "aaServiceInfo"));

        assertHourlyAlarmArmed();
        assertServiceStarted(true);
    }

    @Test
    public void dataRequestWithOtherValueOrRunningServiceDoesNothing() {
        broadcast(new Intent(DATA_REQUEST).putExtra(DATA_REQUEST, "aaOther"));
        assertServiceStarted(false);

        startService();
        // With the service already running, the matching request is ignored too.
        broadcast(new Intent(DATA_REQUEST).putExtra(DATA_REQUEST, "aaServiceInfo"));
        assertServiceStarted(false);
        assertNull(alarms().getNextScheduledAlarm());
    }

    private WifiManager wifi() {
        return (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    private static void setClock(int hour, int minute, int second, int millis) {
        Calendar cal = Calendar.getInstance();
        // Calendar.set with hour, minute and second leaves the milliseconds as they were, hence
        // the separate set.
        cal.set(2026, Calendar.DECEMBER, 15, hour, minute, second);
        cal.set(Calendar.MILLISECOND, millis);
        // Moves Robolectric's wall clock, which the instrumented app classes read.
        SystemClock.setCurrentTimeMillis(cal.getTimeInMillis());
    }

    private static Intent connectivityChange(boolean noConnectivity) {
        Intent intent = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        return noConnectivity ? intent.putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true) : intent;
    }

    private void assertHourlyAlarmArmed() {
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.type);
        // Exact equality holds only because elapsed time stays frozen between the receiver's
        // scheduling and this check.
        assertEquals(SystemClock.elapsedRealtime() + ReceiverAlarmWakeScreen.getMillisUntilNextHour(), alarm.triggerAtTime);
        assertEquals(ReceiverAlarmWakeScreen.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }

    private void assertServiceStarted(boolean started) {
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(started ? ServiceSensor.class.getName() : null,
                service == null ? null : service.getComponent().getClassName());
    }

    private void assertWakeScreenOpened(boolean opened) {
        Intent activity = shadowOf(app).getNextStartedActivity();
        assertEquals(opened ? ActivityWakeScreenByApp.class.getName() : null,
                activity == null ? null : activity.getComponent().getClassName());
    }

    private static String lastAnalyticsEvent() {
        // Reads what the FirebaseAnalytics stub wrote; null when nothing was logged.
        java.util.List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("FirebaseAnalytics");
        return logs.isEmpty() ? null : logs.get(logs.size() - 1).msg;
    }
}
