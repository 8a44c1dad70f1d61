package si.telvanor.a.a.units;

import si.telvanor.bt.log.ALog;

/**
 * Temperature.
 */
public class Temperature extends Quantity<TemperatureUnit> {

    /**
     * Temperature is stored internally in kelvin.
     */
    private static final String TAG = Temperature.class.getName();

    /**
     * Create Temperature.
     *
     * @param value Temperature amount.
     * @param unit  Temperature units.
     */
    public Temperature(double value, TemperatureUnit unit) {
        super(value, unit);
    }

    /**
     * Get temperature value in provided units.
     *
     * @param unit Temperature units.
     *
     * @return Temperature amount.
     */
    public double getValue(TemperatureUnit unit) {

        // 373.15 K gives 100 °C, 212 °F and 80 in REAUMURE. RANKINE has no offset. An unmatched
        // unit returns 0.0 without logging.
        if (unit == TemperatureUnit.KELVIN) {
            return value;
        } else if (unit == TemperatureUnit.CELSIUS) {
            return value - 273.15;
        } else if (unit == TemperatureUnit.FAHRENHEIT) {
            return (value - 273.15) * 1.8 + 32.0;
        } else if (unit == TemperatureUnit.RANKINE) {
            return value * 1.8;
        } else if (unit == TemperatureUnit.REAUMURE) {
            return 0.8 * (value - 273.15);
        }

        return 0.0;
    }

    /**
     * Set temperature value in provided units.
     *
     * @param value Temperature amount.
     * @param unit  Temperature units.
     */
    public void setValue(double value, TemperatureUnit unit) {

        // FAHRENHEIT and RANKINE use 0.55555 instead of 5/9, so 212 °F stores about 373.149 K.
        // REAUMURE 80 stores 373.15 K.
        if (unit == TemperatureUnit.KELVIN) {
            this.value = value;
        } else if (unit == TemperatureUnit.CELSIUS) {
            this.value = value + 273.15;
        } else if (unit == TemperatureUnit.FAHRENHEIT) {
            this.value = (value - 32.0) * 0.55555 + 273.15;
        } else if (unit == TemperatureUnit.RANKINE) {
            this.value = value * 0.55555;
        } else if (unit == TemperatureUnit.REAUMURE) {
            this.value = value * 1.25 + 273.15;
        } else {
            ALog.warn(TAG, "Temperature.setValue: Unknown unit: %s", unit);
        }
    }
}
