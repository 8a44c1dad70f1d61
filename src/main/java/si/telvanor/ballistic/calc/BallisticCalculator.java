package si.telvanor.ballistic.calc;

import si.telvanor.a.a.units.PressureUnit;
import si.telvanor.ballistic.sqllite.Ammo;
import si.telvanor.ballistic.sqllite.Atmosphere;
import si.telvanor.ballistic.sqllite.Weapon;

/**
 * Point-mass trajectory of the current load, weapon and atmosphere. The bullet leaves the bore at
 * the ammo's muzzle velocity, tilted so that its path crosses the line of sight at the weapon's
 * zero range, and is integrated in small steps under gravity and the drag retardation of its drag
 * model and ballistic coefficient, in the wind of the atmosphere. Spin drift, Coriolis and Eotvos
 * are added when asked for.
 * <p>
 * The inputs are read again on every calculation, so changes to the ammo, weapon or atmosphere
 * objects show in the next result. Ranges are slant ranges along the line of sight, in yards.
 */
public class BallisticCalculator {

    /** Gravity, ft/s^2. */
    private static final double GRAVITY = 32.174;
    /** Rotation rate of the Earth, rad/s. */
    private static final double EARTH_RATE = 7.292115e-5;
    /** Integration step along the path, ft. */
    private static final double STEP = 2.0;
    /** The table always reaches the lite range cap of 732 m. */
    private static final int MIN_TABLE_YARDS = 801;
    private static final double FEET_PER_YARD = 3.0;
    private static final double FPS_PER_MPH = 5280.0 / 3600.0;

    private Ammo ammo;
    private Weapon weapon;
    private Atmosphere atmosphere;

    /** Bore angle above the line of sight, radians. */
    private double zeroAngle;

    // The options of the last calculate call, used by the trajectory calculator too.
    private int slope;
    private boolean atmCorrection;
    private boolean spinDriftCorrection;
    private boolean coriolisCorrection;
    private int azimuth;
    private int latitude;

    private volatile SolutionTable solutionTable = new SolutionTable(new SolutionRow[0]);
    private final TrajectoryCalculator trajectoryCalculator = new TrajectoryCalculator(this);

    public BallisticCalculator(Ammo ammo, Weapon weapon, Atmosphere atmosphere) {
        this.ammo = ammo;
        this.weapon = weapon;
        this.atmosphere = atmosphere;
    }

    public void setAmmo(Ammo ammo) {
        this.ammo = ammo;
    }

    public void setWeapon(Weapon weapon) {
        this.weapon = weapon;
    }

    public void setAtmosphere(Atmosphere atmosphere) {
        this.atmosphere = atmosphere;
    }

    /** Finds the bore angle for the current inputs. */
    public void initialize() {
        prepare();
    }

    /** Finds the bore angle again after the inputs have changed. */
    public void refresh() {
        prepare();
    }

    /** Finds the bore angle that puts the path on the line of sight at the zero range. */
    public void prepare() {
        zeroAngle = findZeroAngle(effectiveBc(atmCorrection));
    }

    /**
     * Computes the rows of the solution table, one per yard up to the given range (and at least up
     * to 801 yd).
     *
     * @param slopeDeg    angle of the line of sight, degrees, positive uphill
     * @param rangeYards  range to the target, yards
     * @param atmCorr     correct the ballistic coefficient for the actual air
     * @param spinCorr    add spin drift
     * @param corCorr     add the Coriolis and Eotvos deflections
     * @param azimuthDeg  direction of fire, degrees clockwise from north
     * @param latitudeDeg latitude of the shooter, degrees, positive north
     */
    public void calculate(int slopeDeg, int rangeYards, boolean atmCorr, boolean spinCorr, boolean corCorr,
                          int azimuthDeg, int latitudeDeg) {
        synchronized (this) {
            slope = slopeDeg;
            atmCorrection = atmCorr;
            spinDriftCorrection = spinCorr;
            coriolisCorrection = corCorr;
            azimuth = azimuthDeg;
            latitude = latitudeDeg;
        }
        Flight flight = newFlight();
        SolutionRow[] rows = new SolutionRow[Math.max(rangeYards, MIN_TABLE_YARDS) + 1];
        for (int yards = 0; yards < rows.length; yards++) {
            rows[yards] = flight.rowAt(yards);
            if (rows[yards] == null)
                break;
        }
        solutionTable = new SolutionTable(rows);
    }

