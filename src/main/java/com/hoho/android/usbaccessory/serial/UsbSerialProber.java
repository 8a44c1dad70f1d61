/*
 * Turns the accessories reported by UsbManager into driver instances. createProbeTable registers
 * FtdiSerialAccessoryDriver's ids in a ProbeTable. findAllDrivers wraps each attached accessory in
 * a connection object, and probeAccessory reads three strings from it, looks up a driver class and
 * constructs that class by reflection. Accessories with no matching entry are left out of the
 * result. Failures while registering a driver or probing one accessory are logged and skipped
 * rather than thrown to the caller.
 */
package com.hoho.android.usbaccessory.serial;

import android.annotation.TargetApi;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.Build;

import com.hoho.android.usbserial.driver.d;

import si.telvanor.bt.log.ALog;
import si.telvanor.util.Diagnostics;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A prober for USB accessories that returns the appropriate {@link d}
 * for a given USB accessory. Note that the prober requires a {@link UsbManager}
 * which API is not available on older Android versions.
 *
 */
public class UsbSerialProber 
{
	private static final String LOG_TAG = UsbSerialProber.class.getName();
  	private final ProbeTable probeTable;

	public UsbSerialProber(ProbeTable probeTable)
	{
		this.probeTable = probeTable;
	}

  	public static UsbSerialProber getDefaultProber()
  	{
  		// Builds a fresh table on each call, so the reflection in ProbeTable.addDriver runs every
  		// time.
  		return new UsbSerialProber(createProbeTable());
  	}

  	public static ProbeTable createProbeTable()
  	{
  		ProbeTable probeTable = new ProbeTable();
  		addDriver(probeTable, FtdiSerialAccessoryDriver.class);
  		return probeTable;
  	}

  	private static void addDriver(ProbeTable probeTable, Class<? extends d> driverClass)
  	{
  		// ProbeTable.addDriver rethrows reflection errors as RuntimeException; catching them here
  		// means a driver that fails to register is simply absent from the table.
  		try
		{
  			probeTable.addDriver(driverClass);
		} catch (Exception e)
		{
			String msg = String.format("UsbSerialProber.addDriver: Failed to add %s.", driverClass);
			ALog.warn(LOG_TAG, msg, e, true);
		}
  	}

	/**
	 * Attempts to discover all known USB serial drivers connected to an
	 * Android system.
	 *
	 * @param usbManager an initialized {@link UsbManager} instance.
	 * @return a list of USB serial devices found during probing.
	 */
	public List<d> findAllDrivers(UsbManager usbManager)
	{
		final List<d> result = new ArrayList<d>();

		int androidSdk = Build.VERSION.SDK_INT;

		// The android.hardware.usb accessory API used by mapAccessories arrives at API level 12
		// (HONEYCOMB_MR1), so older systems get an empty list.
		if (androidSdk < 12)
		{
            ALog.info(LOG_TAG, "UsbSerialProber.findAllDrivers: USB Manager is not available on Android SDK" +
            		"%d. Returning empty device list.", androidSdk);
            return result;
		}

        HashMap<String, UsbAccessory> accessories = mapAccessories(usbManager);

	    for (UsbAccessory accessory : accessories.values()) 
	    {
	    	com.hoho.android.usbserial.a.a connection = new com.hoho.android.usbserial.a.a(accessory);

	    	// Each accessory is probed in its own try, so a reflection or constructor failure for
	    	// one is logged and the loop moves on to the next.
	    	try
			{
	        	d driver = probeAccessory(connection);

	        	if (driver != null)
	        	{
	            	result.add(driver);
	        	}

			} catch (Exception e)
			{
				String msg = String.format("SerialManager.findAllDrivers: Failed to probe USB Accessory %s.", connection);
				ALog.warn(LOG_TAG, msg, e, true);
			}
	    }

	    return result;
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
	private HashMap<String, UsbAccessory> mapAccessories(UsbManager usbManager)
	{
        HashMap<String, UsbAccessory> result = new HashMap<String, UsbAccessory>();
        UsbAccessory[] accessories = usbManager.getAccessoryList();
        ALog.verbose(LOG_TAG, "UsbSerialProber.getAcccessoryListV14: Found %d USB Accessories:", accessories != null ? accessories.length : 0);
        if (accessories != null)
        {
        	for (UsbAccessory accessory : accessories)
        	{
        		String description = accessory.getDescription();
        		String manufacturer = accessory.getManufacturer();
        		String model = accessory.getModel();
        		String serial = accessory.getSerial();
        		String uri = accessory.getUri();
        		String version = accessory.getVersion();

        		ALog.info(LOG_TAG, "UsbSerialProber.getAcccessoryListV14: USB Accessory: Model: %s, Serial: %s, Version: %s, Manufacturer: %s, Desc: %s, URI: %s",
        				model, serial, version, manufacturer, description, uri);

        		// Keys have the form "model serial", e.g. "FTDIUARTDemo 1234". Two accessories
        		// with the same model and serial share a key, and the later one replaces the
        		// earlier; a null serial formats as "null".
        		String name = String.format("%s %s", model, serial);
        		result.put(name, accessory);
        	}
        }

        return result;
	}

	public d probeAccessory(com.hoho.android.usbserial.a.a connection)
    {
    	// These strings serve as manufacturer, model and version for the lookup. With the default
    	// table, "FTDI", "FTDIUARTDemo", "1.0" selects FtdiSerialAccessoryDriver, while version
    	// "2.0" finds no entry and the method returns null.
    	String manufacturer = connection.a();
    	String model = connection.b();
    	String version = connection.c();
        Class<? extends d> driverClass = probeTable.findDriver(manufacturer, model, version);
        d driver = null;

        if (driverClass == null) 
        {
        }
        else 
        {
          try 
          {
        	  ALog.info(LOG_TAG, "UsbSerialProber.probeUsbAccessory: Driver %s", Diagnostics.dumpClass(driverClass));
              // Needs a public constructor taking exactly the connection type. Each reflection
              // failure is wrapped in RuntimeException, which findAllDrivers catches per
              // accessory.
              Constructor<? extends d> ctor =
            		  driverClass.getConstructor(new Class[] {com.hoho.android.usbserial.a.a.class});
              driver = ctor.newInstance(new Object[] {connection});
          } 
          catch (NoSuchMethodException e) 
          {
            throw new RuntimeException(e);
          } 
          catch (IllegalArgumentException e) 
          {
            throw new RuntimeException(e);
          } 
          catch (InstantiationException e) 
          {
            throw new RuntimeException(e);
          } 
          catch (IllegalAccessException e) 
          {
            throw new RuntimeException(e);
          } 
          catch (InvocationTargetException e) 
          {
            throw new RuntimeException(e);
          }
        }

        return driver;
      }

}
