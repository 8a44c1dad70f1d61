/*
 * Holds a fixed latitude, longitude and altitude. They are given directly or copied from an
 * Android Location.
 */
package si.telvanor.device.env;

import android.location.Location;

/**
 * A position that the environment devices use for magnetic declination.
 */
public class GeoPosition {
	private final double latitude;
	private final double longitude;
	private final double altitude;

	public GeoPosition(double latitude, double longitude, double altitude) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.altitude = altitude;
	}

	public GeoPosition(Location location) {
		// The Location is read once, so later changes to it do not show here. Its altitude is 0
		// when it has none.
		this(location.getLatitude(), location.getLongitude(), location.getAltitude());
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public double getAltitude() {
		return altitude;
	}
}
