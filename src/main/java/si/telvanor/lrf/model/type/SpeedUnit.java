/*
 * Speed unit setting, held in Status and printed by constant name.
 */
package si.telvanor.lrf.model.type;

public enum SpeedUnit
{
    KMH,
    MPH
}
