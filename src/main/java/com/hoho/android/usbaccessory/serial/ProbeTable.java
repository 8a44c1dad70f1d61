package com.hoho.android.usbaccessory.serial;

import com.hoho.android.usbserial.driver.d;

import si.telvanor.bt.log.ALog;
import si.telvanor.util.Diagnostics;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A table or registry of {@link d} sub-classes.
 *
 */
public class ProbeTable
{
  private static final String LOG_TAG = ProbeTable.class.getName();
  /**
   * Insertion order is kept, so findDriver returns the first registered match.
   */
  private final Map<AccessoryId, Class<? extends d>> drivers = new LinkedHashMap<AccessoryId, Class<? extends d>>();

  public ProbeTable() {}

  /**
   * Add a new USB Accessory signature to the registry.
   *
   * @param manufacturer String with Accessory Manufacturer name (non-{@code null}).
   * @param version String with Accessory Version name (non-{@code null}).
   * @param model String with Accessory Model name (non-{@code null}).
   * @param driverClass USB driver to use for this product.
   * @return {@code this}, to facilitate chaining {@link #addProduct} calls.
   */
  public ProbeTable addProduct(String manufacturer, String model, String version, Class<? extends d> driverClass)
  {
  	AccessoryId accessoryId = new AccessoryId(manufacturer, model, version);
    drivers.put(accessoryId, driverClass);
    return this;
  }

	/**
	 * @param accessoryDriverClass a {@link d} subclass the can
	 *                     be added to this list as a result of calling its {@code #getSupportedDevices}
	 *                     method
	 */
	ProbeTable addDriver(Class<? extends d> accessoryDriverClass) {
        ALog.verbose(LOG_TAG, "ProbeTable.addDriver: Driver class info: %s", Diagnostics.dumpClass(accessoryDriverClass));
        Diagnostics.dumpClass(accessoryDriverClass);
        Method method;
        try {
            // getSupportedDevices is looked up by name and invoked with a null receiver, so it
            // must be public and static. Every reflection failure is rethrown as RuntimeException.
            method = accessoryDriverClass.getMethod("getSupportedDevices");
        } catch (SecurityException e) {
            throw new RuntimeException(e);
        } catch (NoSuchMethodException e) {
            throw new RuntimeException(e);
        }
        List<AccessoryId> list;
        try {
            // The cast is unchecked. A return value that is not a List fails here with
            // ClassCastException.
            list = (List<AccessoryId>) method.invoke(null);
        } catch (IllegalArgumentException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e);
        }
        // Each AccessoryId is registered as its own key, all mapped to the same driver class.
        Iterator<AccessoryId> iterator = list.iterator();
        while (iterator.hasNext()) {
            AccessoryId accessoryId = iterator.next();
            addProduct(accessoryId.getManufacturer(), accessoryId.getModel(), accessoryId.getVersion(), accessoryDriverClass);
        }
        return this;
	}

  /**
   * Get the driver class corresponding to the specified Accessory.
   *
   * @param manufacturer String with Accessory Manufacurer name (non-{@code null}).
   * @param version String with Accessory Version name (non-{@code null}).
   * @param model String with Accessory Model name (non-{@code null}).
   * @return the driver class corresponding to the specified attributes or
   * <code>null</code> when no known driver exists.
   */
  public Class<? extends d> findDriver(String manufacturer, String model, String version) 
  {
  	AccessoryId accessoryId = new AccessoryId(manufacturer, model, version);

  	// The scan is linear rather than using get, so that null fields in a registered key match any
  	// attribute through AccessoryId.equals.
  	for (AccessoryId key : drivers.keySet())
  	{
			if (key.equals(accessoryId))
			{
				return drivers.get(key);
			}
		}

  	return null;
  }

}
