/*
 * Binds one environmental sensor connection to its EnvManager. It subscribes to the connection,
 * picks a parsing protocol from the BLE services found during DISCOVERY, and turns incoming data
 * into measurements for the manager. Stream bytes are gathered in a growing ByteBuffer and parsed
 * repeatedly until no further message comes out, after which the consumed bytes are shifted out.
 * BLE characteristics are parsed one at a time and merged into the latest measurement.
 * Connection-state changes drive the setup order: DISCOVERY chooses the protocol and queues
 * initial polls, CONNECTED registers the device and enables notifications, and DISCONNECTED
 * removes it.
 */
package si.telvanor.device.env;

import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Build;
import android.text.TextUtils;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import si.telvanor.ble.protocol.weatherflow.BleProtocol;
import si.telvanor.ble.protocol.weatherflow.KestrelProtocol;
import si.telvanor.ble.protocol.weatherflow.WeatherFlowProtocol;
import si.telvanor.ble.protocol.weatherflow.WindMagProtocol;
import si.telvanor.bluetooth.BleServices;
import si.telvanor.bluetooth.BtConnection;
import si.telvanor.bt.log.ALog;
import si.telvanor.bt.model.BaseDevice;
import si.telvanor.bt.model.ConnectionState;
import si.telvanor.bt.model.DeviceInfo;
import si.telvanor.bt.model.DeviceListener;
import si.telvanor.bt.model.TransportType;
import si.telvanor.bytes.Ref;
import si.telvanor.env.message.EnvCommand;
import si.telvanor.env.message.EnvMessage;
import si.telvanor.env.message.Measurement;
import si.telvanor.env.message.MessageType;
import si.telvanor.serial.SerialConnection;

public class EnvDevice  implements DeviceListener {

	private static final String TAG = EnvDevice.class.getName();

	/**
	 * Last state received through onConnectionStateChange, and the state handed to a newly created
	 * protocol's onInit. This is not what getConnectionState returns.
	 */
	private ConnectionState connectionState;

	/**
	 * Accumulates measurements merged from BLE characteristics; measurements parsed from the byte
	 * stream go only to the listener, not here.
	 */
	private Measurement latestMeasurement;

	/**
	 * Holds stream bytes not yet parsed, with position marking the end of valid data. It starts at
	 * 127 bytes and is replaced by a larger buffer when a chunk does not fit.
	 */
	private ByteBuffer buffer;


	private BaseDevice device;

	/**
	 * Null until DISCOVERY finds a supported service or setProtocol is called; stream and
	 * characteristic data arriving before then is dropped with a warning.
	 */
	private BleProtocol protocol;

	private EnvManager listener;

	private GeoPosition position;

	/**
	 * Handed as the poll rate to Kestrel protocols only.
	 */
	private long pollPeriod;




	/**
	 * Registers this object as the connection's data listener only when conn is non-null;
	 * otherwise it logs a warning and never receives events.
	 */
	public EnvDevice(EnvManager env_listener,BtConnection conn, GeoPosition position, long pollPeriod) {
		listener = env_listener;
		device = conn;
		this.position = position;
		this.pollPeriod = pollPeriod;

		if (device != null) {
			conn.addDataListener(this);

		} else {
			ALog.warn(TAG, "EnvDevice.EnvDevice: NULL device connection. Cannot subscribe to events.");
		}

		buffer = ByteBuffer.allocate(127);

		protocol = null;

		this.latestMeasurement = new Measurement();
		connectionState = ConnectionState.DISCONNECTED;

	}



	public Measurement getLatestMeasurement(){
		return this.latestMeasurement;
	}

	public ConnectionState getConnectionState() {
		// Reads the state held by the connection itself, not the connectionState field that the
		// callbacks update.
		return this.device.getState();
	}

	public BleProtocol getProtocol() {
		return protocol;
	}

	void setProtocol(BleProtocol protocol) {
		this.protocol = protocol;
	}

	public BaseDevice getDevice() {
		return device;
	}

