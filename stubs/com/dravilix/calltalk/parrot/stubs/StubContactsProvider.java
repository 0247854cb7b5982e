// Stand-in for the phone's contacts provider, for the example and the tests; not part of the app.
package com.dravilix.calltalk.parrot.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract.PhoneLookup;
import android.telephony.PhoneNumberUtils;

import java.util.ArrayList;

/**
 * Stand-in for the phone's contacts provider, which Robolectric lacks. Registered by the example
 * and the tests, never by the app: it holds the contacts put into it by insert (a display name and
 * a number) and answers PhoneLookup filter queries with the display name of each contact whose
 * number matches as a phone compares numbers.
 */
public class StubContactsProvider extends ContentProvider {

	private final ArrayList<ContentValues> contacts = new ArrayList<ContentValues>();

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		contacts.add(new ContentValues(values));
		return Uri.withAppendedPath(uri, String.valueOf(contacts.size()));
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		if (!uri.toString().startsWith(PhoneLookup.CONTENT_FILTER_URI.toString())) {
			return null;
		}
		String number = uri.getLastPathSegment();
		MatrixCursor cursor = new MatrixCursor(new String[] { PhoneLookup.DISPLAY_NAME });
		for (ContentValues contact : contacts) {
			if (PhoneNumberUtils.compare(number, contact.getAsString(PhoneLookup.NUMBER))) {
				cursor.addRow(new Object[] { contact.getAsString(PhoneLookup.DISPLAY_NAME) });
			}
		}
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		// Updates change nothing here and report 0 rows, unlike the phone's contacts provider,
		// which applies them.
		return 0;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}
}
