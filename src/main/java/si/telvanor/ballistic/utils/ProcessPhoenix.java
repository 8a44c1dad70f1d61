package si.telvanor.ballistic.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import si.telvanor.bt.log.ALog;

/**
 * Provides the ability for applications to trigger a cold reboot of itself. It does this by
 * triggering the death of the process and scheduling a new main launcher
 * {@link android.content.Intent} to start the application again.
 */
public final class ProcessPhoenix extends Activity {

    private static final String TAG = ProcessPhoenix.class.getName();

    private static final String KEY_RESTART_INTENT = "phoenix_restart_intent";

    /**
     * Call to restart the application process using the
     * {@linkplain Intent#CATEGORY_DEFAULT default} activity as an intent.
     * <p>
     * Behavior of the current process after invoking this method is undefined.
     */
    public static void restart(Context context) {
        restartWith(context,createRestartIntent(context));
    }

    /**
     * Call to restart the application process using the specified intent.
     * <p>
     * Behavior of the current process after invoking this method is undefined.
     */
    public static void restartWith(Context context, Intent nextIntent) {
        // ProcessPhoenix itself is started as the relay activity and carries nextIntent as an
        // extra. FLAG_ACTIVITY_NEW_TASK is needed because the context may not be an Activity.
        Intent intent = new Intent(context, ProcessPhoenix.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(KEY_RESTART_INTENT, nextIntent);
        context.startActivity(intent);

        if (context instanceof Activity) {
            ((Activity) context).finish();
        }

        // Ends this process as soon as the relay is scheduled, so nothing after this call runs.
        Runtime.getRuntime().exit(0);
    }

    /**
     * Returns null if the context, its package manager or its launch intent is missing, and logs
     * which one. restart passes that null on unchanged.
     */
    private static Intent createRestartIntent(Context context) {
        Intent startIntent = null;
        if (context == null) {
            ALog.verbose(TAG,"DisplaySettings.doRestart: Context is NULL. Cannot restart app." );
        } else {
            PackageManager packageManager = context.getPackageManager();
            if (packageManager == null) {
                ALog.warn(TAG,"DisplaySettings.doRestart: Could not obtain Package Manager. Aborting." );
            } else {
                startIntent = packageManager.getLaunchIntentForPackage(context.getPackageName());
                if (startIntent== null) {
                    ALog.warn(TAG,"DisplaySettings.doRestart: Could not obtain start Intent. Aborting." );
                } else {
                    int flags;
                    // CLEAR_TASK exists only from HONEYCOMB on. On older releases only NEW_TASK is
                    // set, so earlier activities can remain in the task.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
                    } else {
                        flags = Intent.FLAG_ACTIVITY_NEW_TASK;
                    }
                    startIntent.addFlags(flags);
                    startIntent.addCategory(Intent.CATEGORY_DEFAULT);
                }
            }
        }
        return startIntent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // Relays the intent given to restartWith, then finishes and exits this process as well.
        startActivity((Intent) intent.getParcelableExtra(KEY_RESTART_INTENT));
        finish();
        Runtime.getRuntime().exit(0);
    }
}
