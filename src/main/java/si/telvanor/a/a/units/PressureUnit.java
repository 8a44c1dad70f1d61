/*
 * Units Pressure converts between; Pressure stores every value in PA.
 */
package si.telvanor.a.a.units;

/**
 * Pressure quantity.
 */
public enum PressureUnit {
    ATM,
    hPA,
    mBAR,
    inHg,
    mmHg,

    PA,
    PSI
}
