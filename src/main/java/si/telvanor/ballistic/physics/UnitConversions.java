package si.telvanor.ballistic.physics;

import si.telvanor.ballistic.sqllite.ReticleType;
import si.telvanor.ballistic.sqllite.ScopeType;

public class UnitConversions {

	public static double toRadians(double degree) {
		return Math.PI * degree / 180.0;
	}

	public static double minutesToRadians(double minutes) {
		return (minutes / 60.0) * Math.PI / 180.0;
	}

	public static double toDegrees(double rad) {
		return 180.0 * rad / Math.PI;
	}

	/**
	 * Any reticle other than MIL_DOT_USMC uses the 3.375 divisor. With MIL_DOT_USMC, 6.876 gives
	 * 2.0.
	 */
	public static double toMils(double inches, ReticleType reticleType) {
		if (reticleType == ReticleType.MIL_DOT_USMC) {
			return inches / 3.438;
		}
		return inches / 3.375;
	}

	/**
	 * Worked example: deltaY 2.094 at range 100 gives 100 * 2.094 / 104.7 = 2.0.
	 */
	public static double computeMilsStandard(double deltaY, double range) {
		return 100 * (deltaY / (1.047 * range));
	}

	private static double computeMilsPrecise(double deltaY, double range) {
		return 100 * (deltaY / (range * (1.0 * (36.0 / 36.0))));
	}

	public static double computeClicks(double click_in, double range) {
		return 100 * (click_in / range);
	}

	/**
	 * Convert exact angle to scope adjustment units
	 * @param deltaY Offset at the target
	 * @param range Distance to the target
	 * @param scopeAdjustment Adjustment units of the scope
	 * @param reticle Reticle type used for the mil conversion
	 **/
	public static double convertToScopeUnits(double deltaY, double range,
			ScopeType scopeAdjustment, ReticleType reticle) {
		double mils = 0;
		
		// IN_AT_100YD and SMOA never go through toMils. The reticle argument only matters for
		// non-MOA types in the last branch.
		if (scopeAdjustment == ScopeType.IN_AT_100YD)
			mils  =  (float) computeClicks(deltaY, range);
		else if(scopeAdjustment == ScopeType.SMOA)
			mils  =  computeMilsPrecise(deltaY, range);
		else  { // other adjustments are derived from MOA
			mils  =  computeMilsStandard(deltaY, range);
			
			if (scopeAdjustment != ScopeType.MOA) {
				// The reticle argument is ignored here. A computeMilsStandard result of 3.438
				// becomes 1 mil, then 10.
				if (scopeAdjustment == ScopeType.CM_AT_100M) {
					//convert to cm adjustments _at_ 100m
					mils =  toMils(mils, ReticleType.MIL_DOT_USMC) * 10; // 1 mil at 100 m = 10 cm
				} else {
					mils = toMils(mils, reticle);
				}
			}
					
		}
		return mils;
	}

}
