package si.telvanor.a.a.crash;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import si.telvanor.bt.log.ALog;
import si.telvanor.util.FileSystem;
import si.telvanor.util.HttpClient;

/**
 * This class registers a handler for uncaught exceptions and submits persisted crash dumps to the report URL. <br/>
 * <br/>
 * You should call register once per Application and pass along a destination folder for you crash dumps. If there is
 * already an {@link Thread.UncaughtExceptionHandler} registered, it is handed over to the own
 * {@link Thread.UncaughtExceptionHandler}
 */
public class ExceptionHandler {

    /**
     * Class log identifier
     */
    private static final String TAG = ExceptionHandler.class.getName();

    /**
     * The Report URL in which the client is going to send it directly
     */
    private static String REPORT_URL = "http://crashreports.example/collect.aspx";

    /**
     * The internal folder in which all CrashDumps are stored (if they cannot be posted)
     */
    private static String dumpFolder = null;

    /**
     * The flag to indicate that persisting is not enabled.
     */
    private static boolean noPersist = true;

    /**
     * This flag indicates the device is using the ART runtime.
     */
    private static boolean isArtRuntime = false;

    /**
     * Retrieve the URL in which crash reports are sent to. <br/>
     *
     * @return The string representation of a URL to receive crash reports.
     */
    public static String getReportUrl() {
        return REPORT_URL;
    }

    /**
     * The name of the dump folder. The folder in which crash dumps are stored in case they cannot be
     * transmitted at first try
     */
    public static String getDumpFolder() {
        return dumpFolder;
    }

    /**
     * Registering this exception handler will save the current default exception handler, deploy our own exception
     * handler, and scans for previous crash dumps in the dump folder which are not yet transmitted.
     *
     * @param context    The context from which to get the properties from
     * @param dumpFolder The folder in which crash dumps are stored in case they cannot be transmitted at first try
     *
     * @return <b>true</b>, if previous crash dumps were found in the crash dump folder; otherwise <b>false</b>.
     */
    public static boolean register(Context context, String dumpFolder) {
        return register(context, dumpFolder, null);
    }

    /**
     * Registering this exception handler will save the current default exception handler, deploy our own exception
     * handler, and scans for previous crash dumps in the dump folder which are not yet transmitted.
     *
     * @param context    The context from which to get the properties from
     * @param dumpFolder The folder in which crash dumps are stored in case they cannot be transmitted at first try
     * @param version    The version of the package in which the exception reporter is registered for.
     *
     * @return <b>true</b>, if previous crash dumps were found in the crash dump folder; otherwise <b>false</b>.
     */
    public static boolean register (Context context, String dumpFolder, String version) {
        ALog.info(TAG, "ExceptionHandler.register: Registering default exception handler...");
        try {
            // A failure here is only logged, so the handler is still installed even when the
            // device properties could not be read.
            Report.populate(context, version);
        } catch (Exception e) {
            ALog.warn(TAG, "ExceptionHandler.register: Failed to retrieve local device properties.", e);
        }
        // Stored before prepareCrashDumpFolder(), which reads this static field rather than the
        // parameter.
        ExceptionHandler.dumpFolder = dumpFolder;
        // Read later by submitCrashDump(); it must be set before any crash can reach the handler.
        isArtRuntime = detectArtRuntime();

        ALog.info(TAG, "ExceptionHandler.register: %s", Report.describe());
        ALog.info(TAG, "ExceptionHandler.register: Features: %s", Report.getFeatures());
        ALog.verbose(TAG, "ExceptionHandler.register: Dump Folder: %s", dumpFolder);
        ALog.verbose(TAG, "ExceptionHandler.register: Report URL:  %s", REPORT_URL);

        // This must run before the scan below and before the submit thread starts, because it
        // decides noPersist and both of them read it.
        prepareCrashDumpFolder();
        // Installed after the folder is prepared, so a crash from here on sees the final noPersist
        // state.
        registerHandler();

        // The result is true only when at least one persisted dump was found. A null or empty
        // folder, or noPersist, gives false.
        boolean handled = true;
        String[] stackTraces = null;
        if (!TextUtils.isEmpty(dumpFolder)) {
            // With noPersist set, stackTraces stays null. The thread below is still started, but
            // it stops at its own noPersist check.
            if (!noPersist) { stackTraces = searchForCrashDumps(dumpFolder); }
            handled = (stackTraces != null && stackTraces.length > 0);

            // The upload runs on a background thread, so register returns without waiting for
            // network I/O.
            new CrashDumpSubmitThread(stackTraces).start();
        } else {
            handled = false;
        }
        return handled;
    }


