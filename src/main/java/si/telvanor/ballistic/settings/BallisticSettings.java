/*
 * Keeps user-adjustable calculation inputs, location, atmosphere, selections, heading and a
 * Bluetooth device address and type in the app's default SharedPreferences. Each value has a key
 * string and a default field. Getters read the key and fall back to that default. Setters go
 * through one of five store helpers, each of which opens an editor, puts one value and commits it.
 * Every member is static and takes a Context, so the preferences file is the only shared state.
 * setHeading also writes a sector index, and getHeading derives its fallback from that index, so
 * the two are kept in step.
 */
package si.telvanor.ballistic.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import si.telvanor.bt.log.ALog;

/**
 * Helper za shranjevanje in nalaganje vrednosti, ki so lahko uporabniku
 * drag(J)E. Tu se primarno gre za default values ... Ki pa so lahko spreminjajo
 * 
 */
public class BallisticSettings {
	/**
	 * Used only as the tag for the warnings getCalcZoom logs when a stored zoom has an unexpected
	 * type.
	 */
	private static final String logTag = BallisticSettings.class.getName();

	/**
	 * Each key names one entry in the default SharedPreferences, and the default beside it is what
	 * the getter returns while nothing is stored. Reading a key with a getter of a different type
	 * throws ClassCastException, so each key must keep one type.
	 */
	private static String zeroRangeKey = "wpn_zero_range";
	private static int defaultZeroRange = 100;

	private static String heightOverBoreKey = "wpn_height_over_bore";
	private static float defaultHeightOverBore = 1.6f;

	private static String windSpeedKey = "atm_wind_speed";
	private static float defaultWindSpeed = 0;

	private static String windAngleKey = "atm_wind_angle";
	private static int defaultWindAngle = 0;
	private static String altitudeKey = "atm_alt";
	private static int defaultAltitude = 300;
	
	private static String latitudeKey = "atm_latitude";
	private static float defaultLatitude = 45.12345f;
	
	private static String longitudeKey = "atm_longitude";
	private static float defaultLongitude = 15.12340f;

	private static String pressureKey = "atm_preasure";
	private static float defaultPressure = 29.92f;

	private static String humidityKey = "atm_humidity";
	private static int defaultHumidity = 78;

	private static String temperatureKey = "atm_temperature";
	private static float defaultTemperature = 59.0f;

	private static String ammoSpinnerPosKey = "ammo_spinner_pos";
	private static int defaultAmmoSpinnerPos = 0;

	private static String weaponSpinnerPosKey = "wpn_spinner_pos";
	private static int defaultWeaponSpinnerPos = 0;

	private static String ammoDbIdKey = "ammo_db_id";
	private static int defaultAmmoDbId = 1;

	private static String weaponDbIdKey = "wpn_db_id";
	private static int defaultWeaponDbId = 1;

	private static String locationCbKey = "atm_cb_loc";
	private static boolean defaultLocationCb = false;

	private static String atmosphereCbKey = "atm_cb_atm";
	private static boolean defaultAtmosphereCb = false;
	
	private static String environmentCbKey = "atm_cb_env";
	private static boolean defaultEnvironmentCb = false;

	private static String calcRangeKey = "calc_range";
	private static int defaultCalcRange = 300;

	private static String calcSlopeKey = "calc_slope";
	private static int defaultCalcSlope = 0;

	private static String calcZoomKey = "calc_zoom";
	private static float defaultCalcZoom = 24;

	private static String headingIndexKey = "hdg_index";
	private static int defaultHeadingIndex = 0;

	/**
	 * The heading has no fixed default, because getHeading computes it from the stored heading
	 * index.
	 */
	private static String headingKey = "heading";

	private static String kestrelDeviceAddressKey = "kestrel_device_address";
	private static String defaultKestrelDeviceAddress = "";

	private static String kestrelBtTypeKey = "kestrel_bt_type";
	private static int defaultKestrelBtType = -1;
	
	private static String locationUpdatedAtKey = "loc_updated_at";
	private static long defaultLocationUpdatedAt = 0;
	
	private static String environmentUpdatedAtKey = "env_updated_at";
	private static long defaultEnvironmentUpdatedAt = 0;
	
	private static String targetSizeKey = "tgt_size";
	private static String defaultTargetSize = "M170";
	
