package com.fennotra.react.android.standalone;

import android.content.Context;

import com.fennotra.react.android.LocaleUtils;
import com.fennotra.react.android.StringUtils;

import java.util.Locale;

/**
 * Standalone-mode helpers about the device.
 */
public final class StandaloneUtil {

    private StandaloneUtil() {
        // Static helpers only
    }

    /**
     * The user's ISO country code in upper case ("FI"), or null when none is known.
     */
    public static String getCountryCode(Context context) {
        String country = LocaleUtils.getUserCountry(context);
        return StringUtils.hasText(country) ? country.toUpperCase(Locale.ROOT) : null;
    }
}
