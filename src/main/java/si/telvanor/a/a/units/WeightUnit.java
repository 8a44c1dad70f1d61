package si.telvanor.a.a.units;

/**
 * Weight quantity.
 */
public enum WeightUnit {
    /**
     * Weight converts each of these to and from grams.
     */
    GRAM,
    GRAIN
}
