/*
 * Holds one process-wide Core that builds and owns the app's Bluetooth, serial, device,
 * configuration and ballistic-calculator objects. init(Context) keeps an Activity if one is
 * passed, switches to the application context, then builds each service in order inside its own
 * try block, so one failure is logged and the rest still start. ready turns true once that pass
 * ends. The getters return the fields as they stand, so a service may be null before init, after
 * cleanup, or when its constructor threw. cleanup(boolean) clears ready, saves and releases the
 * configuration, then tears down the device, serial and Bluetooth managers in the reverse of their
 * build order.
 */
package si.telvanor.ballistic.core;

import android.app.Activity;
import android.content.Context;

import si.telvanor.bluetooth.BtDeviceManager;
import si.telvanor.serial.SerialManager;
import si.telvanor.a.a.crash.Report;
import si.telvanor.ballistic.settings.LrfSettings;
import si.telvanor.ballistic.device.DeviceManager;
import si.telvanor.ballistic.config.AppConfig;
import si.telvanor.ballistic.calc.BallisticCalculator;
import si.telvanor.bt.log.ALog;
import si.telvanor.ballistic.sqllite.Ammo;
import si.telvanor.ballistic.sqllite.Atmosphere;
import si.telvanor.ballistic.sqllite.Weapon;

/**
 * Used to get access to Core services and objects.
 */
public class Core {

    /** Class tag. */
    private static final String LOG_TAG = Core.class.getName();


    /** Singleton instance. */
    private static Core INSTANCE = new Core();


    /**
     * Singleton getter.
     * @return  Core object.
     */
    public static Core getInstance() {
        // A rebuilt Core starts with ready false and every service null, so init must run again
        // before the getters return anything.
        if (INSTANCE == null) {
            ALog.error(LOG_TAG, "Core.getInstance: Core Instance lost. Recreating.");
            INSTANCE = new Core();
        }
        return INSTANCE;
    }


    /**
     * @return True, if core is ready for use. False, otherwise.
     */
    public boolean isReady() {
        // Set only at the end of init and cleared at the start of cleanup; it doesn't tell whether
        // each service started.
        return ready;
    }

    private boolean ready;

    /** @return Current Context. Valid only after init(). */
    public Context getContext() {
        return context;
    }

    /** @return Serial port manager. Valid only after init(). */
    public SerialManager getSerialManager() {
        return serialManager;
    }

    /** @return Device manager. Valid only after init(). */
    public DeviceManager getDeviceManager() {
        return deviceManager;
    }

    /** @return Bluetooth manager. Valid only after init(). */
    public BtDeviceManager getBluetoothManager() {
        return bluetoothManager;
    }

    /** @return Application configuration. Valid only after init(). */
    public AppConfig getAppConfig() {
        return appConfig;
    }

    /** @return Ballistic calculator, if initialized. Otherwise null. */
    public BallisticCalculator getBallisticCalculator() {
        return ballisticCalculator;
    }

    /**
     * init replaces this value whenever it receives an Activity, and neither init nor cleanup
     * clears it.
     */
    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public Activity getActivity() {
        return this.activity;
    }

    private Core() {
        ALog.info(LOG_TAG, "Core.Core: Constructing core.");
        ready = false;
    }

    private Context context;
    private Activity activity;

    private SerialManager serialManager;

    private DeviceManager deviceManager;

    /** Bluetooth manager. */
    private BtDeviceManager bluetoothManager;

    /** Application configuration. */
    private AppConfig appConfig;

    /** Ballistic calculator. */
    private BallisticCalculator ballisticCalculator;

    /**
     * Initialize core instance.
     * @param ctx   Context in which to initialize Core.
     */
    public void init(Context ctx) {
        // Synchronizing on this serializes concurrent init calls only; the getters and cleanup
        // take no lock, so they may see fields while they are being built.
        synchronized (this) {
            initializing = true;
            ALog.info(LOG_TAG, "Core.init: Initializing...");
            if (ctx != null && ctx instanceof Activity) {
                this.activity = (Activity)ctx;
            }
            // ctx must be non-null here, or this throws NullPointerException after initializing
            // was set. The application context is stored so the services don't hold on to one
            // Activity.
            this.context = ctx.getApplicationContext();
            initCore();
            ready = true;
            initializing = false;
        }
    }
    private boolean initializing;

