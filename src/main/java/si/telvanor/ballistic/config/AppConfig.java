/*
 * Wraps one AppState and drives its lifecycle. load hands it the Context, tries the local config
 * file, and falls back to the bundled asset. persist writes the state back, and menu mode reads
 * and writes pass straight through. The AppState is created in the constructor and set to null by
 * cleanup, so cleanup must be the last call on this object.
 */
package si.telvanor.ballistic.config;

import android.content.Context;
import android.text.TextUtils;

import si.telvanor.a.a.crash.Report;
import si.telvanor.util.FileSystem;
import si.telvanor.bt.log.ALog;

public class AppConfig {

    private final static String LOG_TAG = AppConfig.class.getName();

    private AppState appState;
    private Context  context;

    public AppConfig() {
        appState = new AppState();
    }

    public int getMenuMode() {
        return appState.getMenuMode();
    }

    public AppState getAppState() {
        return appState;
    }

    public void setMenuMode(final int menuMode) {
        appState.setMenuMode(menuMode);
    }

    public void persist() {
        ALog.verbose(LOG_TAG, "AppConfig.persist: %s", appState);
        appState.persist();
    }

    public void cleanup() {

        ALog.verbose(LOG_TAG, "AppConfig.cleanup: Cleaning up...");

        if (appState != null) {
            appState.cleanup();
            appState = null;
        } else ALog.warn(LOG_TAG, "AppConfig.cleanup: AppState is NULL.");

        context = null;
    }

    public void load(final Context context) {

        this.context = context;
        // The context must reach AppState before loading, because loadFromAssets aborts when its
        // context is null.
        appState.setContext(context);

        // Path built by FileSystem.buildPath from the current data directory and the segments
        // MILSys, config and config_sc.xml; AppState.load keeps it as the path persist later
        // writes to.
        final String configFileName = FileSystem.buildPath(FileSystem.PathType.FILE, FileSystem.getCurrDataDir(),
                                                           "MILSys", "config",
                                                           "config_sc.xml");

        ALog.verbose(LOG_TAG, "AppConfig.load: Attempting to load: '%s'...", configFileName);

        // Returns false when the file does not exist or parsing throws, which sends control to the
        // asset fallback below.
        final boolean success = appState.load(configFileName);

        if (success && appState.isLoaded()) {
            final String currAppVersion = Report.getVersionName();
            // cfgVersion is the root's cfg_ver attribute, or null when absent; isExpired is false
            // only when the app version is non-empty and equal to it, so a missing cfg_ver always
            // counts as outdated.
            final Object cfgVersion = appState.getVersion();

            // An unknown app version also counts as outdated
            final boolean isExpired = !(!TextUtils.isEmpty(currAppVersion) && currAppVersion.equals(cfgVersion));

            if (isExpired)
                ALog.warn(LOG_TAG, "AppConfig.load: App Config version %s is outdated. Updating to version %s...", cfgVersion, currAppVersion);

            else
                ALog.verbose(LOG_TAG, "AppConfig.load: App Config version: %s is current. No need to update.", currAppVersion);
        }

        else {

            ALog.verbose(LOG_TAG, "AppConfig.load: Failed to load local App Config. Loading default App Config from Assets.");

            // Reads config_sc.xml from the APK assets; failures are only logged inside, so
            // isLoaded is checked afterwards.
            appState.loadFromAssets();

            if (!appState.isLoaded())
                ALog.warn(LOG_TAG, "AppConfig.load: Failed to load default App Config from Assets!");
        }
    }
}
