/*
 * Gives static access to device tilt, compass heading and battery level, backed by one lazily
 * created listener instance. Each getter calls getInstance, which refreshes the activity time. It
 * then attaches the accelerometer and magnetometer listener if it is detached and returns the
 * latest stored reading, or 0 when no instance exists. onSensorChanged copies each event into
 * shared arrays and recomputes orientation from both. A timer releases the instance after more
 * than 20 idle seconds, so the next getter starts a fresh one.
 */
package com.zennetro.moodthememanager.Utils;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.BatteryManager;

import com.zennetro.moodthememanager.MoodThemeApplication;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class DeviceSensors implements SensorEventListener {

    /**
     * Null until the first getter call, and again after release or when no application context was
     * available.
     */
    private static DeviceSensors instance = null;
    private SensorManager sensorManager;
    private float[] accelValues = new float[3];
    private float[] magValues = new float[3];
    private float[] rotationMatrix = new float[16];
    private float[] inclinationMatrix = new float[16];
    private float[] orientationValues = new float[3];
    private boolean unregistered = true;
    Timer idleTimer;
    TimerTask idleCheckTask;
    static long lastActivityTime = 0;
    private static long lastBatteryCheckTime = 0;
    /**
     * Returned as is until the first successful battery read, and kept when a later read fails.
     */
    private static float batteryLevel = 0.5f;


    private static DeviceSensors getInstance()
    {
        if(instance == null)
        {
            instance = new DeviceSensors();
        }
        // Without a context the constructor leaves sensorManager null; dropping the instance makes
        // the next call try again, and meanwhile getters return 0.
        if(instance.sensorManager == null) {
            instance = null;
        }
        else {
            lastActivityTime = new Date().getTime();
        }
        return instance;
    }


    static void release(){
        // Must run before instance is cleared, since pause does nothing once instance is null.
        pause();
        if(instance != null) {
            if (instance.sensorManager != null) {
                instance.sensorManager = null;
            }
            instance = null;
        }
    }


    private DeviceSensors()
    {
        if(MoodThemeApplication.getContext() != null) {
            sensorManager = (SensorManager) MoodThemeApplication.getContext().getSystemService(Context.SENSOR_SERVICE);
            idleTimer = new Timer();
            idleCheckTask = new IdleCheckTask(this);
            // First check after 20 seconds, then every 20 seconds, matching the idle limit in
            // IdleCheckTask.
            idleTimer.scheduleAtFixedRate(idleCheckTask, 20000, 20000);
        }
    }

    public static void pause(){
        if(instance != null) {
            instance.unregisterSensors();
        }
    }

    private void unregisterSensors(){
        if(!unregistered) {
            sensorManager.unregisterListener(this);
            unregistered = true;
        }
    }

    private void registerSensors(){

        if(unregistered && sensorManager != null) {
            Sensor acc = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            Sensor mag = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
            if(mag != null)
                sensorManager.registerListener(this, mag, SensorManager.SENSOR_DELAY_NORMAL);
            if(acc != null)
                sensorManager.registerListener(this, acc, SensorManager.SENSOR_DELAY_NORMAL);
            // The flag flips only when at least one sensor exists, so a device with neither
            // retries on each getter call and keeps reading zeros.
            if(mag != null || acc != null)
                unregistered = false;
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    public static float getAzimuthRadians(){
        DeviceSensors ref = getInstance();
        float res = 0;
        if(ref != null) {
            ref.registerSensors();
            // Radians from getOrientation, in the range -π to π; zero until the first sensor event
            // arrives.
            res = ref.orientationValues[0];
        }
        return res;
    }

    public static float getAzimuthDegrees(){
        return (float)Math.toDegrees(getAzimuthRadians());
    }

    public static float getAccelX(){
        DeviceSensors ref = getInstance();
        float res = 0;
        if(ref != null) {
            ref.registerSensors();
            res = ref.accelValues[0];
        }
        return res;
    }

    public static float getAccelY(){
        DeviceSensors ref = getInstance();
        float res = 0;
        if(ref != null) {
            ref.registerSensors();
            res = ref.accelValues[1];
        }
        return res;
    }

    public static float getRollAngle() {
        // Gravity fraction on the axis, clamped to [-1, 1] so asin stays defined. The factor
        // 0.66666667 × 90 equals 60, so 4.9 gives asin(0.5) ≈ 0.5236 and returns about 31.4, while
        // 9.8 or more returns about 94.2.
        float axe = getAccelX() / 9.8f;
        if (axe < -1f) {
            axe = -1f;
        }
        if (axe > 1f) {
            axe = 1f;
        }
        return (float) Math.asin(axe) * 0.66666667f * 90f;
    }

    public static float getPitchAngle() {
        float axe = getAccelY() / 9.8f;
        if (axe < -1f) {
            axe = -1f;
        }
        if (axe > 1f) {
            axe = 1f;
        }
        return (float) Math.asin(axe) * 0.66666667f * 90f;
    }


    @Override
    public void onSensorChanged(SensorEvent event) {

        float[] values = null;
        switch( event.sensor.getType() ) {
            case Sensor.TYPE_MAGNETIC_FIELD:
                values = magValues;
                break;
            case Sensor.TYPE_ACCELEROMETER:
                values = accelValues;
                break;
            default:
                return;
        }
        for(int i=0 ; i<3 ; i++)
            values[i] = event.values[i];

        // Recomputed on either sensor's event using the latest copy of the other; when
        // getRotationMatrix fails, for example with all-zero accelerometer values, the matrix
        // keeps its previous contents.
        SensorManager.getRotationMatrix(rotationMatrix, inclinationMatrix, accelValues, magValues);
        SensorManager.getOrientation(rotationMatrix, orientationValues);
    }

    public static float getBatteryLevel(Context context)
    {
        // Reads the system battery state at most once per 10 minutes (600,000 ms); a null context
        // skips the read and returns the cached value.
        if(context != null && System.currentTimeMillis() - lastBatteryCheckTime > 10*60000)
        {
            lastBatteryCheckTime = System.currentTimeMillis();
            // A null receiver returns the last sticky battery broadcast without registering
            // anything.
            Intent batteryStatus = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

            if(batteryStatus != null)
            {
                int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                if(level!=-1 && scale!=-1 && scale!=0)
                {
                    // For example level 45 on scale 100 gives 0.45; a missing extra or a zero
                    // scale keeps the old value.
                    batteryLevel =  (float) level / scale;
                }
            }
        }
        return batteryLevel;
    }

}
