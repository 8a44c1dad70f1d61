/*
 * Lists paired Bluetooth devices and, on request, devices found by a scan, and returns the one the
 * user taps to the calling activity. Registering as a BluetoothListener in onCreate lets discovery
 * callbacks feed addNewDevice, which appends "name\naddress" rows to the new-device list.
 * pairedAddresses keeps any address from showing twice. A tap stops scanning and takes the address
 * from the end of the row text. If the address is valid and its device type is known, it returns
 * the address and type as result extras with RESULT_OK.
 */
package si.telvanor.ballistic.kestrel;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import si.telvanor.ballistic.core.Core;
import si.telvanor.bluetooth.BluetoothListener;
import si.telvanor.bluetooth.BtDeviceManager;
import si.telvanor.bt.log.ALog;
import si.telvanor.bt.model.ConnectionState;
import si.telvanor.ballistic.lite.R;

@SuppressLint("Registered")
public class DeviceListActivity extends Activity implements BluetoothListener {

	private BtDeviceManager btManager;

	// Member variables
	private ArrayAdapter<String> newDevicesAdapter;

	private ListView newDevicesView;

	// Bluetooth Extras.
	public static String EXTRA_DEVICE_ADDRESS = "device_address";
	public static String EXTRA_DEVICE_BT_TYPE = "device_bt_type";

	private ArrayList<String> newDeviceList;
	/**
	 * Also collects scanned addresses, so a device is listed once whichever list it reached first.
	 */
	private HashSet<String> pairedAddresses; // used for filtering out duplicate devices.

