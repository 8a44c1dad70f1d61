package si.telvanor.lrf.device;

import android.bluetooth.BluetoothGattCharacteristic;

import java.nio.ByteBuffer;
import java.util.Arrays;

import si.telvanor.bluetooth.BtConnection;
import si.telvanor.bt.model.BaseDevice;
import si.telvanor.bt.model.ConnectionState;
import si.telvanor.bt.model.DeviceListener;
import si.telvanor.bt.model.TransportType;
import si.telvanor.lrf.model.Measurement;
import si.telvanor.lrf.model.Options;
import si.telvanor.lrf.model.Packet;
import si.telvanor.lrf.model.PacketType;
import si.telvanor.lrf.model.Raw;
import si.telvanor.lrf.model.Status;
import si.telvanor.lrf.parser.LrfProtocol;
import si.telvanor.lrf.parser.LrfProtocolParser;
import si.telvanor.bt.log.ALog;
import si.telvanor.serial.PortDataListener;
import si.telvanor.serial.PortInfo;
import si.telvanor.serial.SerialConnection;
import si.telvanor.bytes.Ref;

/**
 * A class to manage connected LRF device.
 */
public class LrfDevice implements DeviceListener, PortDataListener {
    // -------------------------- STATIC VARIABLES --------------------------

    private static final String TAG = LrfDevice.class.getName();

    // --------------------------- CONSTRUCTORS ---------------------------

    public String getName() {
        // Devices are keyed by this name in LrfManager, so it must match the port path used for
        // lookups there.
        return connection.getName();
    }

    /**
     * Replacing the protocol drops any buffered bytes, because a partial frame from the old
     * protocol would be misread by the new one.
     */
    public void setProtocol(LrfProtocol protocol) {
        this.protocol = protocol;

        buffer.clear();
    }

    /**
     * Only serial and Bluetooth connections get this device as a data listener. With any other
     * transport no data ever arrives.
     */
    LrfDevice(LrfManager manager, BaseDevice connection, LrfProtocol protocol) {
        this.manager = manager;
        this.connection = connection;

        // The buffer stays in write mode: position is the count of valid bytes from index 0. It
        // grows on demand in handleRxData.
        buffer = ByteBuffer.allocate(1024);

        if (connection.getTransportType() == TransportType.SERIAL) {
            bluetoothConnection = null;
            serialConnection = (SerialConnection) connection;
            serialConnection.addDataListener(this);
        } else if (connection.getTransportType() == TransportType.BLUETOOTH) {
            serialConnection = null;
            bluetoothConnection = (BtConnection) connection;
            bluetoothConnection.addDataListener(this);
        } else {
            serialConnection = null;
            bluetoothConnection = null;
        }

        this.protocol = protocol;
    }

    // -------------------------- INSTANCE VARIABLES --------------------------

    // Incoming data buffer
    private ByteBuffer buffer;

    private final SerialConnection serialConnection;
    private final BtConnection bluetoothConnection;
    private BaseDevice connection;

    // Protocol
    private LrfProtocol protocol;

    // Instance of the LrfManager class to notify of events
    private LrfManager manager;

    // --------------------- INTERFACE DeviceListener ---------------------

    @Override
    public void onConnectionStateChange(String device, ConnectionState status) {

    }

    @Override
    public void onBleCharacteristicReceived(BluetoothGattCharacteristic characteristic) {
    }

    // --------------------- Transmission statistics ---------------------

    // Current time of transmission start marked after a period of inactivity (pause between
    // transmission).
    private Long transmissionStart;
    // Time of last data received in a transmission.
    private Long lastRxTime;
    private int transmissionBytes;

    // =============================== Buffer methods ===============================

