/*
 * Exposes contact search to JavaScript: search asks ContactUtil for contacts matching a term and
 * turns each one into a map with an id, a name and a phones array, then resolves the promise with
 * the list of maps.
 */
package com.fennotra.react.android.module;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.fennotra.react.android.ContactUtil;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class StandaloneContactModule extends ReactContextBaseJavaModule {

    private static final String LOG_TAG = "StandaloneContactModule";
    private static final String REACT_MODULE_NAME = "StandaloneContactModule";

    public StandaloneContactModule(ReactApplicationContext context) {
        super(context);
    }

    @Override
    public Map<String, Object> getConstants() {
        // No constants are exported, so JavaScript sees an empty object.
        return Collections.emptyMap();
    }

    @Override
    public String getName() {
        return REACT_MODULE_NAME;
    }

    @ReactMethod
    public void search(final String term, final Promise promise) {
        // With no promise there is nowhere to send a result, so the lookup is skipped entirely.
        if(promise == null) {
            return;
        }

        List<ContactUtil.StandaloneContact> standaloneContacts =
                ContactUtil.getContactsByTerm(getReactApplicationContext(), term);

        WritableArray list = Arguments.createArray();

        // Null and empty results both resolve an empty array, so JavaScript always receives an
        // array and never null.
        if(standaloneContacts == null || standaloneContacts.isEmpty()) {
            promise.resolve(list);
            return;
        }

        for(ContactUtil.StandaloneContact standaloneContact : standaloneContacts) {
            WritableMap map = Arguments.createMap();
            map.putString("id", standaloneContact.getId());
            map.putString("name", standaloneContact.getName());
            WritableArray phones = Arguments.createArray();
            // Numbers keep the order getNumbers gives them. A contact with two numbers yields a
            // phones array of two strings.
            standaloneContact.getNumbers().forEach(phones::pushString);
            map.putArray("phones", phones);
            list.pushMap(map);
        }

        promise.resolve(list);
    }
}
