/*
 * An ORMLite record that links a named log entry to foreign ammo, weapon, atmosphere and shot
 * rows, with a millisecond timestamp and a range kept in yards. Attaching a shot also copies the
 * shot's range. The range can be read back in meters or grouped into 100-unit bands for display,
 * and the two HTML helpers render the ammo and weapon as a heading followed by a paragraph.
 */
package si.telvanor.ballistic.sqllite;

import com.j256.ormlite.field.DatabaseField;

import java.util.Calendar;
import java.util.Date;

import si.telvanor.a.a.units.Distance;
import si.telvanor.a.a.units.DistanceUnit;

public class BallisticLog {
	
	@DatabaseField(generatedId=true)
	private int mId;
	
	@DatabaseField
	private String mName;
	
	@DatabaseField(foreign=true)
	private LogAmmo mAmmo;
	
	@DatabaseField(foreign=true)
	private LogWeapon mWpn;
	
	/**Date in milliseconds*/
	@DatabaseField
	private long mDate;
	
	@DatabaseField(foreign=true)
	private Atmosphere mAtm;
	
	@DatabaseField(foreign=true)
	private Shot mShot;
	
	/**Range stored in yards*/
	@DatabaseField
	private int mRange;

	public int getId() {
		return mId;
	}

	public void setId(int mId) {
		this.mId = mId;
	}

	public String getName() {
		return mName;
	}

	public void setName(String mName) {
		this.mName = mName;
	}

	public LogAmmo getAmmo() {
		return mAmmo;
	}

	public void setAmmo(LogAmmo mAmmo) {
		this.mAmmo = mAmmo;
	}

	public LogWeapon getWeapon() {
		return mWpn;
	}

	public void setWeapon(LogWeapon mWpn) {
		this.mWpn = mWpn;
	}

	public long getDateinMillis() {
		return mDate;
	}
	
	public Date getDate ()
	{
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(mDate);
		
		return cal.getTime();
	}

	public void setDate(long mDate) {
		this.mDate = mDate;
	}

	public Atmosphere getAtm() {
		return mAtm;
	}

	public void setAtm(Atmosphere mAtm) {
		this.mAtm = mAtm;
	}

	public Shot getShot() {
		return mShot;
	}

	/**
	 * The shot must be non-null, because its yard range is read, rounded and stored. This
	 * overwrites any range set earlier.
	 */
	public void setShot(Shot mShot) {
		this.mShot = mShot;
		
		//Update range after shot is set
		setRange((int)Math.round( mShot.getRange(false)), false);
	}

	public void setRange (int range, boolean metric)
	{
		if (metric)
		{
			// Meters are converted to yards and rounded to a whole yard, so a metric round trip
			// can drift by a unit.
			mRange = (int)Math.round(
					new Distance(range, DistanceUnit.METER).getValue(DistanceUnit.YARD));
		}
		else
			mRange = range;
	}
	
	public int getRange (boolean metric)
	{
		if (metric)
		{
			return (int)Math.round( new Distance(mRange, DistanceUnit.YARD).getValue(DistanceUnit.METER));
		}
		else
		{
			return mRange;
		}
	}
	
	public String getRangeGroup (boolean metric) 
	{
		int range = getRange(metric);
		
		//in hundreds
		range = range/100;
		
		String res;
		
		// The division above floors the range to whole hundreds. For example, 347 yd gives 3,
		// which yields "300yr - 400yr".
		if (metric == true)
			res = (range*100) + "m" + " - " + ((range+1)*100) + "m";
		else
			res = (range*100) + "yr" + " - " + ((range+1)*100) + "yr";
			
		return res;
	}
	
	public String getAmmoHtmlString ()
	{
		String res = "";
		
		// mAmmo must be set before this is called, as mWpn must be for the firearm helper below.
		res = "<h3>" + " AMMUNITION: " + mAmmo.getName() + "</h3>"
				+ "<p>"
				+ mAmmo.toString(true) 
				+ "</p>";
		
		return res;
	}
	
	public String getWpnHtmlString ()
	{
		String res = "";
		
		res = "<h3>" + " FIREARM: " + mWpn.getName() + "</h3>"
				+ "<p>"
				+ mWpn.toString(true) 
				+ "</p>";
		
		return res;
	}

}