	private Core services;
	private LinearLayout scanLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);

		services = Core.getInstance();
		// Core is given the current activity here and again in onResume.
		services.setActivity(this);
			
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		setContentView(R.layout.activity_devicelist);

		// Set first so that leaving by back, or any path other than a valid pick, reports a
		// cancel.
		setResult(RESULT_CANCELED);

		btManager = services.getBluetoothManager();

		Button scanButton = (Button) findViewById(R.id.button_scan);
		scanLayout = (LinearLayout) findViewById(R.id.layout_scan);
		scanButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startDiscovery();
				// Hides the scan controls once a scan starts; nothing here shows them again.
				scanLayout.setVisibility(View.GONE);
			}
		});

		Button cancelScanButton = (Button) findViewById(R.id.button_scan_cancel);
		cancelScanButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Stops both the classic scan and, where supported, the BLE scan before closing.
				if (btManager.isBtDiscovering()) {
					btManager.cancelBtDeviceDiscovery();
				}

				if (btManager.isBleSupported() && btManager.isBleScanning()) {
					btManager.stopLeDeviceDiscovery();
				}

				setResult(RESULT_CANCELED);
				finish();
			}
		});

		// Paired rows use the same "name\naddress" form as scanned rows, so one click listener
		// serves both lists.
		ArrayAdapter<String> pairedDevicesAdapter = new ArrayAdapter<>(this, R.layout.bt_device_name);

		newDeviceList = new ArrayList<>(10);
		pairedAddresses = new HashSet<>(10);

		newDevicesAdapter = new ArrayAdapter<>(this, R.layout.bt_device_name, newDeviceList); // sets a list view to display new devices.

		ListView pairedListView = (ListView) findViewById(R.id.paired_devices);
		pairedListView.setOnItemClickListener(deviceClickListener);
		
		newDevicesView = (ListView) findViewById(R.id.new_devices);
		newDevicesView.setAdapter(newDevicesAdapter);
		newDevicesView.setOnItemClickListener(deviceClickListener);

		btManager.addOnBtChangeListener(this);

		Set<BluetoothDevice> pairedDevices = btManager.getPairedDevices();
		// A null set is only logged; the list then shows the none-paired row.
		if (pairedDevices == null) {
			ALog.warn("DeviceListActivity", "DeviceListActivity.onCreate: Failed to retrieve paired devices.");
		}

		if (pairedDevices != null && pairedDevices.size() > 0) {

			findViewById(R.id.title_paired_devices).setVisibility(View.VISIBLE);
			for (BluetoothDevice device : pairedDevices) {
				pairedDevicesAdapter.add(device.getName() + "\n" + device.getAddress());
				pairedAddresses.add(device.getAddress());
			}
		} else {
			pairedDevicesAdapter.add(getResources().getText(R.string.none_paired).toString());
		}

		pairedListView.setAdapter(pairedDevicesAdapter);

	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		services.setActivity(this);
		// Asks the manager to enable Bluetooth each time the activity resumes with it off.
		if (!btManager.isBtEnabled()) {
			btManager.requestBtEnable();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Discovery is cancelled whenever the activity leaves the foreground.
		btManager.cancelDeviceDiscovery();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Undoes the listener registration made in onCreate.
		btManager.removeOnBtChangeListener(this);
	}

	private void startDiscovery() {

		ALog.verbose("DeviceListActivity", "DeviceListActivity.doDiscovery:");

		setProgressBarIndeterminateVisibility(true);
		setTitle(R.string.scanning);

		findViewById(R.id.title_new_devices).setVisibility(View.VISIBLE);
		newDevicesView.setVisibility(View.VISIBLE);

		btManager.startDeviceDiscovery(true, true, true, 10);
	}

	private final AdapterView.OnItemClickListener deviceClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> av, View v, int arg2, long arg3) {
			btManager.cancelBtDeviceDiscovery();
			if (btManager.isBleSupported() && btManager.isBleScanning()) {
				btManager.stopLeDeviceDiscovery();
			}

			String info = ((TextView) v).getText().toString();
			String sMacAddress;
			// A Bluetooth address in colon form is 17 characters long, so the row's last 17
			// characters are taken as the address. A shorter row cannot hold one and ends the
			// activity with a cancel result.
			if (info.length() < 17) {
				sMacAddress = "";
				setResult(RESULT_CANCELED);
				finish();
				return;
			} else {
				sMacAddress = info.substring(info.length() - 17);
			}

			// A 17-character tail that is not a well-formed address also ends with a cancel result
			// rather than being returned.
			if (!BluetoothAdapter.checkBluetoothAddress(sMacAddress)) {
				ALog.warn("DeviceListActivity", "DeviceListActivity.onItemClick: Detected invalid BT MAC: %s", sMacAddress);
				setResult(RESULT_CANCELED);
				finish();
				return;
			}

			Intent intent = new Intent();
			intent.putExtra(EXTRA_DEVICE_ADDRESS, sMacAddress);

			BtDeviceManager.DeviceType deviceType = btManager.getKnownDevice(sMacAddress).getDeviceType();
			
			// An unknown type only shows a toast; the activity stays open for another choice.
			if (deviceType == null) {
				Toast.makeText(getBaseContext(), R.string.device_list_unknown_type_toast, Toast.LENGTH_LONG).show();
				ALog.warn("DeviceListActivity", "DeviceListActivity.onItemClick: Error connecting to device of unknown type.");
			}
			else {
				intent.putExtra(EXTRA_DEVICE_BT_TYPE, BtDeviceManager.deviceTypeToInt(deviceType));
				setResult(RESULT_OK, intent);
				finish();
			}
		}
	};

	/**
	 * Run through runOnUiThread so the adapter refresh happens on the UI thread, whichever thread
	 * delivered the device callback.
	 */
	Runnable updateListRunnable = new Runnable() {

		public void run() {
			newDevicesAdapter.notifyDataSetChanged();
		}
	};

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	// region "Implementation of BluetoothListener Interface"
	@Override
	public void onPowerStateChanged(int newState, int previousState) {
	}

	@Override
	public void onScanModeChanged(int scanMode, int prevScanMode) {
	}

	@Override
	public void onDiscoveryChanged(boolean discovering) {
	}

	@Override
	public void onDeviceFound(BluetoothDevice device, BluetoothClass bluetoothClass, String displayName, int rssi) {
		addNewDevice(device, displayName);
	}

	@Override
	public void onDeviceNameChanged(BluetoothDevice device, String name) {
		addNewDevice(device, name);
	}

	@Override
	public void onDeviceStateChanged(String address, ConnectionState newState) {
	}

	private synchronized void addNewDevice(BluetoothDevice device, String name) {

		// Reports without a name are skipped; a later name-change callback for the same device can
		// still add it.
		if (!TextUtils.isEmpty(name)) {
			String address = device.getAddress();
			if (!pairedAddresses.contains(address)) {
				// The address is recorded before the row is added, so repeated found or renamed
				// callbacks for one device add a single row.
				pairedAddresses.add(address); // to avoid duplicates.
				String pstring = name + "\n" + address;
				newDeviceList.add(pstring); // add to array list

				runOnUiThread(updateListRunnable);
			}
		}
	}
}