	private static String clickTypeKey = "wpn_click_type";
	private static String defaultClickType = "MRAD";
	
	private static String clickValueKey = "wpn_click_value";
	private static float defaultClickValue = 1;

	/**
	 * Setters write through the store helpers further down, and the matching getter reads the same
	 * key with its paired default, so a value set here is returned unchanged by the getter.
	 */
	public static void setKestrelDeviceAddress(Context c, String address) {
		storeString(c, kestrelDeviceAddressKey, address);
	}
	
	public static String getKestrelDeviceAddress(Context c) {
		return PreferenceManager.getDefaultSharedPreferences(c).getString(
				kestrelDeviceAddressKey, defaultKestrelDeviceAddress);
	}
	
	public static void setKestrelBtType(Context c, int type) {
		storeInt(c, kestrelBtTypeKey, type);
	}
	
	public static int getKestrelBtType(Context c) {
		return PreferenceManager.getDefaultSharedPreferences(c).getInt(
				kestrelBtTypeKey, defaultKestrelBtType);
	}
	
	public static void setCalcSlope(Context c, int calcSlope) {
		storeInt(c, calcSlopeKey, calcSlope);
	}
	
	public static int getCalcSlope(Context c) {
		return PreferenceManager.getDefaultSharedPreferences(c).getInt(
				calcSlopeKey, defaultCalcSlope);		
	}

	public static void setCalcRange(Context c, int calcRange) {
		storeInt(c, calcRangeKey, calcRange);

	}

	public static int getCalcRange(Context c) {
		return PreferenceManager.getDefaultSharedPreferences(c).getInt(
				calcRangeKey, defaultCalcRange);
	}

	/**
	 * The double is narrowed to float, so precision beyond float is lost, and getCalcZoom returns
	 * the float widened back to double.
	 */
	public static void setCalcZoom(Context c, double calcZoom) {
		storeFloat(c, calcZoomKey, (float) calcZoom);
	}

	// The zoom may have been stored as an int; fall back to that, then to the default.
	public static double getCalcZoom(Context c) {		
		// A zoom of the wrong stored type is handled here rather than passed to the caller as a
		// ClassCastException.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
		double returnValue;
		try {			
			// getFloat throws ClassCastException when the key holds a non-float value, for example
			// an int.
			returnValue = prefs.getFloat(calcZoomKey, defaultCalcZoom);			
		} catch (ClassCastException cce) {
			ALog.warn(logTag, "Settings.getCalcZoom: Failed to cast preference.", cce);
			try {				
				// An int stored under the key is converted, so a stored 12 comes back as 12.0. A
				// missing key cannot reach this branch, because getFloat would already have
				// returned the default.
				returnValue = (float) prefs.getInt(calcZoomKey, (int) defaultCalcZoom);
			} catch (ClassCastException cce_2) {
				ALog.warn(logTag, "Settings.getCalcZoom: Failed to cast preference.", cce_2);
				// Reached when the stored value is neither float nor int, for example a string,
				// and the result is 24.0.
				returnValue = defaultCalcZoom;
			}
		}
		return returnValue;
	}

	public static void setHeadingIndex(Context c, int headingIndex) {
		storeInt(c, headingIndexKey, headingIndex);
	}

	public static int getHeadingIndex(Context c) {
		int headingIndex = PreferenceManager.getDefaultSharedPreferences(c)
				.getInt(headingIndexKey, defaultHeadingIndex);

		// Indices above 7 are read as 0, so a stored 9 gives 0. Negative values are returned as
		// stored.
		return headingIndex > 7 ? 0 : headingIndex;
	}

	public static int getHeading(Context c) {
		// Used only when no heading was ever stored, so a stored index of 3 gives 135 degrees.
		int defaultHeading = getHeadingIndex(c) * 45;
		return PreferenceManager.getDefaultSharedPreferences(c).getInt(
				headingKey, defaultHeading);
	}
	
