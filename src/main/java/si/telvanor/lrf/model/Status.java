/*
 * Holds the device settings carried by a STATUS packet: battery state, units, communication mode,
 * reticle, measurement and repeat modes, timing values, gating, target selection and auto
 * power-off. There is no empty flag; setters simply replace values. The full constructor fills the
 * eight values it is given and leaves battery low false and speed unit, comm mode, reticle and
 * auto power-off null. toString lists the values that are set as comma-separated segments, and
 * always includes the battery state.
 */
package si.telvanor.lrf.model;

import java.util.Locale;

import si.telvanor.lrf.model.type.AngleUnit;
import si.telvanor.lrf.model.type.CommMode;
import si.telvanor.lrf.model.type.DistanceUnit;
import si.telvanor.lrf.model.type.MeasurementType;
import si.telvanor.lrf.model.type.RepeatMode;
import si.telvanor.lrf.model.type.Reticle;
import si.telvanor.lrf.model.type.SpeedUnit;
import si.telvanor.lrf.model.type.TargetSelection;

public class Status extends Packet
{
    /**
     * Primitive, so it defaults to false and toString always prints it, as OK or LOW.
     */
    private boolean batteryLow;
    private DistanceUnit distanceUnit;
    private AngleUnit azimuthUnit;
    private SpeedUnit speedUnit;
    private CommMode commMode;
    private Reticle reticle;
    private MeasurementType measurementType;
    private RepeatMode repeatMode;

    /**
     * Nullable; toString prints these with one decimal place and no unit.
     */
    private Float activeTime;
    private Float idleTime;

    /**
     * Nullable; toString prints it with an "m" suffix.
     */
    private Short gating;
    private TargetSelection targetSelection;
    /**
     * Nullable; toString prints it with an "s" suffix.
     */
    private Short autoPowerOff;

    public Short getGating()
    {
        return this.gating;
    }

    public void setGating(Short gating)
    {
        this.gating = gating;
    }

    public boolean getBatteryLow() {
        return batteryLow;
    }

    public void setBatteryLow(boolean batteryLow) {
        this.batteryLow = batteryLow;
    }

    public DistanceUnit getDistanceUnit() {
        return distanceUnit;
    }

    public void setDistanceUnit(DistanceUnit distanceUnit) {
        this.distanceUnit = distanceUnit;
    }

    public AngleUnit getAzimuthUnit() {
        return azimuthUnit;
    }

    public void setAzimuthUnit(AngleUnit azimuthUnit) {
        this.azimuthUnit = azimuthUnit;
    }

    public void setSpeedUnit(SpeedUnit speedUnit) {
        this.speedUnit = speedUnit;
    }

    public TargetSelection getTargetSelection() {
        return targetSelection;
    }

    public void setTargetSelection(TargetSelection targetSelection) {
        this.targetSelection = targetSelection;
    }

    public void setCommMode(CommMode commMode) {
        this.commMode = commMode;
    }

    public void setReticle(Reticle reticle) {
        this.reticle = reticle;
    }

    public void setMeasurementType(MeasurementType measurementType) {
        this.measurementType = measurementType;
    }

    public MeasurementType getMeasurementType() {
        return measurementType;
    }

    public RepeatMode getRepeatMode() {
        return repeatMode;
    }

    public void setRepeatMode(RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
    }

    public Float getActiveTime() {
        return activeTime;
    }

    public void setActiveTime(Float activeTime) {
        this.activeTime = activeTime;
    }

    public Float getIdleTime() {
        return idleTime;
    }

    public void setIdleTime(Float idleTime) {
        this.idleTime = idleTime;
    }

    public void setAutoPowerOff(Short autoPowerOff) {
        this.autoPowerOff = autoPowerOff;
    }

    public Status()
    {
        super(PacketType.STATUS);
    }

    /**
     * The primitive arguments are autoboxed, so gating, active time and idle time are never null
     * after this constructor. The enum arguments may still be null, and toString then skips them.
     */
    public Status(
            MeasurementType measurementType,
            DistanceUnit distanceUnit,
            AngleUnit azimuthUnit,
            short gating,
            TargetSelection targetSelection,
            RepeatMode repeatMode,
            float activeTime,
            float idleTime)
    {
        super(PacketType.STATUS);
        this.measurementType = measurementType;
        this.distanceUnit = distanceUnit;
        this.azimuthUnit = azimuthUnit;
        this.gating = gating;
        this.targetSelection = targetSelection;
        this.repeatMode = repeatMode;
        this.activeTime = activeTime;
        this.idleTime = idleTime;
    }

    @Override
    public String toString()
    {
        StringBuilder builder = new StringBuilder(50);
        builder.append("LrfStatus: ");
        // %d accepts the Short directly, so a gating of 150 prints "Gating: 150m, ".
        if (this.gating != null)
            builder.append(String.format(Locale.US, "Gating: %dm, ", this.gating));
        // Always appended, so the builder always holds at least one segment before the trim below.
        builder.append(String.format("Bat: %s, ", batteryLow ? "LOW" : "OK"));
        // Enums print by constant name, for example "Dist: METERS, ".
        if (this.distanceUnit != null)
            builder.append(String.format("Dist: %s, ", this.distanceUnit));
        if (this.azimuthUnit != null)
            builder.append(String.format("Azimuth: %s, ", this.azimuthUnit));
        if (this.speedUnit != null)
            builder.append(String.format("Speed: %s, ", this.speedUnit));
        if (this.targetSelection != null)
            builder.append(String.format("TgtSel: %s, ", this.targetSelection));
        if (this.commMode != null)
            builder.append(String.format("CommMode: %s, ", this.commMode));
        if (this.reticle != null)
            builder.append(String.format("Reticle: %s, ", this.reticle));
        if (this.measurementType != null)
            builder.append(String.format("MsrmtType: %s, ", this.measurementType));
        if (this.repeatMode != null)
            builder.append(String.format("Repeat: %s, ", this.repeatMode));
        if (this.activeTime != null)
            builder.append(String.format(Locale.US, "ActTime: %.1f, ", this.activeTime));
        if (this.idleTime != null)
            builder.append(String.format(Locale.US, "IdleTime: %.1f, ", this.idleTime));
        if (this.autoPowerOff != null)
            builder.append(String.format(Locale.US, "AutoPowerOff: %ds, ", this.autoPowerOff));

        // Removes the ", " after the last segment, so a default Status prints "LrfStatus: Bat:
        // OK".
        return builder.substring(0, builder.length() - 2);
    }
}