    public SolutionTable getSolutionTable() {
        return solutionTable;
    }

    public SolutionTable getSolution() {
        return solutionTable;
    }

    public TrajectoryCalculator getTrajectoryCalculator() {
        return trajectoryCalculator;
    }

    /** One row at the given range, with the options of the last calculate call. */
    SolutionRow solve(int yards) {
        if (yards < 0)
            return null;
        return newFlight().rowAt(yards);
    }

    private synchronized Flight newFlight() {
        double bc = effectiveBc(atmCorrection);
        zeroAngle = findZeroAngle(bc);
        Flight flight = new Flight(bc, zeroAngle, Math.toRadians(slope), windSpeed(), Math.toRadians(atmosphere.getWindDir()));
        if (coriolisCorrection)
            flight.setEarthRotation(Math.toRadians(latitude), Math.toRadians(azimuth));
        if (spinDriftCorrection)
            flight.setSpinDrift(spinDriftFactor());
        return flight;
    }

    private double effectiveBc(boolean atmCorr) {
        double bc = ammo.getBallisticCoefficient();
        return atmCorr ? atmosphere.bcAtmCorrection(bc, ammo.isAtmosphereStandardMetro()) : bc;
    }

    private double windSpeed() {
        return atmosphere.getWindSpeed(false) * FPS_PER_MPH;
    }

    /**
     * Bore angle for which the path, fired along a level line of sight in still air, crosses that
     * line at the zero range. Stays 0 when the zero range is not reached.
     */
    private double findZeroAngle(double bc) {
        double sightHeight = weapon.getSightHeight(false) / 12.0;
        double zeroRange = weapon.getZeroRange(false) * FEET_PER_YARD;
        double angle = 0.0;
        if (zeroRange <= 0)
            return angle;
        for (int i = 0; i < 20; i++) {
            double[] s = new Flight(bc, angle, 0.0, 0.0, 0.0).stateAt(zeroRange);
            if (s == null)
                return 0.0;
            double error = sightHeight - s[Flight.Y];
            angle += Math.atan(error / zeroRange);
            if (Math.abs(error) < 1e-6)
                break;
        }
        return angle;
    }

    /**
     * Spin drift in inches per (Sg + 1.2) * t^1.83, with the gyroscopic stability Sg from the
     * Miller twist rule corrected for velocity and air. Positive to the left (a left twist); 0
     * when twist, diameter, length or weight is missing.
     */
    private double spinDriftFactor() {
        double twist = weapon.getBarrelTwist(false);
        double diameter = ammo.getDiameter(false);
        double length = ammo.getLength(false);
        double weight = ammo.getWeight();
        if (twist <= 0 || diameter <= 0 || length <= 0 || weight <= 0)
            return 0.0;
        double twistCalibers = twist / diameter;
        double lengthCalibers = length / diameter;
        double sg = 30.0 * weight / (twistCalibers * twistCalibers * Math.pow(diameter, 3) * lengthCalibers
                * (1 + lengthCalibers * lengthCalibers));
        sg *= Math.cbrt(ammo.getVelocity(false) / 2800.0);
        double pressure = atmosphere.getPressure(PressureUnit.inHg);
        if (pressure > 0)
            sg *= (atmosphere.getTemperature(false) + 460.0) / (59.0 + 460.0) * 29.92 / pressure;
        double factor = 1.25 * (sg + 1.2);
        return weapon.isTwistLeft() ? factor : -factor;
    }

    /**
     * One integration of the path. Coordinates are in feet in the frame of the line of sight: x
     * along it, y up across it, z to the right; the bore starts at the origin, the sight at
     * (0, sightHeight). Coriolis and Eotvos are carried as separate small deflections.
     */
    private final class Flight {
        static final int X = 0, Y = 1, Z = 2, VX = 3, VY = 4, VZ = 5, CY = 6, CZ = 7, CVY = 8, CVZ = 9, T = 10;
        private static final int SIZE = 11;

        private final String dragFunction = ammo.getDragFunction();
        private final double bc;
        private final double boreAngle;
        private final double gravityX;
        private final double gravityY;
        private final double windX;
        private final double windZ;
        private final double sightHeight = weapon.getSightHeight(false) / 12.0;
        private double earthX;
        private double earthY;
        private double earthZ;
        private double spinDrift;

        private double[] previous;
        private double[] current;
        private boolean reachable = true;

