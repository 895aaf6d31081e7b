/*
 * Reads the accelerometer and the magnetic field sensor to get the device's azimuth, pitch and
 * roll, and reports them to an OrientationListener. It can do this either continuously from a
 * polling thread or once after a sampling period. In the continuous mode, the sensor callback
 * writes each computed orientation into a 50-slot ring buffer. A daemon thread wakes every
 * interval, takes the circular mean of the last second of samples and decides what to report.
 * Sensor events and the posted listener callbacks run on a Handler created on the calling thread,
 * so that thread needs a Looper. Angles are computed in radians and reported in degrees from 0 to
 * 360, because the circular mean maps into 0..2π.
 */
package ch.talnofen.ppam.androidautomagic.util;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;

import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerHolder;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagiclib.a.Vector3;
import ch.talnofen.ppam.androidautomagiclib.util.Condition;

import java.util.logging.Level;
import java.util.logging.Logger;

public final class OrientationSensors
{

    private static final Logger logger = Logger.getLogger(OrientationSensors.class.getName());

    private OrientationSensors()
    {
    }

    /**
     * Returns the started thread. It returns null instead, after reporting through onError, when
     * the sensor service, either sensor or a listener registration is unavailable. Interrupting
     * the returned thread, or stopCondition being met after a pass, ends polling and unregisters
     * the sensors. angleThresholdInDegree is compared per axis with the change since the last
     * reported orientation. sectorCount must be positive when quantized is set, because 360 is
     * divided by it.
     */
    public static Thread startOrientationThread(Context context, long intervalInMs, OrientationListener listener, final boolean detectChanges, double angleThresholdInDegree,
        final boolean quantized, final int sectorCount, final boolean needsStandingStillAfterChange, final Condition stopCondition)
    {
        // Sensor events are delivered to this handler and every result is posted to it, so
        // listener callbacks never run on the polling thread.
        final Handler handler = new Handler();

        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        if (sensorManager == null)
        {
            listener.onError(context.getString(R.string.no_sensor_manager_available));
            return null;
        }

        final Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        final Sensor magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

        if (accelerometer == null)
        {
            listener.onError(context.getString(R.string.no_accelerometer_found));
            return null;
        }

        if (magnetometer == null)
        {
            listener.onError(context.getString(R.string.no_magnetic_field_sensor_found));
            return null;
        }

        // The sensor callback writes into this buffer and the polling thread reads from it; its 50
        // slots cap how many samples go into one 1000 ms average.
        final SampleBuffer sampleBuffer = new SampleBuffer(50);

        // Converted once so that it can be compared directly with the radian differences from
        // angleDifference.
        final double angleThreshold = Math.toRadians(angleThresholdInDegree);

        final SensorEventListener sensorEventListener = new SensorEventListener()
        {

            // Latest reading of each sensor. Both must have arrived at least once before any
            // orientation is computed.
            float[] mLastAccelerometer = null;
            float[] mLastMagnetic = null;
            int count = 0;
            // With 16 elements, getRotationMatrix fills a 4x4 matrix, which getOrientation also
            // accepts; the arrays are reused for every event.
            float[] r = new float[16];
            float[] i = new float[16];
            float[] orientation = new float[3];

            @Override
            public void onSensorChanged(SensorEvent event)
            {
                final ActionManagerService actionManagerService = ActionManagerHolder.getService();

                switch (event.sensor.getType())
                {
                    case Sensor.TYPE_ACCELEROMETER:
                        // Copies the three values instead of keeping event.values, because the
                        // framework may reuse SensorEvent objects.
                        mLastAccelerometer = copyValues(mLastAccelerometer, event.values);

                        if ((actionManagerService != null) && actionManagerService.isLoggingEnabled() && logger.isLoggable(Level.FINE))
                        {
                            logger.log(Level.FINE, "Accelerometer " + new Vector3(mLastAccelerometer[0], mLastAccelerometer[1], mLastAccelerometer[2]));
                        }
                        break;
                    case Sensor.TYPE_MAGNETIC_FIELD:
                        mLastMagnetic = copyValues(mLastMagnetic, event.values);

                        if ((actionManagerService != null) && actionManagerService.isLoggingEnabled() && logger.isLoggable(Level.FINE))
                        {
                            logger.log(Level.FINE, "Magnetic field " + new Vector3(mLastMagnetic[0], mLastMagnetic[1], mLastMagnetic[2]));
                        }
                        break;
                }

                // Every event from either sensor recomputes the orientation from the latest pair,
                // so once both sensors have reported, the buffer gets one sample per event.
                final float[] magnetic = mLastMagnetic;
                final float[] accelerometer = mLastAccelerometer;

                if ((magnetic != null) && (accelerometer != null))
                {
                    // getRotationMatrix returns false when the readings cannot give a matrix, for
                    // example in free fall; such events add no sample.
                    final boolean success = SensorManager.getRotationMatrix(r, i, accelerometer, magnetic);

                    if (success)
                    {
                        SensorManager.getOrientation(r, orientation);

                        // getOrientation yields radians: azimuth and roll in -π..π, pitch in
                        // -π/2..π/2.
                        double azimuth = orientation[0];
                        double pitch = orientation[1];
                        double roll = orientation[2];

                        // Stamped in wall-clock milliseconds to match the since value the polling
                        // thread computes; a stamp of 0 would read as an empty slot.
                        final long currentTimeInMs = System.currentTimeMillis();
                        sampleBuffer.addSample(currentTimeInMs, azimuth, pitch, roll);
                    }
                }
            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int i)
            {
                if (logger.isLoggable(Level.FINE))
                {
                    logger.log(Level.FINE, "Sensor " + sensor.getType() + " accuracy: " + i);
                }
            }

        };

        // Both sensors share one listener, so a failure of either registration unregisters the
        // listener from both and reports an error.
        final boolean magnetometerRegistrationSucceeded = sensorManager.registerListener(sensorEventListener, magnetometer, SensorManager.SENSOR_DELAY_NORMAL, handler);
        final boolean accelerometerRegistrationSucceeded = sensorManager.registerListener(sensorEventListener, accelerometer, SensorManager.SENSOR_DELAY_NORMAL, handler);

        if (!magnetometerRegistrationSucceeded)
        {
            sensorManager.unregisterListener(sensorEventListener);
            listener.onError(context.getString(R.string.no_sensor_manager_available));
            return null;
        }
        if (!accelerometerRegistrationSucceeded)
        {
            sensorManager.unregisterListener(sensorEventListener);
            listener.onError(context.getString(R.string.no_sensor_manager_available));
            return null;
        }

        // These fields live on the thread object so the posted Runnables can read them. NaN marks
        // reference and previous as not yet set, and sectorData stays 0,0,0 unless quantized is
        // set.
        final Thread orientationThread = new Thread()
        {
            int[] sectorData = new int[] {0, 0, 0};
            double[] reference = new double[] {Double.NaN, Double.NaN, Double.NaN};
            double[] previous = new double[] {Double.NaN, Double.NaN, Double.NaN};

            @Override
            public void run()
            {
                try
                {
                    while (!isInterrupted())
                    {
                        // Because the loop sleeps first, the first report comes one interval after
                        // start. An interrupt during the sleep throws and ends the loop through
                        // the finally block.
                        Thread.sleep(intervalInMs);

                        final double[] orientation = new double[3];
                        final double[] changeInOrientation = new double[3];
                        // Takes the circular mean of the samples from the last 1000 ms;
                        // orientation stays NaN while the buffer holds no usable sample.
                        // changeInOrientation receives the per-axis spread between the newest and
                        // the oldest sample in that window.
                        sampleBuffer.computeOrientationSince(System.currentTimeMillis() - 1000, orientation, changeInOrientation);

                        // Change mode reports the first orientation as the reference. After that
                        // it reports only when some axis has moved more than the threshold away
                        // from the last reported orientation.
                        if (detectChanges)
                        {
                            if (isValid(orientation))
                            {
                                // The first valid average becomes the reference for quantizing and
                                // is reported once through onOrientation.
                                if (!isValid(reference))
                                {
                                    reference = orientation;
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            listener.onOrientation(Math.toDegrees(reference[0]), Math.toDegrees(reference[1]), Math.toDegrees(reference[2]));
                                        }
                                    });
                                }

                                // The first valid average also seeds previous, so the reference
                                // itself is never reported as a change.
                                if (!isValid(previous))
                                {
                                    previous = orientation;
                                }
                                else
                                {
                                    // Example with a threshold of 10°: a previous azimuth of 355°
                                    // and a new one of 3° differ by 8° after wrapping, so nothing
                                    // fires. A new azimuth of 20° differs by 25° and counts.
                                    final boolean hasSignificantChange = hasSignificantChange(previous, orientation, angleThreshold);

                                    if (hasSignificantChange)
                                    {
                                        boolean fireEvent = true;

                                        // When standing still is required, the change is held back
                                        // while the last second's samples still spread by 0.1 rad
                                        // (about 5.7°) or more on any axis. previous is left
                                        // unchanged, so the same change is tested again on the
                                        // next pass.
                                        if (needsStandingStillAfterChange)
                                        {
                                            if (isStationary(changeInOrientation))
                                            {
                                                previous = orientation;
                                            }
                                            else
                                            {
                                                fireEvent = false;
                                            }
                                        }
                                        else
                                        {
                                            previous = orientation;
                                        }

                                        if (fireEvent)
                                        {
                                            // Sectors are measured against the fixed reference,
                                            // not against the previous report, so returning to the
                                            // start position gives sector 1 again.
                                            if (quantized)
                                            {
                                                quantizeOrientation(reference, previous, sectorCount, sectorData);
                                            }
                                            handler.post(new Runnable()
                                            {
                                                @Override
                                                public void run()
                                                {
                                                    listener.onSectorOrientation(Math.toDegrees(previous[0]), Math.toDegrees(previous[1]), Math.toDegrees(previous[2]),
                                                        sectorData[0], sectorData[1], sectorData[2]);
                                                }
                                            });
                                        }
                                    }
                                }
                            }
                        }
                        else
                        {
                            // Continuous mode reports the latest valid average on every pass. When
                            // a pass yields none, the last valid value kept in previous is
                            // reported again.
                            if (isValid(orientation))
                            {
                                previous = orientation;
                                if (!isValid(reference))
                                {
                                    reference = orientation;
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            listener.onOrientation(Math.toDegrees(reference[0]), Math.toDegrees(reference[1]), Math.toDegrees(reference[2]));
                                        }
                                    });
                                }
                            }
                            if (isValid(previous))
                            {
                                if (quantized)
                                {
                                    quantizeOrientation(reference, previous, sectorCount, sectorData);
                                }
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        listener.onSectorOrientation(Math.toDegrees(previous[0]), Math.toDegrees(previous[1]), Math.toDegrees(previous[2]),
                                            sectorData[0], sectorData[1], sectorData[2]);
                                    }
                                });
                            }
                        }

                        // Checked once per pass after any report, so the pass in which the
                        // condition is met still reports first.
                        if (stopCondition.isMet())
                        {
                            break;
                        }
                    }
                }
                catch (InterruptedException ignored)
                {
                }
                finally
                {
                    // Runs on every way out of the loop, whether by interrupt, by the stop
                    // condition or by an exception, so the sensor listener is always released.
                    sensorManager.unregisterListener(sensorEventListener);
                }
            }

        };

        // A daemon thread does not keep the process from exiting.
        orientationThread.setDaemon(true);
        orientationThread.start();
        return orientationThread;
    }

    /**
     * Copies the first three values of b into a and returns a; when a is null, a 3-element array
     * is allocated first. b must have at least three elements.
     */
    private static float[] copyValues(float[] a, float[] b)
    {
        if (a == null)
        {
            a = new float[3];
        }
        a[0] = b[0];
        a[1] = b[1];
        a[2] = b[2];
        return a;
    }

    /**
     * Writes the 1-based sector of each axis, relative to reference, into sectors. Each difference
     * is wrapped to -180..180 degrees, truncated to int and moved to 0..359. It is then shifted by
     * half a sector so that sector 1 is centred on the reference, and divided by the sector width.
     * Example with sectorCount 4: the width is 90 and the half is 45. A difference of 350° gives
     * (395 % 360) / 90 + 1 = 1, 44° gives 1, 45° gives 2, and 180° gives 3.
     */
    private static void quantizeOrientation(double[] reference, double[] orientation, int sectorCount, int[] sectors)
    {
        int x = (int) Math.toDegrees(wrapAngleDifference(orientation[0], reference[0]));
        int y = (int) Math.toDegrees(wrapAngleDifference(orientation[1], reference[1]));
        int z = (int) Math.toDegrees(wrapAngleDifference(orientation[2], reference[2]));

        if (x < 0)
        {
            x += 360;
        }
        if (y < 0)
        {
            y += 360;
        }
        if (z < 0)
        {
            z += 360;
        }

        // Uses integer division. A sectorCount above 360 gives a width of 1, and a sectorCount of
        // 0 throws ArithmeticException.
        int angle = Math.max(1, 360 / sectorCount);

        int q = angle / 2;

        x = ((x + q) % 360) / angle + 1;
        y = ((y + q) % 360) / angle + 1;
        z = ((z + q) % 360) / angle + 1;

        sectors[0] = x;
        sectors[1] = y;
        sectors[2] = z;
    }

    /**
     * Compares the per-axis spread from computeOrientationSince, which is already non-negative,
     * with 0.1 rad. A NaN spread counts as not stationary.
     */
    private static boolean isStationary(double[] orientation)
    {
        return (orientation[0] < 0.1) && (orientation[1] < 0.1) && (orientation[2] < 0.1);
    }

    /**
     * NaN in any axis marks an orientation as not available yet.
     */
    private static boolean isValid(double[] orientation)
    {
        return !Double.isNaN(orientation[0]) && !Double.isNaN(orientation[1]) && !Double.isNaN(orientation[2]);
    }

    /**
     * True when any single axis moved more than threshold radians. Each axis is wrapped on its
     * own, so the angles are never combined.
     */
    private static boolean hasSignificantChange(double[] orientation1, double[] orientation2, double threshold)
    {
        final double a1 = angleDifference(orientation1[0], orientation2[0]);

        final double a2 = angleDifference(orientation1[1], orientation2[1]);

        final double a3 = angleDifference(orientation1[2], orientation2[2]);

        return (a1 > threshold) || (a2 > threshold) || (a3 > threshold);
    }

    /**
     * Returns the absolute difference after one wrap by 2π, which gives 0..π for inputs less than
     * a full turn apart. Example: 350° and 10° give 340°, which wraps to -20° and is returned as
     * 20°.
     */
    private static double angleDifference(double a, double b)
    {
        double diff = a - b;

        if (diff > Math.PI)
        {
            diff -= 2 * Math.PI;
        }
        else if (diff < -Math.PI)
        {
            diff += 2 * Math.PI;
        }

        return Math.abs(diff);
    }

    /**
     * Samples both sensors until sampleDuration has passed since the first event and at least one
     * orientation has been computed. It then reports the circular mean once through
     * onSectorOrientation, with all sectors set to 0. It reports onError instead when a sensor or
     * the sensor service is missing, when the timeout passes, or when the stop callback registered
     * on stopListeners fires. The success, timeout and stop paths each release the sensors and
     * drop the pending timeout task or stop callback that they own.
     */
    public static void measureOrientationOnce(final Context context, final long sampleDuration, final long timeout, final OrientationListener listener, final FlowContext stopListeners)
    {
        final SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        if (sensorManager == null)
        {
            listener.onError(context.getString(R.string.no_sensor_manager_available));
            return;
        }

        final Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        final Sensor magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

        if (accelerometer == null)
        {
            listener.onError(context.getString(R.string.no_accelerometer_found));
            return;
        }

        if (magnetometer == null)
        {
            listener.onError(context.getString(R.string.no_magnetic_field_sensor_found));
            return;
        }

        // Created on the calling thread; it receives the sensor events and runs the backstop
        // timeout task.
        final Handler handler = new Handler();
        // A one-element array lets the stop callback and the sensor listener refer to the timeout
        // task before that task is created.
        final Runnable[] timeoutTask = new Runnable[1];
        // Filled once the stop callback exists, so that the sensor listener can unregister that
        // callback when it finishes.
        final FlowContext.StopCallback[] stopCallbackHolder = new FlowContext.StopCallback[1];

        final SensorEventListener sensorEventListener = new SensorEventListener()
        {
            // The lock guards all of this callback state. done ensures the callback reports at
            // most once and that later events only refresh the latest readings.
            private final Object lock = new Object();
            // Stays 0 until the first event. Both the sampling period and the in-callback timeout
            // are measured from that first event, not from the call.
            long startTime = 0;

            float[] mLastAccelerometer = null;
            float[] mLastMagnetic = null;

            boolean done = false;

            int count = 0;
            float[] r = new float[16];
            float[] i = new float[16];
            float[] orientation = new float[3];

            // Per-axis sums of unit vectors (sin, cos) used for a circular mean; inputHeading is a
            // scratch vector reused for each addition.
            Vector3 azimuth = new Vector3();
            Vector3 pitch = new Vector3();
            Vector3 roll = new Vector3();
            Vector3 inputHeading = new Vector3();

            @Override
            public void onSensorChanged(SensorEvent event)
            {
                synchronized (lock)
                {
                    if (startTime == 0)
                    {
                        startTime = System.currentTimeMillis();
                    }

                    final ActionManagerService actionManagerService = ActionManagerHolder.getService();
                    switch (event.sensor.getType())
                    {
                        case Sensor.TYPE_ACCELEROMETER:
                            mLastAccelerometer = copyValues(mLastAccelerometer, event.values);

                            if ((actionManagerService != null) && actionManagerService.isLoggingEnabled() && logger.isLoggable(Level.FINE))
                            {
                                logger.log(Level.FINE, "Accelerometer " + new Vector3(mLastAccelerometer[0], mLastAccelerometer[1], mLastAccelerometer[2]));
                            }
                            break;
                        case Sensor.TYPE_MAGNETIC_FIELD:
                            mLastMagnetic = copyValues(mLastMagnetic, event.values);

                            if ((actionManagerService != null) && actionManagerService.isLoggingEnabled() && logger.isLoggable(Level.FINE))
                            {
                                logger.log(Level.FINE, "Magnetic field " + new Vector3(mLastMagnetic[0], mLastMagnetic[1], mLastMagnetic[2]));
                            }
                            break;
                    }

                    final float[] magnetic = mLastMagnetic;
                    final float[] accelerometer = mLastAccelerometer;

                    if ((magnetic != null) && (accelerometer != null))
                    {
                        if ((actionManagerService != null) && actionManagerService.isLoggingEnabled() && logger.isLoggable(Level.FINE))
                        {
                            logger.log(Level.FINE, "geomag and gravitiy available");
                        }

                        if (!done)
                        {
                            final boolean success = SensorManager.getRotationMatrix(r, i, accelerometer, magnetic);

                            if ((actionManagerService != null) && actionManagerService.isLoggingEnabled() && logger.isLoggable(Level.FINE))
                            {
                                logger.log(Level.FINE, "rotation matrix " + (success ? "" : "not ") + "calculated");
                            }

                            if (success)
                            {
                                SensorManager.getOrientation(r, orientation);

                                // Each angle is added as a unit vector, so readings on both sides
                                // of the 0/2π seam average correctly in headingOf.
                                azimuth.add(inputHeading.set(Math.sin(orientation[0]), Math.cos(orientation[0]), 0));
                                pitch.add(inputHeading.set(Math.sin(orientation[1]), Math.cos(orientation[1]), 0));
                                roll.add(inputHeading.set(Math.sin(orientation[2]), Math.cos(orientation[2]), 0));

                                count++;
                                if (logger.isLoggable(Level.FINE))
                                {
                                    logger.log(Level.FINE, startTime + " Measured " + count + " azimuth=" + orientation[0] + ", pitch=" + orientation[1] + ", roll=" + orientation[2]);
                                }
                            }
                        }
                    }

                    // Example with sampleDuration 2000 and timeout 5000: the first event arriving
                    // more than 2000 ms after the first event reports the result, provided a
                    // sample exists. If no rotation matrix has succeeded by then, events after
                    // 5000 ms report a timeout instead.
                    final long elapsedTime = System.currentTimeMillis() - startTime;
                    if ((elapsedTime > sampleDuration) && (count > 0))
                    {
                        if (!done)
                        {
                            // Undoes the sensor registration, the backstop task and the stop
                            // callback before reporting, so none of them fires afterwards.
                            sensorManager.unregisterListener(this);
                            handler.removeCallbacks(timeoutTask[0]);
                            stopListeners.removeStopListener(stopCallbackHolder[0]);
                            done = true;
                            listener.onSectorOrientation(Math.toDegrees(headingOf(azimuth)), Math.toDegrees(headingOf(pitch)), Math.toDegrees(headingOf(roll)), 0, 0, 0);
                        }
                    }
                    else if ((elapsedTime > timeout) && !done)
                    {
                        sensorManager.unregisterListener(this);
                        handler.removeCallbacks(timeoutTask[0]);
                        stopListeners.removeStopListener(stopCallbackHolder[0]);
                        done = true;
                        listener.onError(context.getString(R.string.timeout_waiting_for_sensor_data));
                    }
                }
            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int i)
            {
                if (logger.isLoggable(Level.FINE))
                {
                    logger.log(Level.FINE, "Sensor " + sensor.getType() + " accuracy: " + i);
                }
            }

        };

        // If either registration fails, the shared listener is unregistered and an error is
        // reported.
        final boolean magnetometerRegistrationSucceeded = sensorManager.registerListener(sensorEventListener, magnetometer, SensorManager.SENSOR_DELAY_NORMAL, handler);
        final boolean accelerometerRegistrationSucceeded = sensorManager.registerListener(sensorEventListener, accelerometer, SensorManager.SENSOR_DELAY_NORMAL, handler);
        if (!magnetometerRegistrationSucceeded)
        {
            sensorManager.unregisterListener(sensorEventListener);
            listener.onError(context.getString(R.string.no_sensor_manager_available));
        }
        else if (!accelerometerRegistrationSucceeded)
        {
            sensorManager.unregisterListener(sensorEventListener);
            listener.onError(context.getString(R.string.no_sensor_manager_available));
        }

        // Runs when the flow is stopped. It cancels the backstop task, releases the sensors,
        // unregisters itself and reports a fixed message.
        final FlowContext.StopCallback stopCallback = new FlowContext.StopCallback()
        {
            @Override
            public void onStop()
            {
                handler.removeCallbacks(timeoutTask[0]);
                sensorManager.unregisterListener(sensorEventListener);
                stopListeners.removeStopListener(this);
                listener.onError("stop requested by user");
            }
        };

        stopCallbackHolder[0] = stopCallback;

        // Backstop for the case where no sensor event arrives at all, because the in-callback
        // timeout is checked only when events arrive.
        timeoutTask[0] = new Runnable()
        {
            @Override
            public void run()
            {
                stopListeners.removeStopListener(stopCallback);
                sensorManager.unregisterListener(sensorEventListener);
                listener.onError(context.getString(R.string.timeout_waiting_for_sensor_data));
            }
        };

        // The extra second gives the in-callback timeout, which runs only when events arrive, the
        // first chance to report. This task is removed when the sensor listener finishes.
        handler.postDelayed(timeoutTask[0], timeout + 1000);

        // Registered last, once the timeout task exists, because onStop removes that task.
        stopListeners.addStopListener(stopCallback);
    }

    /**
     * Turns a sum of (sin, cos) vectors back into an angle. atan2(x, y), with x holding the sine,
     * returns the angle itself, which is then moved from -π..π to 0..2π. Example: 350° and 10° sum
     * to about (0, 1.97), which gives 0°, not the 180° a plain mean would give. A zero sum yields
     * 0.
     */
    private static double headingOf(Vector3 inputHeading)
    {
        double output = Math.atan2(inputHeading.x, inputHeading.y);
        if (output < 0)
        {
            output += Math.PI * 2.0;
        }
        return output;
    }

    /**
     * Signed counterpart of angleDifference: the same single wrap by 2π, but without the absolute
     * value, so that quantizeOrientation keeps the direction.
     */
    private static double wrapAngleDifference(double theta1, double theta2)
    {
        double diff = theta1 - theta2;
        if (diff > Math.PI)
        { // diff is within (pi, 2*pi]
            diff -= 2 * Math.PI; // Wrap value to be within (-pi, pi]
        }
        else if (diff < -Math.PI)
        {
            diff += 2 * Math.PI;
        }

        return diff;
    }

    /**
     * In both modes of startOrientationThread, onOrientation carries the reference and
     * onSectorOrientation carries each later report. The sectors are 0 when quantizing is off and
     * in measureOrientationOnce.
     */
    public interface OrientationListener
    {
        // all angles in degrees
        void onOrientation(double azimuth, double pitch, double roll);

        // sectors from 1..sectorCount, angles in degrees
        void onSectorOrientation(double azimuth, double pitch, double roll, int azimuthSector, int pitchSector, int rollSector);

        /**
         * Receives a localized resource string, except for the fixed English text sent by the stop
         * callback.
         */
        void onError(String message);
    }

    /**
     * Fixed-size ring buffer of time-stamped orientations in radians. nextSample is the slot
     * written next, so the newest sample sits just before it, and a timestamp of 0 marks a slot
     * never written.
     */
    private static class SampleBuffer
    {
        private long[] timestamps;
        private double[] azimuths;
        private double[] pitchs;
        private double[] rolls;
        private int nextSample = 0;

        private SampleBuffer(int n)
        {
            timestamps = new long[n];
            azimuths = new double[n];
            pitchs = new double[n];
            rolls = new double[n];
        }

        /**
         * Overwrites the oldest slot and advances nextSample, wrapping from 49 back to 0 for a
         * buffer of 50. startOrientationThread passes System.currentTimeMillis() here, the same
         * unit as the since value it reads back with.
         */
        public void addSample(long nanoTime, double azimuth, double pitch, double roll)
        {
            timestamps[nextSample] = nanoTime;
            azimuths[nextSample] = azimuth;
            pitchs[nextSample] = pitch;
            rolls[nextSample] = roll;

            nextSample += 1;
            if (nextSample > timestamps.length - 1)
            {
                nextSample = 0;
            }
        }

        // averages the samples newer than since, walking the ring buffer backwards from the newest sample;
        // stationaryDiff receives the angle difference between the newest and the oldest averaged sample
        public void computeOrientationSince(long since, double[] output, double[] stationaryDiff)
        {
            // The output starts as NaN so that an empty buffer reports no orientation;
            // stationaryDiff is written only when at least one sample is used.
            Vector3 omega = new Vector3();
            Vector3 pitch = new Vector3();
            Vector3 roll = new Vector3();
            Vector3 inputHeading = new Vector3();
            output[0] = Double.NaN;
            output[1] = Double.NaN;
            output[2] = Double.NaN;

            int count = 0;
            // The first pass walks from the newest slot down to index 0. The second continues from
            // the end of the arrays down to just after nextSample, which follows time order
            // backwards across the wrap.
            int position = nextSample - 1;
            boolean first = true;
            double o1 = Double.NaN;
            double o2 = Double.NaN;
            double o3 = Double.NaN;

            double r1 = Double.NaN;
            double r2 = Double.NaN;
            double r3 = Double.NaN;

            while (position >= 0)
            {
                // The newest slot is taken even when it is older than since, so a stale but
                // present reading still yields an orientation. r1..r3 keep that newest sample,
                // while o1..o3 end up holding the oldest sample taken.
                if ((timestamps[position] != 0) && ((timestamps[position] > since) || first))
                {
                    double azimuth;
                    double pitchs;
                    double rolls;
                    if (first)
                    {
                        r1 = azimuths[position];
                        r2 = this.pitchs[position];
                        r3 = this.rolls[position];
                    }
                    azimuth = azimuths[position];
                    pitchs = this.pitchs[position];
                    rolls = this.rolls[position];
                    omega.add(inputHeading.set(Math.sin(azimuth), Math.cos(azimuth), 0));
                    pitch.add(inputHeading.set(Math.sin(pitchs), Math.cos(pitchs), 0));
                    roll.add(inputHeading.set(Math.sin(rolls), Math.cos(rolls), 0));
                    o1 = azimuths[position];
                    o2 = this.pitchs[position];
                    o3 = this.rolls[position];
                    first = false;
                    count += 1;
                }
                else if (count == 0)
                {
                    // Reached only when the newest slot holds no sample.
                    output[0] = Double.NaN;
                    output[1] = Double.NaN;
                    output[2] = Double.NaN;
                    return;
                }
                else
                {
                    // The first sample that is not newer than since ends the window, because every
                    // slot after it in this walk is older still.
                    output[0] = headingOf(omega);
                    output[1] = headingOf(pitch);
                    output[2] = headingOf(roll);
                    stationaryDiff[0] = angleDifference(r1, o1);
                    stationaryDiff[1] = angleDifference(r2, o2);
                    stationaryDiff[2] = angleDifference(r3, o3);
                    return;
                }
                position -= 1;
            }

            // Stops before index nextSample, the slot that will be overwritten next, so this pass
            // never reads it.
            for (position = timestamps.length - 1; position >= nextSample + 1; position--)
            {
                if ((timestamps[position] != 0) && (timestamps[position] > since))
                {
                    double azimuth;
                    double pitchs;
                    double rolls;
                    azimuth = azimuths[position];
                    pitchs = this.pitchs[position];
                    rolls = this.rolls[position];
                    omega.add(inputHeading.set(Math.sin(azimuth), Math.cos(azimuth), 0));
                    pitch.add(inputHeading.set(Math.sin(pitchs), Math.cos(pitchs), 0));
                    roll.add(inputHeading.set(Math.sin(rolls), Math.cos(rolls), 0));
                    o1 = azimuths[position];
                    o2 = this.pitchs[position];
                    o3 = this.rolls[position];
                    count += 1;
                }
                else if (count == 0)
                {
                    output[0] = Double.NaN;
                    output[1] = Double.NaN;
                    output[2] = Double.NaN;
                    return;
                }
                else
                {
                    output[0] = headingOf(omega);
                    output[1] = headingOf(pitch);
                    output[2] = headingOf(roll);
                    stationaryDiff[0] = angleDifference(r1, o1);
                    stationaryDiff[1] = angleDifference(r2, o2);
                    stationaryDiff[2] = angleDifference(r3, o3);
                    return;
                }
            }

            // Reached when every scanned slot fell inside the window, so the average covers all of
            // them.
            if (count > 0)
            {
                output[0] = headingOf(omega);
                output[1] = headingOf(pitch);
                output[2] = headingOf(roll);
                stationaryDiff[0] = angleDifference(r1, o1);
                stationaryDiff[1] = angleDifference(r2, o2);
                stationaryDiff[2] = angleDifference(r3, o3);
            }
        }

    }

}
