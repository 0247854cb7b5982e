/*
 * Checks SoundHelper's mapping from digits to raw clips and both ways SoundPlayer plays sound: the
 * prompt through a SoundPool, and a clip through a media player whose end calls back.
 */
package com.dravilix.calltalk.parrot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.SoundPool;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SoundTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void aNumberGivesItsDigitClipsInOrder() {
		// Non-digits are skipped, so "+1-50 9" gives four clips in the order the digits appear.
		assertEquals(Arrays.asList(R.raw.one, R.raw.five, R.raw.zero, R.raw.nine), SoundHelper.getPhoneNumberResource("+1-50 9"));
		assertEquals(R.raw.seven, SoundHelper.getResForNumber(7));
	}

	@Test
	public void aValueOutsideZeroToNineHasNoClip() {
		// 0 stands for "no clip" for any value outside 0 to 9.
		assertEquals(0, SoundHelper.getResForNumber(10));
		assertEquals(0, SoundHelper.getResForNumber(-1));
	}

	@Test
	public void thePromptPlaysThroughTheSoundPool() {
		SoundPlayer.playSound(context, SoundPlayer.S1);

		// The pool is a private static field, so it is read by reflection.
		SoundPool pool = ReflectionHelpers.getStaticField(SoundPlayer.class, "soundPool");
		assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.parrot_callfrom));
	}

	@Test
	public void aClipPlaysAndItsListenerIsCalledWhenItEnds() {
		// clipsPlay clears the log and makes each clip last 250 ms.
		PhoneHost.clipsPlay();
		final boolean[] ended = { false };
		SoundPlayer.playSoundMP(context, R.raw.four, mp -> ended[0] = true);

		assertEquals(Arrays.asList("clip four"), PhoneHost.played);
		assertFalse(ended[0]);
		// Advancing 300 ms takes the looper past the clip's 250 ms length, so the completion
		// listener runs.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		assertTrue(ended[0]);
	}
}
