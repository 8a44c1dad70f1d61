/*
 * Holds the manufacturer, model and version strings that identify a USB accessory, and compares
 * two such ids with a wildcard rule.
 */
package com.hoho.android.usbaccessory.serial;

public class AccessoryId
{
	private final String manufacturer;
	private final String model;
	private final String version;

	public String getManufacturer()
	{
		return manufacturer;
	}
	public String getModel()
	{
		return model;
	}
	public String getVersion()
	{
		return version;
	}

	public AccessoryId(String manufacturer, String model, String version)
	{
		this.manufacturer = manufacturer;
		this.model = model;
		this.version = version;
	}

    @Override
    public boolean equals(Object o)
    {
        if (o != null && o instanceof AccessoryId)
        {
            AccessoryId that = (AccessoryId) o;
            // A null field on the receiving object matches any value in the other, so new
            // AccessoryId("FTDI", null, null) equals every id whose manufacturer is "FTDI"; the
            // result therefore depends on which object equals is called on, and
            // ProbeTable.findDriver calls it on the stored key.
            return (manufacturer == null || manufacturer.equals(that.manufacturer))
                && (model == null || model.equals(that.model))
                && (version == null || version.equals(that.version));
        }
        return false;
    }
}
