/*
 * Holds a speed internally in meters per second: setValue, which the Quantity constructor also
 * runs, converts into m/s, and getValue converts the stored m/s out to the requested unit.
 * Beaufort (BFT) is a step scale, not a factor, and uses the same twelve m/s boundaries in both
 * directions.
 */
package si.telvanor.a.a.units;

import si.telvanor.bt.log.ALog;

/**
 * Speed in conversions.
 */
public class Speed extends Quantity<SpeedUnit> {

    private static final String TAG = Speed.class.getName();

    /**
     * Constructor.
     *
     * @param value Value.
     * @param unit  Unit for the value.
     */
    public Speed(double value, SpeedUnit unit) {
        super(value, unit);
    }

    /**
     * Get required speed value.
     *
     * @param unit Value units.
     *
     * @return Value in correct units.
     */
    public double getValue(SpeedUnit unit) {

        if (unit == SpeedUnit.MS) {
            return value;
        } else if (unit == SpeedUnit.KMH) {
            return value * 3.6;
        } else if (unit == SpeedUnit.MPH) {
            return value * 2.236936;
        } else if (unit == SpeedUnit.FPS) {
            return value * 3.28084;
        } else if (unit == SpeedUnit.BFT) {
            // Each entry is the lowest m/s of the next Beaufort force, and the loop counts how
            // many boundaries the speed reaches. Example: 10 m/s passes 1, 3, 5, 7 and 9 but not
            // 11, giving force 5; below 1.0, negatives included, gives 0, and 33 or more gives 12.
            double[] limits = {1.0, 3.0, 5.0, 7.0, 9.0, 11.0, 15.0, 19.0, 22.0, 26.0, 30.0, 33.0};
            int bft = 0;
            while (bft < limits.length && value >= limits[bft]) {
                bft++;
            }
            return bft;
        } else if (unit == SpeedUnit.KT) {
            // Knots and feet per minute divide by the m/s in one unit, e.g. 5.144444 m/s reads as
            // about 10 knots.
            return value / 0.514444444;
        } else if (unit == SpeedUnit.FPM) {
            return value / 0.00508;
        }

        ALog.warn(TAG, "Speed.getValue: Unknown unit: %s", unit);

        return 0.0;
    }

    /**
     * Set required speed value and calculate inner value.
     *
     * @param value Value.
     * @param unit  Unit for the value.
     */
    public void setValue(double value, SpeedUnit unit) {

        if (unit == SpeedUnit.MS) {
            this.value = value;
        } else if (unit == SpeedUnit.KMH) {
            this.value = value * 0.277778;
        } else if (unit == SpeedUnit.MPH) {
            this.value = value * 0.447040;
        } else if (unit == SpeedUnit.FPS) {
            this.value = value * 0.304800;
        } else if (unit == SpeedUnit.BFT) {
            // The force is truncated, so 4.7 becomes 4, and each force stores its lower boundary
            // from getValue, e.g. 5 stores 9.0 m/s, which reads back as force 5.
            int val = (int) value;

            if (val == 0) {
                this.value = 0.0;
            } else if (val == 1) {
                this.value = 1.0;
            } else if (val == 2) {
                this.value = 3.0;
            } else if (val == 3) {
                this.value = 5.0;
            } else if (val == 4) {
                this.value = 7.0;
            } else if (val == 5) {
                this.value = 9.0;
            } else if (val == 6) {
                this.value = 11.0;
            } else if (val == 7) {
                this.value = 15.0;
            } else if (val == 8) {
                this.value = 19.0;
            } else if (val == 9) {
                this.value = 22.0;
            } else if (val == 10) {
                this.value = 26.0;
            } else if (val == 11) {
                this.value = 30.0;
            } else if (val == 12) {
                this.value = 33.0;
            } else {
                // Forces outside 0 to 12 reset the speed to 0.0, unlike an unknown unit, which
                // leaves the stored value untouched.
                ALog.warn(TAG, "Speed.setValue: BFT unit exceeded: %d", val);
                this.value = 0.0;
            }
        } else if (unit == SpeedUnit.KT) {
            this.value = value * 0.514444444;
        } else if (unit == SpeedUnit.FPM) {
            this.value = value * 0.00508;
        } else {
            ALog.warn(TAG, "Speed.setValue: Unknown unit: %s", unit);
        }
    }
}
