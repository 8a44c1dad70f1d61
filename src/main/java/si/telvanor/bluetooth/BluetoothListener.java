package si.telvanor.bluetooth;

import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;

import si.telvanor.bt.model.ConnectionState;

/**
 * Receives Bluetooth discovery, power, scan-mode, device-name and connection-state events.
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
	 * Invoked when the adapter's scan mode changes.
	 *
	 * @param scanMode current scan mode.
	 * @param prevScanMode previous scan mode.
	 */
	void onScanModeChanged(int scanMode, int prevScanMode);


	/**
	 * Invoked when the adapter is turned on or off.
	 *
	 * @param state current power state.
	 * @param prevState previous power state.
	 */
	void onPowerStateChanged(int state, int prevState);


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
