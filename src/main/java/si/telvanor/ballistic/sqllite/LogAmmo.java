/*
 * A separate ORMLite table with Ammo's columns that holds a snapshot of an ammo for logs; the copy
 * constructor copies the listed fields but not the id.
 */
package si.telvanor.ballistic.sqllite;

import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class LogAmmo extends Ammo{
    public LogAmmo() {
 
    }
    public LogAmmo(Ammo mAmmo) {   
		 mName = mAmmo.mName;
		 mWeight = mAmmo.mWeight;
		 mVelocity = mAmmo.mVelocity;
		 mBallisticCoeficient = mAmmo.mBallisticCoeficient;
		 mDiameter = mAmmo.mDiameter;
		 mLength = mAmmo.mLength;
		 mPowderTemperature = mAmmo.mPowderTemperature;
    }

}
