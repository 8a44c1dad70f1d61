package si.telvanor.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.IBinder;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Locale;

import si.telvanor.bt.log.ALog;

/**
 * Holds process-wide locale state in static fields. All members are static, and nothing here
 * synchronizes access to them.
 */
public class LocaleSwitcher {

    /**
     * A null value means no app-specific locale is set, so both applyLocale overloads do nothing.
     */
    private static Locale appLocale;   // appLocale can be null
    /**
     * The currentLocale parameter of switchLocale shadows this field, so that method never reads
     * or writes it.
     */
    private static Locale currentLocale;

    private static final String logTag = LocaleSwitcher.class.getName();

    /**
     * Stores the current locale.
     * @param currentLocale Locale
     */
    public static void setCurrentLocale(Locale currentLocale) {
        LocaleSwitcher.currentLocale = currentLocale;
    }

    public static Locale getCurrentLocale() {
        return currentLocale;
    }

    /**
     * Parse a given locale string in the format language[-country] into a Locale instance.
     * @param localeString locale string
     * @return Locale instance
     */
    public static Locale parseLocale(String localeString) {
        // "en-us" gives language "en" and country "US". "sl" gives country "". Only the first two
        // parts are used. A null string throws NullPointerException.
        String[] localeParts = localeString.split("-");
        String language = localeParts[0];
        // Upper-casing uses Locale.US so the result does not depend on the default locale, which
        // setAppLocale changes.
        String country = localeParts.length > 1 ? localeParts[1].toUpperCase(Locale.US) : "";
        return new Locale(language, country);
    }


    /**
     * Passing null clears the app locale but leaves the JVM default locale as it was.
     */
    public static void setAppLocale(Locale locale) {
        appLocale = locale;
        if( appLocale != null ) {
            // This changes the process default, so String.format and other calls without an
            // explicit locale follow it from now on.
            Locale.setDefault(appLocale);
        }
    }

    public static Locale getAppLocale() {
        return appLocale;
    }

    /**
     * Applies the application-specific locale to a copy of the given configuration and updates
     * the application's resources (or does nothing if the application-specific locale is not
     * configured).
     */
    public static void applyLocale(Application application, Configuration newConfig) {
        if( appLocale != null ) {
            // The locale is set on a copy, so the configuration passed in keeps its own locale.
            Configuration conf = new Configuration(newConfig);
            conf.locale = appLocale;
            Resources resources = application.getBaseContext().getResources();
            resources.updateConfiguration(conf, resources.getDisplayMetrics());
        }
    }

    /**
     * Applies the application-specific locale (or does nothing if the application-specific
     * locale is not configured).
     * @param context activity or application context
     */
    public static void applyLocale(Context context) {
        if( appLocale != null ) {
            Resources resources = context.getResources();
            Configuration conf = resources.getConfiguration();
            // The locale is set on a copy rather than on the object returned by getConfiguration.
            conf = new Configuration(conf);
            conf.locale = appLocale;
            resources.updateConfiguration(conf, resources.getDisplayMetrics());
        }
    }

    /**
     * If the given locale differs from the application locale, it becomes the application locale
     * and is applied to the application context. If it differs from localeFromPreferences, the
     * given activity is recreated.
     * @return whether the given activity has been recreated
     */
    public static boolean switchLocale(Activity activity, Locale localeFromPreferences, Locale currentLocale) {
        // The app locale is applied to the application context before any recreate, so a recreated
        // activity picks up the new resources. A null currentLocale throws NullPointerException. A
        // null appLocale counts as different.
        boolean recreated = false;

        if( !currentLocale.equals(appLocale) ) {
            Context appContext = activity.getApplicationContext();
            setAppLocale(currentLocale);
            applyLocale(appContext);
        }

        // Recreation depends only on the preference locale versus the given one, not on whether
        // the app locale changed.
        if( !localeFromPreferences.equals(currentLocale) ) {
            recreated = recreate(activity);
        }

        return recreated;
    }

