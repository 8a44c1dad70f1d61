package si.telvanor.a.a.units;

import si.telvanor.bt.log.ALog;

/**
 * Weight.
 */
public class Weight extends Quantity<WeightUnit> {

    /**
     * Weight is stored internally in grams.
     */
    private static final String TAG = Weight.class.getName();

    /**
     * Create Weight.
     *
     * @param value Weight amount.
     * @param unit  Weight units.
     */
    public Weight(double value, WeightUnit unit) {
        super(value, unit);
    }

    /**
     * Get weight value in provided units.
     *
     * @param unit Weight units.
     *
     * @return Weight amount.
     */
    public double getValue(WeightUnit unit) {

        // 1 g gives about 15.432 grains, which is the reciprocal of the setter factor. An
        // unmatched unit returns 0.0 without logging.
        if (unit == WeightUnit.GRAM) {
            return value;
        } else if (unit == WeightUnit.GRAIN) {
            return value * 15.43235835294;
        }

        return 0.0;
    }

    /**
     * Set weight value in provided units.
     *
     * @param value Weight amount.
     * @param unit  Weight units.
     */
    public void setValue(double value, WeightUnit unit) {

        // 1 grain stores 0.06479891 g. An unmatched unit is logged and leaves the value unchanged.
        if (unit == WeightUnit.GRAM) {
            this.value = value;
        } else if (unit == WeightUnit.GRAIN) {
            this.value = value * 0.06479891;
        } else {
            ALog.warn(TAG, "Weight.setValue: Unknown unit: %s", unit);
        }
    }
}
