package si.telvanor.a.a.units;

/**
 * Superclass for the Quantities.
 *
 * @param <E> Quantity enum.
 */
public abstract class Quantity<E extends Enum<E>> {

    protected double value;

    /**
     * Constructor.
     *
     * @param value Value amount.
     * @param unit  Value units.
     */
    public Quantity(double value, E unit) {
        // This calls the subclass setValue before the subclass constructor body runs. With an
        // unmatched unit, value keeps its 0.0 default.
        setValue(value, unit);
    }

    /**
     * Set value in provided units.
     *
     * @param value Value amount.
     * @param unit  Value units.
     */
    public abstract void setValue(double value, E unit);
}
