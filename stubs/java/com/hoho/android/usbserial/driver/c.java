// Stand-in for the USB-serial library's table of port names per USB vendor and product id, known
// to this project only by its shrunk name. Written from the project's callers.
package com.hoho.android.usbserial.driver;

import java.util.HashMap;

public class c
{
 private final HashMap<Integer, String[]> names = new HashMap<>();

 public c()
 { }

 /** The names for a device, one per port number, or null if none are registered. */
 public String[] a(int vendorId, int productId)
 { return names.get(key(vendorId, productId)); }

 /** Registers the names for a device. */
 public c a(int vendorId, int productId, String[] portNames)
 {
  names.put(key(vendorId, productId), portNames);
  return this;
 }

 /** Removes the names for a device. */
 public c b(int vendorId, int productId)
 {
  names.remove(key(vendorId, productId));
  return this;
 }

 private static int key(int vendorId, int productId)
 { return (vendorId << 16) | (productId & 0xFFFF); }
}
