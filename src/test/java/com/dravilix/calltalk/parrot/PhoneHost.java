package com.dravilix.calltalk.parrot;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.PhoneLookup;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.telephony.TelephonyManager;

import com.dravilix.calltalk.parrot.service.CallHelperService;
import com.dravilix.calltalk.parrot.stubs.StubContactsProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Plays the phone's part for the example and the tests: it holds contacts, rings, creates the
 * started service, reports the speech engine ready and lets clips play to their end, noting each
 * clip that starts and each text spoken.
 */
public class PhoneHost {

	/**
	 * Indexed by call state: idle is 0, ringing 1, off-hook 2.
	 */
	private static final String[] EXTRA_STATES = { TelephonyManager.EXTRA_STATE_IDLE,
			TelephonyManager.EXTRA_STATE_RINGING, TelephonyManager.EXTRA_STATE_OFFHOOK };

	/** Each clip that started ("clip NAME") and each text spoken ("spoken TEXT"), in order. */
	public static final List<String> played = Collections.synchronizedList(new ArrayList<String>());

	public static void addContact(String name, String number) {
		Application app = RuntimeEnvironment.getApplication();
		// Robolectric has no contacts provider, so one is registered before inserting.
		Robolectric.setupContentProvider(StubContactsProvider.class, ContactsContract.AUTHORITY);
		ContentValues contact = new ContentValues();
		contact.put(PhoneLookup.DISPLAY_NAME, name);
		contact.put(PhoneLookup.NUMBER, number);
		app.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, contact);
	}

	/** Sets the call state and sends the PHONE_STATE broadcast for it, as the phone does. */
	public static void callState(int state, String number) {
		Application app = RuntimeEnvironment.getApplication();
		// Both the TelephonyManager state and the broadcast are set, so code reading either sees
		// the same state.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(state, number);
		Intent intent = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
		intent.putExtra(TelephonyManager.EXTRA_STATE, EXTRA_STATES[state]);
		intent.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number);
		app.sendBroadcast(intent);
		// Idling the main looper lets the receiver run before this returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets each clip play for 250 ms, noting it when it starts. */
	public static void clipsPlay() {
		final Application app = RuntimeEnvironment.getApplication();
		// Cleared for each service start, so each service's events begin at index 0.
		played.clear();
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			String uri = ReflectionHelpers.getField(source, "dataSource");
			// Expects the data source's last path segment to be the numeric resource id; parseInt
			// throws otherwise.
			played.add("clip " + app.getResources().getResourceEntryName(Integer.parseInt(Uri.parse(uri).getLastPathSegment())));
			// Each clip lasts 250 ms, with no preparation delay.
			return new ShadowMediaPlayer.MediaInfo(250, 0);
		});
	}

	/** Creates the service from the intent it was started with, as Android does. */
	public static ServiceController<CallHelperService> startService(Intent started) {
		clipsPlay();
		return Robolectric.buildService(CallHelperService.class, started).create().startCommand(0, 1);
	}

	/**
	 * Reports the speech engine initialised with the given status, the default language available,
	 * a moment after the service started, as an engine takes a moment to bind.
	 */
	public static TextToSpeech engineInit(int status) throws InterruptedException {
		Thread.sleep(300);
		// The language must be available before onInit, or the service's language check fails.
		ShadowTextToSpeech.addLanguageAvailability(Locale.getDefault());
		final TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		final ShadowTextToSpeech engine = shadowOf(tts);
		engine.getOnInitListener().onInit(status);
		// The listener the service set during onInit is wrapped to note each spoken text; it stays
		// null if the service set none.
		final UtteranceProgressListener listener = engine.getUtteranceProgressListener();
		if (listener != null) {
			tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
				public void onStart(String utteranceId) {
					// getLastSpokenText gives the most recent text passed to speak, not
					// necessarily this utterance's.
					played.add("spoken " + engine.getLastSpokenText());
					listener.onStart(utteranceId);
				}

				public void onDone(String utteranceId) {
					listener.onDone(utteranceId);
				}

				public void onError(String utteranceId) {
					listener.onError(utteranceId);
				}
			});
		}
		return tts;
	}

	/**
	 * Runs the main looper for the given app time, letting real time pass for the service's Timer;
	 * with announcing set, it first waits up to ten seconds for the Timer to start the first clip.
	 */
	public static void run(long millis, boolean announcing) throws InterruptedException {
		// Waits at most 200 × 50 ms, that is ten seconds.
		for (int wait = 0; announcing && played.isEmpty() && wait < 200; wait++) {
			Thread.sleep(50);
		}
		// Each 50 ms of app time costs 25 ms of real time, so 1500 ms runs 30 steps, about 750 ms
		// real.
		for (long t = 0; t < millis; t += 50) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
	}
}
