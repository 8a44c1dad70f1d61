/*
 * Sets out the contract for a BLE sensor protocol: a subclass decodes raw bytes or a GATT
 * characteristic value into an EnvMessage, names the characteristics to read and to subscribe to
 * for a service, takes a location and handles an init step. The base stores only the protocol id
 * passed up by the subclass constructor and a poll rate, and prints both.
 */
package si.telvanor.ble.protocol.weatherflow;

import android.bluetooth.BluetoothGattCharacteristic;

import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;

import si.telvanor.bytes.Ref;
import si.telvanor.bt.model.BaseDevice;
import si.telvanor.bt.model.ConnectionState;
import si.telvanor.device.env.GeoPosition;
import si.telvanor.env.message.EnvMessage;

public abstract class BleProtocol {
    private static final String TAG = BleProtocol.class.getName();
    long pollRateMs;
    private int protocolId;

    public void setPollRate(long pollRateMs) {
        this.pollRateMs = pollRateMs;
    }

    @Override
    public String toString() {
        // Locale.US keeps the printed numbers in ASCII digits whatever the device locale is.
        return String.format(Locale.US, "EnvProtocol Id: %d, PollRate: %dms", protocolId, pollRateMs);
    }

    public BleProtocol(int protocolId) {
        this.protocolId = protocolId;
    }

    public abstract EnvMessage parse(byte[] data, int start, Ref<Integer> consumed);
    public abstract EnvMessage parseCharacteristic(BluetoothGattCharacteristic ch);
    public abstract void setLocation(GeoPosition location);

    public abstract ArrayList<UUID> getInitCharacteristics(UUID serviceUuid);
    public abstract ArrayList<UUID> getDefaultNotifyCharacteristics(UUID serviceUuid);

    public abstract void onInit(BaseDevice device, ConnectionState connectionState);
}
