/*
 * Holds one reading as a packet of type MEASUREMENT, where each value is an optional Float that
 * stays null until its setter is called. Each value setter also clears the empty flag, so the
 * object records whether any value was ever assigned. Raw bytes are kept apart and do not count
 * toward that flag. toString renders only the values present, in a fixed order, as comma-separated
 * segments with one decimal place.
 */
package si.telvanor.lrf.model;

import java.util.Locale;

import si.telvanor.util.Strings;

public class Measurement extends Packet
{
    /**
     * Null means not set; toString leaves out any single value that is null.
     */
    private Float speed = null;
    private Float range = null;
    private Float height = null;
    private Float azimuth = null;
    private Float elevation = null;
    /**
     * The LRF position and altitude print together as one segment, with X going through the
     * latitude formatter and Y through the longitude formatter.
     */
    private Float lrfAltitude;
    private Float lrfPositionX;
    private Float lrfPositionY;
    /**
     * The target position, altitude and hdop print together as one segment, in the same way as the
     * LRF group.
     */
    private Float targetAltitude;
    private Float targetPositionX;
    private Float targetPositionY;
    private Float hdop;
    private Float objectLength;
    private Float objectHeight;
    private Float pointElevationDiff;
    private Float pointAzimuthDiff;
    private Float pointDistance;
    /**
     * True until any value setter runs. It turns false even when a setter is passed null, because
     * only the call is tracked, not the value.
     */
    private boolean empty = true;
    /**
     * Stored by reference as given, and setting it does not clear the empty flag.
     */
    private byte[] rawData;

    public void setSpeed(Float speed) {
        this.speed = speed;
        this.empty = false;
    }

    public Float getRange() {
        return range;
    }

    public void setRange(Float range) {
        this.range = range;
        this.empty = false;
    }

    public void setHeight(Float height) {
        this.height = height;
        this.empty = false;
    }

    public Float getAzimuth() {
        return azimuth;
    }

    public void setAzimuth(Float azimuth) {
        this.azimuth = azimuth;
        this.empty = false;
    }

    public Float getElevation() {
        return elevation;
    }

    public void setElevation(Float elevation) {
        this.elevation = elevation;
        this.empty = false;
    }

    public void setLrfAltitude(Float lrfAltitude) {
        this.lrfAltitude = lrfAltitude;
        this.empty = false;
    }

    public void setLrfPositionX(Float lrfPositionX) {
        this.lrfPositionX = lrfPositionX;
        this.empty = false;
    }

    public void setLrfPositionY(Float lrfPositionY) {
        this.lrfPositionY = lrfPositionY;
        this.empty = false;
    }

    public void setTargetAltitude(Float targetAltitude) {
        this.targetAltitude = targetAltitude;
        this.empty = false;
    }

    public void setTargetPositionX(Float targetPositionX) {
        this.targetPositionX = targetPositionX;
        this.empty = false;
    }

    public void setTargetPositionY(Float targetPositionY) {
        this.targetPositionY = targetPositionY;
        this.empty = false;
    }

    public void setPointDistance(Float pointDistance) {
        this.pointDistance = pointDistance;
        this.empty = false;
    }

    public void setPointAzimuthDiff(Float pointAzimuthDiff) {
        this.pointAzimuthDiff = pointAzimuthDiff;
        this.empty = false;
    }

    public void setPointElevationDiff(Float pointElevationDiff) {
        this.pointElevationDiff = pointElevationDiff;
        this.empty = false;
    }

    public void setObjectLength(Float objectLength) {
        this.objectLength = objectLength;
        this.empty = false;
    }

    public void setObjectHeight(Float objectHeight) {
        this.objectHeight = objectHeight;
        this.empty = false;
    }

    public void setRawData(byte[] rawData)
    {
        this.rawData = rawData;
    }

    public Measurement()
    {
        super(PacketType.MEASUREMENT);
    }

    @Override
    public String toString()
    {
        StringBuilder builder = new StringBuilder(50);
        // Each following segment ends with ", " so that the final two characters can be cut off at
        // the end.
        builder.append("LrfMeasurement: ");

        // Locale.US keeps the decimal separator a dot whatever the device locale is.
        if (this.speed != null)
            builder.append(String.format(Locale.US, "Speed: %.1fm/s, ", this.speed));
        if (this.range != null)
            builder.append(String.format(Locale.US, "Range: %.1fm, ", this.range));
        if (this.height != null)
            builder.append(String.format(Locale.US, "Height: %.1fm, ", this.height));
        // %c inserts the degree symbol from Strings; angles print as stored, with no unit
        // conversion here.
        if (this.azimuth != null)
            builder.append(String.format(Locale.US, "Azimuth: %.1f%c, ", this.azimuth, Strings.degreeSymbol));
        if (this.elevation != null)
            builder.append(String.format(Locale.US, "Elevation: %.1f%c, ", this.elevation, Strings.degreeSymbol));

        // The group prints when any one of its three values is present. Missing members are still
        // passed to the format, and a null altitude prints as "null" under %.1f.
        if (this.lrfPositionX != null ||
            this.lrfPositionY != null ||
            this.lrfAltitude != null)
        {
            builder.append(String.format(Locale.US,
                    "LRF Position: %s, %s, Altitude: %.1fm, ",
                    Strings.formatLatitude(this.lrfPositionX),
                    Strings.formatLongitude(this.lrfPositionY),
                    this.lrfAltitude));
        }

        // Same any-present rule as the LRF group, with HDOP printed after the target altitude.
        if (this.targetPositionX != null ||
            this.targetPositionY != null ||
            this.targetAltitude != null ||
            this.hdop != null)
        {
            builder.append(String.format(Locale.US,
                    "Target Position: %s, %s, Altitude: %.1fm, HDOP: %.1f, ",
                    Strings.formatLatitude(this.targetPositionX),
                    Strings.formatLongitude(this.targetPositionY),
                    this.targetAltitude,
                    this.hdop));
        }

        // Length and height print as one segment if either is set.
        if (this.objectLength != null ||
            this.objectHeight != null)
        {
            builder.append(String.format(Locale.US,
                    "Obj size: Length: %.1fm Height: %.1fm, ",
                    this.objectLength,
                    this.objectHeight));
        }

        // Distance and both angle differences print as one segment if any of them is set, each
        // angle followed by the degree symbol.
        if (this.pointDistance != null ||
            this.pointAzimuthDiff != null ||
            this.pointElevationDiff != null)
        {
            builder.append(String.format(Locale.US,
                    "Point diff: Distance: %.1fm, Azimuth: %.1f%c, Elevation: %.1f%c, ",
                    this.pointDistance,
                    this.pointAzimuthDiff,
                    Strings.degreeSymbol,
                    this.pointElevationDiff,
                    Strings.degreeSymbol));
        }

        // Drops the ", " after the last segment. With only range 812 set, the result is
        // "LrfMeasurement: Range: 812.0m". With nothing set, "LrfMeasurement: " (16 chars) loses
        // two characters and becomes "LrfMeasurement".
        return builder.substring(0, builder.length() - 2);
    }
}
