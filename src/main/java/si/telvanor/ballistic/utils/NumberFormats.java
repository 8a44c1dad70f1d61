/*
 * Static helpers that turn strings into numbers with a fallback, and turn signed numbers into text
 * that shows the sign as a chosen label instead of a minus. The suffix and prefix formatters print
 * the absolute value and pick the label from the sign, leaving zero unlabeled. formatFixed and
 * selectSuffix give the same two pieces separately. All number output uses Locale.US, so the
 * decimal separator is a point.
 */
package si.telvanor.ballistic.utils;

import java.util.Locale;

public class NumberFormats {

    public static double parseDoubleOr(String s,double defaultValue) {
        try {
            defaultValue = Double.parseDouble(s);
        } catch (NumberFormatException ignore) {
        }
        return defaultValue;
    }

    /**
     * Integer.parseInt also rejects null with NumberFormatException, so null returns the default.
     */
    public static int parseIntOr(String s, int defaultValue) {
        try {
            defaultValue = Integer.parseInt(s);
        } catch (NumberFormatException ignore) {
        }
        return defaultValue;
    }

    /**
     * Boolean.parseBoolean does not throw; it yields true only for "true" in any letter case and
     * false for anything else, including null.
     */
    public static boolean parseBooleanOr(String s, boolean defaultValue) {
        try {
            defaultValue = Boolean.parseBoolean(s);
        } catch (NumberFormatException ignore) {
        }
        return defaultValue;
    }

    public static String formatIntWithSuffixes(double n, String negativeSuffix, String positiveSuffix) {
        String formatted;
        // The cast truncates toward zero, so -12.7 prints as 12 plus the negative suffix, and -0.4
        // prints as 0 plus the negative suffix because the sign test uses n, not the truncated
        // value.
        int value = (int)n;
        if (n < 0) {
            formatted = String.format(Locale.US, "%d%s", Math.abs(value), negativeSuffix);
        } else if (n > 0) {
            formatted = String.format(Locale.US, "%d%s", value, positiveSuffix);
        } else {
            formatted = "0";
        }
        return formatted;
    }

    public static String formatFixedWithSuffixes(double n, int decimals, String negativeSuffix, String positiveSuffix) {
        String s;
        // Escaped percent signs build, for decimals 2, the pattern "%.2f%s".
        String format = String.format("%%.%df%%s",decimals);
        if (n < 0) {
            s = String.format(Locale.US, format, Math.abs(n), negativeSuffix);
        } else if (n > 0) {
            s = String.format(Locale.US, format, n, positiveSuffix);
        } else {
            s = String.format(Locale.US, format, n, "");
        }
        return s;
    }

    public static String formatFixed(double n, int decimals) {
        // The sign is dropped here; selectSuffix gives the matching label.
        return String.format(Locale.US,String.format("%%.%df",decimals), Math.abs(n));
    }

    public static String selectSuffix(double n, String suffixIfNegative, String suffixIfPositive) {
        String suffix = "";
        if (n < 0) {
            suffix = suffixIfNegative;
        } else if (n > 0) {
            suffix = suffixIfPositive;
        }
        return suffix;
    }

    public static String formatFixedWithPrefixes(double n, int decimals, String negativePrefix, String positivePrefix) {
        String s;
        // A space separates prefix and number, so zero prints with a leading space, e.g. " 0.00"
        // for two decimals.
        String format = String.format("%%s %%.%df",decimals);
        if (n < 0) {
            s = String.format(Locale.US, format, negativePrefix, Math.abs(n));
        } else if (n > 0) {
            s = String.format(Locale.US, format, positivePrefix, n);
        } else {
            s = String.format(Locale.US, format, "", n);
        }
        return s;
    }

}
