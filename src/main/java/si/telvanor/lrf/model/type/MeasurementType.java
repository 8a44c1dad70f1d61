/*
 * Measurement modes; Status stores one and prints it by constant name.
 */
package si.telvanor.lrf.model.type;

public enum MeasurementType
{
        DIST_AZI_ELE,
        DISTANCE,
        AZIMUTH,
        ELEVATION,
        SPEED,
        HEIGHT,
        SPEED_DIST,
        AZIMUTH_ELE,
        DIST_HORIZ,
        DELTA_DIST_AZI_ELE,
        OBJECT_SIZE,
        POS_DEVICE,
        POS_TARGET
}
