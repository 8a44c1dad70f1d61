/*
 * Holds one ammunition load as an ORMLite-persisted record. Weight is kept in grains, velocity in
 * ft/s, diameter and length in inches and powder temperature in Fahrenheit; conversion to metric
 * or to a user-selected unit happens only in the paired getters and setters. toString(boolean)
 * produces a <br>-separated text block, while toCsvString and generateFromCsv write and read a
 * pipe-separated record in the same ten-field order, always in imperial units. A static helper
 * computes drag retardation from a drag model name, a ballistic coefficient and a velocity, using
 * power-law coefficients chosen per velocity band.
 */
package si.telvanor.ballistic.sqllite;

import android.content.Context;

import com.j256.ormlite.field.DatabaseField;

import si.telvanor.a.a.units.Distance;
import si.telvanor.a.a.units.DistanceUnit;
import si.telvanor.a.a.units.Speed;
import si.telvanor.a.a.units.SpeedUnit;
import si.telvanor.a.a.units.Temperature;
import si.telvanor.a.a.units.TemperatureUnit;
import si.telvanor.a.a.units.Weight;
import si.telvanor.a.a.units.WeightUnit;
import si.telvanor.ballistic.model.DragModel;
import si.telvanor.ballistic.settings.UnitsSettings;
import si.telvanor.ballistic.utils.NumberFormats;
import si.telvanor.bt.log.ALog;

/**
 * Cloneable so callers can take an independent copy to edit; every field is a primitive or an
 * immutable String, so the shallow copy from Object.clone shares nothing mutable with the
 * original.
 */
public class Ammo implements Cloneable {
    /**
     * Log tag is the fully qualified class name.
     */
    private static final String TAG = Ammo.class.getName();

    /**
     * Primary key assigned by ORMLite when the row is first inserted; a fresh instance holds 0
     * until then.
     */
    @DatabaseField(generatedId = true)
    private int mId;

    @DatabaseField
    protected String mName;

    /**
     * Always grains: both setWeight overloads convert into grains before storing.
     */
    @DatabaseField
    protected double mWeight;

    /**
     * Feet per second; setVelocity with metric=true converts from m/s before storing.
     */
    @DatabaseField
    protected double mVelocity;

    @DatabaseField
    protected double mBallisticCoeficient;

    /**
     * Drag model name, stored and exported exactly as given, with no check in the setter.
     */
    @DatabaseField
    protected String mDragFunction;

    /**
     * Inches, like mLength below; the metric setters convert from millimetres.
     */
    @DatabaseField
    protected double mDiameter;
    @DatabaseField
    protected double mLength;
    /**
     * Degrees Fahrenheit; the metric setter converts from Celsius.
     */
    @DatabaseField
    protected double mPowderTemperature;
    /**
     * Printed as Metro or ICAO by toString(boolean) and exported as true or false in the CSV
     * record.
     */
    @DatabaseField
    protected boolean mAtmosphereStandardMetro;

    /**
     * Empty constructor for Ormlite
     */
    public Ammo() {
    }

    /**
     * Initialize the values of a load
     *
     * @param name                     Load name
     * @param weight                   weight of Ammo in grain or grams (metric=true)
     * @param velocity                 measured velocity of Ammo
     * @param ballisticCoefficient     ballistic coefficient of Ammo
     * @param dragFunction             name of the drag model
     * @param diameter                 diameter of the bullet in inches or mm (metric=true)
     * @param length                   length of the bullet in inches or mm (metric=true)
     * @param atmosphereStandardMetro  true == Metro, false == ICAO
     * @param metric                   indicate metric system
     * @param powderTemperature        temperature of powder when fired
     */
    public Ammo(String name, double weight, double velocity, double ballisticCoefficient, String dragFunction,
                double diameter, double length, double powderTemperature, boolean atmosphereStandardMetro, boolean metric) {
        // Each metric-aware setter converts its input to the stored imperial unit. The ballistic
        // coefficient, drag name and atmosphere flag have no unit and are stored as given, so the
        // order of these assignments does not matter.
        mName = name;

        setWeight(weight, metric);
        setVelocity(velocity, metric);
        mBallisticCoeficient = ballisticCoefficient;
        mDragFunction = dragFunction;
        mAtmosphereStandardMetro = atmosphereStandardMetro;
        setDiameter(diameter, metric);
        setLength(length, metric);
        setPowderTemperature(powderTemperature, metric);
    }

