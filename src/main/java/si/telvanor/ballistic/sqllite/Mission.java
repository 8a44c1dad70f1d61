/*
 * Describes one mission as a database row that ORMLite maps through the DatabaseField annotations
 * on its fields. A mission holds a name, an image file name, a description, a geographic position
 * with altitude, a pair of sizes, minimum and maximum bounds for temperature, humidity, pressure,
 * wind speed and direction, and an azimuth. Each accessor reads or writes its field directly, with
 * no validation or unit conversion. Target rows refer to a Mission through a foreign field, so the
 * generated id here is what a Target stores.
 */
package si.telvanor.ballistic.sqllite;

import com.j256.ormlite.field.DatabaseField;

public class Mission {

    /**
     * ORMLite writes the database-generated key into this field when the row is created. On a new
     * object that has not been stored yet, the value is 0.
     */
    @DatabaseField(generatedId = true)
    private int mId;

    /**
     * The defaultValue strings on this field and the ones below are column defaults in the table
     * definition. Creating the object in Java does not apply them: a Mission built with either
     * constructor holds null or 0 in every field that constructor leaves unset.
     */
    @DatabaseField(defaultValue = "Mission")
    private String mName;

    @DatabaseField(defaultValue = "Target.png")
    private String mFileName;

    @DatabaseField(defaultValue = "Mission Description")
    private String mDescription;

    @DatabaseField(defaultValue = "45.000")
    private double mLatitude;

    @DatabaseField(defaultValue = "15.000")
    private double mLongitude;

    @DatabaseField(defaultValue = "300")
    private int mAltitude;

    @DatabaseField(defaultValue = "1024")
    private int mSizeX;

    @DatabaseField(defaultValue = "1024")
    private int mSizeY;

    /**
     * Each min/max pair is kept independently, and no setter checks that the minimum stays at or
     * below the maximum.
     */
    @DatabaseField(defaultValue = "15")
    private int mMinTemp;
    @DatabaseField(defaultValue = "15")
    private int mMaxTemp;
    @DatabaseField(defaultValue = "15")
    private int mMinHumidity;
    @DatabaseField(defaultValue = "15")
    private int mMaxHumidity;
    @DatabaseField(defaultValue = "20.0")
    private double mMinPressure;
    @DatabaseField(defaultValue = "30.0")
    private double mMaxPressure;
    @DatabaseField(defaultValue = "0")
    private double mMinWindSpeed;
    @DatabaseField(defaultValue = "150")
    private double mMaxWindSpeed;
    @DatabaseField(defaultValue = "0")
    private int mMinDir;
    @DatabaseField(defaultValue = "359")
    private int mMaxDir;
    @DatabaseField(defaultValue = "0")
    private int mAzimuth;

    public Mission() {
    }

    /**
     * Sets only the name, file name and the two sizes. Description, position, bounds and azimuth
     * keep Java defaults (0 or null), not the column defaults declared above.
     */
    public Mission(String name, String fileName, int sizeX, int sizeY) {
        this.setName(name);
        this.setFileName(fileName);
        this.setSizeX(sizeX);
        this.setSizeY(sizeY);
    }

    public int getId() {
        return mId;
    }

    /**
     * Changing the id changes which row a later ORMLite update or delete by id will affect.
     */
    public void setId(int id) {
        mId = id;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getFileName() {
        return mFileName;
    }

    public void setFileName(String fileName) {
        mFileName = fileName;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public void setLatitude(double latitude) {
        mLatitude = latitude;
    }

    public double getLongitude() {
        return mLongitude;
    }

    public void setLongitude(double longitude) {
        mLongitude = longitude;
    }

    public int getAltitude() {
        return mAltitude;
    }

    public void setAltitude(int altitude) {
        mAltitude = altitude;
    }

    public int getSizeX() {
        return mSizeX;
    }

    public void setSizeX(int sizeX) {
        mSizeX = sizeX;
    }

    public int getSizeY() {
        return mSizeY;
    }

    public void setSizeY(int sizeY) {
        mSizeY = sizeY;
    }

    public int getMinHumidity() {
        return mMinHumidity;
    }

    public void setMinHumidity(int minHumidity) {
        mMinHumidity = minHumidity;
    }

    public int getMaxHumidity() {
        return mMaxHumidity;
    }

    public void setMaxHumidity(int maxHumidity) {
        mMaxHumidity = maxHumidity;
    }

    public int getMinTemp() {
        return mMinTemp;
    }

    public void setMinTemp(int minTemp) {
        mMinTemp = minTemp;
    }

    public int getMaxTemp() {
        return mMaxTemp;
    }

    public void setMaxTemp(int maxTemp) {
        mMaxTemp = maxTemp;
    }

    public double getMinPressure() {
        return mMinPressure;
    }

    public void setMinPressure(double minPressure) {
        mMinPressure = minPressure;
    }

    public double getMaxPressure() {
        return mMaxPressure;
    }

    public void setMaxPressure(double maxPressure) {
        mMaxPressure = maxPressure;
    }

    public double getMinWindSpeed() {
        return mMinWindSpeed;
    }

    public void setMinWindSpeed(double minWindSpeed) {
        mMinWindSpeed = minWindSpeed;
    }

    public double getMaxWindSpeed() {
        return mMaxWindSpeed;
    }

    public void setMaxWindSpeed(double maxWindSpeed) {
        mMaxWindSpeed = maxWindSpeed;
    }

    public int getMinDir() {
        return mMinDir;
    }

    public void setMinDir(int minDir) {
        mMinDir = minDir;
    }

    public int getMaxDir() {
        return mMaxDir;
    }

    public void setMaxDir(int maxDir) {
        mMaxDir = maxDir;
    }

    public int getAzimuth() {
        return mAzimuth;
    }

    public void setAzimuth(int azimuth) {
        mAzimuth = azimuth;
    }

    /**
     * Returns the name in upper case, so "Mission" becomes "MISSION". If the name was never set,
     * mName is null and this call throws NullPointerException.
     */
    @Override
    public String toString() {
        return mName.toUpperCase();
    }
}
