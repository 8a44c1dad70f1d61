/*
 * Lifecycle states of a device connection, reported through the listener interfaces.
 */
package si.telvanor.bt.model;

public enum ConnectionState {
	DISCONNECTED,
	CONNECTING,
	DISCOVERY,
	CONNECTED
}
