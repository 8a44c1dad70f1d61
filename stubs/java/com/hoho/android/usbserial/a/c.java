// Stand-in for the USB-serial library's UsbDevice wrapper, known to this project only by its
// shrunk name. Written from the project's callers.
package com.hoho.android.usbserial.a;

import android.hardware.usb.UsbDevice;

public class c
{
 private final UsbDevice device;

 public c(UsbDevice device)
 { this.device = device; }

 public UsbDevice g()
 { return device; }

 @Override
 public String toString()
 { return String.valueOf(device); }
}
