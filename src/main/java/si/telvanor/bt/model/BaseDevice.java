/*
 * Abstract base for a device connection. It holds the transport type, a fresh empty DeviceInfo and
 * a state that starts DISCONNECTED. Subclasses supply the name, and the default write does nothing
 * while read returns 0.
 */
package si.telvanor.bt.model;

public abstract class BaseDevice {
	protected final DeviceInfo deviceInfo;

	protected ConnectionState state;

	protected final TransportType transportType;

	public DeviceInfo getDeviceInfo() {
		return deviceInfo;
	}

	public TransportType getTransportType() {
		return transportType;
	}

	public ConnectionState getState() {
		return state;
	}

	public BaseDevice(TransportType transportType) {
		this.transportType = transportType;
		deviceInfo = new DeviceInfo();
		state = ConnectionState.DISCONNECTED;
	}

	public abstract String getName();

	public void write(byte[] bytes) {

	}

	public int read(byte[] buffer) {
		return 0;
	}
}