    /**
     * Piecewise drag retardation for the given drag model; returns -1 when the velocity is out of range.
     */
    public static double computeRetardation(String dragCoefCalcName, double bc, double currentVelocity){
        // The name is resolved to a DragModel, and that model's number selects which coefficient
        // table below is used.
        DragModel dragCoefCalc = DragModel.valueOf(dragCoefCalcName);

        // -1 means no band matched. It survives when the model number has no case here, or when
        // the velocity is 0 or below, because every table's last band requires velocity > 0.
        double p = -1;
        double f = -1;
        // Each case tests its bands from fastest to slowest and takes the first whose lower bound
        // the velocity exceeds, so a band covers (its bound, the next higher bound]. For example,
        // model 1 at 3000 fails > 3130 and passes > 2960, so it takes p ≈ 9.748e-04 and f = 1.725.
        switch (dragCoefCalc.getDragModelNumber()) {
            case 1:
                if (currentVelocity > 4230) { p =  1.477404177730177e-04; f = 1.9565; }
                else if (currentVelocity > 3680) { p =  1.920339268755614e-04; f = 1.925; }
                else if (currentVelocity > 3450) { p =  2.894751026819746e-04; f = 1.875; }
                else if (currentVelocity > 3295) { p =  4.349905111115636e-04; f = 1.825; }
                else if (currentVelocity > 3130) { p =  6.520421871892662e-04; f = 1.775; }
                else if (currentVelocity > 2960) { p =  9.748073694078696e-04; f = 1.725; }
                else if (currentVelocity > 2830) { p =  1.453721560187286e-03; f = 1.675; }
                else if (currentVelocity > 2680) { p =  2.162887202930376e-03; f = 1.625; }
                else if (currentVelocity > 2460) { p =  3.209559783129881e-03; f = 1.575; }
                else if (currentVelocity > 2225) { p =  3.904368218691249e-03; f = 1.55; }
                else if (currentVelocity > 2015) { p =  3.222942271262336e-03; f = 1.575; }
                else if (currentVelocity > 1890) { p =  2.203329542297809e-03; f = 1.625; }
                else if (currentVelocity > 1810) { p =  1.511001028891904e-03; f = 1.675; }
                else if (currentVelocity > 1730) { p =  8.609957592468259e-04; f = 1.75; }
                else if (currentVelocity > 1595) { p =  4.086146797305117e-04; f = 1.85; }
                else if (currentVelocity > 1520) { p =  1.954473210037398e-04; f = 1.95; }
                else if (currentVelocity > 1420) { p =  5.431896266462351e-05; f = 2.125; }
                else if (currentVelocity > 1360) { p =  8.847742581674416e-06; f = 2.375; }
                else if (currentVelocity > 1315) { p =  1.456922328720298e-06; f = 2.625; }
                else if (currentVelocity > 1280) { p =  2.419485191895565e-07; f = 2.875; }
                else if (currentVelocity > 1220) { p =  1.657956321067612e-08; f = 3.25; }
                else if (currentVelocity > 1185) { p =  4.745469537157371e-10; f = 3.75; }
                else if (currentVelocity > 1150) { p =  1.379746590025088e-11; f = 4.25; }
                else if (currentVelocity > 1100) { p =  4.070157961147882e-13; f = 4.75; }
                else if (currentVelocity > 1060) { p =  2.938236954847331e-14; f = 5.125; }
                else if (currentVelocity > 1025) { p =  1.228597370774746e-14; f = 5.25; }
                else if (currentVelocity > 980) { p =  2.916938264100495e-14; f = 5.125; }
                else if (currentVelocity > 945) { p =  3.855099424807451e-13; f = 4.75; }
                else if (currentVelocity > 905) { p =  1.185097045689854e-11; f = 4.25; }
                else if (currentVelocity > 860) { p =  3.566129470974951e-10; f = 3.75; }
                else if (currentVelocity > 810) { p =  1.045513263966272e-08; f = 3.25; }
                else if (currentVelocity > 780) { p =  1.291159200846216e-07; f = 2.875; }
                else if (currentVelocity > 750) { p =  6.824429329105383e-07; f = 2.625; }
                else if (currentVelocity > 700) { p =  3.569169672385163e-06; f = 2.375; }
                else if (currentVelocity > 640) { p =  1.839015095899579e-05; f = 2.125; }
                else if (currentVelocity > 600) { p =  5.711174688734240e-05; f = 1.95; }
                else if (currentVelocity > 550) { p =  9.226557091973427e-05; f = 1.875; }
                else if (currentVelocity > 250) { p =  9.337991957131389e-05; f = 1.875; }
                else if (currentVelocity > 100) { p =  7.225247327590413e-05; f = 1.925; }
                else if (currentVelocity > 65) { p =  5.792684957074546e-05; f = 1.975; }
                else if (currentVelocity > 0) { p =  5.206214107320588e-05; f = 2; }
                break;
            // Uses the same first-match band scheme with fewer, wider bands; the coefficients
            // carry more digits but are applied identically.
            case 2:
                if (currentVelocity > 1674) { p =  0.0079470052136733; f = 1.36999902851493; }
                else if (currentVelocity > 1172) { p =  0.00100419763721974; f = 1.65392237010294; }
                else if (currentVelocity > 1060) { p =  7.15571228255369e-23; f = 7.91913562392361; }
                else if (currentVelocity > 949) { p =  1.39589807205091e-10; f = 3.81439537623717; }
                else if (currentVelocity > 670) { p =  .000234364342818625; f = 1.71869536324748; }
                else if (currentVelocity > 335) { p =  .000177962438921838; f = 1.76877550388679; }
                else if (currentVelocity > 0) { p =  5.18033561289704e-05; f = 1.98160270524632; }
                break;
            case 5:
                if (currentVelocity > 1730) { p =  0.00724854775171929; f = 1.41538574492812; }
                else if (currentVelocity > 1228) { p =  3.50563361516117e-05; f = 2.13077307854948; }
                else if (currentVelocity > 1116) { p =  1.84029481181151e-13; f = 4.81927320350395; }
                else if (currentVelocity > 1004) { p =  1.34713064017409e-22; f = 7.8100555281422; }
                else if (currentVelocity > 837) { p =  1.03965974081168e-07; f = 2.84204791809926; }
                else if (currentVelocity > 335) { p =  0.000109301593869823; f = 1.81096361579504; }
                else if (currentVelocity > 0) { p =  3.51963178524273e-05; f = 2.00477856801111; }
                break;
            case 6:
                if (currentVelocity > 3236) { p =  0.0455384883480781; f = 1.15997674041274; }
                else if (currentVelocity > 2065) { p =  0.0716726184965377; f = 1.10704436538885; }
                else if (currentVelocity > 1311) { p =  0.00166676386084348; f = 1.60085100195952; }
                else if (currentVelocity > 1144) { p =  1.01482730119215e-07; f = 2.9569674731838; }
                else if (currentVelocity > 1004) { p =  4.31542773103552e-18; f = 6.34106317069757; }
                else if (currentVelocity > 670) { p =  2.04835650496866e-05; f = 2.11688446325998; }
                else if (currentVelocity > 0) { p =  7.50912466084823e-05; f = 1.92031057847052; }
                break;
            case 7:
                if (currentVelocity > 4200) { p =  1.29081656775919e-09; f = 3.24121295355962; }
                else if (currentVelocity > 3000) { p =  0.0171422231434847; f = 1.27907168025204; }
                else if (currentVelocity > 1470) { p =  0.00233355948302505; f = 1.52693913274526; }
                else if (currentVelocity > 1260) { p =  0.000797592111627665; f = 1.67688974440324; }
                else if (currentVelocity > 1110) { p =  5.71086414289273e-12; f = 4.3212826264889; }
                else if (currentVelocity > 960) { p =  3.02865108244904e-17; f = 5.99074203776707; }
                else if (currentVelocity > 670) { p =  7.52285155782535e-06; f = 2.1738019851075; }
                else if (currentVelocity > 540) { p =  1.31766281225189e-05; f = 2.08774690257991; }
                else if (currentVelocity > 0) { p =  1.34504843776525e-05; f = 2.08702306738884; }
                break;
            case 8:
                if (currentVelocity > 3571) { p =  0.0112263766252305; f = 1.33207346655961; }
                else if (currentVelocity > 1841) { p =  0.0167252613732636; f = 1.28662041261785; }
                else if (currentVelocity > 1120) { p =  0.00220172456619625; f = 1.55636358091189; }
                else if (currentVelocity > 1088) { p =  2.0538037167098e-16; f = 5.80410776994789; }
                else if (currentVelocity > 976) { p =  5.92182174254121e-12; f = 4.29275576134191; }
                else if (currentVelocity > 0) { p =  4.3917343795117e-05; f = 1.99978116283334; }
                break;
        }
        // p and f are always assigned together, so this check is equivalent to asking whether a
        // band matched. Velocities of 10000 or more still select the top band above but are
        // rejected here and return -1.
        if (p != -1 && f != -1)
            if ( (currentVelocity > 0.0) && (currentVelocity < 10000.0) ) {
                // A power law in velocity divided by the ballistic coefficient, so doubling bc
                // halves the result. Traced for model 1 at 3000: 9.748e-04 × 3000^1.725 / bc.
                return p * Math.pow(currentVelocity, f) / bc;
            }
        // Callers must treat -1 as an out-of-range marker, not as a retardation value.
        return -1.0;
    }