    /**
     * Removes specified number of bytes from position of head byte buffer. Shift remaining bytes
     * over the start position, clear remaining bytes and set position to rest of available bytes.
     *
     * @param byteBuffer
     *     Buffer to remove the bytes from
     * @param bytes
     *     Number of bytes to remove
     */
    private static void removeHeadBytes(ByteBuffer byteBuffer, int bytes) {
        // The position is the number of valid bytes, since the buffer is never flipped.
        int availableBytes = byteBuffer.position();
        if (bytes == availableBytes) {
            ALog.info(TAG, "LrfDevice.removeHeadByteBuffer: Clearing buffer.");
            // Exactly the right amount of bytes; clear array and set position
            byteBuffer.position(0);
            Arrays.fill(byteBuffer.array(), (byte)0x00);
        } else if (bytes > availableBytes) {
            ALog.warn(TAG, "LrfDevice.removeHeadByteBuffer: Cannot remove more bytes than available. Removing all available bytes.");
            // Too much byts to remove; remove all
            byteBuffer.position(0);
            Arrays.fill(byteBuffer.array(), (byte)0x00);
        } else {
            // Remove bytes from start if there are enough bytes to remove rest
            ALog.verbose(TAG, "LrfDevice.removeHeadByteBuffer: Removing %d bytes.", bytes);
            // Example: position 10, remove 4. Bytes 4..9 move to 0..5, 6..9 are zeroed, and the
            // position becomes 6.
            int nRemainingBytes = availableBytes - bytes;
            byte[] byteArray = byteBuffer.array();
            // Shift bytes to start
            System.arraycopy(byteArray, bytes, byteArray, 0, nRemainingBytes);
            // Zero rest of the buffer
            Arrays.fill(byteArray, nRemainingBytes, nRemainingBytes + bytes, (byte)0x00);
            // Set position to remaining bytes
            byteBuffer.position(nRemainingBytes);
        }
    }

    // --------------------- Incomming data handling ---------------------

    /**@see PortDataListener#onDataReceived(PortInfo, byte[]) */
    @Override
    public void onDataReceived(PortInfo port, byte[] data) {
        // Serial delivers whole arrays, so the array length is the valid byte count.
        handleRxData(data, data.length);
    }

    /**
     * Data received over a Bluetooth connection.
     */
    @Override
    public void onDataReceived(byte[] data, int length) {
        handleRxData(data, length);
    }

    /**
     * Append received bytes to the buffer, parse all full packets available and remove the parsed
     * bytes from the head of the buffer.
     *
     * @param data
     *     Byte array (data packet)
     * @param bytes
     *     Number of valid bytes in the data array
     */
    private void handleRxData(byte[] data, int bytes) {
        // Timing state below feeds only the rate logged in handleLrfData. Parsing does not depend
        // on it.
        ALog.verbose(TAG, "LrfDevice.handleRxData: Received %d bytes. Previously in buffer: %d.", bytes, buffer.position());

        // Report Tx speed
        long now = System.currentTimeMillis();
        // The first chunk ever received starts the first transmission.
        if (transmissionStart == null) {
            ALog.warn(TAG, "LrfDevice.handleRxData: New transmission start.");
            transmissionStart = now;
            transmissionBytes = 0;
        } else if (lastRxTime != null && (now - lastRxTime) >= 3000L) {
            // A pause of 3 s or more starts a new transmission
            ALog.warn(TAG, "LrfDevice.handleRxData: Next transmission start.");
            transmissionStart = now;
            transmissionBytes = 0;
        }
        // Counts every received chunk, including bytes not yet parsed into a packet.
        transmissionBytes += bytes;
        lastRxTime = now;

        // Store bytes in buffer
        if (bytes < buffer.remaining()) {
            // Append received bytes to buffer
            buffer.put(data, 0, bytes);
        } else {
            // Resize buffer
            buffer = resizeBuffer(buffer, bytes);
            // After growing, capacity is at least position plus twice the incoming size, so the
            // put below always fits.
            ALog.info(TAG, "LrfDevice.handleRxData: Buffer overflow - resized Buffer to %d bytes.", buffer.capacity());

            buffer.put(data, 0, bytes);
        }

        // Parse incoming bytes and remove all full packets available
        int parsedPackets = 0; // The number of full packets parsed
        // Carries the parsed byte count out of protocol.parse. Its final value is the number of
        // bytes dropped from the head.
        Ref<Integer> parsedBytesRef = new Ref<>(0);
        Packet lrfData = null;
        // The array is fetched after any resize, so it is the current backing array.
        byte[] byteArray = buffer.array();
        int currentEnd = buffer.position();

        // The loop goes on while parse returns a packet or consumes bytes (a sentence that gives
        // no packet), so several packets in one chunk are all handled here.
        int consumedBefore;
        do {
            consumedBefore = parsedBytesRef.value;
            // Parse present data
            lrfData = protocol.parse(byteArray, currentEnd, parsedBytesRef);
            if (lrfData != null) {
                // Packet data found
                parsedPackets++;
                handleLrfData(lrfData);
            }
        } while (lrfData != null || parsedBytesRef.value > consumedBefore);

        // Remove parsed bytes from buffer
        if (parsedBytesRef.value > 0) {
            // Only consumed bytes are removed, so a partial frame stays buffered until the rest
            // arrives.
            removeHeadBytes(buffer, parsedBytesRef.value);
        }
    }

