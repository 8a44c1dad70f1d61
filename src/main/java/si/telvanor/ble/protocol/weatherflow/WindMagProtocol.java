/*
 * Decodes a vendor GATT service whose weather-data characteristic packs a wind rotation count,
 * magnetometer axes, temperature, humidity and pressure into one packet. parseCharacteristic
 * accepts UUIDs that start with 961f000, and for the one ending in 05 it reads fixed offsets into
 * a Measurement. rpmToSpeed turns the split rotation count into wind speed, and headingFromXYZ
 * turns magnetometer X and Z into a heading. The heading is corrected with the declination from
 * the GeomagneticField built by setLocation, so setLocation must run before parsing for true and
 * magnetic directions to differ.
 */
package si.telvanor.ble.protocol.weatherflow;

import android.bluetooth.BluetoothGattCharacteristic;
import android.hardware.GeomagneticField;
import android.os.Build;

import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;

import si.telvanor.bluetooth.UuidNames;
import si.telvanor.bytes.ByteUtils;
import si.telvanor.bytes.Endianness;
import si.telvanor.bytes.Ref;
import si.telvanor.bt.model.BaseDevice;
import si.telvanor.bt.model.ConnectionState;
import si.telvanor.device.env.GeoPosition;
import si.telvanor.env.message.EnvMessage;
import si.telvanor.env.message.Measurement;
import si.telvanor.bt.log.ALog;

public class WindMagProtocol extends BleProtocol {
    private static final String TAG = WindMagProtocol.class.getName();

    /**
     * The 961f00NN UUIDs share everything except the last two digits of the first group, and
     * parseCharacteristic relies on this to identify them.
     */
    public static final UUID
            // Firmware update service.
            WF_FW_UPDATE_SERVICE    = UUID.fromString("00001530-1212-efde-1523-785feabcd123"),
            NK_K5_SERVICE = UUID.fromString("961f0001-d2d6-43e3-a417-3bb8217e0e01"),
            FW_UPDATE_DFU_CONTROL   = UUID.fromString("00001531-1212-efde-1523-785feabcd123"),
            FW_UPDATE_DFU_PACKET    = UUID.fromString("00001532-1212-efde-1523-785feabcd123"),
            ANEMOMETER_CONFIG = UUID.fromString("961f0002-d2d6-43e3-a417-3bb8217e0e01"),
            MAGNETOMETER_CONFIG = UUID.fromString("961f0003-d2d6-43e3-a417-3bb8217e0e01"),
            SIGNAL_TX_LEVEL_CONFIG = UUID.fromString("961f0004-d2d6-43e3-a417-3bb8217e0e01"),
            WEATHER_DATA = UUID.fromString("961f0005-d2d6-43e3-a417-3bb8217e0e01"),
            BUTTON_STATUS = UUID.fromString("961f0006-d2d6-43e3-a417-3bb8217e0e01");

    /**
     * This stays null until setLocation runs, and while it is null the true direction equals the
     * magnetic one.
     */
    private GeomagneticField geomagneticField;

    /**
     * The bounds start inverted, so each midpoint (32767 + -32767) / 2 is 0. While these initial
     * values stand, headingFromXYZ uses the raw axes unshifted.
     */
    private int minX = 32767, maxX = -32767, minZ = 32767, maxZ = -32767;
    /**
     * Counts packets in which all three magnetometer axes were decoded.
     */
    private int magReadCount = 0;

    public WindMagProtocol() {
        super(2);
    }

    /**
     * Gives each of the nine UUIDs above a readable name in UuidNames, two as services and seven
     * as characteristics.
     */
    public static void registerNames() {
        // Register UUID names.
        UuidNames.addServiceName(WF_FW_UPDATE_SERVICE, "WF FW Update Service");
        UuidNames.addServiceName(NK_K5_SERVICE, "NK K5 Service");
        UuidNames.addCharacteristicName(FW_UPDATE_DFU_CONTROL, "FW Update DFU Control point");
        UuidNames.addCharacteristicName(FW_UPDATE_DFU_PACKET, "FW Update DFU Packet");
        UuidNames.addCharacteristicName(ANEMOMETER_CONFIG, "Anemometer Config");
        UuidNames.addCharacteristicName(MAGNETOMETER_CONFIG, "Magnetometer Config");
        UuidNames.addCharacteristicName(SIGNAL_TX_LEVEL_CONFIG, "Signal Tx level Config");
        UuidNames.addCharacteristicName(WEATHER_DATA, "Weather data");
        UuidNames.addCharacteristicName(BUTTON_STATUS, "Button status");
    }

    @Override
    public EnvMessage parse(final byte[] data, final int offset, final Ref<Integer> consumed) {
        // Data for this protocol arrives through parseCharacteristic, so the byte-stream entry
        // point only logs a warning and returns null.
        ALog.warn(TAG, "WeatherFlowProtocol.parse: Unexpected parse call on a BLE device.");
        return null;
    }