    /**
     * Initialization of core objects.
     */
    private void initCore() {
        ALog.info(LOG_TAG, "Core.initCore: Initializing Core objects...");
        try {
            // Bluetooth is built first because the serial and device managers take it as an
            // argument; on failure it is set to null and they receive null.
            bluetoothManager = new BtDeviceManager();
            bluetoothManager.init(context);
        } catch (Exception e) {
            ALog.error(LOG_TAG, "Core.initCore: Failed to create BluetoothManager.", e, true);
            bluetoothManager = null;
        }
        try {
            serialManager = new SerialManager();
            // The USB driver is configured from the type LrfSettings returns before
            // serialManager.init runs.
            final String deviceType = LrfSettings.getType(context);
            DeviceManager.configureUsbDriver(context, serialManager, deviceType);
            serialManager.init(context, bluetoothManager);
        } catch (Exception e) {
            ALog.error(LOG_TAG, "Core.initCore: Failed to create SerialManager.", e, true);
        }
        try {
            deviceManager = new DeviceManager();
            // Receives this Core plus the serial and Bluetooth managers built above, either of
            // which may be null or only partly initialized.
            deviceManager.init(this, context, null, serialManager, bluetoothManager);
        } catch (Exception e) {
            ALog.error(LOG_TAG, "Core.initCore: Failed to create DeviceManager.", e, true);
        }
        try {
            Report.populate(context, null);
        } catch (Exception e) {
            ALog.error(LOG_TAG, "Core.initCore: Failed to populate EnvInfo.", e);
        }
        try {
            appConfig = new AppConfig();
            appConfig.load(context);
        } catch (Exception e) {
            ALog.error(LOG_TAG, "Core.initCore: Failed to create AppConfig.", e, true);
        }
        try {
            // The calculator starts from newly constructed Ammo, Weapon and Atmosphere instances.
            ballisticCalculator = new BallisticCalculator(new Ammo(), new Weapon(), new Atmosphere());
        } catch (Exception e) {
            ALog.error(LOG_TAG, "Core.initCore: Failed to create BallisticCalculator.", e, true);
        }
        ALog.debug(LOG_TAG, "Core.initCore: Done.");
    }


    /**
     * Cleanup core objects.
     * @param forever   Flag passed on to DeviceManager.destroy().
     */
    public void cleanup(boolean forever) {
        ALog.debug(LOG_TAG, "Core.cleanup: ");
        ready = false;
        try {
            // Persisting runs before the release below, so the exit time is written while
            // appConfig is still set.
            persistAppConfig();
            ALog.info(LOG_TAG, "Core.cleanup: Releasing AppConfig.");
            if (appConfig != null) {
                appConfig.cleanup();
                appConfig = null;
            } else {
                ALog.error(LOG_TAG, "Core.cleanup: AppConfig is already NULL. Unable to persist App state.");
            }
        } catch (Exception e) {
            ALog.error(LOG_TAG, "Core.cleanup: Failed to persist AppConfig.", e);
        }
        if (deviceManager != null) {
            // forever is passed through unchanged; the device manager is destroyed before the
            // serial and Bluetooth managers it was given.
            deviceManager.destroy(forever);
            deviceManager = null;
        }
        if (serialManager != null) {
            serialManager.cleanup();
            serialManager = null;
        }
        if (bluetoothManager != null) {
            bluetoothManager.cleanup();
            bluetoothManager = null;
        }
        ALog.debug(LOG_TAG, "Core.cleanup: done.");
    }

    /**
     * Persist App state.
     */
    private void persistAppConfig() {
        if (appConfig == null) {
            ALog.error(LOG_TAG, "Core.persistAppConfig: AppConfig is NULL. Unable to persist App state.");
        } else {
            ALog.info(LOG_TAG, "Core.persistAppConfig: Persisting AppConfig.");
            try {
                // The exit time is milliseconds since the Unix epoch. Failures here are only
                // logged, so cleanup goes on to release the managers.
                appConfig.getAppState().updateLastExitTime(System.currentTimeMillis(), false);
                appConfig.persist();
            } catch (Exception e) {
                ALog.error(LOG_TAG, "Core.persistAppConfig: Failed to persist AppConfig.", e);
            }
        }
    }
}
