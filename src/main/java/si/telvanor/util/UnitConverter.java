package si.telvanor.util;

/**
 * Stateless conversions. Float arguments widen to double before dividing.
 */
public class UnitConverter {

    /**
     * Convert yards to meters. 1 yard = 0.9144 metres
     * @param yards value in yards
     * @return value in metres
     */
    public static double yardsToMeters(double yards) {
        return yards * 0.9144d;
    }

    /**
     * Convert km/h to m/s. m/s = (km/h)/3.6
     * @param kmh km/h value
     * @return m/s value
     */
    public static double kmhToMs(float kmh) {
        return kmh / 3.6d;
    }

    /**
     * Convert mph to m/s. m/s = mph/2.236936
     * @param mph mph value
     * @return m/s value
     */
    public static double mphToMs(float mph) {
        return mph / 2.236936d;
    }

    /**
     * Convert mils to degrees.
     * @param mils mils value
     * @return angle in degrees
     */
    public static double milsToDegrees(double mils) {
        // Uses 6400 mils per full circle, so 1600 mils gives 90 degrees.
        return (360d * mils) / 6400d;
    }

}
