/*
 * Records a target that belongs to a Mission as an ORMLite-mapped row, with the mission held as a
 * foreign reference. It stores a name, description and image file path, an integer position and
 * size, and integer range, slope, zoom and velocity. The full constructor assigns every field
 * except the generated id. The no-arg constructor leaves fields at Java defaults so that ORMLite
 * can fill them when it loads a row.
 */
package si.telvanor.ballistic.sqllite;

import com.j256.ormlite.field.DatabaseField;

public class Target {

    /**
     * Generated key; it stays 0 until ORMLite inserts the row.
     */
    @DatabaseField(generatedId = true)
    private int mId;

    /**
     * Only the referenced Mission's id is stored in this column, so the Mission needs its
     * generated id before this Target is saved. On a query, the loaded Mission has only its id set
     * until it is refreshed.
     */
    @DatabaseField(foreign = true)
    private Mission mMission;

    @DatabaseField(defaultValue = "Target")
    private String mName;

    @DatabaseField(defaultValue = "Target Description")
    private String mDescription;

    @DatabaseField(defaultValue = "Target.png")
    private String mFilePath;

    /**
     * Position and size are whole numbers, and 0 is their column default.
     */
    @DatabaseField(defaultValue = "0")
    private int mPositionX;

    @DatabaseField(defaultValue = "0")
    private int mPositionY;

    @DatabaseField(defaultValue = "0")
    private int mSizeX;

    @DatabaseField(defaultValue = "0")
    private int mSizeY;

    /**
     * Range and slope here are plain ints with no metric conversion, unlike Shot's range.
     */
    @DatabaseField(defaultValue = "100")
    private int mRange;

    @DatabaseField(defaultValue = "0")
    private int mSlope;

    @DatabaseField(defaultValue = "1")
    private int mZoom;

    @DatabaseField(defaultValue = "0")
    private int mVelocity;

    public Target() {
    }

    /**
     * Arguments are assigned in order, one to one, without validation, so a null mission or name
     * is kept as null.
     */
    public Target(Mission mission, String name, String description, String filePath, int positionX, int positionY, int sizeX, int sizeY, int range, int slope, int zoom, int velocity) {
        mMission = mission;
        mName = name;
        mDescription = description;
        mFilePath = filePath;
        mPositionX = positionX;
        mPositionY = positionY;
        mSizeX = sizeX;
        mSizeY = sizeY;
        mRange = range;
        mSlope = slope;
        mZoom = zoom;
        mVelocity = velocity;
    }

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        mId = id;
    }

    public Mission getMission() {
        return mMission;
    }

    public void setMission(Mission mission) {
        mMission = mission;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public int getPositionX() {
        return mPositionX;
    }

    public void setPositionX(int x) {
        mPositionX = x;
    }

    public int getPositionY() {
        return mPositionY;
    }

    public void setPositionY(int y) {
        mPositionY = y;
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

    public int getRange() {
        return mRange;
    }

    public void setRange(int range) {
        mRange = range;
    }

    public int getSlope() {
        return mSlope;
    }

    public void setSlope(int slope) {
        mSlope = slope;
    }

    public int getZoom() {
        return mZoom;
    }

    public void setZoom(int zoom) {
        mZoom = zoom;
    }

    public int getVelocity() {
        return mVelocity;
    }

    public void setVelocity(int velocity) {
        mVelocity = velocity;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    public String getFilePath() {
        return mFilePath;
    }

    public void setFilePath(String filePath) {
        mFilePath = filePath;
    }

}
