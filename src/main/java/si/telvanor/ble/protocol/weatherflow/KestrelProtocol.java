/*
 * Turns data from weather meters into EnvMessage objects along two paths. On the text path, parse
 * cuts CRLF-terminated lines out of a byte buffer, and parseK4Sentence reads comma-separated rows
 * against a header row ("DT") and a unit row ("s") kept in static maps. On the BLE path,
 * parseCharacteristic decodes GATT characteristic bytes, chosen by UUID prefix and a hex id, into
 * Measurement fields or EnvCommand tokens. getInitCharacteristics and
 * getDefaultNotifyCharacteristics give the characteristics to read and to subscribe to for each
 * service. For connections whose settings equal DeviceType.BT, onInit starts a PollThread on
 * CONNECTED and stops it on DISCONNECTED; the thread writes "S\r" requests paced by the last
 * request time and the last parsed data row.
 */
package si.telvanor.ble.protocol.weatherflow;

import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Build;
import android.text.TextUtils;
import android.util.SparseArray;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Random;
import java.util.UUID;

import si.telvanor.bluetooth.BtConnection;
import si.telvanor.bluetooth.BtDeviceManager;
import si.telvanor.bluetooth.UuidNames;
import si.telvanor.bytes.ByteUtils;
import si.telvanor.bytes.Endianness;
import si.telvanor.bytes.Ref;
import si.telvanor.bt.model.BaseDevice;
import si.telvanor.bt.model.ConnectionState;
import si.telvanor.device.env.GeoPosition;
import si.telvanor.env.message.EnvCommand;
import si.telvanor.env.message.EnvMessage;
import si.telvanor.env.message.Measurement;
import si.telvanor.bt.log.ALog;
import si.telvanor.a.a.units.Distance;
import si.telvanor.a.a.units.DistanceUnit;
import si.telvanor.a.a.units.Pressure;
import si.telvanor.a.a.units.PressureUnit;
import si.telvanor.a.a.units.Speed;
import si.telvanor.a.a.units.SpeedUnit;
import si.telvanor.a.a.units.Temperature;
import si.telvanor.a.a.units.TemperatureUnit;
import si.telvanor.util.ByteArraySearch;
import si.telvanor.util.OsTools;
import si.telvanor.util.Strings;

public class KestrelProtocol extends BleProtocol {
	private static final String TAG = KestrelProtocol.class.getName();
	/**
	 * Column name to column index, rebuilt from each "DT" header row. It is static, so every
	 * instance shares one header, and data rows are only decoded once a header has been seen.
	 */
	private static HashMap<String, Integer> fieldIndexByName = new HashMap<>();
	/**
	 * Column index to unit text, rebuilt from each "s" row. Index 0 holds "s" itself; a column
	 * with no entry reads as "", which the unit parsers treat as unknown and replace with their
	 * default.
	 */
	private static SparseArray<String> unitByIndex = new SparseArray<>();

	/**
	 * Time of the last "S\r" write. PollThread sets it just before writing; it starts at 0, so the
	 * first poll on a new instance goes out at once.
	 */
	private long lastRequestTime;
	/**
	 * Time of the last decoded data row, set in parseK4Sentence. PollThread backdates it at start,
	 * and compares it with lastRequestTime to decide whether the device has answered.
	 */
	private long lastResponseTime;
	/**
	 * Stored by onInit for every device type; PollThread reads its state and writes requests to
	 * it.
	 */
	private BaseDevice connection;
	/**
	 * At most one poll thread per instance: startPolling always cancels the old one before it
	 * creates a new one.
	 */
	private PollThread pollThread;


	//
	// BLE Services
	//
    public static final UUID DROP_SERVICE          = UUID.fromString("12630000-cc25-497d-9854-9b6c02c77054");
	public static final UUID K5_SERVICE            = UUID.fromString("03290000-eab4-dea1-b24e-44ec023874db");
	public static final UUID MASS_TRANSFER_SERVICE = UUID.fromString("85920000-0338-4b83-ae4a-ac1d217adb03");

	//
	// BLE Characteristics.
	//

	// Drop BLE characteristics.
    public static final UUID DRY_BULB_TEMPERATURE   = UUID.fromString("12630001-cc25-497d-9854-9b6c02c77054");
    /**
     * The Drop measurement UUIDs share the prefix 126300. parseCharacteristic reads their seventh
     * and eighth hex digits as the case id, so 12630001 is case 1 and 1263000a is case 10.
     */
    public static final UUID RELATIVE_HUMIDITY      = UUID.fromString("12630002-cc25-497d-9854-9b6c02c77054");
    public static final UUID HEAT_STRESS_INDEX      = UUID.fromString("12630003-cc25-497d-9854-9b6c02c77054");
    public static final UUID DEW_POINT              = UUID.fromString("12630004-cc25-497d-9854-9b6c02c77054");
    public static final UUID WET_BULB_TEMPERATURE   = UUID.fromString("12630005-cc25-497d-9854-9b6c02c77054");
    public static final UUID DELTA_T                = UUID.fromString("12630006-cc25-497d-9854-9b6c02c77054");
    public static final UUID STATION_PRESSURE       = UUID.fromString("12630007-cc25-497d-9854-9b6c02c77054");
    public static final UUID BAROMETRIC_PRESSURE    = UUID.fromString("12630008-cc25-497d-9854-9b6c02c77054");
    public static final UUID PRESSURE_TREND         = UUID.fromString("12630009-cc25-497d-9854-9b6c02c77054");
    public static final UUID DENSITY_ALTITUDE       = UUID.fromString("1263000a-cc25-497d-9854-9b6c02c77054");
    public static final UUID HUMIDITY_RATIO         = UUID.fromString("1263000b-cc25-497d-9854-9b6c02c77054");
    public static final UUID MOISTURE_CONTENT       = UUID.fromString("1263000c-cc25-497d-9854-9b6c02c77054");
    public static final UUID RELATIVE_AIR_DENSITY   = UUID.fromString("1263000d-cc25-497d-9854-9b6c02c77054");
	/**
	 * These Drop UUIDs have the prefix 126301, which parseCharacteristic routes to the settings
	 * branch; PASSWORD gives id 0 there.
	 */
	public static final UUID PASSWORD               = UUID.fromString("12630100-cc25-497d-9854-9b6c02c77054");
    public static final UUID SETTINGS               = UUID.fromString("12630101-cc25-497d-9854-9b6c02c77054");
    public static final UUID COMMANDS               = UUID.fromString("12630102-cc25-497d-9854-9b6c02c77054");
    public static final UUID NAME                   = UUID.fromString("12630103-cc25-497d-9854-9b6c02c77054");
    public static final UUID DATE_TIME              = UUID.fromString("12630104-cc25-497d-9854-9b6c02c77054");
    public static final UUID BUTTON_PRESSED         = UUID.fromString("12630105-cc25-497d-9854-9b6c02c77054");
	/**
	 * Prefix 126302 matches none of the four branches in parseCharacteristic, so a value read from
	 * this characteristic yields null.
	 */
	public static final UUID BLE_PROFILE_VERSION    = UUID.fromString("12630200-cc25-497d-9854-9b6c02c77054");

