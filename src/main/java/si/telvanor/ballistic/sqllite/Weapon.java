/*
 * Holds one rifle-and-scope profile as an ORMLite table row. Every length is stored in imperial
 * units (yards for zero range, inches for the rest), and each getter or setter converts through
 * Distance when its isMetric flag is true. The click type and reticle name share one column as
 * "click|reticle", which the scope and reticle accessors split and rebuild. The whole record
 * round-trips through a pipe-delimited text line: toCsvString writes it and generateFromCsv reads
 * it back, always in imperial units.
 */
package si.telvanor.ballistic.sqllite;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Locale;

import si.telvanor.bt.log.ALog;
import si.telvanor.a.a.units.Distance;
import si.telvanor.a.a.units.DistanceUnit;
import si.telvanor.ballistic.utils.NumberFormats;

/**
 * The defaultValue strings are column defaults handed to ORMLite; an instance built with the
 * no-arg constructor still holds Java defaults (null, 0, false) until values are set or loaded.
 */
@DatabaseTable
public class Weapon {
    private static final String TAG = Weapon.class.getName();
    /**
     * ORMLite fills this in when the row is created.
     */
    @DatabaseField(generatedId = true)
    protected int mId;
    @DatabaseField(defaultValue = "New Wpn")
    protected String mName;
    /**
     * Kept in yards whatever unit the caller works in; the metric variants of the accessors
     * convert on each call.
     */
    @DatabaseField(defaultValue = "100")
    protected double mZeroRange;
    @DatabaseField(defaultValue = "1.6")
    protected double mSightHeight;
    @DatabaseField(defaultValue = "0")
    protected double mSightOffset;
    @DatabaseField(defaultValue = "0.25")
    protected double mScopeClickValue;
    /**
     * A value of 0 means "same as the elevation click value"; getWindageClickValue substitutes it
     * on read.
     */
    @DatabaseField(defaultValue = "0")
    protected double mWindageClickValue;
    /**
     * Holds "clickType|reticleType" once any setter has run; the default "MOA" has no pipe, which
     * the parsers below read as MOA clicks with a US Army mil-dot reticle.
     */
    @DatabaseField(defaultValue = "MOA")
    protected String mScopeClickType;
    @DatabaseField(defaultValue = "false")
    protected boolean mTwistLeft;
    /**
     * Inches per turn, converted like the other lengths.
     */
    @DatabaseField(defaultValue = "0")
    protected double mBarrelTwist;
    @DatabaseField(defaultValue = "0")
    protected double mBarrelLength;
    @DatabaseField(defaultValue = "0")
    protected double mElevationCorrection;
    @DatabaseField(defaultValue = "0")
    protected double mWindageCorrection;
    @DatabaseField(defaultValue = "24")
    protected double mMaxZoom;
    @DatabaseField(defaultValue = "1")
    protected double mMinZoom;
    /**
     * 0 means "use max zoom" and -1 means disabled; getCalibratedZoom resolves both.
     */
    @DatabaseField(defaultValue = "0")
    protected double mCalibratedZoom;

    /**
     * ORMLite needs a public no-arg constructor to build objects from rows.
     */
    public Weapon() {
        super();
    }

    public Weapon(String name, double zeroRange, double sightHeight, double sightOffset, double clickValue,
                  double windageClickValue,
                  String clickType, double barrelTwist, boolean twistLeft, double barrelLength, double elevationCorrection,
                  double windageCorrection, double maxZoom, double minZoom, boolean isMetric) {
        super();
        setName(name);
        setZeroRange(zeroRange, isMetric);
        setSightHeight(sightHeight, isMetric);
        setSightOffset(sightOffset, isMetric);
        setElevationClickValue(clickValue);
        setWindageClickValue(clickValue);
        // The reticle is always "MIL DOT", which matches none of the names in getReticleType and
        // so reads as MIL_DOT_USArmy.
        setScopeClickType(clickType, "MIL DOT");
        setBarrelTwist(barrelTwist, isMetric);
        setTwistLeft(twistLeft);
        setBarrelLength(barrelLength, isMetric);
        setElevationCorrection(elevationCorrection, isMetric);
        setWindageCorrection(windageCorrection, isMetric);
        // Zoom values are unitless and skip the conversion setters.
        mMaxZoom = maxZoom;
        mMinZoom = minZoom;
        // Calibration starts equal to max zoom, so getCalibratedZoom returns max zoom until it is
        // changed.
        mCalibratedZoom = maxZoom;
        mWindageClickValue = windageClickValue;
    }

