package si.telvanor.ballistic.sqllite;

import android.content.Context;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import si.telvanor.a.a.units.Distance;
import si.telvanor.a.a.units.DistanceUnit;
import si.telvanor.a.a.units.Pressure;
import si.telvanor.a.a.units.PressureUnit;
import si.telvanor.a.a.units.Speed;
import si.telvanor.a.a.units.SpeedUnit;
import si.telvanor.a.a.units.Temperature;
import si.telvanor.a.a.units.TemperatureUnit;
import si.telvanor.ballistic.lite.R;
import si.telvanor.ballistic.settings.BallisticSettings;
import si.telvanor.ballistic.settings.UnitsSettings;
import si.telvanor.bt.log.ALog;

/**
 * Persisted by ORMLite. Whatever units the setters receive, altitude is stored in feet, pressure
 * in inHg, temperature in °F and wind speed in mph; the getters convert on the way out.
 */
@DatabaseTable
public class Atmosphere {

	/**
	 * The full class name is used as the log tag.
	 */
	private static final String TAG = Atmosphere.class.getName ();
	
	/** Gas constants [J/(kg*K)]*/
	final static double Ra=287.05;
	final static double Rw=461.5;
	final static double Tabs = 273.15;
	
	@DatabaseField(generatedId=true)
	private int mId;
	
	/** Altitude stored in feet*/
	@DatabaseField(defaultValue="0.0")
	private double mAltitude;
	
	/**Barometric pressure at current altitude, in inHg*/
	@DatabaseField(defaultValue="29.52")
	private double mBarometricPressure;

	/**Temperature units in Fahrenheit*/
	@DatabaseField(defaultValue="32.0")
	private double mTemperature;

	/**Wind direction*/
	@DatabaseField(defaultValue="0.0")
	private double mWindDirection;
	
	/**Wind speed in mph*/
	@DatabaseField(defaultValue="0.0")
	private double mWindSpeed;
	
	/**Relative humidity 0% - 100%*/
	@DatabaseField(defaultValue="78.0")
	private double mRelativeHumidity;

	/**Calculated air density*/
	@DatabaseField(defaultValue="0.6")
	private double mAirDensity;
	
	public Atmosphere ()
	{
		
	}

	/**
	 * The metric flag applies to altitude, temperature and wind speed only. Pressure has its own
	 * unit argument, and humidity and wind direction are stored as given.
	 */
	public Atmosphere (double altitude, double pressure, double temperature, double relHumidity, double windSpeed, double windDir, boolean metric, boolean includeAirDensity, PressureUnit pres_unit )
	{
		this.setAltitude(altitude, metric);
		this.setPressure (pressure, pres_unit);
		this.setTemperature (temperature, metric);
		this.setHumidity (relHumidity);
		this.setWindSpeed(windSpeed, metric);
		this.setWindDir(windDir);
		
		if (includeAirDensity)
		{
			// mAirDensity is assigned only here. Setters called later do not recompute it, so it
			// can fall out of step with the other fields.
			this.mAirDensity =  calculateAirDensity (this.getTemperature(true), this.getAltitude(false), 	this.getHumidity() / 100.0, 
					new Pressure(this.getPressure(PressureUnit.inHg), PressureUnit.inHg).getValue(PressureUnit.PA));
		}
	}
	
	/**
	 * The settings values are read as imperial units (metric false) with pressure in inHg, and air
	 * density is computed.
	 */
	public static Atmosphere loadFromSettings (Context ctx)
	{
		return new Atmosphere(
				BallisticSettings.getAltitude (ctx),
				BallisticSettings.getPressure(ctx),
				BallisticSettings.getTemperature(ctx),
				BallisticSettings.getHumidity(ctx),
				BallisticSettings.getWindSpeed(ctx),
				BallisticSettings.getWindAngle(ctx),
				false, true,
				PressureUnit.inHg);
	}
	
