/*
 * Records one fired shot as an ORMLite-mapped row: coordinates, altitude, range, slope, azimuth
 * text, the applied windage and elevation corrections, click text, and the measured miss on both
 * axes. Each length passes through a metric flag: setters convert metric input into the stored
 * imperial unit using Distance, and getters convert back. A caller must pass the same flag when
 * writing and reading to get values back in its own units. toString(boolean) builds a multi-line
 * report from these getters, and getRangeUnit and getElvWindUnit supply the matching unit labels.
 */
package si.telvanor.ballistic.sqllite;

import com.j256.ormlite.field.DatabaseField;

import java.util.Locale;

import si.telvanor.a.a.units.Distance;
import si.telvanor.a.a.units.DistanceUnit;

// Lengths are stored in imperial units; the metric flag converts on access.
public class Shot {

    /**
     * ORMLite assigns this generated key on insert. There is no getter or setter for it, so only
     * this class, subclasses and same-package code can reach it.
     */
    @DatabaseField(generatedId = true)
    protected int mId;

    /**
     * Latitude and longitude are stored exactly as given, with no unit conversion.
     */
    @DatabaseField
    private double mLatitude;
    @DatabaseField
    private double mLongitude;
    /**
     * Always held in feet.
     */
    @DatabaseField
    private double mAltitude;
    /**
     * Always held in yards.
     */
    @DatabaseField
    private double mRange;
    @DatabaseField
    private int mSlope;
    /**
     * The azimuth is kept as text, not a number, so it is stored and printed exactly as it was
     * passed in.
     */
    @DatabaseField
    private String mAzimut;
    /**
     * The corrections and misses from here on are held in inches.
     */
    @DatabaseField
    private double mCorrectionWindage;
    @DatabaseField
    private double mCorrectionElevation;
    /**
     * Click values are strings and are printed verbatim.
     */
    @DatabaseField
    private String mWindageClicks;
    @DatabaseField
    private String mElevationClicks;
    @DatabaseField
    private double mMissWindage;
    @DatabaseField
    private double mMissElevation;

    public Shot() {
    }

    /**
     * One metric flag covers all six length arguments. When it is true, altitude and range are
     * read as meters and the two corrections and two misses as centimeters, and each is converted
     * before it is stored. Latitude, longitude, slope and the text fields are stored unchanged.
     */
    public Shot(double latitude, double longitude, double altitude, double range, int slope, String azimuth,
                double correctionWindage, double correctionElevation, String windageClicks, String elevationClicks,
                double missWindage, double missElevation, boolean metric) {
        this.setLatitude(latitude);
        this.setLongitude(longitude);
        this.setAltitude(altitude, metric);
        this.setRange(range, metric);
        this.setSlope(slope);
        this.setAzimuth(azimuth);
        this.setCorrectionWindage(correctionWindage, metric);
        this.setCorrectionElevation(correctionElevation, metric);
        this.setWindageClicks(windageClicks);
        this.setElevationClicks(elevationClicks);
        this.setMissWindage(missWindage, metric);
        this.setMissElevation(missElevation, metric);
    }

    public double getLatitude() {
        return mLatitude;
    }

    public void setLatitude(double latitude) {
        mLatitude = latitude;
    }

    public double getLongitude() {
        return mLongitude;
    }

    public void setLongitude(double longitude) {
        mLongitude = longitude;
    }

    public double getAltitude(boolean metric) {
        // Converts the stored feet to meters only when metric is true; otherwise it returns the
        // stored value as is.
        return metric ? new Distance(mAltitude, DistanceUnit.FEET).getValue(DistanceUnit.METER) : mAltitude;
    }

    /**
     * If the value is read back with a different flag than the one used here, it comes out in the
     * other unit system.
     */
    public void setAltitude(double altitude, boolean metric) {
        if (metric) {
            mAltitude = new Distance(altitude, DistanceUnit.METER).getValue(DistanceUnit.FEET);
        } else
            mAltitude = altitude;
    }

    public double getRange(boolean metric) {
        // Converts the stored yards to meters when metric is true.
        return metric ? new Distance(mRange, DistanceUnit.YARD).getValue(DistanceUnit.METER) : mRange;
    }

    public void setRange(double range, boolean metric) {
        if (metric) {
            mRange = new Distance(range, DistanceUnit.METER).getValue(DistanceUnit.YARD);
        } else
            mRange = range;
    }

    /**
     * Gives the label for getRange's unit under the same flag: "m" or "yd".
     */
    public String getRangeUnit(boolean metric) {
        return metric ? "m" : "yd";
    }