    /**
     * Returns true only when the line starts with "WPN" and has 16 or 17 fields; otherwise it
     * returns false before any field is assigned, so the object is left untouched.
     */
    public boolean generateFromCsv(String csv) {
        boolean result = false;
        // The pipe is escaped because split takes a regex; String.split also drops trailing empty
        // strings, so an empty last field lowers the count and changes which layout is picked.
        String[] fields = csv.trim().split("\\|");
        // The 16-field layout has no min-zoom field, so index 15 is the calibrated zoom.
        if (fields.length == 16) {
            if (fields[0].equalsIgnoreCase("WPN")) {
                setName(fields[1]);
                // Values are read as imperial (isMetric false), matching what toCsvString writes.
                setZeroRange(NumberFormats.parseDoubleOr(fields[2], 100), false);
                setSightHeight(NumberFormats.parseDoubleOr(fields[3], 1.6), false);
                setSightOffset(NumberFormats.parseDoubleOr(fields[4], 0), false);
                setElevationClickValue(NumberFormats.parseDoubleOr(fields[5], 0.25));
                setWindageClickValue(NumberFormats.parseDoubleOr(fields[6], 0.25));
                // The stored click type contains a pipe, so it was split into fields 7 and 8;
                // setScopeClickType joins them back into "click|reticle".
                setScopeClickType(fields[7], fields[8]);
                setBarrelTwist(NumberFormats.parseDoubleOr(fields[9], 0), false);
                setTwistLeft(NumberFormats.parseBooleanOr(fields[10], false));
                setBarrelLength(NumberFormats.parseDoubleOr(fields[11], 0), false);
                setElevationCorrection(NumberFormats.parseDoubleOr(fields[12], 0), false);
                setWindageCorrection(NumberFormats.parseDoubleOr(fields[13], 0), false);
                setMaxZoom(NumberFormats.parseDoubleOr(fields[14], 24));
                // The shorter layout carries no min zoom, so it is set to 1.
                setMinZoom(1);
                setCalibratedZoom(NumberFormats.parseDoubleOr(fields[15], 24));
                result = true;
            }
        } else if (fields.length == 17) {
            if (fields[0].equalsIgnoreCase("WPN")) {
                setName(fields[1]);
                setZeroRange(NumberFormats.parseDoubleOr(fields[2], 100), false);
                setSightHeight(NumberFormats.parseDoubleOr(fields[3], 1.6), false);
                setSightOffset(NumberFormats.parseDoubleOr(fields[4], 0), false);
                setElevationClickValue(NumberFormats.parseDoubleOr(fields[5], 0.25));
                setWindageClickValue(NumberFormats.parseDoubleOr(fields[6], 0.25));
                setScopeClickType(fields[7], fields[8]);
                setBarrelTwist(NumberFormats.parseDoubleOr(fields[9], 0), false);
                setTwistLeft(NumberFormats.parseBooleanOr(fields[10], false));
                setBarrelLength(NumberFormats.parseDoubleOr(fields[11], 0), false);
                setElevationCorrection(NumberFormats.parseDoubleOr(fields[12], 0), false);
                setWindageCorrection(NumberFormats.parseDoubleOr(fields[13], 0), false);
                setMaxZoom(NumberFormats.parseDoubleOr(fields[14], 24));
                setMinZoom(NumberFormats.parseDoubleOr(fields[15], 1));
                setCalibratedZoom(NumberFormats.parseDoubleOr(fields[16], 24));
                result = true;
            }
        } else {
            // Only a wrong field count is logged; a wrong leading tag returns false silently.
            ALog.warn(TAG, "Weapon.generateFromCsv: Parts: %d", fields.length);
        }
        return result;
    }

    @Override
    public String toString() {
        // Throws NullPointerException if no name has been set.
        return mName.toUpperCase();
    }

