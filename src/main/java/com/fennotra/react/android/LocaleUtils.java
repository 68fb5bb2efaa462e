package com.fennotra.react.android;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.util.Locale;

/**
 * Works out the user's country for parsing numbers written without a country code.
 */
public final class LocaleUtils {

    private LocaleUtils() {
        // Static helpers only
    }

    /**
     * The SIM's country, else the network's, else the device locale's; an ISO 3166 code in the
     * case the source gives it (callers upper-case it), or null when none is known.
     */
    public static String getUserCountry(Context context) {
        if (context != null) {
            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (manager != null) {
                if (StringUtils.hasText(manager.getSimCountryIso())) {
                    return manager.getSimCountryIso();
                }
                if (StringUtils.hasText(manager.getNetworkCountryIso())) {
                    return manager.getNetworkCountryIso();
                }
            }
        }
        String country = Locale.getDefault().getCountry();
        return StringUtils.hasText(country) ? country : null;
    }
}
