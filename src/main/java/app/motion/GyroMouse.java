/*
 * Turns device orientation into relative mouse moves for an ILGPlayer or a MoveListener.
 * startSensors() registers the game rotation vector, falling back to the rotation vector and then
 * to accelerometer plus magnetometer, and starts a GyroSender thread. The listener converts each
 * reading to degrees and passes it to the sender under the GyroMouse lock. update() turns the
 * change since the last accepted sample into clamped rates, and run() checks every 30 ms for a
 * pending sample and emits a move. stopSensors() unregisters the listener and stops the sender,
 * and startSensors() calls it first.
 */
package app.motion;

import android.annotation.SuppressLint;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.pelvevik.lgplayer.ILGPlayer;

import com.pelvevik.autorun.util.Logger;

public class GyroMouse {
	private Context context = null;
	private SensorManager sensorManager = null;
	/**
	 * startSensors() gives slot k an array of length k+1, so a rotation vector of n values is
	 * copied into an array of exactly n.
	 */
	float[][] sensorBuffers = new float[12][];

	private float[] rotationMatrix = new float[16];
	private float[] orientationAngles = new float[3];
	private float[] orientationDegrees = new float[3];

	/**
	 * Compared with the absolute clamped rate in degrees per second; an axis counts as moving only
	 * above 10.
	 */
	private float moveThreshold = 10.0f;
	private int windowSize = 5;
	private GyroSender sender = null;
	private int sleepMs = 30;
	private MoveListener moveListener = null;
	private ILGPlayer player = null;
	private final SensorEventListener listener = new SensorEventListener() {


		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}


		float[] accelReading = new float[3];
		float[] magneticReading = new float[3];