    /**
     * Builds a multi-line, human-readable summary in the caller's units; barrel twist, barrel
     * length, min zoom and calibrated zoom are not included.
     */
    public String toString(boolean isMetric) {
        StringBuilder weaponSettings = new StringBuilder();
        // Locale.US keeps the decimal point a dot whatever the device locale is.
        weaponSettings.append(String.format(Locale.US, "Name: %s\n", getName()));
        weaponSettings.append(String.format(Locale.US, "ZeroRange: %s", getZeroRange(isMetric)));
        weaponSettings.append(String.format(Locale.US, " %s\n", getZeroRangeUnit(isMetric)));
        weaponSettings.append(String.format(Locale.US, "SightHeight: %s", getSightHeight(isMetric)));
        weaponSettings.append(String.format(Locale.US, " %s\n", getSightHeightUnit(isMetric)));
        weaponSettings.append(String.format(Locale.US, "SightOffset: %s", getSightOffset(isMetric)));
        weaponSettings.append(String.format(Locale.US, " %s\n", getSightOffsetUnit(isMetric)));
        weaponSettings.append(String.format(Locale.US, "ElevationClickValue: %s\n", getElevationClickValue()));
        weaponSettings.append(String.format(Locale.US, "WindageClickValue: %s\n", getWindageClickValue()));
        weaponSettings.append(String.format(Locale.US, "ScopeClickType: %s\n", getScopeClickType()));
        weaponSettings.append(String.format(Locale.US, "LeftTwist: %s\n", isTwistLeft()));
        weaponSettings.append(String.format(Locale.US, "ElevationCorrection: %s", getElevationCorrection(isMetric)));
        weaponSettings.append(String.format(Locale.US, " %s\n", getElevationCorrectionUnit(isMetric)));
        weaponSettings.append(String.format(Locale.US, "WindageCorrection: %s", getWindageCorrection(isMetric)));
        weaponSettings.append(String.format(Locale.US, " %s\n", getWindageCorrectionUnit(isMetric)));
        weaponSettings.append(String.format(Locale.US, "Sight Max Zoom:%.1f\n", getMaxZoom()));
        return weaponSettings.toString();
    }

    /**
     * Produces
     * WPN|name|zero|sightHeight|sightOffset|elevClick|windClick|click|reticle|twist|leftTwist|length|elevCorr|windCorr|maxZoom|minZoom|calibrated,
     * which is the 17-field input generateFromCsv accepts.
     */
    public String toCsvString() {
        String separator = "|";
        StringBuilder csvString = new StringBuilder();
        csvString.append("WPN");
        csvString.append(separator);
        csvString.append(String.format(Locale.US, "%s|", getName()));
        // Always imperial, so a line exported under a metric setting imports without double
        // conversion.
        csvString.append(String.format(Locale.US, "%s|", getZeroRange(false)));
        csvString.append(String.format(Locale.US, "%s|", getSightHeight(false)));
        csvString.append(String.format(Locale.US, "%s|", getSightOffset(false)));
        csvString.append(String.format(Locale.US, "%s|", getElevationClickValue()));
        // Goes through the getter, so a stored 0 is written as the elevation click value.
        csvString.append(String.format(Locale.US, "%s|", getWindageClickValue()));
        // The stored value already contains the pipe that separates click type from reticle, so it
        // fills two fields.
        csvString.append(String.format(Locale.US, "%s|", getScopeClickType()));
        csvString.append(String.format(Locale.US, "%s|", getBarrelTwist(false)));
        csvString.append(String.format(Locale.US, "%s|", isTwistLeft()));
        csvString.append(String.format(Locale.US, "%s|", getBarrelLength(false)));
        csvString.append(String.format(Locale.US, "%s|", getElevationCorrection(false)));
        csvString.append(String.format(Locale.US, "%s|", getWindageCorrection(false)));
        // Written with one decimal, for example 24 becomes "24.0".
        csvString.append(String.format(Locale.US, "%.1f|", getMaxZoom()));
        csvString.append(String.format(Locale.US, "%.1f|", getMinZoom()));
        // Writes the corrected value from getCalibratedZoom, not the stored field, so 0 is
        // exported as the max zoom, while -1 is written as -1.0 so it stays disabled.
        csvString.append(mCalibratedZoom == -1 ? mCalibratedZoom : getCalibratedZoom());
        return csvString.toString();
    }

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        this.mId = id;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public double getZeroRange(boolean isMetric) {
        // Zero range in Imperial should be stored in yards.
        double zeroRange = mZeroRange;
        if (isMetric) {
            // Converts the stored yards to meters through Distance; the setter below does the
            // reverse, so a metric set followed by a metric get returns the caller's value up to
            // floating-point rounding.
            Distance zeroRangeValue = new Distance(mZeroRange, DistanceUnit.YARD);
            zeroRange = zeroRangeValue.getValue(DistanceUnit.METER);
        }
        return zeroRange;
    }

