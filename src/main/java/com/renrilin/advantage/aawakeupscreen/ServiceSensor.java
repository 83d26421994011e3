/*
 * Runs as a foreground service that listens to the accelerometer while the display is off and
 * turns the screen on and dismisses the keyguard when it detects a tap. onCreate picks the filter
 * weight, the scale and a stable band by checking Build.MODEL. onStartCommand registers the
 * broadcast receivers, takes a partial wake lock and a wifi lock, and posts the foreground
 * notification. ScreenOnOffReceiver starts sampling and resets detection when the screen goes off,
 * and stops sampling when it comes back on. Each accelerometer event is high-pass filtered in
 * onSensorChanged and fed to the processSample state machine. Static fields and AtomicBooleans
 * carry the tap state, the filter history and any sensitivity change made through setSensitivity.
 */
package com.renrilin.advantage.aawakeupscreen;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.display.DisplayManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Display;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

// ===============================================================================

public class ServiceSensor extends Service
    implements SensorEventListener
{

   private static final String TAG = ServiceSensor.class.getSimpleName();
   /**
    * Kept in fields only so that onDestroy can unregister the same receiver objects that
    * onStartCommand registered.
    */
   private ScreenOnOffReceiver screenReceiver;
   private ConnectivityReceiver connectivityReceiver;
   private ReceiverBoot packageReceiver;
   private WakeUpReceiver wakeUpReceiver;

   /**
    * Static, so a later onStartCommand can release the lock held by an earlier one before creating
    * a new lock; onDestroy releases it and sets it back to null.
    */
   static WifiManager.WifiLock wifiLock = null;
   /**
    * Acquired without a timeout in onStartCommand and held until onDestroy; a repeated start
    * command releases the previous lock before taking a new one.
    */
   private PowerManager.WakeLock partialWakeLock;

   /**
    * Set in onCreate; the static ScreenOnOffReceiver reaches the service through this reference
    * and does nothing once it has been cleared.
    */
   static WeakReference<ServiceSensor> instance = null;

   /**
    * Each table holds 12 limits indexed by sensitivity level 0 to 11 through thresholdForLevel.
    * The values fall as the level rises, so a higher level gives a smaller limit and a lighter tap
    * is enough; for example, the default level 7 on an eZone model gives 0.12.
    */
   final static float ezoneThresholds[] =
   {  5.0f,  3.0f,  2.0f,  1.2f, 0.8f, 0.4f, 0.25f, 0.12f, 0.115f, 0.11f, 0.105f, 0.1f };
   final static float pic7gsThresholds[] =
   {  9.0f,  7.0f,  5.0f,  4.0f, 3.5f, 3.0f, 2.5f,  2.0f, 1.7f, 1.375f, 1.06f, 0.75f };
   final static float myAir5Thresholds[] =
   {  6.0f,  4.0f,  2.0f, 1.5f, 1.25f, 1.0f, 0.85f, 0.75f, 0.66f, 0.58f, 0.49f, 0.4f };
   final static float pic8ksThresholds[] =
   {  2.0f,  1.5f,  1.0f, 0.8f, 0.6f, 0.5f, 0.4f, 0.3f, 0.275f, 0.25f, 0.225f, 0.2f };
   /**
    * Holds the same values as pic7gsThresholds, so both model groups get identical limits at every
    * level.
    */
   final static float pic8gsThresholds[] =
   {  9.0f,  7.0f,  5.0f, 4.0f, 3.5f, 3.0f, 2.5f, 2.0f, 1.7f, 1.375f, 1.06f, 0.75f };
   final static float pic10hThresholds[] =
   {  18f,  16f,  13.5f, 11.0f, 9.0f, 7.0f, 5.0f, 0.5f, 0.475f, 0.450f, 0.425f, 0.4f };
   final static float pic10gsThresholds[] =
   {  9.0f,  7.0f,  5.0f, 4.0f, 3.5f, 3.0f, 2.5f, 2.0f, 1.625f, 1.25f, 0.875f, 0.5f };

   /**
    * Shared between setSensitivity, which writes it, and the instance limits, which copy it as
    * plus and minus this value only in onCreate, in onStartCommand, or when onSensorChanged sees
    * thresholdUpdatePending set.
    */
   public static float upperThreshold;

   /**
    * Symmetric band around zero for the filtered Z difference; in state 3 a sample outside this
    * band is a tap candidate.
    */
   private float upperLimit;
   private float lowerLimit;

   /**
    * Counts samples during a logging window started by screenOnPending; the window ends at 5000.
    */
   private int sampleCount = 1;
   private int logCount = 1;

   /**
    * Narrower band than the limits. State 2 uses it to decide that Z is at rest, and state 3 uses
    * the upper bound to decide that all axes have settled. onCreate sets it per model.
    */
   private float stableUpperBound;
   private float stableLowerBound;

   /**
    * Weight of the previous filtered value in the running low-pass average: 0.9 on recent PIC8KS,
    * PIC8GS and PIC10GS models and 0.8 on the others. sensorScale multiplies the raw readings
    * before filtering.
    */
   private float filterFactor;
   private float sensorScale;

   /**
    * Running low-pass state for each axis. It starts at 1.0 and, being static, carries over
    * between events and between service instances.
    */
   static float filteredZ = 1.0f;
   static float filteredX = 1.0f;
   static float filteredY = 1.0f;

   /**
    * Number of consecutive in-band Z samples seen in state 2.
    */
   private int stableCount;
   /**
    * Current state of processSample, from 1 to 4. It is static so that ScreenOnOffReceiver can
    * reset it to 1 when the screen goes off.
    */
   private static int tapState = 1;


   /**
    * Set to true once onStartCommand passes the device check, and back to false in onDestroy.
    */
   public static boolean serviceRunning = false;
   // Set when a new sensitivity threshold has been requested
   public static final AtomicBoolean thresholdUpdatePending = new AtomicBoolean(false);
   /**
    * Samples reach the tap logic only while this is false; the screen-off handler clears it.
    */
   public static final AtomicBoolean processingEnabled = new AtomicBoolean(false);
   /**
    * When onSensorChanged sees this set, it clears it and starts a 5000-sample logging window.
    */
   public static final AtomicBoolean screenOnPending = new AtomicBoolean(false);
   public static final AtomicBoolean sampleLogging = new AtomicBoolean(false);
   /**
    * Latched when a tap wakes the screen; while it is set, state 3 starts no new detection, until
    * the screen-off handler clears it.
    */
   public static final AtomicBoolean tapDetected = new AtomicBoolean(false);
   /**
    * Loaded from preferences in onStartCommand; when it is true, filtering and logging still run,
    * but processSample is skipped.
    */
   private boolean blockTapProcessing = false;
   /**
    * Set when a Z spike comes with X or Y movement above 0.4; on the models named in the comment
    * it vetoes tap detection until all axes settle.
    */
   private boolean tapPending = false;// Used on eZone and PIC8KS/MyAir5 devices




   /**
    * Returning null means clients can only start this service, not bind to it.
    */
   @Override
   public IBinder onBind(Intent intent)
   {
      return null;
   }


   // ===============================================================================
   //  On Create
   // ===============================================================================

   @Override
   public void onCreate()
   {
      // The model checks run once here. In each branch below, the first matching model wins.
      super.onCreate();
      // Stored first so that receivers and onStartCommand can reach this instance.
      instance = new WeakReference<>(this);

      boolean eZoneDevice = isEzoneDevice();

      boolean pic7gsDevice = isPic7gsDevice();

      boolean pic8ksMyAir5Device = isPic8ksLegacyOrMyAir5();
      boolean pic8ksDevice = isPic8ksRecent();
      boolean pic8gsDevice = isPic8gsDevice();

      boolean pic10hDevice = isPic10hDevice();

      boolean pic10gsDevice = isPic10gsDevice();

      // With a scale of 4, a raw reading of 0.1 becomes 0.4 before filtering, so these models'
      // smaller readings reach the same thresholds.
      if( pic8ksDevice == true || pic8gsDevice == true || pic10gsDevice == true )
      {
         filterFactor =  0.9f;
         sensorScale =   4.0f;
      }
      else
      {
         filterFactor =  0.8f;
         sensorScale =   1.0f;
      }

      // A threshold requested through setSensitivity before creation takes priority over the
      // stored level. Clearing the flag stops onSensorChanged from applying it again.
      if( thresholdUpdatePending.get())
      {
         // Use the threshold requested through setSensitivity
         this.lowerLimit = -upperThreshold;
         this.upperLimit = upperThreshold;

         thresholdUpdatePending.set(false);

         // Picks the stable band by model, checked in the same order as thresholdForLevel; a model
         // that matches none gets plus or minus 0.2.
         if( eZoneDevice )
         {
            this.stableUpperBound =  0.1f;
            this.stableLowerBound = -0.1f;
         }
         else if( pic7gsDevice )
         {
            this.stableUpperBound =  0.5f;
            this.stableLowerBound = -0.5f;
         }
         else if( pic8ksMyAir5Device )
         {
            this.stableUpperBound = 0.4f;
            this.stableLowerBound = -0.4f;
         }
         else if( pic8ksDevice )
         {
            this.stableUpperBound = 0.17f;
            this.stableLowerBound = -0.17f;
         }
         else if( pic8gsDevice )
         {
            this.stableUpperBound = 0.5f;
            this.stableLowerBound = -0.5f;
         }
         else if( pic10hDevice )
         {
            this.stableUpperBound = 0.4f;
            this.stableLowerBound = -0.4f;
         }
         else if( pic10gsDevice )
         {
            this.stableUpperBound = 0.5f;
            this.stableLowerBound = -0.5f;
         }
         else
         {
            this.stableUpperBound = 0.2f;
            this.stableLowerBound = -0.2f;
         }
      }
      else
      {
         // Use the saved sensitivity preference in this case

         upperThreshold = thresholdForLevel( loadSensitivityLevel( this ));

         Log.d( TAG, "Upper threshold from preference = " + upperThreshold );

         this.lowerLimit = -upperThreshold;
         this.upperLimit = upperThreshold;

         // Same per-model stable bands as in the branch above; only the source of upperThreshold
         // differs.
         if( eZoneDevice )
         {
            this.stableUpperBound =  0.1f;
            this.stableLowerBound = -0.1f;
         }
         else if( pic7gsDevice )
         {
            this.stableUpperBound =  0.5f;
            this.stableLowerBound = -0.5f;
         }
         else if( pic8ksMyAir5Device )
         {
            this.stableUpperBound = 0.4f;
            this.stableLowerBound = -0.4f;
         }
         else if( pic8ksDevice )
         {
            this.stableUpperBound = 0.17f;
            this.stableLowerBound = -0.17f;
         }
         else if( pic8gsDevice )
         {
            this.stableUpperBound = 0.5f;
            this.stableLowerBound = -0.5f;
         }
         else if( pic10hDevice )
         {
            this.stableUpperBound = 0.4f;
            this.stableLowerBound = -0.4f;
         }
         else if( pic10gsDevice )
         {
            this.stableUpperBound = 0.5f;
            this.stableLowerBound = -0.5f;
         }
         else
         {
            this.stableUpperBound = 0.2f;
            this.stableLowerBound = -0.2f;
         }
      }
   }


   // ===============================================================================
   //  onSensorChanged
   // ===============================================================================

   // Scale and filter each axis according to the device's requirements, then pass
   // the difference from the filtered value on to the tap detection state machine.

   @Override
   public void onSensorChanged( SensorEvent event )
   {
      float sampleZFiltered;
      float sampleXFiltered;
      float sampleYFiltered;
      float actualSampleZ;
      float actualSampleX;
      float actualSampleY;

      // Only accelerometer events are handled; events from any other sensor are ignored.
      if( event.sensor.getType() == Sensor.TYPE_ACCELEROMETER)
      {

         // Apply the filter and scale adjustments for specific devices
         actualSampleZ =            (sensorScale * event.values[2]);
         actualSampleX =            (sensorScale * event.values[0] );
         actualSampleY =            (sensorScale * event.values[1] );

         // Exponential low-pass per axis. Example with filterFactor 0.8, filteredZ 1.0 and a
         // scaled Z of 9.8: 0.8 * 1.0 + 0.2 * 9.8 = 2.76.
         sampleZFiltered =          (filterFactor * filteredZ) + ( (1.0f - filterFactor) * actualSampleZ );
         sampleXFiltered =          (filterFactor * filteredX) + ( (1.0f - filterFactor) * actualSampleX );
         sampleYFiltered =          (filterFactor * filteredY) + ( (1.0f - filterFactor) * actualSampleY );

         // Written back to the statics so that the next event continues the same average.
         filteredZ =                sampleZFiltered;
         filteredX =                sampleXFiltered;
         filteredY =                sampleYFiltered;

         // Subtracting the low-pass value leaves only fast change. In the example above, Z becomes
         // 9.8 - 2.76 = 7.04 while the filter is still settling; once the average has converged,
         // steady gravity cancels to near zero and a sudden knock stands out.
         actualSampleZ =            actualSampleZ - sampleZFiltered;
         actualSampleX =            actualSampleX - sampleXFiltered;
         actualSampleY =            actualSampleY - sampleYFiltered;

         // Picks up a threshold published by setSensitivity. The limits and the flag change
         // together under the class lock, which onStartCommand also uses.
         if( thresholdUpdatePending.get() )
         {
            synchronized (ServiceSensor.class)
            {
               this.lowerLimit = -upperThreshold;
               this.upperLimit = upperThreshold;
               thresholdUpdatePending.set(false);
            }
         }

         // Look for taps only while processingEnabled is clear
         if( processingEnabled.get() == false )
         {
            if( screenOnPending.get() == true )
            {
               // Consuming the flag restarts the count at 1 and opens a logging window.
               screenOnPending.set(false);
               sampleCount = 1;
               sampleLogging.set(true);
            }

            // Because of the short-circuit, sampleCount only advances while logging is on, so the
            // window closes after 4999 more samples. The logFinished broadcast goes only to in-app
            // listeners through LocalBroadcastManager.
            if( sampleLogging.get() == true &&  ( ++sampleCount >= 5000 ))
            {
               sampleLogging.set(false);

               logCount++;
               Intent intent = new Intent( "com.renrilin.advantage.logFinished");

               LocalBroadcastManager.getInstance( this ).sendBroadcast(intent);
            }

            if( !blockTapProcessing )
            {
               // Passes the high-passed values. In state 3, processSample folds X and Y to
               // absolute values on its own copies, so the caller's values are unchanged.
               processSample( actualSampleX, actualSampleY, actualSampleZ, event.values, event.accuracy );
            }
         }
      }
   }


   // ===============================================================================
   //  onStartCommand
   // ===============================================================================

   // Registers the receivers, acquires the wake and wifi locks and starts the
   // service in the foreground.

   @Override
   public int onStartCommand(Intent intent, int flags, int startId)
   {

      // On an unsupported model the service stops, and START_NOT_STICKY stops the system from
      // recreating it.
      if( !isSupportedDevice() )
      {
         Log.d( TAG, "Device not supported!") ;
         stopSelf();
         return Service.START_NOT_STICKY;
      }

      // Check if the user has activated the Block Tap setting - look in shared preferences
      // for set value. If set, stops all processing of taps.
      SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
      // Read on every start command, so a change to the setting takes effect on the next start.
      blockTapProcessing = sharedPref.getBoolean( "BlockTapProcessingKey", false );


      serviceRunning = true;


      // Register dynamic broadcasts
      // for the screen being turned on or off

      screenReceiver = new ScreenOnOffReceiver();
      IntentFilter screenFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
      screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
      registerReceiver(screenReceiver, screenFilter);

      // for the network connectivity change

      connectivityReceiver =  new ConnectivityReceiver();
      IntentFilter connectivityFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
      registerReceiver(connectivityReceiver, connectivityFilter);

      // for the CB message and the package being replaced

      packageReceiver = new ReceiverBoot();
      IntentFilter packageFilter = new IntentFilter();
      packageFilter.addAction("com.renrilin.advantage.MESSAGE_FROM_CB");
      packageFilter.addAction(Intent.ACTION_MY_PACKAGE_REPLACED);
      registerReceiver(packageReceiver, packageFilter);

      // For the Wake Up Screen broadcast

      wakeUpReceiver = new WakeUpReceiver();
      IntentFilter wakeUpFilter = new IntentFilter("com.renrilin.advantage.aawakeupscreen.WAKE_SCREEN_UP");
      registerReceiver(wakeUpReceiver, wakeUpFilter);

      // If the display is already off when the service starts, no screen-off broadcast will arrive
      // for that state, so the sensor is registered here. Otherwise ScreenOnOffReceiver registers
      // it at the next screen-off.
      DisplayManager dm = (DisplayManager) getSystemService(Context.DISPLAY_SERVICE);
      if (dm != null)
      {
         if ( dm.getDisplay( Display.DEFAULT_DISPLAY ).getState() == Display.STATE_OFF)
         {
            this.registerSensorListener();
         }
      }


      // Acquire a wake lock
      // Note that the lock is maintained even if the screen is switched off, until onDestroy
      PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);

      if (powerManager != null)
      {
         // Releases a lock left by an earlier start command, so that repeated starts do not leave
         // extra locks held.
         if (partialWakeLock != null)
         {
            partialWakeLock.release();
         }
         partialWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                 "aawakeupscreen:PARTIAL_WAKE_LOCK");
         // Acquired without a timeout; only onDestroy releases it.
         partialWakeLock.acquire();

         String msg = "Sensor Service - Acquiring partial wake lock";
         EventLogger.getInstance().logEvent("AAWakeUpScreenLogs", msg);
      }
      else
      {
         Log.d( TAG, "Unable to get reference of Power Manager!!") ;
      }

      // Acquire a wifi lock
      // This will ensure a connection is obtained even when the device is in sleep mode

      WifiManager wifi = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
      if (wifi != null)
      {
         if (wifiLock != null)
         {
            wifiLock.release();
         }
         // WIFI_MODE_FULL keeps the wifi radio active while the lock is held.
         wifiLock = wifi.createWifiLock(WifiManager.WIFI_MODE_FULL, "ServiceSensorWifiLock");
         wifiLock.acquire();
      }
      else
      {
         Log.d( TAG, "Unable to get reference of Wifi Manager!!");
      }


      String notificationMessage = getResources().getString(R.string.service_sensor_notification_title);

      // instance is set in onCreate and refers to this service, so the notification builder gets
      // this context.
      if( instance != null )
      {
         ServiceSensor mService = instance.get();
         if( mService != null )
         {
            if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O )
            {
               NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
               // Removes any channel with this other id, so only notification_channel_1 is left
               // registered.
               nm.deleteNotificationChannel("TapTapToWake Notification");

               // The id of the channel.
               String id = "notification_channel_1";
               // The user-visible name of the channel.
               CharSequence name = getResources().getString( R.string.service_sensor_notification_channel_name );
               // The user-visible description of the channel.
               String description = getResources().getString( R.string.service_sensor_notification_channel_description );

               // IMPORTANCE_LOW shows the notification without sound.
               int importance = NotificationManager.IMPORTANCE_LOW;
               NotificationChannel mChannel = new NotificationChannel(id, name, importance);
               // Configure the notification channel.
               mChannel.setDescription(description);

               NotificationManager   notificationManager = (NotificationManager) getSystemService( NotificationManager.class);
               if( notificationManager != null )
               {
                  notificationManager.createNotificationChannel(mChannel);
               }

               Notification.Builder builder = new Notification.Builder(mService, id);

               Intent activityIntent = new Intent( getApplicationContext(), ActivityMain.class);
               // Tapping the notification opens ActivityMain.
               PendingIntent pendingIntent = PendingIntent.getActivity( getApplicationContext(), 0, activityIntent, 0);

               builder.setContentIntent(null)
                       .setSmallIcon(R.drawable.ic_notification)
                       .setContentTitle( notificationMessage )
                       .setContentIntent( pendingIntent )
                       .setWhen( 0 );

               Notification notification = builder.build();
               // Stopping first and then starting with the same id 8877 replaces any foreground
               // notification posted by an earlier start command.
               stopForeground(true);
               startForeground(8877, notification);
            }
            else
            {
               // For other devices, the old way of putting something in a notification bar still works
               Notification.Builder builder = new Notification.Builder(mService );

               Intent activityIntent = new Intent( getApplicationContext(), ActivityMain.class);
               PendingIntent pendingIntent = PendingIntent.getActivity( getApplicationContext(), 0, activityIntent, 0);

               builder.setContentIntent(null)
                       .setSmallIcon(R.drawable.ic_notification)
                       .setContentTitle( notificationMessage )
                       .setContentIntent( pendingIntent )
                       .setWhen( 0 );

               Notification notification = builder.build();
               stopForeground(true);
               startForeground(8877, notification);
            }
         }
      }

      // Copies upperThreshold into the limits again, so a setSensitivity call made between
      // onCreate and here is applied before sampling.
      synchronized (ServiceSensor.class)
      {
         this.lowerLimit = -upperThreshold;
         this.upperLimit = upperThreshold;
         thresholdUpdatePending.set(false);
      }

      // START_STICKY asks the system to recreate the service after it is killed; onCreate then
      // reloads the saved level.
      return Service.START_STICKY;
   }

   // ===============================================================================
   //  Threshold for a sensitivity level on the current device
   // ===============================================================================

   static float thresholdForLevel( int level )
   {

      // Levels outside 0 to 11, and models that match no check, fall through to a threshold of 1.
      // Example: level 3 on a PIC10H model returns 11.0, and level 12 returns 1.
      if( level >= 0 && level <= 11 )
      {
         if( isEzoneDevice() )
         {
            return ezoneThresholds[ level ];
         }
         else if( isPic7gsDevice() )
         {
            return pic7gsThresholds[ level ];
         }
         else if( isPic8ksLegacyOrMyAir5() )
         {
            return myAir5Thresholds[ level ];
         }
         else if( isPic8ksRecent() )
         {
            return pic8ksThresholds[ level ];
         }
         else if( isPic8gsDevice() )
         {
            return pic8gsThresholds[ level ];
         }
         else if( isPic10hDevice() )
         {
            return pic10hThresholds[ level ];
         }
         else if( isPic10gsDevice() )
         {
            return pic10gsThresholds[ level ];
         }
      }

      return 1;
   }


   // ===============================================================================

   private void saveSensitivity( int newSensitivity )
   {
      // apply() writes the value in the background; loadSensitivityLevel reads it back on the next
      // onCreate.
      SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
      SharedPreferences.Editor editor = sharedPref.edit();
      editor.putInt("SensitivityLevelKey", newSensitivity );
      editor.apply();
   }


   // ===============================================================================

   void setSensitivity( int newLevel )
   {
      // Order matters: upperThreshold is computed and saved before the flag is raised, so when
      // onSensorChanged sees the flag, the new value is already in place.
      Log.d( TAG, "Sensitivity set request = " + newLevel ) ;

      upperThreshold = thresholdForLevel( newLevel );

      saveSensitivity( newLevel );

      thresholdUpdatePending.set(true);
   }

   // ===============================================================================

   static int loadSensitivityLevel(Context context )
   {
      SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
      // Falls back to level 7 when no level has ever been saved.
      return sharedPref.getInt("SensitivityLevelKey", 7);
   }



   // ===============================================================================

   void unlockScreen()
   {
      // FULL_WAKE_LOCK with ACQUIRE_CAUSES_WAKEUP turns the display on when the lock is acquired.
      // The 1000 ms timeout limits how long the lock can be held, and the screen-on broadcast that
      // follows makes ScreenOnOffReceiver unregister the accelerometer.
      Log.v( TAG, "Unlocking screen" );

      PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
      PowerManager.WakeLock wakeLock= powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK| PowerManager.ACQUIRE_CAUSES_WAKEUP,"aawakeupscreen:FULL_WAKE_LOCK");
      wakeLock.acquire(1000);

