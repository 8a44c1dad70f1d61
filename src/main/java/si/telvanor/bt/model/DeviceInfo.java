/*
 * Holds optional device identity strings (manufacturer, model, serial, hardware, firmware and
 * software revision, system id) that are set one at a time and reported as text. Both toString and
 * isEmpty treat null and "" alike through TextUtils.isEmpty, so a field counts only when it has
 * content. EnvDevice uses isEmpty to decide whether to print the toString result at all.
 */
package si.telvanor.bt.model;

import android.text.TextUtils;

public class DeviceInfo {
	private String manufacturerName;

	private String modelNumber;

	private String serialNumber;

	private String hwRevision;

	private String fwRevision;

	private String swRevision;

	private String systemId;

	public void setManufacturerName(String manufacturerName) {
		this.manufacturerName = manufacturerName;
	}

	public String getModelNumber() {
		return modelNumber;
	}

	public void setModelNumber(String modelNumber) {
		this.modelNumber = modelNumber;
	}

	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}

	public void setHwRevision(String hwRevision) {
		this.hwRevision = hwRevision;
	}

	public void setFwRevision(String fwRevision) {
		this.fwRevision = fwRevision;
	}

	public void setSwRevision(String swRevision) {
		this.swRevision = swRevision;
	}

	@Override
	public String toString() {
		// Fields appear in a fixed order, each written as "Name: value, ". Empty fields are
		// skipped entirely, so an object with no content gives an empty result.
		StringBuilder stringBuilder = new StringBuilder(100);

		if(!TextUtils.isEmpty(manufacturerName))
			stringBuilder.append(String.format(
							"ManufacturerName: %s, ",manufacturerName));


		if(!TextUtils.isEmpty(modelNumber))
			stringBuilder.append(String.format(
							"ModelNumber: %s, ",modelNumber));


		if(!TextUtils.isEmpty(serialNumber))
			stringBuilder.append(String.format(
							"SerialNumber: %s, ",serialNumber));


		if(!TextUtils.isEmpty(hwRevision))
			stringBuilder.append(String.format(
							"HwRevision: %s, ",hwRevision));


		if(!TextUtils.isEmpty(fwRevision))
			stringBuilder.append(String.format(
							"FwRevision: %s, ",fwRevision));


		if(!TextUtils.isEmpty(swRevision))
			stringBuilder.append(String.format(
							"SwRevision: %s, ",swRevision));


		if(!TextUtils.isEmpty(systemId))
			stringBuilder.append(String.format(
							"SystemId: %s, ",systemId));

		// The trailing ", " is cut. A lone model number "X" gives "ModelNumber: X".
		return  stringBuilder.length() > 2
				? stringBuilder.substring(0, stringBuilder.length() - 2)
				: stringBuilder.toString();
	}

	/**
	 * True only when all seven fields are null or empty, which matches exactly the set of fields
	 * toString would print.
	 */
	public boolean isEmpty() {
		return TextUtils.isEmpty(manufacturerName) &&
						TextUtils.isEmpty(modelNumber) &&
						TextUtils.isEmpty(serialNumber) &&
						TextUtils.isEmpty(hwRevision) &&
						TextUtils.isEmpty(fwRevision) &&
						TextUtils.isEmpty(swRevision) &&
						TextUtils.isEmpty(systemId);
	}
}