    public String getZeroRangeUnit(boolean isMetric) {
        return (isMetric ? "m" : "yd");
    }

    public void setZeroRange(double zeroRange, boolean isMetric) {
        if (isMetric) {
            // Metric input is turned into yards before storing, keeping the field in one unit.
            Distance zeroRangeValue = new Distance(zeroRange, DistanceUnit.METER);
            this.mZeroRange = zeroRangeValue.getValue(DistanceUnit.YARD);
        } else {
            this.mZeroRange = zeroRange;
        }
    }

    public double getSightHeight(boolean isMetric) {
        // Sight height in Imperial should be stored in inches.
        double sightHeight = mSightHeight;
        if (isMetric) {
            // Stored inches are turned into centimeters; sight offset, barrel twist, barrel length
            // and both corrections follow the same pattern.
            Distance sightHeightValue = new Distance(mSightHeight, DistanceUnit.INCH);
            sightHeight = sightHeightValue.getValue(DistanceUnit.CENTIMETER);
        }
        return sightHeight;
    }

    public String getSightHeightUnit(boolean isMetric) {
        return (isMetric ? "cm" : "in");
    }

    public void setSightHeight(double sightHeight, boolean isMetric) {
        if (isMetric) {
            Distance sightHeightValue = new Distance(sightHeight, DistanceUnit.CENTIMETER);
            this.mSightHeight = sightHeightValue.getValue(DistanceUnit.INCH);
        } else {
            this.mSightHeight = sightHeight;
        }
    }

    public double getSightOffset(boolean isMetric) {
        // Sight offset in Imperial should be stored in inches.
        double sightOffset = mSightOffset;
        if (isMetric) {
            Distance sightOffsetValue = new Distance(mSightOffset, DistanceUnit.INCH);
            sightOffset = sightOffsetValue.getValue(DistanceUnit.CENTIMETER);
        }
        return sightOffset;
    }

    public String getSightOffsetUnit(boolean isMetric) {
        return (isMetric ? "cm" : "in");
    }

    public void setSightOffset(double sightOffset, boolean isMetric) {
        if (isMetric) {
            Distance sightOffsetValue = new Distance(sightOffset, DistanceUnit.CENTIMETER);
            this.mSightOffset = sightOffsetValue.getValue(DistanceUnit.INCH);
        } else {
            this.mSightOffset = sightOffset;
        }
    }

    public double getElevationClickValue() {
        return mScopeClickValue;
    }

    public void setElevationClickValue(double clickValue) {
        this.mScopeClickValue = clickValue;
    }

    /**
     * Reading has a side effect: a 0 field is overwritten in memory with the elevation click
     * value. Later reads, toCsvString and any save then see that copy, not 0.
     */
    public double getWindageClickValue() {
        if (mWindageClickValue == 0)
            mWindageClickValue = mScopeClickValue;
        return mWindageClickValue;
    }

    public void setWindageClickValue(double clickValue) {
        this.mWindageClickValue = clickValue;
    }

    public String getScopeClickType() {
        return mScopeClickType;
    }

    public void setScopeClickType(String clickType, String reticleType) {
        // Joins with a pipe, for example ("MOA", "PSO") becomes "MOA|PSO"; nothing checks that
        // either part is free of pipes.
        mScopeClickType = String.format("%s|%s", clickType, reticleType);
    }

    public String getScopeTypeString() {
        // Returns the text before the first pipe; with no pipe, or a pipe at index 0 such as
        // "|PSO", the whole string comes back unchanged.
        String clickUnit = mScopeClickType;
        if (clickUnit.contains("|")) {
            int eoIndex = clickUnit.indexOf("|");
            if (eoIndex > 0)
                clickUnit = clickUnit.substring(0, clickUnit.indexOf("|"));
        }
        return clickUnit;
    }