	// K5 BLE characteristics.
	public static final UUID K5_SETTINGS            = UUID.fromString("03290101-eab4-dea1-b24e-44ec023874db");
	/**
	 * The K5 settings-group UUIDs have the prefix 032901 and reach the isK5Settings branch with
	 * ids 1 to 5.
	 */
	public static final UUID K5_COMMANDS            = UUID.fromString("03290102-eab4-dea1-b24e-44ec023874db");
	public static final UUID K5_NAME                = UUID.fromString("03290103-eab4-dea1-b24e-44ec023874db");
	public static final UUID K5_DATE_TIME           = UUID.fromString("03290104-eab4-dea1-b24e-44ec023874db");
	public static final UUID K5_SETTINGS2           = UUID.fromString("03290105-eab4-dea1-b24e-44ec023874db");
	public static final UUID K5_BLE_PROFILE_VERSION = UUID.fromString("03290200-eab4-dea1-b24e-44ec023874db");
	/**
	 * Prefix 032903 is the K5 measurement branch. This one gives id 0, which no case handles, so
	 * it returns an empty Measurement.
	 */
	public static final UUID MEASUREMENT_STATUS     = UUID.fromString("03290300-eab4-dea1-b24e-44ec023874db");
	/**
	 * Hex digits 10, 20, 30 and 40 become case ids 16, 32, 48 and 64 in the K5 branch of
	 * parseCharacteristic.
	 */
	public static final UUID SENSOR_MEASUREMENTS    = UUID.fromString("03290310-eab4-dea1-b24e-44ec023874db");
	public static final UUID DERIVED_MEASUREMENTS_1 = UUID.fromString("03290320-eab4-dea1-b24e-44ec023874db");
	public static final UUID DERIVED_MEASUREMENTS_2 = UUID.fromString("03290330-eab4-dea1-b24e-44ec023874db");
	public static final UUID DERIVED_MEASUREMENTS_3 = UUID.fromString("03290340-eab4-dea1-b24e-44ec023874db");

	// MassTransfer BLE characteristics.
	public static final UUID TRANSMIT_BUFFER        = UUID.fromString("85920100-0338-4b83-ae4a-ac1d217adb03");
	/**
	 * Mass transfer UUIDs match no prefix tested in parseCharacteristic, so notifications from
	 * them yield null.
	 */
	public static final UUID RECEIVE_BUFFER         = UUID.fromString("85920200-0338-4b83-ae4a-ac1d217adb03");
	public static final UUID MASS_TRANSFER_UNKNOWN  = UUID.fromString("8592ffff-0338-4b83-ae4a-ac1d217adb03");

	/**
	 * A text line ends only where both bytes appear in sequence, and parse moves start past both;
	 * a lone carriage return does not end a line.
	 */
	private static byte[] FRAME_TERMINATOR = { 0x0d, 0x0a }; // 13, 10 == \r\n

	/**
	 * Class constructor
	 */
	public KestrelProtocol() {
		super(1);
	}

	/**
	 * Registers a readable label for each service and characteristic constant with UuidNames. The
	 * K5 and Drop characteristics reuse labels such as "Settings", so a label alone does not tell
	 * the two groups apart.
	 */
	public static void registerNames() {
		UuidNames.addServiceName(DROP_SERVICE, "NK Drop Service");
		UuidNames.addServiceName(K5_SERVICE, "NK K5 Service");
		UuidNames.addServiceName(MASS_TRANSFER_SERVICE, "NK Mass Transfer Service");
		UuidNames.addCharacteristicName(DRY_BULB_TEMPERATURE, "Dry Bulb Temperature");
		UuidNames.addCharacteristicName(RELATIVE_HUMIDITY, "Relative Humidity");
		UuidNames.addCharacteristicName(HEAT_STRESS_INDEX, "Heat Stress Index");
		UuidNames.addCharacteristicName(WET_BULB_TEMPERATURE, "Wet Bulb Temperature");
		UuidNames.addCharacteristicName(DEW_POINT, "Dew Point");
		UuidNames.addCharacteristicName(DELTA_T, "Delta T");
		UuidNames.addCharacteristicName(STATION_PRESSURE, "Station Pressure");
		UuidNames.addCharacteristicName(BAROMETRIC_PRESSURE, "Barometric Pressure");
		UuidNames.addCharacteristicName(PRESSURE_TREND, "Pressure Trend");
		UuidNames.addCharacteristicName(DENSITY_ALTITUDE, "Density Altitude");
		UuidNames.addCharacteristicName(HUMIDITY_RATIO, "Humidity Ratio");
		UuidNames.addCharacteristicName(MOISTURE_CONTENT, "Moisture Content");
		UuidNames.addCharacteristicName(RELATIVE_AIR_DENSITY, "Relative Air Density");
		UuidNames.addCharacteristicName(PASSWORD, "Password");
		UuidNames.addCharacteristicName(SETTINGS, "Settings");
		UuidNames.addCharacteristicName(COMMANDS, "Commands");
		UuidNames.addCharacteristicName(NAME, "Name");
		UuidNames.addCharacteristicName(DATE_TIME, "Date/Time");
		UuidNames.addCharacteristicName(BUTTON_PRESSED, "Button Pressed");
		UuidNames.addCharacteristicName(BLE_PROFILE_VERSION, "BLE Profile Version");
		UuidNames.addCharacteristicName(K5_SETTINGS, "Settings");
		UuidNames.addCharacteristicName(K5_COMMANDS, "Commands");
		UuidNames.addCharacteristicName(K5_NAME, "Name");
		UuidNames.addCharacteristicName(K5_DATE_TIME, "Date/Time");
		UuidNames.addCharacteristicName(K5_SETTINGS2, "Settings 2");
		UuidNames.addCharacteristicName(K5_BLE_PROFILE_VERSION, "BLE Profile Version");
		UuidNames.addCharacteristicName(MEASUREMENT_STATUS, "Measurement Status");
		UuidNames.addCharacteristicName(SENSOR_MEASUREMENTS, "Sensor Measurements");
		UuidNames.addCharacteristicName(DERIVED_MEASUREMENTS_1, "Derived Measurements 1");
		UuidNames.addCharacteristicName(DERIVED_MEASUREMENTS_2, "Derived Measurements 2");
		UuidNames.addCharacteristicName(DERIVED_MEASUREMENTS_3, "Derived Measurements 3");
		UuidNames.addCharacteristicName(TRANSMIT_BUFFER, "Transmit Buffer");
		UuidNames.addCharacteristicName(RECEIVE_BUFFER, "Receive Buffer");
		UuidNames.addCharacteristicName(MASS_TRANSFER_UNKNOWN, "Mass Transfer Unknown");
	}

	/**
	 * Pulls at most one line from buffer[start.value, length) per call. When no terminator is
	 * found it returns null and leaves start alone, so the caller can add bytes and call again.
	 * Otherwise it consumes the line and the terminator, even when decoding fails.
	 */
	@Override
	public EnvMessage parse(byte[] buffer, int length, Ref<Integer> start) {
		EnvMessage  sentence   = null;
		int         endIndex, sentenceLength;

		// The log shows the whole buffer from offset 0, not only the unconsumed part after start.
		ALog.verbose(TAG, "KestrelProtocol.parse: Buffer: '%s'", describeBuffer(buffer, 0, length));

		// Find sentence from start to end of buffer.
		// Verify that sentence terminator was found.
		endIndex = ByteArraySearch.indexOf(buffer, FRAME_TERMINATOR, start.value, length);
		// A partial line waits here; start.value is not touched, so the same bytes are searched
		// again on the next call.
		if (endIndex < 0) {
			ALog.verbose(TAG, "KestrelProtocol.parse: No sentence found.");
			return sentence;
		}

		// Example: buffer "AB\r\n" with start 0 gives endIndex 2, a length of 2, and start moves
		// to 4, the first byte of the next line.
		sentenceLength = endIndex - start.value;
		String str = Strings.bytesToString(buffer, start.value, sentenceLength, "US-ASCII");
		// start advances before the null check, so a line that fails conversion is dropped rather
		// than tried again forever.
		start.value = endIndex + FRAME_TERMINATOR.length;
		if (str != null) {
			ALog.verbose(TAG, "KestrelProtocol.parse: Received %d bytes: %s", str.length(), str);
			sentence = parseK4Sentence(str);
		}
		else {
			ALog.warn(TAG, "KestrelProtocol.parse: Error converting buffer to string.");
		}

		return sentence;
	}

