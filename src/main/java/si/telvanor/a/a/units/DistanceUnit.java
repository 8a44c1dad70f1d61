/*
 * Units Distance converts between; Distance stores every value in METER.
 */
package si.telvanor.a.a.units;

/**
 * Distance quantity.
 */
public enum DistanceUnit {
    MILLIMETER,
    CENTIMETER,
    METER,
    KILOMETER,

    FEET,
    INCH,
    YARD,
    MILE
}
