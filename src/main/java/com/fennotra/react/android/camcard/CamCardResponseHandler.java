/*
 * Turns a card-recognition result into a React Native array of name/value field maps.
 * handleCamCardResult walks the recognized items once, cleaning each value by type. It keeps one
 * value per field for the single fields and collects every distinct word and value into an "All"
 * list through addToLines. It then builds the output with createField. Phone numbers are
 * normalized with libphonenumber against the device's country.
 */
package com.fennotra.react.android.camcard;

import android.content.Context;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.intsig.sdk.ContactInfo;
import com.fennotra.react.android.LocaleUtils;
import com.fennotra.react.android.StringUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class CamCardResponseHandler {
    private static final String LOG_TAG = CamCardResponseHandler.class.getCanonicalName();

    /**
     * Returns null when the result or its item list is null. Otherwise it returns eleven
     * single-field maps followed by one "All" map whose value is an array of strings.
     */
    public static WritableArray handleCamCardResult(Context context, ContactInfo cardInfo) {
        if (cardInfo == null) {
            return null;
        }
        PhoneNumberUtil util = PhoneNumberUtil.getInstance();
        // The region code lets local phone numbers without a country prefix be parsed; a blank
        // country falls back to "FI", and any other value is upper-cased to match region-code
        // form.
        String userCountry = LocaleUtils.getUserCountry(context);
        if (!StringUtils.hasText(userCountry)) {
            userCountry = "FI";
        } else {
            userCountry = userCountry.toUpperCase();
        }

        // Single-field values start empty so each output field is a string even when no item of
        // that type exists.
        String companyName = "";
        String title = "";
        String firstName = "";
        String lastName = "";
        String phone = "";
        String mobile = "";
        String email  = "";
        String street = "";
        String postalCode = "";
        String addressCity = "";
        String addressCountry = "";
        List<String> companyNames = new ArrayList<String>();
        List<String> titles = new ArrayList<String>();
        Set<String> emails = new HashSet<String>();
        Set<String> mobileNumbers = new HashSet<String>();
        Set<String> phoneNumbers = new HashSet<String>();
        // Ordered list of distinct words and whole values, filled through addToLines so duplicates
        // are skipped.
        LinkedList<String> all = new LinkedList<String>();
        
        if (null == cardInfo.getItems()) {
            return null;
        }

        for (ContactInfo.ContactItem item : cardInfo.getItems()) {
            // Item types: 1 name, 2 e-mail, 3 phone, 4 company, 5 address
            if (item.type == 4) {
                // Company and title are recased; only non-blank ones reach companyNames, titles
                // and the All list.
                companyName = ((ContactInfo.CompanyItem) item).getCompany();
                companyName = StringUtils.toCamelCase(companyName);
                title = ((ContactInfo.CompanyItem) item).getTitle();
                title = StringUtils.toCamelCase(title);
                System.out.println("Company Name: " + companyName);
                System.out.println("Title: " + title);

                if (StringUtils.hasText(companyName)) {
                    companyNames.add(companyName);
                    addToLines(all, companyName);
                }
                if (StringUtils.hasText(title)) {
                    titles.add(title);
                    addToLines(all, title);
                }
            } else if (item.type == 1) {
                 // Each name item overwrites the previous one, so the last name item wins; a
                 // middle name is appended to the first name and the pair is recased together.
                 firstName = ((ContactInfo.NameItem) item).getFirstName();
                 firstName = StringUtils.toCamelCase(firstName);
                 lastName = ((ContactInfo.NameItem) item).getLastName();
                 lastName =  StringUtils.toCamelCase(lastName);
                 if(StringUtils.hasText(((ContactInfo.NameItem) item).getMiddleName())) {
                     firstName = firstName + " " + ((ContactInfo.NameItem) item).getMiddleName();
                     firstName = StringUtils.toCamelCase(firstName);
                 }

                addToLines(all, firstName);
                addToLines(all, lastName);
            } else if (item.type == 3) {
                 if (StringUtils.hasText(item.getValue())) {
                    try {
                        // Parsing uses userCountry only for numbers without their own country
                        // prefix; the international format makes equal numbers typed differently
                        // collapse to one set entry.
                        Phonenumber.PhoneNumber phoneNumber = util.parse(item.getValue(), userCountry);
                        String formattedPhone = util.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
                        // Sub type 2 marks a mobile number
                        if (2 == item.getSubType()) {
                            // The first mobile number becomes the Mobile field, while every
                            // distinct mobile number goes to the set for the All list.
                            if (!StringUtils.hasText(mobile)) {
                                mobile = formattedPhone;
                            }
                            System.out.println("Mobile: " + mobile);
                            mobileNumbers.add(formattedPhone);
                        } else {
                            if (!StringUtils.hasText(phone)) {
                                phone = formattedPhone;
                            }
                            System.out.println("Phone: " + phone);
                            phoneNumbers.add(formattedPhone);
                        }
                    } catch (Exception ex) {
                        // A number that fails to parse is logged and skipped, leaving the other
                        // fields untouched.
                        Log.e(LOG_TAG, ex.getMessage(), ex);
                    }
                }
            } else if (item.type == 2) {
                 if (StringUtils.hasText(item.getValue())) {
                    if (!StringUtils.hasText(email)) {
                        email = item.getValue();
                        email = StringUtils.toLowerCase(email);
                    }
                    emails.add(StringUtils.toLowerCase(item.getValue()));
                }
            } else if (item.type == 5) {
                // Each address item overwrites street, postal code, city and country, so the last
                // address wins; the postal code is not recased.
                String address = ((ContactInfo.AddressItem) item).getAddress();
                address = StringUtils.toCamelCase(address);
                street = ((ContactInfo.AddressItem) item).getStreet();
                street = StringUtils.toCamelCase(street);
                postalCode = ((ContactInfo.AddressItem) item).getPostCode();
                addressCity =  ((ContactInfo.AddressItem) item).getCity();
                addressCity = StringUtils.toCamelCase(addressCity);
                addressCountry = ((ContactInfo.AddressItem) item).getCountry();
                addressCountry = StringUtils.toCamelCase(addressCountry);

                System.out.println("Address: " + ((ContactInfo.AddressItem) item).getAddress());
                System.out.println("Street:" + ((ContactInfo.AddressItem) item).getStreet());
                System.out.println("Postal Code:" + ((ContactInfo.AddressItem) item).getPostCode());
                System.out.println("City: " + ((ContactInfo.AddressItem) item).getCity());
                System.out.println("Country:" + ((ContactInfo.AddressItem) item).getCountry());

                if(StringUtils.hasText(address)) {
                    addToLines(all, address);
                }
                if(StringUtils.hasText(street)) {
                    addToLines(all, street);
                }
                if(StringUtils.hasText(postalCode)) {
                    addToLines(all, postalCode);
                }
                if(StringUtils.hasText(addressCity)) {
                    addToLines(all, addressCity);
                }
                if(StringUtils.hasText(addressCountry)) {
                    addToLines(all, addressCountry);
                }
            }
        }

        // Numbers and e-mails join the All list only after the loop, in the order phones, e-mails,
        // mobiles; within each group the HashSet gives no fixed order.
        if (!phoneNumbers.isEmpty()) {
            for (String value : phoneNumbers) {
                addToLines(all, value);
            }
        }
        if (!emails.isEmpty()) {
            for (String value : emails) {
                addToLines(all, value);
            }
        }
        if(!mobileNumbers.isEmpty()) {
            for (String value : mobileNumbers) {
                addToLines(all, value);
            }
        }
        if (!companyNames.isEmpty()) {
            // Company takes the first non-blank company name, even if later items overwrote
            // companyName during the loop.
            companyName = companyNames.get(0);
        } else {
            companyName = "";
        }

        if (!titles.isEmpty()) {
            // With no non-blank title, title keeps whatever the last company item held.
            title = titles.get(0);
        } 
        
        // Field order here is the order the consumer receives; each entry is a map with
        // "fieldName" and "fieldValue".
        WritableArray response = Arguments.createArray();
        response.pushMap(createField("FirstName", firstName));
        response.pushMap(createField("LastName", lastName));
        response.pushMap(createField("Company", companyName));
        response.pushMap(createField("Title", title));
        response.pushMap(createField("Phone", phone));
        response.pushMap(createField("Mobile", mobile));
        response.pushMap(createField("Email", email));
        response.pushMap(createField("Street", street));
        response.pushMap(createField("PostalCode", postalCode));
        response.pushMap(createField("City", addressCity));
        response.pushMap(createField("Country", addressCountry));
        WritableMap allFields = Arguments.createMap();
        allFields.putString("fieldName", "All");
        // The All entry holds an array under fieldValue, unlike the string values above it.
        allFields.putArray("fieldValue", Arguments.fromList(all));
        response.pushMap(allFields);
        return response;
    }


    /**
     * Builds one output entry in the shared { fieldName, fieldValue } shape.
     */
    private static WritableMap createField(String fieldName, String fieldValue) {
        WritableMap field = Arguments.createMap();
        field.putString("fieldName", fieldName);
        field.putString("fieldValue", fieldValue);
        return field;
    }

    /**
     * For "Acme Oy" on an empty list this adds "Acme", "Oy", then "Acme Oy"; a single-word value
     * is added only once, and blank values are ignored.
     */
    private static void addToLines (List<String> list, String val) {
        if (!StringUtils.hasText(val)) {
            return;
        }
        String[] partsVal = val.split(" ");
        if(partsVal.length > 1) {
            for (String part : partsVal) {
                if(!list.contains(part)) {
                    list.add(part);
                }
            }
        }
        // contains makes each add a linear scan, keeping the list free of duplicates in first-seen
        // order.
        if(!list.contains(val)) {
            list.add(val);
        }
    }
}
