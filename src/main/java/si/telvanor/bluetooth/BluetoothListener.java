package si.telvanor.bluetooth;

import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;

import si.telvanor.bt.model.ConnectionState;

/**
 * Receives Bluetooth discovery, bonding, device-name and connection-state events.
 */
public interface BluetoothListener {
	/**
	 * Invoked when a device is found.
	 *
	 * @param device found device.
	 * @param deviceClass device class information.
	 * @param deviceName device name.
	 * @param rssi signal strength information.
	 */
	void onDeviceFound(BluetoothDevice device, BluetoothClass deviceClass, String deviceName, int rssi);


	/**
	 * Invoked when the discovery starts and stops.
	 *
	 * @param isDiscovering true if discovery is running, false otherwise.
	 */
	void onDiscoveryChanged(boolean isDiscovering);


	/**
	 * Invoked when progress of discovery is updated.
	 *
	 * @param progress current progress.
	 * @param maxProgress maximum progress.
	 */
	void onDiscoveryProgress(int progress, int maxProgress);


	/**
	 * Invoked when device is bonded, bonding or none.
	 *
	 * @param state current bond state.
	 * @param prevState previous bond state.
	 */
	void onBondStateChanged(int state, int prevState);


	/**
	 * Invoked when device name changes.
	 *
	 * @param device changed device.
	 * @param newName new Name of the device.
	 */
	void onDeviceNameChanged(BluetoothDevice device, String newName);

	/**
	 * Reports a device's new connection state, keyed by its address rather than by the
	 * BluetoothDevice object.
	 */
	void onDeviceStateChanged(final String deviceAddress,final ConnectionState connectionState);

}
