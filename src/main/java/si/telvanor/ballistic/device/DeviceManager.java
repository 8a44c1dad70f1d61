/*
 * Coordinates the app's external hardware. It reads the laser rangefinder (LRF) and
 * environment-device settings, builds an LrfManager and an EnvManager on the shared SerialManager,
 * and connects to the configured devices during init. As a serial port listener, it queues an
 * alert for each newly added wired port in a static list whose head is the alert on screen. Cancel
 * pops the head and shows the next alert, Connect and Configure clear the list, and port open and
 * removal events purge entries. LRF status callbacks raise a rate-limited low-battery toast
 * through the UI handler. init must run before port events are acted on, and destroy(true) resets
 * the object so init can run again.
 */
package si.telvanor.ballistic.device;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceActivity;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Locale;

import si.telvanor.ballistic.core.Core;
import si.telvanor.ballistic.kestrel.DeviceListActivity;
import si.telvanor.ballistic.lite.R;
import si.telvanor.ballistic.settings.BallisticSettings;
import si.telvanor.ballistic.settings.KestrelSettings;
import si.telvanor.ballistic.settings.LrfSettings;
import si.telvanor.bluetooth.BtDeviceManager;
import si.telvanor.device.env.EnvDevice;
import si.telvanor.device.env.EnvListener;
import si.telvanor.device.env.EnvManager;
import si.telvanor.device.env.GeoPosition;
import si.telvanor.ble.protocol.weatherflow.BleProtocol;
import si.telvanor.lrf.device.LrfDataListener;
import si.telvanor.lrf.device.LrfDevice;
import si.telvanor.lrf.device.LrfManager;
import si.telvanor.lrf.device.LrfParams;
import si.telvanor.lrf.model.Measurement;
import si.telvanor.lrf.model.Options;
import si.telvanor.lrf.model.Raw;
import si.telvanor.lrf.model.Status;
import si.telvanor.lrf.parser.LrfProtocol;
import si.telvanor.bt.log.ALog;
import si.telvanor.serial.PortInfo;
import si.telvanor.serial.PortStateListener;
import si.telvanor.serial.PortType;
import si.telvanor.serial.SerialManager;

/**
 * One instance is the listener for all five interfaces, so dialog buttons, cancels, env, LRF and
 * port events all land on the same object and share its fields.
 */