	/**
	 * Values are narrowed when written. Altitude, wind angle and humidity are truncated to int, so
	 * 1234.9 ft is stored as 1234; the other values become float.
	 */
	public static void saveToSettings (Context ctx, Atmosphere atm)
	{
		BallisticSettings.setAltitude(ctx, (int)atm.getAltitude(false));
		BallisticSettings.setTemperature(ctx, (float)atm.getTemperature(false));
		BallisticSettings.setWindAngle(ctx, (int)atm.getWindDir());
		BallisticSettings.setWindSpeed(ctx, (float)atm.getWindSpeed(false));
		BallisticSettings.setPressure(ctx, (float)atm.getPressure(PressureUnit.inHg));
		BallisticSettings.setHumidity(ctx, (int)atm.getHumidity());
	}
	
	/** Calculate air density.
	 * 
	 * The water vapour pressure Pws is approximated by a cubic polynomial
	 * whose coefficients depend on the temperature range.
	 * 
	 * @param temperature - temperature in Celsius
	 * @param altitude - altitude in feet
	 * @param relativeHumidity - relative humidity
	 * @param pressure - pressure in Pa
	 * @return air density lb/ft3
	 */
	public static double calculateAirDensity (double temperature, double altitude, 
			double relativeHumidity, double pressure ) 
	{
		ALog.verbose (TAG,
				"Atmosphere.calculateAirDensity: " +
				"Temp: %fC, Alt: %f feet, RelHumidity: %f%%, Pressure: %fPa.",
				
				temperature, 
				altitude, 
				relativeHumidity,
				pressure, (pressure/1000) );
		
		// This stays 0.0 when anything below throws, because the exception is logged and swallowed
		// rather than rethrown.
		double crho = 0.0;
		
		
		try 
		{
			double pPR, Pws;
			double a, b, c, d;
			double temp =  temperature;
			
			// Each band is closed at its lower bound and open at its upper bound. A NaN
			// temperature fails every comparison and reaches the final else.
			a = 609.904;b = 46.0368;c = 1.11888;d = 0.0452915;
						
			if (temp>=-80.0 && temp< -70.0)
			{ a = 9.767;b = 0.2366;c = 0.00144;d = 0.0;}
			else if (temp>=-70.0 && temp< -55.0)
			{ a = 105.086;b = 4.33623;c = 0.06034;d = 0.000282667;}
			else if (temp>=-55.0 && temp< -40.0)
			{ a = 257.216;b = 12.8153;c = 0.21826;d = 0.00126533;}
			else if (temp>=-40.0 && temp< -35.0)
			{ a = 385.047;b = 22.0526;c = 0.441142;d = 0.00306138;}
			else if (temp>=-35.0 && temp< -20.0)
			{ a = 510.712;b = 33.6849;c = 0.801022;d = 0.00678055;}
			
			else if (temp>=-20.0 && temp< 0.0)
			{ a = 610.383;b = 49.4311;c = 1.66759;d = 0.0232780;}
			else if (temp>=0.0 && temp< 25.0)
			{ a = 609.904;b = 46.0368;c = 1.11888;d = 0.0452915;}
			
			else if (temp>=25.0  && temp< 50.0) 
			{ a = -619.997;b = 177.849;c = -3.74147;d = 0.107438;}
			else if (temp>=50.0  && temp< 100.0) 
			{ a = -30419.8;b = 1715.7;c = -30.5;d = 0.265141;}
			else if (temp>=100.0  && temp< 150.0) 
			{a = -331270.0;b = 10545.2;c = -117.752;d = 0.555513;}
			else if (temp>=150.0  && temp< 300.0)
			{a = -3305650.0;b = 62113.7;c = -417.412;d = 1.14168;}
			else if (temp>=300.0  && temp< 373.946)
			{a = -98372600.0;b = 959521.0;c = -3247.74;d = 4.12596;}
			else if (temp>=373.946)
			{
				ALog.warn(TAG, 
						"Atmosphere.calculateAirDensity: " +
						"Temperature range exceeded: %f." +
						" Using values for range: 300.0C ... 373.946C" ,
						temp );
				
				a = -98372600.0;b = 959521.0;c = -3247.74;d = 4.12596;
			}
			else if (temp<-80.0 )
			{
				ALog.warn(TAG, 
						"Atmosphere.calculateAirDensity: " +
						"Temperature range exceeded: %f." +
						" Using values for range: -80C ... -70C" ,
						temp );
				
				a = 9.767;b = 0.2366;c = 0.00144;d = 0.0;
			}
			else
			{
				ALog.warn(TAG, 
						"Atmosphere.calculateAirDensity: " +
						"Unknown temperature range: %f." +
						" Using values for range: 0C ... 25C" ,
						temp );
				
				a = 609.904;b = 46.0368;c = 1.11888;d = 0.0452915;
			}
			
			// Pws is subtracted from pressure below, so it must be in the same unit, pascals.
			Pws=a+b*temp+c*Math.pow(temp, 2)+d*Math.pow(temp, 3);
			
			ALog.verbose(TAG, "Atmosphere.calculateAirDensity: pPr: %f", Pws);
			
			pPR = 0.0;
			// This is the ideal gas law, rho = p/(R*T) with T in kelvin. When the vapour term
			// reaches the total pressure, only the vapour part is used. Otherwise the dry-air part
			// (pressure minus vapour) over Ra is added to the vapour part over Rw, giving kg/m³.
			if (pressure<=Pws*relativeHumidity)
				pPR = Pws*relativeHumidity/(Rw*(Tabs+temp));
			else if (pressure>Pws*relativeHumidity)
				pPR=((pressure-Pws*relativeHumidity)/Ra + relativeHumidity/Rw*Pws)/(Tabs+temp);
			
	        // Converts kg/m³ to lb/ft³ using 2.2 lb per kg and (0.0254*12)³ m³ per ft³. For
	        // example, 1.225 kg/m³ * 2.2 * 0.028317 ≈ 0.0763.
	        crho = pPR*(2.2*Math.pow(0.0254,3)*Math.pow(12,3));
	        // Rounds to four decimal places: 0.07631 * 10000 = 763.1, which rounds to 763 and
	        // becomes 0.0763.
	        crho = crho*10000;
	        crho = Math.round(crho);
	        crho = crho/10000;

			ALog.verbose(TAG, "Atmosphere.calculateAirDensity: Density: %f lbm/ft3", crho);
			
		}
		catch (Exception ex) 
		{
			ALog.error (TAG, "Atmosphere.calculateAirDensity: ", ex, true);
		}
		
		return crho;
	}