    /**
     * Maps the click part to a ScopeType by substring tests and falls back to MOA when there is no
     * pipe, the pipe is first, or nothing matches.
     */
    public ScopeType getScopeType() {
        ScopeType clickUnit = ScopeType.MOA;
        String aClickType = mScopeClickType;
        if (aClickType.contains("|")) {
            int eoIndex = aClickType.indexOf("|");
            if (eoIndex > 0) {
                String scopeTypeString = aClickType.substring(0, eoIndex);
                // "Shooter MOA" is tested before "MOA" because it also contains "MOA" and would
                // otherwise map to MOA.
                if (scopeTypeString.contains("Shooter MOA")) {
                    clickUnit = ScopeType.SMOA;
                } else if (scopeTypeString.contains("MOA")) {
                    clickUnit = ScopeType.MOA;
                } else if (scopeTypeString.contains("MRAD")) {
                    clickUnit = ScopeType.MRAD;
                } else if (scopeTypeString.contains("in")) {
                    clickUnit = ScopeType.IN_AT_100YD;
                } else if (scopeTypeString.contains("cm")) {
                    clickUnit = ScopeType.CM_AT_100M;
                } else {
                    clickUnit = ScopeType.MOA;
                }
            }
        } else {
            clickUnit = ScopeType.MOA;
        }
        return clickUnit;
    }

    /**
     * Keeps the current reticle by writing the canonical name of the parsed enum, which normalises
     * the text: the constructor's "MIL DOT" becomes "MIL DOT (USArmy)" after this call.
     */
    public void setScopeType(String scopeType) {
        String reticleType;
        ReticleType existingReticle = getReticleType();
        if (existingReticle == ReticleType.MOA) {
            reticleType = "Nightforce - MOA";
        } else if (existingReticle == ReticleType.MIL_DOT_USMC) {
            reticleType = "MIL DOT (USMC)";
        } else if (existingReticle == ReticleType.MIL_DOT_USArmy) {
            reticleType = "MIL DOT (USArmy)";
        } else {
            // getReticleType returns four values and the three above are handled, so this branch
            // is reached only for PSO.
            reticleType = "PSO";
        }
        setScopeClickType(scopeType, reticleType);
    }

    /**
     * Compares the text after the first pipe case-insensitively against three known names; no
     * pipe, an empty reticle part, or any other text gives MIL_DOT_USArmy.
     */
    public ReticleType getReticleType() {
        ReticleType reticleType;
        if (!mScopeClickType.contains("|"))
            return ReticleType.MIL_DOT_USArmy;

        int eoIndex = mScopeClickType.indexOf("|");
        // A pipe in the last position leaves nothing after it, for example "MOA|".
        if (eoIndex + 1 >= mScopeClickType.length())
            return ReticleType.MIL_DOT_USArmy;

        String sReticle;
        sReticle = mScopeClickType.substring(eoIndex + 1, mScopeClickType.length());
        if (sReticle.equalsIgnoreCase("MIL DOT (USMC)")) {
            reticleType = ReticleType.MIL_DOT_USMC;
        } else if (sReticle.equalsIgnoreCase("Nightforce - MOA")) {
            reticleType = ReticleType.MOA;
        } else if (sReticle.equalsIgnoreCase("PSO")) {
            reticleType = ReticleType.PSO;
        } else {
            reticleType = ReticleType.MIL_DOT_USArmy;
        }

        return reticleType;
    }

    /**
     * Keeps the current click part; with the default "MOA" and no pipe, setReticleType("PSO")
     * stores "MOA|PSO".
     */
    public void setReticleType(String reticleType) {
        String scopeTypeString = getScopeTypeString();
        setScopeClickType(scopeTypeString, reticleType);
    }

    /**
     * Unlike getReticleType, this returns the raw text after the pipe without normalising it, so
     * "MIL DOT" comes back as "MIL DOT". The USArmy name is returned only when the reticle part is
     * missing.
     */
    public String getReticleTypeString() {
        String sReticle;

        if (!mScopeClickType.contains("|"))
            return "MIL DOT (USArmy)";

        int eoIndex = mScopeClickType.indexOf("|");
        if (eoIndex + 1 >= mScopeClickType.length()) {
            return "MIL DOT (USArmy)";
        } else {
            sReticle = mScopeClickType.substring(eoIndex + 1, mScopeClickType.length());
        }

        return sReticle;
    }

    public double getBarrelTwist(boolean isMetric) {
        // Stored in inches per twist.
        double barrelTwist = mBarrelTwist;
        if (isMetric) {
            Distance twistValue = new Distance(mBarrelTwist, DistanceUnit.INCH);
            barrelTwist = twistValue.getValue(DistanceUnit.CENTIMETER);
        }
        return barrelTwist;
    }