public class DeviceManager implements DialogInterface.OnCancelListener, DialogInterface.OnClickListener, EnvListener,
        LrfDataListener, PortStateListener
{
	private static final String	TAG					 = DeviceManager.class.getName();
	private static char			DEGREE_SYMBOL		 = '°';

	private LrfManager			 lrfManager;
	private SerialManager		 serialManager;

	private EnvManager		 envManager;

	/**
	 * Time of the last low-battery toast in whole seconds since the epoch; it is 0 until the first
	 * toast.
	 */
	private int					lastBatteryWarningTime;
	/**
	 * Set at the end of a first init and cleared by destroy(true); it guards port events and a
	 * repeated init.
	 */
	private boolean				initialized;

	/**
	 * The LRF and env fields below are cached copies of stored settings, filled only by
	 * readSettings during init, so later setting changes take effect only on a fresh init.
	 */
	private boolean				lrfEnabled;
	private boolean				lrfAutoConnect;
	private String				lrfPortName;
	private String				lrfTypeKey;
	private int					lrfBaudRate;

	private boolean				envEnabled;
	private String				envKey;

	private Context				context;

	private Handler				handler;

	/**
	 * The alert whose dialog showAlertStack last put up; it is compared with the head of the stack
	 * so the same dialog is not shown twice.
	 */
	private SerialAlertInfo		currentAlert;
	/**
	 * The dialog now on screen, kept so onPortRemoved can dismiss it when its port disappears.
	 */
	private AlertDialog			currentDialog;
	private Core			uiProvider;
	private BtDeviceManager deviceListener;

	/**
	 * Static FIFO of pending port alerts shared by all instances: index 0 is the alert being shown
	 * and later ones wait their turn. It is null before init and after destroy(true).
	 */
	private static ArrayList<SerialAlertInfo>	alertStack;

	/**
	 * @return the lrfManager
	 */
	public LrfManager getLrfManager()
	{
		return lrfManager;
	}

	/**
	 * @return the envManager
	 */
	public EnvManager getEnvManager()
	{
		return envManager;
	}

	/**
	 * Initializes the Device Manager for first time use. <br/>
	 * It configures the:
	 * <ul>
	 * <li>Serial Manager</li>
	 * <li>LRF Manager</li>
	 * <li>LRF Protocol</li>
	 * </ul>
	 * It also readds the configuration data from the preferences and configures the devices.
	 * @param uiProvider
	 *            - Source of current Context
	 * @param context
	 *            - Current Context
	 * @param handler
	 *            - UI Thread message handler
	 * @param serialManager
	 *            - Serial Manager
	 * @param listener
	 *            - Bluetooth device manager
	 */
	public void init(Core uiProvider, Context context, Handler handler, SerialManager serialManager,BtDeviceManager listener)
	{
		ALog.verbose(TAG, "DeviceManager.init:");
		this.uiProvider = 			uiProvider;
		this.context = 				context;
		this.handler = 				handler;
		this.serialManager =		serialManager;
		this.deviceListener = listener;
		
		// This runs before the initialized check, so every call, even a repeated one, starts from
		// an empty alert stack.
		alertStack = new ArrayList<SerialAlertInfo>(2);

		if (initialized)
		{
			ALog.info(TAG, "DeviceManager.init: DeviceManager already initialized. Skipping initialization...");
		}
		else
		{
			this.lastBatteryWarningTime = 0;
			// Settings are read first because initLrf and initEnv below depend on the cached
			// fields.
			this.readSettings();
			
			try 
			{
				// A failure to register is only logged; the rest of init still runs.
				this.serialManager.addPortChangedListener(this);
			} 
			catch (Exception e) 
			{
				ALog.warn(TAG, "DeviceManager.init: Failed to create SerialManager.", e, true);
			}

			
			// The manager is wired to the serial ports and to this listener before initLrf
			// connects, so callbacks from the first connection can reach onStatus.
			this.lrfManager = new LrfManager();
			this.lrfManager.setPortManager(serialManager);
			this.lrfManager.addListener(this);
			this.initLrf();

			this.envManager = new EnvManager();
			this.envManager.init(this.serialManager,deviceListener);

			// The device position from the ballistic settings is handed to the env manager before
			// it connects in initEnv.
			GeoPosition devicePosition = new GeoPosition(
					BallisticSettings.getLatitude(this.context),
					BallisticSettings.getLongitude(this.context),
					BallisticSettings.getAltitude(this.context));
			this.envManager.setDevicePosition(devicePosition);
			this.envManager.addListener(this);

			this.initEnv();

			// The flag is set last, so onPortAdded ignores port events that arrive while init is
			// still running.
			this.initialized = true;
		}
	}
	
	
	/**
	 * Connects to the stored environment device address with the stored Bluetooth type and refresh
	 * period; it does nothing when no address was saved.
	 */
	private void initEnv()
	{
		if (!envEnabled)
		{
			ALog.info(TAG, "DeviceManager.initEnv: Env is not enabled.");
			return;
		}

		Context ctx = this.uiProvider.getContext();

		long setting = KestrelSettings.getRefreshRateMillis(ctx);

		int deviceTypeStr = BallisticSettings.getKestrelBtType(ctx);
		
		// The stored type is an int and is mapped to the manager's DeviceType enum before
		// connecting.
		BtDeviceManager.DeviceType deviceType = BtDeviceManager.parseDeviceType(deviceTypeStr);
		
		this.envManager.connectToDevice(this.envKey, deviceType, -1, setting);

	}
	
	/**
	 * Connects the stored LRF port at the stored baud rate, using the protocol id derived from the
	 * type key. It stops with a log entry when LRF is off, when the SerialManager does not
	 * currently know the port, or when the key cannot be parsed.
	 */
	private void initLrf()
	{
		if (!this.lrfEnabled)
		{
			ALog.info(TAG, "DeviceManager.initLrf: LRF is not enabled.");
			return;
		}

		if (this.serialManager.getPort(this.lrfPortName) == null)
		{
			ALog.info(TAG, "DeviceManager.initLrf: LRF Serial Device %s is not longer available on the system.",
					this.lrfPortName);
			return;
		}

		LrfParams lrfParams = LrfManager.parseDeviceKey(this.lrfTypeKey);
		if (lrfParams == null)
		{
			ALog.warn(TAG, "DeviceManager.initLrf: Unable to determine device configuration from LRF Type key: %s. ",
					this.lrfTypeKey);
			return;
		}

		int protocol = lrfParams.getProtocolId();
		this.lrfManager.connectToLrf(this.lrfPortName, this.lrfBaudRate, protocol);
	}

	/**
	 * Cleans up the DeviceManager for Application exit.
	 * @param forceRelease
	 *            - True to clean up the device manager. False to refuse cleanup.
	 */
	public void destroy(boolean forceRelease)
	{
		// The do/while(false) lets break serve as an early exit; with forceRelease false nothing
		// is released and the manager stays initialized.
		do
		{
			if (!forceRelease)
			{
				ALog.info(TAG, "DeviceManager.onDestroy: LRF protocol is Active. Refusing to destroy.");
				break;
			}

			ALog.info(TAG, "DeviceManager.onDestroy: App Exit detected. Cleaning up.");

			if (this.lrfManager != null)
			{
				this.lrfManager.disconnectAll();
				this.lrfManager = null;
			}

			if (this.envManager != null)
			{
				this.envManager.cleanup();
				this.envManager = null;
			}

			if (alertStack != null)
			{
				alertStack.clear();
				alertStack = null;
			}

			// Clearing the flag lets a later init rebuild both managers from fresh settings.
			this.initialized = false;

		}
		while (false);
	}

	private void readSettings()
	{
		ALog.verbose(TAG, "DeviceManager.readSettings:");

		this.lrfEnabled = 	LrfSettings.isConnectionEnabled(this.context);
		this.lrfAutoConnect = 	LrfSettings.isMagDeclEnabled(this.context);

		this.lrfPortName = 	LrfSettings.getPort(this.context);
		this.lrfTypeKey = 	LrfSettings.getType(this.context);
		this.lrfBaudRate = 	LrfSettings.getBaudrate(this.context);

		this.envKey = 		BallisticSettings.getKestrelDeviceAddress(this.context);
		// The environment device counts as enabled exactly when an address is stored; both null
		// and empty disable it.
		this.envEnabled = 	!TextUtils.isEmpty(this.envKey);
	}

	/**
	 * Configures the USB driver for the given LRF type key and refreshes the USB port names.
	 */
	public static void prepareUsbDriver(Context context, SerialManager serialManager, String deviceTypeKey)
	{
		// A null key skips both the prober setup and the port-name refresh.
		if (deviceTypeKey != null)
		{
			configureUsbDriver(context, serialManager, deviceTypeKey);

			serialManager.updateUsbPortNames();
		}
	}

	/**
	 * Configures the USB prober for the given LRF type key.
	 */
	public static void configureUsbDriver(Context context, SerialManager serialManager, String deviceTypeKey)
	{
		if (deviceTypeKey != null)
		{
			com.hoho.android.usbserial.driver.c usbProber = serialManager.getUsbProber();

			String lrf12K = context.getString(R.string.settings_devices_lrf_type_list_key_nc_8);
			// Only this one LRF type key passes the numeric id pair together with two interface
			// labels to the prober; any other non-null key passes the same pair to the prober's
			// other call instead.
			if (deviceTypeKey.equals(lrf12K))
			{
				usbProber.a(0x0403, 0x6010, new String[] { "12k LRF Prog", "12k LRF Data" });
			}
			else
			{
				usbProber.b(0x0403, 0x6010);
			}
		}
	}

	private void showToast(String text)
	{
		// Posts message code 5 with the text under the bundle key "toast". The handler given to
		// init must recognise both, and the toast is handled on that handler's thread rather than
		// the caller's.
		Message message = this.handler.obtainMessage(5);
		Bundle bundle = new Bundle();
		bundle.putString("toast", text);
		message.setData(bundle);
		this.handler.sendMessage(message);
	}

	
	@Override
	public void onMeasurement(LrfProtocol protocol, Measurement measurement)
	{
		ALog.info(TAG, "DeviceManager.onNewMeasurement: %s", measurement);
	}

	@Override
	public void onStatus(LrfProtocol protocol, Status status)
	{
		ALog.info(TAG, "DeviceManager.onNewStatus: %s", status);
		if (status.getBatteryLow())
		{
			long currentTime = System.currentTimeMillis();
			// The field holds seconds and is scaled to milliseconds: 60 * 1000 = 60 000 ms, one
			// minute. With the field still at its initial 0, the first low-battery status always passes.
			long delta = currentTime - this.lastBatteryWarningTime * 1000L;
			if (delta >= 60 * 1000)
			{
				// The time is stored in whole seconds to fit the int field. Example: a toast at
				// 1,000,000 s stores 1000000; a low status 30,000 ms later gives delta 30,000 and
				// is skipped, while one 60,000 ms or more later is shown.
				this.lastBatteryWarningTime = (int) (currentTime / 1000);
				String message = this.context.getString(R.string.lrf_toast_msg_battery_low);
				this.showToast(message);
			}
		}
	}

	@Override
	public void onOptions(LrfProtocol protocol, Options options)
	{
		ALog.info(TAG, "DeviceManager.onNewOptions: %s", options);
	}

	@Override
	public void onRaw(LrfProtocol protocol, Raw raw)
	{
		ALog.verbose(TAG, "DeviceManager.onNewRaw: %s", raw);
	}


	
	@Override
	public void onPortOpened(PortInfo portInfo)
	{
		ALog.verbose(TAG,"DeviceManager.onPortOpened: Serial Port opened: %s",portInfo);
		
		// Before init or after destroy(true) there is no stack to purge.
		if (alertStack == null)
		{
			return;
		}

		// Opening any port drops every queued attach alert, whichever port each alert belongs to.
		int size = alertStack.size();
		if(size > 0)
		{
			ALog.info(TAG,"DeviceManager.onPortOpened: Purging %d Serial Attach Alerts from alert stack.",size);
			alertStack.clear();
		}
		
	}

	@Override
	public void onPortAdded(PortInfo portInfo)
	{
		ALog.verbose(TAG, "DeviceManager.onPortAdded: Serial Port added: %s", portInfo);

		// Events are ignored until init finishes, which also keeps lrfManager non-null below.
		if (!this.initialized)
		{
			return;
		}

		 Activity activity = this.uiProvider.getActivity();

		// A null activity is still passed on: notifyDeviceAdded queues the alert but cannot build
		// a dialog, so the alert waits for showAlertStack.
		if (activity == null)
		{
			ALog.warn(TAG, "DeviceManager.onPortAdded: Failed to obtain UI Ctx. User interaction will be impaired.");
		}

		// With no LRF port saved, or with the saved port already held by the LRF manager, the
		// alert carries no type or baud rate, so its dialog offers only Configure and Cancel.
		// Otherwise it carries the saved type and baud rate, and the dialog adds Connect.
		if (TextUtils.isEmpty(this.lrfPortName) || this.lrfManager.hasDevice(this.lrfPortName))
		{
			this.notifyDeviceAdded(portInfo, activity, null, null);
		}
		else
		{
			String baudrate = Integer.toString(this.lrfBaudRate);
			this.notifyDeviceAdded(portInfo, activity, this.lrfTypeKey, baudrate);
		}
	}

	/**
	 * Environment measurements are received but not used here.
	 */
	@Override
	public void onMeasurement(BleProtocol protocol, si.telvanor.env.message.Measurement m) 
	{
	}
	
	@Override
	public void onDeviceConnectionChanged(EnvDevice device, boolean connected)
	{
		ALog.verbose(TAG,"DeviceManager.onDeviceConnected: ");
		return;
	}



	/**
	 * Queues an alert for a new wired port. Its dialog is shown only when it is the sole entry and
	 * the activity is neither a preference screen nor the device list; otherwise the alert waits
	 * for showAlertStack or for the dialog ahead of it to close.
	 */
	private void notifyDeviceAdded(PortInfo portInfo, Context context, String devType, String baudRate)
	{
		if (!this.initialized)
		{
			ALog.warn(TAG, "DeviceManager.notifyDeviceAdded: Device Manager not initialized yet. Aborting.");
			return;
		}

		if (alertStack == null)
		{
			ALog.warn(TAG, "DeviceManager.notifyDeviceAdded: Alert Stack is NULL! Aborting.");
			return;
		}

		PortType type = portInfo.getType();
		if(type == PortType.BLUETOOTH)
		{
			ALog.verbose(TAG,"DeviceManager.notifyDeviceAdded: Not notifying Bluetooth device addition.");
			return;
		}
		
		
		// The context is cast rather than checked, so it must be an Activity or null. A null value
		// passes both instanceof tests and reaches buildConnectDialog, which then returns null.
		Activity activity = (Activity) context;
		SerialAlertInfo alertInfo = new SerialAlertInfo(devType, baudRate, portInfo);
		alertStack.add(alertInfo);
		
		if ( !(activity instanceof PreferenceActivity)   && !( activity instanceof DeviceListActivity))
		{
			int alerts = alertStack.size();
			// A count of one means the new alert is the head; larger counts mean an earlier alert
			// already holds the head.
			if (alerts == 1)
			{
				currentAlert = alertInfo;

				AlertDialog alertDialog = buildConnectDialog(context, portInfo, devType, baudRate, this, this);
				if (alertDialog == null)
				{
					ALog.warn(TAG, "DeviceManager.notifyDeviceAdded: AlertDialog is NULL. Aborting.");
					return;
				}

				ALog.info(TAG, "DeviceManager.showLrfConnectDialog: Displaying alert.");
				this.currentDialog = alertDialog;
				final AlertDialog dialog = alertDialog;
				// Showing is posted to the activity's UI thread, since Android dialogs must be
				// shown there.
				activity.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						dialog.show();
					}
				});
			}
			else
			{
				ALog.info(TAG,
						"DeviceManager.notifyDeviceAdded: Already showing an Alert. Pushed new Alert to dialog stack.");
			}

		}
		else
		{
			ALog.info(TAG,
					"DeviceManager.notifyDeviceAdded: Not on Main Activities. Alert pushed to dialog stack.");
		}
	}

	/**
	 * Shows the alert at the top of the alert stack.
	 * @param context
	 *            - UI Context for the dialog
	 */
	public void showAlertStack(Context context)
	{
		if (alertStack == null)
		{
			ALog.verbose(TAG, "DeviceManager.showAlertStack: Not initialized yet.");
			return;
		}

		if (alertStack.size() == 0)
		{
			ALog.verbose(TAG, "DeviceManager.showAlertStack: No alerts on stack.");
			return;
		}

		SerialAlertInfo alertInfo = alertStack.get(0);
		// If the head is the alert already shown, nothing is redisplayed; equality compares port,
		// type key and baud rate.
		if (this.currentAlert != null && this.currentAlert.equals(alertInfo))
		{
			ALog.verbose(TAG, "DeviceManager.showAlertStack: Already showing dialog for: %s", alertInfo);
			return;
		}

		// Drops head alerts whose port path the SerialManager no longer knows and stops at the
		// first one still present. Example: with alerts for A (unplugged) and then B, A is removed
		// and B becomes the current alert.
		do
		{
			alertInfo = alertStack.get(0);
			this.currentAlert = alertInfo;

			PortInfo port = alertInfo.getPort();
			String name = port.getPath();

			ALog.verbose(TAG, "DeviceManager.showAlertStack: Removed Alert for %s from stack.", name);

			if (this.serialManager.getPort(name) != null)
			{
				break;
			}
			alertStack.remove(0);

		}
		while (alertStack.size() > 0);

		// Every queued port was gone, so no dialog is shown and the current alert is reset.
		if (alertStack.size() == 0)
		{
			this.currentAlert = null;
			return;
		}

		AlertDialog dialog = createAlertDialog(context, alertInfo, this, this);
		this.currentDialog = dialog;
		// The dialog is shown directly rather than posted, so this method has to be called on the
		// UI thread.
		dialog.show();
	}

	/**
	 * Builds the connect dialog from the type key and baud rate stored in an alert, so a queued
	 * alert gets the same dialog it would have had when its port was added.
	 */
	private static AlertDialog createAlertDialog(Context context, SerialAlertInfo alertInfo,
			DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
	{

		PortInfo portInfo = alertInfo.getPort();
		String deviceTypeKey = alertInfo.getTypeKey();
		String baudRate = alertInfo.getBaudRate();

		AlertDialog alertDialog = buildConnectDialog(context, portInfo, deviceTypeKey, baudRate, clickListener,
				cancelListener);

		return alertDialog;
	}

	/**
	 * Returns null for a null context. Every dialog has Cancel, Configure and a cancel listener;
	 * Connect is added only when a device type is given.
	 */
	private static AlertDialog buildConnectDialog(Context context, PortInfo portInfo, String devType, String baudRate,
			DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
	{
		if (context == null)
		{
			ALog.warn(TAG, "DeviceManager.prepareLrfConnectDialog: UiCtx is NULL. Cannot create dialog!");
			return null;
		}

		AlertDialog.Builder builder;
		// The dark Holo theme constant needs API 11, so older versions fall back to the default
		// theme.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			builder = new AlertDialog.Builder(context, android.app.AlertDialog.THEME_HOLO_DARK);
		}
		else
		{
			builder = new AlertDialog.Builder(context);
		}

		int titleId = R.string.lrf_dlg_connect_new_port_title;
		builder.setTitle(titleId);

		String description = portInfo.getName();

		String path = portInfo.getPath();
		String message;

		// With no type, the format string gets two arguments: port name and path. With a type it
		// gets four, adding the readable type name and the baud rate text.
		if (TextUtils.isEmpty(devType))
		{
			int messageId = R.string.lrf_dlg_config_new_port_msg;
			String strFormat = context.getString(messageId);

			message = String.format(Locale.US, strFormat, description, path);
		}
		else
		{
			// The key is replaced by its display name; devType is non-null here because isEmpty
			// was false.
			devType = getDeviceTypeName(context, devType);

			int messageId = R.string.lrf_dlg_connect_new_port_msg;
			String strFormat = context.getString(messageId);

			message = String.format(Locale.US, strFormat, description, path, devType, baudRate);

			int okId = R.string.lrf_dlg_connect_new_port_btn_connect;
			builder.setPositiveButton(okId, clickListener);
		}
		builder.setMessage(message);

		builder.setNegativeButton(android.R.string.cancel, clickListener);
		int configureId = R.string.lrf_dlg_connect_new_port_btn_configure;
		builder.setNeutralButton(configureId, clickListener);
		builder.setOnCancelListener(cancelListener);

		return builder.create();
	}

	/**
	 * Handles the three dialog buttons. The head alert is popped first whichever button was
	 * pressed. Configure and Connect then clear the whole stack, so only Cancel lets the next
	 * queued alert be shown.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which)
	{

		// Without an activity the click is ignored and the head alert stays queued.
		Activity activity = this.uiProvider.getActivity();

		if (activity == null)
		{
			ALog.warn(TAG, "DeviceManager.onClick: Cannot obtain UI Context. Aborting.");
			return;
		}

		PortInfo portInfo = null;
		if (alertStack.size() > 0)
		{
			SerialAlertInfo alertInfo = alertStack.remove(0);
			portInfo = alertInfo.getPort();
			ALog.verbose(TAG, "DeviceManager.onClick: Removed Alert for %s from stack.", portInfo.getPath());
		}

		if (which == DialogInterface.BUTTON_NEGATIVE)
		{
			ALog.verbose(TAG, "DeviceManager.onClick: Cancel pressed.");
			// Do nothing.
		}
		else if (which == DialogInterface.BUTTON_NEUTRAL)
		{
			ALog.verbose(TAG, "DeviceManager.onClick: Configure pressed.");
			alertStack.clear();
			// Configure opens the LRF settings screen after discarding all queued alerts.
			Intent intent = new Intent(activity, LrfSettings.class);
			activity.startActivity(intent);
		}
		else if (which == DialogInterface.BUTTON_POSITIVE)
		{
			ALog.verbose(TAG, "DeviceManager.onClick: Connect pressed.");
			if (portInfo == null)
			{
				ALog.warn(TAG, "DeviceManager.onClick: SerialDevice is NULL. Cannot connect.");
				return;
			}

			// The protocol comes from the LRF type key cached at init, not from the alert's own
			// type key.
			LrfParams lrfParams = LrfManager.parseDeviceKey(this.lrfTypeKey);
			if (lrfParams == null)
			{
				ALog.warn(TAG, "DeviceManager.onClick: Unable to determine device configuration from LRF Type key: %s. ",
						this.lrfTypeKey);
				return;
			}

			int protocol = lrfParams.getProtocolId();

			String deviceName = portInfo.getPath();
			// The chosen port path is saved to the settings; the cached lrfPortName field keeps
			// its init value.
			LrfSettings.setPort(this.context, deviceName);

			// Disconnect any old connections
			for (LrfDevice device : this.lrfManager.getDevices())
			{
				String devName = device.getName();
				this.lrfManager.disconnect(devName);
			}

			ALog.verbose(TAG, "DeviceManager.onClick: Connecting to %s", deviceName);

			// The connection uses the baud rate cached at init, not the alert's baud rate text.
			this.lrfManager.connectToLrf(deviceName, this.lrfBaudRate, protocol);

			ALog.verbose(TAG, "DeviceManager.onClick: Clearing alert stack...");
			alertStack.clear();
		}

		// Alerts remain here only after Cancel or an unrecognised button code. The next alert's
		// dialog is then built on the activity and shown on its UI thread.
		if (alertStack.size() > 0)
		{
			SerialAlertInfo alertInfo = alertStack.get(0);

			AlertDialog alertDialog = createAlertDialog(activity, alertInfo, this, this);

			portInfo = alertInfo.getPort();
			ALog.verbose(TAG, "DeviceManager.onClick: Removed Alert for %s from stack.", portInfo.getPath());

			this.currentDialog = alertDialog;
			final AlertDialog nextDialog = alertDialog;
			// Display failures are logged rather than thrown out of the click callback.
			try
			{
				this.uiProvider.getActivity().runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						nextDialog.show();
					}
				});
			}
			catch (Exception ex)
			{
				ALog.warn(TAG, "DeviceManager.onClick: Failed to display alert dialog.", ex);
			}
		}
	}

	/**
	 * Runs when a dialog is cancelled. It pops the head alert and, if more remain, shows the next
	 * one, just as Cancel does in onClick.
	 */
	@Override
	public void onCancel(DialogInterface dialog)
	{
		PortInfo portInfo = null;

		if (alertStack.size() > 0)
		{
			SerialAlertInfo alertInfo = alertStack.remove(0);

			portInfo = alertInfo.getPort();
			ALog.verbose(TAG, "DeviceManager.onCancel: Removed Alert for %s from stack.", portInfo.getPath());
		}

		if (alertStack.size() > 0)
		{
			SerialAlertInfo alertInfo = alertStack.get(0);

			AlertDialog alertDialog = createAlertDialog(this.uiProvider.getActivity(), alertInfo, this, this);

			portInfo = alertInfo.getPort();
			ALog.verbose(TAG, "DeviceManager.onCancel: Removed Alert for %s from stack.", portInfo.getPath());

			this.currentDialog = alertDialog;
			final AlertDialog nextDialog = alertDialog;
			this.uiProvider.getActivity().runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					nextDialog.show();
				}
			});
		}
		else
		{
			ALog.verbose(TAG, "DeviceManager.onCancel: No more alert dialogs to show.");
		}
	}

	/**
	 * Maps a stored LRF type key to its display name by comparing it with each key string resource
	 * in turn; unmatched keys give the unknown-type string. The key must be non-null, which
	 * buildConnectDialog ensures.
	 */
	private static String getDeviceTypeName(Context context, String deviceTypeKey)
	{
		String devType;

		int nonCommercial_1 = R.string.settings_devices_lrf_type_list_key_nc_1;
		int nonCommercial_2 = R.string.settings_devices_lrf_type_list_key_nc_2;
		int nonCommercial_3 = R.string.settings_devices_lrf_type_list_key_nc_3;
		int nonCommercial_4 = R.string.settings_devices_lrf_type_list_key_nc_4;
		int nonCommercial_5 = R.string.settings_devices_lrf_type_list_key_nc_5;
		int nonCommercial_6 = R.string.settings_devices_lrf_type_list_key_nc_6;
		int nonCommercial_7 = R.string.settings_devices_lrf_type_list_key_nc_7;
		int nonCommercial_8 = R.string.settings_devices_lrf_type_list_key_nc_8;

		int firearms_1 = R.string.settings_devices_lrf_type_list_key_f_1;
		int firearms_2 = R.string.settings_devices_lrf_type_list_key_f_2;
		int firearms_3 = R.string.settings_devices_lrf_type_list_key_f_3;

		if (deviceTypeKey.equals(context.getString(nonCommercial_1)))
		{
			int devTypeId = R.string.settings_devices_lrf_type_list_name_nc_1;
			devType = context.getString(devTypeId);
		}
		else if (deviceTypeKey.equals(context.getString(nonCommercial_2)))
		{
			int devTypeId = R.string.settings_devices_lrf_type_list_name_nc_2;
			devType = context.getString(devTypeId);
		}
		else if (deviceTypeKey.equals(context.getString(nonCommercial_3)))
		{
			int devTypeId = R.string.settings_devices_lrf_type_list_name_nc_3;
			devType = context.getString(devTypeId);
		}
		else if (deviceTypeKey.equals(context.getString(nonCommercial_4)))
		{
			int devTypeId = R.string.settings_devices_lrf_type_list_name_nc_4;
			devType = context.getString(devTypeId);
		}
		else if (deviceTypeKey.equals(context.getString(nonCommercial_5)))
		{
			int devTypeId = R.string.settings_devices_lrf_type_list_name_nc_5;
			devType = context.getString(devTypeId);
		}
		else if (deviceTypeKey.equals(context.getString(nonCommercial_6)))
		{
			int devTypeId = R.string.settings_devices_lrf_type_list_name_nc_6;
			devType = context.getString(devTypeId);
		}
		else if (deviceTypeKey.equals(context.getString(nonCommercial_7)))
		{
			int devTypeId = R.string.settings_devices_lrf_type_list_name_nc_7;
			devType = context.getString(devTypeId);
		}
		else if (deviceTypeKey.equals(context.getString(nonCommercial_8)))
		{
			int devTypeId = R.string.settings_devices_lrf_type_list_name_nc_8;
			devType = context.getString(devTypeId);
		}
		else if(deviceTypeKey.equals(context.getString(firearms_1)))
		{
			int devTypeId = R.string.settings_devices_lrf_type_list_name_f_1;
			devType = context.getString(devTypeId);
		}
		else if (deviceTypeKey.equals(context.getString(firearms_2)))
		{
			int devTypeId = R.string.settings_devices_lrf_type_list_name_f_2;
			devType = context.getString(devTypeId);
		}
		else if (deviceTypeKey.equals(context.getString(firearms_3)))
		{
			int devTypeId = R.string.settings_devices_lrf_type_list_name_f_3;
			devType = context.getString(devTypeId);
		}
		else
		{
			int devTypeId = R.string.settings_devices_lrf_type_unknown;
			devType = context.getString(devTypeId);
		}
		return devType;
	}

	/**
	 * Removes the first queued alert whose port path matches the removed port. The break right
	 * after the removal stops the loop before the shifted indexes and the stale size are used.
	 */
	@Override
	public void onPortRemoved(PortInfo portInfo)
	{
		ALog.verbose(TAG, "DeviceManager.onPortOpened: Serial Port removed: %s", portInfo);

		if (alertStack == null)
		{
			ALog.verbose(TAG, "DeviceManager.onPortRemoved: No Alerts in Alert stack.");
			return;
		}
		int size = alertStack.size();
		for (int idx = 0; idx < size; idx++)
		{
			SerialAlertInfo alertInfo = alertStack.get(idx);
			String devId = alertInfo.getPort().getPath();

			String name = portInfo.getPath();
			if (devId.equals(name))
			{
				// Index 0 is the alert whose dialog is displayed, so only in that case is
				// currentDialog dismissed and cleared.
				if (idx == 0)
				{
					ALog.verbose(TAG, "DeviceManager.onPortRemoved: Dismissing displayed alert for %s.", devId);

					AlertDialog dlg = this.currentDialog;
					if (dlg != null)
					{
						dlg.dismiss();
						this.currentDialog = null;
					}
				}

				ALog.verbose(TAG, "DeviceManager.onPortRemoved: Removing alert for %s.", devId);
				alertStack.remove(idx);
				break;
			}
		}
	}

	/**
	 * Holds one queued alert: the port that appeared and, when a connect option is offered, the
	 * LRF type key and the baud rate as text. Both are null for configure-only alerts.
	 */
	private class SerialAlertInfo
	{
		private String	 typeKey;
		private String	 baudRate;
		private PortInfo portInfo;

		SerialAlertInfo(String typeKey, String baudRate, PortInfo portInfo)
		{
			this.typeKey = typeKey;
			this.baudRate = baudRate;
			this.portInfo = portInfo;
		}

		PortInfo getPort()
		{
			return this.portInfo;
		}

		String getTypeKey()
		{
			return this.typeKey;
		}

		String getBaudRate()
		{
			return this.baudRate;
		}

		/**
		 * Null-safe comparison of all three fields, so two alerts for the same port with different
		 * type keys are unequal.
		 */
		@Override
		public boolean equals(Object other)
		{
			boolean result = false;
			do
			{
				if (other == null)
					break;

				if (!(other instanceof SerialAlertInfo))
					break;

				SerialAlertInfo info = (SerialAlertInfo) other;

				if (this.portInfo != null ? !this.portInfo.equals(info.portInfo) : info.portInfo != null)
					break;

				if (this.typeKey != null ? !this.typeKey.equals(info.typeKey) : info.typeKey != null)
					break;

				if (this.baudRate != null ? !this.baudRate.equals(info.baudRate) : info.baudRate != null)
					break;

				result = true;
			}
			while (false);
			return result;
		}

		@Override
		public String toString()
		{
			String str = String.format(Locale.US, "SerialAlertInfo: Device: %s, LRF: %s, Baud: %s", this.portInfo,
					this.typeKey, this.baudRate);
			return str;
		}
	}

}
