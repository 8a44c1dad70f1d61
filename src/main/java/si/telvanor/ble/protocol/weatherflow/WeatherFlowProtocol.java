/*
 * Decodes readings from the standard Environmental Sensing service. getInitCharacteristics and
 * getDefaultNotifyCharacteristics list the same six characteristics for that service, and
 * parseCharacteristic maps each arriving value to one field of a new Measurement, using the 16-bit
 * number taken from its UUID. readValue does the byte decoding and decimal scaling, and
 * formatValue only renders values for the logs. The byte-stream parse just logs a warning and
 * returns null, setLocation and onInit are empty, and no state is kept between calls.
 */
package si.telvanor.ble.protocol.weatherflow;

import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Build;

import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;

import si.telvanor.bluetooth.BleServices;
import si.telvanor.bytes.ByteUtils;
import si.telvanor.bytes.Endianness;
import si.telvanor.bytes.Ref;
import si.telvanor.bt.model.BaseDevice;
import si.telvanor.bt.model.ConnectionState;
import si.telvanor.device.env.GeoPosition;
import si.telvanor.env.message.EnvMessage;
import si.telvanor.env.message.Measurement;
import si.telvanor.bt.log.ALog;

public class WeatherFlowProtocol extends BleProtocol {
    private static final String TAG = WeatherFlowProtocol.class.getName();

    public WeatherFlowProtocol() {
        super(3);
    }

    public static void register() {
    }

    @Override
    public EnvMessage parse(final byte[] data, final int offset, final Ref<Integer> consumed) {
        ALog.warn(TAG, "WeatherFlowProtocol.parse: Unexpected parse call on a BLE device.");
        return null;
    }

    @Override
    public EnvMessage parseCharacteristic(BluetoothGattCharacteristic ch) {
        // Below API level 18 Android has no BLE GATT support, so null is returned before any
        // characteristic access.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2)
            return null;

        Measurement m = null;
        UUID uuid = ch.getUuid();
        byte[] data = ch.getValue();

        // With no cached value there is nothing to decode, so no message is produced.
        if (data == null)
            return null;

        // 16-bit assigned number of the characteristic.
        int charNo = Integer.parseInt(uuid.toString().substring(4, 8), 16);

        // The fifth to eighth characters of the UUID string, for example "2a6e", parse as hex to
        // 0x2A6E, which selects the dry-bulb temperature case below.
        m = new Measurement();
        Float fval;
        switch (charNo) {
            case 0x2A6C:
                // Type 4 at prec -2 divides the raw value by 100, so raw 12345 gives 123.45. The
                // setter is called even when the result is null.
                fval = readValue(data, 0, 4, -2, null);
                m.setAltitude(fval);
                ALog.verbose(TAG, "BleEnvironmentalProtocol.parseBleCharacteristic: Altitude: %s", formatValue(fval, -2, "m"));
                break;
            case 0x2A6D:
                // Type 5 at prec -1 divides by 10, and the extra division by 100 gives the value
                // logged as mBar: raw 1013250 becomes 101325.0 and then 1013.25.
                fval = readValue(data, 0, 5, -1, null);
                if (fval != null) {
                    fval = fval / 100;
                    m.setStationPressure(fval);
                }
                ALog.verbose(TAG, "KestrelProtocol.parseBleCharacteristic: Station Pressure: %s", formatValue(fval, -3, "mBar"));
                break;
            case 0x2A6E:
                // Type 2 at prec -2, so raw 2150 gives 21.50.
                fval = readValue(data, 0, 2, -2, null);
                m.setDryBulbTemp(fval);
                ALog.verbose(TAG, "KestrelProtocol.parseBleCharacteristic: Dry Bulb Temp: %s", formatValue(fval, -2, "°C"));
                break;
            case 0x2A6F:
                // Humidity, wind speed and direction all use type 3 at prec -2, so raw 4575 gives
                // 45.75.
                fval = readValue(data, 0, 3, -2, null);
                m.setRelativeHumidity(fval);
                ALog.verbose(TAG, "KestrelProtocol.parseBleCharacteristic: Relative Humidity: %s", formatValue(fval, -2, "%"));
                break;
            case 0x2A70:
                fval = readValue(data, 0, 3, -2, null);
                m.setWindSpeed(fval);
                ALog.verbose(TAG, "KestrelProtocol.parseBleCharacteristic: Wind Speed: %s", formatValue(fval, -2, "m/s"));
                break;
            case 0x2A71:
                fval = readValue(data, 0, 3, -2, null);
                m.setTrueDirection(fval);
                ALog.verbose(TAG, "KestrelProtocol.parseBleCharacteristic: True Direction: %s", formatValue(fval, -2, "°"));
                break;
            // Any other characteristic yields null, so callers get a message only for the six
            // handled numbers.
            default:
                m = null;
                break;
        }

        return m;
    }