        Flight(double bc, double boreAngle, double slope, double windSpeed, double windDirection) {
            this.bc = bc;
            this.boreAngle = boreAngle;
            gravityX = -GRAVITY * Math.sin(slope);
            gravityY = -GRAVITY * Math.cos(slope);
            // The wind direction is where it blows from, clockwise from the line of fire.
            windX = -windSpeed * Math.cos(windDirection);
            windZ = -windSpeed * Math.sin(windDirection);
            double v0 = ammo.getVelocity(false);
            current = new double[SIZE];
            current[VX] = v0 * Math.cos(boreAngle);
            current[VY] = v0 * Math.sin(boreAngle);
            previous = current.clone();
        }

        /** Earth's rotation vector in the frame of fire: along x, up and to the right. */
        void setEarthRotation(double latitude, double azimuth) {
            earthX = EARTH_RATE * Math.cos(latitude) * Math.cos(azimuth);
            earthY = EARTH_RATE * Math.sin(latitude);
            earthZ = -EARTH_RATE * Math.cos(latitude) * Math.sin(azimuth);
        }

        void setSpinDrift(double factor) {
            spinDrift = factor;
        }

        /** Derivatives of the state; null when the drag model has no value for the speed. */
        private double[] derivatives(double[] s) {
            double vx = s[VX] - windX;
            double vy = s[VY];
            double vz = s[VZ] - windZ;
            double speed = Math.sqrt(vx * vx + vy * vy + vz * vz);
            double retardation = Ammo.computeRetardation(dragFunction, bc, speed);
            if (!(retardation > 0) || Double.isInfinite(retardation))
                return null;
            double[] d = new double[SIZE];
            d[X] = s[VX];
            d[Y] = s[VY];
            d[Z] = s[VZ];
            d[VX] = -retardation * vx / speed + gravityX;
            d[VY] = -retardation * vy / speed + gravityY;
            d[VZ] = -retardation * vz / speed;
            // a = -2 * omega x v
            d[CY] = s[CVY];
            d[CZ] = s[CVZ];
            d[CVY] = -2 * (earthZ * s[VX] - earthX * s[VZ]);
            d[CVZ] = -2 * (earthX * s[VY] - earthY * s[VX]);
            d[T] = 1.0;
            return d;
        }

        /** One Heun step of about STEP feet; false once the bullet is out of reach. */
        private boolean step() {
            double[] s = current;
            double dt = STEP / Math.hypot(s[VX], s[VY]);
            double[] k1 = derivatives(s);
            if (k1 == null)
                return false;
            double[] p = new double[SIZE];
            for (int i = 0; i < SIZE; i++)
                p[i] = s[i] + dt * k1[i];
            double[] k2 = derivatives(p);
            if (k2 == null)
                return false;
            double[] n = new double[SIZE];
            for (int i = 0; i < SIZE; i++)
                n[i] = s[i] + dt * 0.5 * (k1[i] + k2[i]);
            // Past a fall three times steeper than its travel the bullet is spent.
            if (n[VX] <= 0 || Math.abs(n[VY]) > 3 * n[VX])
                return false;
            previous = s;
            current = n;
            return true;
        }

        /** State where the path passes x (feet), or null when the bullet does not get there. */
        double[] stateAt(double x) {
            while (reachable && current[X] < x)
                reachable = step();
            if (!reachable || x < previous[X])
                return null;
            double span = current[X] - previous[X];
            double f = (span > 0) ? (x - previous[X]) / span : 1.0;
            double[] s = new double[SIZE];
            for (int i = 0; i < SIZE; i++)
                s[i] = previous[i] + f * (current[i] - previous[i]);
            return s;
        }

        /** The row at the given yard; ranges must be asked in rising order. */
        SolutionRow rowAt(int yards) {
            double x = yards * FEET_PER_YARD;
            double[] s = stateAt(x);
            if (s == null)
                return null;
            double bore = x * Math.tan(boreAngle);
            double spin = spinDrift * Math.pow(s[T], 1.83);
            double coriolis = s[CZ] * 12.0;
            double windage = -s[Z] * 12.0 + spin - coriolis;
            return new SolutionRow(yards, s[T], Math.sqrt(s[VX] * s[VX] + s[VY] * s[VY] + s[VZ] * s[VZ]),
                    s[VX], s[VY], (s[Y] - bore) * 12.0, (sightHeight - bore) * 12.0, windage, spin,
                    coriolis, s[CY] * 12.0);
        }
    }
}
