package si.telvanor.bluetooth;

import android.bluetooth.BluetoothDevice;

/**
 * A Bluetooth device as BtDeviceManager knows it: the device and its transport type.
 */
public class BtDevice {
	private final BluetoothDevice device;
	private BtDeviceManager.DeviceType deviceType;

	public BtDevice(BluetoothDevice device) {
		this.device = device;
		// Null while the stack reports an unknown type; addDeviceToKnownDevices fills it in later.
		deviceType = BtDeviceManager.intToDeviceType(device.getType());
	}

	public BluetoothDevice getBluetoothDevice() {
		return device;
	}

	public BtDeviceManager.DeviceType getDeviceType() {
		return deviceType;
	}

	public void setDeviceType(BtDeviceManager.DeviceType deviceType) {
		this.deviceType = deviceType;
	}

	/**
	 * The name the device advertises, or its address when it has none; never null.
	 */
	public String getModelNumber() {
		String name = device.getName();
		return (name != null) ? name : device.getAddress();
	}

	@Override
	public String toString() {
		return String.format("%s (%s, %s)", device.getAddress(), device.getName(), deviceType);
	}
}