	/**
	 * Builds "Device: <info>, Connection: <settings or port>", leaving out the Device part when
	 * DeviceInfo is empty, then trims the final ", ". With no device info and a serial port, this
	 * gives "Connection: <port>".
	 */
	public String describe() {
		StringBuilder stringBuilder = new StringBuilder(100);
		DeviceInfo deviceInfo = device.getDeviceInfo();
		if (!deviceInfo.isEmpty()) {
			stringBuilder.append("Device: ");
			stringBuilder.append(deviceInfo.toString());
			stringBuilder.append(", ");
		}

		stringBuilder.append("Connection: ");
		// The casts follow the transport type, so a BLUETOOTH device must be a BtConnection and a
		// SERIAL device a SerialConnection.
		if(device.getTransportType() == TransportType.BLUETOOTH) {
			stringBuilder.append(((BtConnection)device).getSettings().toString());
		} else if(device.getTransportType() == TransportType.SERIAL) {
			stringBuilder.append(((SerialConnection)device).getPort().toString());
		} else {
			stringBuilder.append("unknown");
		}

		stringBuilder.append(", ");

		return  stringBuilder.length() > 2
						? stringBuilder.substring(0, stringBuilder.length() - 2)
						: stringBuilder.toString();
	}

	/**
	 * Returns the model number, or "Device", followed by "|". Then comes "[<settings> <model>]"
	 * for Bluetooth or " on <port>" for serial. Nothing is trimmed here.
	 */
	public String getDisplayName() {
		StringBuilder stringBuilder = new StringBuilder(100);
		String modelNumber = device.getDeviceInfo().getModelNumber();

		if (!TextUtils.isEmpty(modelNumber)) {
			stringBuilder.append(modelNumber);
			stringBuilder.append("|");
		} else {
			stringBuilder.append("Device|");
		}
		if(device.getTransportType() == TransportType.BLUETOOTH) {
			stringBuilder.append("[");
			BtConnection conn = (BtConnection)device;
			stringBuilder.append(conn.getSettings().toString());
			stringBuilder.append(" ");
			stringBuilder.append(conn.getBtDevice().getModelNumber().toString());

			stringBuilder.append("]");
		} else if(device.getTransportType() == TransportType.SERIAL) {
			stringBuilder.append(" on ");
			stringBuilder.append(((SerialConnection)device).getPort().toString());
		} else {
			stringBuilder.append("unknown");
		}

		return  stringBuilder.toString();
	}



	/**
	 * Runs on DISCOVERY for Bluetooth connections only. The first supported service found, checked
	 * in a fixed priority order, decides both the protocol and the service that is used.
	 * Non-Bluetooth devices get no protocol here.
	 */
	private void populateInitialCharacteristics() {
		UUID service = null;

		if (device instanceof BtConnection) {
			ALog.info(TAG, "EnvDevice.populateInitialCharacteristicsPoll: Adding device specific initial characteristics.");
			BtConnection btConn = (BtConnection) device;

			// WindMag is checked first, so a device exposing several supported services uses it.
			// This protocol is also the only one here that receives the stored position.
			if (btConn.hasService(WindMagProtocol.NK_K5_SERVICE)) {
				ALog.verbose(TAG, "EnvDevice.populateInitialCharacteristicsPoll: Creating WeatherFlow protocol.");
				protocol = new WindMagProtocol();
				protocol.setLocation(position);
				service = WindMagProtocol.NK_K5_SERVICE;
			} else if (btConn.hasService(BleServices.ENVIRONMENTAL_SERVICE)) {
				ALog.verbose(TAG, "EnvDevice.populateInitialCharacteristicsPoll: Creating BleEnvironmentalProtocol protocol.");
				protocol = new WeatherFlowProtocol();
				service = BleServices.ENVIRONMENTAL_SERVICE;
			} else if (btConn.hasService(KestrelProtocol.K5_SERVICE)) {
				ALog.verbose(TAG, "EnvDevice.populateInitialCharacteristicsPoll: Creating Kestrel protocol.");
				protocol = new KestrelProtocol();
				protocol.setPollRate(pollPeriod);
				service = KestrelProtocol.K5_SERVICE;
			} else if (btConn.hasService(KestrelProtocol.DROP_SERVICE)) {
				ALog.verbose(TAG, "EnvDevice.populateInitialCharacteristicsPoll: Creating Kestrel protocol.");
				protocol = new KestrelProtocol();
				protocol.setPollRate(pollPeriod);
				service = KestrelProtocol.DROP_SERVICE;
			}
			else {
				ALog.warn(TAG, "EnvDevice.populateInitialCharacteristicsPoll: No supported services found. No initial characteristics will be polled.");
				// Returning here leaves protocol as it was, so if none was set, later stream and
				// characteristic data is ignored.
				return;
			}

			// onConnectionStateChange has already set connectionState to DISCOVERY before calling
			// this method, so the new protocol initialises with that state.
			protocol.onInit(device,connectionState);

			List<UUID> pollInitCharacteristics = protocol.getInitCharacteristics(service);
			for (UUID characteristic : pollInitCharacteristics) {
				btConn.addPollCharacteristic(service, characteristic);
			}
		}
	}

