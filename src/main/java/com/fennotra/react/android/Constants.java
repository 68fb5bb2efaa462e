/*
 * Four shared string constants: three named as extra keys and one named for call preferences.
 */
package com.fennotra.react.android;

public class Constants {

    public static final String EXTRA_KEY_PHONE = "Number";
    public static final String EXTRA_KEY_EXTERNAL_ID = "ExternalId";
    public static final String EXTRA_KEY_EXTERNAL_TYPE = "ExternalType";
    public static final String ST_CALL_PREFERENCES = "SalesTrailCallInfo";
}
