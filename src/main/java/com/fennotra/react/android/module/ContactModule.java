/*
 * Lets JavaScript pick a contact with the system picker and look up a contact name by phone
 * number. onContactReceive stores the promise and starts the picker with request code 599. The
 * activity event listener registered in the constructor then resolves that promise with
 * ContactUtil's contact map, or with null, and clears it. The promise field holds one pending pick
 * at a time, and a new pick overwrites it.
 */
package com.fennotra.react.android.module;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.BaseActivityEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.fennotra.react.android.ContactUtil;

import java.util.Collections;
import java.util.Map;

public class ContactModule extends ReactContextBaseJavaModule {
    private static final String REACT_MODULE_NAME = "ContactsModule";
    private static final String LOG_TAG = ContactModule.class.getName();

    private static final int REQUEST_CODE = 599;

    /**
     * Set only by onContactReceive. It is cleared after it settles, so later activity results
     * cannot resolve it a second time.
     */
    private Promise promise = null;

    private final ActivityEventListener mActivityEventListener = new BaseActivityEventListener() {
        @Override
        public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent intent) {
            // The listener sees results from every activity, so only request code 599 is handled:
            // a pick with RESULT_OK, and a cancelled pick, which resolves null.
            if (REQUEST_CODE == requestCode && Activity.RESULT_OK == resultCode && ContactModule.this.promise != null) {
                Uri uri = intent.getData();
                Log.d(LOG_TAG, "Query URI: " + uri.toString());
                // ContactUtil builds the map JavaScript receives from the picked contact's URI in
                // the result intent.
                WritableMap map = ContactUtil.getImportedContact(activity, intent);
                if (ContactModule.this.promise != null) {
                    ContactModule.this.promise.resolve(map);
                }
                ContactModule.this.promise = null;
            } else if (REQUEST_CODE == requestCode && ContactModule.this.promise != null) {
                ContactModule.this.promise.resolve(null);
                ContactModule.this.promise = null;
            }
        }
    };

    public ContactModule(ReactApplicationContext context) {
        super(context);
        context.addActivityEventListener(mActivityEventListener);
    }

    @Nullable
    @Override
    public Map<String, Object> getConstants() {
        return Collections.emptyMap();
    }

    @ReactMethod
    public void onContactReceive(Promise promise) {

        Activity activity = getCurrentActivity();
        // With no foreground activity no picker opens and the promise resolves null.
        if (activity == null) {
            promise.resolve(null);
            return;
        }

        this.promise = promise;

        Log.d(LOG_TAG, "Open Contact Manager for Android.");
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setData(ContactsContract.Contacts.CONTENT_URI);
        // The request code is what lets the listener above recognize this picker's result among
        // all activity results.
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    @ReactMethod
    public void onContactReceiveWithNumber(String number, Promise promise) {
        // A pending pick keeps its own promise. With no activity the name is "", as for an
        // unknown number.
        Activity activity = getCurrentActivity();
        if (activity == null) {
            promise.resolve("");
            return;
        }

        // The lookup runs on the calling thread and is passed the current activity.
        String name = ContactUtil.getContactNameWithPhonenumber(activity, number);

        if (promise != null) {
            promise.resolve(name);
        }
    }

    @NonNull
    @Override
    public String getName() {
        return REACT_MODULE_NAME;
    }
}