    // =============================== Packet handling ===============================

    /**
     * Bytes array was parsed and returned. Decide what to do with data.
     *
     * @param packet
     *     A parsed packet
     */
    private void handleLrfData(Packet packet) {
        // Report Tx speed
        long txTime = 0;
        // Example: 4096 bytes with 2000 ms between the first and last chunk give 2048 bytes/s. A
        // single chunk gives txTime 0 and a reported rate of 0.
        if (transmissionStart != null && lastRxTime != null) {
            txTime = lastRxTime - transmissionStart;
        }
        int bytesPerSecond = txTime > 0 ? (int) ((1000 * transmissionBytes) / txTime) : 0;
        ALog.warn(TAG, "LrfDevice.handleLrfData: Received: %s. Tx Size: %d, Time: %dms @ %d bytes/s", packet, transmissionBytes, txTime, bytesPerSecond);

        PacketType packetType = packet.getType();

        // The reply is written before listeners are notified, so it goes out even if a listener
        // fails.
        if (protocol.getProtocolId() == 7) {
            // Protocol 7 replies to each received measurement
            if (packetType == PacketType.MEASUREMENT) {
                byte[] replyCmd = LrfProtocolParser.buildCommand(packetType, LrfProtocolParser.PacketDirection.REPLY, (byte) 0);
                connection.write(replyCmd);
            }
        }

        // Packet types not listed here are parsed but not forwarded.
        switch (packetType) {
            case MEASUREMENT:
                Measurement measurement = (Measurement) packet;
                manager.notifyMeasurement(protocol, measurement);
                break;

            case STATUS:
                Status status = (Status) packet;
                manager.notifyStatus(protocol, status);
                break;

            case OPTIONS:
                Options options = (Options) packet;
                manager.notifyOptions(protocol, options);
                break;

            case RAW:
                Raw raw = (Raw) packet;
                manager.notifyRaw(protocol, raw);
                break;
        }
    }

    // =============================== Buffer methods ===============================

    /**
     * Resize ByteBuffer to the larger of double its size or its size plus twice the additional
     * size, keeping its content and position.
     *
     * @param buffer
     *     Buffer to resize
     * @param addBytes
     *     Number of additional bytes
     * @return A new ByteBuffer instance
     */
    private static ByteBuffer resizeBuffer(ByteBuffer buffer, int addBytes) {
        int index = buffer.position();

        byte[] byteArray = buffer.array();
        byteArray = growArray(byteArray, addBytes);

        // wrap sets the limit to the new capacity. The old position is restored so appending
        // continues after the kept bytes.
        buffer = ByteBuffer.wrap(byteArray);
        buffer.position(index);

        return buffer;
    }

    /**
     * Grow the array to the larger of double its size or its size plus twice the number of
     * additional bytes. The array is copied.
     *
     * @param array
     *     Byte array to grow
     * @param addBytes
     *     Number of additional bytes
     * @return A grown byte array
     */
    private static byte[] growArray(byte[] array, int addBytes) {
        // Example: length 1024 and 100 new bytes give max(2048, 1224) = 2048.
        int newSize = Math.max(array.length * 2, array.length + addBytes * 2);

        byte[] newByteArray = new byte[newSize];
        System.arraycopy(array, 0, newByteArray, 0, array.length);

        return newByteArray;
    }
    // =============================== Final ===============================

    public void disconnect() {
        // Only stops receiving data. The port itself is closed by LrfManager.
        if (serialConnection != null) {
            serialConnection.removeDataListener(this);
        }
        if (bluetoothConnection != null) {
            bluetoothConnection.removeDataListener(this);
        }
    }
}
