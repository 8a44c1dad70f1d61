/*
 * Kinds of link a BaseDevice runs over; EnvDevice branches on this value.
 */
package si.telvanor.bt.model;

public enum TransportType {
	SERIAL,
	BLUETOOTH
}