		@SuppressLint("NewApi")
		@Override
		public void onSensorChanged(SensorEvent event) {
			int type = event.sensor.getType();
			if (type == Sensor.TYPE_GAME_ROTATION_VECTOR || type == Sensor.TYPE_ROTATION_VECTOR) {
				float[] values = event.values;
				// Keeps values.length - 1 within 0..11 for sensorBuffers.
				if (values.length < 1 || values.length > 12) {
					return;
				}
				float[] newValues = sensorBuffers[values.length - 1];
				for (int i = 0; i < values.length; i++) {
					newValues[i] = values[i];
				}

				SensorManager.getRotationMatrixFromVector(rotationMatrix, newValues);
				SensorManager.getOrientation(rotationMatrix,
						orientationAngles);

				// Index 0 holds pitch, 1 roll and 2 azimuth, the same layout the accelerometer
				// path below fills.
				orientationDegrees[0] = (float) Math
						.toDegrees(orientationAngles[1]);
				orientationDegrees[1] = (float) Math
						.toDegrees(orientationAngles[2]);
				orientationDegrees[2] = (float) Math
						.toDegrees(orientationAngles[0]);

				synchronized (GyroMouse.this) {
					if (sender != null) {
						sender.update(orientationDegrees);
					}
				}
				return;
			}

			// Other sensor types
			if (type == Sensor.TYPE_ACCELEROMETER) {
				accelReading = event.values.clone();
			} else if (type == Sensor.TYPE_MAGNETIC_FIELD) {
				magneticReading = event.values.clone();
			}

			float R[] = new float[9];
			float values[] = new float[3];

			// Fails until both sensors have reported, because the readings start as zeros, and the
			// event is then dropped.
			if (!SensorManager.getRotationMatrix(R, null, accelReading, magneticReading)) {
				return;
			}
			SensorManager.getOrientation(R, values);

			// 俯仰
			orientationDegrees[0] = (float) Math.toDegrees(values[1]);
			// 翻滚
			orientationDegrees[1] = (float) Math.toDegrees(values[2]);
			// 航向
			orientationDegrees[2] = (float) Math.toDegrees(values[0]);

			synchronized (GyroMouse.this) {
				if (sender != null) {
					sender.update(orientationDegrees);
				}
			}
		}
	};

	class GyroSender extends Thread {
		private boolean started = false;
		private volatile boolean running = false;
		float[] lastAngles = new float[3];
		float[] angleDeltas = new float[3];
		byte[] deltaBytes = new byte[3];
		long lastTimeMs = System.currentTimeMillis();
		private volatile boolean hasSample = false;
		long elapsedMs;

		public GyroSender() {
		}

		/**
		 * Every reading is ignored while an earlier sample still waits for run(), so the next
		 * accepted one measures time and angle from the last accepted sample.
		 */
		public void update(float[] curDegree) {
			if (hasSample)
				return;
			// The first reading seeds lastAngles, so its deltas are zero and no move follows.
			if (!started) {
				started = true;
				for (int i = 0; i < 3; i++) {
					lastAngles[i] = curDegree[i];
				}
			}

			elapsedMs = System.currentTimeMillis() - lastTimeMs;
			lastTimeMs = System.currentTimeMillis();
			// A second reading in the same millisecond would divide by zero, so it is skipped.
			if (elapsedMs <= 0)
				return;
			for (int i = 0; i < 3; i++) {
				angleDeltas[i] = curDegree[i] - lastAngles[i];
				// Wraps the difference into -180..180: going from 170 to -170 gives -340,
				// corrected to +20.
				if (angleDeltas[i] > 180) {
					angleDeltas[i] -= 360;
				} else if (angleDeltas[i] < -180) {
					angleDeltas[i] += 360;
				}
				float off = angleDeltas[i];
				// Degrees per second: 0.5 degrees over 20 ms gives 25, while 3 degrees over 10 ms
				// gives 300, clamped to 127 before the byte cast.
				float bv = off * 1000 / elapsedMs;

				off = Math.min(Math.max(bv, -127), 127);
				deltaBytes[i] = (byte) off;
			}

			for (int i = 0; i < 3; i++) {
				lastAngles[i] = curDegree[i];
			}
			hasSample = true;
		}

		public void requestStop() {
			running = false;
		}

		@Override
		public void run() {
			while (running) {
				if (hasSample) {
					boolean mx = Math.abs(deltaBytes[0]) > moveThreshold;
					boolean my = Math.abs(deltaBytes[1]) > moveThreshold;
					boolean mz = Math.abs(deltaBytes[2]) > moveThreshold;
					// Only azimuth (index 2) feeds x and roll (index 1) feeds y; pitch moving
					// alone never sends anything.
					if (mx || my || mz) {
						if (mx) { // x
							if (my && mz) { // x y z
								sendMouseMove("h-v", deltaBytes[2],
										deltaBytes[1]);
							} else if (my) {
								sendMouseMove("h  ", (byte)0, deltaBytes[1]);
							} else if (mz) {
								sendMouseMove("v  ", deltaBytes[2], (byte)0);
							}
						} else { // not x
							if (my) { // y
								if (mz) { // y z
									sendMouseMove("h-v", deltaBytes[2],
											deltaBytes[1]);
								} else { // y
									sendMouseMove("h  ", (byte)0, deltaBytes[1]);
								}
							} else if (mz) { // z
								sendMouseMove("v  ", deltaBytes[2], (byte)0);
							}
						}
					}
					hasSample = false;
				}
				try {
					Thread.sleep(sleepMs);
				} catch (Exception e) {
				}
			}
		}

		@Override
		public void start() {
			// Flags are reset before super.start(), so the thread begins with no pending sample
			// and seeds itself from its first reading.
			running = true;
			hasSample = false;
			started = false;
			super.start();
		}
	}

	public GyroMouse(ILGPlayer player, Context ctx) {
		this.context = ctx;
		this.player = player;
	}

	/**
	 * When a listener is set it receives the move instead of the player.
	 */
	private void sendMouseMove(String str, byte x, byte y) {
		if (moveListener != null) {
			moveListener.onMouseMove(x, y);
		} else {
			player.mouseMotionEx(x, y);
		}
	}

	public void setListener(MoveListener l) {
		moveListener = l;
	}

	public void startSensors() {
		stopSensors();
		for (int i = 0; i < sensorBuffers.length; i++) {
			sensorBuffers[i] = new float[i + 1];
		}
		try {
			sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);

			// registerListener() returns false when the sensor is absent, which drives the
			// fallback chain.
			boolean registerListener = sensorManager.registerListener(listener, sensorManager
					.getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR),
					SensorManager.SENSOR_DELAY_FASTEST);

			if (!registerListener) {
				registerListener = sensorManager.registerListener(listener, sensorManager
						.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR),
						SensorManager.SENSOR_DELAY_FASTEST);
			}

			if (!registerListener) {
				sensorManager.registerListener(listener, sensorManager
								.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
						SensorManager.SENSOR_DELAY_FASTEST);
				sensorManager.registerListener(listener, sensorManager
								.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),
						SensorManager.SENSOR_DELAY_FASTEST);
			}
			synchronized (GyroMouse.this) {
				sender = new GyroSender();
				sender.start();
			}
		} catch (Exception e) {
			Logger.error("Init Sensor Err:" + e.toString());
		}
	}

	public void stopSensors() {
		try {
			sensorManager.unregisterListener(listener);

		} catch (Exception e) {
			Logger.error("stopSensor Err:" + e.toString());
		}
		synchronized (GyroMouse.this) {
			if (sender != null) {
				// The loop ends after its current sleep, and dropping the reference at once stops
				// callbacks from feeding it.
				sender.requestStop();
				sender = null;
			}
			Logger.log(sender);
		}
	}

}