    @Override
    public String toString() {
        // Requires a non-null name, since toUpperCase on null throws NullPointerException.
        return mName.toUpperCase();
    }

    @Override
    public Ammo clone() {
        // Stays null only if cloning fails.
        Ammo clone = null;
        try {
            // The copy carries the same mId as the original unless setId changes it afterwards.
            clone = (Ammo) super.clone();
        } catch (CloneNotSupportedException e) {
            // The exception is logged and swallowed, so this path returns null.
            ALog.error(TAG, "Ammo.clone: ", e, true);
        }
        return clone;
    }

    /**
     * Velocity, diameter, length and powder temperature follow the metric flag. Weight is printed
     * from the stored grains with the fixed "gr" label in either mode, and the coefficient line
     * has a newline before its <br>.
     */
    public String toString(boolean metric) {
        final StringBuilder builder = new StringBuilder();
        builder
            .append(String.format("Name: %s", mName)).append("<br>")
            .append(String.format("Weight: %s", mWeight)).append(String.format(" %s", getWeightUnit())).append("<br>")
            .append(String.format("Velocity: %s", getVelocity(metric))).append(String.format(" %s", getVelocityUnit(metric))).append("<br>")
            .append(String.format("Ballistic Coefficient: %s\n", mBallisticCoeficient)).append("<br>");

            if (mAtmosphereStandardMetro) {
                builder.append("Atmosphere Standard Metro");
            } else {
                builder.append("Atmosphere Standard ICAO");
            }
            builder.append("<br>").append(String.format("DragFunction: %s", mDragFunction)).append("<br>");
            builder.append(String.format("Diameter: %s", getDiameter(metric))).append(String.format(" %s", getDiameterUnit(metric))).append("<br>");
            builder.append(String.format("Length: %s", getLength(metric))).append(String.format(" %s", getLengthUnit(metric))).append("<br>");
            builder.append(String.format("PowderTemperature: %s", getPowderTemperature(metric))).append(String.format(" %s", getPowderTemperatureUnit(metric))).append("<br>");
        return builder.toString();
    }