	/**
	 * Builds a log string: the ASCII text with CR and LF shown as "Cr" and "Lf", then the same
	 * bytes in hex. For bytes "S\r\n" at offset 0 the text part reads [0, 3]: "SCrLf". It returns
	 * null when the bytes can't be converted.
	 */
	public static String describeBuffer(byte[] buffer, int offset, int length) {
		String str = Strings.bytesToString(buffer, offset, length, "US-ASCII");
		if (str == null) {
			ALog.warn(TAG, "KestrelProtocol.parse: Error converting buffer.");
			return null;
		}

		str = str.replace("\r", "Cr");
		str = str.replace("\n", "Lf");

		String strHex = Strings.toSeparatedHex(buffer, " ", offset, length);
		return String.format(Locale.US, "[%d, %d]: \"%s\" %s", offset, length, str, strHex);
	}

	/**
	 * Sorts a text line into one of three kinds: a short command, a header or unit row that
	 * updates the static maps, or a data row decoded into a Measurement. Header and unit rows must
	 * come first, because data rows are decoded by column position through those maps.
	 */
	private EnvMessage parseK4Sentence(String str) {
		EnvMessage sentence = null;
		Measurement measurement;

		ALog.verbose(TAG, "KestrelProtocol.parseK4Sentence: %s", str);

		// Are we dealing with a request or a response?
		if (str.length() < 6) {
			// The length test runs before the prompt is stripped, so any line under six characters
			// is passed on whole as a command.
			sentence = new EnvCommand(str);
		}
		else if (str.startsWith("$")) {
			// Sentence starting with '$': report a random wind speed.
			measurement = new Measurement();
			measurement.setWindSpeed((float) (new Random().nextInt(23)));
			sentence = measurement;
		}
	    else {
			// Strip the "> " or "> S" prompt prefix.
			Integer gt = str.indexOf("> ");
			// "> S" is searched anywhere in the line, not just at the front, and replaceFirst
			// removes only its first occurrence. Example: "> DT,AL,BP" becomes "DT,AL,BP".
			if (gt >= 0) {
				Integer a = str.indexOf("> S");
				if (a < 0) {
					str = str.replaceFirst("> ", "");
				} else {
					str = str.replaceFirst("> S", "");
				}
			}

			if (TextUtils.isEmpty(str)) {
				sentence = new EnvCommand(str);
			}
			else{
				// String.split drops trailing empty strings, so a row that ends in commas has
				// fewer fields and can fail the count check below.
				String[] fields = str.split(",");
				// Header row: every column name, "DT" included, is stored with its position. If a
				// name appears twice, the later position wins.
				if (fields[0].equals("DT")) {
					fieldIndexByName.clear();
					for (int i = 0; i < fields.length; i++) {
						fieldIndexByName.put(fields[i], i);
					}

					sentence = new EnvCommand(str);
				} else if (fields[0].equals("s")) {
					// Unit row: for header "DT,AL,BP", the row "s,m,mb" maps index 1 to "m" and
					// index 2 to "mb".
					unitByIndex.clear();
					for (int i = 0; i < fields.length; i++) {
						unitByIndex.put(i, fields[i]);
					}

					sentence = new EnvCommand(str);
				} else {
					// A data row must have exactly as many fields as the header map. Before any
					// header the map is empty, while split always returns at least one field, so
					// every row ends up as an EnvCommand.
					if (fields.length == fieldIndexByName.size()) {
						measurement = new Measurement();

						Integer index;

						// Altitude
						if ((index = fieldIndexByName.get("AL")) != null) {
							String unit = unitByIndex.get(index, "");
							Double altitude = parseDouble(fields[index]);
							DistanceUnit distanceUnit = parseAltitudeUnit(unit);
							Distance d = new Distance(altitude, distanceUnit);
							measurement.setAltitude((float) d.getValue(DistanceUnit.METER));
						}

						// True Direction
						if ((index = fieldIndexByName.get("TR")) != null) {
							// True direction has no unit lookup; the number is stored as sent.
							Double value = parseDouble(fields[index]);
							measurement.setTrueDirection(value.floatValue());
						}

						// Barometric Pressure
						if ((index = fieldIndexByName.get("BP")) != null) {
							String unit = unitByIndex.get(index, "");
							Double pressure = parseDouble(fields[index]);
							PressureUnit pressureUnit = parsePressureUnit(unit);
							Pressure p = new Pressure(pressure, pressureUnit);
							measurement.setBarometricPressure((float) p.getValue(PressureUnit.mBAR));
						}

						// Wind Speed
						if ((index = fieldIndexByName.get("WS")) != null) {
							String unit = unitByIndex.get(index, "");
							Double speed = parseDouble(fields[index]);
							SpeedUnit speedUnit = parseSpeedUnit(unit);
							Speed s = new Speed(speed, speedUnit);
							measurement.setWindSpeed((float) s.getValue(SpeedUnit.MS));
						}

						// Temperature
						if ((index = fieldIndexByName.get("TP")) != null) {
							String unit = unitByIndex.get(index, "");
							Double temperature = parseDouble(fields[index]);
							TemperatureUnit tempUnit = parseTemperatureUnit(unit);
							Temperature t = new Temperature(temperature, tempUnit);
							measurement.setDryBulbTemp((float) t.getValue(TemperatureUnit.CELSIUS));
						}

						// Relative Humidity
						if ((index = fieldIndexByName.get("RH")) != null) {
							// Humidity has no unit lookup and is stored as the raw number.
							measurement.setRelativeHumidity((float) parseDouble(fields[index]));
						}

						sentence = measurement;
						// Only full data rows update this time, and PollThread waits for it to
						// pass lastRequestTime before it sends the next request early.
						lastResponseTime=System.currentTimeMillis();

					} else {
						// Covers rows whose field count differs from the header; the whole line is
						// returned as a command.
						ALog.warn(TAG, "KestrelProtocol.parseK4Sentence: Unexpected response: %s", str);
						sentence = new EnvCommand(str);
					}
				}
			}
		}

		return sentence;
	}

	/**
	 * Example: "xF" becomes "F" and maps to Fahrenheit. A one-character "C" becomes "", and ""
	 * stays "", so both fall to the default Celsius with a warning.
	 */
	private TemperatureUnit parseTemperatureUnit(String str) {
		TemperatureUnit unit;

		String s = str.isEmpty() ? str : str.substring(1);
		switch (s) {
			case "C":
				unit = TemperatureUnit.CELSIUS;
				break;
			case "F":
				unit = TemperatureUnit.FAHRENHEIT;
				break;
			default:
				ALog.warn(TAG, "KestrelProtocol.parseTemperatureUnit: Unexpected unit: %s", s);
				unit = TemperatureUnit.CELSIUS;
				break;
		}

		return unit;
	}

