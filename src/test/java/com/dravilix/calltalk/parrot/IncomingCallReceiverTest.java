package com.dravilix.calltalk.parrot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.telephony.TelephonyManager;

import com.dravilix.calltalk.parrot.service.CallHelperService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IncomingCallReceiverTest {

	@Test
	public void ringingStartsTheServiceForAnUnknownNumber() {
		PhoneHost.callState(TelephonyManager.CALL_STATE_RINGING, "5551234");

		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(CallHelperService.class.getName(), started.getComponent().getClassName());
		assertTrue(started.getBooleanExtra(CallHelperService.INTENT_CALL_START, false));
		assertEquals("Unknown Number", started.getStringExtra("contact_name"));
		assertEquals("5551234", started.getStringExtra("phonenumber"));
		assertTrue(started.getBooleanExtra("unknowncall", false));
	}
}
