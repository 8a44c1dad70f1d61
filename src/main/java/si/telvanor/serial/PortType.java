/*
 * Kinds of serial port; SerialConnection drives only USB_DEVICE and USB_ACCESSORY.
 */
package si.telvanor.serial;

public enum PortType {

    UNDEFINED, NATIVE, USB_DEVICE, USB_ACCESSORY, BLUETOOTH
}
