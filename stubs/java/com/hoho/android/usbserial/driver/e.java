// Stand-in for the USB-serial library's port interface, known to this project only by its shrunk
// name. Written from the project's callers; it holds only the members they use.
package com.hoho.android.usbserial.driver;

import java.io.IOException;

public interface e
{
 /** The driver that owns this port. */
 d a();

 /** Unique path of the port. */
 String b();

 /** Display name: the custom name if set, else a default. */
 String c();

 /** Sets or clears (null) the custom name. */
 void a(String name);

 /** Port number. */
 int e();

 /** Whether the port is open. */
 boolean f();

 /** Opens the port over the given connection. */
 void a(Object connection) throws IOException;

 /** Closes the port. */
 void d() throws IOException;

 /** Reads into dest; returns the count, 0 for none, below 0 on error. */
 int a(byte[] dest, int timeoutMillis) throws IOException;

 /** Writes src; returns the count written. */
 int b(byte[] src, int timeoutMillis) throws IOException;

 /** Sets the line parameters. */
 void a(int baudRate, int dataBits, int stopBits, int parity) throws IOException;

 /** Sets DTR. */
 void a(boolean dtr) throws IOException;
}