	/**
	 * Matching is exact and case-sensitive. An unknown unit is logged and treated as m/s, so the
	 * number passes through unchanged.
	 */
	private SpeedUnit parseSpeedUnit(String str) {
		SpeedUnit unit;

		switch (str) {
			case "m/s":
				unit = SpeedUnit.MS;
				break;
			case "km/h":
				unit = SpeedUnit.KMH;
				break;
			case "kt":
				unit = SpeedUnit.KT;
				break;
			case "mph":
				unit = SpeedUnit.MPH;
				break;
			case "fpm":
				unit = SpeedUnit.FPM;
				break;
			case "Bft":
				unit = SpeedUnit.BFT;
				break;
			default:
				ALog.warn(TAG, "KestrelProtocol.parseSpeedUnit: Unexpected unit: %s", str);
				unit = SpeedUnit.MS;
				break;
		}

		return unit;
	}

	/**
	 * Only "m" and "ft" are recognised; anything else, including the "" for a missing unit, is
	 * taken as metres.
	 */
	private DistanceUnit parseAltitudeUnit(String str) {
		DistanceUnit unit;

		switch (str) {
			case "m":
				unit = DistanceUnit.METER;
				break;
			case "ft":
				unit = DistanceUnit.FEET;
				break;
			default:
				ALog.warn(TAG, "KestrelProtocol.parseAltitudeUnit: Unexpected unit: %s", str);
				unit = DistanceUnit.METER;
				break;
		}

		return unit;
	}

	/**
	 * "mb" and "hPa" map to separate enum values, and any unknown unit falls back to millibars.
	 */
	private PressureUnit parsePressureUnit(String str) {
		PressureUnit unit;

		switch (str) {
			case "mb":
				unit = PressureUnit.mBAR;
				break;
			case "inHg":
				unit = PressureUnit.inHg;
				break;
			case "hPa":
				unit = PressureUnit.hPA;
				break;
			case "psi":
				unit = PressureUnit.PSI;
				break;
			default:
				ALog.warn(TAG, "KestrelProtocol.parsePressureUnit: Unexpected unit: %s", str);
				unit = PressureUnit.mBAR;
				break;
		}

		return unit;
	}

	/**
	 * Returns 0.0 for text that is not a number, so a field like "---" is stored as 0 rather than
	 * skipped.
	 */
	private static double parseDouble(String str) {
		double d = 0.0d;

		try {
			d  = Double.parseDouble(str);
		}
		catch (NumberFormatException ex) {
			ALog.warn(TAG, "KestrelProtocol.parseDouble: Bad number format: %s", str);
		}

		return d;
	}

	/**
	 * Parse a BLE Characteristic data.
	 *
	 * @param characteristic BLE Characteristic that changed or was read.
	 * @return Notifications parsed from characteristic; null on error.
	 */
	@Override
	public EnvMessage parseCharacteristic(BluetoothGattCharacteristic characteristic) {
		// Returns null below API 18, when the characteristic has no value, or when the UUID
		// matches none of the four prefixes. Measurement branches return a Measurement even when
		// no field was set.
		EnvMessage msg = null;
		Float value;
		String str;

		// Available only on API 18+
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
			return msg;
		}

		UUID uuid = characteristic.getUuid();
		byte[] buffer = characteristic.getValue();
		if (buffer == null) {
			return msg;
		}

		String uuidStr = uuid.toString();
		// The prefixes split the UUIDs into Drop measurements, K5 measurements, K5 settings and
		// Drop settings; every other UUID falls through with msg still null.
		boolean isDrop = uuidStr.startsWith("126300");
		boolean isK5 = uuidStr.startsWith("032903");
		boolean isK5Settings = uuidStr.startsWith("032901");
		boolean isDropSettings = uuidStr.startsWith("126301");
		// Hex digits 7 and 8 of the UUID string give the case id. Example: "03290330-..." gives
		// substring "30", parsed as hex to 48.
		int id = Integer.parseInt(uuidStr.substring(6, 8), 16);

