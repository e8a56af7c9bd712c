/*
 * Feeds OrientationChang three simulated accelerometer readings through the shadow SensorManager,
 * then one more after StopWatch. It checks the exact list of orientations the listener received.
 */
package com.draribex.Utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ActivityInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.*;

import java.util.*;

/** Job 24: accelerometer readings of a turned device report portrait or unspecified until StopWatch. */
@RunWith(RobolectricTestRunner.class)
public class OrientationChangTest {
    @Test
    public void turningReportsUntilStopped() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowSensorManager sensors = shadowOf(app.getSystemService(SensorManager.class));
        Sensor accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        sensors.addSensor(accel);
        List<Integer> reports = new ArrayList<>();
        OrientationChang o = new OrientationChang(app);
        o.setOrientationListener(reports::add);
        o.StartWatch();
        // Gravity on +x, -x, +y: the device at 270, 90 and 0 degrees.
        for (float[] g : new float[][]{{9.8f, 0, 0}, {-9.8f, 0, 0}, {0, 9.8f, 0}})
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accel, g).build());
        o.StopWatch();
        // This reading arrives after StopWatch, and the expected list has no entry for it.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accel, new float[]{9.8f, 0, 0}).build());
        // Three readings before StopWatch are expected to yield two reports: portrait first, then
        // unspecified.
        assertEquals(Arrays.asList(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED), reports);
    }
}
