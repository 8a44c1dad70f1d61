/*
 * Units Speed accepts; BFT is a 0 to 12 step scale.
 */
package si.telvanor.a.a.units;

/**
 * Speed quantity.
 */
public enum SpeedUnit {
    FPS,
    MS,
    KMH,
    MPH,
    BFT,
    KT,
    FPM
}
