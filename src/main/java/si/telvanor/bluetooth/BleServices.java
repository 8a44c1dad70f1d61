package si.telvanor.bluetooth;

import java.util.UUID;

/**
 * Standard Bluetooth GATT services, characteristics and descriptors (SIG assigned numbers on the
 * Bluetooth base UUID).
 */
public class BleServices {
	// Device Information service; DI_STRING_1..6 follow DeviceInfo's string fields in order.
	public static final UUID DI_SERVICE = base(0x180A);
	public static final UUID DEVICE_INFO_SERVICE = DI_SERVICE;
	public static final UUID DI_STRING_1 = base(0x2A29);   // Manufacturer Name String
	public static final UUID DI_STRING_2 = base(0x2A24);   // Model Number String
	public static final UUID DI_STRING_3 = base(0x2A25);   // Serial Number String
	public static final UUID DI_STRING_4 = base(0x2A27);   // Hardware Revision String
	public static final UUID DI_STRING_5 = base(0x2A26);   // Firmware Revision String
	public static final UUID DI_STRING_6 = base(0x2A28);   // Software Revision String
	public static final UUID DI_SYSTEM_ID = base(0x2A23);
	public static final UUID DI_PNP_ID = base(0x2A50);

	public static final UUID CLIENT_CONFIG_DESCRIPTOR_UUID = base(0x2902);

	// Environmental Sensing service and the characteristics WeatherFlowProtocol decodes.
	public static final UUID ENVIRONMENTAL_SERVICE = base(0x181A);
	public static final UUID ENVIRONMENTAL_SENSING_SERVICE = ENVIRONMENTAL_SERVICE;
	public static final UUID ELEVATION = base(0x2A6C);
	public static final UUID PRESSURE = base(0x2A6D);
	public static final UUID TEMPERATURE = base(0x2A6E);
	public static final UUID HUMIDITY = base(0x2A6F);
	public static final UUID TRUE_WIND_SPEED = base(0x2A70);
	public static final UUID TRUE_WIND_DIRECTION = base(0x2A71);

	private static UUID base(int assignedNumber) {
		return UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", assignedNumber));
	}
}