	// Stores the heading and the matching 45-degree sector index.
	public static void setHeading(Context c, int heading) {
		// The raw heading is stored as given, with no range check, while only the derived index is
		// limited to 0..7.
		storeInt(c, headingKey, heading);
		// Headings that match no band, meaning 344 and above or anything negative, keep index 0.
		int headingIndex = 0;
		if (0 <= heading && heading <= 27) {
			headingIndex = 0;
		} else if (28 <= heading && heading <= 72) {
			headingIndex = 1;
		} else if (73 <= heading && heading <= 117) {
			headingIndex = 2;
		} else if (118 <= heading && heading <= 163) {
			headingIndex = 3;
		} else if (164 <= heading && heading <= 208) {
			headingIndex = 4;
		} else if (209 <= heading && heading <= 253) {
			headingIndex = 5;
		} else if (254 <= heading && heading <= 298) {
			headingIndex = 6;
		} else if (299 <= heading && heading <= 343) {
			headingIndex = 7;
		}
		// Because the index is written after the heading, getHeading's index-based fallback stays
		// consistent with the last heading set.
		setHeadingIndex(c, headingIndex);
	}
	
	/**
	 * The wind and atmosphere getters below use the same pattern, returning the default until the
	 * matching setter has stored a value.
	 */
	public static float getWindSpeed(Context c) {
		return PreferenceManager.getDefaultSharedPreferences(c).getFloat(
				BallisticSettings.windSpeedKey,
				BallisticSettings.defaultWindSpeed);
	}

	public static int getWindAngle(Context c) {
		return PreferenceManager.getDefaultSharedPreferences(c).getInt(
				BallisticSettings.windAngleKey,
				BallisticSettings.defaultWindAngle);
	}

	public static float getPressure(Context c) {
		return PreferenceManager.getDefaultSharedPreferences(c).getFloat(
				BallisticSettings.pressureKey,
				BallisticSettings.defaultPressure);
	}

	public static int getAltitude(Context c) {
		return PreferenceManager.getDefaultSharedPreferences(c).getInt(
				BallisticSettings.altitudeKey,
				BallisticSettings.defaultAltitude);
	}

	public static float getTemperature(Context c) {
		return PreferenceManager.getDefaultSharedPreferences(c).getFloat(
				BallisticSettings.temperatureKey,
				BallisticSettings.defaultTemperature);
	}

	public static int getHumidity(Context c) {
		return PreferenceManager.getDefaultSharedPreferences(c).getInt(
				BallisticSettings.humidityKey,
				BallisticSettings.defaultHumidity);
	}

	/**
	 * Setters store the value unchanged, and no unit conversion or range check is done here.
	 */
	public static void setWindSpeed(Context c, float windSpeed) {
		storeFloat(c, windSpeedKey, windSpeed);
	}

	public static void setWindAngle(Context c, int windAngle) {
		storeInt(c, windAngleKey, windAngle);
	}

	public static void setPressure(Context c, float pressure) {
		storeFloat(c, pressureKey, pressure);
	}

	public static void setAltitude(Context c, int altitude) {
		storeInt(c, altitudeKey, altitude);
	}

	public static void setTemperature(Context c, float temperature) {
		storeFloat(c, temperatureKey, temperature);
	}

	public static void setHumidity(Context c, int humidity) {
		storeInt(c, humidityKey, humidity);
	}
	
	/**
	 * Returns 0 until a timestamp has been stored, so callers can treat 0 as never updated.
	 */
	public static long getLocationUpdatedAt(Context c) {
		return PreferenceManager.getDefaultSharedPreferences(c).getLong(
				locationUpdatedAtKey, defaultLocationUpdatedAt);
	}

	public static void setLocationUpdatedAt(Context c, long milliseconds) {
		storeLong(c, locationUpdatedAtKey, milliseconds);
	}
	
	public static long getEnvironmentUpdatedAt(Context c) {
		return PreferenceManager.getDefaultSharedPreferences(c).getLong(
				environmentUpdatedAtKey, defaultEnvironmentUpdatedAt);
	}

	public static void setEnvironmentUpdatedAt(Context c, long milliseconds) {
		storeLong(c, environmentUpdatedAtKey, milliseconds);
	}

	/**
	 * Spinner positions default to 0, while the database ids further down default to 1.
	 */
	public static int getAmmoSpinnerPos(Context c) {
		return PreferenceManager.getDefaultSharedPreferences(c).getInt(
				ammoSpinnerPosKey, defaultAmmoSpinnerPos);
	}