    /**
     * Writes all ten fields in the order generateFromCsv reads them, always with metric=false.
     * Doubles and the boolean are formatted by %s, for example 150.0 and false, and the id is not
     * exported.
     */
    public String toCsvString() {
        return String.format("AMMO|%s|%s|%s|%s|%s|%s|%s|%s|%s",
                getName(),
                getWeight(),
                getVelocity(false),
                getBallisticCoefficient(),
                getDragFunction(),
                getDiameter(false),
                getLength(false),
                getPowderTemperature(false),
                isAtmosphereStandardMetro());
    }

    /**
     * Accepts a line only when it splits into exactly ten parts and the first part is AMMO in any
     * letter case. It returns true once every field is assigned; on rejection it logs a warning,
     * returns false and leaves the object unchanged.
     */
    public boolean generateFromCsv(String inputString) {
        // Fallback values for the parser, one per numeric field. They are in the stored imperial
        // units because every setter below is called with metric=false.
        final double sNullWeight = 100.0;
        final double sNullVelocity = 1.6;
        final double sNullBC = 0.0;
        final double sNullDiameter = 0.25;
        final double sNullLength = 0.0;
        final double sNullTemperature = 0.0;

        boolean result = false;
        final int entries = 10;
        // The input is trimmed before splitting, and String.split drops trailing empty strings. As
        // a result, a line ending in empty fields yields fewer than ten parts and is rejected; a
        // '|' inside the name adds a part and is rejected as well.
        final String[] parts = inputString.trim().split("\\|");
        if (parts.length != entries) {
            ALog.warn(TAG, "Ammo.generateFromCsv: Parts: %d, CSV: '%s'", parts.length, inputString);
        } else {
            if (!parts[0].equalsIgnoreCase("AMMO")) {
                ALog.warn(TAG, "Ammo.generateFromCsv: Invalid header: %s", parts[0]);
            } else {
                // Fields are read in toCsvString's order; the name and drag function are taken as
                // raw strings without parsing.
                setName(parts[1]);
                setWeight(NumberFormats.parseDoubleOr(parts[2], sNullWeight), false);
                setVelocity(NumberFormats.parseDoubleOr(parts[3], sNullVelocity), false);
                setBallisticCoefficient(NumberFormats.parseDoubleOr(parts[4], sNullBC));
                setDragFunction(parts[5]);
                setDiameter(NumberFormats.parseDoubleOr(parts[6], sNullDiameter), false);
                setLength(NumberFormats.parseDoubleOr(parts[7], sNullLength), false);
                setPowderTemperature(NumberFormats.parseDoubleOr(parts[8], sNullTemperature), false);
                // false is passed as the fallback, which stands for the ICAO atmosphere.
                setAtmStdMetro(NumberFormats.parseBooleanOr(parts[9], false));
                result = true;
            }
        }
        return result;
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
        mName = name;
    }

