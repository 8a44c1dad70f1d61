/*
 * Holds a length internally in meters: setValue, which the Quantity constructor also runs, scales
 * the given amount into meters, and getValue scales the stored meter figure out to the requested
 * unit. Each direction has its own branch chain, so a new DistanceUnit constant needs a branch in
 * both methods.
 */
package si.telvanor.a.a.units;

import si.telvanor.bt.log.ALog;

/**
 * Distance
 */
public class Distance extends Quantity<DistanceUnit> {

    private static final String TAG = Distance.class.getName();

    /**
     * Create Distance.
     *
     * @param value Distance amount.
     * @param unit  Distance units.
     */
    public Distance(double value, DistanceUnit unit) {
        super(value, unit);
    }

    /**
     * Get distance value in provided units.
     *
     * @param unit Distance units.
     *
     * @return Distance amount.
     */
    public double getValue(DistanceUnit unit) {

        // Unknown or null units fall through every branch, and getValue then logs and returns 0.0.
        // Example: 1500 stored meters with KILOMETER gives 1500 * 0.001 = 1.5.
        if (unit == DistanceUnit.METER) {
            return value;
        } else if (unit == DistanceUnit.CENTIMETER) {
            return value * 100.0;
        } else if (unit == DistanceUnit.MILLIMETER) {
            return value * 1000.0;
        } else if (unit == DistanceUnit.KILOMETER) {
            return value * 0.001;
        } else if (unit == DistanceUnit.FEET) {
            return value * 3.28084;
        } else if (unit == DistanceUnit.YARD) {
            return value * 1.093613;
        } else if (unit == DistanceUnit.INCH) {
            return value * 39.370079;
        } else if (unit == DistanceUnit.MILE) {
            return value * 0.000621;
        }

        ALog.warn(TAG, "Distance.getValue: Unknown unit: %s", unit);

        return 0.0;
    }

    /**
     * Set distance value in provided units.
     *
     * @param value Distance amount.
     * @param unit  Distance units.
     */
    public void setValue(double value, DistanceUnit unit) {

        // These factors convert into meters, e.g. 2 FEET stores 2 * 0.3048 = 0.6096. For an
        // unmatched unit only the warning runs and the stored value stays as it was, which is 0.0
        // when reached from the constructor.
        if (unit == DistanceUnit.METER) {
            this.value = value;
        } else if (unit == DistanceUnit.CENTIMETER) {
            this.value = value * 0.01;
        } else if (unit == DistanceUnit.MILLIMETER) {
            this.value = value * 0.001;
        } else if (unit == DistanceUnit.KILOMETER) {
            this.value = value * 1000.0;
        } else if (unit == DistanceUnit.FEET) {
            this.value = value * 0.3048;
        } else if (unit == DistanceUnit.YARD) {
            this.value = value * 0.9144;
        } else if (unit == DistanceUnit.INCH) {
            this.value = value * 0.0254;
        } else if (unit == DistanceUnit.MILE) {
            this.value = value * 1609.344;
        } else {
            ALog.warn(TAG, "Distance.setValue: Unknown unit: %s", unit);
        }
    }
}