	public static int getWeaponSpinnerPos(Context c) {
		return PreferenceManager.getDefaultSharedPreferences(c).getInt(
				weaponSpinnerPosKey, defaultWeaponSpinnerPos);
	}

	public static void setAmmoSpinnerPos(Context c, int ammoSpinnerPos) {
		storeInt(c, ammoSpinnerPosKey, ammoSpinnerPos);
	}

	public static void setWeaponSpinnerPos(Context c, int weaponSpinnerPos) {
		storeInt(c, weaponSpinnerPosKey, weaponSpinnerPos);
	}

	/**
	 * The three checkbox flags all default to false until set.
	 */
	public static boolean isLocationCb(Context c) {
		return PreferenceManager.getDefaultSharedPreferences(c).getBoolean(
				locationCbKey, defaultLocationCb);
	}

	public static void setLocationCb(Context c, boolean locationCb) {
		storeBoolean(c, locationCbKey, locationCb);
	}

	public static boolean isAtmosphereCb(Context c) {
		return PreferenceManager.getDefaultSharedPreferences(c).getBoolean(
				atmosphereCbKey, defaultAtmosphereCb);
	}

	public static void setAtmosphereCb(Context c, boolean atmosphereCb) {
		storeBoolean(c, atmosphereCbKey, atmosphereCb);
	}
	
	public static boolean isEnvironmentCb(Context c) {
		return PreferenceManager.getDefaultSharedPreferences(c).getBoolean(
				environmentCbKey, defaultEnvironmentCb);
	}

	public static void setEnvironmentCb(Context c, boolean environmentCb) {
		storeBoolean(c, environmentCbKey, environmentCb);
	}
	
	public static void setLatitude(Context c, float latitude) {
		storeFloat(c, latitudeKey, latitude);
	}

	public static void setLongitude(Context c, float longitude) {
		storeFloat(c, longitudeKey, longitude);
	}

	/**
	 * The value is stored as a float and widened here, so it keeps only float precision. For
	 * example, 45.12345 comes back as the nearest float, not as the exact decimal.
	 */
	public static double getLatitude(Context c) {
		return PreferenceManager.getDefaultSharedPreferences(c).getFloat(
				latitudeKey, defaultLatitude);
	}
	
	public static float getLongitude(Context c) {
		return PreferenceManager.getDefaultSharedPreferences(c).getFloat(
				longitudeKey, defaultLongitude);
	}
	
	public static int getWeaponDbId(Context c) {
		return PreferenceManager.getDefaultSharedPreferences(c).getInt(
				weaponDbIdKey, defaultWeaponDbId);
	}

	public static int getAmmoDbId(Context c) {
		return PreferenceManager.getDefaultSharedPreferences(c).getInt(ammoDbIdKey,
				defaultAmmoDbId);
	}

	public static void setWeaponDbId(Context c, int weaponDbId) {
		storeInt(c, weaponDbIdKey, weaponDbId);
	}

	public static void setAmmoDbId(Context c, int ammoDbId) {
		storeInt(c, ammoDbIdKey, ammoDbId);
	}	
	
	public static void setTargetSize(Context c, String targetSize) {
		storeString(c, targetSizeKey, targetSize);
	}

	/**
	 * Returns the stored string, or the default while none is stored.
	 */
	public static String getTargetSize(Context c) {
		return PreferenceManager.getDefaultSharedPreferences(c).getString(
				targetSizeKey, defaultTargetSize);
	}
	
	/**
	 * Each store helper opens a fresh editor for a single key. commit() writes synchronously
	 * before returning, so a getter called afterwards sees the new value.
	 */
	protected static void storeFloat(Context c, String key, float value) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(c).edit();
		editor.putFloat(key, value);
		editor.commit();
	}

	protected static void storeInt(Context c, String key, int value) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(c).edit();
		editor.putInt(key, value);
		editor.commit();
	}

	protected static void storeBoolean(Context c, String key, boolean value) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(c).edit();
		editor.putBoolean(key, value);
		editor.commit();
	}

	protected static void storeString(Context c, String key, String value) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(c).edit();
		editor.putString(key, value);
		editor.commit();
	}
	
	protected static void storeLong(Context c, String key, long value) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(c).edit();
		editor.putLong(key, value);
		editor.commit();
	}
}