    /**
     * For prec < 0 a format with -prec decimals is built first, so prec -2 gives "%.2f%s" and 21.5
     * with "°C" prints "21.50°C". Any prec of 0 or more prints whole numbers, and a null value
     * prints "n/a".
     */
    private static String formatValue(Float value, int prec, String valueUnit) {
        String valueS = "n/a";
        String format;
        if (value != null) {
            if (prec < 0)
                format = String.format(Locale.US, "%%.%df%%s", -prec);
            else
                format = "%.0f%s";
            valueS = String.format(format, value, valueUnit);
        }
        return valueS;
    }

    // Reads a little-endian value of the given data type (1-5), divided by 10^-prec;
    // returns null when the raw value equals ignoreVal.
    private static Float readValue(byte[] data, int offs, int dtype, int prec, Integer ignoreVal) {
        Float fval = null;
        Integer value;
        // prec -2 gives a scale of 100 and prec 0 a scale of 1. Dividing an int by this double
        // keeps the fraction.
        final double scale = Math.pow(10.0, -prec);

        switch (dtype) {
            case 1:
                value = (int) ByteUtils.readUnsignedByte(data, offs);
                // For types 1 and 2 ignoreVal is narrowed to short before it is compared with the
                // raw int.
                if (ignoreVal == null || ignoreVal.shortValue() != value)
                    fval = (float) (value / scale);
                break;
            case 2:
                value = (int) ByteUtils.readShort(data, offs, Endianness.LITTLE);
                if (ignoreVal == null || ignoreVal.shortValue() != value)
                    fval = (float) (value / scale);
                break;
            case 3:
                value = ByteUtils.readUnsignedShort(data, offs, Endianness.LITTLE);
                // equals with a null ignoreVal is false, so passing null converts every raw value.
                if (!value.equals(ignoreVal))
                    fval = (float) (value / scale);
                break;
            case 4:
                value = ByteUtils.readMediumInt(data, offs, Endianness.LITTLE);
                if (!value.equals(ignoreVal))
                    fval = (float) (value / scale);
                break;
            case 5:
                value = ByteUtils.readInt24(data, offs, Endianness.LITTLE);
                if (!value.equals(ignoreVal))
                    fval = (float) (value / scale);
                break;
            // An unknown type leaves fval null after the warning.
            default:
                ALog.warn(TAG, "WeatherFlowProtocol.getCharacteristicValue: Unhandled BLE Characteristic type.");
                break;
        }
        return fval;
    }

    @Override
    public ArrayList<UUID> getInitCharacteristics(UUID serviceUuid) {
        // A null service yields null rather than an empty list.
        if (serviceUuid == null)
            return null;

        ArrayList<UUID> characteristics = new ArrayList<>(5);

        // Only the Environmental Sensing service is recognised. Any other service is logged and
        // gets null, so callers must handle null as well as a list.
        if (serviceUuid.equals(BleServices.ENVIRONMENTAL_SENSING_SERVICE)) {
            // Read environment service data.
            characteristics.add(BleServices.ELEVATION);
            characteristics.add(BleServices.PRESSURE);
            characteristics.add(BleServices.TEMPERATURE);
            characteristics.add(BleServices.HUMIDITY);
            characteristics.add(BleServices.TRUE_WIND_SPEED);
            characteristics.add(BleServices.TRUE_WIND_DIRECTION);
        } else {
            ALog.warn(TAG, "WeatherFlowProtocol.getInitCharacteristics: Unknown BLE Service: %s", serviceUuid);
            characteristics = null;
        }
        return characteristics;
    }

    @Override
    public ArrayList<UUID> getDefaultNotifyCharacteristics(UUID serviceUuid) {
        if (serviceUuid == null)
            return null;

        ArrayList<UUID> notifyCharacteristics = new ArrayList<>(5);

        // The list holds the same six UUIDs in the same order as getInitCharacteristics, so every
        // readable characteristic is also subscribed.
        if (serviceUuid.equals(BleServices.ENVIRONMENTAL_SENSING_SERVICE)) {
            // Read environment service data.
            notifyCharacteristics.add(BleServices.ELEVATION);
            notifyCharacteristics.add(BleServices.PRESSURE);
            notifyCharacteristics.add(BleServices.TEMPERATURE);
            notifyCharacteristics.add(BleServices.HUMIDITY);
            notifyCharacteristics.add(BleServices.TRUE_WIND_SPEED);
            notifyCharacteristics.add(BleServices.TRUE_WIND_DIRECTION);
        } else {
            ALog.warn(TAG, "WeatherFlowProtocol.getDefaultNotifyCharacteristics: Unknown BLE Service: %s", serviceUuid);
            notifyCharacteristics = null;
        }
        return notifyCharacteristics;
    }

    @Override
    public void setLocation(GeoPosition location) {
    }

    @Override
    public void onInit(BaseDevice device, ConnectionState connectionState) {
    }
}
