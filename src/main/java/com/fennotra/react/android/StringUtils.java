package com.fennotra.react.android;

import java.util.Locale;

/**
 * Null-safe string helpers used across the app.
 */
public final class StringUtils {

    private StringUtils() {
        // Static helpers only
    }

    /**
     * True when the value holds at least one character that is not white space.
     */
    public static boolean hasText(String value) {
        return value != null && !value.trim().isEmpty();
    }

    /**
     * Capitalises the first letter of each space-separated word and lowers the rest, so a card's
     * "JOHN SMITH" reads "John Smith". Null stays null.
     */
    public static String toCamelCase(String value) {
        if (value == null) {
            return null;
        }
        StringBuilder result = new StringBuilder(value.length());
        boolean wordStart = true;
        for (char character : value.toCharArray()) {
            if (Character.isWhitespace(character)) {
                wordStart = true;
                result.append(character);
            } else if (wordStart) {
                result.append(Character.toUpperCase(character));
                wordStart = false;
            } else {
                result.append(Character.toLowerCase(character));
            }
        }
        return result.toString();
    }

    /**
     * Lower case in the root locale, so e-mail addresses do not change with the device language.
     */
    public static String toLowerCase(String value) {
        return value == null ? null : value.toLowerCase(Locale.ROOT);
    }
}
