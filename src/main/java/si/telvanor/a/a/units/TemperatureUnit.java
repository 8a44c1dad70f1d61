/*
 * Units Temperature converts between; Temperature stores every value in KELVIN.
 */
package si.telvanor.a.a.units;

/**
 * Temperature quantity.
 */
public enum TemperatureUnit {
    CELSIUS,
    KELVIN,
    FAHRENHEIT,
    RANKINE,
    REAUMURE
}