// Turn off the guard on the key pad
      KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
      KeyguardManager.KeyguardLock kl = km.newKeyguardLock("TAG");
      // Disables the keyguard through the KeyguardManager API, so the screen comes up without the
      // lock screen.
      kl .disableKeyguard();

      wakeLock.release();
   }



   // ===============================================================================

   public void registerSensorListener()
   {
      // Unregistering before registering keeps repeated screen-off events from adding the listener
      // twice. SENSOR_DELAY_FASTEST asks for the highest sample rate, and a device with no
      // accelerometer is left unregistered.
      SensorManager mSensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
      if (mSensorManager!= null)
      {
         Sensor mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

         if( mSensor != null )
         {
            mSensorManager.unregisterListener( this, mSensor);
            mSensorManager.registerListener( this, mSensor, SensorManager.SENSOR_DELAY_FASTEST );
         }
      }
      else
      {
         Log.d( TAG, "Sensor Manager is null!!") ;
      }
   }




   // ===============================================================================
   // Tap detection state machine:
   //  1  reset
   //  2  wait until the Z axis has been stable for several samples
   //  3  look for a Z sample outside the limits
   //  4  (eZone and PIC8KS/MyAir5 devices) confirm the tap on the X and Y axes
   // ===============================================================================

   private void processSample( float sampleX, float sampleY, float sampleZ, float values[], int accuracy )
   {
      // Any significant change from the filtered value indicates that the accelerometer is subject to movement or a tap
      switch( tapState )
      {
         // State 1 lasts a single sample: it clears the counters and moves straight to state 2.
         case 1:
            // Reset before looking for a stable condition
            stableCount = 0;
            tapState = 2;
            tapPending = false;
            break;

         case 2:
            // Look for a stable condition
            if( sampleZ < stableUpperBound && sampleZ > stableLowerBound )
            {
               stableCount++;

               if( stableCount > 5 )
               {
                  Log.v( TAG, "Accelerometer Stable" );

                  tapState = 3;
                  stableCount = 0;
               }
            }
            else // If any peaks in stable region, reset the stable state count
            {
               stableCount = 0;
            }
            break;

         case 3:
            // Move the sample values to the positive quadrant. ie find their absolute level

            if( sampleX < 0.0f ) { sampleX *= -1.0f; }
            if( sampleY < 0.0f ) { sampleY *= -1.0f; }
            float absSampleZ = sampleZ;
            if( absSampleZ < 0.0f ) { absSampleZ *= -1.0f; }

            // A large Z together with movement on X or Y marks a pending movement
            if( absSampleZ > upperLimit && ( sampleX > 0.4f || sampleY > 0.4f ) )
            {
               tapPending = true;
            }
            else
            {
               // All axes settled again: clear the pending movement
               if( sampleX < stableUpperBound && sampleY < stableUpperBound && absSampleZ < stableUpperBound )
               {
                  if( tapPending )
                  {
                     tapPending = false;
                  }
               }
            }



            // On eZone and PIC8KS/MyAir5 models, a pending movement blocks detection; on the other
            // models tapPending is ignored. On every model, detection waits while tapDetected is
            // still latched.
            if( (tapPending == true && (isEzoneDevice() || isPic8ksLegacyOrMyAir5() || isPic8ksRecent())) == false && tapDetected.get() == false )
            {
               // Uses the signed Z, so a spike in either direction past the limits counts.
               if( sampleZ > upperLimit || sampleZ < lowerLimit)
               {
                  // These models do not wake yet; the next sample is checked in state 4 for
                  // sideways movement.
                  if( isEzoneDevice() || isPic8ksLegacyOrMyAir5() || isPic8ksRecent() )
                  {
                     Log.v(TAG, "On KS6 tablet, need to check if tap is valid" );

                     tapState = 4;
                  }
                  else
                  {
                     Log.v(TAG, "Tap Detected" );
                     tapDetected.set(true);
                     unlockScreen();
                  }
               }
            }
            break;

         // Judges the sample after the spike. Here X and Y are still signed, so Math.abs is
         // needed: an X of -0.5 sets tapPending and the tap is rejected.
         case 4:

            // See if there are any peaks above noise on the X or Y axis. The movement could be
            // a lifting or turn rather than a tap

            if( Math.abs( sampleX ) > 0.4f || Math.abs( sampleY ) > 0.4f )
            {
               tapPending = true;
            }

            if( tapPending == false )
            {
               // If not, then Tap Detected
               Log.v(TAG, "Tap Detected" );
               tapDetected.set(true);
               unlockScreen();
            }

            // Always returns to state 3. A rejected tap leaves tapPending set, which keeps
            // blocking detection there until the axes settle.
            tapState = 3;
            break;

         default:
            // Any state outside 1 to 4 restarts the machine from the reset state.
            tapState = 1;
            break;
      }
   }


   // ===============================================================================

   public static boolean isEzoneDevice()
   {
      // Matches by substring on Build.MODEL, so any model name that contains one of these strings
      // counts; a null model is never matched.
      String baseBoardName   = android.os.Build.MODEL;

      if( baseBoardName == null )
      {
         return false;
      }

      if(
           baseBoardName.contains( "PIC7KS" ) ||
           baseBoardName.contains( "eZone" ) ||
           baseBoardName.contains( "e-zone" ) ||
           baseBoardName.contains( "MyAir4" ) ||
           baseBoardName.contains( "zone10e" ) ||
           baseBoardName.contains( "MJY7012" )  ||
           baseBoardName.contains( "tb8167p3_64_bsp" )
        )
      {
         return true;
      }
      return false;
   }

   // ===============================================================================

   public static boolean isPic7gsDevice()
   {
      String baseBoardName   = android.os.Build.MODEL;

      if( baseBoardName == null )
      {
         return false;
      }

      if(
              baseBoardName.contains( "PIC7GS8" ) ||
              baseBoardName.contains( "PIC7GS10" ) ||
              baseBoardName.contains( "PIC7GS10-A" )
              )
      {
         return true;
      }
      return false;
   }


   // ===============================================================================

   public static boolean isPic8gsDevice()
   {
      String baseBoardName   = android.os.Build.MODEL;

      if( baseBoardName == null )
      {
         return false;
      }

      if(
              baseBoardName.contains( "PIC8GS" )
      )
      {
         return true;
      }
      return false;
   }


   // ===============================================================================
   // PIC8KS built after 1st of February 2018
   // ===============================================================================

   public static boolean isPic8ksRecent()
   {
      String baseBoardName   = android.os.Build.MODEL;
      // Build.TIME is the build time in milliseconds.
      Date deviceBuildDate   = new Date( android.os.Build.TIME );

      if( baseBoardName == null )
      {
         return false;
      }

      // Second date needed for the date comparison: 1st of February 2018
      Calendar cal = Calendar.getInstance();
      // set() changes only the year, month and day, so the cutoff keeps the current time of day.
      // after() is strict, so a build time exactly at the cutoff is not counted as recent.
      cal.set(2018, Calendar.FEBRUARY, 1);
      Date myAir5Date = cal.getTime();

      if(
              baseBoardName.contains( "PIC8KS" )
       &&     deviceBuildDate.after( myAir5Date )
      )
      {
         return true;
      }
      return false;
   }