    public String getBarrelTwistUnit(boolean isMetric) {
        return (isMetric ? "cm" : "in");
    }

    public boolean isTwistLeft() {
        return mTwistLeft;
    }

    public void setTwistLeft(boolean twistLeft) {
        this.mTwistLeft = twistLeft;
    }

    public double getBarrelLength(boolean isMetric) {
        // Barrel length should be stored in inches.
        double barrelLength = mBarrelLength;
        if (isMetric) {
            Distance barrelLengthValue = new Distance(mBarrelLength, DistanceUnit.INCH);
            barrelLength = barrelLengthValue.getValue(DistanceUnit.CENTIMETER);
        }
        return barrelLength;
    }

    public String getBarrelLengthUnit(boolean isMetric) {
        return (isMetric ? "cm" : "in");
    }

    public void setBarrelLength(double barrelLength, boolean isMetric) {
        if (isMetric) {
            Distance barrelLengthValue = new Distance(barrelLength, DistanceUnit.CENTIMETER);
            this.mBarrelLength = barrelLengthValue.getValue(DistanceUnit.INCH);
        } else {
            this.mBarrelLength = barrelLength;
        }
    }

    public void setBarrelTwist(double barrelTwist, boolean isMetric) {
        if (isMetric) {
            // Barrel twist is stored in inches.
            Distance twistValue = new Distance(barrelTwist, DistanceUnit.CENTIMETER);
            this.mBarrelTwist = twistValue.getValue(DistanceUnit.INCH);
        } else
            this.mBarrelTwist = barrelTwist;
    }

    public double getElevationCorrection(boolean isMetric) {
        // Elevation correction is stored in inches.
        double elevationCorrection = mElevationCorrection;
        if (isMetric) {
            Distance elevationCorrectionValue = new Distance(mElevationCorrection, DistanceUnit.INCH);
            elevationCorrection = elevationCorrectionValue.getValue(DistanceUnit.CENTIMETER);
        }
        return elevationCorrection;
    }

    public void setElevationCorrection(double elevationCorrection, boolean isMetric) {
        if (isMetric) {
            // Stored in inches
            Distance elevationCorrectionValue = new Distance(elevationCorrection, DistanceUnit.CENTIMETER);
            this.mElevationCorrection = elevationCorrectionValue.getValue(DistanceUnit.INCH);
        } else {
            // Stored in inches.
            this.mElevationCorrection = elevationCorrection;
        }
    }

    public String getElevationCorrectionUnit(boolean isMetric) {
        return (isMetric ? "cm" : "in");
    }

    public double getWindageCorrection(boolean isMetric) {
        // Stored in inches.
        double windageCorrection = mWindageCorrection;
        if (isMetric) {
            Distance windageCorrectionValue = new Distance(mWindageCorrection, DistanceUnit.INCH);
            windageCorrection = windageCorrectionValue.getValue(DistanceUnit.CENTIMETER);
        }
        return windageCorrection;
    }

    public void setWindageCorrection(double windageCorrection, boolean isMetric) {
        if (isMetric) {
            Distance distance = new Distance(windageCorrection, DistanceUnit.CENTIMETER);
            this.mWindageCorrection = distance.getValue(DistanceUnit.INCH);
        } else
            this.mWindageCorrection = windageCorrection;
    }

    public String getWindageCorrectionUnit(boolean isMetric) {
        return (isMetric ? "cm" : "in");
    }

    public double getMaxZoom() {
        return mMaxZoom;
    }

    public void setMaxZoom(double zoom) {
        this.mMaxZoom = zoom;
    }

    public double getMinZoom() {
        return mMinZoom;
    }

    public void setMinZoom(double zoom) {
        this.mMinZoom = zoom;
    }

    /**
     * Resolves the sentinels against max zoom. With max 24: a stored 0 gives 24, 30 is capped to
     * 24, 12 gives 12, and -1 skips both branches and returns 0.
     */
    public double getCalibratedZoom() {
        double correctedZoom = 0;
        if (mCalibratedZoom == 0)
            correctedZoom = mMaxZoom;
        else if (mCalibratedZoom != -1)
            correctedZoom = (mMaxZoom < mCalibratedZoom) ? mMaxZoom : mCalibratedZoom;
        return correctedZoom;
    }

    public void setCalibratedZoom(double calibratedZoom) {
        this.mCalibratedZoom = calibratedZoom;
    }
}