    public boolean isAtmosphereStandardMetro() {
        return mAtmosphereStandardMetro;
    }

    public void setAtmStdMetro(boolean value) {
        this.mAtmosphereStandardMetro = value;
    }

    public double getWeight() {
        return mWeight;
    }

    /**
     * Converts the stored grains into whatever weight unit UnitsSettings returns for this context;
     * setWeight(double, Context) performs the inverse conversion.
     */
    public double getWeight(Context context) {
        WeightUnit uiWeightUnit = UnitsSettings.getWeightUnit(context);
        return new Weight(mWeight, WeightUnit.GRAIN).getValue(uiWeightUnit);
    }

    public void setWeight(double weight, Context context) {
        WeightUnit uiWeightUnit = UnitsSettings.getWeightUnit(context);
        mWeight = new Weight(weight, uiWeightUnit).getValue(WeightUnit.GRAIN);
    }

    /**
     * Only GRAIN maps to "gr"; any other selected unit is labelled "g".
     */
    public String getWeightUnit(Context context) {
        WeightUnit uiWeightUnit = UnitsSettings.getWeightUnit(context);
        return (uiWeightUnit == WeightUnit.GRAIN) ? "gr" : "g";
    }

    /**
     * Label for the stored unit, used by toString(boolean) regardless of the metric flag.
     */
    public String getWeightUnit() {
        return "gr";
    }