// ===============================================================================
// PIC8KS built before 1st of February 2018, or MyAir5
// ===============================================================================

   public static boolean isPic8ksLegacyOrMyAir5()
   {
      String baseBoardName   = android.os.Build.MODEL;
      Date deviceBuildDate   = new Date( android.os.Build.TIME );

      if( baseBoardName == null )
      {
         return false;
      }

// Second date needed for the date comparison: 1st of February 2018
      Calendar cal = Calendar.getInstance();
      cal.set(2018, Calendar.FEBRUARY, 1);
      Date myAir5Date = cal.getTime();

      // A MyAir5 model matches whatever its build time; a PIC8KS model matches only if it was
      // built strictly before the cutoff.
      if(
              ( baseBoardName.contains( "PIC8KS" ) && deviceBuildDate.before( myAir5Date ))
              ||
              baseBoardName.contains( "MyAir5" )
              )
      {
         return true;
      }
      return false;
   }


   // ===============================================================================

   public static boolean isPic10hDevice()
   {
      String baseBoardName   = android.os.Build.MODEL;

      if( baseBoardName == null )
      {
         return false;
      }

      // Either of the two model strings selects the PIC10H thresholds and stable band.
      if(
              baseBoardName.contains( "PIC10H" ) ||
              baseBoardName.contains( "SM-T580" )
              )
      {
         return true;
      }
      return false;
   }

   // ===============================================================================

   public static boolean isPic10gsDevice()
   {
      String baseBoardName   = android.os.Build.MODEL;

      if( baseBoardName == null )
      {
         return false;
      }

      if(
              baseBoardName.contains( "PIC10GS" )
      )
      {
         return true;
      }

      return false;
   }


   // ===============================================================================

   public static boolean isSupportedDevice()
   {
      // onStartCommand calls this first and stops the service when no model check matches.
      boolean eZoneDevice = isEzoneDevice();
      boolean pic7gsDevice = isPic7gsDevice();
      boolean pic8ksMyAir5Device = isPic8ksLegacyOrMyAir5();
      boolean pic8ksDevice = isPic8ksRecent();
      boolean pic8gsDevice = isPic8gsDevice();
      boolean pic10hDevice = isPic10hDevice();
      boolean pic10gsDevice = isPic10gsDevice();

      return  ( eZoneDevice || pic7gsDevice || pic8ksMyAir5Device || pic8ksDevice || pic8gsDevice || pic10hDevice || pic10gsDevice );
   }



   // =============================================================================================

   private static class ScreenOnOffReceiver extends BroadcastReceiver
   {
      /**
       * Static, so it holds no reference to the service; it reaches the service through the weak
       * instance and returns when the reference has been cleared.
       */
      @Override
      public void onReceive(Context context, Intent intent)
      {
         // Screen off: start listening for taps and reset the tap state.
         // Screen on: stop listening to the accelerometer.

         ServiceSensor mService = ServiceSensor.instance.get();
         if( mService == null )
         {
            return;
         }

         String action = intent.getAction();

         if (action != null && action.equals(Intent.ACTION_SCREEN_OFF) )
         {
            Log.v(TAG, "ScreenOnOffReceiver onReceive screen off" );

            // Screen off: sampling starts, the machine restarts from state 1 so that a new stable
            // period is needed, and tapDetected is cleared so that the next tap can wake the
            // screen again.
            mService.registerSensorListener();
            tapState = 1;
            ServiceSensor.processingEnabled.set(false);
            tapDetected.set(false);
         }

         if (action != null && action.equals(Intent.ACTION_SCREEN_ON) )
         {
            Log.v(TAG, "ScreenOnOffReceiver onReceive screen on" );

            SensorManager sensorManager = (SensorManager) mService.getSystemService(Context.SENSOR_SERVICE);
            if (sensorManager != null)
            {
               final Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
               // Screen on: only the accelerometer listener is removed; the receivers and locks
               // stay in place.
               sensorManager.unregisterListener(mService, sensor);
            }
            else
            {
               Log.d( TAG, "Sensor Manager is null!!") ;
            }
         }
      }
   }



   // ===============================================================================

   @Override
   public void onAccuracyChanged( Sensor sensor, int accuracy )
   {
   }



   // ===============================================================================
   @Override
   public void onDestroy()
   {
      // Teardown mirrors onStartCommand: the receivers are unregistered, the listener is removed
      // from all sensors, and the locks are released.
      super.onDestroy();

      serviceRunning = false;

      // unregister the dynamic broadcast receivers
      if (screenReceiver != null)
      {
         unregisterReceiver(screenReceiver);
      }
      if (connectivityReceiver != null)
      {
         unregisterReceiver(connectivityReceiver);
      }
      if (packageReceiver != null)
      {
         unregisterReceiver(packageReceiver);
      }
      if (wakeUpReceiver != null)
      {
         unregisterReceiver(wakeUpReceiver);
      }

      SensorManager sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
      if (sensorManager != null)
      {
         // Removes this listener from every sensor, whatever the screen state was.
         sensorManager.unregisterListener(this);
      }

      if (partialWakeLock != null)
      {
         partialWakeLock.release();
      }
      if (wifiLock != null)
      {
         wifiLock.release();
         // Cleared because the field is static; otherwise the next onStartCommand would try to
         // release a lock that was already released here.
         wifiLock = null;
      }
   }
}
