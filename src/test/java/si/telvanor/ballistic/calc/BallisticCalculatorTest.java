/*
 * Checks a ballistic solver's firing solutions under Robolectric. Helpers build one load, a rifle
 * with a chosen zero range and twist, and sea-level standard air with wind. Each test then
 * initializes a BallisticCalculator and calls calculate out to some range before reading rows of
 * getSolutionTable by yard. The call order is: set inputs, initialize, calculate, read; one test
 * goes through Core's shared calculator and its setters instead. Most other tests vary one input
 * or option flag and compare rows by sign and margin rather than exact values.
 */
package si.telvanor.ballistic.calc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import si.telvanor.a.a.units.PressureUnit;
import si.telvanor.ballistic.core.Core;
import si.telvanor.ballistic.sqllite.Ammo;
import si.telvanor.ballistic.sqllite.Atmosphere;
import si.telvanor.ballistic.sqllite.ScopeType;
import si.telvanor.ballistic.sqllite.Weapon;

/**
 * Robolectric supplies the Android framework that Core and the Intent test need; the plain
 * Application class stands in for the app's own.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BallisticCalculatorTest {

    /** The load DbHelper seeds: .308, 150 gr, 2810 ft/s, G1 0.435, right twist 1:10. */
    private static Ammo seedAmmo() {
        return new Ammo(".308 WINCHESTER", 150.0, 2810.0, 0.435, "G1", 0.308, 1.12, 59.0, true, false);
    }

    /**
     * Only the zero range and twist direction vary between tests; the 1.6 is the value that row
     * 0's elevation equals, negated, in pathCrossesTheLineOfSightAtTheZeroRange.
     */
    private static Weapon weapon(double zeroYards, boolean twistLeft) {
        return new Weapon("REMINGTON 700", zeroYards, 1.6, 0.0, 0.25, 0.25, "MOA", 10.0, twistLeft, 26.0,
                0.0, 0.0, 24.0, 1.0, false);
    }

    /** Standard air at sea level, with the given wind (mph, degrees it blows from). */
    private static Atmosphere air(double windMph, double windDir) {
        // Pressure is passed as inHg, so 29.92 with altitude 0 and 59 degrees is the standard
        // sea-level air; a wind direction of 90 gives the seed test about 22 in of windage at 500
        // yd.
        return new Atmosphere(0.0, 29.92, 59.0, 0.0, windMph, windDir, false, false, PressureUnit.inHg);
    }

    /**
     * The calculator is initialized right after construction because every test calculates next;
     * tests that change inputs afterwards rely on calculate reading them again, not on another
     * initialize.
     */
    private static BallisticCalculator calculator(Ammo ammo, Weapon weapon, Atmosphere atmosphere) {
        BallisticCalculator calc = new BallisticCalculator(ammo, weapon, atmosphere);
        calc.initialize();
        return calc;
    }

    /**
     * Recalculates out to 500 yd with the given slope, correction flags, azimuth and latitude,
     * then returns the 500 yd row; tests reuse one calculator across calls, so each comparison
     * rests on calculate replacing the previous values.
     */
    private static SolutionRow row(BallisticCalculator calc, int slope, boolean atm, boolean spin, boolean cor,
                                   int azimuth, int latitude) {
        calc.calculate(slope, 500, atm, spin, cor, azimuth, latitude);
        return calc.getSolutionTable().getRow(500);
    }

    /**
     * Tolerance is 5 % of the expected magnitude: expected -55 accepts anything from -57.75 to
     * -52.25, while an expected 0 would allow no difference at all.
     */
    private static void assertNear(double expected, double actual) {
        assertEquals(expected, actual, Math.abs(expected) * 0.05);
    }

    /** The firing solution as the calc screen gets it: Core's calculator, then the setters. */
    @Test
    public void seedLoadSolution() {
        // Core must be initialized with the Robolectric application before its shared calculator
        // is fetched.
        Core.getInstance().init(RuntimeEnvironment.getApplication());
        BallisticCalculator calc = Core.getInstance().getBallisticCalculator();
        calc.setAmmo(seedAmmo());
        calc.setWeapon(weapon(100, false));
        calc.setAtmosphere(air(10, 90));
        // initialize and refresh run after the setters and before calculate, which builds the
        // table to 1000 yd with every correction off.
        calc.initialize();
        calc.refresh();
        calc.calculate(0, 1000, false, false, false, 0, 45);

        SolutionTable table = calc.getSolutionTable();
        // With a 100 yd zero the path is above the line of sight just before the zero and below it
        // just after, so the sign flips between rows 99 and 101.
        assertTrue(table.getRow(99).getElevation() > 0);
        assertTrue(table.getRow(101).getElevation() < 0);
        SolutionRow r500 = table.getRow(500);
        assertNear(-55, r500.getElevation());
        // Converts inches at 500 yd to MOA at 1.047 in per 100 yd: 55 / (1.047 × 5) ≈ 10.5 MOA.
        assertNear(10.5, -r500.getElevation() / (1.047 * 5));
        assertNear(1860, r500.getVelocityFps());
        assertNear(22, r500.getWindage());
        SolutionRow r1000 = table.getRow(1000);
        assertNear(-380, r1000.getElevation());
        // At 1000 yd: 380 / (1.047 × 10) ≈ 36.3 MOA.
        assertNear(36, -r1000.getElevation() / (1.047 * 10));
        // The table ends at the range passed to calculate, so row 1001 is null.
        assertNull(table.getRow(1001));

        // The solution table solves single ranges with the same inputs and options.
        TrajectoryCalculator trajectory = calc.getTrajectoryCalculator();
        assertEquals(r500.getElevation(), trajectory.solve(500).getElevation(), 0.01);
        assertEquals(r500.getWindage(), trajectory.solve(500).getWindage(), 0.01);
        // A single solve far beyond any reachable distance gives null instead of a row.
        assertNull(trajectory.solve(40000));
    }

    @Test
    public void pathCrossesTheLineOfSightAtTheZeroRange() {
        BallisticCalculator calc = calculator(seedAmmo(), weapon(200, false), air(0, 0));
        calc.calculate(0, 300, false, false, false, 0, 0);
        SolutionTable table = calc.getSolutionTable();
        // At the muzzle there is no drop yet, so elevation is exactly minus the 1.6 given to the
        // weapon helper.
        assertEquals(-1.6, table.getRow(0).getElevation(), 1e-9);
        assertEquals(0.0, table.getRow(200).getElevation(), 0.02);
        // Between the muzzle and the 200 yd zero the bullet rises above the line of sight, by more
        // than 1 in at 100 yd.
        assertTrue(table.getRow(100).getElevation() > 1.0);
        assertTrue(table.getRow(300).getElevation() < -5.0);
        // Elevation is the drop below the bore line less the sight's height above it.
        SolutionRow r = table.getRow(300);
        // With every option off this identity holds to 1e-9, so any change to how elevation is
        // assembled from these parts makes it fail.
        assertEquals(r.getDrop() - r.getZeroOffset() + r.getVerticalCorrection(), r.getElevation(), 1e-9);
    }

    @Test
    public void calculateReadsTheInputsAgain() {
        Ammo ammo = seedAmmo();
        Atmosphere atmosphere = air(0, 0);
        BallisticCalculator calc = calculator(ammo, weapon(100, false), atmosphere);
        SolutionRow before = row(calc, 0, false, false, false, 0, 0);
        // The same Ammo and Atmosphere objects handed to the constructor are changed in place,
        // with no setter or initialize call, so the second calculate must read them again.
        ammo.setVelocity(3000, false);
        atmosphere.setWindSpeed(10, false);
        // Wind from 270 instead of 90 flips the drift to the other side, so windage turns
        // negative, past -10.
        atmosphere.setWindDir(270);
        SolutionRow after = row(calc, 0, false, false, false, 0, 0);
        assertTrue(after.getElevation() > before.getElevation() + 5);
        assertTrue(after.getWindage() < -10);
    }

    @Test
    public void unitSelectors() {
        SolutionRow r = row(calculator(seedAmmo(), weapon(100, false), air(10, 90)), 0, false, false, false, 0, 0);
        // Selector 1 returns the imperial value unchanged and 2 the metric one: 500 yd × 0.9144 =
        // 457.2 m, ft/s × 0.3048 for m/s and inches × 2.54 for cm.
        assertEquals(500.0, r.getRange(), 0);
        assertEquals(500.0, r.getRange(1), 0);
        assertEquals(457.2, r.getRange(2), 1e-9);
        assertEquals(r.getVelocityFps(), r.getVelocity(1), 0);
        assertEquals(r.getVelocityFps() * 0.3048, r.getVelocity(2), 1e-9);
        assertEquals(r.getVelocityX(1) * 0.3048, r.getVelocityX(2), 1e-9);
        assertEquals(r.getElevation(), r.getElevation(1), 0);
        assertEquals(r.getElevation() * 2.54, r.getElevation(2), 1e-9);
        assertEquals(r.getWindage() * 2.54, r.getWindage(2), 1e-9);
    }

    /** Thinner air carries the bullet higher; a Metro BC means less drag than an ICAO one. */
    @Test
    public void atmosphericCorrectionFollowsTheAir() {
        Ammo ammo = seedAmmo();
        Atmosphere thin = new Atmosphere(5000, 24.9, 41, 0, 0, 0, false, false, PressureUnit.inHg);
        BallisticCalculator calc = calculator(ammo, weapon(100, false), thin);
        double plain = row(calc, 0, false, false, false, 0, 0).getElevation();
        // With atmospheric correction on, the thin air lowers drag, so the 500 yd impact sits more
        // than 2 in above the uncorrected one.
        double corrected = row(calc, 0, true, false, false, 0, 0).getElevation();
        assertTrue(corrected > plain + 2);

        // In standard air an ICAO-referenced BC needs no correction, which is why icao must match
        // plain within 0.01 while the Metro value still differs.
        calc.setAtmosphere(air(0, 0));
        double metro = row(calc, 0, true, false, false, 0, 0).getElevation();
        // The Ammo is changed in place, so the next calculate picks up the ICAO reference without
        // any call on the calculator.
        ammo.setAtmStdMetro(false);
        double icao = row(calc, 0, true, false, false, 0, 0).getElevation();
        assertEquals(plain, icao, 0.01);
        assertTrue(metro < icao);
    }

    /** A right twist drifts the bullet right (negative windage), a left twist left. */
    @Test
    public void spinDriftFollowsTheTwist() {
        BallisticCalculator right = calculator(seedAmmo(), weapon(100, false), air(0, 0));
        // With spin off and no wind, windage is exactly zero.
        assertEquals(0.0, row(right, 0, false, false, false, 0, 0).getWindage(), 1e-9);
        SolutionRow r = row(right, 0, false, true, false, 0, 0);
        assertTrue(r.getSpinDrift(1) < -1);
        // Spin drift is the only lateral term here, so windage equals it exactly.
        assertEquals(r.getSpinDrift(1), r.getWindage(), 1e-9);
        BallisticCalculator left = calculator(seedAmmo(), weapon(100, true), air(0, 0));
        // A left twist mirrors the right twist's drift exactly.
        assertEquals(-r.getWindage(), row(left, 0, false, true, false, 0, 0).getWindage(), 1e-9);
    }

    /** Northern latitudes deflect right; fire to the east lands high, to the west low. */
    @Test
    public void coriolisAndEotvosFollowLatitudeAndAzimuth() {
        BallisticCalculator calc = calculator(seedAmmo(), weapon(100, false), air(0, 0));
        double level = row(calc, 0, false, false, false, 90, 45).getElevation();
        SolutionRow east = row(calc, 0, false, false, true, 90, 45);
        assertTrue(east.getCoriolis(1) > 0.3);
        // Coriolis deflection to the right appears as negative windage, the same sign convention
        // as spin drift.
        assertEquals(-east.getCoriolis(1), east.getWindage(), 1e-9);
        assertTrue(east.getEotvos(1) > 0.3);
        // The vertical Eötvös term is added straight onto the uncorrected elevation.
        assertEquals(level + east.getEotvos(1), east.getElevation(), 1e-9);
        // Firing west, azimuth 270, reverses the vertical term.
        assertTrue(row(calc, 0, false, false, true, 270, 45).getEotvos(1) < -0.3);
        // A southern latitude of -45 reverses the horizontal deflection.
        assertTrue(row(calc, 0, false, false, true, 90, -45).getCoriolis(1) < -0.3);
    }

    /** Up or down a slope, gravity pulls less across the line of sight. */
    @Test
    public void slopeLessensTheDrop() {
        BallisticCalculator calc = calculator(seedAmmo(), weapon(100, false), air(0, 0));
        double level = row(calc, 0, false, false, false, 0, 0).getElevation();
        assertTrue(row(calc, 30, false, false, false, 0, 0).getElevation() > level + 5);
        // Slopes of +30 and -30 degrees both raise the impact by over 5 in, so only the slope's
        // size matters here, not its sign.
        assertTrue(row(calc, -30, false, false, false, 0, 0).getElevation() > level + 5);
    }

    @Test
    public void scopeTypeTravelsWithTheIntent() {
        Intent intent = new Intent();
        // An Intent with nothing attached yields MOA as the default.
        assertEquals(ScopeType.MOA, ScopeType.detachFrom(intent));
        ScopeType.MRAD.attachTo(intent);
        assertEquals(ScopeType.MRAD, ScopeType.detachFrom(intent));
        // A second read still gives MRAD, so detachFrom leaves the extra in the Intent.
        assertEquals(ScopeType.MRAD, ScopeType.detachFrom(intent));
    }
}
