/*
 * Finds serial device nodes by reading the /proc/tty/drivers table and keeping the rows whose last
 * column is "serial". It then scans /dev for paths that start with each driver's prefix followed
 * by a digit. The driver list and each driver's device list are built on first use and cached, so
 * later calls do not see new devices. getAllDevices flattens the result into strings of the form
 * name|/dev/name|driver.
 */
package com.lanritor;

import si.telvanor.bt.log.ALog;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.util.Iterator;
import java.util.Vector;

public class SerialPortFinder 
{
	private static final String LOG_TAG = SerialPortFinder.class.getName();
	public class Driver 
	{
		private String name;
		private String devicePrefix;
		Vector<File> devices = null;

		public Driver(String name, String prefix) 
		{
			this.name = name;
			devicePrefix = prefix;
		}

		public Vector<File> getDevices() 
		{
		    // Returns the cached list, so /dev is scanned at most once per Driver.
		    if (devices != null) 
		    {
		        return devices;
      		}
		    String absDevName;
		    File[]   devList;
		    int i, prefixL;
		    prefixL = devicePrefix.length();
		    devices = new Vector<File>();
		    if ((devList = new File("/dev").listFiles()) == null) 
		    {
		    	ALog.warn(LOG_TAG, "Driver.getDevices: Failed to enumerate devices in /dev");
		        return devices;
		    }
		    for (i=0; i<devList.length; i++)
		    {
		        absDevName = devList[i].getAbsolutePath();
		        if (!absDevName.startsWith(devicePrefix)) 
		        {
		            continue;
		        }
		        // Requires a digit right after the prefix: with prefix /dev/ttyS, /dev/ttyS0 is
		        // kept and /dev/ttySAC0 is skipped.
		        if (!Character.isDigit(absDevName.substring(prefixL).charAt(0))) 
		        {
		            continue;
		        }
		        devices.add(devList[i]);
		    }
		    return devices;
		}

		public String getName() 
		{
		    return name;
		}

	}

	private Vector<Driver> drivers = null;

	Vector<Driver> getDrivers() throws IOException 
	{
		if (drivers == null) 
		{
		    drivers = new Vector<Driver>();
		    LineNumberReader r = new LineNumberReader(new FileReader("/proc/tty/drivers"));
		    String l;
		    while((l = r.readLine()) != null)
		    {
		        // The name comes from the fixed-width first 21 columns, and the prefix is counted
		        // from the end of the split. For "serial               /dev/ttyS       4 64-111
		        // serial" the split gives five fields ending in "serial", so the prefix is
		        // "/dev/ttyS".
		        String nameStr = l.substring(0, 21).trim();
		        String splitStr[] = l.split(" +");
		        if (splitStr.length >= 5 && splitStr[splitStr.length - 1].equals("serial"))
		        {
		            ALog.verbose(LOG_TAG, "SerialPortFinder.getDrivers: Found new driver %s on %s", nameStr, splitStr[splitStr.length - 4]);
		            drivers.add(new Driver(nameStr, splitStr[splitStr.length - 4]));
		        }
		    }
		    r.close();
		}
		return drivers;
	}

	public String[] getAllDevices()
	{
		Vector<String> devices = new Vector<String> ();

		try
		{
			Iterator<Driver> itdriv = getDrivers().iterator();
			while (itdriv.hasNext())
			{
				Driver driver = itdriv.next ();
				String driverName = driver.getName ();
				ALog.verbose(LOG_TAG, "SerialPortFinder.getAllDevices: Driver: %s", driverName);
				Iterator<File> itdev = driver.getDevices().iterator();
				while (itdev.hasNext())
				{
					String device = itdev.next().getName ();
					// For device ttyS0 under driver "serial" this yields
					// "ttyS0|/dev/ttyS0|serial".
					String value = String.format("%s|/dev/%s|%s", device, device, driverName);
					ALog.verbose(LOG_TAG, "SerialPortFinder.getAllDevices: Device: %s", value);
					devices.add(value);
				}
			}
		} catch (IOException e)
		{
			ALog.error(LOG_TAG, "SerialPortFinder.getAllDevices:", e);
		}

		// After an IOException, whatever was collected before it is still returned, possibly an
		// empty array.
		return devices.toArray(new String[devices.size()]);
	}

}
