// Stand-in for the USB-serial library's UsbAccessory wrapper, known to this project only by its
// shrunk name. Written from the project's callers.
package com.hoho.android.usbserial.a;

import android.hardware.usb.UsbAccessory;

public class a
{
 private final UsbAccessory accessory;

 public a(UsbAccessory accessory)
 { this.accessory = accessory; }

 /** Manufacturer. */
 public String a()
 { return accessory.getManufacturer(); }

 /** Model. */
 public String b()
 { return accessory.getModel(); }

 /** Version. */
 public String c()
 { return accessory.getVersion(); }

 public UsbAccessory d()
 { return accessory; }

 @Override
 public String toString()
 { return String.valueOf(accessory); }
}
