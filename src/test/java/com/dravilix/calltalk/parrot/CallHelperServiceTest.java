/*
 * Drives CallHelperService the way Android and the receiver would. Each test starts the service
 * with a call intent, reports the speech engine ready, then runs the main looper while real time
 * passes for the service's Timer. It then checks PhoneHost.played, the ordered log of clips
 * started and texts spoken, along with the ringer mode, the music volume and the state of the
 * engine and the service. startService clears that log, so each test sees only the entries of the
 * service it started.
 */
package com.dravilix.calltalk.parrot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.speech.tts.TextToSpeech;

import com.dravilix.calltalk.parrot.service.CallHelperService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CallHelperServiceTest {

	private Context context;
	private AudioManager audio;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
	}

	/** The intent the receiver starts the service with. */
	private Intent call(String name, String number, boolean unknown) {
		// Carries the same extras that IncomingCallReceiverTest reads from the intent the receiver
		// starts, so the service sees what a real ring would give it.
		return new Intent(context, CallHelperService.class).putExtra(CallHelperService.INTENT_CALL_START, true)
				.putExtra("contact_name", name).putExtra("phonenumber", number).putExtra("unknowncall", unknown);
	}

	/**
	 * The copy is taken under the list's own lock because the service's Timer thread may still be
	 * adding entries. Math.min keeps subList in range when fewer entries exist, so with count 4
	 * and only 2 played it returns those 2 and the assertion fails on the content rather than with
	 * an exception.
	 */
	private static List<String> firstPlayed(int count) {
		synchronized (PhoneHost.played) {
			return new ArrayList<String>(PhoneHost.played.subList(0, Math.min(count, PhoneHost.played.size())));
		}
	}

	@Test
	public void aContactIsAnnouncedByNameAgainAndAgain() throws Exception {
		PhoneHost.startService(call("Alice", "5551234", false));
		PhoneHost.engineInit(TextToSpeech.SUCCESS);
		// Gives enough app time for the prompt and the name to come round a second time, which the
		// four-entry check needs.
		PhoneHost.run(1500, true);

		// The service is expected to silence the ringer while it announces.
		assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
		assertEquals(Arrays.asList("clip parrot_callfrom", "spoken Alice", "clip parrot_callfrom", "spoken Alice"), firstPlayed(4));
	}

	@Test
	public void anUnknownNumberIsReadDigitByDigitAgainAndAgain() throws Exception {
		// Only the digits of "+1-50 9" are read, so the log should hold the prompt, then one,
		// five, zero and nine, then the prompt again.
		PhoneHost.startService(call("Unknown Number", "+1-50 9", true));
		PhoneHost.engineInit(TextToSpeech.SUCCESS);
		PhoneHost.run(2500, true);

		assertEquals(Arrays.asList("clip parrot_callfrom", "clip one", "clip five", "clip zero", "clip nine", "clip parrot_callfrom", "clip one"),
				firstPlayed(7));
	}

	@Test
	public void anUnknownNumberWithoutDigitsIsSpokenByName() throws Exception {
		// "+-" holds no digit, so the caller's name is spoken after the prompt instead.
		PhoneHost.startService(call("Unknown Number", "+-", true));
		PhoneHost.engineInit(TextToSpeech.SUCCESS);
		PhoneHost.run(1000, true);

		assertEquals(Arrays.asList("clip parrot_callfrom", "spoken Unknown Number"), firstPlayed(2));
	}

	@Test
	public void endingStopsTheSpeechAndTheRepeats() throws Exception {
		// Starting the music volume at 3 lets the end of the test see whether it was put back.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
		ServiceController<CallHelperService> service = PhoneHost.startService(call("Alice", "5551234", false));
		TextToSpeech tts = PhoneHost.engineInit(TextToSpeech.SUCCESS);
		PhoneHost.run(600, true);
		// While it announces, the service is expected to raise music to its maximum volume.
		assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC));

		// startCommand(0, 2) delivers the end intent to the same running instance as its second
		// command.
		service.withIntent(new Intent(context, CallHelperService.class).putExtra(CallHelperService.INTENT_CALL_END, true)).startCommand(0, 2);
		assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
		assertTrue(shadowOf(tts).isStopped());
		assertTrue(shadowOf(service.get()).isStoppedBySelf());

		// Destroying the service after stopSelf is what Android would do, and it should shut the
		// engine down.
		service.destroy();
		assertTrue(shadowOf(tts).isShutdown());
		int played = PhoneHost.played.size();
		PhoneHost.run(1500, false);
		// At most one more entry is tolerated; anything beyond that would mean the repeats went on
		// after destroy.
		assertTrue(PhoneHost.played.size() <= played + 1);
		assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	@Test
	public void aSpeechEngineThatFailsOrLacksTheLanguageAnnouncesNothing() throws Exception {
		PhoneHost.startService(call("Alice", "5551234", false));
		// Calling onInit without adding the default language leaves the language unavailable, so
		// this case should end in the "TTS not working" toast.
		shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		// announcing is false because nothing should play, and waiting for a first clip would only
		// spend the full ten seconds.
		PhoneHost.run(1500, false);
		assertEquals("TTS not working", ShadowToast.getTextOfLatestToast());
		assertTrue(PhoneHost.played.isEmpty());

		// A second start clears played again, so the empty check that follows covers only this
		// service.
		PhoneHost.startService(call("Alice", "5551234", false));
		PhoneHost.engineInit(TextToSpeech.ERROR);
		PhoneHost.run(1500, false);
		assertEquals("Initilization Failed!", ShadowToast.getTextOfLatestToast());
		assertTrue(PhoneHost.played.isEmpty());
	}
}
