/*
 * Unit for distance values: meters or yards.
 */
package si.telvanor.lrf.model.type;

public enum DistanceUnit
{
    METERS,
    YARDS
}
