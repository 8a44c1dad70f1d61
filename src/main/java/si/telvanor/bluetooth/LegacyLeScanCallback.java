/*
 * Passes each device found by the older LE scan API to BtDeviceManager.onDeviceFound.
 */
package si.telvanor.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

/**
 * LE scan results (SDK 18 to 20), reported through BtDeviceManager.onDeviceFound.
 */
public class LegacyLeScanCallback implements BluetoothAdapter.LeScanCallback {
	private final BtDeviceManager manager;

	public LegacyLeScanCallback(BtDeviceManager manager) {
		this.manager = manager;
	}

	@Override
	public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
		// The scan record is not read, so the name is the device's cached one and may be null.
		manager.onDeviceFound(device, device.getBluetoothClass(), device.getName(), rssi);
	}
}
