/*
 * Keeps a process-wide static cache of application and device details that CrashDump reads through
 * the static getters. populate fills the cache once from a Context, and every later call returns
 * at once, even with a different extra value. Until populate runs, each string is "na". Each
 * lookup step has its own fallback text, so a failure in one step leaves the others intact.
 */
package si.telvanor.a.a.crash;

import android.content.Context;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import java.util.HashSet;
import java.util.Locale;

import si.telvanor.bt.log.ALog;

public class Report {

    private static final String LOG_TAG = Report.class.getName();


    private static String versionName = "na";            // Android Project Version Name.
    private static String packageName = "na";            // Android Project Package Name.
    private static String deviceModel = "na";            // Android Device Model.
    private static String osVersion = "na";              // Android OS Version.
    private static String features = "na";               // Available Features.
    /**
     * Holds the names of the named system features gathered during populate.
     */
    private static HashSet<String> featureNames = new HashSet<>();

    /**
     * Set only at the end of populate, after all three lookup steps, whose failures are each
     * caught.
     */
    private static boolean populated = false;

    //==============================================================================================
    // Getters.
    //==============================================================================================
    public static String getVersionName() {
        return versionName;
    }

    public static String getPackageName() {
        return packageName;
    }

    public static String getDeviceModel() {
        return deviceModel;
    }

    public static String getOsVersion() {
        return osVersion;
    }

    public static String getFeatures() {
        return features;
    }

    //==============================================================================================
    public static void populate(Context aContext, String aExtra) {

        // Avoid repetition.
        if (populated) return;

        // Clear Old Data.
        featureNames.clear();

        // Fetch application info.
        PackageManager pm = aContext.getPackageManager();

        // Get Package Data.
        try {
            // Flags 0 request only the basic package info, which is enough for the version and
            // package name.
            final PackageInfo pkgInfo = pm.getPackageInfo(aContext.getPackageName(), 0);

            versionName = pkgInfo.versionName;
            packageName = pkgInfo.packageName;

            // Empty values get lowercase placeholders, while a failed lookup gets the uppercase
            // ones below, so the two cases can be told apart.
            if (TextUtils.isEmpty(versionName)) versionName = "ver";
            if(TextUtils.isEmpty(packageName)) packageName = "pkg";

        } catch (PackageManager.NameNotFoundException e) {
            ALog.warn(LOG_TAG, "Report.populate: Could not retrieve application info.", e);

            versionName = "VER";
            packageName = "PKG";
        }


        // Get OS Info.
        try {
            // Build fields are static constants, so no Context is needed here.
            deviceModel = android.os.Build.MODEL;
            osVersion = android.os.Build.VERSION.RELEASE;

            if (TextUtils.isEmpty(deviceModel)) {
                deviceModel = "Undefined Model";
            }
            if (TextUtils.isEmpty(osVersion)) {
                osVersion = "Undefined OS Ver";
            }

        } catch (Exception ex) {
            ALog.warn(LOG_TAG, "Report.populate: Could not retrieve OS info.", ex);

            deviceModel = "Unknown Model";
            osVersion = "Unknown OS Ver";
        }


        // Get Features.
        try {
            StringBuilder build = new StringBuilder(2048);

            Locale local = Locale.getDefault();
            String language = local.getLanguage();
            String country = local.getCountry();
            // For example, "locale: en_US, ".
            build.append(String.format(Locale.US, "locale: %s_%s, ", language, country));


            for (FeatureInfo feature : pm.getSystemAvailableFeatures()) {
                if (null != feature.name) {
                    build.append(feature.name);
                    featureNames.add(feature.name);

                } else {
                    // A feature without a name describes the OpenGL ES level, with the major
                    // version in the high 16 bits and the minor version in the low 16 bits, so
                    // 0x00030002 gives "3.2".
                    build.append("OpenGL: ").append(String.format(Locale.US, "%d.%d", feature.reqGlEsVersion >> 16, feature.reqGlEsVersion & 0xffff));
                }
                build.append(", ");
            }

            // Every entry ends with ", ", and the two trailing characters are cut off when the
            // result is built.
            if (!TextUtils.isEmpty(aExtra)) {
                build.append(String.format("Extra: %s, ", aExtra));
            }

            // Result.
            features = (build.length() > 2) ? build.substring(0, build.length() - 2) : "";
            if (TextUtils.isEmpty(features)) {
                features = "Undefined Featureset";
            }

        } catch (Exception ex) {
            ALog.warn(LOG_TAG, "Report.populate: Could not retrieve featureset.", ex);
            features = "Unknown featureset";
        }

        populated = true;
    }

    //==============================================================================================
    public static String describe() {

        // Builds a one-line summary from the cached values, showing "?!" for any empty value, for
        // example "Trace v0.1.0, Package: pkg v1.2, OS: x (SDK: n), HW: model, Debug:false".
        return new StringBuilder(128).append("Trace v").append(TextUtils.isEmpty("0.1.0") ? "?!" : "0.1.0")
                .append(", Package: ").append(TextUtils.isEmpty(packageName) ? "?!" : packageName).append(" v").append(TextUtils.isEmpty(versionName) ? "?!" : versionName)
                .append(", OS: ").append(TextUtils.isEmpty(osVersion) ? "?!" : osVersion).append(String.format(Locale.US, " (SDK: %d)", Build.VERSION.SDK_INT))
                .append(", HW: ").append(TextUtils.isEmpty(deviceModel) ? "?!" : deviceModel).append(", Debug:").append(false)
                .toString();
    }

}
