/*
 * Static helpers that turn values into text for display and logging: timestamps, signed
 * coordinates with hemisphere letters, byte arrays as hex, and Intent contents and flags. Other
 * helpers decode bytes to a String and measure an array without its trailing zero bytes. The
 * methods keep no state apart from the shared degree sign. The formatters pass Locale.US so that
 * digits stay ASCII whatever the default locale is.
 */
package si.telvanor.util;

import android.content.Intent;
import android.os.Bundle;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Set;

import si.telvanor.bt.log.ALog;

public class Strings {

    private static final String logTag = Strings.class.getName();

    public static char degreeSymbol = '\u00B0';

    /**
     * Builds a new SimpleDateFormat on each call because that class is not thread-safe; the
     * pattern gives a dotted date, 24-hour time and milliseconds.
     */
    public static String getTimestamp() {
        long now = System.currentTimeMillis();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss.SSS", Locale.US);
        return sdf.format(new Date(now));
    }

    /**
     * Same clock reading as getTimestamp but with no spaces, dots or colons, so the result can be
     * part of a file name; the fields are zero-padded, so these names sort in time order.
     */
    public static String getFileTimestamp() {
        long now = System.currentTimeMillis();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmssSSS", Locale.US);
        return sdf.format(new Date(now));
    }

    /**
     * The sign moves into the hemisphere letter: -46.040855 prints as 46.040855°S, and zero or
     * positive values get N. A null value throws NullPointerException when it is unboxed for the
     * comparison.
     */
    public static String formatLatitude(Float value) {
        // Example: 46.040855°N

        char side = 'N';
        if( value < 0 ) {
            value = -value;
            side = 'S';
        }

        return String.format(Locale.US, "%.6f%c%s", value, degreeSymbol, side);
    }

    /**
     * Same as formatLatitude but uses E for zero or positive values and W for negative ones, so
     * -13.758192 prints as 13.758192°W.
     */
    public static String formatLongitude(Float value) {
        // Example: 13.758192°E

        char side = 'E';
        if( value < 0 ) {
            value = -value;
            side = 'W';
        }

        return String.format(Locale.US, "%.6f%c%s", value, degreeSymbol, side);
    }

    /**
     * Returns null for a null array and an empty string for an empty one. Each byte becomes two
     * uppercase hex digits plus a space, and Formatter prints a negative byte as its unsigned
     * value: {0x0A, -1} gives "0A FF " with the trailing space.
     */
    public static String toHexString(byte[] bytes) {
        if( bytes == null ) {
            return null;
        } else if( bytes.length == 0 ) {
            return "";
        }

        final String delim = " ";
        StringBuilder sb = new StringBuilder(bytes.length * (2 + delim.length()));
        for( byte b : bytes ) {
            sb.append(String.format(Locale.US, "%02X%s", b, delim));
        }

        sb = new StringBuilder(sb.substring(0, sb.length() - delim.length() + 1));

        return sb.toString();
    }

    /**
     * Renders at most length bytes from index start, each as two hex digits followed by delim,
     * including after the last byte. A null array gives null, and a start or length larger than
     * the array size gives an empty string.
     */
    public static String toSeparatedHex(byte[] bytes, String delim, int start, int length) {
        if( bytes == null ) {
            return null;
        }

        int bytesLength = bytes.length;

        if( start > bytesLength || length > bytesLength ) {
            return "";
        }

        int delimLength = delim.length();

        StringBuilder sb = new StringBuilder(bytesLength * (delimLength + 2));
        // End index, limited to the array size.
        length = Math.min(start + length, bytesLength);
        // length now holds the end index, clipped to the array: for {0x0A, 0x1B, 0x2C}, start 1,
        // length 3 and delim ":", the end is min(4, 3) = 3 and the result is "1B:2C:".
        for( int i = start; i < length; i++ ) {
            byte b = bytes[i];
            sb.append(String.format(Locale.US, "%02X%s", b, delim));
        }

        return sb.toString();
    }

    /**
     * Produces CRLF-separated lines: the Intent's toString, its data URI, then the flag names from
     * describeIntentFlags; intent must not be null.
     */
    public static String describeIntent(Intent intent) {
        StringBuilder sb = new StringBuilder(1024);
        sb.append(String.format("Intent: %s\r\n", intent));
        sb.append(String.format("URI: %s\r\n", intent.getData()));
        sb.append(String.format("Flags: %s", describeIntentFlags(intent.getFlags())));

        Bundle extras = intent.getExtras();
        // getExtras gives null when the Intent carries no extras, and then the Extras part is left
        // out; each key is shown with its value's runtime class, or null for a null value.
        if( extras != null ) {
            sb.append("\r\nExtras: ");

            Set<String> keys = extras.keySet();
            for( String key : keys ) {
                Object ob = extras.get(key);
                sb.append(String.format("%s (%s)", key, ob == null ? null : ob.getClass()));
            }
        }

        return sb.toString();
    }

