/*
 * Turns device orientation or touch drags into panorama rotation calls on an IMediaPlayer.
 * startSensors registers a listener on the best available orientation source, which converts each
 * reading to degrees and passes it to applyOrientation. handleTouch accumulates drag deltas
 * instead, but only while gyro control is off. Both paths share rotationState, the playerMode
 * bitmask and gyroEnabled, which gate whether anything reaches the player, and stopSensors returns
 * the state to idle and unregisters the listener.
 */
package com.pelvevik.media.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.MotionEvent;

import com.pelvevik.app.VideoPlayerActivity;
import com.pelvevik.media.player.IMediaPlayer;

import com.pelvevik.autorun.util.Logger;

public class PanoramaSensorController {
    private final static int STATE_IDLE = 0;
    private final static int STATE_ACTIVE = 1;
    private final static int MODE_NONE = 0;
    private final static int MODE_GYRO = 1;
    private final static int MODE_TOUCH = 2;
    private final static int MODE_BOTH = 3;
    private float touchStartX;
    private float unusedOffsetX;
    private float touchStartY;
    private float unusedOffsetY;
    private float lastTouchX;
    private float lastTouchY;
    /**
     * Set to 1 by ACTION_DOWN and cleared by ACTION_POINTER_UP; only while it is 1 do move events
     * rotate the view.
     */
    private int touchState = 0;
    /**
     * Bitmask checked by both input paths: value 4 must be set for any rotation, and value 1 lets
     * sensor input work even when gyroEnabled is false while blocking touch input.
     */
    private int playerMode = 0;
    private int splitLineWidth = 10;
    private final static float displayDensity = Resources.getSystem().getDisplayMetrics().density;
    private IMediaPlayer mediaPlayer = null;
    private SensorManager sensorManager = null;
    /**
     * Indexed by event value count minus one; startSensors fills slot i with an array of exactly i
     * + 1 floats so each reading is copied into a buffer of its own length.
     */
    float sensorBuffers[][] = new float[12][];
    private float[] rotationMatrix = new float[16];
    private float[] orientationAngles = new float[3];
    private float[] orientationDegrees = new float[3];
    private Context context = null;
    /**
     * Zero means idle; 1, 2 and 3 are set by enableRotation, startSensors and suspendRotation, and
     * every non-zero value passes the idle checks alike.
     */
    private int rotationState = 0;
    private float panPitch = 0.0f;
    private float panYaw = 0.0f;
    private float pitchOffset = 0.0f;
    private float yawOffset = 0.0f;
    private float rollOffset = 0.0f;

    /**
     * Only ever filled with zeros, on the first sensor event after startSensors.
     */
    private float[] baselineAngles = new float[3];
    private boolean resetBaseline = false;
    private boolean started = false;
    private boolean gyroEnabled = true;
    private boolean invertRotation = false;

    public PanoramaSensorController(Context context, IMediaPlayer player) {
        mediaPlayer = player;
        this.context = context;
        gyroEnabled = VideoPlayerActivity.isRotateEnabled(context);
    }

    /**
     * Zeroes the pan angles and last touch point so a new session's drag starts from a neutral
     * view.
     */
    private void resetRotation() {
        panPitch = 0.0f;
        panYaw = 0.0f;
        pitchOffset = 0.0f;
        lastTouchY = 0.0f;
        lastTouchX = 0.0f;
        yawOffset = 0.0f;
        rollOffset = 0.0f;
    }

    private final SensorEventListener sensorListener = new SensorEventListener() {
        float[] accelerometerValues = new float[3];
        float[] magnetometerValues = new float[3];

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        @SuppressLint("NewApi")
        @Override
        public void onSensorChanged(SensorEvent event) {
            try {
                int sensorType = event.sensor.getType();
                // The rotation vector sensors give the full orientation in one event, so they need
                // no pairing with other sensors.
                if(sensorType == Sensor.TYPE_GAME_ROTATION_VECTOR ||
                        sensorType == Sensor.TYPE_ROTATION_VECTOR) {
                    float[] values = event.values;
                    // Counts outside 1 to 12 have no matching buffer slot, so the event is
                    // dropped.
                    if(values.length < 1 || values.length > 12) {
                        return;
                    }
                    float[] buffer = sensorBuffers[values.length - 1];
                    for(int i = 0; i < values.length; ++i) {
                        buffer[i] = values[i];
                    }
                    // rotationMatrix has 16 entries, so the call fills it as a 4x4 matrix.
                    SensorManager.getRotationMatrixFromVector(rotationMatrix, buffer);
                    SensorManager.getOrientation(rotationMatrix, orientationAngles);
                    // getOrientation yields azimuth, pitch, roll; they are stored in degrees as
                    // pitch, roll, azimuth.
                    orientationDegrees[0] = (float) Math.toDegrees(orientationAngles[1]);
                    orientationDegrees[1] = (float) Math.toDegrees(orientationAngles[2]);
                    orientationDegrees[2] = (float) Math.toDegrees(orientationAngles[0]);
                    applyOrientation(orientationDegrees);
                }
                else {
                    if(sensorType == Sensor.TYPE_ACCELEROMETER) {
                        // Each accelerometer or magnetometer event updates its own copy, and the
                        // orientation is recomputed from the latest copies of both.
                        accelerometerValues = event.values.clone();
                    }
                    else if(sensorType == Sensor.TYPE_MAGNETIC_FIELD) {
                        magnetometerValues = event.values.clone();
                    }

                    float R[] = new float[9];
                    float values[] = new float[3];
                    SensorManager.getRotationMatrix(R, null, accelerometerValues, magnetometerValues);
                    SensorManager.getOrientation(R, values);
                    // This path also stores them as pitch, roll, azimuth.
                    orientationDegrees[0] = (float) Math.toDegrees(values[1]);
                    orientationDegrees[1] = (float) Math.toDegrees(values[2]);
                    orientationDegrees[2] = (float) Math.toDegrees(values[0]);
                    applyOrientation(orientationDegrees);
                }
            }
            catch(Exception e) {
                // An exception here is printed and the listener keeps receiving later events.
                e.printStackTrace();
            }
        }
    };

