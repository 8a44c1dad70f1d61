/*
 * Stores the ballistic app's data in an SQLite database through ORMLite and hands out one cached
 * DAO per entity. On first creation, onCreate builds the weapon, ammo, log, atmosphere and shot
 * tables and seeds one weapon and one ammo row. The mission and target tables are built only when
 * prepareSimulationsData is called. onUpgrade brings older schemas up to DATABASE_VERSION with
 * cumulative steps. close drops the cached runtime DAOs. Every DAO getter fills its field on first
 * use and returns the same object after that.
 */
package si.telvanor.ballistic.sqllite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

import si.telvanor.bt.log.ALog;

public class DbHelper extends OrmLiteSqliteOpenHelper 
{ 
    private static final String TAG = DbHelper.class.getName();
	private static final String DATABASE_NAME ="ballistic.db";
	/**
	 * Raising this makes Android call onUpgrade with the stored old version, so each increase
	 * needs a matching "oldVersion < n" block there.
	 */
	private static final int DATABASE_VERSION = 4;
	
	/** Tabele za ballistic app **/
	private Dao<Weapon, Integer> weaponDao = null;
	/**
	 * Each entity has a plain Dao, which throws checked SQLException, and a RuntimeExceptionDao,
	 * which ORMLite wraps to throw unchecked exceptions. Both are filled lazily by their getters.
	 */
	private RuntimeExceptionDao<Weapon, Integer> weaponRuntimeDao = null;
	
	private Dao<Ammo, Integer> ammoDao = null;
	private RuntimeExceptionDao<Ammo, Integer> ammoRuntimeDao = null;
	
	private Dao<LogAmmo, Integer> logAmmoDao = null;
	private RuntimeExceptionDao<LogAmmo, Integer> logAmmoRuntimeDao = null;
	
	private Dao<LogWeapon, Integer> logWpnDao = null;
	private RuntimeExceptionDao<LogWeapon, Integer> logWpnRuntimeDao = null;
	
	private Dao<Atmosphere, Integer> atmDao = null;
	private RuntimeExceptionDao<Atmosphere, Integer> atmRuntimeDao = null;
	
	private Dao<Shot, Integer> shotDao = null;
	private RuntimeExceptionDao<Shot, Integer> shotRuntimeDao = null;
	
	private Dao<BallisticLog, Integer> logDao = null;
	private RuntimeExceptionDao<BallisticLog, Integer> logRuntimeDao = null;
	
	/**
	 * Tabele za simulacijo
	 */
	private Dao<Mission, Integer> missionDao = null;       // mission models
	/**
	 * Mission and Target DAOs only work after prepareSimulationsData has created their tables,
	 * because onCreate does not create them.
	 */
	private RuntimeExceptionDao<Mission, Integer> missionRuntimeDao = null;
	
	private Dao<Target, Integer> targetDao = null;       // target models
	private RuntimeExceptionDao<Target, Integer> targetRuntimeDao = null;
	