    /**
     * Tests each listed flag bit in a fixed order and appends its name followed by a space; 0
     * gives an empty string and bits that are not listed are ignored.
     */
    public static String describeIntentFlags(int intentFlags) {
        StringBuilder sb = new StringBuilder(1000);

        if( (Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT & intentFlags) != 0 ) {
            sb.append("FLAG_ACTIVITY_BROUGHT_TO_FRONT ");
        }

        if( (Intent.FLAG_ACTIVITY_CLEAR_TASK & intentFlags) != 0 ) {
            sb.append("FLAG_ACTIVITY_CLEAR_TASK ");
        }

        if( (Intent.FLAG_ACTIVITY_CLEAR_TOP & intentFlags) != 0 ) {
            sb.append("FLAG_ACTIVITY_CLEAR_TOP ");
        }

        if( (Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET & intentFlags) != 0 ) {
            sb.append("FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET ");
        }

        if( (Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS & intentFlags) != 0 ) {
            sb.append("FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS ");
        }

        if( (Intent.FLAG_ACTIVITY_FORWARD_RESULT & intentFlags) != 0 ) {
            sb.append("FLAG_ACTIVITY_FORWARD_RESULT ");
        }

        if( (Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY & intentFlags) != 0 ) {
            sb.append("FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY ");
        }

        if( (Intent.FLAG_ACTIVITY_MULTIPLE_TASK & intentFlags) != 0 ) {
            sb.append("FLAG_ACTIVITY_MULTIPLE_TASK ");
        }

        if( (Intent.FLAG_ACTIVITY_NEW_TASK & intentFlags) != 0 ) {
            sb.append("FLAG_ACTIVITY_NEW_TASK ");
        }

        if( (Intent.FLAG_ACTIVITY_NO_ANIMATION & intentFlags) != 0 ) {
            sb.append("FLAG_ACTIVITY_NO_ANIMATION ");
        }

        if( (Intent.FLAG_ACTIVITY_NO_HISTORY & intentFlags) != 0 ) {
            sb.append("FLAG_ACTIVITY_NO_HISTORY ");
        }

        if( (Intent.FLAG_ACTIVITY_NO_USER_ACTION & intentFlags) != 0 ) {
            sb.append("FLAG_ACTIVITY_NO_USER_ACTION ");
        }

        if( (Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP & intentFlags) != 0 ) {
            sb.append("FLAG_ACTIVITY_PREVIOUS_IS_TOP ");
        }

        if( (Intent.FLAG_ACTIVITY_REORDER_TO_FRONT & intentFlags) != 0 ) {
            sb.append("FLAG_ACTIVITY_REORDER_TO_FRONT ");
        }

        if( (Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED & intentFlags) != 0 ) {
            sb.append("FLAG_ACTIVITY_RESET_TASK_IF_NEEDED ");
        }

        if( (Intent.FLAG_ACTIVITY_SINGLE_TOP & intentFlags) != 0 ) {
            sb.append("FLAG_ACTIVITY_SINGLE_TOP ");
        }

        if( (Intent.FLAG_ACTIVITY_TASK_ON_HOME & intentFlags) != 0 ) {
            sb.append("FLAG_ACTIVITY_TASK_ON_HOME ");
        }

        if( (Intent.FLAG_DEBUG_LOG_RESOLUTION & intentFlags) != 0 ) {
            sb.append("FLAG_DEBUG_LOG_RESOLUTION ");
        }

        if( (Intent.FLAG_EXCLUDE_STOPPED_PACKAGES & intentFlags) != 0 ) {
            sb.append("FLAG_EXCLUDE_STOPPED_PACKAGES ");
        }

        if( (Intent.FLAG_FROM_BACKGROUND & intentFlags) != 0 ) {
            sb.append("FLAG_FROM_BACKGROUND ");
        }

        if( (Intent.FLAG_GRANT_READ_URI_PERMISSION & intentFlags) != 0 ) {
            sb.append("FLAG_GRANT_READ_URI_PERMISSION ");
        }

        if( (Intent.FLAG_GRANT_WRITE_URI_PERMISSION & intentFlags) != 0 ) {
            sb.append("FLAG_GRANT_WRITE_URI_PERMISSION ");
        }


        if( (Intent.FLAG_INCLUDE_STOPPED_PACKAGES & intentFlags) != 0 ) {
            sb.append("FLAG_INCLUDE_STOPPED_PACKAGES ");
        }

        // Receiver flags reuse bit values of activity flags, so one set bit can print two names,
        // such as FLAG_ACTIVITY_NEW_TASK together with FLAG_RECEIVER_FOREGROUND.
        if( (Intent.FLAG_RECEIVER_FOREGROUND & intentFlags) != 0 ) {
            sb.append("FLAG_RECEIVER_FOREGROUND ");
        }

        if( (Intent.FLAG_RECEIVER_REGISTERED_ONLY & intentFlags) != 0 ) {
            sb.append("FLAG_RECEIVER_REGISTERED_ONLY ");
        }

        if( (Intent.FLAG_RECEIVER_REPLACE_PENDING & intentFlags) != 0 ) {
            sb.append("FLAG_RECEIVER_REPLACE_PENDING ");
        }

        return sb.toString();
    }

    /**
     * An unknown charset name is logged and gives null instead of an exception.
     */
    public static String bytesToString(byte[] bytes, int offset, int length, String charsetName) {
        String str = null;
        try {
            str = new String(bytes, offset, length, charsetName);
        } catch (UnsupportedEncodingException e) {
            ALog.warn(logTag, "Strings.bytesToString: Unsupported encoding: {0}", charsetName);
        }
        return str;
    }

    /**
     * Scans from the end for the last non-zero byte and returns its index plus one: {0x41, 0x42,
     * 0, 0} gives 2, and a null, empty or all-zero array gives 0.
     */
    public static int getLengthWithoutTrailingZeros(byte[] bytes) {
        int length = 0;

        if( bytes == null || bytes.length == 0 ) {
            return length;
        }

        for( int i = bytes.length - 1; i >= 0; i-- ) {
            if( bytes[i] != 0 ) {
                length = i + 1;
                break;
            }
        }

        return length;
    }

}
