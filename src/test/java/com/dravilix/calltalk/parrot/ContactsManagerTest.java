/*
 * Checks ContactsManager.getContactName against the contacts that PhoneHost.addContact stores in
 * its registered contacts provider.
 */
package com.dravilix.calltalk.parrot;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ContactsManagerTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void aNumberInTheContactsGivesItsName() {
		PhoneHost.addContact("Alice", "5551234");

		// The dashed "555-1234" still finds the stored "5551234" because the provider matches
		// numbers with PhoneNumberUtils.compare.
		assertEquals("Alice", ContactsManager.getContactName(context, "555-1234"));
	}

	@Test
	public void noMatchOrNoNumberGivesTheHiddenCallString() {
		PhoneHost.addContact("Alice", "5551234");
		String hidden = context.getString(R.string.chat_call_hidden);

		// A number with no match, an empty number and a null number all give the hidden-call
		// string.
		assertEquals(hidden, ContactsManager.getContactName(context, "5559876"));
		assertEquals(hidden, ContactsManager.getContactName(context, ""));
		assertEquals(hidden, ContactsManager.getContactName(context, null));
	}
}
