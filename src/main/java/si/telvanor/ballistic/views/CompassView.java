/*
 * Draws a scope-style compass: a square offscreen bitmap holds a reticle image and a 360-degree
 * scale, and each frame adds a unit readout, a red wind pointer, windage and elevation values, and
 * two marker circles. Callers pass inch offsets through setAimCircle and setMissCircle.
 * updateUnits turns distance into scaleFactor (inches per reticle unit) and drawReticle sets
 * unitPixels (pixels per unit); together the two convert inches to pixel positions and back.
 * onSizeChanged has to run before positions can be computed, because it sets the center, radii,
 * paints and bitmap and then re-places both markers. Touch drags either the wind pointer, whose
 * angle goes to a WindAngleListener, or the miss marker, whose offset callers read with
 * getWindageMiss and getElevationMiss.
 */
package si.telvanor.ballistic.views;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Locale;
import java.util.Random;

import si.telvanor.bt.log.ALog;
import si.telvanor.ballistic.AppStyleables;
import si.telvanor.ballistic.lite.R;
import si.telvanor.ballistic.sqllite.ReticleType;
import si.telvanor.ballistic.sqllite.ScopeType;
import si.telvanor.ballistic.utils.Point2D;
import si.telvanor.ballistic.utils.SampledBitmap;

public class CompassView extends View implements View.OnTouchListener {
    /**
     * Fraction of the reticle size that spans five reticle units, used for every type except MOA;
     * a 480 px bitmap at radiusScale 1 gives 85.44 px, so unitPixels is 17.088.
     */
    private static double milRatio = 0.178;
    /**
     * Counterpart of milRatio for the MOA reticle: 480 × 0.092 = 44.16 px per five units, or 8.832
     * px per unit.
     */
    private static double moaRatio = 0.092;
    /**
     * Compass circle diameter as a fraction of bitmapSize; through radiusScale it also scales the
     * reticle image, which is unscaled at the default 0.72.
     */
    private final double radiusRatio;
    /**
     * Built by rebuildBitmap at bitmapSize square; the bitmap is recycled before each rebuild.
     */
    Canvas reticleCanvas;
    Bitmap reticleBitmap;
    private String clicksLabel;
    private String moaLabel;
    private String smoaLabel;
    private String mradLabel;
    private String inchesAt100YdLabel;
    private String cmAt100mLabel;
    /**
     * Last offsets passed to setAimCircle, kept so onSizeChanged can re-place the aim marker after
     * a resize.
     */
    private double aimWindage;
    private double aimElevation;
    /**
     * Text beside the unit readout, set by updateUnits; it stays empty until the first
     * setAimCircle or setMissCircle.
     */
    private String unitsText = "";
    /**
     * Pixels per reticle unit. updateLayoutSizes, setReticleType and drawReticle all set it, and
     * drawReticle runs on every bitmap rebuild, so its value is the one used for drawing.
     */
    private float unitPixels;
    private String elevationLabel;
    private String windageLabel;
    private String windText;
    private String elevationValue;
    private String elevationUnit;
    private String windageValue;
    private String windageUnit;
    private Context context;
    private Paint yellowPaint;
    private Paint yellowStrokePaint;
    private Paint redStrokePaint;
    private Paint whitePaint;
    private Paint unitsPaint;
    private Paint scaleTextPaint;
    private Paint unitLabelPaint;
    private Paint windageLabelPaint;
    private Paint windageValuePaint;
    private Paint elevationValuePaint;
    private Paint windPointerPaint;
    private Paint windLabelPaint;
    private Paint greyPaint;
    private Rect unitLabelBounds;
    private Rect labelBounds;
    private Rect scaleTextBounds;
    private Rect valueBounds;
    private float density;
    /**
     * When true, the value and the unit of windage and elevation are drawn on two lines instead of
     * one.
     */
    private boolean stackedValues;
    private Path windPath;
    /**
     * View center, null until the first onSizeChanged; the methods that compute positions check it
     * first.
     */
    private Point2D center;
    /**
     * Center in the bitmap's own coordinates; onDraw places the bitmap so that this point lands on
     * center.
     */
    private Point2D bitmapCenter;
    private int markRadius;
    private int arrowSize;
    private int viewWidth;
    private int viewHeight;
    private float compassRadius;
    private float tickRadius;
    /**
     * radiusRatio relative to 0.72: a ratio of 0.9 gives 1.25, and the reticle image is then sized
     * at 1.25 × bitmapSize.
     */
    private double radiusScale;
    private double reticlePixelSize;
    /**
     * Largest distance from a touch to the wind pointer or the miss marker that still starts a
     * drag; set equal to compassRadius.
     */
    private float grabRadius;
    /**
     * Inches covered by one reticle unit at the target distance, set by updateUnits. It stays 0
     * until then, and onSizeChanged uses that 0 to skip re-placing the markers.
     */
    private float scaleFactor;
    /**
     * Aim (yellow) and miss (grey) marker centers in view coordinates; a drag moves missPos in
     * place.
     */
    private Point2D aimPos;
    private Point2D missPos;
    /**
     * Drag state, set on ACTION_DOWN and cleared on ACTION_UP.
     */
    private boolean draggingWind = false;
    private boolean draggingMiss = false;
    /**
     * Offset from the touch to the miss marker center at ACTION_DOWN, so the marker keeps the same
     * spot under the finger during the drag instead of snapping its center to it.
     */
    private float dragOffsetX;
    private float dragOffsetY;
    /**
     * Degrees clockwise from the top. Dragging sets values from -89 to 270, and getWindAngle maps
     * them to 0-359.
     */
    private int windAngle = 0;
    /**
     * Asks onDraw to rebuild the bitmap; setReticleType uses it when the type changes without a
     * resize.
     */
    private boolean needsRedraw = false;
    private ReticleType reticleType = ReticleType.MIL_DOT_USArmy;
    /**
     * Random tag used only to tell instances apart in log lines.
     */
    private int instanceId;

