/*
 * A separate ORMLite table with Weapon's columns that keeps weapon snapshots for logs. The copy
 * constructor copies the listed fields. It does not copy the id, mMaxZoom or mCalibratedZoom,
 * which keep the values LogWeapon gets at construction.
 */
package si.telvanor.ballistic.sqllite;

import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class LogWeapon extends Weapon {
    
	public LogWeapon() {

    }
    
    public LogWeapon(Weapon mWeapon) {
    	mName = mWeapon.mName;
        mZeroRange = mWeapon.mZeroRange;
        mSightHeight = mWeapon.mSightHeight;
        mSightOffset = mWeapon.mSightOffset;
        mScopeClickValue = mWeapon.mScopeClickValue;
	    mScopeClickType = mWeapon.mScopeClickType;
	    mBarrelTwist = mWeapon.mBarrelTwist;
	    mTwistLeft = mWeapon.mTwistLeft;
	    mBarrelLength = mWeapon.mBarrelLength;
	    mElevationCorrection = mWeapon.mElevationCorrection;
	    mWindageCorrection = mWeapon.mWindageCorrection;
	    mWindageClickValue = mWeapon.mWindageClickValue;
    }
}
