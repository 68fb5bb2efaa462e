/*
 * Resolves a phone number to a single contact display name through the Contacts PhoneLookup
 * provider, returning null when the lookup is denied, finds nothing or is ambiguous.
 */
package com.fennotra.react.android.handler;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Log;

public class ContactManager {

    private static final String LOG_TAG = ContactManager.class.getName();

    public static String findContact(final Context context, final String phone) {

        final String[] projection = new String[]{
                ContactsContract.PhoneLookup.DISPLAY_NAME
        };
        // The number is URI-encoded so characters such as '+' or '#' stay part of one path
        // segment.
        final Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phone));

        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, projection, null, null, null);
        } catch (SecurityException ignore) {
            Log.e(LOG_TAG, ignore.getMessage(), ignore);
        }

        if (cursor == null) {
            return null;
        }

        String name = null;
        // Exactly one match is required: two contacts sharing the number give null, just as none
        // do.
        if (cursor.getCount() == 1) {
            if (cursor.moveToFirst()) {
                name = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
            }
        }

        if (!cursor.isClosed())
            cursor.close();

        return name;
    }

}
