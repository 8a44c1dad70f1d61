// Stand-in for the USB-serial library's driver interface, known to this project only by its
// shrunk name. Written from the project's callers; it holds only the members they use.
package com.hoho.android.usbserial.driver;

import java.util.List;

public interface d
{
 /** The device wrapper: a.c for a USB host device, a.a for an accessory. */
 Object a();

 /** The driver's ports. */
 List<e> b();
}
