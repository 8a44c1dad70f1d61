package si.telvanor.ballistic.calc;

import java.util.Locale;

/**
 * One point of a trajectory. Values are kept in yards, ft/s, seconds and inches. The getters that
 * take an int return yards, ft/s and inches for 1, and meters, m/s and centimeters for 2.
 * <p>
 * Elevation is positive when the impact is above the line of sight. Windage, and the spin drift
 * part of it, are positive when the impact is left of it. Coriolis is the horizontal deflection,
 * positive to the right, and Eotvos the vertical one, positive up.
 */
public class SolutionRow {

    private static final int METRIC = 2;

    private final double range;
    private final double time;
    private final double velocity;
    private final double velocityX;
    private final double velocityY;
    private final double drop;
    private final double zeroOffset;
    private final double verticalCorrection;
    private final double windage;
    private final double spinDrift;
    private final double coriolis;
    private final double eotvos;

    SolutionRow(double range, double time, double velocity, double velocityX, double velocityY,
                double drop, double zeroOffset, double windage, double spinDrift, double coriolis,
                double eotvos) {
        this.range = range;
        this.time = time;
        this.velocity = velocity;
        this.velocityX = velocityX;
        this.velocityY = velocityY;
        this.drop = drop;
        this.zeroOffset = zeroOffset;
        this.verticalCorrection = eotvos;
        this.windage = windage;
        this.spinDrift = spinDrift;
        this.coriolis = coriolis;
        this.eotvos = eotvos;
    }

    private static double length(double inches, int units) {
        return (units == METRIC) ? inches * 2.54 : inches;
    }

    private static double speed(double fps, int units) {
        return (units == METRIC) ? fps * 0.3048 : fps;
    }

    /** Height of the bullet above the bore line, in inches. */
    public double getDrop() {
        return drop;
    }

    /** Height of the line of sight above the bore line, in inches. */
    public double getZeroOffset() {
        return zeroOffset;
    }

    /** Vertical deflection not caused by drop (the Eotvos effect), in inches. */
    public double getVerticalCorrection() {
        return verticalCorrection;
    }

    public double getElevation() {
        return drop - zeroOffset + verticalCorrection;
    }

    public double getElevation(int units) {
        return length(getElevation(), units);
    }

    public double getWindage() {
        return windage;
    }

    public double getWindage(int units) {
        return length(windage, units);
    }

    /** Range in yards. */
    public double getRange() {
        return range;
    }

    public double getRange(int units) {
        return (units == METRIC) ? range * 0.9144 : range;
    }

    public double getVelocity(int units) {
        return speed(velocity, units);
    }

    public double getVelocityFps() {
        return velocity;
    }

    /** Velocity along the line of sight. */
    public double getVelocityX(int units) {
        return speed(velocityX, units);
    }

    /** Velocity across the line of sight, positive up. */
    public double getVelocityY(int units) {
        return speed(velocityY, units);
    }

    /** Time of flight in seconds. */
    public double getTime() {
        return time;
    }

    public double getSpinDrift(int units) {
        return length(spinDrift, units);
    }

    public double getCoriolis(int units) {
        return length(coriolis, units);
    }

    public double getEotvos(int units) {
        return length(eotvos, units);
    }

    @Override
    public String toString() {
        return String.format(Locale.US,
                "SolutionRow[range %.0f yd, time %.3f s, velocity %.1f ft/s, elevation %.2f in, windage %.2f in, spin drift %.2f in, coriolis %.2f in, eotvos %.2f in]",
                range, time, velocity, getElevation(), windage, spinDrift, coriolis, eotvos);
    }
}
