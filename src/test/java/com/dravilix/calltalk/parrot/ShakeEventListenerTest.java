/*
 * Feeds accelerometer readings to ShakeEventListener with real pauses between them and records
 * each force and duration that onShake reports. It checks which spacing of changes counts as a
 * shake.
 */
package com.dravilix.calltalk.parrot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.hardware.Sensor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ShakeEventListenerTest {

	private final List<float[]> shakes = new ArrayList<float[]>();
	private final ShakeEventListener listener = new ShakeEventListener();
	private int changes;

	@Before
	public void setUp() {
		// Each shake is stored as force and duration, in that order.
		listener.setOnShakeListener((force, duration) -> shakes.add(new float[] { force, duration }));
	}

	/** Feeds readings after the given pauses, each a change of 20 in the summed acceleration. */
	private void change(long... pauses) throws InterruptedException {
		for (long pause : pauses) {
			Thread.sleep(pause);
			// changes is a field, so the alternation between 20 and 0 carries on across calls
			// within a test.
			float x = changes++ % 2 == 0 ? 20 : 0;
			listener.onSensorChanged(SensorEventBuilder.newBuilder(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER), new float[] { x, 0, 0 }).build());
		}
	}

	@Test
	public void threeQuickStrongChangesAreAShake() throws Exception {
		// Three changes 80 ms apart should give one shake lasting over 100 ms.
		change(0, 80, 80);

		assertEquals(1, shakes.size());
		float duration = shakes.get(0)[1];
		assertTrue(duration > 100);
		// Force is expected to be 20 divided by the duration, times 10000; a duration of 160 ms
		// gives 1250.
		assertEquals(20 / duration * 10000, shakes.get(0)[0], 1);
	}

	@Test
	public void changesTooFarApartOrWithin100MsAreNoShakeYet() throws Exception {
		// Changes 250 ms apart are too far apart to build a shake.
		change(0, 250, 250, 250);
		assertEquals(0, shakes.size());

		// Two more changes with no pause fall within 100 ms, so no shake comes yet; one more, 120
		// ms later, completes it.
		change(250, 0, 0);
		assertEquals(0, shakes.size());
		change(120);
		assertEquals(1, shakes.size());
	}
}
