/*
 * Callbacks that EnvManager invokes on each registered listener: one when a device's connection
 * changes, and one for each measurement, passed with its protocol.
 */
package si.telvanor.device.env;

import si.telvanor.env.message.Measurement;
import si.telvanor.ble.protocol.weatherflow.BleProtocol;

/**
 * Bluetooth/BLE environmental sensor data listener interface.
 *
 */
public interface EnvListener {

    void onDeviceConnectionChanged(EnvDevice device, boolean connected);

    void onMeasurement(BleProtocol protocol, Measurement measurement);
}
