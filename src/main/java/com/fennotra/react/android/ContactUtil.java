/*
 * Reads contact data from the Android contacts provider and shapes it for React Native.
 * getImportedContact starts from a picker result Intent and resolves it to a contact id through
 * getContactId. It then gathers address, name, organisation, email and phone rows with the
 * per-kind helpers and flattens them into a list of fieldName/fieldValue maps. getContactsByTerm,
 * getWhatsAppContactPhoneWithName and getContactNameWithPhonenumber are independent lookups by
 * name or number. Every provider query catches and logs its exceptions, so a failed read yields an
 * empty map, an empty list, null or an empty string instead of an error.
 */
package com.fennotra.react.android;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ContactUtil {

  private static final String LOG_TAG = ContactUtil.class.getSimpleName();

  /**
   * These are the keys of the helper maps and the fieldName values of getImportedContact. The
   * helpers write the same literals directly, so renaming one side breaks the lookups.
   */
  public static final String FIRST_NAME = "FirstName";
  public static final String LAST_NAME = "LastName";
  public static final String COMPANY = "Company";
  public static final String TITLE = "Title";
  public static final String PHONE = "Phone";
  public static final String MOBILE = "Mobile";
  public static final String EMAIL = "Email";
  public static final String STREET = "Street";
  public static final String POSTAL_CODE = "PostalCode";
  public static final String CITY = "City";
  public static final String COUNTRY = "Country";

  /**
   * Returns an empty map, with no "data" key at all, when the context is null or the intent
   * resolves to no contact. Otherwise "data" holds eleven single-value fields in fixed order,
   * followed by an "All" entry.
   */
  @NonNull
  public static WritableMap getImportedContact(@Nullable final Context context, @Nullable final Intent data) {

    final WritableMap result = Arguments.createMap();
    final WritableArray dataArray = Arguments.createArray();
    final List<String> allStringList = new ArrayList<>();

    if (context == null) {
      return result;
    }
    final Long contactId = getContactId(context, data);
    if (contactId == null) {
      return result;
    }

    final Map<String, String> addressMap = getContactAddress(context, contactId);
    final Map<String, String> namesMap = getContactNames(context, contactId);
    final Map<String, String> organisationMap = getContactOrganisation(context, contactId);
    final List<String> emails = getContactEmails(context, contactId);
    final List<String> phones = getContactPhones(context, contactId);

    // Each field defaults to "" so createField always writes a string. The helpers only store
    // values that pass StringUtils.hasText, so containsKey also means the value passed that check.
    String street = "";
    if (addressMap.containsKey(STREET)) {
      street = addressMap.get(STREET);
      addToList(allStringList, street);
    }
    String postalCode = "";
    if (addressMap.containsKey(POSTAL_CODE)) {
      postalCode = addressMap.get(POSTAL_CODE);
      addToList(allStringList, postalCode);
    }
    String city = "";
    if (addressMap.containsKey(CITY)) {
      city = addressMap.get(CITY);
      addToList(allStringList, city);
    }
    String country = "";
    if (addressMap.containsKey(COUNTRY)) {
      country = addressMap.get(COUNTRY);
      addToList(allStringList, country);
    }
    String firstName = "";
    if (namesMap.containsKey(FIRST_NAME)) {
      firstName = namesMap.get(FIRST_NAME);
      addToList(allStringList, firstName);
    }
    String lastName = "";
    if (namesMap.containsKey(LAST_NAME)) {
      lastName = namesMap.get(LAST_NAME);
      addToList(allStringList, lastName);
    }
    String companyName = "";
    if (organisationMap.containsKey(COMPANY)) {
      companyName = organisationMap.get(COMPANY);
      addToList(allStringList, companyName);
    }
    String title = "";
    if (organisationMap.containsKey(TITLE)) {
      title = organisationMap.get(TITLE);
      addToList(allStringList, title);
    }
    // All collects every distinct value in this order: address parts, names, company, title, every
    // email, every phone. addToList drops repeats, so a city equal to the country appears once.
    for (final String email : emails) {
      addToList(allStringList, email);
    }
    for (final String phone : phones) {
      addToList(allStringList, phone);
    }

    // Only the first email gets its own field; the rest appear only in All.
    String email = "";
    if (!emails.isEmpty()) {
      email = emails.get(0);
    }
    // The first phone becomes Phone and the second becomes Mobile, whatever their provider type.
    // With phones ["111", "222", "333"], Phone is "111", Mobile is "222", and "333" appears only
    // in All.
    String phone = "";
    if (!phones.isEmpty()) {
      phone = phones.get(0);
    }
    String mobile = "";
    if (phones.size() > 1) {
      mobile = phones.get(1);
    }

    dataArray.pushMap(createField(FIRST_NAME, firstName));
    dataArray.pushMap(createField(LAST_NAME, lastName));
    dataArray.pushMap(createField(COMPANY, companyName));
    dataArray.pushMap(createField(TITLE, title));
    dataArray.pushMap(createField(PHONE, phone));
    dataArray.pushMap(createField(MOBILE, mobile));
    dataArray.pushMap(createField(EMAIL, email));
    dataArray.pushMap(createField(STREET, street));
    dataArray.pushMap(createField(POSTAL_CODE, postalCode));
    dataArray.pushMap(createField(CITY, city));
    dataArray.pushMap(createField(COUNTRY, country));
    // The All entry differs from the others: its fieldValue is an array, not a string, so
    // consumers must check the type of each entry.
    final WritableMap all = Arguments.createMap();
    all.putString("fieldName", "All");
    all.putArray("fieldValue", Arguments.fromList(allStringList));
    dataArray.pushMap(all);

    result.putArray("data", dataArray);

    return result;
  }

  /**
   * Resolves the picked contact URI to its _ID. Returns null when the intent or its data URI is
   * missing, when the cursor is empty, or when the query throws.
   */
  @Nullable
  public static Long getContactId(@Nullable final Context context, @Nullable final Intent data) {

    Uri contactUri = null;
    if (data != null) {
      contactUri = data.getData();
    }

    if (context != null && contactUri != null) {

      final String[] projection = new String[]{ContactsContract.Contacts._ID};

      try (final Cursor c = context.getContentResolver().query(contactUri, projection, null, null, null)) {
        if (c != null && c.moveToFirst()) {
          return c.getLong(c.getColumnIndex(ContactsContract.Contacts._ID));
        }
      } catch (final Exception e) {
        Log.e(LOG_TAG, e.getMessage(), e);
      }
    }
    return null;
  }

  /**
   * Only the first structured-postal row of the contact is read, so a contact with several
   * addresses contributes just one. Parts that fail StringUtils.hasText are left out of the map
   * rather than stored empty.
   */
  @NonNull
  public static Map<String, String> getContactAddress(@Nullable final Context context, final long contactId) {

    final Map<String, String> result = new HashMap<>();

    if (context == null) {
      return result;
    }

    final Uri postURI = ContactsContract.Data.CONTENT_URI;
    final String post_where = ContactsContract.Data.MIMETYPE + " = ? AND "
      + ContactsContract.Data.CONTACT_ID + " = ?";
    final String[] post_params = new String[]{ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE, Long.toString(contactId)};
    try (final Cursor cursor = context.getContentResolver().query(postURI, null, post_where, post_params, null)) {
      if (cursor != null) {
        if (cursor.moveToFirst()) {

          final String street = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.STREET));
          final String postCode = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE));
          final String city = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.CITY));
          final String country = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY));

          if (StringUtils.hasText(street)) {
            result.put("Street", street);
          }
          if (StringUtils.hasText(postCode)) {
            result.put("PostalCode", postCode);
          }
          if (StringUtils.hasText(city)) {
            result.put("City", city);
          }
          if (StringUtils.hasText(country)) {
            result.put("Country", country);
          }
        }
      }
    } catch (final Exception e) {
      Log.e(LOG_TAG, e.getMessage(), e);
    }

    return result;
  }

  @NonNull
  public static List<String> getContactEmails(@Nullable final Context context, final long contactId) {

    final List<String> result = new ArrayList<>();

    if (context == null) {
      return result;
    }

    final Uri uri = ContactsContract.CommonDataKinds.Email.CONTENT_URI;
    // The id is a long, so concatenating it into the selection gives a plain numeric comparison
    // with no selection arguments.
    final String where = ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = " + contactId;
    try (final Cursor cursor = context.getContentResolver().query(uri, null, where, null, null)) {
      while (cursor != null && cursor.moveToNext()) {
        final String email = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
        if (StringUtils.hasText(email) && !result.contains(email)) {
          result.add(email);
        }
      }
    } catch (final Exception e) {
      Log.e(LOG_TAG, e.getMessage(), e);
    }

    return result;
  }

  /**
   * Reads given and family name from the first structured-name row only; a missing part is omitted
   * from the map.
   */
  @NonNull
  public static Map<String, String> getContactNames(@Nullable final Context context, final long contactId) {

    final Map<String, String> result = new HashMap<>();

    if (context == null) {
      return result;
    }

    final Uri uri = ContactsContract.Data.CONTENT_URI;
    final String where = ContactsContract.Data.MIMETYPE + " = ? AND "
      + ContactsContract.Data.CONTACT_ID + " = ?";
    final String[] params = new String[]{ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE,
      Long.toString(contactId)};
    try (final Cursor cursor = context.getContentResolver().query(uri, null, where, params, null)) {
      if (cursor != null) {
        if (cursor.moveToFirst()) {

          final String firstName = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME));
          final String lastName = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME));

          if (StringUtils.hasText(firstName)) {
            result.put("FirstName", firstName);
          }
          if (StringUtils.hasText(lastName)) {
            result.put("LastName", lastName);
          }
        }
      }
    } catch (final Exception e) {
      Log.e(LOG_TAG, e.getMessage(), e);
    }

    return result;
  }

  /**
   * Same scheme as getContactEmails: every phone row of the contact in cursor order, with blanks
   * and exact duplicates dropped. "+1 555" and "+1555" count as different, since no normalisation
   * happens here.
   */
  @NonNull
  public static List<String> getContactPhones(@Nullable final Context context, final long contactId) {

    final List<String> result = new ArrayList<>();

    if (context == null) {
      return result;
    }

    final Uri uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
    final String where = ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + contactId;
    try (final Cursor cursor = context.getContentResolver().query(uri, null, where, null, null)) {
      while (cursor != null && cursor.moveToNext()) {
        final String phone = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
        if (StringUtils.hasText(phone) && !result.contains(phone)) {
          result.add(phone);
        }
      }
    } catch (final Exception e) {
      Log.e(LOG_TAG, e.getMessage(), e);
    }

    return result;
  }

  /**
   * Reads company and job title from the first organisation row; Organization.DATA is the column
   * holding the company name.
   */
  @NonNull
  public static Map<String, String> getContactOrganisation(@Nullable final Context context, final long contactId) {

    final Map<String, String> result = new HashMap<>();

    if (context == null) {
      return result;
    }

    final Uri uri = ContactsContract.Data.CONTENT_URI;
    // Unlike the address and name queries, the contact id placeholder comes first here, and the
    // argument array follows that order.
    final String where = ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?";
    final String[] columns = new String[]{String.valueOf(contactId), ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE};

    try (final Cursor cursor = context.getContentResolver().query(uri, null, where, columns, null)) {

      if (cursor != null) {
        if (cursor.moveToFirst()) {

          final String company = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.DATA));
          final String title = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.TITLE));

          if (StringUtils.hasText(company)) {
            result.put("Company", company);
          }
          if (StringUtils.hasText(title)) {
            result.put("Title", title);
          }
        }
      }
    } catch (final Exception e) {
      Log.e(LOG_TAG, e.getMessage(), e);
    }

    return result;
  }

  /**
   * Builds one entry of the shape shared by every single-value field in getImportedContact's data
   * array.
   */
  @NonNull
  public static WritableMap createField(final String name, final String value) {
    final WritableMap map = Arguments.createMap();
    map.putString("fieldName", name);
    map.putString("fieldValue", value);
    return map;
  }

  /**
   * Appends value only if it passes StringUtils.hasText and is not already present, keeping
   * first-seen order, so a second "Berlin" is ignored.
   */
  public static void addToList(@NonNull final List<String> allStringList, final String value) {
    if (!StringUtils.hasText(value)) {
      return;
    }

    if (!allStringList.contains(value)) {
      allStringList.add(value);
    }
  }

  /**
   * Holder for one search hit from getContactsByTerm: the contact id as a string, the display name
   * and the contact's distinct numbers. The list is stored as given.
   */
  public static class StandaloneContact {

    private final String id;
    private final String name;
    private final List<String> numbers;

    public StandaloneContact(final String id, final String name, final List<String> numbers) {
      this.id = id;
      this.name = name;
      this.numbers = numbers;
    }

    public String getId() {
      return id;
    }

    public String getName() {
      return name;
    }

    public List<String> getNumbers() {
      return numbers;
    }
  }

  /**
   * Returns contacts whose display name contains term and that have at least one phone row. A
   * blank term returns an empty list without querying.
   */
  @NonNull
  public static List<StandaloneContact> getContactsByTerm(@NonNull final Context context, final String term) {

    final List<StandaloneContact> contacts = new ArrayList<>();
    if (!StringUtils.hasText(term)) {
      return contacts;
    }

    final Map<String, String> names = new HashMap<>();
    final Map<String, Set<String>> phoneNumbers = new HashMap<>();

    final Uri queryUri = ContactsContract.Data.CONTENT_URI;
    final String[] projection = new String[]{
      ContactsContract.Data.CONTACT_ID,
      ContactsContract.Data.DISPLAY_NAME,
      ContactsContract.Data.MIMETYPE,
      ContactsContract.CommonDataKinds.Phone.NUMBER
    };
    final String selection = ContactsContract.Data.DISPLAY_NAME + " LIKE ? AND " +
      ContactsContract.Data.MIMETYPE + " = ?";
    // The term is wrapped in % for a substring LIKE match. A % or _ inside term also acts as a
    // wildcard, since it is passed through unescaped.
    final String[] selectionArgs = new String[]{"%" + term + "%", ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE};

    try (final Cursor cursor = context.getContentResolver().query(queryUri, projection, selection, selectionArgs, null)) {
      // Each row is one phone data row, so a contact with three numbers appears three times. Rows
      // are grouped by contact id into names and phoneNumbers.
      while (cursor != null && cursor.moveToNext()) {

        final String id = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.CONTACT_ID));
        final String contactName = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
        final String number = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
        final String mime = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.MIMETYPE));

        Log.d(LOG_TAG, "Contact Id: " + id);
        Log.d(LOG_TAG, "Name: " + contactName);
        Log.d(LOG_TAG, "Phone: " + number);
        Log.d(LOG_TAG, "Mime: " + mime);

        // The first display name seen for an id is kept; later rows of the same contact do not
        // overwrite it.
        if (!names.containsKey(id)) {
          names.put(id, contactName);
        }
        if (!phoneNumbers.containsKey(id)) {
          phoneNumbers.put(id, new HashSet<>());
        }
        // Whitespace is removed before the set insert, so "+1 555 0100" and "+15550100" collapse
        // into one entry. A row without a number adds none.
        if (number != null) {
          phoneNumbers.get(id).add(number.replaceAll("\\s+", ""));
        }
      }
    } catch (final Exception e) {
      Log.e(LOG_TAG, e.getMessage(), e);
    }

    System.out.println(names);
    System.out.println(phoneNumbers);

    // HashMap iteration order is unspecified, so the result is neither alphabetical nor ordered by
    // id, and each contact's numbers come out of a HashSet in no fixed order.
    names.entrySet().forEach(nameEntry -> {
      final String idEntry = nameEntry.getKey();
      final String nameEntryValue = nameEntry.getValue();
      final Set<String> phoneEntryValue = phoneNumbers.getOrDefault(idEntry, Collections.emptySet());
      // A contact whose rows all lacked a number is dropped here.
      if (!phoneEntryValue.isEmpty()) {
        contacts.add(new StandaloneContact(idEntry, nameEntryValue, new ArrayList<>(phoneEntryValue)));
      }
    });

    return contacts;
  }

  /**
   * Returns the first number that passes StringUtils.hasText, taken from phone rows whose display
   * name equals name exactly and whose account type and data set match the given string. Returns
   * null when none match or the query fails.
   */
  @Nullable
  public static String getWhatsAppContactPhoneWithName(final Context context, final String name) {
    final Uri queryUri = ContactsContract.Data.CONTENT_URI;
    final String[] projection = new String[]{
      ContactsContract.CommonDataKinds.Phone.NUMBER
    };
    final String selection = ContactsContract.Contacts.DISPLAY_NAME + " = ? AND " +
      ContactsContract.Data.MIMETYPE + " = ? AND " +
      ContactsContract.RawContacts.ACCOUNT_TYPE_AND_DATA_SET + " = ?";

    final String[] selectionArgs = new String[]{
      name,
      ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
      "com.whatsapp"
    };

    try (final Cursor cursor = context.getContentResolver().query(queryUri, projection, selection, selectionArgs, null)) {
      while (cursor != null && cursor.moveToNext()) {
        final String phone = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
        if (StringUtils.hasText(phone)) {
          return phone;
        }
      }
    } catch (final Exception e) {
      Log.e(LOG_TAG, e.getMessage(), e);
    }

    return null;
  }

  /**
   * Returns "" for a null context, a blank phone, no match or a failed query. Otherwise returns
   * the display name that sorts first among phone rows whose normalized number contains phone.
   */
  @Nullable
  public static String getContactNameWithPhonenumber(@Nullable final Context context, final String phone) {

    if (context == null || !StringUtils.hasText(phone)) {
      return "";
    }

    final Uri rawContactUri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
    final String[] proj = new String[]{ContactsContract.Contacts.DISPLAY_NAME};
    final String where = ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER + " LIKE ?";
    // All whitespace is stripped before matching, so "+49 30 1234" becomes the pattern
    // "%+49301234%".
    final String[] columns = new String[]{"%" + phone.replaceAll("\\s", "") + "%"};
    final String order = ContactsContract.Contacts.DISPLAY_NAME + " ASC";

    try (final Cursor cursor = context.getContentResolver().query(rawContactUri, proj, where, columns, order)) {
      if (cursor != null && cursor.moveToFirst()) {
        return cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
      }
    } catch (final Exception e) {
      Log.e(LOG_TAG, e.getMessage(), e);
    }

    return "";
  }
}