		if (isDrop) {
			Measurement measurement = new Measurement();
			// Byte 0 is a status byte. Bit 0 marks a reading as present, and the value starts at
			// byte 1.
			int status = buffer[0];

			String statusStr = describeStatus((byte) status);
			// A case with status bit 0 clear only logs, but the empty Measurement is still
			// returned below.
			switch (id) {
				case 1: // Dry bulb temperature
					if ((status & 0x01) == 0) {
						ALog.verbose(TAG, "KestrelProtocol.parseBleCharacteristic: Dry Bulb Temperature: %s", statusStr);
					} else {
						// The three-byte Drop fields use size code 3 with no null marker. Example:
						// raw 2345 at exponent -2 gives 23.45 °C.
						value = getCharacteristicValue(buffer, 1, 3, -2, null);
						measurement.setDryBulbTemp(value);
						str = formatValue(value, -2, "\u00B0C");
						ALog.verbose(TAG, "KestrelProtocol.parseBleCharacteristic: Dry Bulb Temperature: %s, %s", str, statusStr);
					}
					break;

				case 2: // Relative humidity
					if ((status & 0x01) == 0) {
						ALog.verbose(TAG, "KestrelProtocol.parseBleCharacteristic: Relative Humidity: %s", statusStr);
					} else {
						value = getCharacteristicValue(buffer, 1, 3, -2, null);
						measurement.setRelativeHumidity(value);
						str = formatValue(value, -2, "%");
						ALog.verbose(TAG, "KestrelProtocol.parseBleCharacteristic: Relative Humidity: %s, %s", str, statusStr);
					}
					break;

				case 3: // Heat stress index
					if ((status & 0x01) == 0) {
						ALog.verbose(TAG, "KestrelProtocol.parseBleCharacteristic: Heat Stress Index: %s", statusStr);
					} else {
						value = getCharacteristicValue(buffer, 1, 2, -2, null);
						measurement.setHeatStressIndex(value);
						str = formatValue(value, -2, "\u00B0C");
						ALog.verbose(TAG, "KestrelProtocol.parseBleCharacteristic: Heat Stress Index: %s, %s", str, statusStr);
					}
					break;

				case 4: // Dew point
					if ((status & 0x01) == 0) {
						ALog.verbose(TAG, "KestrelProtocol.parseBleCharacteristic: Dew Point: %s", statusStr);
					} else {
						value = getCharacteristicValue(buffer, 1, 2, -2, null);
						measurement.setDewPoint(value);
						str = formatValue(value, -2, "\u00B0C");
						ALog.verbose(TAG, "KestrelProtocol.parseBleCharacteristic: Dew Point: %s, %s", str, statusStr);
					}
					break;

				case 5: // Wet bulb temperature
					if ((status & 0x01) == 0) {
						ALog.verbose(TAG, "KestrelProtocol.parseBleCharacteristic: Wet Bulb Temperature: %s", statusStr);
					} else {
						value = getCharacteristicValue(buffer, 1, 2, -2, null);
						measurement.setNaWetBulbTemp(value);
						str = formatValue(value, -2, "\u00B0C");
						ALog.verbose(TAG, "KestrelProtocol.parseBleCharacteristic: Wet Bulb Temperature: %s, %s", str, statusStr);
					}
					break;

				case 6: // Delta T
					if ((status & 0x01) == 0) {
						ALog.verbose(TAG, "KestrelProtocol.parseBleCharacteristic: Delta T: %s", statusStr);
					} else {
						value = getCharacteristicValue(buffer, 1, 2, -2, null);
						measurement.setDeltaT(value);
						str = formatValue(value, -2, "\u00B0C");
						ALog.verbose(TAG, "KestrelProtocol.parseBleCharacteristic: Delta T: %s, %s", str, statusStr);
					}
					break;

				case 7: // Station pressure bar
					if ((status & 0x01) == 0) {
						ALog.verbose(TAG, "KestrelProtocol.parseBleCharacteristic: Station Pressure: %s", statusStr);
					} else {
						value = getCharacteristicValue(buffer, 1, 3, -4, null);
						// Drop pressures arrive in bar at exponent -4 and are stored times 1000.
						// Example: raw 10132 gives 1.0132 bar and is stored as 1013.2.
						measurement.setStationPressure(value != null ? (value * 1000.0f) : null);
						str = formatValue(value, -4, "Bar");
						ALog.verbose(TAG, "KestrelProtocol.parseBleCharacteristic: Station Pressure: %s, %s", str, statusStr);
					}
					break;

				case 8: // Barometric pressure bar
					if ((status & 0x01) == 0) {
						ALog.verbose(TAG, "KestrelProtocol.parseBleCharacteristic: Barometric Pressure: %s", statusStr);
					} else {
						value = getCharacteristicValue(buffer, 1, 3, -4, null);
						measurement.setBarometricPressure(value != null ? (value * 1000.0f) : null);
						str = formatValue(value, -4, "Bar");
						ALog.verbose(TAG, "KestrelProtocol.parseBleCharacteristic: Barometric Pressure: %s, %s", str, statusStr);
					}
					break;

				case 9: // Pressure trend
					if ((status & 0x01) == 0) {
						ALog.verbose(TAG, "KestrelProtocol.parseBleCharacteristic: Pressure Trend: %s", statusStr);
					} else {
						value = getCharacteristicValue(buffer, 1, 3, -4, null);
						measurement.setPressureTrend(value != null ? (value * 1000.0f) : null);
						str = formatValue(value, -4, "Bar");
						ALog.verbose(TAG, "KestrelProtocol.parseBleCharacteristic: Pressure Trend: %s, %s", str, statusStr);
					}
					break;

				case 10: // Density altitude m
					if ((status & 0x01) == 0) {
						ALog.verbose(TAG, "KestrelProtocol.parseBleCharacteristic: Density Altitude: %s", statusStr);
					} else {
						// Size code 4 reads three bytes as one value, at two decimals in metres.
						value = getCharacteristicValue(buffer, 1, 4, -2, null);
						measurement.setDensityAltitude(value);
						str = formatValue(value, -2, "m");
						ALog.verbose(TAG, "KestrelProtocol.parseBleCharacteristic: Density Altitude: %s, %s", str, statusStr);
					}
					break;

				case 11: // Humidity Ratio
					if ((status & 0x01) == 0) {
						ALog.verbose(TAG, "KestrelProtocol.parseBleCharacteristic: Humidity Ratio: %s", statusStr);
					} else {
						value = getCharacteristicValue(buffer, 1, 3, -2, null);
						measurement.setHumidityRatio(value);
						str = formatValue(value, -2, "g/Kg");
						ALog.verbose(TAG, "KestrelProtocol.parseBleCharacteristic: Humidity Ratio: %s, %s", str, statusStr);
					}
					break;

				case 12: // Moisture Content
					if ((status & 0x01) == 0) {
						ALog.verbose(TAG, "KestrelProtocol.parseBleCharacteristic: Moisture Content: %s", statusStr);
					} else {
						value = getCharacteristicValue(buffer, 1, 3, -2, null);
						measurement.setMoistureContent(value);
						str = formatValue(value, -2, "g/Kg");
						ALog.verbose(TAG, "KestrelProtocol.parseBleCharacteristic: Moisture Content: %s, %s", str, statusStr);
					}
					break;

				case 13: // Relative Air Density
					if ((status & 0x01) == 0) {
						ALog.verbose(TAG, "KestrelProtocol.parseBleCharacteristic: Relative Air Density: %s", statusStr);
					} else {
						value = getCharacteristicValue(buffer, 1, 3, -2, null);
						measurement.setRelativeAirDensity(value);
						str = formatValue(value, -2, "");
						ALog.verbose(TAG, "KestrelProtocol.parseBleCharacteristic: Relative Air Density: %s, %s", str, statusStr);
					}
					break;

				default: // Unknown BLE characteristic
					ALog.warn(
							TAG,
							"KestrelProtocol.parseBleCharacteristic: Unknown Characteristic: %d [%s]",
							id,
							uuidStr);
					break;
			}
			// Unknown ids and absent readings still produce an empty Measurement.
			msg = measurement;
		} else if (isK5) {
			Measurement measurement = new Measurement();
			msg = measurement;

			switch (id) {
				case 16:
					// Example: raw 3000 at exponent -3 gives 3.000 m/s. Raw 0xffff is the marker
					// for no reading and leaves wind speed null.
					value = getCharacteristicValue(buffer, 0, 3, -3, 0xffff);
					measurement.setWindSpeed(value);
					str = formatValue(value, -3, "m/s");
					ALog.verbose(TAG, "KestrelProtocol.parseBleCharacteristic: Wind Speed: %s", str);

					// Signed two-byte field: bytes 0x01 0x80 read as -32767 and match the 0x8001
					// marker, so the temperature is null.
					value = getCharacteristicValue(buffer, 2, 2, -2, 0x8001);
					measurement.setDryBulbTemp(value);
					str = formatValue(value, -2, "\u00B0C");
					ALog.verbose(TAG, "KestrelProtocol.parseBleCharacteristic: Dry Bulb Temp: %s", str);

					value = getCharacteristicValue(buffer, 4, 2, -2, 0x8001);
					measurement.setGlobeTemp(value);
					str = formatValue(value, -2, "\u00B0C");
					ALog.verbose(TAG, "KestrelProtocol.parseBleCharacteristic: Globe Temp: %s", str);

					value = getCharacteristicValue(buffer, 6, 3, -2, 0xffff);
					measurement.setRelativeHumidity(value);
					str = formatValue(value, -2, "%");
					ALog.verbose(TAG, "KestrelProtocol.parseBleCharacteristic: Relative Humidity: %s", str);

					value = getCharacteristicValue(buffer, 8, 3, -1, 0xffff);
					measurement.setStationPressure(value);
					str = formatValue(value, -1, "mBar");
					ALog.verbose(TAG, "KestrelProtocol.parseBleCharacteristic: Station Pressure: %s", str);

					// Exponent 0 keeps whole degrees, and the log format prints them with no
					// decimals.
					value = getCharacteristicValue(buffer, 10, 3, 0, 0xffff);
					measurement.setMagneticDirection(value);
					str = formatValue(value, 0, "\u00B0");
					ALog.verbose(TAG, "KestrelProtocol.parseBleCharacteristic: Mag. Direction: %s", str);

					value = getCharacteristicValue(buffer, 12, 3, -3, 0xffff);
					measurement.setAirSpeed(value);
					str = formatValue(value, -3, "m/s");
					ALog.verbose(TAG, "KestrelProtocol.parseBleCharacteristic: Air Speed: %s", str);
					break;

				case 32:
					value = getCharacteristicValue(buffer, 0, 3, 0, 0xffff);
					measurement.setTrueDirection(value);
					str = formatValue(value, 0, "\u00B0");
					ALog.verbose(TAG, "KestrelProtocol.parseBleCharacteristic: True Direction: %s", str);

					value = getCharacteristicValue(buffer, 2, 3, -3, 0xffff);
					measurement.setAirDensity(value);
					str = formatValue(value, -3, "kg/m^3");
					ALog.verbose(TAG, "KestrelProtocol.parseBleCharacteristic: Air Density: %s", str);

					// Three-byte field at offsets 4 to 6. The next field starts at 7, and 0x800001
					// in the low 24 bits marks no reading.
					value = getCharacteristicValue(buffer, 4, 4, -1, 0x800001);
					measurement.setAltitude(value);
					str = formatValue(value, -1, "m");
					ALog.verbose(TAG, "KestrelProtocol.parseBleCharacteristic: Altitude: %s", str);

					value = getCharacteristicValue(buffer, 7, 3, -1, 0xffff);
					measurement.setBarometricPressure(value);
					str = formatValue(value, -1, "mBar");
					ALog.verbose(TAG, "KestrelProtocol.parseBleCharacteristic: Barometric Pressure: %s", str);

					value = getCharacteristicValue(buffer, 9, 3, -3, 0xffff);
					measurement.setCrosswind(value);
					str = formatValue(value, -3, "m/s");
					ALog.verbose(TAG, "KestrelProtocol.parseBleCharacteristic: Crosswind: %s", str);

					value = getCharacteristicValue(buffer, 11, 4, -3, 0x800001);
					measurement.setHeadwind(value);
					str = formatValue(value, -3, "m/s");
					ALog.verbose(TAG, "KestrelProtocol.parseBleCharacteristic: Headwind: %s", str);

					value = getCharacteristicValue(buffer, 14, 4, -1, 0x800001);
					measurement.setDensityAltitude(value);
					str = formatValue(value, -1, "m");
					ALog.verbose(TAG, "KestrelProtocol.parseBleCharacteristic: Density Altitude: %s", str);

					value = getCharacteristicValue(buffer, 17, 3, -1, 0xffff);
					measurement.setRelativeAirDensity(value);
					str = formatValue(value, -1, "%");
					ALog.verbose(TAG, "KestrelProtocol.parseBleCharacteristic: Relative Air Density: %s", str);
					break;

				case 48:
					value = getCharacteristicValue(buffer, 0, 2, -2, 0x8001);
					measurement.setDewPoint(value);
					str = formatValue(value, -2, "\u00B0C");
					ALog.verbose(TAG, "KestrelProtocol.parseBleCharacteristic: Dew Point: %s", str);

					value = getCharacteristicValue(buffer, 2, 4, -2, 0x800001);
					measurement.setHeatIndex(value);
					str = formatValue(value, -2, "\u00B0C");
					ALog.verbose(TAG, "KestrelProtocol.parseBleCharacteristic: Heat Index: %s", str);

					value = getCharacteristicValue(buffer, 5, 3, -2, 0xffff);
					measurement.setEvaporationRate(value);
					str = formatValue(value, -2, "kg/m^2/hr");
					ALog.verbose(TAG, "KestrelProtocol.parseBleCharacteristic: Evaporation Rate: %s", str);

					// Size code 5 covers bytes 7 to 9, so thermal work limit follows at offset 10.
					value = getCharacteristicValue(buffer, 7, 5, -2, 0xffffff);
					measurement.setMoistureContent(value);
					str = formatValue(value, -2, "g/kg");
					ALog.verbose(TAG, "KestrelProtocol.parseBleCharacteristic: Moisture Content: %s", str);

					value = getCharacteristicValue(buffer, 10, 3, -1, 0xffff);
					measurement.setThermalWorkLimit(value);
					str = formatValue(value, -1, "\u00B0C");
					ALog.verbose(TAG, "KestrelProtocol.parseBleCharacteristic: TWL: %s", str);

					value = getCharacteristicValue(buffer, 12, 2, -2, 0x8001);
					measurement.setWetBulbGlobeTemp(value);
					str = formatValue(value, -2, "\u00B0C");
					ALog.verbose(TAG, "KestrelProtocol.parseBleCharacteristic: WBGT: %s", str);

					value = getCharacteristicValue(buffer, 14, 2, -2, 0x8001);
					measurement.setNaWetBulbTemp(value);
					str = formatValue(value, -2, "\u00B0C");
					ALog.verbose(TAG, "KestrelProtocol.parseBleCharacteristic: NA Wet Bulb Temperature: %s", str);

					value = getCharacteristicValue(buffer, 16, 2, -2, 0x8001);
					measurement.setPsychroWetBulbTemp(value);
					str = formatValue(value, -2, "\u00B0C");
					ALog.verbose(TAG, "KestrelProtocol.parseBleCharacteristic: Psychro Wet Bulb Temperature: %s", str);

					value = getCharacteristicValue(buffer, 18, 2, -2, 0x8001);
					measurement.setWindChill(value);
					str = formatValue(value, -2, "\u00B0C");
					ALog.verbose(TAG, "KestrelProtocol.parseBleCharacteristic: Wind Chill: %s", str);
					break;

				case 64:
					// Air flow takes bytes 0 to 2 at three decimals. Delta-T follows at offset 3.
					value = getCharacteristicValue(buffer, 0, 5, -3, 0xffffff);
					measurement.setAirFlow(value);
					str = formatValue(value, -3, "m3/s");
					ALog.verbose(TAG, "KestrelProtocol.parseBleCharacteristic: Air Flow: %s", str);

					value = getCharacteristicValue(buffer, 3, 2, -2, 0x8001);
					measurement.setDeltaT(value);
					str = formatValue(value, -2, "\u00B0C");
					ALog.verbose(TAG, "KestrelProtocol.parseBleCharacteristic: Delta-T: %s", str);

					value = getCharacteristicValue(buffer, 5, 5, -2, 0xffffff);
					measurement.setHumidityRatio(value);
					str = formatValue(value, -2, "g/kg");
					ALog.verbose(TAG, "KestrelProtocol.parseBleCharacteristic: Humidity Ratio: %s", str);
					break;

				default: // Other BLE characteristics are ignored
					break;
			}
		}
		else if (isK5Settings) {
			// Settings are decoded only for logging. The caller gets a fixed token naming which
			// settings characteristic was read.
			switch (id) {
				case 1: // Settings
					// Layout read here: log interval in bytes 0 to 2, then one byte each for wrap,
					// transmit rate, security level and setup flag, then two bytes of altitude at
					// 7 and one byte at 9.
					value = getCharacteristicValue(buffer, 0, 5, 0, null);
					str = formatValue(value, 0, "s");
					ALog.verbose(TAG, "KestrelProtocol.parseBleCharacteristic: Data log interval: %s", str);
					value = getCharacteristicValue(buffer, 3, 1, 0, null);
					str = formatValue(value, 0, "");
					ALog.verbose(TAG, "KestrelProtocol.parseBleCharacteristic: Wrap log: %s", str);
					value = getCharacteristicValue(buffer, 4, 1, 0, null);
					str = formatValue(value, 0, "s");
					ALog.verbose(TAG, "KestrelProtocol.parseBleCharacteristic: Measurement Tx rate: %s", str);
					value = getCharacteristicValue(buffer, 5, 1, 0, null);
					str = formatValue(value, 0, "");
					ALog.verbose(TAG, "KestrelProtocol.parseBleCharacteristic: Security Level: %s", str);
					value = getCharacteristicValue(buffer, 6, 1, 0, null);
					str = formatValue(value, 0, "");
					ALog.verbose(TAG, "KestrelProtocol.parseBleCharacteristic: Setup complete: %s", str);
					value = getCharacteristicValue(buffer, 7, 2, 0, null);
					str = formatValue(value, 0, "m");
					ALog.verbose(TAG, "KestrelProtocol.parseBleCharacteristic: Reference altitude: %s", str);
					value = getCharacteristicValue(buffer, 9, 1, 0, null);
					str = formatValue(value, 0, "s");
					ALog.verbose(TAG, "KestrelProtocol.parseBleCharacteristic: Auto-Shutdown: %s", str);
					msg = new EnvCommand("NK_K5_SETTINGS");
					break;

				case 2: // Commands
					msg = new EnvCommand("NK_K5_COMMANDS");
					break;

				case 3: // Name
					msg = new EnvCommand("NK_K5_NAME");
					break;

				case 4: // Date/Time
					msg = new EnvCommand("NK_K5_DATE_TIME");
					break;

				case 5: // Settings 2
					msg = new EnvCommand("NK_K5_SETTINGS2");
					break;

				default: // Unknown BLE characteristic
					break;
			}
		}
		else if (isDropSettings) {
			// Same tokens as the K5 branch, with an NK_DR_ prefix. Id 0 is the password
			// characteristic.
			switch (id) {
				case 0: // Password
					msg = new EnvCommand("NK_DR_PASSWORD");
					break;

				case 1: // Settings
					// Same layout as the K5 settings except that no auto-shutdown byte is read at
					// offset 9.
					value = getCharacteristicValue(buffer, 0, 5, 0, null);
					str = formatValue(value, 0, "s");
					ALog.verbose(TAG, "KestrelProtocol.parseBleCharacteristic: Data log interval: %s", str);
					value = getCharacteristicValue(buffer, 3, 1, 0, null);
					str = formatValue(value, 0, "");
					ALog.verbose(TAG, "KestrelProtocol.parseBleCharacteristic: Wrap log: %s", str);
					value = getCharacteristicValue(buffer, 4, 1, 0, null);
					str = formatValue(value, 0, "s");
					ALog.verbose(TAG, "KestrelProtocol.parseBleCharacteristic: Measurement Tx rate: %s", str);
					value = getCharacteristicValue(buffer, 5, 1, 0, null);
					str = formatValue(value, 0, "");
					ALog.verbose(TAG, "KestrelProtocol.parseBleCharacteristic: Security Level: %s", str);
					value = getCharacteristicValue(buffer, 6, 1, 0, null);
					str = formatValue(value, 0, "");
					ALog.verbose(TAG, "KestrelProtocol.parseBleCharacteristic: Setup complete: %s", str);
					value = getCharacteristicValue(buffer, 7, 2, 0, null);
					str = formatValue(value, 0, "m");
					ALog.verbose(TAG, "KestrelProtocol.parseBleCharacteristic: Reference altitude: %s", str);
					msg = new EnvCommand("NK_DR_SETTINGS");
					break;

				case 2: // Commands
					msg = new EnvCommand("NK_DR_COMMANDS");
					break;

				case 3: // Name
					msg = new EnvCommand("NK_DR_NAME");
					break;

				case 4: // Date/Time
					msg = new EnvCommand("NK_DR_DATE_TIME");
					break;

				case 5: // Button press
					msg = new EnvCommand("NK_DR_BUTTON_PRESSED");
					break;

				default: // Unknown BLE characteristic
					break;
			}
		}

