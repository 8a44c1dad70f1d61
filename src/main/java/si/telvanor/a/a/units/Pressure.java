/*
 * Holds a pressure internally in pascals: setValue, which the Quantity constructor also runs,
 * converts the given amount into pascals, and getValue converts the stored pascals out to the
 * requested unit. hPA and mBAR share the factor 100, so they read back the same number.
 */
package si.telvanor.a.a.units;

import si.telvanor.bt.log.ALog;

/**
 * Pressure.
 */
public class Pressure extends Quantity<PressureUnit> {

    private static final String TAG = Pressure.class.getName();

    /**
     * Create Pressure.
     *
     * @param value Pressure amount.
     * @param unit  Pressure units.
     */
    public Pressure(double value, PressureUnit unit) {
        super(value, unit);
    }

    /**
     * Get pressure value in provided units.
     *
     * @param unit Pressure units.
     *
     * @return Pressure amount.
     */
    public double getValue(PressureUnit unit) {

        // Most branches divide by the pascals in one unit, e.g. 101325 stored Pa gives 1013.25
        // with hPA and 1.0 with ATM; PSI instead multiplies by 0.000145. An unmatched or null unit
        // logs and returns 0.0.
        if (unit == PressureUnit.PA) {
            return value;
        } else if (unit == PressureUnit.hPA) {
            return value / 100.0;
        } else if (unit == PressureUnit.mBAR) {
            return value / 100.0;
        } else if (unit == PressureUnit.inHg) {
            return value / 3386.38;
        } else if (unit == PressureUnit.mmHg) {
            return value / 133.322;
        } else if (unit == PressureUnit.ATM) {
            return value / 101325.0;
        } else if (unit == PressureUnit.PSI) {
            return value * 0.000145;
        }

        ALog.warn(TAG, "Pressure.getValue: Unknown unit: %s", unit);

        return 0.0;
    }

    /**
     * Set pressure value in provided units.
     *
     * @param value Pressure amount.
     * @param unit  Pressure units.
     */
    public void setValue(double value, PressureUnit unit) {

        // Multiplies by the pascals in one unit, e.g. 30 inHg stores 101591.4 Pa; an unmatched
        // unit only logs and keeps the old value.
        if (unit == PressureUnit.PA) {
            this.value = value;
        } else if (unit == PressureUnit.hPA) {
            this.value = value * 100.0;
        } else if (unit == PressureUnit.mBAR) {
            this.value = value * 100.0;
        } else if (unit == PressureUnit.inHg) {
            this.value = value * 3386.38;
        } else if (unit == PressureUnit.mmHg) {
            this.value = value * 133.322;
        } else if (unit == PressureUnit.ATM) {
            this.value = value * 101325.0;
        } else if (unit == PressureUnit.PSI) {
            this.value = value * 6894.75;
        } else {
            ALog.warn(TAG, "Pressure.setValue: Unknown unit: %s", unit);
        }
    }
}
