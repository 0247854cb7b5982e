/*
 * Exercises the receiver by sending PHONE_STATE broadcasts through PhoneHost.callState and reading
 * back the service intents the application recorded. Ringing should queue a start intent carrying
 * the caller's details. Answering or going idle should queue a stop intent carrying
 * INTENT_CALL_END. The service itself is never created here, so the tests silence the ringer and
 * lower the ring volume themselves, then check what the receiver restores.
 */
package com.dravilix.calltalk.parrot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.dravilix.calltalk.parrot.service.CallHelperService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class IncomingCallReceiverTest {

	private Context context;
	private ShadowApplication app;
	private AudioManager audio;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		app = shadowOf(RuntimeEnvironment.getApplication());
		audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
	}

	@Test
	public void ringingStartsTheServiceForAnUnknownNumber() {
		// With no contact added, the number is expected to come through as Unknown Number with the
		// unknown flag set.
		PhoneHost.callState(TelephonyManager.CALL_STATE_RINGING, "5551234");

		Intent started = app.getNextStartedService();
		assertEquals(CallHelperService.class.getName(), started.getComponent().getClassName());
		assertTrue(started.getBooleanExtra(CallHelperService.INTENT_CALL_START, false));
		assertEquals("Unknown Number", started.getStringExtra("contact_name"));
		assertEquals("5551234", started.getStringExtra("phonenumber"));
		assertTrue(started.getBooleanExtra("unknowncall", false));
	}

	@Test
	public void aContactIsAnnouncedByNameAndAHiddenCallerAsUnknown() {
		PhoneHost.addContact("Alice", "5551234");
		// The extra keeps the number as it rang, dashes included, even though the lookup matched
		// the stored "5551234".
		PhoneHost.callState(TelephonyManager.CALL_STATE_RINGING, "555-1234");
		Intent started = app.getNextStartedService();
		assertEquals("Alice", started.getStringExtra("contact_name"));
		assertEquals("555-1234", started.getStringExtra("phonenumber"));
		assertFalse(started.getBooleanExtra("unknowncall", true));

		// Going idle first ends the previous call, so the next ring is a fresh one, this time with
		// no number.
		PhoneHost.callState(TelephonyManager.CALL_STATE_IDLE, null);
		PhoneHost.callState(TelephonyManager.CALL_STATE_RINGING, null);
		started = app.getNextStartedService();
		assertEquals("Unknown Number", started.getStringExtra("contact_name"));
		// A hidden caller sends a null number, so the phonenumber extra is absent.
		assertNull(started.getStringExtra("phonenumber"));
		assertTrue(started.getBooleanExtra("unknowncall", false));
	}

	@Test
	public void nothingIsAnnouncedWhenSilentOnVibrateOrDisabled() {
		audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
		PhoneHost.callState(TelephonyManager.CALL_STATE_RINGING, "5551234");
		PhoneHost.callState(TelephonyManager.CALL_STATE_IDLE, null);
		// On a silent or vibrating phone the ringer mode must be left exactly as the user set it.
		assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());

		audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
		PhoneHost.callState(TelephonyManager.CALL_STATE_RINGING, "5551234");
		PhoneHost.callState(TelephonyManager.CALL_STATE_IDLE, null);
		assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());

		audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putBoolean(context.getString(R.string.enable), false).commit();
		PhoneHost.callState(TelephonyManager.CALL_STATE_RINGING, "5551234");

		// getNextStartedService returns the oldest start not yet taken, so this null shows that
		// none of the three rings started the service.
		assertNull(app.getNextStartedService());
	}

	@Test
	public void answeringStopsTheServiceAndHangingUpRestoresTheRinger() {
		PhoneHost.callState(TelephonyManager.CALL_STATE_RINGING, "5551234");
		app.getNextStartedService();
		// The service silences the ringer while it announces.
		audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
		// A ring volume of 1 makes the later restore to maximum visible.
		audio.setStreamVolume(AudioManager.STREAM_RING, 1, 0);

		PhoneHost.callState(TelephonyManager.CALL_STATE_OFFHOOK, "5551234");
		assertTrue(app.getNextStoppedService().getBooleanExtra(CallHelperService.INTENT_CALL_END, false));
		assertNull(app.getNextStoppedService());
		// Answering queues exactly one stop, but the ringer stays silent until the call goes idle.
		assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());

		PhoneHost.callState(TelephonyManager.CALL_STATE_IDLE, null);
		assertTrue(app.getNextStoppedService().getBooleanExtra(CallHelperService.INTENT_CALL_END, false));
		assertNull(app.getNextStoppedService());
		// Going idle queues one more stop and restores the normal mode and full ring volume.
		assertRingerRestored();
	}

	@Test
	public void aMissedCallStopsTheServiceAndRestoresTheRinger() {
		PhoneHost.callState(TelephonyManager.CALL_STATE_RINGING, "5551234");
		audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
		audio.setStreamVolume(AudioManager.STREAM_RING, 1, 0);

		// The call goes straight from ringing to idle, with no answer in between.
		PhoneHost.callState(TelephonyManager.CALL_STATE_IDLE, null);

		assertTrue(app.getNextStoppedService().getBooleanExtra(CallHelperService.INTENT_CALL_END, false));
		assertRingerRestored();

		// The call's listeners are gone once it is idle, so later calls reach no more of them.
		stopsOfAMissedCall();
		// The second and third calls must queue the same number of stops. It would grow call after
		// call if listeners from earlier calls were still reached.
		assertEquals(stopsOfAMissedCall(), stopsOfAMissedCall());
	}

	/**
	 * Counts the stops that one missed call queues, draining the queue so the next count starts
	 * from empty.
	 */
	private int stopsOfAMissedCall() {
		PhoneHost.callState(TelephonyManager.CALL_STATE_RINGING, "5551234");
		PhoneHost.callState(TelephonyManager.CALL_STATE_IDLE, null);
		int stops = 0;
		while (app.getNextStoppedService() != null) {
			stops++;
		}
		return stops;
	}

	/**
	 * Restored means normal ringer mode and the ring stream at its maximum volume.
	 */
	private void assertRingerRestored() {
		assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
		assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_RING), audio.getStreamVolume(AudioManager.STREAM_RING));
	}
}