    /**
     * Reads the size ratio from the first attribute of the CompassControl styleable, or 0.72 when
     * it is unset or there are no attributes. radiusRatio is final, so it is fixed from
     * construction on.
     */
    public CompassView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;

        instanceId = new Random().nextInt(9999);

        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, AppStyleables.ParameterStyleables.CompassControl);

            radiusRatio = a.getFloat(0, 0.72f);

            a.recycle();
        } else {
            radiusRatio = 0.72f;
        }

        ALog.info("CompassView", "CompassView.CompassView: ID: %d, RadiusRatio: %.3f", instanceId, radiusRatio);

        initResources(context);
    }

    public CompassView(Context context) {
        this(context, null, 0);
    }

    public CompassView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    // point on the circle around center, angle in degrees clockwise from north
    private static Point2D pointOnCircle(Point2D center, float radius, int angleFromTheta) {
        // Sine for x and cosine for y put angle 0 straight above center and 90 to its right,
        // because screen y grows downward: center (240, 240), radius 172 and angle 90 give (412,
        // 240).
        float y = (float) (center.getY() - (radius * Math.cos(Math.toRadians(angleFromTheta))));
        float x = (float) (center.getX() + (radius * Math.sin(Math.toRadians(angleFromTheta))));

        return new Point2D(x, y);
    }

    // get the angle from north between 2 points
    private static int bearingBetween(Point2D centerPos, Point2D newPos) {
        // atan2 measures from the positive x axis, so adding 90 gives a bearing from the top:
        // straight above gives -90 + 90 = 0, right 90, below 180, left 180 + 90 = 270, and up-left
        // -135 + 90 = -45. The int cast truncates toward zero, so results run from -89 to 270.
        return (int) (Math.atan2(newPos.getY() - centerPos.getY(), newPos.getX() - centerPos.getX()) * 180 / Math.PI) + 90;
    }

    /**
     * The listener is called on every move of a wind drag, so it has to be set before that drag
     * can happen.
     */
    public void setOnWindDirChangeListener(WindAngleListener windDirListener) {
        this.windDirListener = windDirListener;
    }

    /**
     * The angle is stored as given, without normalizing; a negative angle draws the same as that
     * angle plus 360, because the pointer is drawn by rotating the canvas.
     */
    public void setWindAngle(int windAngle) {
        this.windAngle = windAngle;
        invalidate();
        requestLayout();
    }

    /**
     * The strings are shown exactly as given and are not parsed; valuesStaked selects the two-line
     * layout.
     */
    public void setWindageAndElevation(String windageValue, String windageUnit, String elevationValue, String elevationUnit, boolean valuesStaked) {
        ALog.verbose("CompassView", "CompassView.setWindageAndElevation: ID: %d, Windage: %s%s, Elevation: %s%s", instanceId, windageValue, windageUnit, elevationValue, elevationUnit);
        this.windageValue = windageValue;
        this.windageUnit = windageUnit;
        this.elevationValue = elevationValue;
        this.elevationUnit = elevationUnit;
        this.stackedValues = valuesStaked;

        postInvalidate();
        requestLayout();
    }

    /**
     * Recomputes unitPixels with the same formula drawReticle uses and flags a rebuild, so the new
     * image loads on the next onDraw. scaleFactor does not change here; it follows the new type
     * only at the next setAimCircle or setMissCircle, because updateUnits reads reticleType.
     */
    public void setReticleType(ReticleType reticleType) {
        this.reticleType = reticleType;
        unitPixels = (float) ((reticleType == ReticleType.MOA ? moaRatio : milRatio) * bitmapSize * radiusScale / 5.0);
        needsRedraw = true;
        postInvalidate();
    }

    /**
     * Choose the label drawn at the left of the scale, and clicks wins over scopeType. The label
     * is painted into the bitmap, so a change shows only after the next rebuild (a resize or
     * setReticleType).
     */
    ScopeType scopeType;
    boolean clicks = false;

    public void setScopeType(boolean clicks, ScopeType scopeType) {
        this.clicks = clicks;
        this.scopeType = scopeType;
    }

    // aim marker from elevation and windage
    public void setAimCircle(double targetDistance, double windMil, double elevationMil, double reticleScale, boolean isMetric) {
        // Offsets are in inches, as the log line and the division by scaleFactor show. updateUnits
        // runs first so scaleFactor matches this distance and scale. Before the first layout
        // center is null and no position can be computed, but the stored offsets let onSizeChanged
        // place the marker later.
        ALog.verbose("CompassView", "CompassView.setAimCircle: ID: %d, Range: %.1fyd, Ele: %.1fin, Wnd: %.1fin, Zoom: %.1f, %s",
                instanceId, targetDistance, elevationMil, windMil, reticleScale, isMetric ? "Metric" : "Imperial");
        aimElevation = elevationMil;
        aimWindage = windMil;

        updateUnits(targetDistance, reticleScale, isMetric);

        aimPos = circlePosFromWindElevation(aimWindage, aimElevation);

        if (aimPos == null) {
            ALog.warn("CompassView", "CompassView.setAimCircle: Failed to calculate aim position.");
            return;
        }

        ALog.verbose("CompassView", "CompassView.setAimCircle: Yellow Circle: %.1f, %.1f", aimPos.getX(), aimPos.getY());

        postInvalidate();
    }

    // 'miss' position offset
    // how far the shot deviates from the aim position
    public void setMissCircle(double targetDistance, double newWindMil, double newEleMil, double reticleScale, boolean metric) {
        ALog.verbose("CompassView", "CompassView.setMissCircle: ID: %d, Ele: %.1fin, Wnd: %.1fin", instanceId, newEleMil, newWindMil);

        updateUnits(targetDistance, reticleScale, metric);

        // Windage is negated because circlePosFromWindElevation moves positive windage left, while
        // getWindageMiss counts right of center as positive. The round trip returns the input: 10
        // in at scaleFactor 3.601 and 17.088 px per unit lands 47.45 px right of center and reads
        // back as 10. Inputs beyond five units are clamped, so they read back smaller.
        missPos = circlePosFromWindElevation(-newWindMil, newEleMil);

        if (missPos == null) {
            ALog.verbose("CompassView", "CompassView.setMissCircle: Failed to calculate miss position.");
            return;
        }

        // Read back only for the log line.
        double wind = getWindageMiss(false);
        double elevation = getElevationMiss(false);

        ALog.verbose("CompassView", "CompassView.setMissCircle: Gray Circle: %.1f, %.1f, Wnd: %.1f, Ele: %.1f", missPos.getX(), missPos.getY(), wind, elevation);
        postInvalidate();
    }

    /**
     * Turns inch offsets into a view position: divide by scaleFactor to get reticle units, clamp
     * each axis to ±5, multiply by unitPixels and offset from center. Returns null before the
     * first layout.
     */
    private Point2D circlePosFromWindElevation(double newWindMil, double newEleMil) {
        Point2D result;

        if (center == null) {
            ALog.warn("CompassView", "CompassView.circlePosFromWindEle: Control has no size yet. Cannot compute circle pos.");

            result = null;
        } else {
            // convert the offsets to reticle units, then to pixels
            double yMils = newEleMil / scaleFactor;
            // Example: scaleFactor 3.601 and 10 in elevation give 2.777 units, which is 47.45 px
            // above center at 17.088 px per unit; 30 in windage gives 8.33 units, clamped to 5, or
            // 85.44 px.
            double xMils = newWindMil / scaleFactor;

            final int MAX_MILS = 5;

            // With the default ratio and a 480 px bitmap, five units span 85.44 px, well inside
            // the 172 px compass radius.
            if (yMils > MAX_MILS) {
                yMils = MAX_MILS;
            } else if (yMils < -MAX_MILS) {
                yMils = -MAX_MILS;
            }

            if (xMils > MAX_MILS) {
                xMils = MAX_MILS;
            } else if (xMils < -MAX_MILS) {
                xMils = -MAX_MILS;
            }

            float xOffset = (float) (xMils * unitPixels);
            float yOffset = (float) (yMils * unitPixels);

            // A positive elevation moves the point up and a positive windage moves it left.
            // Offsets are capped at 5 units either way.
            result = new Point2D(center.getX() - xOffset, center.getY() - yOffset);
        }

        return result;
    }

    private void updateUnits(double targetDistance, double reticleScale, boolean metric) {
        // DecimalFormat and String.format use the default locale, so the decimal separator follows
        // the device.
        DecimalFormat formatter = new DecimalFormat("#,##0.0");

        // inches covered by one reticle unit at the target distance
        if (reticleType == ReticleType.MIL_DOT_USArmy) {
            // Distance is divided by a per-type constant and multiplied by the zoom scale. The two
            // mil types share one constant, and every other type, MOA and PSO included, uses the
            // other. Distance 100 with scale 1 gives 3.601 for the mil types and 1.047 for the
            // rest.
            scaleFactor = (float) (targetDistance / 27.77 * reticleScale);
        } else  if (reticleType == ReticleType.MIL_DOT_USMC) {
            scaleFactor = (float) (targetDistance / 27.77 * reticleScale);
        } else  {
            scaleFactor = (float) (targetDistance / 95.5 * reticleScale);
        }

        // Imperial shows one decimal, so 3.601 becomes 3.6; metric converts inches to centimetres
        // and rounds to a whole number, so 3.601 × 2.54 = 9.15 becomes 9.
        if (!metric) {
            unitsText = String.format("%s%s", formatter.format(scaleFactor), context.getString(R.string.array_barrel_units_in));
        } else {
            unitsText = String.format("%d%s", Math.round((scaleFactor * 2.54)), context.getString(R.string.array_barrel_units_cm));
        }
    }

    /**
     * Reverses the horizontal placement: pixels right of center divided by unitPixels give reticle
     * units, and times scaleFactor give inches, with right positive. Returns 0 when there is no
     * layout or no miss marker. For example, 85.44 px right at 17.088 px per unit and scaleFactor
     * 3.601 is 5 × 3.601 = 18.0 in, or 45.7 cm when isMetric is set.
     */
    public double getWindageMiss(boolean isMetric) {
        double result = 0;

        if (center == null) {
            ALog.warn("CompassView", "CompassView.getWidageMiss: ControlCenter is NULL. Aborting.");
        } else if (missPos == null) {
            ALog.warn("CompassView", "CompassView.getWidageMiss: GreyCirclePos is NULL. Aborting.");
        } else {
            // get the wind miss offset in inches
            result = ((missPos.getX() - center.getX()) / unitPixels) * scaleFactor;

            ALog.verbose("CompassView", "CompassView.getWidageMiss: Wnd: %.1fin", result);

            if (isMetric) {
                result *= 2.54d;
            }
        }

        return result;
    }

    /**
     * Same as getWindageMiss on the vertical axis, with up positive because screen y grows
     * downward: a marker 47.45 px above center is 2.777 units, or 10 in at scaleFactor 3.601.
     */
    public double getElevationMiss(boolean isMetric) {
        double result = 0;

        if (center == null) {
            ALog.warn("CompassView", "CompassView.getElevationMiss: ControlCenter is NULL. Aborting.");
        } else if (missPos == null) {
            ALog.warn("CompassView", "CompassView.getElevationMiss: GreyCirclePos is NULL. Aborting.");
        } else {

            // get the elevation miss offset in inches
            result = ((center.getY() - missPos.getY()) / unitPixels) * scaleFactor;

            ALog.verbose("CompassView", "CompassView.getElevationMiss: Ele: %.1fin", result);

            if (isMetric) {
                result *= 2.54d;
            }
        }

        return result;
    }

    /**
     * Maps the -89 to -1 values that dragging produces onto 271 to 359, so after a drag the result
     * is 0-359 degrees clockwise from the top; -45 becomes 315.
     */
    public int getWindAngle() {
        int result = windAngle;

        if (result < 0) {
            result = 360 + result;
        }

        return result;
    }

    /**
     * Reads the display density used for the dp-sized readout, loads every label string once, and
     * registers the view as its own touch listener.
     */
    public void initResources(Context context) {
        // get the display density scale of the device
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(dm);

        density = dm.density;

        Resources res = context.getResources();

        clicksLabel = res.getString(R.string.clicks);
        moaLabel = res.getString(R.string.array_scope_type_moa);
        smoaLabel = res.getString(R.string.array_scope_type_smoa);
        mradLabel = res.getString(R.string.array_scope_type_mrad);
        inchesAt100YdLabel = res.getString(R.string.array_scope_type_in_100y);
        cmAt100mLabel = res.getString(R.string.array_scope_type_cm_100m);
        elevationLabel = res.getString(R.string.elevation_text);
        windageLabel = res.getString(R.string.windage_text);
        windText = getContext().getString(R.string.compass_wind);

        // isInEditMode is true in a layout editor preview, which shows sample values. At runtime
        // the placeholders stay until setWindageAndElevation replaces them.
        if (isInEditMode()) {
            windageValue = "5";
            windageUnit = "L";
            elevationValue = "15";
            elevationUnit = "U";
        } else {
            windageValue = "-1";
            windageUnit = "I";
            elevationValue = "-1";
            elevationUnit = "I";
        }

        // compassRadius is still 0 at construction, so these paints get zero sizes; onSizeChanged
        // builds them again.
        initPaints();

        setFocusable(true);
        setFocusableInTouchMode(true);

        setOnTouchListener(this);
    }

    /**
     * Derives every size from the current view size. A 480 × 600 view gives bitmapSize 480 and
     * center (240, 300); compassRadius is (int)(480 × 0.72) / 2 = 172 by integer division,
     * tickRadius 163, arrowSize 15 and markRadius 20.
     */
    private void updateLayoutSizes() {
        ALog.verbose("CompassView", "CompassView.setViewSize: ID: %d", instanceId);

        // path for the wind pointer
        windPath = new Path();

        bitmapSize = Math.min(viewWidth, viewHeight); // real size of the reticle pixels

        center = new Point2D(viewWidth / 2, viewHeight / 2);
        bitmapCenter = new Point2D(bitmapSize / 2, bitmapSize / 2);
        compassRadius = (int) (bitmapSize * radiusRatio) / 2;

        tickRadius = (int) (compassRadius * 0.95f);
        radiusScale = radiusRatio / 0.72f;

        // Mil-based for every type at this point; drawReticle replaces it with the type's own
        // ratio in the rebuild that follows.
        reticlePixelSize = bitmapSize * milRatio;
        unitPixels = (float) (reticlePixelSize / 5.0);

        grabRadius = compassRadius;
        arrowSize = (int) (compassRadius * 0.09f);
        markRadius = (int) (compassRadius * 0.12f);

        float centerX = center.getX();
        float centerY = center.getY();

        // Both markers go back to center. onSizeChanged saves the miss offset before this call and
        // re-places both markers after it.
        missPos = new Point2D(centerX, centerY);
        aimPos = new Point2D(centerX, centerY);
    }

    /**
     * A zero size is skipped because Bitmap.createBitmap rejects non-positive dimensions.
     */
    private void rebuildBitmap() {
        if (bitmapSize <= 0)
            return;
        if (reticleBitmap != null) {
            reticleBitmap.recycle();

            reticleBitmap = null;
        }

        reticleBitmap = Bitmap.createBitmap(bitmapSize, bitmapSize, Bitmap.Config.ARGB_8888);
        reticleCanvas = new Canvas(reticleBitmap);

        // The reticle is drawn first so the scale ticks and labels are painted over it.
        drawReticle(reticleCanvas);
        drawCompassScale(reticleCanvas);
    }

    /**
     * The order matters. Miss offsets are read in inches with the old center and unitPixels, then
     * sizes and paints are rebuilt, then the bitmap redraw sets the new unitPixels, and only after
     * that are the markers placed again from inches.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        ALog.verbose("CompassView", "CompassView.onSizeChanged: ID: %d, New: %dx%d, Old: %dx%d", instanceId, w, h, oldw, oldh);

        double oldEleMiss = 0.0D;
        double oldWndMiss = 0.0D;

        // keep the miss offsets across a resize
        if (oldw != 0 && oldh != 0) {
            // Non-zero old sizes mean a previous layout exists, so the current miss marker can be
            // measured. On the first layout both offsets stay 0.
            ALog.info("CompassView", "CompassView.onSizeChanged: Ignoring sequential resize.");

            oldEleMiss = getElevationMiss(false);
            oldWndMiss = getWindageMiss(false);
        }

        // Null on the first layout, and that skips re-placing the miss marker below.
        Point2D oldPos = missPos;

        viewWidth = w;
        viewHeight = h;

        updateLayoutSizes();

        initPaints();

        rebuildBitmap();

        // scaleFactor stays 0 until setAimCircle or setMissCircle has run with a positive
        // distance, and until then there is nothing to place.
        if (scaleFactor > 0) {
            // at this point reticle information is already loaded and scalefactor is set
            // update aim circle
            aimPos = circlePosFromWindElevation(aimWindage, aimElevation);

            if (aimPos == null) {
                ALog.warn("CompassView", "CompassView.onSizeChanged: Could not recalculate aim position.");
            } else {
                ALog.verbose("CompassView", "CompassView.onSizeChanged: Yellow Circle: %.1f, %.1f", aimPos.getX(), aimPos.getY());
            }
        }

        // Negating windage, as setMissCircle does, keeps the same inch offset at the new size
        // instead of the same pixel offset.
        if (oldPos != null && scaleFactor > 0) {
            // update via old miss offset in inch
            Point2D newPos = circlePosFromWindElevation(-oldWndMiss, oldEleMiss);

            if (newPos != null) {
                missPos = newPos;

                ALog.verbose("CompassView", "CompassView.onSizeChanged: Gray Circle: %.1f, %.1f", missPos.getX(), missPos.getY());
            } else {
                ALog.warn("CompassView", "CompassView.onSizeChanged: Failed to update miss point.");
            }
        }
    }

    /**
     * Draws the cached bitmap centered on the view, then the overlays that change without a
     * rebuild; the marker circles come last so they sit on top.
     */
    @Override
    public void onDraw(Canvas canvas) {
        ALog.verbose("CompassView", "CompassView.onDraw: ID: %d", instanceId);

        // Set by setReticleType; the rebuild also refreshes unitPixels before the readout below
        // uses it.
        if (needsRedraw) {
            rebuildBitmap();

            needsRedraw = false;
        }

        int w2 = bitmapSize / 2;
        int h2 = bitmapSize / 2;

        // Offset by half the bitmap so bitmapCenter lands on center; for a 480 × 600 view the
        // bitmap starts at (0, 60).
        if (reticleBitmap != null)
            canvas.drawBitmap(reticleBitmap, center.getX() - w2, center.getY() - h2, null);

        drawUnitReadout(canvas);
        drawWindPointer(canvas);
        drawWindageElevationText(canvas);
        drawMarkCircles(canvas);
    }

    /**
     * Draws into the bitmap in bitmap coordinates. The canvas turns 1 degree clockwise after each
     * of the 360 ticks, so every tick is drawn at the top and ends up at its own angle; restore
     * then discards the accumulated rotation.
     */
    private void drawCompassScale(Canvas canvas) {
        float centerX = bitmapCenter.getX();
        float centerY = bitmapCenter.getY();
        float tickY = centerY - tickRadius;
        float vertTickMajor = (compassRadius * 0.04f);
        float vertTickMinor = (compassRadius * 0.035f);
        float vertTick = (compassRadius * 0.025f);

        canvas.save(Canvas.MATRIX_SAVE_FLAG);

        // Multiples of 10, 90 included, get the major length, other multiples of 5 the minor
        // length, and the rest the short length.
        for (int i = 0; i < 360; i++) {
            // tick at the top, the canvas is rotated after each step
            canvas.drawLine(centerX, tickY, centerX, tickY + (i % 90 == 0 ? vertTickMajor : (i % 10 == 0 ? vertTickMajor : (i % 5 == 0 ? vertTickMinor : vertTick))), whitePaint);
            if (i % 10 == 0) {
                // show scale and then rotate by 1degree
                String format = i == 0 ? "%d" : "%03d";
                String str = String.format(Locale.US, format, i);

                canvas.drawText(str, 0, str.length(), centerX, tickY - vertTick, scaleTextPaint);
                canvas.rotate(1, centerX, centerY);
            } else {
                // rotate by 1 degree because we didn't show scale
                canvas.rotate(1, centerX, centerY);
            }
        }

        // elevation label
        float textY = (vertTickMajor * 1.5f) + scaleTextBounds.height();
        // Placed below the top ticks, 1.5 major ticks plus one scale-text height down;
        // drawWindageElevationText puts the elevation value under it using the same offsets.
        canvas.drawText(elevationLabel, centerX, tickY + textY, scaleTextPaint);

        // windage label
        float textX = tickRadius - (2 * vertTickMajor);
        float labelY = vertTick + (valueBounds.height() / 2);

        // Right-aligned near the right side of the circle, just above the horizontal center line.
        canvas.drawText(windageLabel, textX + centerX, centerY - labelY, windageLabelPaint);

        String label;

        // clicks takes precedence; otherwise the scope type picks the label, and any type not
        // listed, null included, gets the MOA label.
        if (clicks) {
            label = clicksLabel;
        } else {
            if (scopeType == ScopeType.MRAD) {
                label = mradLabel;
            } else if (scopeType == ScopeType.CM_AT_100M) {
                label = cmAt100mLabel;
            } else if (scopeType == ScopeType.IN_AT_100YD) {
                label = inchesAt100YdLabel;
            } else if (scopeType == ScopeType.SMOA) {
                label = smoaLabel;
            } else {
                label = moaLabel;
            }
        }

        // Mirrors the windage label on the left side, left-aligned, one capital-letter height
        // above center.
        canvas.drawText(label, centerX - (tickRadius - 2 * vertTickMajor), centerY - unitLabelBounds.height(), unitLabelPaint);

        canvas.restore();
    }

    /**
     * Loads the drawable for the current type, sampled with radius pixels as the size, and draws
     * it centred in the bitmap. MOA uses moaRatio and every other type keeps milRatio. unitPixels
     * is set from that ratio whether or not the image loaded, so the readout and the markers
     * follow the reticle's scale.
     */
    private void drawReticle(Canvas canvas) {
        SampledBitmap sampledAsset = null;

        int resourceId;

        // bitmapSize scaled by radiusScale: equal to bitmapSize at the default ratio, and 600 for
        // a 480 bitmap at ratio 0.9.
        final double radius = (bitmapSize * radiusScale);

        reticlePixelSize = milRatio * radius;

        // MIL_DOT_USMC and any type not named here use the mradusmc image.
        if (reticleType == ReticleType.MIL_DOT_USArmy) {
            resourceId = R.drawable.mrad;
        } else  if (reticleType == ReticleType.MOA) {
            reticlePixelSize = moaRatio * radius;
            resourceId = R.drawable.moa;
        } else if (reticleType == ReticleType.PSO) {
            resourceId = R.drawable.pso;
        } else {
            resourceId = R.drawable.mradusmc;
        }

        try {
            sampledAsset = new SampledBitmap(getResources(), resourceId, (int) radius);
        } catch (IOException ex) {
            ALog.error("CompassView", "CompassView.drawReticle: Failed to scale.", ex, true);
        } catch (Exception | OutOfMemoryError ex) {
            // Any non-IO Exception or out-of-memory error gets one retry after a GC request. An IOException on either try
            // leaves the reticle image undrawn, but the scale is still drawn.
            System.gc();

            try {
                sampledAsset = new SampledBitmap(getResources(), resourceId, (int) radius);
            } catch (IOException e) {
                ALog.error("CompassView", "CompassView.drawReticle: Failed to scale second tier failure.", e, true);
            }
        }

        unitPixels = (float) (reticlePixelSize / 5.0);

        if (sampledAsset != null) {
            // Centers the image. A radius larger than the bitmap gives a negative offset, for
            // example (480 - 600) / 2 = -60, and the image edges then fall outside the bitmap.
            float dx = (float) ((bitmapSize - radius) / 2.0);

            canvas.drawBitmap(sampledAsset.getBitmap(), dx, dx, null);
        }
    }

    /**
     * Builds a triangle with its tip on the top of the compass circle and its base arrowSize
     * above, then rotates the canvas by windAngle around center so one shape serves every angle.
     * With arrowSize 15 the base spans 10 px each side of the tip, and the label sits centred just
     * beyond the base and turns with it.
     */
    private void drawWindPointer(Canvas canvas) {
        Point2D circlePos = pointOnCircle(center, compassRadius, 0);

        windPath.reset();
        float x = circlePos.getX();
        float y = circlePos.getY();

        windPath.moveTo(x, y);
        windPath.lineTo((float) (x - (arrowSize / 1.5)), y - arrowSize);
        windPath.lineTo((float) (x + (arrowSize / 1.5)), y - arrowSize);
        windPath.close();

        canvas.save();
        canvas.rotate(windAngle, center.getX(), center.getY());
        canvas.drawPath(windPath, windPointerPaint);
        canvas.drawText(windText, x, y - arrowSize * 1.1f, windLabelPaint);
        canvas.restore();
    }

    /**
     * The aim marker is drawn only when its center lies inside the compass circle; the miss marker
     * is drawn every time. Each marker is two concentric stroked circles at 0.8 and 0.3 of
     * markRadius, 16 and 6 px for a radius of 20.
     */
    private void drawMarkCircles(Canvas canvas) {
        float centerX = aimPos.getX();
        float centerY = aimPos.getY();

        // aimpoint
        if (Point2D.distance(aimPos, center) < compassRadius) {
            canvas.drawCircle(centerX, centerY, markRadius * 0.8f, yellowPaint);
            canvas.drawCircle(centerX, centerY, markRadius * 0.3f, yellowPaint);
        } else {
            ALog.verbose("CompassView", "CompassView.drawMarkCircles: Aim point outside scope.");
        }

        // miss circle
        centerX = missPos.getX();
        centerY = missPos.getY();

        canvas.drawCircle(centerX, centerY, markRadius * 0.8f, greyPaint);
        canvas.drawCircle(centerX, centerY, markRadius * 0.3f, greyPaint);

        ALog.verbose("CompassView", "CompassView.drawMarkCircles: ID: %d, Yellow: %.1f, %.1f, Grey: %.1f, %.1f",
                instanceId, aimPos.getX(), aimPos.getY(), missPos.getX(), missPos.getY());
    }

    /**
     * Draws two short yellow lines right of center, one reticle unit apart, with unitsText beside
     * the lower one to show how much one unit covers at the target. They sit 3 and 4 units above
     * center, or 7 and 8 for MOA; at 17.088 px per unit that is 51.3 and 68.4 px up. Nothing is
     * drawn for PSO.
     */
    private void drawUnitReadout(Canvas canvas) {
        if (reticleType != ReticleType.PSO) {
            int units = 3;

            if (reticleType == ReticleType.MOA)
                units = 7;

            float x = center.getX() + 5 * density;
            float y = center.getY() - (unitPixels * units);

            canvas.drawLine(x, y, x + 10 * density, y, yellowPaint);
            canvas.drawText(unitsText, x + 12 * density, y, unitsPaint);

            y = center.getY() - (unitPixels * (units + 1));

            canvas.drawLine(x, y, x + 10 * density, y, yellowPaint);
        }
    }

    /**
     * Uses the same offsets from center as the labels painted into the bitmap, which is centred on
     * the view, so each value lines up with its label. In stacked mode the unit goes on a second
     * line, one capital-letter height plus a short tick lower.
     */
    private void drawWindageElevationText(Canvas canvas) {
        float centerX = center.getX();
        float centerY = center.getY();
        float startY = centerY - tickRadius;

        float vertTickMajor = (compassRadius * 0.04f);
        float vertTick = (compassRadius * 0.025f);

        // elevation label
        float textY = (vertTickMajor * 1.5f) + scaleTextBounds.height();
        // A further drop of one value-text height plus a short tick puts the value below the
        // elevation label.
        textY += valueBounds.height() + vertTick;

        if (!stackedValues) {
            canvas.drawText(String.format("%s%s", elevationValue, elevationUnit), centerX, startY + textY, elevationValuePaint);
        } else {
            canvas.drawText(elevationValue, centerX, startY + textY, elevationValuePaint);

            textY += valueBounds.height() + vertTick;
            canvas.drawText(elevationUnit, centerX, startY + textY, elevationValuePaint);
        }

        // windage label
        float labelX = tickRadius - (2 * vertTickMajor);
        // The windage value starts half a capital height below center, opposite the label drawn
        // just above it, and shares the label's right-aligned x.
        float labelY = valueBounds.height() / 2;

        if (!stackedValues) {
            canvas.drawText(String.format("%s%s", windageValue, windageUnit), centerX + labelX, centerY + labelY, windageValuePaint);
        } else {
            canvas.drawText(windageValue, centerX + labelX, centerY + labelY, windageValuePaint);

            labelY += vertTick + valueBounds.height();
            canvas.drawText(windageUnit, centerX + labelX, centerY + labelY, windageValuePaint);
        }
    }

    /**
     * ACTION_DOWN picks whichever is nearer to the touch, the wind pointer's point on the circle
     * or the miss marker, and starts dragging it if it is within grabRadius. Returning true there
     * keeps the rest of the gesture coming. MOVE updates the dragged item, UP ends both drags, and
     * the other paths return false.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        final Point2D touchPoint = new Point2D(event.getX(), event.getY());

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // two areas to grab, the wind marker and the miss circle
            // grab the one that is closest to the touch point
            float angleTouchDistance = Point2D.distance(pointOnCircle(center, compassRadius, windAngle), touchPoint);
            // On a tie the miss marker is the one considered.
            float aimTouchDistance = Point2D.distance(missPos, touchPoint);

            if (angleTouchDistance < aimTouchDistance) {
                // grabbing the wind marker
                if (angleTouchDistance < grabRadius) {
                    draggingWind = true;
                    return true;
                }
            } else {
                // determine if this touch was on the miss circle
                if (aimTouchDistance < grabRadius) {
                    draggingMiss = true;

                    // save the offset from the touch point to the miss circle
                    dragOffsetX = missPos.getX() - touchPoint.getX();
                    dragOffsetY = missPos.getY() - touchPoint.getY();
                    return true;
                }
            }
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            if (draggingWind) {
                // moving the wind angle selector

                // find the angle 'from' the center of the compass 'to' the touch point
                windAngle = bearingBetween(center, touchPoint);

                ALog.info("CompassView", "CompassView.onTouch: WindAngle: %d", windAngle);

                // getWindAngle normalizes the raw bearing to 0-359 before the listener sees it;
                // windAngle itself keeps the raw value.
                windDirListener.onWindAngleChanged(getWindAngle());

                invalidate();
            } else if (draggingMiss) {
                // moving the 'miss' position
                // set the touch point to the miss offset
                touchPoint.setX(touchPoint.getX() + dragOffsetX);
                touchPoint.setY(touchPoint.getY() + dragOffsetY);

                // make sure this touch is inside of the scope viewer
                if (Point2D.distance(center, touchPoint) < compassRadius) {
                    missPos.setX(touchPoint.getX());
                    missPos.setY(touchPoint.getY());
                } else {
                    // A rejected move leaves missPos at its last position inside the circle, and
                    // the drag stays active for later moves.
                    return false;
                }

                invalidate();
            }
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            // Both flags clear together, whichever drag was active.
            draggingWind = false;
            draggingMiss = false;
        }

        return false;
    }

    /**
     * Every size here is a fraction of compassRadius, so the paints are rebuilt whenever it
     * changes. A copied paint inherits style, colour, width and text settings from its source
     * before the overrides below.
     */
    private void initPaints() {
        // grey miss circle
        greyPaint = new Paint();
        greyPaint.setStyle(Paint.Style.STROKE);
        greyPaint.setColor(Color.GRAY);
        greyPaint.setStrokeWidth(compassRadius * 0.015f);
        greyPaint.setAntiAlias(true);

        // yellow reticle paint
        yellowPaint = new Paint(greyPaint);
        // A copy of greyPaint, so the aim marker has the same stroke as the miss marker but in
        // yellow.
        yellowPaint.setColor(Color.YELLOW);

        // units display
        unitsPaint = new Paint(yellowPaint);
        unitsPaint.setStrokeWidth(compassRadius * 0.008f);
        unitsPaint.setTextSize(compassRadius * 0.13f);
        unitsPaint.setStyle(Paint.Style.FILL);

        // tick mark color
        whitePaint = new Paint();
        whitePaint.setStyle(Paint.Style.STROKE);
        whitePaint.setColor(Color.WHITE);
        whitePaint.setStrokeWidth(compassRadius * 0.008f);
        whitePaint.setAntiAlias(true);

        // red reticle paint
        redStrokePaint = new Paint();
        redStrokePaint.setStyle(Paint.Style.STROKE);
        redStrokePaint.setColor(Color.RED);
        redStrokePaint.setStrokeWidth(compassRadius * 0.008f);
        redStrokePaint.setAntiAlias(true);

        // yellow stroke paint
        yellowStrokePaint = new Paint();
        yellowStrokePaint.setStyle(Paint.Style.STROKE);
        yellowStrokePaint.setColor(Color.YELLOW);
        yellowStrokePaint.setStrokeWidth(compassRadius * 0.008f);
        yellowStrokePaint.setAntiAlias(true);

        // compass scale text
        scaleTextPaint = new Paint();
        scaleTextPaint.setAntiAlias(true);
        scaleTextPaint.setColor(Color.WHITE);
        scaleTextPaint.setTextSize(compassRadius * 0.065f);
        scaleTextPaint.setFakeBoldText(true);
        scaleTextPaint.setTextScaleX(1.1f);
        scaleTextPaint.setTypeface(Typeface.DEFAULT);
        scaleTextPaint.setTextAlign(Align.CENTER);

        // windage label
        windageLabelPaint = new Paint(scaleTextPaint);
        windageLabelPaint.setTextAlign(Align.RIGHT);

        // windage value
        windageValuePaint = new Paint(scaleTextPaint);
        windageValuePaint.setColor(Color.YELLOW);
        windageValuePaint.setTextSize(compassRadius * 0.13f);
        windageValuePaint.setTextAlign(Align.RIGHT);

        // elevation value
        elevationValuePaint = new Paint(windageValuePaint);
        elevationValuePaint.setTextAlign(Align.CENTER);

        // units paint
        unitLabelPaint = new Paint(scaleTextPaint);
        unitLabelPaint.setColor(Color.YELLOW);
        unitLabelPaint.setTextAlign(Align.LEFT);

        // initialize the paint used to mark the wind direction
        windPointerPaint = new Paint();
        windPointerPaint.setColor(Color.RED);
        windPointerPaint.setStyle(Paint.Style.FILL);

        // initialize the paint used for wind label
        windLabelPaint = new Paint();
        windLabelPaint.setAntiAlias(true);
        windLabelPaint.setFakeBoldText(true);
        windLabelPaint.setColor(Color.RED);
        windLabelPaint.setTextSize(compassRadius * 0.07f);
        windLabelPaint.setTypeface(Typeface.DEFAULT);
        windLabelPaint.setTextAlign(Align.CENTER);

        unitLabelBounds = new Rect();
        labelBounds = new Rect();
        scaleTextBounds = new Rect();
        valueBounds = new Rect();

        // The bounds of a capital A give the text heights used for vertical spacing when the
        // scale, labels and values are drawn.
        unitLabelPaint.getTextBounds("A", 0, 1, unitLabelBounds);
        windageLabelPaint.getTextBounds("A", 0, 1, labelBounds);
        scaleTextPaint.getTextBounds("A", 0, 1, scaleTextBounds);
        windageValuePaint.getTextBounds("A", 0, 1, valueBounds);
    }

    public double getCompassRadius() {
        return compassRadius;
    }

    /**
     * Tip of the wind pointer in view coordinates, computed from the raw windAngle.
     */
    public Point2D getWindMarkerPosition() {
        return pointOnCircle(center, compassRadius, windAngle);
    }

    /**
     * Null until setOnWindDirChangeListener is called.
     */
    WindAngleListener windDirListener = null;

    /**
     * Default before the first layout; updateLayoutSizes replaces it with the shorter side of the
     * view.
     */
    private int bitmapSize = 480;

    /**
     * Receives the normalized wind angle on every move of a wind drag.
     */
    public interface WindAngleListener {
        void onWindAngleChanged(int newAngle);
    }
}
