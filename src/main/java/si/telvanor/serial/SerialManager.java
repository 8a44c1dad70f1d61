/*
 * Keeps one registry of serial ports, keyed by path, drawn from three sources: native device nodes
 * listed by SerialPortFinder, USB devices and accessories found by the usb-serial probers, and
 * paired or discovered Bluetooth devices. A second map, connections, holds the open or opening
 * connection for a path: a SerialConnection for USB and a BtConnection for Bluetooth. init must
 * run after construction; it registers the USB receiver, fills the registry and subscribes to
 * Bluetooth changes. startOpen picks a route by PortType. A USB open either starts at once or asks
 * the OS for permission and finishes later in processUsbIntent when the permission broadcast
 * arrives. Attach and detach broadcasts add or remove ports and close their connections, and
 * PortStateListeners hear about ports added, removed and opened.
 */
package si.telvanor.serial;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import com.lanritor.NativeSerialPort;
import com.lanritor.SerialPortFinder;
import si.telvanor.bluetooth.BluetoothListener;
import si.telvanor.bluetooth.BtConnection;
import si.telvanor.bluetooth.BtDevice;
import si.telvanor.bluetooth.BtDeviceManager;
import si.telvanor.bluetooth.BtDeviceManager.DeviceType;
import si.telvanor.bt.log.ALog;
import si.telvanor.bt.model.BaseDevice;
import si.telvanor.bt.model.ConnectionState;
import si.telvanor.bt.model.TransportType;
import si.telvanor.util.Strings;

/**
 * Implements BluetoothListener so the Bluetooth manager can report found and renamed devices;
 * those become Bluetooth ports through addBluetoothPort, and the other callbacks do nothing.
 */
public class SerialManager
 implements
  BluetoothListener
{
 private static final String LOG_TAG = SerialManager.class.getName();

 /**
  * Used both in the PendingIntent handed to requestPermission and in the receiver's IntentFilter,
  * so permission replies come back to processUsbIntent; both uses must keep the same string.
  */
 private static final String ACTION_USB_PERMISSION = "si.telvanor.android.common.USB_PERMISSION";

/* ---------------------------------------------------------------------------------------------------------------------------------------------------- */
 @TargetApi(12)
 public class UsbBroadcastReceiver extends BroadcastReceiver
 {

  public UsbBroadcastReceiver()
  {
   super();
   ALog.info(LOG_TAG, "SerialManager.UsbBroadcastReceiver.UsbBroadcastReceiver: Starting to listen" + " for USB broadcasts.");
  }

/**
 * This function is called when a recognized intent is received from the OS,
 * so we can update the list of discovered USB devices.
 *
 * @param context - The current application context.
 * @param intent The USB-related intent, e.g., USB connect, disconnect, permission, etc.
 */
  @Override
  public void onReceive(Context context, Intent intent)
  {
   ALog.info(LOG_TAG, "SerialManager.UsbBroadcastReceiver.onReceive: Received: %s", intent);
   // Every intent that matches the filter set up in registerUsbReceiver goes through the same
   // dispatcher, including permission replies.
   processUsbIntent(intent);
  }
 }
/* ---------------------------------------------------------------------------------------------------------------------------------------------------- */

//
// Fields
//
 private Context                                 context;
 /**
  * Set in init. startBtScan, stopBtScan and the Bluetooth paths of startOpen and cleanup
  * dereference it, so they need init to have run first.
  */
 private BtDeviceManager                         envManager;
 private boolean                                 hasBluetooth;
 /**
  * Keyed by Bluetooth address. A key mapped to null is a placeholder for a connection still being
  * set up, which getBtConnectionState reports as CONNECTING; an absent key means no connection at
  * all.
  */
 private final LinkedHashMap<String, BtConnection> BtConnections = new LinkedHashMap<>(2);
 private UsbManager                              usbManager;
 /**
  * HONEYCOMB_MR1 is API 12, the first level with the android.hardware.usb host and accessory API.
  * This flag gates receiver registration, probing and unregistering.
  */
 private boolean                                 usbSupported    = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1;
 private UsbBroadcastReceiver                    usbReceiver;
 /**
  * Created in registerUsbReceiver, so it stays null when USB is unsupported. It is passed to every
  * requestPermission call.
  */
 private PendingIntent                           permissionIntent;
 /**
  * Keyed by port path. Being a LinkedHashMap, it keeps insertion order: init adds USB ports, then
  * native ones, then Bluetooth ones, and later arrivals go to the end. Re-putting an existing key
  * keeps its original position.
  */
 private LinkedHashMap<String, PortInfo>         ports           = new LinkedHashMap<>(10);
 /**
  * Created in the constructor so it exists before init. It is shared by the device probing in
  * getUsbSerialPorts and probeUsbDevice and by the name refresh in updateUsbPortNames.
  */
 private com.hoho.android.usbserial.driver.c        usbProber;
 private static ArrayList<PortStateListener> portListeners;
 /**
  * Keyed by port path, apart from the per-interface keys that findConnectionForDevice and
  * removeUsbSerialPort build. getTransportType tells callers whether to cast an entry to
  * SerialConnection or BtConnection.
  */
 private HashMap<String, BaseDevice>             connections;
 /**
  * getFilteredPorts keeps only ports whose isPresent() equals this flag; the constructor sets it
  * to false.
  */
 private boolean                                 openFilter;

 /**
  * Returns null for a path that was never added or has been removed.
  */
 public PortInfo getPort(String path)
 { return ports.get(path); }

 public BaseDevice getConnection(String path)
 { return connections.get(path); }

 public com.hoho.android.usbserial.driver.c getUsbProber()
 { return usbProber; }

 // Refreshes the names of the USB device ports from the prober's device name table.
 public void updateUsbPortNames()
 {
  for (PortInfo p : ports.values())
  {
   // Accessory, native and Bluetooth ports keep the names they were created with.
   if (p.getType() != PortType.USB_DEVICE)
    continue;

   // The UsbDevice calls below need API 12.
   if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1)
   {
    // For USB_DEVICE ports, the PortInfo device is the driver port object stored by
    // addUsbSerialPorts, so this cast holds for them.
    com.hoho.android.usbserial.driver.e port = (com.hoho.android.usbserial.driver.e) p.getDevice();
    com.hoho.android.usbserial.a.c connection = (com.hoho.android.usbserial.a.c) port.a().a();
    UsbDevice device = connection.g();
    int vendorId = device.getVendorId();
    int productId = device.getProductId();

    String[] deviceNames = usbProber.a(vendorId, productId);
    int portNumber = port.e();
    // With no name array for this vendor and product id, the port is handed null and the PortInfo
    // takes whatever name the port then reports.
    if (deviceNames == null)
    {
     port.a(null);
     p.setName(port.c());
     continue;
    }
    // An index past the end gives null rather than an exception. For example, port number 2 on a
    // device with two names gets null.
    String deviceName = (portNumber < deviceNames.length) ? deviceNames[portNumber] : null;
    port.a(deviceName);
    p.setName(port.c());
   }

  }
 }

 /**
  * Tries the keys "<deviceName>_0" up to "<deviceName>_<interfaceCount-1>", for example
  * "/dev/bus/usb/001/002_0", and returns the first connection found. A device with no interfaces,
  * or no matching key, gives null.
  */
 @TargetApi(12)
 private BaseDevice findConnectionForDevice(UsbDevice device)
 {
  for (int port = 0; port < device.getInterfaceCount(); port++)
  {
   String deviceId = String.format(Locale.US, "%s_%d", device.getDeviceName(), port);
   BaseDevice connection = connections.get(deviceId);
   if (connection != null)
    return connection;
  }

  return null;
 }

 public ArrayList<PortInfo> getFilteredPorts()
 {
  // The ports are copied into an array first, so the filtering loop walks a snapshot of the map.
  PortInfo[] dummy = new PortInfo[0];
  PortInfo[] portsDiscovered = ports.values().toArray(dummy);
  ArrayList<PortInfo> parts = new ArrayList<>();

  // The result is a new list in the map's insertion order; changing it does not change the
  // registry.
  for (PortInfo port : portsDiscovered)
   if (openFilter == port.isPresent())
    parts.add(port);

  return parts;
 }