	/** Calculate standard pressure at given altitude.
	 * 
	 * @param altitude - altitude
	 * @param metric - metric boolean
	 * @param pres_unit PressureUnit
	 * @return Standard pressure at given altitude
	 */
	public static double getStdPressureAtAlt (double altitude, boolean metric, PressureUnit pres_unit)
	{ 
		double p = 0.0;
	
		// metric false means the altitude is in feet. The formula below needs meters.
		if (metric == false)
		{	//convert altitude to meters if altitude value is not in meters
			Distance d = new Distance(altitude, DistanceUnit.FEET);
			altitude = d.getValue(DistanceUnit.METER);
		}
			
		//p = p0[(1 - (L*h)/T0)^(g*M/(R*L)], where: p0 = 101325.0 [Pa];
		//L = 0.0065; T0 = 288.15 K; g = 9.80665m/s^2 (gravity acceleration);
		//R = 8.31447 J/(mol*K)
		//std: (1.0-2.25577e-5*altitude*)^5.25588
		p = 101325.0 * Math.pow (1.0 - (2.25577e-5 * altitude), 5.25588);
		
		Pressure pres = new Pressure (p, PressureUnit.PA); //Pressure in Pascals
		p = pres.getValue (pres_unit);

		return p;
	}
	
	/** Calculate Weather Factor (FR)
	 * 
	 * FR = pair/[pair-VPw(beta/100)(0.3783)]*0.9950
	 * where: 
	 * pair - Pressure in inHg
	 * beta - relative humidity 0-100%
	 * VPw - Vapor Pressure of Water at temperature in F
	 * 
	 * 
	 * @param temp - Temperature in Fahrenheit
	 * @param pressure - Barometric Pressure inHg
	 * @param rel_humidity - Relative Humidity %
	 * @return Correction factor
	 */
	static double calcFR (double temp, double pressure, double rel_humidity)
	{
		ALog.verbose(TAG, "Atmosphere.calcFR: Temp: %f", temp );
		
		double d = 0.0;
		double fr = 0.0;
		
		//Vapor pressure of water (VPw) 
		d = 4.0E-6 * Math.pow(temp, 3) -0.0004 * Math.pow(temp, 2) + 0.0234 * temp - 0.2517;

		ALog.verbose(TAG, "Atmosphere.calcFR: VPw: %s RH %s", d, rel_humidity );
		
		// rel_humidity is a percentage (0-100) here. If pressure equals the vapour term, the
		// division yields infinity.
		fr = pressure / (pressure - d * (.3783 * (rel_humidity / 100)));
		
		fr *= .9950;
		
		ALog.verbose(TAG, "Atmosphere.calcFR: FRH: %f", fr);

		return fr;
	}
	
