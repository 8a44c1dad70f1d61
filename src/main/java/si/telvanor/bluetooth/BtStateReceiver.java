/*
 * Converts each Bluetooth broadcast into one call on the BtDeviceManager given at construction.
 * The call is picked by the intent's action, and that action's extras become its arguments.
 * Intents with no action, or with an action not listed, lead to no call.
 */
package si.telvanor.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Turns the Bluetooth broadcasts that BtDeviceManager registers for into its listener calls.
 */
public class BtStateReceiver extends BroadcastReceiver {
	private final BtDeviceManager manager;

	public BtStateReceiver(BtDeviceManager manager) {
		this.manager = manager;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// A switch on a null String throws NullPointerException, so a missing action has to end
		// here.
		if (action == null) {
			return;
		}
		// Read once for all cases. It is null when the intent carries no device, so only the two
		// device cases use it, after a null check.
		BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
		switch (action) {
			case BluetoothAdapter.ACTION_STATE_CHANGED:
				// The adapter's power state.
				manager.onPowerStateChanged(intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR),
						intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, BluetoothAdapter.ERROR));
				break;
			case BluetoothAdapter.ACTION_SCAN_MODE_CHANGED:
				// BluetoothAdapter.ERROR is the default, so the manager gets ERROR when a mode
				// extra is missing.
				manager.onScanModeChanged(intent.getIntExtra(BluetoothAdapter.EXTRA_SCAN_MODE, BluetoothAdapter.ERROR),
						intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_SCAN_MODE, BluetoothAdapter.ERROR));
				break;
			case BluetoothAdapter.ACTION_DISCOVERY_STARTED:
				manager.onDiscoveryChanged(true);
				break;
			case BluetoothAdapter.ACTION_DISCOVERY_FINISHED:
				manager.onDiscoveryChanged(false);
				break;
			case BluetoothDevice.ACTION_FOUND:
				if (device != null) {
					BluetoothClass btClass = intent.getParcelableExtra(BluetoothDevice.EXTRA_CLASS);
					// The class extra may be null. A missing signal strength arrives as
					// Short.MIN_VALUE.
					manager.onDeviceFound(device, btClass, intent.getStringExtra(BluetoothDevice.EXTRA_NAME),
							intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE));
				}
				break;
			case BluetoothDevice.ACTION_NAME_CHANGED:
				if (device != null) {
					String name = intent.getStringExtra(BluetoothDevice.EXTRA_NAME);
					// Without a name extra, the device's cached name is passed instead, and that
					// can also be null.
					manager.onDeviceNameChanged(device, (name != null) ? name : device.getName());
				}
				break;
			default:
				break;
		}
	}
}
