/*
 * Application entry point that initialises the shared Core singleton with the application context
 * and applies the user's chosen display language, storing the system locale first. Static flags
 * and a calendar are held here for the whole app.
 */
package si.telvanor.ballistic;

import android.app.Application;
import android.content.res.Configuration;

import java.util.GregorianCalendar;
import java.util.Locale;

import si.telvanor.ballistic.core.Core;
import si.telvanor.ballistic.settings.DisplaySettings;
import si.telvanor.bt.log.ALog;
import si.telvanor.util.LocaleSwitcher;

public class BallisticApplication extends Application {

    private static final String TAG = BallisticApplication.class.getName();

    /**
     * Public mutable flags shared by the whole process.
     */
    public static boolean enabled = true;

    public static boolean trialExpired = false;

    public static boolean showSplashScreen = true;

    public static boolean timeLimited = true;

    /**
     * Fixed moment built once in the static initializer below.
     */
    public static GregorianCalendar expiryDate;

    static {
        expiryDate = new GregorianCalendar(2014, 5, 28,
                10, 45);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Core.getInstance().init(getApplicationContext());

        // Remembers the system locale and applies
        // the app's display language
        LocaleSwitcher.setCurrentLocale(Locale.getDefault());
        LocaleSwitcher.setAppLocale(DisplaySettings.getLanguageLocale(this));
        LocaleSwitcher.applyLocale(getApplicationContext());
        final Locale l = Locale.getDefault();
        ALog.verbose(TAG, "BallisticApplication.onCreate: Locale: %s", l);
    }



    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reapplies the chosen language to each new configuration.
        LocaleSwitcher.applyLocale(this, newConfig);
    }


    public boolean isLiteVersion() {
        ALog.verbose(TAG, "BallisticApplication.isLiteVersion: %s", getPackageName());
        // True when the lower-cased package name contains "lite".
        return getPackageName().toLowerCase().contains("lite");
    }

}