	/**Calculate FP
	 * 
	 * FP = (ph -pip)/pip
	 * where: ph - pressure in inHg, 
	 * pip - standard pressure at the altitude in inHg
	 * 
	 * @param ph - Pressure in inHg
	 * @param altitude - Altitude in feet
	 * @return FP factor
	 */
	static double calcFP (double ph, double altitude)
	{
		double fp = 0.0;

		// At 0 ft the standard pressure is about 29.92 inHg. A reading of 29.52 inHg then gives FP
		// ≈ (29.52 - 29.92) / 29.92 ≈ -0.0134.
		double stdP_inHG = getStdPressureAtAlt (altitude, false, PressureUnit.inHg);
		
		ALog.verbose(TAG, "Atmosphere.calcFP: stdP: %f", stdP_inHG);

		fp = (ph - stdP_inHG) / stdP_inHG;
		
		ALog.verbose(TAG, "Atmosphere.calcFP: FP: %f", fp);

		return fp;
	}
	
	/**Calculate FT
	 * FT = (th -tit)/(tit + 459.6)
	 * where: th - temperature in Fahrenheit, 
	 * 	tit = 59 - 0.0036h
	 * 	h - height in feet
	 * @param th - Temperature in Fahrenheit
	 * @param altitude - altitude in feet
	 * @return FT factor
	 */
	static double calcFT (double th, double altitude)
	{
		double ft = 0.0;
		// The standard temperature falls 0.0036 °F per foot: 59 °F at 0 ft and 41 °F at 5000 ft.
		// At 0 ft, 32 °F gives FT = -27 / 518.6 ≈ -0.052.
		double tit = -0.0036 * altitude + 59;
		
		ft = (th - tit)/(tit+ 459.6);
		
		ALog.verbose(TAG, "Atmosphere.calcFT: FT: %f", ft);
		
		return ft;
	}
	
	/** Altitude factor
	 * FA = 1/ ( -4X10exp-15h**3 + 4X10exp-10h**2 - 3X10exp-05h + 1 )
	 * @param altitude - Altitude in feet
	 * @return Altitude factor
	 */
	static double calcFA (double altitude)
	{
		// At 0 ft FA is 1. At 10000 ft the denominator is -0.004 + 0.04 - 0.3 + 1 = 0.736, so FA ≈
		// 1.359.
		double fa = 1 / ( -4.0E-15 * Math.pow(altitude, 3) + 4.0E-10 * Math.pow(altitude, 2) + -3.0E-5 * altitude + 1);
		
		ALog.verbose(TAG, "Atmosphere.calcFA: FA: %f", fa);
		
		return fa;
	}

	public int getId() {
		return mId;
	}

	public void setId(int id) {
		this.mId = id;
	}

	public void setAltitude(double atltitude, boolean metric) 
	{
		if (metric)
		{
			Distance d = new Distance (atltitude, DistanceUnit.METER);
			this.mAltitude = d.getValue(DistanceUnit.FEET);	
		}
		else
			this.mAltitude = atltitude;
	}

	public double getAltitude (boolean metric) 
	{
		if (metric)
		{
			Distance d = new Distance (mAltitude, DistanceUnit.FEET);
			return d.getValue(DistanceUnit.METER);
		}
		else
			return mAltitude;
	}
	