		return msg;
	}

	/**
	 * Example: value 23.45, exponent -2 and unit "%" build format "%.2f%s" and give "23.45%". An
	 * exponent of 0 or more prints no decimals, and null prints "n/a".
	 */
	private static String formatValue(Float value, int exponent, String unit) {
		if (value == null) {
			return "n/a";
		}

		String format = "%.0f%s";
		if (exponent < 0) {
			// The doubled percent signs survive this first format, so -exponent 3 yields "%.3f%s".
			format = String.format(Locale.US, "%%.%df%%s", -exponent);
		}

		return String.format(format, value, unit);
	}

	/**
	 * Get float value from byte buffer. Value can be signed or unsigned.
	 * Unsigned values map special values to null.
	 * Value is multiplied by user-provided power of 10.
	 *
	 * @param buffer Byte buffer.
	 * @param start Starting offset in byte-bufffer.
	 * @param size Value type code (1 to 5).
	 * @param exponent Power of 10 exponent.
	 * @param unsignedMax Value mapped to null; no mapping if null.
	 *
	 * @return Value or null.
	 */
	private static Float getCharacteristicValue(byte[] buffer, int start, int size, int exponent, Integer unsignedMax) {
		// Turns raw little-endian bytes into a float scaled by 10^exponent. media is 10^-exponent,
		// so exponent -2 with raw 2345 gives 2345 / 100 = 23.45, and exponent 0 leaves the raw
		// value unchanged. Size codes 1 and 2 are tested against unsignedMax.shortValue(), so
		// 0x8001 becomes -32767 and a signed raw -32767 yields null. Code 3 uses Integer.equals and
		// codes 4 and 5 compare the raw 24 bits; a null unsignedMax never matches. The
		// callers' offsets step 2 bytes after codes 2 and 3 and 3 bytes after codes 4 and 5.
		Float value = null;
		Integer intValue = null;
		double media = Math.pow(10.0, -exponent);

		switch (size) {
			case 1:
				intValue = (int) ByteUtils.readUnsignedByte(buffer, start);
				if (unsignedMax == null || unsignedMax.shortValue() != intValue) {
					value = (float) (intValue / media);
				}
				break;

			case 2:
				intValue = (int) ByteUtils.readShort(buffer, start, Endianness.LITTLE);
				if (unsignedMax == null || unsignedMax.shortValue() != intValue) {
					value = (float) (intValue / media);
				}
				break;

			case 3: // unsigned
				intValue = ByteUtils.readUnsignedShort(buffer, start, Endianness.LITTLE);
				if (intValue.equals(unsignedMax)) {
					intValue = null;
				}
				else {
					value = (float) (intValue / media);
				}
				break;

			case 4: // Same as MediumInt
				intValue = ByteUtils.readMediumInt(buffer, start, Endianness.LITTLE);
				if (unsignedMax != null && (intValue & 0xffffff) == unsignedMax) {
					intValue = null;
				}
				else {
					value = (float) (intValue / media);
				}
				break;

			case 5:
				intValue = ByteUtils.readInt24(buffer, start, Endianness.LITTLE);
				if (unsignedMax != null && (intValue & 0xffffff) == unsignedMax) {
					intValue = null;
				}
				else {
					value = (float) (intValue / media);
				}
				break;

			// A size code outside 1 to 5 is logged and the method returns null.
			default:
				ALog.warn(TAG, "KestrelProtocol.getCharacteristicValue: Unhandled BLE Characteristic type.");
				break;
		}

		return value;
	}

	/**
	 * Bits are tested in order: present (0x01), then active (0x02), then valid (0x04). So 0x05
	 * reads "Inactive" even though its valid bit is set, 0x07 reads "Valid" and 0x03 reads
	 * "Invalid".
	 */
	private static String describeStatus(byte status) {
		boolean present = false;
		boolean active = false;
		boolean valid = false;

		present = (status & 0x01) > 0;
		if (!present) {
			return "Not Present";
		}

		active = (status & 0x02) > 0;
		if (!active) {
			return "Inactive";
		}

		valid = (status & 0x04) > 0;

		return String.format("%s", (valid ? "Valid" : "Invalid"));
	}

	/**
	 * Get BLE Characteristics to be read at initialization.
	 *
	 * @param serviceId BLE Service whose characteristics are requested.
	 * @return List of characteristics; null on error.
	 */
	@Override
	public ArrayList<UUID> getInitCharacteristics(UUID serviceId) {
		// Gives null for a null or unknown service, so callers must handle that before they
		// iterate.
		if (serviceId == null) {
			return null;
		}

		ArrayList<UUID> list = new ArrayList<>(5);

		// K5 returns eight UUIDs in this order: status, then settings, name and date, then the
		// four measurement blocks. The list grows past its starting capacity of 5.
		if (serviceId.equals(K5_SERVICE)) {
			list.add(MEASUREMENT_STATUS);
			list.add(K5_SETTINGS);
			list.add(K5_NAME);
			list.add(K5_DATE_TIME);
			list.add(SENSOR_MEASUREMENTS);
			list.add(DERIVED_MEASUREMENTS_1);
			list.add(DERIVED_MEASUREMENTS_2);
			list.add(DERIVED_MEASUREMENTS_3);
		}
		else if (serviceId.equals(DROP_SERVICE)) {
			// Drop returns settings, name and date, then all thirteen measurement characteristics
			// in id order.
			list.add(SETTINGS);
			list.add(NAME);
			list.add(DATE_TIME);
			list.add(DRY_BULB_TEMPERATURE);
			list.add(RELATIVE_HUMIDITY);
			list.add(HEAT_STRESS_INDEX);
			list.add(DEW_POINT);
			list.add(WET_BULB_TEMPERATURE);
			list.add(DELTA_T);
			list.add(STATION_PRESSURE);
			list.add(BAROMETRIC_PRESSURE);
			list.add(PRESSURE_TREND);
			list.add(DENSITY_ALTITUDE);
			list.add(HUMIDITY_RATIO);
			list.add(MOISTURE_CONTENT);
			list.add(RELATIVE_AIR_DENSITY);
		}
		else {
			ALog.warn(TAG, "KestrelProtocol.getInitCharacteristics: Unknown BLE Service: %s", serviceId);
			return null;
		}

		return list;
	}

	/**
	 * Return a list of notifiable BLE characteristics enabled by default.
	 * Usually contains sensor measurement updates.
	 *
	 * @param serviceId BLE Service
	 * @return List of characteristics; null on error.
	 */
	@Override
	public ArrayList<UUID> getDefaultNotifyCharacteristics(UUID serviceId) {
		if (serviceId == null) {
			return null;
		}

		ArrayList<UUID> list = new ArrayList<>(5);

		// Notify only on sensor data updates.
		if (serviceId.equals(K5_SERVICE)) {
			// Only the four K5 measurement blocks are subscribed; status and settings are read
			// once through getInitCharacteristics.
			list.add(SENSOR_MEASUREMENTS);
            list.add(DERIVED_MEASUREMENTS_1);
            list.add(DERIVED_MEASUREMENTS_2);
            list.add(DERIVED_MEASUREMENTS_3);
		}
		else if (serviceId.equals(DROP_SERVICE)) {
			// All thirteen Drop measurement characteristics are subscribed, and no settings
			// characteristic is.
			list.add(DRY_BULB_TEMPERATURE);
			list.add(RELATIVE_HUMIDITY);
			list.add(HEAT_STRESS_INDEX);
			list.add(DEW_POINT);
			list.add(WET_BULB_TEMPERATURE);
			list.add(DELTA_T);
			list.add(STATION_PRESSURE);
			list.add(BAROMETRIC_PRESSURE);
			list.add(PRESSURE_TREND);
			list.add(DENSITY_ALTITUDE);
			list.add(HUMIDITY_RATIO);
			list.add(MOISTURE_CONTENT);
			list.add(RELATIVE_AIR_DENSITY);
		}
		else {
			ALog.warn(TAG, "KestrelProtocol.getDefaultNotifyCharacteristics: Unknown BLE Service: %s", serviceId);
			return null;
		}

		return list;
	}

	/**
	 * Set current location. Not implemented for this protocol.
	 *
	 * @param location Current location.
	 */
	@Override
	public void setLocation(GeoPosition location) {
		// Not implemented.
	}

	/**
	 * Keeps the device for PollThread, then starts or stops polling for BT-type devices only.
	 * States other than CONNECTED and DISCONNECTED change nothing. The device must be a
	 * BtConnection, or the cast throws ClassCastException.
	 */
	@Override
	public void onInit(BaseDevice device, ConnectionState state) {
		connection = device;

		if (((BtConnection)device).getSettings() == BtDeviceManager.DeviceType.BT) { // Start/stop polling
			if (state == ConnectionState.CONNECTED) {
				startPolling();
			} else if (state == ConnectionState.DISCONNECTED) {
				stopPolling();
			}
		}
	}

	/**
	 * Cancelling first means a repeated CONNECTED leaves one thread, not two.
	 */
	private void startPolling() {
		stopPolling();
		pollThread = new PollThread();
		pollThread.start();
	}

	/**
	 * Does not wait for the thread to finish. The old thread leaves its loop the next time it
	 * checks running.
	 */
	private void stopPolling() {
		if (pollThread != null) {
			pollThread.cancel();
			pollThread = null;
		}
	}

	/**
	 * An inner class, so it reads and writes the outer instance's connection, lastRequestTime,
	 * lastResponseTime and the inherited pollRateMs.
	 */
	class PollThread extends Thread {
		/**
		 * Volatile because cancel sets it from a different thread than the one running the loop.
		 */
		private volatile boolean running = true;

		@Override
		public void run() {
			ALog.info(TAG, "PollThread.run: Starting thread...");
			this.setName("KestrelPollThread");

			// Handles a cancel that arrives before run begins.
			if (!running) {
				return;
			}
			// Backdating marks the device as answered long ago. On a fresh instance
			// lastRequestTime is 0, so the first loop polls at once. After a restart within
			// pollRateMs*100 ms of the last request, the 5-second rule applies instead.
			lastResponseTime = System.currentTimeMillis() - pollRateMs * 100L;
			byte[] request;
			try {
				// Requests end in a single carriage return, unlike the CRLF that parse needs on
				// incoming lines.
				request = "S\r".getBytes("US-ASCII");
			} catch (UnsupportedEncodingException e) {
				ALog.error(TAG, "PollThread.run: Cannot find encoding for US-ASCII. Aborting.");
				return;
			}
			try {
				while (true) {
					// Any state other than CONNECTED ends the thread, so a reconnect needs a new
					// onInit to start polling again.
					if (connection.getState() != ConnectionState.CONNECTED) {
						running = false;
						ALog.info(TAG, "PollThread.run: Connection lost. Exiting thread.");
						return;
					}

					// Poll when a response arrived and pollRateMs has passed since the last request,
					// or when 5 seconds have passed since the last request.
					long currentTime = System.currentTimeMillis();
					long ltime = currentTime - lastResponseTime;
					// Example with pollRateMs 1000: a request at t=0 and a data row at t=300 send
					// the next request at the first tick after t=1000. With no data row, it goes
					// at the first tick after t=5000.
					long lxtime = currentTime - lastRequestTime;
					if ((lastResponseTime > lastRequestTime && lxtime > pollRateMs) || lxtime > 5000) {
						ALog.verbose(TAG, "PollThread.run: Polling. Since Req: %d", lxtime);
						// The time is taken before the write, so a reply parsed during or right
						// after the write still counts as newer than the request.
						lastRequestTime = System.currentTimeMillis();
						connection.write(request);
					}

					// The 100 ms sleep sets the timing grain: polls and cancel checks happen only
					// on these ticks.
					OsTools.sleep(100);

					// Checked after the sleep, so a cancel stops the loop within about one tick,
					// before any further write.
					if (!running)
						break;
				}
			} catch (Exception e) {
				// Any exception from the state check, write or sleep ends the thread with this
				// warning; polling does not resume by itself.
				ALog.warn(TAG, String.format("PollThread.run: Connection to device %s was lost.", connection), e);
			}

			ALog.info(TAG, "PollThread.run: Terminating thread.");
		}

		/**
		 * Sets the flag, then interrupts, and returns without waiting; the loop exits when it next
		 * tests running or when the interrupt makes a call throw.
		 */
		public void cancel() {
			ALog.info(TAG, "PollThread.cancel: Stopping poll thread...");
			running = false;
			super.interrupt();
		}
	}

}
