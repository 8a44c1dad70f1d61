// Stand-in for the USB-serial library's UsbDeviceConnection wrapper, known to this project only by
// its shrunk name. Written from the project's callers.
package com.hoho.android.usbserial.a;

import android.hardware.usb.UsbDeviceConnection;

public class d
{
 private final UsbDeviceConnection connection;

 public d(UsbDeviceConnection connection)
 { this.connection = connection; }

 public UsbDeviceConnection a()
 { return connection; }
}
