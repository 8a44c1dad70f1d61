/*
 * Sleeps the current thread for the given number of milliseconds and logs any failure instead of
 * throwing it.
 */
package si.telvanor.util;

import si.telvanor.bt.log.ALog;

public class OsTools {

    private static final String logTag = OsTools.class.getName();

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch( InterruptedException ia ) {
            ALog.info(logTag, "OsTools.sleep: Interrupted!");
            // Catching the interruption clears the thread's interrupt flag; setting it again lets
            // callers still notice it.
            Thread.currentThread().interrupt();
        } catch( Exception e ) {
            ALog.warn(logTag, "OsTools.sleep: Exception: %s", e);
        }
    }

}