    /**
     * values holds pitch, roll and azimuth in degrees, in that order.
     */
    private void applyOrientation(float values[]) {
        if(rotationState != STATE_IDLE && (playerMode & 4) != 0 &&
                ((playerMode & 1) != 0 || ((playerMode & 1) == 0 && gyroEnabled))) {
            // The first event after startSensors only clears the baseline and sends nothing to the
            // player.
            if(resetBaseline) {
                resetBaseline = false;
                for(int i = 0; i < baselineAngles.length; ++i) {
                    baselineAngles[i] = 0.0f;
                }
            }
            else {
                float roll = values[0] - baselineAngles[0];
                // The 90 degree shift makes a roll reading of -90 come out as 0.
                float pitch = values[1] - baselineAngles[1] + 90.0f;
                float yaw = values[2] - baselineAngles[2];
                // Example: values of (x, -90, 30) give pitch 0 and yaw 30, sent as (0, -30) when
                // inverted or (180, 150) otherwise.
                if(invertRotation) {
                    mediaPlayer.setPanoRotate(pitch, -yaw, 0.0f);
                }
                else {
                    mediaPlayer.setPanoRotate(180.0f - pitch, 180.0f - yaw, 0.0f);
                }
            }
        }
    }

    public int getPlayerMode() {
        return playerMode;
    }

    public int getSplitLineWidth() {
        return splitLineWidth;
    }

    public void enableRotation() {
        rotationState = STATE_ACTIVE;
    }

    /**
     * State 3 is still non-idle, so both input paths continue to pass their state check.
     */
    public void suspendRotation() {
        rotationState = 3;
    }

    public void handleTouch(int eventActionCode, float x, float y) {
        if(gyroEnabled) {
            return;
        }
        // Touch only rotates while bit 1 of playerMode is clear, the opposite of what lets sensor
        // input bypass gyroEnabled.
        if(rotationState != STATE_IDLE && (playerMode & 4) != 0 &&
                (playerMode & 1) == 0) {
            switch (eventActionCode & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    touchStartX = x;
                    touchStartY = y;
                    touchState = 1;
                    break;
                case MotionEvent.ACTION_POINTER_UP:
                    touchState = 0;
                    break;
                case MotionEvent.ACTION_MOVE:
                    if(touchState == 1) {
                        // Example: a 100 pixel horizontal drag at density 2 adds 100 * 0.2 / 2 =
                        // 10 degrees to panYaw.
                        float yaw = (x - lastTouchX) * 0.2f;
                        float pitch = (y - lastTouchY) * 0.2f;
                        yaw /= displayDensity;
                        pitch /= displayDensity;
                        panYaw = yaw + panYaw;
                        panPitch = pitch + panPitch;
                        mediaPlayer.setPanoRotate(panPitch, panYaw, 0.0f);
                    }
                    break;
            }
            // Recorded after every handled event, including ACTION_DOWN, so the first move
            // measures its delta from the touch-down point.
            lastTouchX = x;
            lastTouchY = y;
        }
    }

    /**
     * Kept locally for the gating checks and also forwarded to the player.
     */
    public void setPlayerMode(int mode) {
        playerMode = mode;
        mediaPlayer.setPlayerMode(mode);
    }

    public void setInverted(boolean inverted) {
        invertRotation = inverted;
    }

    public void setGyroEnabled(boolean enabled) {
        gyroEnabled = enabled;
    }

    public void setSplitLineWidth(int width) {
        splitLineWidth = width;
        mediaPlayer.setSplitLineWidth(width);
    }

    /**
     * Calls stopSensors first so the listener is never registered twice.
     */
    public void startSensors() {
        stopSensors();
        resetRotation();

        resetBaseline = true;
        started = true;
        rotationState = 2;
        // The buffers must exist before the listener is registered, since sensor events index into
        // them.
        for(int i = 0; i < sensorBuffers.length; ++i) {
            sensorBuffers[i] = new float[i + 1];
        }

        try {
            sensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
            // registerListener returns false when getDefaultSensor finds no such sensor, which
            // triggers the next fallback.
            boolean result = sensorManager.registerListener(sensorListener,
            sensorManager.getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR), SensorManager.SENSOR_DELAY_FASTEST);
            if (!result) {
                result = sensorManager.registerListener(sensorListener,
                sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR), SensorManager.SENSOR_DELAY_FASTEST);
            }

            // Neither rotation vector sensor registered, so orientation is computed from
            // accelerometer and magnetometer events together.
            if (!result) {
                sensorManager.registerListener(sensorListener,
                sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_FASTEST);
                sensorManager.registerListener(sensorListener,
                sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_FASTEST);
            }
        }
        catch(Exception e) {
            Logger.error("Init Sensor Err:" + e.toString());
        }
    }

    /**
     * Setting the idle state stops both input paths from reaching the player even if an event is
     * already in flight.
     */
    public void stopSensors() {
        rotationState = STATE_IDLE;
        try {
            sensorManager.unregisterListener(sensorListener);
        }
        catch(Exception e) {
            Logger.error("stopSensor Err:" + e.toString());
        }
    }
}