	public String getAltitudeUnit (boolean metric)
	{
		if (metric)
			return "m";
		else
			return "ft";
	}

	
	/**Pressure is always stored in inHg
	 * @param pressure - pressure in pres_unit units
	 * @param pres_unit - PressureUnit
	 */
	public void setPressure(double pressure, PressureUnit pres_unit) 
	{
		// For inHg the value is stored directly, so no conversion round trip can alter it.
		if (pres_unit == PressureUnit.inHg)
			this.mBarometricPressure = pressure;
		else
		{
			Pressure pr = new Pressure (pressure, pres_unit);
			this.mBarometricPressure = pr.getValue(PressureUnit.inHg);
		}
	}

	
	/**Converts the stored inHg pressure to the desired units
	 * @param pres_unit - desired PressureUnit
	 * @return Pressure in desired units.
	 */
	public double getPressure(PressureUnit pres_unit) 
	{
		if (pres_unit == PressureUnit.inHg)
			return mBarometricPressure;
		else
		{
			Pressure pr = new Pressure (mBarometricPressure, PressureUnit.inHg);
			return pr.getValue(pres_unit);
		}
	}

	public String getPressureUnit(PressureUnit pres_unit)
	{
		return pres_unit.toString();
	}
	
	public void setTemperature(double temperature, boolean metric) 
	{
		if (metric)
		{
			Temperature t = new Temperature(temperature, TemperatureUnit.CELSIUS);
			this.mTemperature = t.getValue(TemperatureUnit.FAHRENHEIT) ;
		}
		else
			this.mTemperature = temperature;
	}

	public double getTemperature(boolean metric) 
	{
		if (metric)
		{
			Temperature t = new Temperature (mTemperature, TemperatureUnit.FAHRENHEIT);
			return t.getValue(TemperatureUnit.CELSIUS);
		}
		else
			return mTemperature;
	}

	public String getTemperatureUnit(boolean metric)
	{
		if (metric)
			return "\u00B0C";
		else
			return "\u00B0F";
	}

	/**Sets wind speed in miles per hour (mph)
	 * @param windSpeed - wind speed in mph or kmh
	 * @param metric - flag if metric units should be used (currently only km/h)
	 */
	public void setWindSpeed(double windSpeed, boolean metric) 
	{
		if (metric)
		{
			Speed s = new Speed (windSpeed, SpeedUnit.KMH);
			this.mWindSpeed = s.getValue(SpeedUnit.MPH);
		}
		else
			this.mWindSpeed = windSpeed;
	}

	public double getWindSpeed(boolean metric) 
	{
		if (metric)
		{
			Speed s = new Speed (mWindSpeed, SpeedUnit.MPH);
			return s.getValue(SpeedUnit.KMH);
		}
		else
			return mWindSpeed;
	}

	public double getWindSpeed(Context context)
	{
		SpeedUnit speedUnit = UnitsSettings.getWindSpeedUnit (context);
		Speed s = new Speed (mWindSpeed, SpeedUnit.MPH);
		return s.getValue(speedUnit);
	}

	public void setWindSpeed(double windSpeed, Context context)
	{
		SpeedUnit speedUnit = UnitsSettings.getWindSpeedUnit (context);
		Speed s = new Speed (windSpeed, speedUnit);
		mWindSpeed = s.getValue(SpeedUnit.MPH);
	}

	public String getWindSpeedUnitText(Context context)
	{
		String res = "";
		
		SpeedUnit speedUnit = UnitsSettings.getWindSpeedUnit (context);
		
		// Any unit other than these four yields an empty string.
		if (speedUnit == SpeedUnit.KMH)
			res = context.getResources().getString(R.string.kmh_unit);
		else if (speedUnit == SpeedUnit.MPH)
			res = context.getResources().getString(R.string.mph_unit);
		else if (speedUnit == SpeedUnit.MS)
			res = context.getResources().getString(R.string.ms_unit);
		else if (speedUnit == SpeedUnit.FPS)
			res = context.getResources().getString(R.string.fps_unit);
		
		return res;
	}


	public double getWindDir() {
		return mWindDirection;
	}

	public void setWindDir(double mWindDirection) {
		this.mWindDirection = mWindDirection;
	}

