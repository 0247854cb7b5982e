package com.dravilix.calltalk.parrot;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.PhoneLookup;
import android.text.TextUtils;
import android.util.Log;

public class ContactsManager {

	/**
	 * Returns the display name of the contact whose number matches, or the hidden-call string when
	 * there is no number or no match.
	 */
	public static String getContactName(Context context, String number)
	{
		String name = null;
		if (!TextUtils.isEmpty(number))
		{
			// The number is encoded so that characters such as + or # stay inside the single path
			// segment the lookup filters on.
			Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
			Cursor cursor = context.getContentResolver().query(uri, new String[] { PhoneLookup.DISPLAY_NAME }, null, null, null);
			if (cursor != null)
			{
				// When several contacts match, only the first row's name is used.
				if (cursor.moveToFirst())
				{
					name = cursor.getString(0);
				}
				cursor.close();
			}
		}
		Log.i("ContactsManager", "Contact for " + number + ": " + name);
		return name != null ? name : context.getString(R.string.chat_call_hidden);
	}
}