    public int getSlope() {
        return mSlope;
    }

    public void setSlope(int slope) {
        mSlope = slope;
    }

    public String getAzimuth() {
        return mAzimut;
    }

    public void setAzimuth(String azimuth) {
        mAzimut = azimuth;
    }

    public double getCorrectionWindage(boolean metric) {
        // Converts the stored inches to centimeters when metric is true. The elevation correction
        // and the two misses below follow the same pattern.
        return metric ? new Distance(mCorrectionWindage, DistanceUnit.INCH).getValue(DistanceUnit.CENTIMETER) : mCorrectionWindage;
    }

    public void setCorrectionWindage(double correctionWindage, boolean metric) {
        if (metric) {
            mCorrectionWindage = new Distance(correctionWindage, DistanceUnit.CENTIMETER).getValue(DistanceUnit.INCH);
        } else
            mCorrectionWindage = correctionWindage;
    }

    public double getCorrectionElevation(boolean metric) {
        return metric ? new Distance(mCorrectionElevation, DistanceUnit.INCH).getValue(DistanceUnit.CENTIMETER) : mCorrectionElevation;
    }

    public void setCorrectionElevation(double correctionElevation, boolean metric) {
        if (metric) {
            mCorrectionElevation = new Distance(correctionElevation, DistanceUnit.CENTIMETER).getValue(DistanceUnit.INCH);
        } else
            mCorrectionElevation = correctionElevation;
    }

    public String getWindageClicks() {
        return mWindageClicks;
    }

    public void setWindageClicks(String windageClicks) {
        mWindageClicks = windageClicks;
    }

    public String getElevationClicks() {
        return mElevationClicks;
    }

    public void setElevationClicks(String elevationClicks) {
        mElevationClicks = elevationClicks;
    }

    public double getMissWindage(boolean metric) {
        return metric ? new Distance(mMissWindage, DistanceUnit.INCH).getValue(DistanceUnit.CENTIMETER) : mMissWindage;
    }

    public void setMissWindage(double missWindage, boolean metric) {
        if (metric) {
            mMissWindage = new Distance(missWindage, DistanceUnit.CENTIMETER).getValue(DistanceUnit.INCH);
        } else
            mMissWindage = missWindage;
    }

    public double getMissElevation(boolean metric) {
        return metric ? new Distance(mMissElevation, DistanceUnit.INCH).getValue(DistanceUnit.CENTIMETER) : mMissElevation;
    }

    public void setMissElevation(double missElevation, boolean metric) {
        if (metric) {
            mMissElevation = new Distance(missElevation, DistanceUnit.CENTIMETER).getValue(DistanceUnit.INCH);
        } else
            mMissElevation = missElevation;
    }

    /**
     * Gives the label for the correction and miss values, which their getters return in cm or in.
     */
    public String getElvWindUnit(boolean metric) {
        return metric ? "cm" : "in";
    }

    /**
     * This does not override Object.toString, so the caller chooses the unit system. Locale.US
     * fixes the decimal separator as ".". The formats round coordinates to eight decimals,
     * altitude and range to whole numbers, and corrections and misses to one decimal, so a range
     * of 109.36 prints as "109". No unit labels are appended, and a null text field prints as
     * "null".
     */
    public String toString(boolean metric) {
        StringBuilder sb = new StringBuilder();
        sb.append(String.format(Locale.US, "Latitude: %.8f\n", this.getLatitude()));
        sb.append(String.format(Locale.US, "Longitude: %.8f\n", this.getLongitude()));
        sb.append(String.format(Locale.US, "Altitude: %.0f\n", this.getAltitude(metric)));
        sb.append(String.format(Locale.US, "Range: %.0f\n", this.getRange(metric)));
        sb.append(String.format(Locale.US, "Slope: %d\n", this.getSlope()));
        sb.append(String.format(Locale.US, "Azimuth: %s\n", this.getAzimuth()));
        sb.append(String.format(Locale.US, "Windage Correction: %.1f\n", this.getCorrectionWindage(metric)));
        sb.append(String.format(Locale.US, "Elevation Correction: %.1f\n", this.getCorrectionElevation(metric)));
        sb.append(String.format(Locale.US, "Windage Clicks: %s\n", this.getWindageClicks()));
        sb.append(String.format(Locale.US, "Elevation Clicks: %s\n", this.getElevationClicks()));
        sb.append(String.format(Locale.US, "Windage miss: %.1f\n", this.getMissWindage(metric)));
        sb.append(String.format(Locale.US, "Elevation miss: %.1f\n", this.getMissElevation(metric)));
        return sb.toString();
    }
}