	/**
	 * Checks the services in the same order as populateInitialCharacteristics.
	 * It uses the protocol chosen during DISCOVERY.
	 */
	private void setupCharacteristicNotifications() {
		UUID service = null;

		if (device instanceof BtConnection) {
			ALog.info(TAG, "EnvDevice.setupCharacteristicNotifications: Adding device specific initial characteristics.");
			BtConnection btConn = (BtConnection) device;

			if (btConn.hasService(WindMagProtocol.NK_K5_SERVICE))
				service = WindMagProtocol.NK_K5_SERVICE;

			else if (btConn.hasService(BleServices.ENVIRONMENTAL_SERVICE))
				service = BleServices.ENVIRONMENTAL_SERVICE;

			else if (btConn.hasService(KestrelProtocol.K5_SERVICE))
				service = KestrelProtocol.K5_SERVICE;

			else if ((btConn.hasService(KestrelProtocol.DROP_SERVICE)))
				service = KestrelProtocol.DROP_SERVICE;

			else {
				ALog.warn(TAG, "EnvDevice.setupCharacteristicNotifications: No supported services found. No notifications will be configured.");
				return;
			}


			List<UUID> notifyCharacteristics = protocol.getDefaultNotifyCharacteristics(service);

			for (UUID characteristic : notifyCharacteristics) {
				btConn.addCharacteristicNotify(service, characteristic, true);
			}

			// Once every notification request has been queued, this call asks the connection to
			// apply the next one.
			btConn.applyNextCharacteristicNotify();
		}
	}


	/**
	 * Appends a stream chunk to the pending buffer, parses as many messages as the protocol
	 * returns, and then drops the bytes they used. Leftover partial data stays for the next chunk.
	 * Chunks that arrive before a protocol is chosen are discarded, not buffered.
	 */
	@Override
	public void onDataReceived(byte[] buffer, int length) {
		ALog.verbose(TAG, "EnvDevice.onDataReceived: Received %s bytes", length);
		if (protocol == null) {
			ALog.warn(TAG, "EnvDevice.onDataReceived: Protocol in NULL. Cannot handle stream data.");
			return;
		}



		// The strict < means a chunk that exactly fills the remaining space also triggers a
		// resize. Example: 127 free bytes and a 127-byte chunk grow the buffer to max(254,
		// 127+254) = 381.
		if (length < this.buffer.remaining())
			this.buffer.put(buffer, 0, length);
		else {
			this.buffer = resizeBuffer(this.buffer, length);
			ALog.warn(TAG, "EnvDevice.onDataReceived: Buffer overflow - resized Buffer to %d bytes.", this.buffer.capacity());
			this.buffer.put(buffer, 0, length);
		}


		// The whole backing array is passed with len set to the position, so parse only sees the
		// bytes written so far.
		byte[] bytes = this.buffer.array();
		// ref starts at 0 and is shared by every parse call in the loop; its final value is taken
		// as the number of bytes consumed.
		Ref<Integer> ref = new Ref<Integer>(0);
		int len = this.buffer.position();

		int counter = 0;
		EnvMessage obj;

		// Loops until parse returns null, handling each message in order, so several messages
		// within one chunk are all delivered.
		do {
			obj = protocol.parse(bytes, len, ref);
			if (obj != null) {
				counter++;
				handlePacket(obj);
			}
		} while (obj != null);

		// Remove bytes from byte buffer

		if (counter > 0) {
			// Bytes are removed only when at least one message was parsed; otherwise the partial
			// data waits for more bytes.
			ALog.verbose(TAG, "EnvDevice.onDataReceived: ByteBuffer size: %d. Removing: %d", this.buffer.position(), ref.value);
			ALog.verbose(TAG, "EnvDevice.onDataReceived: Before: %s", KestrelProtocol.describeBuffer(this.buffer.array(), 0, ref.value));
			removeHeadBytes(this.buffer, ref.value);
			ALog.verbose(TAG, "EnvDevice.onDataReceived: After: %s", KestrelProtocol.describeBuffer(this.buffer.array(), 0, this.buffer.position()));
			ALog.verbose(TAG, "EnvDevice.onDataReceived: ByteBuffer new size: %d", this.buffer.position());
		}
	}

