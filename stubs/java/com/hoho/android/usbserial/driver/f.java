// Stand-in for the USB-serial library's USB host prober, known to this project only by its shrunk
// name. Written from the project's callers. It emulates no chip: every interface of a device that
// has a bulk IN and a bulk OUT endpoint becomes one port, which reads and writes with bulk
// transfers and sets the line and DTR with the USB CDC class requests. Ports take their names from
// the c table.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class f
{
 private static final f DEFAULT = new f();

 /** The default prober. */
 public static f a()
 { return DEFAULT; }

 /** Probes every attached device; unsupported ones are left out. */
 public List<d> a(UsbManager usbManager, c names)
 {
  List<d> drivers = new ArrayList<>();
  for (UsbDevice device : usbManager.getDeviceList().values())
  {
   d driver = a(new com.hoho.android.usbserial.a.c(device), names);
   if (driver != null)
    drivers.add(driver);
  }
  return drivers;
 }

 /** A driver for the device, or null when it has no bulk IN/OUT interface. */
 public d a(com.hoho.android.usbserial.a.c device, c names)
 {
  BulkDriver driver = new BulkDriver(device);
  UsbDevice usbDevice = device.g();
  String[] portNames = names == null ? null : names.a(usbDevice.getVendorId(), usbDevice.getProductId());
  for (int i = 0; i < usbDevice.getInterfaceCount(); i++)
  {
   UsbInterface usbInterface = usbDevice.getInterface(i);
   UsbEndpoint in = null, out = null;
   for (int j = 0; j < usbInterface.getEndpointCount(); j++)
   {
    UsbEndpoint endpoint = usbInterface.getEndpoint(j);
    if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK)
     continue;
    if (endpoint.getDirection() == UsbConstants.USB_DIR_IN)
     in = endpoint;
    else
     out = endpoint;
   }
   if (in == null || out == null)
    continue;
   int number = driver.ports.size();
   BulkDriver.BulkPort port = driver.new BulkPort(number, usbInterface, in, out);
   if (portNames != null && number < portNames.length)
    port.a(portNames[number]);
   driver.ports.add(port);
  }
  return driver.ports.isEmpty() ? null : driver;
 }

 private static class BulkDriver implements d
 {
  private final com.hoho.android.usbserial.a.c device;
  private final List<e> ports = new ArrayList<>();

  BulkDriver(com.hoho.android.usbserial.a.c device)
  { this.device = device; }

  @Override
  public Object a()
  { return device; }

  @Override
  public List<e> b()
  { return ports; }

  private class BulkPort implements e
  {
   private final int number;
   private final UsbInterface usbInterface;
   private final UsbEndpoint in;
   private final UsbEndpoint out;
   private String customName;
   private UsbDeviceConnection connection;
   private int lineState;

   BulkPort(int number, UsbInterface usbInterface, UsbEndpoint in, UsbEndpoint out)
   {
    this.number = number;
    this.usbInterface = usbInterface;
    this.in = in;
    this.out = out;
   }

   @Override
   public d a()
   { return BulkDriver.this; }

   @Override
   public String b()
   { return String.format(Locale.US, "%s_%d", device.g().getDeviceName(), number); }

   @Override
   public String c()
   {
    if (customName != null)
     return customName;
    String product = device.g().getProductName();
    return String.format(Locale.US, "%s %d", product != null ? product : "USB serial", number);
   }

   @Override
   public void a(String name)
   { customName = name; }

   @Override
   public int e()
   { return number; }

   @Override
   public boolean f()
   { return connection != null; }

   @Override
   public void a(Object conn) throws IOException
   {
    UsbDeviceConnection c = ((com.hoho.android.usbserial.a.d) conn).a();
    if (!c.claimInterface(usbInterface, true))
     throw new IOException("Cannot claim interface " + usbInterface.getId());
    connection = c;
   }

   @Override
   public void d() throws IOException
   {
    if (connection == null)
     throw new IOException("Port is not open");
    connection.releaseInterface(usbInterface);
    connection.close();
    connection = null;
   }

   @Override
   public int a(byte[] dest, int timeoutMillis) throws IOException
   {
    int n = open().bulkTransfer(in, dest, dest.length, timeoutMillis);
    // A timeout is reported as -1 by the platform; it only means no data came.
    return Math.max(n, 0);
   }

   @Override
   public int b(byte[] src, int timeoutMillis) throws IOException
   {
    int n = open().bulkTransfer(out, src, src.length, timeoutMillis);
    if (n < 0)
     throw new IOException("Write failed");
    return n;
   }

   @Override
   public void a(int baudRate, int dataBits, int stopBits, int parity) throws IOException
   {
    // CDC SET_LINE_CODING: rate (little-endian), stop bits (0 = one, 2 = two), parity, data bits.
    byte[] coding = { (byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16), (byte) (baudRate >> 24),
      (byte) (stopBits == 2 ? 2 : 0), (byte) parity, (byte) dataBits };
    control(0x20, 0, coding);
   }

   @Override
   public void a(boolean dtr) throws IOException
   {
    // CDC SET_CONTROL_LINE_STATE, bit 0 = DTR.
    lineState = dtr ? (lineState | 1) : (lineState & ~1);
    control(0x22, lineState, null);
   }

   private void control(int request, int value, byte[] data) throws IOException
   {
    int n = open().controlTransfer(UsbConstants.USB_TYPE_CLASS | 0x01, request, value, usbInterface.getId(),
      data, data == null ? 0 : data.length, 500);
    if (n < 0)
     throw new IOException("Control request " + request + " failed");
   }

   private UsbDeviceConnection open() throws IOException
   {
    if (connection == null)
     throw new IOException("Port is not open");
    return connection;
   }

   @Override
   public String toString()
   { return String.format("%s %s", b(), c()); }
  }
 }
}
