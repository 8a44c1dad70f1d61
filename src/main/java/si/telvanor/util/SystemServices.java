/*
 * Looks up an Android system service through the application context and logs a warning when none
 * is returned. The result comes back uncast and may be null.
 */
package si.telvanor.util;

import android.content.Context;

import si.telvanor.bt.log.ALog;

public class SystemServices {

    private static final String LOG_TAG = SystemServices.class.getName();

    public static Object getSystemService(Context ctx, String service) {

        Object result = null;

        result = ctx.getApplicationContext().getSystemService(service);

        if (result == null) {
            ALog.warn(LOG_TAG, "HwFeatures.getService: This device has no '%s' feature.", service);
        }

        return result;
    }

}
