/*
 * Serves the call log and contacts from an in-memory SQLite database with one calls table and one
 * data table, both created in onCreate. query picks the table by the URI's authority. For contacts
 * it then goes by the first path segment: a phone lookup, a single contact, or data rows,
 * optionally narrowed to phones or e-mails. insert writes to the same tables, gives a data row
 * with no contact its own id as contact id, and notifies observers. update and delete change
 * nothing.
 */
package com.fennotra.react.android;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;

import java.util.List;

/**
 * The phone's call log and contacts, which Robolectric lacks: one SQLite table each, with the
 * URIs the app queries (call log; contacts' data, phones, e-mails, phone lookup and a picked
 * contact). Writes notify the URI's observers as the real providers do.
 */
public class DeviceProvider extends ContentProvider {

    private static final String PHONE = ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE;
    private SQLiteDatabase database;

    @Override
    public boolean onCreate() {
        // A null path opens an in-memory database, so each provider instance starts empty.
        database = SQLiteDatabase.create(null);
        // Column names match the CallLog.Calls constants the app uses; PHONE_ACCOUNT_ID is
        // subscription_id.
        database.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, type INTEGER,"
                + " duration INTEGER, date INTEGER, subscription_id TEXT)");
        StringBuilder data = new StringBuilder("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " contact_id INTEGER, mimetype TEXT, display_name TEXT, account_type_and_data_set TEXT");
        // Generic columns data1 to data15, where Phone.NUMBER is data1.
        for (int i = 1; i <= 15; i++) {
            data.append(", data").append(i).append(" TEXT");
        }
        database.execSQL(data.append(")").toString());
        return true;
    }

    private static boolean isCallLog(Uri uri) {
        return CallLog.AUTHORITY.equals(uri.getAuthority());
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] arguments, String sortOrder) {
        if (isCallLog(uri)) {
            return database.query("calls", projection, selection, arguments, null, null, sortOrder);
        }
        List<String> path = uri.getPathSegments();
        switch (path.get(0)) {
            case "phone_lookup":
                // Numbers compare by their last nine digits, as the phone matches national and
                // international forms of one number.
                String digits = path.get(1).replaceAll("\\D", "");
                // Example: "+358 40 765 4321" gives digits 358407654321 and suffix 407654321,
                // which also matches a stored "040-765 4321". A number with no digits gives the
                // pattern "%" and matches every phone row.
                String suffix = digits.substring(Math.max(0, digits.length() - 9));
                return database.rawQuery("SELECT _id, contact_id, display_name FROM data WHERE mimetype = ?"
                        + " AND replace(replace(replace(replace(data1, ' ', ''), '-', ''), '+', ''), '(', '') LIKE ?",
                        new String[]{PHONE, "%" + suffix});
            case "contacts":
                // One row per distinct display name of that contact, with its contact id renamed
                // _id.
                return database.rawQuery("SELECT DISTINCT contact_id AS _id, display_name FROM data WHERE contact_id = ?",
                        new String[]{path.get(1)});
            default:
                String where = selection;
                if (path.size() > 1) {
                    // A second segment of "phones" narrows to phone rows, and any other second
                    // segment narrows to e-mail rows. The caller's selection is put in parentheses
                    // so that its ORs stay inside the mimetype filter.
                    String mimeType = "phones".equals(path.get(1)) ? PHONE : ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE;
                    where = "mimetype = '" + mimeType + "'" + (selection == null ? "" : " AND (" + selection + ")");
                }
                return database.query("data", projection, where, arguments, null, null, sortOrder);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = database.insert(isCallLog(uri) ? "calls" : "data", null, values);
        if (!isCallLog(uri) && !values.containsKey(ContactsContract.Data.CONTACT_ID)) {
            // A row without a contact starts a new contact of its own
            database.execSQL("UPDATE data SET contact_id = _id WHERE _id = " + id);
        }
        // Call-log writes notify CallLog.Calls.CONTENT_URI whatever URI was used, so observers of
        // the call log see them.
        getContext().getContentResolver().notifyChange(isCallLog(uri) ? CallLog.Calls.CONTENT_URI : uri, null);
        // Device.addCall and addContact parse this id back from the last segment; a failed insert
        // gives -1.
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] arguments) {
        // Nothing is updated or deleted; both methods report zero rows.
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] arguments) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
