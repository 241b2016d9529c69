/*
 * Checks whether a string is an eleven-character value that parses as a long.
 */
package io.dcloud.appstream.util;

import android.text.TextUtils;

public class MatcherUtil {

    public static boolean isDigit(String num) {
        boolean isDigit = false;
        // Length is checked before trimming but parsing uses the trimmed text.
        if (!TextUtils.isEmpty(num) && num.length() == 11) {
            try {
                Long.parseLong(num.trim());
                isDigit = true;
            } catch (NumberFormatException e) {
            }
        }
        return isDigit;
    }
}