//
// C'tor
//
 public SerialManager()
 {
  portListeners = new ArrayList<PortStateListener>(2);
  connections = new HashMap<String, BaseDevice>(2);
  usbProber = new com.hoho.android.usbserial.driver.c();
  this.openFilter = false;
 }

//
// Public methods
//

 public void init(Context context, BtDeviceManager btManager)
 {
  // Must be stored before registerUsbReceiver, which registers the receiver and gets UsbManager
  // through this context.
  this.context = context;

  if (usbSupported)
  {
   // Registration runs before probing because it also sets usbManager, which getUsbSerialPorts
   // needs; without it the probe would find nothing.
   registerUsbReceiver();
   ArrayList<com.hoho.android.usbserial.driver.e> usbDevices = getUsbSerialPorts();
   addUsbSerialPorts(usbDevices);
  }
  else
  {
   // Leaves usbManager null on pre-API-12 devices, so no USB path can reach it.
   usbManager = null;
  }

  // Native ports are listed whether or not USB is supported.
  String[] devices = listNativePorts();

  addSysSerialPorts(devices);

  envManager = btManager;
  // btManager must not be null, since it is queried unconditionally. Either classic Bluetooth or
  // BLE support is enough to enable Bluetooth ports.
  hasBluetooth = envManager.isBtSupported() || envManager.isBleSupported();

  if (hasBluetooth)
  {
   Set<BluetoothDevice> pairedDevices = envManager.getPairedDevices();
   ArrayList<BluetoothDevice> bluetoothDevices = new ArrayList<>();
   // A null paired set is logged and gives an empty list, so no Bluetooth ports are added at
   // startup, though discovery can still add some later.
   if (pairedDevices != null)
   {
    bluetoothDevices.addAll(pairedDevices);
   }
   else
   {
    ALog.warn(LOG_TAG, "SerialManager.init: Failed to retrieve paired devices.");
   }

   addBluetoothSerialPorts(bluetoothDevices);
   // Subscribing after the paired devices are added means a later report for one of them finds its
   // path already present, so addBluetoothPort updates that port rather than adding a second one.
   envManager.addOnBtChangeListener(this);
  }
 }

 /**
  * Each entry has the form "name|path". The '|' is escaped because split takes a regex. For
  * example, "ttyS0|/dev/ttyS0" gives the name ttyS0, keyed by /dev/ttyS0. An entry without '|'
  * throws ArrayIndexOutOfBoundsException. Unlike the USB and Bluetooth adders, this one does not
  * notify listeners.
  */
 private void addSysSerialPorts(String[] devices)
 {
  ALog.verbose(LOG_TAG, "SerialManager.addSysSerialPorts: Found devices:");
  for(String d:devices)
  {
   ALog.verbose(LOG_TAG, "SerialManager.addSysSerialPorts: Dev: %s", d);
   // format here: name|path
   String[] nameAndPathStrings = d.split("\\|");
   NativeSerialPort port = new NativeSerialPort(nameAndPathStrings[1]);
   PortInfo pi = new PortInfo(PortType.NATIVE, nameAndPathStrings[0], nameAndPathStrings[1], port, true);
   ports.put(nameAndPathStrings[1], pi);
  }
 }

