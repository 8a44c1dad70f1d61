/*
 * Holds one crash record, built either from a live Throwable or by reading back a file that
 * writeCrashDump produced. In the Throwable case, package, version, device, OS and feature values
 * are taken from the static Report cache. The file holds an OS version line, a device model line,
 * a "HwFeatures: " line and then the stack trace text, and its name carries package and version
 * separated by dashes. writeCrashDump, readCrashDump and deleteCrashDump share fileName and
 * filePath: the name is generated when first needed, and the path is resolved under
 * ExceptionHandler.getDumpFolder() unless a file was read from an explicit path.
 */
package si.telvanor.a.a.crash;

import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Locale;

import si.telvanor.bt.log.ALog;
import si.telvanor.util.Diagnostics;
import si.telvanor.util.FileSystem;
import si.telvanor.util.Strings;

public class CrashDump {

    // Log identifier.
    private static final String LOG_TAG = CrashDump.class.getName();


    /**
     * Stays null until a read, write or delete sets it.
     */
    private String filePath;                // CrashDump File Path.
    private String packageName = null;      // Application Package Name.
    private String versionName = null;      // Application Version Name .
    private String deviceModel = null;      // Device Model.
    private String osVersion = null;        // OS Version.
    private String stackTrace = null;       // Stack Trace, as provided by Application.
    /**
     * Only the last path component, never a directory.
     */
    private String fileName = null;         // CrashDump filename.
    private String hwFeatures = null;       // hwFeatures.

    //==============================================================================================
    /**
     * Constructor used to reconstruct a CrashDump from File.
     *
     * @param aFileName Name of the file from which the CrashDump is to be reconstructed.
     */
    public CrashDump(String aFileName) {

        // Log what we are doing.
        ALog.verbose(LOG_TAG, "CrashDump.CrashDump: Reading crashdump from: '%s'", aFileName);

        // Read the CrashDump file.
        if (!readCrashDump(aFileName)) {
            // A failed read still yields an object; fields the read did not reach stay null, so
            // getters may return null.
            ALog.warn(LOG_TAG, "CrashDump.CrashDump: Failed to read crashdump from: '%s'", aFileName);
        }
    }

    //==============================================================================================
    public CrashDump(Throwable aException) {

        // Extract the CrashDump..
        packageName = Report.getPackageName();
        versionName = Report.getVersionName();
        deviceModel = Report.getDeviceModel();
        hwFeatures = Report.getFeatures();
        osVersion = Report.getOsVersion();
        // Uses generateStackDump, which falls back to plain Log stack traces if formatting fails.
        stackTrace = generateStackDump(aException);
        // The name is fixed here, so its timestamp reflects construction time, not the later
        // write.
        fileName = generateFileName();
    }

    //==============================================================================================
    // Getters.
    //==============================================================================================
    public String getPackageName() {
        return packageName;
    }