	private Context mContext;
	// Konstruktor
	public DbHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);  
		mContext = context;

	}
	
	/**
	 * Runs once, when the database file does not exist yet. Android then records DATABASE_VERSION,
	 * so onUpgrade never runs on a fresh install.
	 */
	@Override
	public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) 
	{  
		try  
		{
			// Ko pokre prvic, napravi ustrezne tabele //
    		ALog.info(TAG, "DbHelper.onCreate:");
    		TableUtils.createTable(connectionSource, Weapon.class);
    		TableUtils.createTable(connectionSource, Ammo.class);
    		TableUtils.createTable(connectionSource, LogAmmo.class);
    		TableUtils.createTable(connectionSource, LogWeapon.class);
    		TableUtils.createTable(connectionSource, Atmosphere.class);
    		TableUtils.createTable(connectionSource, Shot.class);
    		TableUtils.createTable(connectionSource, BallisticLog.class);
			
 		} catch (SQLException e) {
 			// Rethrowing aborts opening the database, so a half-built schema is not marked as
 			// version 4.
 			ALog.error(TAG, "DbHelper.onCreate: Can't create database", e, true);
 			throw new RuntimeException(e);
 		}
		
		// Seeding comes after table creation. Its failures are only logged, so a database can open
		// with the tables but without the default weapon or ammo.
		Ammo ammo;
	    Weapon mWeapon;
	    
		ammo = new Ammo(".308 WINCHESTER", 150.0, 2810.0, 0.435, 
				"G1", 0.308, 1.12, 59.0, true, false);
	    mWeapon = new Weapon("REMINGTON 700", 
	    		100.0, 2.52, 0.0, 0.25, 0.25,  
	    		"MOA", 10.0, false, 26.0, 1.0, 1.0, 24.0, 1.0, false);
			
		// Inside onCreate the DAO getters already work, because getDao uses the helper's
		// connectionSource, which is open during this callback.
		try {
			getWpnDao().create(mWeapon);
		} catch (SQLException e) {
			ALog.error(TAG, "DbHelper.onCreate: ", e, true);
		}
		try {
			getAmmoDao().create(ammo);
		} catch (SQLException e) {
			ALog.error(TAG, "DbHelper.onCreate: ", e, true);
		}
	    
	}
	
	/** Inicializacija vseh todnosti vezanih na simulacijo 
	 */
	public void prepareSimulationsData() {
		
		// Plain CREATE TABLE fails in SQLite when the table already exists. Call this only while
		// the Mission and Target tables are absent, otherwise the failure comes back as a
		// RuntimeException.
		try {
    		TableUtils.createTable(connectionSource, Mission.class);
    		TableUtils.createTable(connectionSource, Target.class);
 		} catch (SQLException e) {
 			ALog.error(TAG, "DbHelper.prepareSimulationsData: Can't create database",
 					e, true);
 			throw new RuntimeException(e);
 		}
		
		Mission mission1 = new Mission("Mission 1", "Mission1.jpg", 1024, 626);
		Mission mission2 = new Mission("Mission 2", "Mission2.jpg", 1599, 926);
		Mission mission3 = new Mission("Mission 3", "Mission3.jpg", 1564, 954);
		Mission mission4 = new Mission("Mission 4", "Mission4.jpg", 2105, 1218);
		Mission mission5 = new Mission("Mission 5", "Mission5.jpg", 2816, 2112);
		Mission mission6 = new Mission("Mission 6", "Mission6.jpg", 3072, 2304);
		Mission mission7 = new Mission("Mission 7", "Mission7.jpg", 1840, 1232);
		Mission mission8 = new Mission("Mission 8", "Mission8.jpg", 1279, 826);
		Mission mission9 = new Mission("Mission 9", "Mission9.jpg", 1280, 960);
		
		// One try block covers all nine inserts, so if one fails the rest are skipped and the
		// error is only logged.
		try {
			getMissionDao().create(mission1);
			getMissionDao().create(mission2);
			getMissionDao().create(mission3);
			getMissionDao().create(mission4);
			getMissionDao().create(mission5);
			getMissionDao().create(mission6);
			getMissionDao().create(mission7);
			getMissionDao().create(mission8);
			getMissionDao().create(mission9);
		} catch (SQLException e) {
			ALog.error(TAG, "DbHelper.prepareSimulationsData: ", e, true);
		}
	    
		// Each target is built around one of the mission objects above. That is why the missions
		// are written first.
		Target target1 = new Target(mission1, "TARGET1", "TARGET 1 DESCRIPTION", "target1.png",
				409, 756, 30, 60, 600, 5, 1, 0);
		Target target2 = new Target(mission2, "TARGET2", "TARGET 2 DESCRIPTION", "target1.png",
				409, 756, 30, 60, 600, 5, 1, 0);
		Target target3 = new Target(mission3, "TARGET3", "TARGET 3 DESCRIPTION", "target1.png",
				409, 756, 30, 60, 600, 5, 1, 0);
		Target target4 = new Target(mission4, "TARGET4", "TARGET 4 DESCRIPTION", "target1.png",
				409, 756, 30, 60, 600, 5, 1, 0);
		Target target5 = new Target(mission5, "TARGET5", "TARGET 5 DESCRIPTION", "target1.png",
				409, 756, 30, 60, 600, 5, 1, 0);
		Target target6 = new Target(mission6, "TARGET6", "TARGET 6 DESCRIPTION", "target1.png",
				409, 756, 30, 60, 600, 5, 1, 0);
		Target target7 = new Target(mission7, "TARGET7", "TARGET 7 DESCRIPTION", "target1.png",
				409, 756, 30, 60, 600, 5, 1, 0);
		Target target8 = new Target(mission8, "TARGET8", "TARGET 8 DESCRIPTION", "target1.png",
				409, 756, 30, 60, 600, 5, 1, 0);
		Target target9 = new Target(mission9, "TARGET9", "TARGET 9 DESCRIPTION", "target1.png",
				409, 756, 30, 60, 600, 5, 1, 0);
		
		// As with the missions, a failed insert skips the remaining targets and is only logged.
		try {
			getTargetDao().create(target1);
			getTargetDao().create(target2);
			getTargetDao().create(target3);
			getTargetDao().create(target4);
			getTargetDao().create(target5);
			getTargetDao().create(target6);
			getTargetDao().create(target7);
			getTargetDao().create(target8);
			getTargetDao().create(target9);
		} catch (SQLException e) {
			ALog.error(TAG, "DbHelper.prepareSimulationsData: ", e, true);
		}
	    
	}
	
	/**
	 * The steps are cumulative and run oldest first. For oldVersion 1 all three blocks run. For
	 * oldVersion 2 only the "< 3" and "< 4" blocks run. For oldVersion 3 only the "< 4" block
	 * runs.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, 
			int oldVersion, int newVersion)
	{  
		try {  
		    ALog.info(TAG, "DbHelper.onUpgrade: ");
			// V verziji 2 podprta mWindageClickValue 
			Dao<LogWeapon, Integer> alogWpnDao = getALogWpnDao();
			Dao<Weapon, Integer> wpnDao = getWpnDao();
			// Both the weapon and logweapon tables get the column, because LogWeapon extends
			// Weapon and shares its fields.
			if (oldVersion < 2) {
				   wpnDao.executeRaw("ALTER TABLE `weapon` ADD COLUMN mWindageClickValue"+
						   " DOUBLE;");
			       alogWpnDao.executeRaw("ALTER TABLE `logweapon` ADD COLUMN mWindageClickValue"+
					   " DOUBLE;");
			}
			// V verziji 3 podprta mCalibratedZoom
			if (oldVersion < 3) {
				   wpnDao.executeRaw("ALTER TABLE `weapon` ADD COLUMN mCalibratedZoom"+
						   " INTEGER;");
			       alogWpnDao.executeRaw("ALTER TABLE `logweapon` ADD COLUMN mCalibratedZoom"+
					   " INTEGER;");
			}
			// V verziji 4 tabeli na novo ustvarjeni, podatki o orožju prepisani iz starih tabel
			if (oldVersion < 4) {
				wpnDao.executeRaw("ALTER TABLE `weapon` RENAME TO `weapon_old`;");
				TableUtils.createTable(connectionSource, Weapon.class);
				wpnDao.executeRaw("INSERT INTO `weapon` " +
					   "(mId, mName, mZeroRange, mSightHeight, mSightOffset, mScopeClickValue, "+
					   "mScopeClickType, mBarrelTwist, mTwistLeft, mBarrelLength, "+
					   "mElevationCorrection, mWindageCorrection, "+
					   "mMaxZoom, mWindageClickValue, mCalibratedZoom) "+
					   "SELECT mId, mName, mZeroRange, mSightHeight, mSightOffset, mScopeClickValue, "+
					   "mScopeClickType, mBarrelTwist, mTwistLeft, mBarrelLength, "+
					   "mElevationCorrection, mWindageCorrection, "+
					   "mMaxZoom, mWindageClickValue, mCalibratedZoom FROM `weapon_old`;");
				wpnDao.executeRaw("DROP TABLE `weapon_old`;");
				
				// The same rename, create, copy and drop sequence is applied to logweapon, using
				// the same column list.
				alogWpnDao.executeRaw("ALTER TABLE `logweapon` RENAME TO `logweapon_old`;");
				TableUtils.createTable(connectionSource, LogWeapon.class);
				alogWpnDao.executeRaw("INSERT INTO `logweapon` " +
					   "(mId, mName, mZeroRange, mSightHeight, mSightOffset, mScopeClickValue, "+
					   "mScopeClickType, mBarrelTwist, mTwistLeft, mBarrelLength, "+
					   "mElevationCorrection, mWindageCorrection, "+
					   "mMaxZoom, mWindageClickValue, mCalibratedZoom) "+
					   "SELECT mId, mName, mZeroRange, mSightHeight, mSightOffset, mScopeClickValue, "+
					   "mScopeClickType, mBarrelTwist, mTwistLeft, mBarrelLength, "+
					   "mElevationCorrection, mWindageCorrection, "+
					   "mMaxZoom, mWindageClickValue, mCalibratedZoom FROM `logweapon_old`;");
				alogWpnDao.executeRaw("DROP TABLE `logweapon_old`;");
				
			}
			
		} catch (SQLException e) {  
			// Rethrowing stops the open, so the stored version is not raised after a failed
			// migration.
			ALog.error(TAG, "DbHelper.onUpgrade: Can't drop databases", e);
			throw new RuntimeException(e);
		}  
	}
	    
	/* Create the getters for the ORMLite Helper class */
	public Dao<Weapon, Integer> getWpnDao() throws SQLException 
	{
	   // Lazy cache: the first call asks ORMLite for the DAO, and later calls return the stored
	   // instance. Every getter below follows the same pattern.
	   if (null == this.weaponDao )
	   {
	      this.weaponDao = getDao(Weapon.class);
	   }               
	    return this.weaponDao;
	}

	public RuntimeExceptionDao<Weapon, Integer> getWpnRuntimeDao() 
	{
	  if (null == this.weaponRuntimeDao )
	  {
	     // getRuntimeExceptionDao wraps the DAO so that SQLException is rethrown as an unchecked
	     // exception. Callers do not need try/catch, but failures surface as runtime exceptions.
	     this.weaponRuntimeDao = getRuntimeExceptionDao(Weapon.class);
	  }
	  return this.weaponRuntimeDao;
	}
	
	/* Create the getters for the ORMLite Helper class */
	public Dao<Ammo, Integer> getAmmoDao() throws SQLException 
	{
	   if (null == this.ammoDao )
	   {
	      this.ammoDao = getDao(Ammo.class);
	   }               
	    return this.ammoDao;
	}

	public RuntimeExceptionDao<Ammo, Integer> getAmmoRuntimeDao() 
	{
	  if (null == this.ammoRuntimeDao )
	  {
	     this.ammoRuntimeDao = getRuntimeExceptionDao(Ammo.class);
	  }
	  return this.ammoRuntimeDao;
	}
	
	/* Create the getters for the ORMLite Helper class */
	public Dao<LogAmmo, Integer> getALogAmmoDao() throws SQLException 
	{
	   if (null == this.logAmmoDao )
	   {
	      this.logAmmoDao = getDao(LogAmmo.class);
	   }               
	    return this.logAmmoDao;
	}

	public RuntimeExceptionDao<LogAmmo, Integer> getLogAmmoRuntimeDao() 
	{
	  if (null == this.logAmmoRuntimeDao )
	  {
	     this.logAmmoRuntimeDao = getRuntimeExceptionDao(LogAmmo.class);
	  }
	  return this.logAmmoRuntimeDao;
	}
	
	/* Create the getters for the ORMLite Helper class */
	public Dao<LogWeapon, Integer> getALogWpnDao() throws SQLException 
	{
	   if (null == this.logWpnDao )
	   {
	      this.logWpnDao = getDao(LogWeapon.class);
	   }               
	    return this.logWpnDao;
	}

	public RuntimeExceptionDao<LogWeapon, Integer> getLogWpnRuntimeDao() 
	{
	  if (null == this.logWpnRuntimeDao )
	  {
	     this.logWpnRuntimeDao = getRuntimeExceptionDao(LogWeapon.class);
	  }
	  return this.logWpnRuntimeDao;
	}
	
	/* Create the getters for the ORMLite Helper class */
	public Dao<BallisticLog, Integer> getLogDao() throws SQLException 
	{
	   if (null == this.logDao )
	   {
	      this.logDao = getDao(BallisticLog.class);
	   }               
	    return this.logDao;
	}

	public RuntimeExceptionDao<BallisticLog, Integer> getLogRuntimeDao() 
	{
	  if (null == this.logRuntimeDao )
	  {
	     this.logRuntimeDao = getRuntimeExceptionDao(BallisticLog.class);
	  }
	  return this.logRuntimeDao;
	}
	
	/* Create the getters for the ORMLite Helper class */
	public Dao<Atmosphere, Integer> getAtmDao() throws SQLException 
	{
	   if (null == this.atmDao )
	   {
	      this.atmDao = getDao(Atmosphere.class);
	   }               
	    return this.atmDao;
	}

	public RuntimeExceptionDao<Atmosphere, Integer> getAtmRuntimeDao() 
	{
	  if (null == this.atmRuntimeDao )
	  {
	     this.atmRuntimeDao = getRuntimeExceptionDao(Atmosphere.class);
	  }
	  return this.atmRuntimeDao;
	}
	
	/* Create the getters for the ORMLite Helper class */
	public Dao<Shot, Integer> getShotDao() throws SQLException 
	{
	   if (null == this.shotDao )
	   {
	      this.shotDao = getDao(Shot.class);
	   }               
	    return this.shotDao;
	}

	public RuntimeExceptionDao<Shot, Integer> getShotRuntimeDao() 
	{
	  if (null == this.shotRuntimeDao )
	  {
	     this.shotRuntimeDao = getRuntimeExceptionDao(Shot.class);
	  }
	  return this.shotRuntimeDao;
	}
	
	/* Create the getters for the ORMLite Helper class */
	public Dao<Target, Integer> getTargetDao() throws SQLException 
	{
	   if (null == this.targetDao )
	   {
	      this.targetDao = getDao(Target.class);
	   }               
	    return this.targetDao;
	}

	public RuntimeExceptionDao<Target, Integer> getTargetRuntimeDao() 
	{
	  if (null == this.targetRuntimeDao )
	  {
	     this.targetRuntimeDao = getRuntimeExceptionDao(Target.class);
	  }
	  return this.targetRuntimeDao;
	}
	
	/* Create the getters for the ORMLite Helper class */
	public RuntimeExceptionDao<Mission, Integer> getMissionRuntimeDao() 
	{
	  if (null == this.missionRuntimeDao )
	  {
	     this.missionRuntimeDao = getRuntimeExceptionDao(Mission.class);
	  }
	  return this.missionRuntimeDao;
	}
	
	public Dao<Mission, Integer> getMissionDao() throws SQLException 
	{
	   if (null == this.missionDao )
	   {
	      this.missionDao = getDao(Mission.class);
	   }               
	    return this.missionDao;
	}
	
	/*
	   * Close the database connections and clear the cached runtime DAOs.
	   */
	@Override
    public void close() {
		// Only the runtime DAO fields are cleared here. The plain Dao fields keep the DAOs
		// obtained before closing and are returned as they are on the next getter call.
		super.close();
		weaponRuntimeDao = null;
		ammoRuntimeDao = null;
		logAmmoRuntimeDao = null;
		logWpnRuntimeDao = null;
		atmRuntimeDao = null;
		shotRuntimeDao = null;
		logRuntimeDao = null;
		missionRuntimeDao = null;
		targetRuntimeDao = null;
    }


}