/**
 * Adds discovered USB serial port devices to the list of known serial devices.
 *
 * @param ports - A list with attached USB serial devices.
 */
 private void addUsbSerialPorts(ArrayList<com.hoho.android.usbserial.driver.e> ports)
 {
  // Each port is keyed by its own path string. A port whose path is already present replaces the
  // old PortInfo, and listeners are still told it was added.
  for (com.hoho.android.usbserial.driver.e p : ports)
  {
   ALog.verbose(LOG_TAG, "SerialManager.addUsbSerialPorts: Port: %s", p);
   String path = p.b();
   String name = p.c();
   // The path prefix alone decides the type, and startOpen later chooses between the device and
   // accessory routes from that type.
   PortType type = path.startsWith("/usb/accessory/") ? PortType.USB_ACCESSORY : PortType.USB_DEVICE;
   PortInfo pi = new PortInfo(type, name, path, p, false);
   this.ports.put(path, pi);
   notifyPortAdded(pi);
  }
 }

 private void addBluetoothSerialPorts(ArrayList<BluetoothDevice> devices)
 {
  for(BluetoothDevice d:devices)
  {
   ALog.verbose(LOG_TAG, "SerialManager.addBluetoothSerialPorts: Port: %s", d);
   // Bluetooth paths are "/bt/<address>", for example "/bt/00:11:22:33:44:55". startBtOpenSerial
   // splits this on '/' into "", "bt" and the address, and reads the address from index 2.
   String path = String.format(Locale.US, "/bt/%s", d.getAddress());
   // getName() may return null for a device whose name the system does not know.
   String name = d.getName();
   PortInfo pi = new PortInfo(PortType.BLUETOOTH, name, path, d, false);
   this.ports.put(path, pi);
   notifyPortAdded(pi);
  }
 }

 /**
  * Called on detach. It first tries the key equal to the bare device name and, if that misses, the
  * "<name>_<i>" key for each interface, both for connections and for ports. Connections are closed
  * before their ports are removed and listeners notified. Each connection found is cast to
  * SerialConnection.
  */
 @TargetApi(12)
 private void removeUsbSerialPort(UsbDevice usbDevice)
 {
  int interfaceCount = usbDevice.getInterfaceCount();
  String deviceID = usbDevice.getDeviceName();

  // With no connections at all, the whole lookup is skipped and only the port entries are removed.
  if (connections.size() > 0)
  {
   SerialConnection c = (SerialConnection) connections.remove(deviceID);
   if (c != null)
   {
    ALog.info(LOG_TAG, "SerialManager.removeUsbSerialPort: Removing active connection due to device detach.");
    c.closePort();
    c.stopReceiving();
   }
   else
    for (int i = 0; i < interfaceCount; i++)
    {
     String deviceId = String.format(Locale.US, "%s_%d", deviceID, i);
     c = (SerialConnection) connections.remove(deviceId);
     if (c != null)
     {
      ALog.info(LOG_TAG, "SerialManager.removeUsbSerialPort: Removing active connection due to device detach.");
      c.closePort();
      c.stopReceiving();
     }
    }
  }
  PortInfo pi = ports.remove(deviceID);
  if (pi != null)
  {
   ALog.info(LOG_TAG, "SerialManager.removeUsbSerialPort: Removing old USB device: %s", pi);
   notifyPortRemoved(pi);
  }
  else
   for (int i = 0; i < interfaceCount; i++)
   {
    String deviceId = String.format(Locale.US, "%s_%d", deviceID, i);
    pi = ports.remove(deviceId);
    if (pi != null)
    {
     ALog.info(LOG_TAG, "SerialManager.removeUsbSerialPort: Removing old USB device: %s, Port: %d", pi, i);
     notifyPortRemoved(pi);
    }
   }
 }

 /**
  * Connections opened under the accessory's "manufacturer model version" string are closed first.
  * The accessory is then probed again, because its port paths come only from the probe result. If
  * the probe yields no ports, the ports stay registered.
  */
 @TargetApi(12)
 private void removeUsbAccessory(UsbAccessory accessory)
 {
  ALog.verbose(LOG_TAG, "SerialManager.removeUsbSerialPort: %s", accessory);
  String deviceID = String.format("%s %s %s", accessory.getManufacturer(), accessory.getModel(), accessory.getVersion());
  SerialConnection c = (SerialConnection) connections.remove(deviceID);
  if (c != null)
  {
   ALog.info(LOG_TAG, "SerialManager.removeUsbSerialPort: Removing active connection due to accessory detach.");
   c.closePort();
   c.stopReceiving();
  }
  ArrayList<com.hoho.android.usbserial.driver.e> usbSerialPorts = probeUsbAccessory(accessory, false);

  if (usbSerialPorts.size() == 0)
   ALog.warn(LOG_TAG, "SerialManager.removeUsbSerialPort: This USB Accessory has no valid ports. Cannot remove.");
  else
   for (com.hoho.android.usbserial.driver.e usbSerialPort : usbSerialPorts)
   {
    // Each probed port path is used as the key both for its connection and for its PortInfo,
    // matching the keys set by addUsbSerialPorts and startUsbAccessoryOpen.
    SerialConnection pc = (SerialConnection) connections.remove(usbSerialPort.b());
    if (pc != null)
    {
     ALog.info(LOG_TAG, "SerialManager.removeUsbSerialPort: Removing active connection due to accessory detach.");
     pc.closePort();
     pc.stopReceiving();
    }
    PortInfo pi = ports.remove(usbSerialPort.b());
    if (pi != null)
    {
     ALog.info(LOG_TAG, "SerialManager.removeUsbSerialPort: Removing old USB Accessory: %s", pi);
     notifyPortRemoved(pi);
    }
    else ALog.info(LOG_TAG, "SerialManager.removeUsbSerialPort: Failed to remove USB Accessory: %s", deviceID);
   }
 }

 /**
  * Unregisters the USB receiver, then closes each connection according to its transport. Serial
  * ports are closed locally; Bluetooth links are closed through the Bluetooth manager by device
  * address. Other transport types are left alone.
  */
 public void  cleanup()
 {
  ALog.info(LOG_TAG, "SerialManager.cleanup:");
  if (usbSupported)
   stopListeningForUsb();

  for(BaseDevice connection:connections.values())
   if (connection.getTransportType()==TransportType.SERIAL)
   {
    SerialConnection sc = (SerialConnection)connection;
    sc.closePort();
    sc.stopReceiving();
   }
   else if (connection.getTransportType()==TransportType.BLUETOOTH)
   {
    BtConnection bc = (BtConnection)connection;
    String deviceAddress = bc.getBtDevice().getBluetoothDevice().getAddress();
    envManager.close(deviceAddress);
   }
 }

 private void stopListeningForUsb()
 {
  // Unregister the broadcast receiver.
  try
  {
   // unregisterReceiver throws IllegalArgumentException when the receiver is not registered, for
   // example when cleanup runs twice. Catching it keeps cleanup going on to close the connections.
   context.unregisterReceiver(usbReceiver);
  }
  catch(Exception e)
  {
   ALog.warn(LOG_TAG, "SerialManager.stopListeningForUSB:", e);
  }
 }

 public void addPortChangedListener(PortStateListener o)
 {
  // Just in case - if we get a request to add a listener twice, we ignore it.
  if (!portListeners.contains(o))
    portListeners.add(o);
 }

 public void removePortChangedListener(PortStateListener o)
 {
  // remove returns false when the listener was not registered; that is only logged.
  if (!portListeners.remove(o))
   ALog.warn(LOG_TAG, "SerialManager.removePortChangedListener: Failed to remove listener: %s", o);
 }

 // Notifiers
 private void notifyPortOpened(PortInfo pi)
 {
  ALog.info(LOG_TAG, "SerialManager.notifyObserversPortOpened: %s", pi);
  // The size is read once before the loop. Each listener is called inside its own try block, so
  // one that throws does not stop the rest from being notified.
  int l = portListeners.size();
  for (int i = 0; i < l; i++)
  {
   PortStateListener o = null;
   try
   {
    o = portListeners.get(i);
    o.onPortOpened(pi);
   }
   catch (Exception e)
   {
    ALog.warn(LOG_TAG, String.format("SerialManager.notifyObserversPortOpened: Failed " + "to notify port %s opened to listener: %s", pi, o), e);
   }
  }
 }

 private void notifyPortAdded(PortInfo pi)
 {
  ALog.info(LOG_TAG, "SerialManager.notifyObserversPortAdded: %s", pi);
  // The same one-try-per-listener pattern as the other notifiers, so a failing listener cannot
  // stop a port from being registered.
  int l = portListeners.size();
  for (int i = 0; i < l; i++)
  {
   PortStateListener o = null;
   try
   {
    o = portListeners.get(i);
    o.onPortAdded(pi);
   }
   catch (Exception e)
   {
    ALog.warn(LOG_TAG, String.format("SerialManager.notifyObserversPortAdded: Failed " + "to notify port %s added to listener: %s", pi, o), e, true);
   }
  }
 }

 private void notifyPortRemoved(PortInfo pi)
 {
  ALog.info(LOG_TAG, "SerialManager.notifyObserversPortRemoved: %s", pi);
  int l = portListeners.size();
  for (int i = 0; i < l; i++)
  {
   PortStateListener o = null;
   try
   {
    o = portListeners.get(i);
    o.onPortRemoved(pi);
   }
   catch (Exception e)
   {
    ALog.warn(LOG_TAG, String.format("SerialManager.notifyObserversPortRemoved: Failed" + " to notify port %s removed to listener: %s", pi, o), e);
   }
  }
 }

 /**
  * Returns the finder's raw entries, which addSysSerialPorts parses as "name|path".
  */
 private String[] listNativePorts()
 {
  SerialPortFinder sp = new SerialPortFinder();
  String[] devices = sp.getAllDevices();
  ALog.verbose(LOG_TAG, "SerialManager.init: Found devices:");
  for(String d:devices)
  {
   ALog.verbose(LOG_TAG, "SerialManager.init: Dev: %s", d);
  }

  return devices;
 }

 /**
  * The PendingIntent broadcasts ACTION_USB_PERMISSION. The OS adds EXTRA_DEVICE or EXTRA_ACCESSORY
  * and EXTRA_PERMISSION_GRANTED to it, which is what processUsbIntent reads. The same filter also
  * catches device and accessory attach and detach events.
  */
 @TargetApi(12)
 private void registerUsbReceiver()
 {
  usbReceiver = new UsbBroadcastReceiver();

  permissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION), 0);
  usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
  IntentFilter permissionFilter = new IntentFilter();
  permissionFilter.addAction(ACTION_USB_PERMISSION);
  permissionFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
  permissionFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
  permissionFilter.addAction(UsbManager.ACTION_USB_ACCESSORY_ATTACHED);
  permissionFilter.addAction(UsbManager.ACTION_USB_ACCESSORY_DETACHED);
  context.registerReceiver(usbReceiver, permissionFilter);
 }

 /**
  * Builds one list from two passes. The first comes from the USB device driver lookup, which uses
  * usbManager and usbProber; the second from the accessory UsbSerialProber. An unsupported
  * platform or a null usbManager gives an empty list.
  */
 private ArrayList<com.hoho.android.usbserial.driver.e> getUsbSerialPorts()
 {
  ArrayList<com.hoho.android.usbserial.driver.e> usbSerialPorts;

  usbSerialPorts = new ArrayList<com.hoho.android.usbserial.driver.e>();

  if (usbSupported)
  {
   if (usbManager == null)
   {
    ALog.warn(LOG_TAG, "SerialManager.getUsbSerialPorts: USB Manager is NULL! Aborting.");
   }
   else
   {
    List<com.hoho.android.usbserial.driver.d> availableDrivers;

    availableDrivers = com.hoho.android.usbserial.driver.f.a().a(usbManager, usbProber);

    for (com.hoho.android.usbserial.driver.d driver : availableDrivers)
    {
     List<com.hoho.android.usbserial.driver.e> ports = driver.b();
     int portCount = ports.size();
     ALog.verbose(LOG_TAG, "SerialManager.getUsbSerialPorts: %s: %s port%s", driver.getClass().getSimpleName(), portCount, portCount == 1 ? "" : "s");

     usbSerialPorts.addAll(ports);

     for (com.hoho.android.usbserial.driver.e port : ports)
     {
      ALog.verbose(LOG_TAG, "SerialManager.getUsbSerialPorts: Port: %s", port);
     }
    }

    // The accessory drivers are added after the device drivers, so accessory ports come last in
    // the result and are registered last.
    availableDrivers = com.hoho.android.usbaccessory.serial.UsbSerialProber.getDefaultProber().findAllDrivers(usbManager);

    for (com.hoho.android.usbserial.driver.d driver : availableDrivers)
    {
     List<com.hoho.android.usbserial.driver.e> ports = driver.b();
     int portCount = ports.size();
     ALog.verbose(LOG_TAG, "SerialManager.getUsbSerialPorts: %s: %s port%s", driver.getClass().getSimpleName(), portCount, (portCount == 1) ? "" : "s");

     usbSerialPorts.addAll(ports);

     for (com.hoho.android.usbserial.driver.e port : ports)
     {
      ALog.verbose(LOG_TAG, "SerialManager.getUsbSerialPorts: Port: %s", port);
     }
    }
   }
  }

  return usbSerialPorts;
 }

 /**
  * Does nothing but log when no port is registered under the path, even if a connection is stored
  * there. Otherwise a serial connection is disconnected and a Bluetooth one closed, and the entry
  * is then removed. If there was no connection, the removal finds nothing and only logs a warning.
  */
 public void close(String portPath)
 {
  PortInfo pi = ports.get(portPath);
  BaseDevice baseConnection = connections.get(portPath);

  if (pi == null)
  {
   ALog.warn(LOG_TAG, "SerialManager.close: Could not find port %s", portPath);
  }
  else
  {
   ALog.verbose(LOG_TAG, "SerialManager.close: Port: %s", portPath);

   TransportType transportType = (baseConnection == null) ? null : baseConnection.getTransportType();
   if (transportType == TransportType.SERIAL)
   {
    SerialConnection connection = (SerialConnection) baseConnection;
    connection.disconnect();
   }
   else if (transportType == TransportType.BLUETOOTH)
   {
    BtConnection connection = (BtConnection) baseConnection;
    connection.close();
   }
   baseConnection = connections.remove(portPath);
   if (baseConnection == null)
   {
    ALog.warn(LOG_TAG, "SerialManager.close: Failed to remove Connection for port: %s", portPath);
   }
  }
 }

 /**
  * Returns true only when an open was started now. A USB port that is still waiting for permission
  * returns false, though its SerialConnection is already stored; its opened notification comes
  * later from processUsbIntent. NATIVE ports match no branch and always return false.
  */
 public boolean startOpen(String portPath, int baudRate, int wordLen, int stopBit, int parity)
 {
  boolean queued = false;

  PortInfo pi = ports.get(portPath);
  if (pi == null)
  {
   ALog.warn(LOG_TAG, "SerialManager.startOpen: Could not find port %s", portPath);
  }
  else
  {
   ALog.verbose(LOG_TAG, "SerialManager.startOpen: Port: %s", portPath);

   PortType type = pi.getType();
   if (type == PortType.USB_DEVICE)
   {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1)
    {
     queued = startUsbDeviceOpen(pi, baudRate, wordLen, stopBit, parity);
     if (queued)
      notifyPortOpened(pi);
    }
   }
   else if (type == PortType.USB_ACCESSORY)
   {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1)
    {
     queued = startUsbAccessoryOpen(pi, baudRate, wordLen, stopBit, parity);
     if (queued)
      notifyPortOpened(pi);
    }
   }
   else if (type == PortType.BLUETOOTH)
   {
    queued = startBtOpenSerial(pi, baudRate, wordLen, stopBit, parity);
    if (queued)
     notifyPortOpened(pi);
   }
  }
  return queued;
 }

 /**
  * queued starts as true, so the branches for already connecting, partly connected or connected
  * also return true without starting anything. Only parse failures and failed connection attempts
  * return false.
  */
 private boolean startBtOpenSerial(PortInfo pi, int baudRate, int wordLen, int stopBit, int parity)
 {
  boolean queued = true;
  String path = pi.getPath();

  if (TextUtils.isEmpty(path))
  {
   ALog.warn(LOG_TAG, "SerialManager.startBtOpenSerial: Empty device path!");
   queued = false;
  }
  else
  {
   // "/bt/".split("/") gives ["", "bt"] because trailing empty strings are dropped, so it fails
   // the length check. An empty address segment is still possible, for example in "/bt//x".
   String[] pathItems = path.split("/");
   if (pathItems.length < 3)
   {
    ALog.warn(LOG_TAG, "SerialManager.startBtOpenSerial: " + "Bad device path: %s", path);
    queued = false;
   }
   else
   {
    String destDeviceAddress = pathItems[2];

    if (destDeviceAddress.equals(""))
    {
     ALog.info(LOG_TAG, "SerialManager.startBtOpenSerial: Destination device address is not defined. " + "Aborting.");
     queued = false;
    }
    else
    {
     ALog.info(LOG_TAG, "SerialManager.startBtOpenSerial: Getting connection to %s.", destDeviceAddress);
     ConnectionState connState = getBtConnectionState(destDeviceAddress);

     // null means no entry for this address. A DISCONNECTED entry is closed and removed before a
     // fresh attempt, so connectToBtDevice starts from an empty slot.
     if ((connState == null) || (connState == ConnectionState.DISCONNECTED))
     {
      if (BtConnections.containsKey(destDeviceAddress))
       disconnectFromBtDevice(destDeviceAddress);

      ALog.info(LOG_TAG, "SerialManager.startBtOpenSerial: Establishing connection to %s.", destDeviceAddress);
      queued = connectToBtDevice(pi, destDeviceAddress, 1, 1000);
     }
     else if (connState == ConnectionState.CONNECTING)
     {
      ALog.info(LOG_TAG, "KestrelActivity.connectDevice: Already connecting to %s.", destDeviceAddress);
     }
     else if (connState == ConnectionState.DISCOVERY)
     {
      ALog.info(LOG_TAG, "KestrelActivity.connectDevice: Already partially connected to %s.", destDeviceAddress);
     }
     else if (connState == ConnectionState.CONNECTED)
     {
      // When connected, the link is kept only if the known device still has this address.
      // Otherwise it is torn down and rebuilt. If the device is unknown, connectToBtDevice looks
      // it up again and, finding nothing, returns false.
      BtDevice device = envManager.getKnownDevice(destDeviceAddress);
      if (device != null)
      {
       if (device.getBluetoothDevice().getAddress().equals(destDeviceAddress))
       {
        ALog.info(LOG_TAG, "KestrelActivity.connectDevice: Already connected to %s.", destDeviceAddress);
       }
       else
       {
        disconnectFromBtDevice(destDeviceAddress);
        ALog.info(LOG_TAG, "SerialManager.startBtOpenSerial: Establishing connection to %s.", destDeviceAddress);
        queued = connectToBtDevice(pi, destDeviceAddress, 1, 1000);
       }
      }
      else
      {
       disconnectFromBtDevice(destDeviceAddress);
       ALog.info(LOG_TAG, "SerialManager.startBtOpenSerial: Establishing connection to %s.", destDeviceAddress);
       queued = connectToBtDevice(pi, destDeviceAddress, 1, 1000);
      }
     }
    }
   }
  }
  return queued;
 }

 /**
  * containsKey is needed because the null placeholder stored by connectToBtDevice and a missing
  * key both give get() == null. The first case reports CONNECTING and the second returns null.
  */
 private ConnectionState getBtConnectionState(String destDeviceAddress)
 {
  ConnectionState status;
  if (!BtConnections.containsKey(destDeviceAddress))
   status = null;
  else
  {
   BtConnection connection = BtConnections.get(destDeviceAddress);
   status = (connection == null) ? ConnectionState.CONNECTING : connection.getState();
  }

  return status;
 }

 private boolean connectToBtDevice(PortInfo pi, String deviceAddress, int mode, long timeout)
 {
  boolean success = false;
  BtDevice device = envManager.getKnownDevice(deviceAddress);
  if (device == null)
  {
   ALog.warn(LOG_TAG, "EnvManager.connectToDevice: Unknown device: %s", deviceAddress);
  }
  else
  {
   // The null placeholder is stored before startOpen, so a second startOpen for this address
   // during setup sees CONNECTING and does not start another attempt.
   BtConnections.put(deviceAddress, null);
   DeviceType deviceType = device.getDeviceType();

   // Only BLE and classic Bluetooth devices are opened. Any other type returns false and drops
   // the placeholder.
   if ((deviceType == DeviceType.BLE) || (deviceType == DeviceType.BT))
   {
    // On failure the placeholder is removed again, so getBtConnectionState returns null and the
    // next startOpen retries.
    boolean opening = envManager.startOpen(deviceAddress, deviceType, true);

    if (!opening)
    {
     ALog.warn(LOG_TAG, "EnvManager.connectToDevice: Failed to open a connection to BT device: %s", deviceAddress);
     BtConnections.remove(deviceAddress);
    }
    else
    {
     BtConnection connection = envManager.getConnection(deviceAddress);
     BtConnections.put(deviceAddress, connection);
     String path = pi.getPath();
     BaseDevice baseConnection = connections.get(path);
     // An entry already stored under this path is kept rather than replaced by the new connection.
     if (baseConnection == null)
     {
      connections.put(path, connection);
     }

     success = true;
    }
   }
   else
   {
    ALog.warn(LOG_TAG, "EnvManager.connectToDevice: Don't know how to handle BT device type: %s.", deviceType);
    BtConnections.remove(deviceAddress);
   }
  }

  return success;
 }

 private boolean disconnectFromBtDevice(String deviceAddress)
 {
  boolean success;
  // A null placeholder counts as unknown here. The manager's close is not called for it, though
  // the placeholder is still removed.
  BtConnection connection = BtConnections.remove(deviceAddress);
  if (connection == null)
  {
   ALog.warn(LOG_TAG, "EnvManager.disconnectFromDevice: Cannot disconnect " + "from an unknown device: %s", deviceAddress);
   success = false;
  }
  else
  {
   ALog.info(LOG_TAG, "EnvManager.disconnectFromDevice: Removed device: %s", deviceAddress);
   envManager.close(deviceAddress);
   success = true;
  }

  return success;
 }

 /**
  * The connection key is the port object's own path string, the same key addUsbSerialPorts used
  * for the PortInfo. An existing SerialConnection is reused with new line settings, while a
  * connection of another transport aborts the call. Without permission the request is sent and
  * false returned, leaving the stored connection for processUsbIntent to open.
  */
 @TargetApi(12)
 private boolean startUsbDeviceOpen(PortInfo pi, int baudRate, int wordLen, int stopBit, int parity)
 {
  boolean queued = true;
  com.hoho.android.usbserial.driver.e p = (com.hoho.android.usbserial.driver.e) pi.getDevice();

  com.hoho.android.usbserial.a.c connection = (com.hoho.android.usbserial.a.c) p.a().a();
  UsbDevice device = connection.g();
  String deviceID = p.b();

  SerialConnection srConnection;
  BaseDevice baseConnection = connections.get(deviceID);
  if (baseConnection == null)
  {
   srConnection = new SerialConnection(pi, baudRate, wordLen, stopBit, parity);
   connections.put(deviceID, srConnection);
  }
  else if (baseConnection.getTransportType() == TransportType.SERIAL)
  {
   srConnection = (SerialConnection) baseConnection;
   srConnection.updateParameters(baudRate, wordLen, stopBit, parity);
  }
  else
  {
   ALog.error(LOG_TAG, "SerialManager.startUsbDeviceOpenSerialV12: Unexpected connection: %s", baseConnection);
   queued = false;
   return queued;
  }

  // The permission check comes after the connection is stored, because the permission broadcast
  // finds its connection through connections.
  if (!usbManager.hasPermission(device))
  {
   ALog.info(LOG_TAG, "SerialManager.startUsbDeviceOpenSerialV12: Permission to %s not granted. Requesting...", device);
   usbManager.requestPermission(device, permissionIntent);
   queued = false;
  }
  else
  {
   ALog.info(LOG_TAG, "SerialManager.startUsbDeviceOpenSerialV12: Permission to %s granted. Connecting...", device);

   doUsbDeviceOpen(device, srConnection);
  }

  return queued;
 }

 @TargetApi(12)
 private boolean startUsbAccessoryOpen(PortInfo pi, int baudRate, int wordLen, int stopBit, int parity)
 {
  boolean queued = true;
  com.hoho.android.usbserial.driver.e p = (com.hoho.android.usbserial.driver.e) pi.getDevice();
  UsbAccessory accessory = ((com.hoho.android.usbserial.a.a) p.a().a()).d();
  // Keyed by the PortInfo path, which addUsbSerialPorts took from the same port object. This is
  // the key openPermittedAccessory looks up after permission is granted.
  String deviceID = pi.getPath();

  SerialConnection srConnection;
  BaseDevice baseConnection = connections.get(deviceID);
  if (baseConnection == null)
  {
   srConnection = new SerialConnection(pi, baudRate, wordLen, stopBit, parity);
   connections.put(deviceID, srConnection);
  }
  else if (baseConnection.getTransportType() == TransportType.SERIAL)
  {
   srConnection = (SerialConnection) baseConnection;
   srConnection.updateParameters(baudRate, wordLen, stopBit, parity);
  }
  else
  {
   ALog.error(LOG_TAG, "SerialManager.startUsbAccessoryOpenSerialV12: Unexpected connection: %s", baseConnection);
   return false;
  }

  if (!usbManager.hasPermission(accessory))
  {
   ALog.info(LOG_TAG, "SerialManager.startUsbAccessoryOpenSerialV12: Permission to %s not " + "granted. Requesting...", accessory);
   usbManager.requestPermission(accessory, permissionIntent);
   queued = false;
  }
  else
  {
   ALog.info(LOG_TAG, "SerialManager.startUsbAccessoryOpenSerialV12: Permission to %s " + "granted. Connecting...", accessory);
   doUsbAccessoryOpen(accessory, srConnection);
  }
  return queued;
 }

 /**
  * An already open connection counts as success, so repeated opens and late permission broadcasts
  * do not reopen it. A null connection from openDevice closes the SerialConnection and returns
  * false.
  */
 @TargetApi(12)
 private boolean doUsbDeviceOpen(UsbDevice device, SerialConnection srConnection)
 {
  boolean success;

  success = false;

  if (srConnection == null)
  {
   ALog.warn(LOG_TAG, "SerialManager.doUsbOpenSerialV12: Cannot open a device with an unknown connection.");
  }
  else
  {
   if (srConnection.isOpen())
   {
    ALog.info(LOG_TAG, "SerialManager.doUsbOpenSerialV12: Port is already open.");
   }
   else
   {
    UsbDeviceConnection deviceConnection;

    try
    {
     // The catch covers an IllegalArgumentException from openDevice, for example for a device that
     // has been detached.
     deviceConnection = usbManager.openDevice(device);
    }
    catch (IllegalArgumentException e)
    {
     ALog.warn(LOG_TAG, "SerialManager.doUsbOpenSerialV12: Cannot open device: ", e);
     return success;
    }

    if (deviceConnection == null)
    {
     ALog.warn(LOG_TAG, "SerialManager.doUsbOpenSerialV12: " + "Connection to USB device '%s' failed.", device);
     srConnection.closePort();
     return success;
    }

    srConnection.openPort(new com.hoho.android.usbserial.a.d(deviceConnection));
   }
   success = true;
  }

  return success;
 }

 /**
  * Works like doUsbDeviceOpen, except that the accessory link is a file descriptor from
  * openAccessory and is handed to openPort directly.
  */
 @TargetApi(12)
 private boolean doUsbAccessoryOpen(UsbAccessory accessory, SerialConnection srConnection)
 {
  boolean success;
  success = false;

  if (srConnection == null)
  {
   ALog.warn(LOG_TAG, "SerialManager.doUsbAccessoryOpenSerialV12: " + "Cannot open a device with an unknown connection.");
  }
  else
  {
   if (srConnection.isOpen())
   {
    ALog.info(LOG_TAG, "SerialManager.doUsbAccessoryOpenSerialV12: Port is already open.");
   }
   else
   {
    ParcelFileDescriptor accessoryLink;

    try
    {
     accessoryLink = usbManager.openAccessory(accessory);
    }
    catch (IllegalArgumentException e)
    {
     ALog.warn(LOG_TAG, "SerialManager.doUsbAccessoryOpenSerialV12: Cannot open accessory: ", e);
     return success;
    }

    if (accessoryLink == null)
    {
     ALog.warn(LOG_TAG, "SerialManager.doUsbAccessoryOpenSerialV12: Connection " + "to USB accessory '%s' failed.", accessory);
     srConnection.closePort();
     return success;
    }

    srConnection.openPort(accessoryLink);
   }
   success = true;
  }

  return success;
 }

 /**
  * The permission extra is read once for every action but used only by permission replies and
  * accessory attach. For devices, the connection is found by the "<name>_<index>" keys in
  * findConnectionForDevice. For accessories, it is found by re-probing in openPermittedAccessory.
  */
 @TargetApi(12)
 public void processUsbIntent(Intent msg)
 {
  ALog.info(LOG_TAG, "SerialManager.processUsbIntent: Intent: %s", Strings.describeIntent(msg));
  String action = msg.getAction();

  boolean granted = msg.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);

  if (ACTION_USB_PERMISSION.equals(action))
  {
   ALog.info(LOG_TAG, "SerialManager.processUsbIntent: ACTION_USB_PERMISSION");
   UsbDevice device = msg.getParcelableExtra(UsbManager.EXTRA_DEVICE);

   // Permission replies carry either EXTRA_DEVICE or EXTRA_ACCESSORY, so a missing device means
   // the reply is for an accessory.
   if (device == null)
   {
    UsbAccessory accessory = msg.getParcelableExtra(UsbManager.EXTRA_ACCESSORY);
    if (accessory == null)
     ALog.warn(LOG_TAG, "SerialManager.processUsbIntent: " + "received ACTION_USB_PERMISSION without USB device ");
    else if (granted)
     openPermittedAccessory(accessory);
    else
     ALog.warn(LOG_TAG, "SerialManager.processUsbIntent: " + "User declined permission for accessory: %s", accessory);
   }
   else if (granted)
   {
    String deviceName = device.getDeviceName();
    BaseDevice baseConnection = findConnectionForDevice(device);

    if (baseConnection == null)
    {
     ALog.warn(LOG_TAG, "SerialManager.processUsbIntent: " + "Unable to find connection for USB device: %s. Aborting.", deviceName);
    }
    else if (baseConnection.getTransportType() == TransportType.SERIAL)
    {
     SerialConnection connection = (SerialConnection) baseConnection;
     // Listeners hear about the open only if it succeeded; a connection that was already open also
     // counts.
     if (doUsbDeviceOpen(device, connection))
      notifyPortOpened(connection.getPort());
    }
    else ALog.error(LOG_TAG, "SerialManager.processUsbIntent: Unexpected connection: %s", baseConnection);
   }
   else { ALog.warn(LOG_TAG, "SerialManager.processUsbIntent: " + "User declined permission for device: %s", device); }

  }
  else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action))
  {
   ALog.info(LOG_TAG, "SerialManager.processUsbIntent: ACTION_USB_DEVICE_ATTACHED");
   UsbDevice device = msg.getParcelableExtra(UsbManager.EXTRA_DEVICE);
   ALog.info(LOG_TAG, "SerialManager.processUsbIntent: UsbDevice: %s", device);
   // Only the attached device is probed, not the whole bus, so ports already registered are left
   // alone.
   addUsbSerialPorts(probeUsbDevice(device));
  }
  else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action))
  {
   ALog.info(LOG_TAG, "SerialManager.processUsbIntent: ACTION_USB_DEVICE_DETACHED");
   UsbDevice device = msg.getParcelableExtra(UsbManager.EXTRA_DEVICE);
   ALog.info(LOG_TAG, "SerialManager.processUsbIntent: UsbDevice: %s", device);
   removeUsbSerialPort(device);
  }
  else if (UsbManager.ACTION_USB_ACCESSORY_ATTACHED.equals(action))
  {
   ALog.info(LOG_TAG, "SerialManager.processUsbIntent: ACTION_USB_ACCESSORY_ATTACHED");
   UsbAccessory accessory = msg.getParcelableExtra(UsbManager.EXTRA_ACCESSORY);
   ALog.info(LOG_TAG, "SerialManager.processUsbIntent: UsbAccessory: %s", accessory);

   if (accessory == null)
   {
    ALog.warn(LOG_TAG, "SerialManager.processUsbIntent: No Accessory Extra in Intent. Aborting.");
   }
   else
   {
    ALog.verbose(LOG_TAG, "SerialManager.processUsbIntent: Permission for Accessory %s.", granted ? "granted" : "not granted", accessory);
    // The permission flag read at the top is passed to the probe; on an attach broadcast it is
    // false unless the intent carries it.
    addUsbSerialPorts(probeUsbAccessory(accessory, granted));
   }
  }
  else if (UsbManager.ACTION_USB_ACCESSORY_DETACHED.equals(action))
  {
   ALog.info(LOG_TAG, "SerialManager.processUsbIntent: ACTION_USB_ACCESSORY_DETACHED");
   UsbAccessory usbAccessory = msg.getParcelableExtra(UsbManager.EXTRA_ACCESSORY);
   ALog.info(LOG_TAG, "SerialManager.processUsbIntent: UsbAccessory: %s", usbAccessory);
   removeUsbAccessory(usbAccessory);
  }
 }

 /**
  * Re-probes the accessory to get its port paths and opens each port that has a serial connection
  * stored under its path. Ports without such a connection, such as ones nobody asked to open, are
  * skipped.
  */
 @TargetApi(12)
 private void openPermittedAccessory(UsbAccessory accessory)
 {
  for (com.hoho.android.usbserial.driver.e port : probeUsbAccessory(accessory, true))
  {
   BaseDevice baseConnection = connections.get(port.b());
   if ((baseConnection != null) && (baseConnection.getTransportType() == TransportType.SERIAL))
   {
    SerialConnection connection = (SerialConnection) baseConnection;
    if (doUsbAccessoryOpen(accessory, connection))
     notifyPortOpened(connection.getPort());
   }
  }
 }

 /**
  * A probe that throws, or finds no driver, gives an empty list. Callers then add or remove
  * nothing.
  */
 private ArrayList<com.hoho.android.usbserial.driver.e> probeUsbAccessory(UsbAccessory accessory, boolean permittedForUsb)
 {
  com.hoho.android.usbaccessory.serial.UsbSerialProber prober = com.hoho.android.usbaccessory.serial.UsbSerialProber.getDefaultProber();
  ArrayList<com.hoho.android.usbserial.driver.e> usbSerialPorts = new ArrayList<com.hoho.android.usbserial.driver.e>();
  com.hoho.android.usbserial.a.a device = new com.hoho.android.usbserial.a.a(accessory);

  com.hoho.android.usbserial.driver.d probed;

  try
  {
   probed = prober.probeAccessory(device);
  }
  catch (Exception e)
  {
   ALog.warn(LOG_TAG, "SerialManager.getUsbSerialPorts: Failed to probe for USB device.", e, true);
   return usbSerialPorts;
  }

  if (probed == null)
  {
   ALog.warn(LOG_TAG, "SerialManager.getUsbSerialPorts: Unsupported device: %s", accessory);
  }
  else
  {
   List<com.hoho.android.usbserial.driver.e> ports = probed.b();
   int portCount = ports.size();
   ALog.verbose(LOG_TAG, "SerialManager.getUsbSerialPorts: %s: %s port%s", probed.getClass().getSimpleName(), portCount, portCount == 1 ? "" : "s");

   usbSerialPorts.addAll(ports);

   for (com.hoho.android.usbserial.driver.e port : ports)
   {
    ALog.verbose(LOG_TAG, "SerialManager.getUsbSerialPorts: Port: %s", port);
   }
  }

  return usbSerialPorts;
 }

 /**
  * The attached device is wrapped and given to the device driver lookup together with usbProber.
  * As with accessories, an exception or a missing driver gives an empty list.
  */
 private ArrayList<com.hoho.android.usbserial.driver.e> probeUsbDevice(UsbDevice usbDevice)
 {
  com.hoho.android.usbserial.driver.f prober = com.hoho.android.usbserial.driver.f.a();
  ArrayList<com.hoho.android.usbserial.driver.e> usbSerialPorts = new ArrayList<com.hoho.android.usbserial.driver.e>();
  com.hoho.android.usbserial.a.c device;
  com.hoho.android.usbserial.driver.d driver;

  device = new com.hoho.android.usbserial.a.c(usbDevice);

  try
  {
   driver = prober.a(device, usbProber);
  }
  catch (Exception e)
  {
   ALog.warn(LOG_TAG, "SerialManager.getUsbSerialPorts: Failed to probe for USB device.", e, true);
   return usbSerialPorts;
  }

  if (driver == null)
  {
   ALog.warn(LOG_TAG, "SerialManager.getUsbSerialPorts: Unsupported device: %s", usbDevice);
  }
  else
  {
   List<com.hoho.android.usbserial.driver.e> ports = driver.b();
   int portCount = ports.size();
   ALog.verbose(LOG_TAG, "SerialManager.getUsbSerialDevices: %s: %s port%s", driver.getClass().getSimpleName(), portCount, portCount == 1 ? "" : "s");

   usbSerialPorts.addAll(ports);

   for (com.hoho.android.usbserial.driver.e port : ports)
   {
    ALog.verbose(LOG_TAG, "SerialManager.getUsbSerialDevices: Port: %s", port);
   }
  }

  return usbSerialPorts;
 }

 @Override
 public void onPowerStateChanged(int state, int prevState)
 { }

 @Override
 public void onScanModeChanged(int scanMode, int prevScanMode)
 { }

 @Override
 public void onDiscoveryChanged(boolean discovering)
 { }

 @Override
 public void onDeviceFound(BluetoothDevice device, BluetoothClass deviceClass, String hint, int rssi)
 {
  // Discovery reports the device's name as the hint; addBluetoothPort ignores a report whose hint
  // is empty.
  addBluetoothPort(device, hint);
 }

 @Override
 public void onDeviceNameChanged(BluetoothDevice device, String name)
 {
  addBluetoothPort(device, name);
 }

 @Override
 public void onDeviceStateChanged(String address, ConnectionState state)
 { }

 /**
  * An ongoing discovery is cancelled first, so the new one runs with the requested continuous
  * setting.
  */
 public void startBtScan(boolean continuous)
 {
  ALog.verbose(LOG_TAG, "SerialManager.startBtScan: Keep scanning: %b", continuous);
  BtDeviceManager envManager = this.envManager;
  if(envManager.isBtDiscovering()) envManager.cancelBtDeviceDiscovery();
  envManager.startBtDeviceDiscovery(continuous);
 }

 public void stopBtScan()
 {
  ALog.verbose(LOG_TAG, "SerialManager.stopBtScan: ");
  envManager.cancelBtDeviceDiscovery();
 }

 /**
  * Synchronized on this manager. An existing path only gets its device object replaced and keeps
  * its name. A new path is added only when the callback's name is non-empty, and the device's own
  * name wins when it has one. For example, hint "Sensor" with getName() null gives the name
  * "Sensor".
  */
 private synchronized void addBluetoothPort(BluetoothDevice device, String name)
 {
  String path = String.format(Locale.US, "/bt/%s", device.getAddress());
  PortInfo pi = ports.get(path);
  if (pi != null)
  {
   ALog.verbose(LOG_TAG, "SerialManager.addBluetoothSerialPort: Updating %s...", path);
   pi.setDevice(device);
  }
  else
  {
   ALog.verbose(LOG_TAG, "SerialManager.addBluetoothSerialPort: Name: '%s', Dev: %s", name, device);
   if (!TextUtils.isEmpty(name))
   {
    name = TextUtils.isEmpty(device.getName()) ? name : device.getName();
    pi = new PortInfo(PortType.BLUETOOTH, name, path, device, false);
    // Since the earlier lookup found nothing, a non-null previous means the path was registered in
    // between; the new PortInfo still replaces it.
    PortInfo previous = this.ports.put(path, pi);
    if (previous != null)
    { ALog.warn(LOG_TAG, "SerialManager.addBluetoothSerialPort: Attempting to duplicate %s.", path); }
    notifyPortAdded(pi);
   }
  }
 }

}
