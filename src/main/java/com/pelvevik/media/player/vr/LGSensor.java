package com.pelvevik.media.player.vr;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Head tracking: turns the rotation vector into azimuth, pitch and roll in degrees and hands them
 * to the player as its head rotation. Without a rotation sensor nothing is sent.
 */
public class LGSensor implements SensorEventListener {
    private final SensorManager sensorManager;
    private final LGVRPlayer player;
    private final float[] rotationMatrix = new float[16];
    private final float[] angles = new float[3];
    private boolean started = false;

    public LGSensor(Context context, LGVRPlayer player) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        this.player = player;
    }

    public void start() {
        started = true;
        resume();
    }

    public void stop() {
        started = false;
        pause();
    }

    public void pause() {
        sensorManager.unregisterListener(this);
    }

    /**
     * Only after start(); the game rotation vector (no magnetometer drift) is preferred.
     */
    public void resume() {
        if (!started) {
            return;
        }
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR);
        if (sensor == null) {
            sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        }
        if (sensor != null) {
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values);
        SensorManager.getOrientation(rotationMatrix, angles);
        player.setHmdRotate((float) Math.toDegrees(angles[0]), (float) Math.toDegrees(angles[1]),
                (float) Math.toDegrees(angles[2]));
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
