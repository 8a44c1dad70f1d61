/*
 * Unit for angle values: mils or degrees.
 */
package si.telvanor.lrf.model.type;

public enum AngleUnit
{
    MILS,
    DEGREES
}