    @Override
    public EnvMessage parseCharacteristic(BluetoothGattCharacteristic ch) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2)
            return null;

        Measurement m = null;
        UUID uuid = ch.getUuid();
        byte[] data = ch.getValue();

        if (data == null)
            return null;

        String s = uuid.toString();
        // Only the first seven characters are checked. For "961f0005-..." characters 6 to 8 are
        // "05", so charNo is 5.
        boolean baseUuid = s.startsWith("961f000");
        // This parse runs before the prefix check, but a UUID string always has hex digits at
        // these positions, so it cannot throw.
        int charNo = Integer.parseInt(s.substring(6, 8), 16);

        if (baseUuid) {
            // Any UUID with the prefix gets a Measurement, so a characteristic other than 05
            // returns an empty Measurement, while a UUID without the prefix returns null.
            m = new Measurement();
            switch (charNo) {
                case 0x05: {
                    // Weather Data
                    Integer windHi, windLo, mx, my, mz;
                    // 0: Wind RPM low part.
                    windLo = readIntValue(data, 0, 3, 0);
                    // 2, 4, 6: Magnetometer X, Y, Z.
                    mx = readIntValue(data, 2, 2, 0);
                    my = readIntValue(data, 4, 2, 0);
                    mz = readIntValue(data, 6, 2, 0);
                    // readIntValue returns null only for an unhandled type, so with type 2 this
                    // check passes. Y is only logged and is not used for the heading.
                    if (mx != null && my != null && mz != null) {
                        ++magReadCount;
                        float mdir = (float) headingFromXYZ(mx, my, mz);
                        ALog.info(TAG, "WeatherFlowProtocol.parseBleCharacteristic: Raw Mag values [%d, %d, %d]", mx, my, mz);

                        m.setMagneticDirection(mdir);

                        // Example: 355 plus a declination of 10 gives 365, and (365 + 360) % 360
                        // is 5. A magnetic heading of 5 with -10 gives -5, which becomes 355.
                        float tdir = mdir;
                        if (geomagneticField != null) {
                            tdir += geomagneticField.getDeclination();
                            tdir = (tdir + 360) % 360;
                        }
                        m.setTrueDirection(tdir);

                        ALog.info(TAG, "WeatherFlowProtocol.parseBleCharacteristic: Mag. Direction: %s", formatValue(tdir, 0, "°"));
                    }
                    // Type 2 at prec -1 divides by 10, so raw 215 gives 21.5.
                    Float tempDry = readValue(data, 8, 2, -1, null);
                    m.setDryBulbTemp(tempDry);
                    ALog.verbose(TAG, "WeatherFlowProtocol.parseBleCharacteristic: Dry Bulb Temp: %s", formatValue(tempDry, -1, "°C"));

                    // With prec 0 the scale is 1, so humidity is a whole number.
                    Float humi = readValue(data, 10, 2, 0, null);
                    m.setRelativeHumidity(humi);
                    ALog.verbose(TAG, "WeatherFlowProtocol.parseBleCharacteristic: Relative Humidity: %s", formatValue(humi, 0, "%"));

                    // Type 3 at prec -1, so raw 10132 is logged as 1013.2 mBar.
                    Float pressure = readValue(data, 12, 3, -1, null);
                    m.setStationPressure(pressure);
                    ALog.verbose(TAG, "WeatherFlowProtocol.parseBleCharacteristic: Station Pressure: %s", formatValue(pressure, -1, "mBar"));

                    // 14: Wind RPM high byte.
                    windHi = readIntValue(data, 14, 1, 0);
                    if (windLo != null && windHi != null) {
                        // The high byte sits above the 16 low bits: hi 0x01 and lo 0x0234 give
                        // 0x010234, which is 66100.
                        int rpmRaw = (windHi << 16) | windLo;
                        ALog.info(TAG, "WeatherFlowProtocol.parseBleCharacteristic: RPM raw value: 0x%06x = %d", rpmRaw, rpmRaw);
                        Float windSpeed = rpmToSpeed(rpmRaw);
                        m.setWindSpeed(windSpeed);

                        ALog.info(TAG, "WeatherFlowProtocol.parseBleCharacteristic: Wind Speed: %s",
                                formatValue(windSpeed, -5, "m/s"));
                    } else {
                        ALog.warn(TAG, "WeatherFlowProtocol.parseBleCharacteristic: Unable to obtain RPM value. Hi: %d, Lo: %d", windHi, windLo);
                    }
                    break;
                }

                default:
                    break;
            }
        }

        return m;
    }

    /**
     * A count of 1000 gives 0.154614 + 0.975 = 1.129614, and 2000 gives 0.52436 + 1.51 = 2.03436.
     * The two lines nearly meet at the split: 1680 gives about 1.7926 and 1681 about 1.7935.
     */
    private float rpmToSpeed(int rpm) {
        // Linear conversion in two ranges split at 1680; below 60 the speed is zero.
        double a, b;
        if (rpm > 1680) {
            a = 755e-6;
            b = 0.52436;
        } else {
            a = 975e-6;
            b = 0.154614;
        }

        // The below-60 test runs after the branch choice and overrides it, so any count up to 59
        // gives 0.
        return (rpm < 60) ? 0 : (float) (b + a * rpm);
    }
    /**
     * Shifts X and Z by the midpoints of their recorded bounds, negates Z, and turns atan2 into a
     * heading offset by 90 degrees. For example, x = 100 and z = 0 give 90, and x = 0 and z = 100
     * give adjZ = -100 and atan2 = -90, so the heading is 0.
     */
    private double headingFromXYZ(int x, int y, int z) {
        int oX = (minX + maxX) / 2;
        int oZ = (minZ + maxZ) / 2;

        float adjX = x - oX, adjZ;
        adjZ = -(z - oZ);

        double angle = 90 + Math.toDegrees(Math.atan2(adjZ, adjX));

        ALog.verbose(TAG, "WeatherFlowProtocol.getHeadingFromXYZ: Raw: [%d/%d/%d, %d, %d/%d/%d], Adj: [X: %.0f, Z:%.0f], Angle: %.0f",
                minX, x, maxX, y, minZ, z, maxZ, adjX, adjZ, angle);

        // 90 plus atan2 lies in (-90, 270]. Adding 360 before % maps it into [0, 360), so an atan2
        // of -135 gives -45 and then 315.
        angle = (angle + 360) % 360;

        return angle;
    }

    /**
     * Same rendering as in WeatherFlowProtocol: prec -1 builds "%.1f%s", and a null value prints
     * "n/a".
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
        // prec -1 gives a scale of 10, so raw 215 gives 21.5. prec 0 leaves the value unchanged.
        final double scale = Math.pow(10.0, -prec);

        switch (dtype) {
            case 1:
                value = (int) ByteUtils.readUnsignedByte(data, offs);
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
            default:
                ALog.warn(TAG, "WeatherFlowProtocol.getCharacteristicValue: Unhandled BLE Characteristic type.");
                break;
        }
        return fval;
    }

    // Reads a little-endian integer of the given data type (1-5), divided (prec < 0)
    // or multiplied (prec >= 0) by 10^|prec|.
    private Integer readIntValue(byte[] data, int offs, int dtype, int prec) {
        final int scale = (int) Math.pow(10, Math.abs(prec));
        Integer value;
        switch (dtype) {
            case 1:
                value = (int) ByteUtils.readUnsignedByte(data, offs);
                value = (prec < 0) ? value / scale : value * scale;
                break;
            case 2:
                value = (int) ByteUtils.readShort(data, offs, Endianness.LITTLE);
                value = (prec < 0) ? value / scale : value * scale;
                break;
            case 3:
                value = ByteUtils.readUnsignedShort(data, offs, Endianness.LITTLE);
                value = (prec < 0) ? value / scale : value * scale;
                break;
            case 4:
                value = ByteUtils.readMediumInt(data, offs, Endianness.LITTLE);
                value = (prec < 0) ? value / scale : value * scale;
                break;
            case 5:
                value = ByteUtils.readInt24(data, offs, Endianness.LITTLE);
                value = (prec < 0) ? value / scale : value * scale;
                break;
            default:
                // An unknown type yields null, which parseCharacteristic checks before using the
                // axes or the wind bytes.
                value = null;
                ALog.warn(TAG, "WeatherFlowProtocol.getCharacteristicIntValue: Unhandled BLE Characteristic type.");
                break;
        }
        return value;
    }

    @Override
    public ArrayList<UUID> getInitCharacteristics(UUID serviceUuid) {
        if (serviceUuid == null)
            return null;

        ArrayList<UUID> characteristics = new ArrayList<>(5);

        // Only the vendor service is recognised, with four characteristics to read. Any other
        // service is logged and returns null.
        if (serviceUuid.equals(WindMagProtocol.NK_K5_SERVICE)) {
            characteristics.add(ANEMOMETER_CONFIG);
            characteristics.add(MAGNETOMETER_CONFIG);
            characteristics.add(SIGNAL_TX_LEVEL_CONFIG);
            characteristics.add(WEATHER_DATA);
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

        // Only the weather-data characteristic is subscribed, and it is the one case
        // parseCharacteristic decodes.
        if (serviceUuid.equals(WindMagProtocol.NK_K5_SERVICE)) {
            notifyCharacteristics.add(WEATHER_DATA);
        } else {
            ALog.warn(TAG, "WeatherFlowProtocol.getDefaultNotifyCharacteristics: Unknown BLE Service: %s", serviceUuid);
            notifyCharacteristics = null;
        }
        return notifyCharacteristics;
    }

    @Override
    public void setLocation(GeoPosition location) {
        // The field is computed for the current time and location, so the declination stays fixed
        // until setLocation is called again.
        geomagneticField = new GeomagneticField(
                (float) location.getLatitude(),
                (float) location.getLongitude(),
                (float) location.getAltitude(),
                System.currentTimeMillis());
    }

    @Override
    public void onInit(BaseDevice device, ConnectionState connectionState) {
    }
}