	/**
	 * Resizes ByteBuffer
	 *
	 * @param oldBuf               Old buffer wrapping array.
	 * @param minAdditionalCapacity Minimum additional capacity requested.
	 *
	 * @return Resized buffer.
	 */
	private static ByteBuffer resizeBuffer(ByteBuffer oldBuf, int minAdditionalCapacity) {
		int pos = oldBuf.position();
		// wrap gives a buffer whose limit is the new full capacity, and restoring the old position
		// keeps both the unparsed data and the write point.
		ByteBuffer newBuf = ByteBuffer.wrap(growArray(oldBuf.array(), minAdditionalCapacity));
		newBuf.position(pos);
		return newBuf;
	}

	/**
	 * Grows arrays at least by minAdditionalCapacity, or double the size.
	 *
	 * @param array                 Array to resize.
	 * @param minAdditionalCapacity Minimum additional capacity requested.
	 *
	 * @return The Resized array.
	 */
	private static byte[] growArray(byte[] array, int minAdditionalCapacity) {
		// Old contents are copied to the same offsets. Example: a 127-byte array with
		// minAdditionalCapacity 200 becomes max(254, 527) = 527 bytes.
		byte[] newArr = new byte[Math.max(array.length * 2, array.length + minAdditionalCapacity * 2)];
		System.arraycopy(array, 0, newArr, 0, array.length);
		return newArr;
	}

	/**
	 * Removes specified number of bytes from ByteBuffer.
	 *
	 * @param bb  ByteBuffer.
	 * @param len Number of bytes to remove.
	 */

	private static void removeHeadBytes(ByteBuffer bb, int len) {

		int	pos = bb.position();
		// Removing all, or more than all, of the buffered bytes just resets the position. The old
		// bytes stay in the array but now lie outside the valid range.
		if (len == pos) {
			ALog.info(TAG, "EnvDevice.removeHeadByteBuffer: Clearing buffer.");
			bb.position(0);
		} else if (len > pos) {
			ALog.info(TAG, "EnvDevice.removeHeadByteBuffer: Cannot remove more bytes than available. Removing all available bytes.");
			bb.position(0);
		} else {
			byte[] array = bb.array();

			int remLen = pos - len;

			// Example: with position 10 and len 4, this copies bytes 4..9 to 0..5, zeroes 6..9,
			// and sets the position to 6.
			System.arraycopy(array, len, array, 0, remLen);
			// bb.position() here is still the old end, because the position only moves on the next
			// line; swapping these two lines would make the fill cover nothing.
			Arrays.fill(array, remLen, bb.position(), (byte) 0);
			bb.position(remLen);

			int newPos = bb.position();
			ALog.verbose(TAG, "EnvDevice.removeHeadByteBuffer: New Position: %d", newPos);
		}
	}


