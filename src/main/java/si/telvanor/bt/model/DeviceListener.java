/*
 * Callbacks for received stream bytes, BLE characteristics and connection-state changes; EnvDevice
 * registers one with its connection.
 */
package si.telvanor.bt.model;

import android.bluetooth.BluetoothGattCharacteristic;

public interface DeviceListener {
	void onDataReceived(byte[] buffer, int length);

	void onBleCharacteristicReceived(BluetoothGattCharacteristic characteristic);

	public void onConnectionStateChange(String deviceAddress, ConnectionState state);
}