    /**
     * With metric=true the input is treated as grams and converted to grains, and a warning is
     * logged on every such call.
     */
    public void setWeight(double weight, boolean metric) {
        if (metric) {
            ALog.warn(TAG, "Ammo.setWeight: Verify Metric value conversion!");
            mWeight = new Weight(weight, WeightUnit.GRAM).getValue(WeightUnit.GRAIN);
        } else {
            mWeight = weight;
        }
    }

    /**
     * With metric=true, converts the stored ft/s to m/s for display; no getter here changes the
     * stored value.
     */
    public double getVelocity(boolean metric) {
        return metric ? new Speed(mVelocity, SpeedUnit.FPS).getValue(SpeedUnit.MS) : mVelocity;
    }

    public void setVelocity(double velocity, boolean metric) {
        if (metric) {
            mVelocity = new Speed(velocity, SpeedUnit.MS).getValue(SpeedUnit.FPS);
        } else {
            mVelocity = velocity;
        }
    }

    /**
     * Label that matches the unit returned by getVelocity for the same flag.
     */
    public String getVelocityUnit(boolean metric) {
        return metric ? "m/s" : "ft/s";
    }

    public double getBallisticCoefficient() {
        return mBallisticCoeficient;
    }

    public void setBallisticCoefficient(double ballisticCoeficient) {
        mBallisticCoeficient = ballisticCoeficient;
    }

    public String getDragFunction() {
        return mDragFunction;
    }

    public void setDragFunction(String dragFunction) {
        mDragFunction = dragFunction;
    }

    /**
     * Converts stored inches to millimetres when metric; setDiameter performs the reverse
     * conversion.
     */
    public double getDiameter(boolean metric) {
        return metric ? new Distance(mDiameter, DistanceUnit.INCH).getValue(DistanceUnit.MILLIMETER): mDiameter;
    }

    public void setDiameter(double diameter, boolean metric) {
        if (metric) {
            mDiameter = new Distance(diameter, DistanceUnit.MILLIMETER).getValue(DistanceUnit.INCH);
        } else {
            mDiameter = diameter;
        }
    }
    public String getDiameterUnit(boolean metric) {
        return metric ? "mm": "in";
    }

    /**
     * Same inch-to-millimetre scheme as getDiameter, applied to the bullet length.
     */
    public double getLength (boolean metric) {
        return metric ? new Distance(mLength, DistanceUnit.INCH).getValue(DistanceUnit.MILLIMETER): mLength;
    }

    public void setLength(double length, boolean metric) {
        if (metric) {
            mLength = new Distance(length, DistanceUnit.MILLIMETER).getValue(DistanceUnit.INCH) ;
        } else {
            mLength = length;
        }
    }
    public String getLengthUnit(boolean metric) {
        return metric ? "mm" : "in";
    }

    /**
     * Converts stored Fahrenheit to Celsius when metric; setPowderTemperature performs the reverse
     * conversion.
     */
    public double getPowderTemperature (boolean metric) {
        return metric ? new Temperature (mPowderTemperature, TemperatureUnit.FAHRENHEIT).getValue(TemperatureUnit.CELSIUS): mPowderTemperature;
    }
    public void setPowderTemperature(double powderTemperature, boolean metric) {
        if (metric) {
            mPowderTemperature = new Temperature(powderTemperature, TemperatureUnit.CELSIUS).getValue(TemperatureUnit.FAHRENHEIT) ;
        } else {
            mPowderTemperature = powderTemperature;
        }
    }
    public String getPowderTemperatureUnit(boolean metric) {
        return metric ? "\u00b0 C" : "\u00b0 F";
    }
}