	/**
	 * Command responses are only logged. Measurements go straight to the manager along with the
	 * protocol that produced them, without being merged into latestMeasurement. Any other type is
	 * logged as an error.
	 */
	private void handlePacket(EnvMessage pkt) {
		MessageType type = pkt.getMessageType();

		switch (type) {
			case COMMAND_RESP:
				EnvCommand packet = (EnvCommand) pkt;
				ALog.verbose(TAG, "EnvDevice.handleEnvData: Received: %s", packet);
				break;

			case MEASUREMENT:
				Measurement data = (Measurement) pkt;
				this.listener.notifyMeasurement(protocol,data);
				break;

			default:
				ALog.error(TAG, "EnvDevice.handleEnvData: Unhandled Environment Obj type: %s", type);
				break;
		}
	}


	@Override
	public void onBleCharacteristicReceived(BluetoothGattCharacteristic characteristic) {
		// BLE GATT characteristics are handled only from API level 18 (JELLY_BEAN_MR2) upward; on
		// older versions this call does nothing.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			if (protocol == null) {
				ALog.warn(TAG, "EnvDevice.onBleCharacteristicReceived: Protocol in NULL. Cannot handle Characteristic data.");
			} else {
				try {
					// Don't handle device info
					if (!characteristic.getService().getUuid().equals(BleServices.DEVICE_INFO_SERVICE)) {
						// Results that are not a Measurement, including null, are dropped without
						// a log entry.
						EnvMessage message = protocol.parseCharacteristic(characteristic);

						if (message instanceof Measurement) {
							Measurement measurement = (Measurement)message;

							// Merging before notifying means latestMeasurement already holds these
							// values by the time the manager is told.
							this.latestMeasurement.merge(measurement);

							listener.notifyMeasurement(protocol, measurement);

						}
					}
				} catch (Exception e) {
					// Any parsing exception is logged and swallowed, so one bad characteristic
					// does not stop later ones from being handled.
					ALog.warn(TAG, "EnvDevice.onBleCharacteristicReceived: Failed to parse Characteristic.", e);
				}
			}
		}
	}

	/**
	 * Stores the state and re-runs the current protocol's onInit with it before acting; a
	 * CONNECTING state gets only that much. On DISCOVERY, populateInitialCharacteristics then
	 * creates a new protocol and calls onInit on it again.
	 */
	@Override
	public void onConnectionStateChange(String deviceAddress, ConnectionState state) {
		this.connectionState = state;
		if (protocol != null) {
			protocol.onInit(device, state);
		}
		// DISCONNECTED removes this device from the manager before reporting it as no longer
		// connected.
		if (state == ConnectionState.DISCONNECTED) {
			ALog.info(TAG, "EnvDevice.onConnectionStateChange: Device disconnected.");
			listener.removeDevice(this);
			listener.notifyDeviceConnected(this, false);
		} else if (state == ConnectionState.DISCOVERY) {
			ALog.info(TAG, "EnvDevice.onConnectionStateChange: Discovering device and polling initial values.");
			populateInitialCharacteristics();

		} else if (state == ConnectionState.CONNECTED) {
			ALog.info(TAG, "EnvDevice.onConnectionStateChange: Device transitioned to connected state. Configuring Characteristics notifications...");
			// The manager registers the device and learns it is connected before any
			// characteristic notifications are requested.
			listener.addDevice(this);
			listener.notifyDeviceConnected(this, true);
			setupCharacteristicNotifications();
		}
	}

	/**
	 * The position is stored either way. If no protocol exists yet, the position reaches a
	 * protocol only if DISCOVERY later creates a WindMagProtocol; an existing protocol of any kind
	 * receives it at once.
	 */
	public void setPosition(GeoPosition position) {
		this.position = position;
		if (protocol != null) {
			protocol.setLocation(position);
		} else {
			ALog.warn(TAG, "EnvDevice.setDevPosition: Protocol not set yet. Postponing position propagation.");
		}
	}
}
