/*
 * Builds a one-row MatrixCursor with the call-log columns and checks how CallLogEntry.fromCursor
 * maps each of them.
 */
package com.dravilix.calltalk.parrot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.MatrixCursor;
import android.provider.CallLog.Calls;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CallLogEntryTest {

	private static CallLogEntry row(String number, int isNew) {
		MatrixCursor cursor = new MatrixCursor(new String[] { Calls.NUMBER, Calls.CACHED_NAME, Calls.DATE, Calls.DURATION, Calls.NEW, Calls.TYPE });
		// The row's values are fixed, so each test varies only the number and the NEW flag.
		cursor.addRow(new Object[] { number, "Alice", 1700000000000L, 42L, isNew, Calls.MISSED_TYPE });
		cursor.moveToFirst();
		return CallLogEntry.fromCursor(cursor);
	}

	@Test
	public void aRowGivesItsEntry() {
		CallLogEntry entry = row("5551234", 1);

		assertEquals("5551234", entry.number);
		assertEquals("Alice", entry.cachedName);
		assertEquals(1700000000000L, entry.date);
		assertEquals(42L, entry.duration);
		assertEquals(Calls.MISSED_TYPE, entry.type);
		assertTrue(entry.isNew);
	}

	@Test
	public void aMinusOneNumberIsNullAndOnlyNewOneIsNew() {
		// A number of "-1" is expected to become null. Only a NEW value of exactly 1 counts as
		// new, so 2 and 0 both give false.
		assertNull(row("-1", 1).number);
		assertFalse(row("5551234", 2).isNew);
		assertFalse(row("5551234", 0).isNew);
	}
}