    /**
     * A java.vm.version starting with "2" counts as ART, so "2.1.0" gives true and "1.6.0" gives
     * false. A missing property gives false.
     */
    private static boolean detectArtRuntime() {
        final String vmVersion = System.getProperty("java.vm.version");
        return vmVersion != null && vmVersion.startsWith("2");
    }

    /**
     * Chains the previous default handler, which may be null. The instanceof check keeps a second
     * register call from wrapping our own handler again.
     */
    private static void registerHandler() {
        Thread.UncaughtExceptionHandler currentHandler = Thread.getDefaultUncaughtExceptionHandler();
        if (currentHandler != null) {
            ALog.verbose(TAG, "ExceptionHandler.registerHandler: Current handler: %s",
                         currentHandler.getClass().getName());
        }
        if (!(currentHandler instanceof DefaultExceptionHandler)) {
            Thread.UncaughtExceptionHandler myHandler = new DefaultExceptionHandler(currentHandler);
            Thread.setDefaultUncaughtExceptionHandler(myHandler);
        } else {
            ALog.verbose(TAG, "ExceptionHandler.registerHandler: Already registered for exceptions.");
        }
    }

    /**
     * Ensure the crash dump folder is prepared and ready for use.
     */
    private static void prepareCrashDumpFolder() {
        // Only null is checked here. An empty name goes on to FileSystem.prepareFolder. noPersist
        // becomes false only when the folder is both created and writable.
        if (dumpFolder == null) {
            ALog.warn(TAG, "ExceptionHandler.prepareCrashDumpFolder: CrashDump folder " +
                    "is null. Crashdumps will not be persisted.");
            noPersist = true;
        } else {
            File folder = new File(dumpFolder);
            if (!FileSystem.prepareFolder(folder)) {
                ALog.warn(TAG, "ExceptionHandler.register: Cannot create crashdump folder! " +
                        "Crashdumps will not be persisted.");
                noPersist = true;
            } else if (!folder.canWrite()) {
                ALog.warn(TAG, "ExceptionHandler.register: Folder cannot be written to! " +
                        "Crashdumps will not be persisted.");
                noPersist = true;
            } else {
                ALog.verbose(TAG, "ExceptionHandler.prepareCrashDumpFolder: CrashDump folder ready.");
                noPersist = false;
            }
        }
    }

    /**
     * This method searches in the dump folder for crash dump files and returns in case there are any
     *
     * @param dumpFolder The name of the dump folder. The folder is created if it does not exist
     *
     * @return null if the dump folder is not available, the {@link String array} of file names of the previous crash
     * dumps has been found otherwise
     */
    private static String[] searchForCrashDumps(String dumpFolder) {
        // Returns null when the folder cannot be prepared or the search throws. Otherwise it
        // returns a possibly empty array of full paths to the .crashdump files.
        String[] stackTraces = null;
        ALog.verbose(TAG, "ExceptionHandler.searchForCrashDumps: Looking for CrashDumps in: %s", dumpFolder);
        try {
            File folder = new File(dumpFolder + File.separator);
            if (!FileSystem.prepareFolder(folder)) {
                ALog.info(TAG, "ExceptionHandler.searchForCrashDumps: Failed to create crashdump folder.");
            } else {
                // File.list returns null on an I/O error. The exception that follows at
                // files.length is caught below, and null is returned.
                String[] files = folder.list(new FilenameFilter() {
                    public boolean accept(File dir, String name) {
                        return name.endsWith(".crashdump");
                    }
                });




                // Each bare name is replaced in place by a full path, because CrashDump is
                // constructed from this string.
                for (int i = 0; i < files.length; i++) {
                    files[i] = FileSystem.buildPath(FileSystem.PathType.FILE, dumpFolder, files[i]);
                }
                stackTraces = files;
            }
        } catch (Exception e) {
            ALog.warn(TAG, "ExceptionHandler.searchForCrashDumps: Failed to search for CrashDumps.", e);
        }
        return stackTraces;
    }

    /**
     * This is the actual posting method. <br/>
     *
     * @param stackTraces the file names of the saved stack traces.
     */
    public static void submitCrashDumps(String[] stackTraces) {
        // Null or empty input does nothing. If constructing a CrashDump throws, the loop ends and
        // the remaining files stay for a later register call.
        ALog.verbose(TAG, "ExceptionHandler.submitCrashDumps:");
        try {
            if (stackTraces != null && stackTraces.length > 0) {
                ALog.verbose(TAG, "ExceptionHandler.submitCrashDumps: Submitting %d stacktrace(s)",
                        stackTraces.length);
                for (String filename : stackTraces) {
                    submitCrashDump(new CrashDump(filename), false);
                }
            }
        } catch (Exception e) {
            ALog.error(TAG, "ExceptionHandler.submitCrashDumps:", e);
        }
    }