	public double getHumidity() {
		return mRelativeHumidity;
	}

	public void setHumidity(double relativeHumidity) {
		this.mRelativeHumidity = relativeHumidity;
	}

	
	public double getAirDensity()
	{
		return this.mAirDensity;
	}
	
	public String toString(boolean metric, PressureUnit pres_unit)
	{
		String res = "";
		
		// String.format uses the default locale, so the decimal separator depends on the device.
		res = String.format("Altitude: %s\n", this.getAltitude(metric))
				+ String.format("Temperature: %s\n", this.getTemperature(metric))
				+ String.format("Pressure: %s\n", this.getPressure(pres_unit))
				+ String.format("Wind Speed: %s\n", this.getWindSpeed(metric))
				+ String.format("Wind Direction: %s\n", this.getWindDir())
				+ String.format("Relative Humidity: %s %%\n", this.getHumidity())
				+ String.format("Air Density: %s\n", this.getAirDensity());
		
		return res;
	}
	
	/** Corrects the Ballistic Coefficient for non-standard barometric pressure
	    and temperature.

	    @param BC Ballistic Coefficient
	    @param national true to use 29.53 inHg as standard pressure, false to use 29.92 inHg
	    
	    @return corrected Ballistic Coefficient for actual weather conditions. 
	*/
	public double bcAtmCorrection (double BC, boolean national)
	{
		double atBC = 0.0;
		double std_press;
		
		// This only selects which standard pressure the measured pressure is compared against.
		std_press = national?29.53:29.92;
		
		//temperature in °F
		double temperature = this.getTemperature(false);
	
		// The ratio is inverted relative to FP: lower measured pressure raises the corrected BC. A
		// stored pressure of 0 gives infinity.
		atBC = std_press / this.getPressure(PressureUnit.inHg);
		
		ALog.verbose(TAG, "Atmosphere.bcAtmCorrection: Pressure factor: %f", atBC);
		
		atBC *= (BC);

		
		// 59 °F gives exactly 1.0, since (59 + 459.4) / 518.4 = 1. At 32 °F the factor is 491.4 /
		// 518.4 ≈ 0.948.
		double fT = (temperature + 459.4) / 518.4; // for std ICAO temperature 15°C
		
		ALog.verbose(TAG, "Atmosphere.bcAtmCorrection: Temperature factor: %f", fT);
		
		atBC = atBC * fT;
		
		return atBC;
	}
	
	/**
	 * (FB) Bullet Deviation Correction Factor
	 * Due to atmospheric condition variation from the standard conditions used 
	 * to obtain the ballistic coefficient, it is necessary to apply the appropriate 
	 * corrections according to the following factors: Altitude; temperature; relative 
	 * humidity; and barometric pressure.
	 * 
	 * FB = ( 1 + FT - FP ) *FA* FR 
	 *  where: FT -> Temperature factor;
	 *           FP -> Pressure factor;
	 *           FA -> Altitude factor;
	 *           FR -> Wheather factor
	 * @param lv - value to correct for atmospheric conditions
	 * @return Deviation correction factor
	 */
	public double bcAtmosphereCorrection (double lv)
	{
		double cbc = 0.0; //correction BC
		
		double altitude = this.getAltitude(false);
		double temperature = this.getTemperature(false);
		double barometric_pressure = this.getPressure(PressureUnit.inHg);
		
		double FA = calcFA (altitude);
		double FT = calcFT (temperature, altitude);
		// mRelativeHumidity is passed as a percentage, which matches calcFR's division by 100.
		double FR = Atmosphere.calcFR (temperature, barometric_pressure, mRelativeHumidity);
		double FP = calcFP (barometric_pressure, altitude);
		
		// At 0 ft and 59 °F with standard pressure, FT and FP are 0 and FA is 1, so the result
		// reduces to FR alone.
		cbc = ( 1 + FT - FP );
		cbc *= FA;
		cbc *= FR;
		
		ALog.verbose(TAG, "Atmosphere.bcAtmosphereCorrection: cbc: %f", cbc);
	
		cbc *= lv ;
		
		return cbc;
	}
	
}
