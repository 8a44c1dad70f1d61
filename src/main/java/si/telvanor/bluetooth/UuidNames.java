package si.telvanor.bluetooth;

import android.bluetooth.BluetoothGattCharacteristic;

import java.util.HashMap;
import java.util.UUID;

/**
 * Readable names of service and characteristic UUIDs, for the log. A later name for the same UUID
 * replaces the earlier one.
 */
public class UuidNames {
	private static final HashMap<String, String> names = new HashMap<>();

	public static synchronized void addServiceName(UUID uuid, String name) {
		names.put(uuid.toString(), name);
	}

	public static synchronized void addCharacteristicName(UUID uuid, String name) {
		names.put(uuid.toString(), name);
	}

	/**
	 * Null for a UUID that has no name.
	 */
	public static synchronized String getUuidName(String uuidString) {
		return names.get(uuidString.toLowerCase());
	}

	/**
	 * The characteristic's name, or its UUID when it has none.
	 */
	public static String getCharacteristicName(BluetoothGattCharacteristic characteristic) {
		String uuid = characteristic.getUuid().toString();
		String name = getUuidName(uuid);
		return (name != null) ? name : uuid;
	}
}