    /**
     * This overload passes true, which only turns on the ART warning below.
     */
    public static void submitCrashDump(CrashDump crashDump) {
        submitCrashDump(crashDump, true);
    }
    /**
     * Submits a single crash dump to the report URL and deletes it after a successful transfer.
     */
    public static void submitCrashDump(CrashDump crashDump, boolean shouldBeDeleted) {
        // A null dump is replaced by a synthetic report, so that the failure itself still reaches
        // the server.
        if (crashDump == null) {
            // Generate a dummy exception in which we can share the tracelog afterwards.
            ALog.warn(TAG, "ExceptionHandler.submitCrashDump: Null CrashDump detected. Generating emergency report...");
            Exception e = new Exception("ExceptionHandler.submitCrashDump got called with empty CrashDump filename " +
                    "while submitting a previously persisted CrashDump file.");
            crashDump = new CrashDump(e);
        }
        if (shouldBeDeleted && isArtRuntime) {
            ALog.warn(TAG, "ExceptionHandler.submitCrashDump: Cannot submit crash on ART during runtime shutdown. " +
                    "Postponing upload.");
        }
        ALog.verbose(TAG, "ExceptionHandler.submitCrashDump: Submitting %s", crashDump);
        boolean reportSubmitted = false;
        // Exception and InternalError are caught. Any other Error propagates to the caller.
        try {
            reportSubmitted = postCrashDump(crashDump);
        } catch (Exception e) {
            ALog.verbose(TAG, "ExceptionHandler.submitCrashDump: Failed to submit crashlog.", e);
            reportSubmitted = false;
        } catch (InternalError e) {
            ALog.verbose(TAG, "ExceptionHandler.submitCrashDump: InternalError - Failed to submit crashlog.", e);
            reportSubmitted = false;
        }
        // On failure the dump file is kept, so the next register call finds it again.
        if (!reportSubmitted) {
            ALog.verbose(TAG, "ExceptionHandler.submitCrashDump: CrashDump transfer failed for: '%s'. Will retry later.", crashDump);
        } else {
            ALog.verbose(TAG, "ExceptionHandler.submitCrashDump: Removing successfully transferred CrashDump: '%s'", crashDump);
            crashDump.deleteCrashDump();
        }
    }

    /**
     * This method actually posts the data to the Report URL.
     *
     * @param crashDump The severe crash data.
     *
     * @return True, if posting was completed.
     */
    private static boolean postCrashDump(CrashDump crashDump) {
        // Tools and features of the currently installed version.
        List<NameValuePair> crashReport = new ArrayList<NameValuePair>();

        String packageName = crashDump.getPackageName();
        // Null and empty package names are both sent as "unknown". The other fields are sent as
        // returned.
        if (TextUtils.isEmpty(packageName)) {
            packageName = "unknown";
        }
        crashReport.add(new BasicNameValuePair("package_name", packageName));
        crashReport.add(new BasicNameValuePair("package_version", crashDump.getVersionName()));
        crashReport.add(new BasicNameValuePair("phone_model", crashDump.getDeviceModel()));
        crashReport.add(new BasicNameValuePair("android_version", crashDump.getOsVersion()));
        crashReport.add(new BasicNameValuePair("hw_features", crashDump.getHwFeatures()));
        crashReport.add(new BasicNameValuePair("stacktrace", crashDump.getStackTrace()));
        crashReport.add(new BasicNameValuePair("eot", "1"));

        // Success means only that HttpClient reported no error. Exceptions from the call are left
        // to submitCrashDump.
        return !new HttpClient().makeHttpCall(getReportUrl(), crashReport).hasError();
    }

    /**
     * This class does the actual posting to the server in a background thread. <br/>
     * <br/>
     * The saved stack traces are transmitted one by one. If there was a successful POST the saved stack trace is
     * deleted.
     */
    private static final class CrashDumpSubmitThread extends Thread {

        private final String[] dumps;

        private CrashDumpSubmitThread(String[] dumps) {
            this.dumps = dumps;
        }

        /**
         * this is the method executed in the Thread class by calling {@link Thread#start()}
         */
        @Override
        public void run() {
            // noPersist is read when the thread runs, not when it is constructed.
            if (noPersist) {
                ALog.warn(TAG, "ExceptionHandler.CrashDumpSubmitThread.run: NoPersist state detected. Aborting submit.");
            } else {
                submitCrashDumps(dumps);
            }
        }
    }
}
