// Stand-in for the USB-serial library's port base class, known to this project only by its shrunk
// name. It keeps the accessory and port number that FtdiSerialAccessoryDriver's port reads as
// b_3 and d, and the custom name; subclasses do the I/O.
package com.hoho.android.usbserial.driver;

public abstract class a implements e
{
 protected final com.hoho.android.usbserial.a.a b_3;
 protected final int d;
 private String customName;

 public a(com.hoho.android.usbserial.a.a connection, int portNumber)
 {
  b_3 = connection;
  d = portNumber;
 }

 @Override
 public void a(String name)
 { customName = name; }

 @Override
 public String c()
 { return customName != null ? customName : getClass().getSimpleName() + " " + d; }

 @Override
 public int e()
 { return d; }

 /** The base does not track the open state; a subclass that does overrides this. */
 @Override
 public boolean f()
 { return true; }

 @Override
 public String toString()
 { return String.format("%s %s", b(), c()); }
}
