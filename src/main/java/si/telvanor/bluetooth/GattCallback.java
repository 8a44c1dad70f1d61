/*
 * Passes each GATT client callback it overrides, unchanged, to the BtConnection given at
 * construction. All handling therefore lives in the connection. This object keeps no state besides
 * that reference. The two static helpers turn connection states and status codes into readable
 * names for logging.
 */
package si.telvanor.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;

import java.util.Locale;

/**
 * Hands the GATT client's callbacks on to the BtConnection that opened it.
 */
public class GattCallback extends BluetoothGattCallback {
	private final BtConnection connection;

	public GattCallback(BtConnection connection) {
		this.connection = connection;
	}

	@Override
	public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
		connection.onGattConnectionStateChange(gatt, status, newState);
	}

	@Override
	public void onServicesDiscovered(BluetoothGatt gatt, int status) {
		connection.onGattServicesDiscovered(gatt, status);
	}

	@Override
	public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
		connection.onGattCharacteristicRead(gatt, characteristic, status);
	}

	@Override
	public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
		connection.onGattCharacteristicWrite(gatt, characteristic, status);
	}

	@Override
	public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
		connection.onGattCharacteristicChanged(gatt, characteristic);
	}

	@Override
	public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
		connection.onGattDescriptorRead(gatt, descriptor, status);
	}

	@Override
	public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
		connection.onGattDescriptorWrite(gatt, descriptor, status);
	}

	@Override
	public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
		// The reliable-write completion reaches the connection as onGattReliableWrite, with its
		// status.
		connection.onGattReliableWrite(gatt, status);
	}

	@Override
	public void onPhyUpdate(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
		// The PHY callbacks pass only the transmit and receive PHY values. The status argument is
		// not forwarded.
		connection.onGattPhyUpdate(gatt, txPhy, rxPhy);
	}

	@Override
	public void onPhyRead(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
		connection.onGattPhyRead(gatt, txPhy, rxPhy);
	}

	/**
	 * Names the four BluetoothProfile connection states. Any other value becomes STATE_ followed
	 * by the number, so 7 gives "STATE_7".
	 */
	public static String getStateName(int state) {
		switch (state) {
			case BluetoothProfile.STATE_DISCONNECTED: return "DISCONNECTED";
			case BluetoothProfile.STATE_CONNECTING: return "CONNECTING";
			case BluetoothProfile.STATE_CONNECTED: return "CONNECTED";
			case BluetoothProfile.STATE_DISCONNECTING: return "DISCONNECTING";
			// Locale.US keeps the digits ASCII whatever the device's locale is.
			default: return String.format(Locale.US, "STATE_%d", state);
		}
	}

	public static String getStatusName(int status) {
		// Only GATT_SUCCESS (0) has a name. Any other code becomes GATT_STATUS_ with its decimal
		// value, so 8 gives "GATT_STATUS_8".
		return (status == BluetoothGatt.GATT_SUCCESS) ? "GATT_SUCCESS" : String.format(Locale.US, "GATT_STATUS_%d", status);
	}
}