    public String getVersionName() {
        return versionName;
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public String getStackTrace() {
        return stackTrace;
    }

    public String getHwFeatures() {
        return hwFeatures;
    }

    //==============================================================================================
    private boolean readCrashDump(String aFileName) {

        File file = new File(aFileName);
        // Existence is only logged; the FileReader open below is what decides failure.
        if (file.exists()) {
            ALog.verbose(LOG_TAG, "CrashDump.readCrashDump: Crash File '%s' exists.", aFileName);
        } else {
            ALog.warn(LOG_TAG, "CrashDump.readCrashDump: Crash File '%s' does NOT exist.", aFileName);
        }

        // The bare name is used for the package and version parse and for toString, while filePath
        // keeps the full path that was given.
        fileName = file.getName();

        BufferedReader reader;
        try {
            filePath = aFileName;
            reader = new BufferedReader(new FileReader(filePath));
        } catch (FileNotFoundException ex) {
            ALog.error(LOG_TAG, "CrashDump.readCrashDump: Could not access crashdump file.", ex);
            return false;
        }

        // Crash Filename is in format: "[Package]-[Version]-[Timestamp].crashdump".
        try {
            // For example, "pkg-1.2-TS.crashdump" splits into three parts, giving package "pkg"
            // and version "1.2".
            String[] split = fileName.split("-");
            if (3 == split.length) {
                packageName = split[0];
                versionName = split[1];
            } else if (2 == split.length) {
                // Otherwise, only version reported.
                packageName = Report.getPackageName();
                // For example, "1.2-TS.crashdump" gives version "1.2", and the package comes from
                // the current Report values.
                versionName = split[0];
            } else {
                packageName = Report.getPackageName();
                // Any other count, such as a name without dashes or a package or version that
                // itself contains a dash, ends up here.
                versionName = "Unknown";
            }

            ALog.verbose(LOG_TAG, "CrashDump.readCrashDump: CrashDump in file '%s' belongs to version %s", filePath, versionName);

        } catch (Exception ex) {
            ALog.warn(LOG_TAG, "CrashDump.readCrashDump: Failed to extract App Version from Crashdump filename.", ex);
            versionName = "bad";
        }

        StringBuilder build = new StringBuilder();
        try {
            // Constant.
            final String nl = System.getProperty("line.separator");

            String line;

            // Read the two device info lines from File.
            osVersion = reader.readLine();
            // The first two lines are taken by position; a file with fewer lines leaves the value
            // null.
            deviceModel = reader.readLine();

            line = reader.readLine();

            // The third line is optional, so files without a features line are still read.
            if (null != line && line.startsWith("HwFeatures")) {
                // 12 is the length of the "HwFeatures: " prefix that writeCrashDump writes.
                hwFeatures = line.substring(12);
            } else if (null != line) {
                // When there is no features line, this line is already the first line of the stack
                // trace.
                build.append(line).append(nl);
            }

            // Read Stack Trace.
            while (null != (line = reader.readLine())) {
                // Every line ends with the platform line separator, whatever separators the file
                // used.
                build.append(line).append(nl);
            }

            // Close File.
            reader.close();

        } catch (IOException ex) {
            ALog.error(LOG_TAG, "CrashDump.readCrashDump: Could not read CrashDump.", ex);
            return false;

        } finally {
            // Runs on both the success and the error path, after the explicit close above.
            FileSystem.closeStream(reader);
        }

        // An empty string when the file had no body lines.
        stackTrace = build.toString();

        return true;
    }

    //==============================================================================================
    public boolean writeCrashDump() {

        BufferedWriter writer = null;

        try {
            if (TextUtils.isEmpty(fileName)) {
                fileName = generateFileName();
            }

            // The path is recomputed on each write, so a dump read from another directory is
            // written into the dump folder.
            filePath = generateFilePath();
            ALog.verbose(LOG_TAG, "CrashDump.writeCrashDump: Writing CrashDump to: '%s'", filePath);

            writer = new BufferedWriter(new FileWriter(filePath));
            // Header values come from Report at write time, not from this object's fields.
            writer.write(Report.getOsVersion());
            writer.write("\n");
            writer.write(Report.getDeviceModel());
            writer.write("\n");
            writer.write("HwFeatures: ");
            writer.write(Report.getFeatures());
            writer.write("\n");
            // A null stackTrace makes write throw, which lands in the catch and returns false.
            writer.write(stackTrace);

            writer.flush();

            return true;

        } catch (Exception ex) {
            ALog.error(LOG_TAG, "CrashDump.writeCrashDump: Could not generate CrashDump File.", ex);
            return false;

        } finally {
            FileSystem.closeStream(writer);
        }
    }

    //==============================================================================================
    private String generateFileName() {
        // Produces the "[package]-[version]-[timestamp].crashdump" name that readCrashDump splits
        // on dashes.
        return String.format("%s-%s-%s%s", Report.getPackageName(), Report.getVersionName(), Strings.getFileTimestamp(), ".crashdump");
    }

    //==============================================================================================
    private String generateFilePath() {
        return FileSystem.buildPath(FileSystem.PathType.FILE, ExceptionHandler.getDumpFolder(), fileName);
    }

    //==============================================================================================
    public static String generateStackDump(Throwable aException) {

        // Local objects.
        StringBuilder builder = new StringBuilder(3072);
        try {
            return Diagnostics.describeThrowable(aException);
        } catch (Exception ex) {
            // The fallback text holds the failure's own trace after "Internal: " and then the
            // original throwable's trace after "External: ".
            ALog.warn(LOG_TAG, "CrashDump.generateStackDumpStr: Failed to generate StackDump.", ex);

            // Fallback : Attempt to extract stack dump the traditional way.
            return builder.append("Internal: ").append(Log.getStackTraceString(ex))
                    .append("External: ").append(Log.getStackTraceString(aException))
                    .toString();
        }
    }

    //==============================================================================================
    public void deleteCrashDump() {

        // Without a name no path can be rebuilt, so nothing is deleted.
        if (TextUtils.isEmpty(fileName)) {
            ALog.warn(LOG_TAG, "CrashDump.deleteCrashDum: Cannot remove CrashDump file.");
            return;
        }

        if (TextUtils.isEmpty(filePath)) {
            ALog.warn(LOG_TAG, "CrashDump.deleteCrashDump: CrashDump path was not defined. Attempting to regenerate...");
            // Reconstructs the path in the dump folder from fileName.
            filePath = generateFilePath();
        }

        // Delete the File.
        File file = new File(filePath);
        if (!file.exists()) {
            ALog.warn(LOG_TAG, "CrashDump.deleteCrashDump: File '%s' does not exist.", filePath);
        } else {
            if (!file.delete()) {
                ALog.warn(LOG_TAG, "CrashDump.deleteCrashDump: Failed to remove CrashDump file: '%s'", filePath);
            }
        }
    }


    //==============================================================================================
    @Override
    public String toString() {
        return String.format(Locale.US, "CrashDump: File: %s", fileName);
    }
    
}
