/*
 * Walks through a single call for a person to watch, asserting nothing. It may add a contact,
 * rings with the number from the system properties, and lets the service announce for two seconds
 * if the receiver started one. It prints every played event, then answers and hangs up, printing
 * each stop the receiver asks for and the ringer state at the end.
 */
package com.dravilix.calltalk.parrot;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.speech.tts.TextToSpeech;
import android.telephony.TelephonyManager;

import com.dravilix.calltalk.parrot.service.CallHelperService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

/**
 * Rings the app once: mvn -q test -Dtest=IncomingCallExample -Dnumber=5551234 -Dcontact=Alice
 * With no number it rings as a hidden caller.
 */
@RunWith(RobolectricTestRunner.class)
public class IncomingCallExample {

	/**
	 * Indexed by the ringer mode value, since RINGER_MODE_SILENT, VIBRATE and NORMAL are 0, 1 and
	 * 2.
	 */
	private static final String[] RINGER_MODES = { "silent", "vibrate", "normal" };

	@Test
	public void ring() throws Exception {
		String number = System.getProperty("number");
		String contact = System.getProperty("contact");
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
		if (contact != null) {
			PhoneHost.addContact(contact, number);
		}

		System.out.println("Ringing: " + (number != null ? number : "hidden caller"));
		PhoneHost.callState(TelephonyManager.CALL_STATE_RINGING, number);
		// This is null when the receiver started nothing, as happens on a silent or vibrating
		// ringer or with the feature turned off.
		Intent started = app.getNextStartedService();
		ServiceController<CallHelperService> service = null;
		if (started == null) {
			System.out.println("No service started");
		} else {
			System.out.println("Service started: " + started.getStringExtra("contact_name") + " " + started.getStringExtra("phonenumber")
					+ ", unknown call " + started.getBooleanExtra("unknowncall", false));
			// The service is built from the exact intent the receiver sent, so it receives the
			// receiver's extras.
			service = PhoneHost.startService(started);
			PhoneHost.engineInit(TextToSpeech.SUCCESS);
			PhoneHost.run(2000, true);
			// toArray takes a snapshot first, since the Timer thread may still be adding to the
			// list.
			for (String event : PhoneHost.played.toArray(new String[0])) {
				System.out.println(event);
			}
		}
		System.out.println("Ringer: " + RINGER_MODES[audio.getRingerMode()]);

		System.out.println("Answering");
		PhoneHost.callState(TelephonyManager.CALL_STATE_OFFHOOK, number);
		// The returned controller is kept because it is null once destroyed, so hanging up cannot
		// destroy the service a second time.
		service = printStops(app, service);
		System.out.println("Hanging up");
		PhoneHost.callState(TelephonyManager.CALL_STATE_IDLE, null);
		printStops(app, service);
		System.out.println("Ringer: " + RINGER_MODES[audio.getRingerMode()] + ", ring volume "
				+ audio.getStreamVolume(AudioManager.STREAM_RING) + " of " + audio.getStreamMaxVolume(AudioManager.STREAM_RING));
	}

	/** Prints each stop the receiver asked for and destroys the service on the first, as Android would. */
	private static ServiceController<CallHelperService> printStops(ShadowApplication app, ServiceController<CallHelperService> service) {
		// Drains every queued stop, but only the first one destroys the service.
		while (app.getNextStoppedService() != null) {
			System.out.println("Service stopped");
			if (service != null) {
				service.destroy();
				service = null;
				System.out.println("Service destroyed");
			}
		}
		return service;
	}
}