    /**
     * Recreates a given activity.
     * @param activity activity to recreate
     * @return whether activity has been recreated
     */
    public static boolean recreate(Activity activity) {
        boolean recreated = false;

        // Child activities are never recreated here. The method returns false for them.
        if (activity.getParent() != null) {
            // Only a top level activity can be recreated.
            ALog.info(logTag, "LocaleSwitcher.recreate: Recreate can only be called on a top level activity.");
        } else {
            ALog.verbose(logTag, "LocaleSwitcher.recreate: Recreating %s...", activity);
            // SDK_INT > 10 means API 11 or later.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
                // Activity.recreate() is only available in 11/Honeycomb and later.
                recreateApi11(activity);
                recreated = true;
            } else {
                // Use reflection to schedule the relaunch on the platform thread.
                try {
                    // InvocationTargetException is caught before Exception so the exception from
                    // the invoked method is logged, not its wrapper.
                    recreatePreV11(activity);   // may throw exception
                    recreated = true;
                } catch (InvocationTargetException e) {
                    // Log the exception thrown by the invoked method.
                    ALog.warn(logTag, "LocaleSwitcher.recreate: Failed to recreate activity.", e.getTargetException());
                } catch (Exception e) {
                    ALog.warn(logTag, "LocaleSwitcher.recreate: Failed to recreate activity.", e);
                }
            }
        }

        return recreated;
    }

    @TargetApi(11)
    private static void recreateApi11(Activity activity) {
        activity.recreate();
    }

    /**
     * A missing field or relaunch method ends this method with a warning and an
     * IllegalStateException.
     * IllegalAccessException and InvocationTargetException propagate to recreate.
     */
    private static void recreatePreV11(Activity activity) throws IllegalAccessException, InvocationTargetException {
        // Get the token and pass it to the platform to schedule the re-creation.
        Field mToken = findField(Activity.class, "mToken");
        if( mToken == null ) {
            ALog.warn(logTag, "LocaleSwitcher.recreatePreV11: Failed to locate mToken. Aborting.");
            throw new IllegalStateException("LocaleSwitcher.recreatePreV11: mToken not found.");
        }

        // IBinder mToken
        IBinder token = (IBinder) mToken.get(activity);

        Field mMainThread = findField(Activity.class, "mMainThread");
        if( mMainThread == null ) {
            ALog.warn(logTag, "LocaleSwitcher.recreatePreV11: Failed to locate mMainThread. Aborting.");
            throw new IllegalStateException("LocaleSwitcher.recreatePreV11: mMainThread not found.");
        }

        Object mainThread = mMainThread.get(activity);
        // The field is looked up on the runtime class of mainThread, since its declared type is
        // not public API.
        Field mAppThread = findField(mainThread.getClass(), "mAppThread");
        if( mAppThread == null ) {
            ALog.warn(logTag, "LocaleSwitcher.recreatePreV11: Failed to locate mAppThread. Aborting.");
            throw new IllegalStateException("LocaleSwitcher.recreatePreV11: mAppThread not found.");
        }

        Object appThread = mAppThread.get(mainThread);
        Method method;
        try {
            // scheduleRelaunchActivity(IBinder, List, List, int, boolean, Configuration)
            method = appThread.getClass().getMethod("scheduleRelaunchActivity", IBinder.class, List.class, List.class, int.class, boolean.class, Configuration.class);
            // The arguments are the activity token, two null lists, 0, false and a null
            // configuration.
            method.invoke(appThread, token, null, null, 0, false, null);
            return;
        } catch (NoSuchMethodException e) {
            ALog.info(logTag, "LocaleSwitcher.recreatePreV11: Could not find with Configuration parameter...");
        }
        try {
            // scheduleRelaunchActivity(IBinder, List, List, int, boolean)
            method = appThread.getClass().getMethod("scheduleRelaunchActivity", IBinder.class, List.class, List.class, int.class, boolean.class);
            method.invoke(appThread, token, null, null, 0, false);
        } catch (NoSuchMethodException e) {
            ALog.info(logTag, "LocaleSwitcher.recreatePreV11: Could not find without Configuration parameter...");
            throw new IllegalStateException("LocaleSwitcher.recreatePreV11: scheduleRelaunchActivity not found.");
        }
    }

    /**
     * Tries each name in order. For each, it checks a declared field of this class (any
     * visibility), then a public field including inherited ones. It returns the first match made
     * accessible, or null. Every miss logs a warning.
     */
    private static Field findField(Class<?> type, String... names) {
        for (final String name : names) {
            try {
                final Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
                String message = String.format("LocaleSwitcher.scanField: Failed to locate declared field '%s'.", name);
                ALog.warn(logTag, message, e);
            }

            // Fall back to public fields, including inherited ones.
            try {
                // getField also finds public fields of superclasses, which getDeclaredField does
                // not.
                final Field field = type.getField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
                String message = String.format("LocaleSwitcher.scanField: Failed to locate field '%s'.", name);
                ALog.warn(logTag, message, e);
            }
        }
        return null;
    }

}
