/*
 * Draws a round compass dial with a red compass arrow and a shoot arrow, plus text readouts of
 * wind speed, shoot angle, compass angle and the angle between them, and lets the user drag the
 * shoot arrow around the dial. The degree ticks and fixed labels are painted into an offscreen
 * bitmap each time the view size changes; each onDraw then copies that bitmap and draws the
 * changing readouts and arrows on top. Integer.MAX_VALUE marks an angle as unknown, shown as the
 * not-available text, and the relative angle is recomputed whenever the compass or shoot angle
 * changes and both are known. Sizes, paints and the bitmap all scale from a radius derived from
 * the smaller view side, and center and arrowPath are only set once onSizeChanged has run.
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
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.Locale;
import java.util.Random;

import si.telvanor.bt.log.ALog;
import si.telvanor.ballistic.AppStyleables;
import si.telvanor.ballistic.lite.R;
import si.telvanor.ballistic.utils.Point2D;

public class EnvCompassView extends View implements View.OnTouchListener
{
	private static final String TAG = EnvCompassView.class.getName();
	/**
	 * Fraction of the smaller view side used as the dial diameter, since radius is this times
	 * bitmapSize halved.
	 */
	private final float radiusRatio;
	@SuppressWarnings("FieldCanBeLocal")
	private final Context context;
	@SuppressWarnings("FieldCanBeLocal")
	private final int instanceId;

	private String notAvailableText;
	private String windSpeedLabel;
	private String relativeWindLabel;
	private String shootLabel;
	private String windLabel;
	private String degreeUnit;

	private Point2D center;
	private Point2D bitmapCenter;
	private int viewWidth;
	private int viewHeight;
	private int bitmapSize;
	private int radius;
	private int tickInset;
	private float touchRadius;
	/**
	 * Integer.MAX_VALUE means unknown; the string getters and drawArrows test for it before using
	 * the value.
	 */
	private int compassAngle = Integer.MAX_VALUE;
	private int shootAngle = Integer.MAX_VALUE;
	private int relativeAngle = Integer.MAX_VALUE;
	private int arrowSize;
	/**
	 * One path shared by both arrows; drawArrows resets it before building each triangle.
	 */
	private Path arrowPath;

	private Paint tickPaint;
	private Paint strokeRedPaint;
	private Paint strokeYellowPaint;
	private Paint compassTextPaint;
	private Paint compassArrowPaint;
	private Paint labelPaint;
	private Paint shootTextPaint;
	private Paint shootArrowPaint;
	/**
	 * Bounds of the letter "A" in labelPaint; its height pushes the shoot arrow inward from the
	 * dial edge.
	 */
	private Rect textBounds;

	/**
	 * Offscreen copy of the static dial, rebuilt by createDialBitmap on size changes; bitmapCanvas
	 * draws into it.
	 */
	Bitmap dialBitmap;
	Canvas bitmapCanvas;
	String windSpeedText;
	private boolean dragging = false;

	public EnvCompassView(Context context)
	{
		this(context, null, 0);
	}

	public EnvCompassView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public EnvCompassView(Context context, AttributeSet attrs, int defaultStyle)
	{
		super(context, attrs, defaultStyle);
		this.context = context;
		instanceId = new Random().nextInt(9999);
		if (attrs != null)
		{
			// Reads the first CompassControl attribute, falling back to 0.672 when it is not set.
			TypedArray attributes = context.obtainStyledAttributes(attrs, AppStyleables.ParameterStyleables.CompassControl);
			radiusRatio = attributes.getFloat(0, 0.672f);
			attributes.recycle();
		}
		else
		{
			radiusRatio = 0.672f;
		}

		ALog.info(TAG, "CompassView.CompassView: ID: %d, RadiusRatio: %.3f", instanceId, radiusRatio);
		// radius is still 0 here, so the paints built now have zero text size and stroke width
		// until onSizeChanged calls initPaints again.
		initialize();
	}

	public void initialize()
	{
		Resources res = context.getResources();
		notAvailableText = res.getString(R.string.not_available);
		windSpeedLabel = res.getString(R.string.kestrel_wind_speed);
		relativeWindLabel = res.getString(R.string.kestrel_relative_wind);
		shootLabel = res.getString(R.string.kestrel_shoot);
		windLabel = res.getString(R.string.kestrel_wind);
		degreeUnit = getResources().getString(R.string.degree_unit);

		// In the layout editor, sample values are shown so the preview has content; at runtime
		// every value starts unknown.
		if (!isInEditMode())
		{
			windSpeedText = notAvailableText;
			shootAngle = Integer.MAX_VALUE;
			compassAngle = Integer.MAX_VALUE;
			relativeAngle = Integer.MAX_VALUE;
		}
		else
		{
			windSpeedText = "3.6m/s";
			shootAngle = 250;
			compassAngle = 45;
			relativeAngle = 20;
		}

		initPaints();

		setFocusable(true);
		setFocusableInTouchMode(true);
		setOnTouchListener(this);
	}

	/**
	 * Returns all readouts to the unknown state and redraws.
	 */
	public void reset()
	{
		windSpeedText = notAvailableText;
		shootAngle = Integer.MAX_VALUE;
		compassAngle = Integer.MAX_VALUE;
		relativeAngle = Integer.MAX_VALUE;
		invalidate();
		requestLayout();
	}

	/**
	 * Converts a clockwise angle in degrees from 12 o'clock into screen coordinates, where y grows
	 * downward so the cosine term is subtracted. Example: center (100,100), radius 50, angle 90
	 * gives x = 150, y = 100, the right edge.
	 */
	private static Point2D polarToPoint(Point2D center, int radius, int angle)
	{
		float x, y;

		y = (float)(center.getY() - radius * Math.cos(Math.toRadians(angle)));
		x = (float)(center.getX() + radius * Math.sin(Math.toRadians(angle)));

		return new Point2D(x, y);
	}

	/**
	 * Sets wind speed string.
	 *
	 * @param windSpeed wind speed string
	 */
	@SuppressWarnings("unused")
	public void setWindSpeed(String windSpeed)
	{
		// Redraws only when the text actually changes.
		if (!windSpeedText.equals(windSpeed))
		{
			windSpeedText = windSpeed;
			invalidate();
			requestLayout();
		}
	}

	/**
	 * Gets azimuth angle, 0..360, 0 is due north.
	 *
	 * @return azimuth angle.
	 */
	public int getCompassAngle()
	{
		// Adds 360 once to a negative angle, so -30 becomes 330.
		int angle = compassAngle;
		if (compassAngle < 0)
			angle += 360;
		return angle;
	}

	/**
	 * Sets compass angle.
	 *
	 * @param azimuth azimuth angle
	 */
	public void setCompassAngle(int azimuth)
	{
		if (compassAngle != azimuth)
		{
			compassAngle = azimuth;
			updateRelativeAngle();
			invalidate();
		}
	}

	private void updateRelativeAngle()
	{
		// Only computed once both angles are known.
		// Example: compass 45, shoot 250 gives 45-250 = -205, which becomes 155.
		if (shootAngle != Integer.MAX_VALUE && compassAngle != Integer.MAX_VALUE)
		{
			// Uses the normalized getters so a negative stored angle still gives a result from the
			// same 0..359 base.
			relativeAngle = getCompassAngle() - getShootAngle();
			if (relativeAngle < 0)
				relativeAngle += 360;
			invalidate();
			requestLayout();
		}
	}

	private String getRelativeAngleString()
	{
		if (relativeAngle == Integer.MAX_VALUE)
			return notAvailableText;
		else
			return "" + relativeAngle + degreeUnit;
	}

	private String getShootAngleString()
	{
		if (shootAngle == Integer.MAX_VALUE)
			return notAvailableText;
		else
			return "" + getShootAngle() + degreeUnit;
	}

	private String getCompassAngleString()
	{
		if (compassAngle == Integer.MAX_VALUE)
			return notAvailableText;
		else
			return "" + compassAngle + degreeUnit;
	}

	public int getShootAngle()
	{
		int angle = shootAngle;
		if (shootAngle < 0)
			angle += 360;
		return angle;
	}

	/**
	 * This method does not invalidate itself; updateRelativeAngle redraws only when both angles
	 * are known, and the drag path in onTouch invalidates on its own.
	 */
	public void setShootAngle(int angle)
	{
		if (shootAngle != angle)
		{
			shootAngle = angle;
			updateRelativeAngle();
		}
	}

	/**
	 * Returns Integer.MAX_VALUE while either angle is unknown.
	 */
	public int getRelativeAngle()
	{
		return relativeAngle;
	}

	private void updateSizes()
	{
		ALog.verbose(TAG, "EnvCompassView.setViewSize: ID: %d", instanceId);

		arrowPath = new Path();
		bitmapSize = Math.min(viewWidth, viewHeight);
		center = new Point2D(viewWidth /2, viewHeight /2);
		bitmapCenter = new Point2D(bitmapSize / 2, bitmapSize / 2);
		// Example for a 400x600 view: bitmapSize 400, center (200,300), radius (int)(0.672 * 400)
		// / 2 = 268 / 2 = 134, tickInset 127, arrowSize 12, touchRadius 134.
		radius = (int)(radiusRatio * bitmapSize) / 2;
		tickInset = (int)(radius * 0.95f);
		touchRadius = radius;
		arrowSize = (int)(radius * 0.09f);
	}

	private void createDialBitmap()
	{
		// A zero size, such as before the first layout, would make Bitmap.createBitmap fail, so no
		// bitmap is built.
		if (bitmapSize <= 0)
			return;
		if (dialBitmap != null)
		{
			// Frees the old bitmap's pixels before it is replaced with one of the new size.
			dialBitmap.recycle();
			dialBitmap = null;
		}
		dialBitmap = Bitmap.createBitmap(bitmapSize, bitmapSize, Bitmap.Config.ARGB_8888);
		bitmapCanvas = new Canvas(dialBitmap);
		drawDial(bitmapCanvas);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);

		ALog.verbose(TAG, "EnvCompassView.onSizeChanged: ID: %d, New: %dx%d, Old: %dx%d", instanceId, w, h, oldw, oldh);

		viewWidth = w;
		viewHeight = h;
		// Order matters: sizes set radius, paints scale from radius, and the dial bitmap is drawn
		// with those paints.
		updateSizes();
		initPaints();
		createDialBitmap();
	}

	@Override
	public void onDraw(Canvas canvas)
	{
		ALog.verbose(TAG, "EnvCompassView.onDraw: ID: %d", instanceId);
		if (dialBitmap != null)
			canvas.drawBitmap(dialBitmap, center.getX() - bitmapSize / 2, center.getY() - bitmapSize / 2, null);
		drawReadouts(canvas);
		drawArrows(canvas);
	}

	/**
	 * Draws in bitmap coordinates: every tick and label is drawn straight up at 12 o'clock, then
	 * the canvas turns one degree about the center, so after 360 steps the marks ring the dial.
	 */
	private void drawDial(Canvas canvas)
	{
		float x1, x2, y1, y2, x, y;
		String lbl, lblFmt;

		x = bitmapCenter.getX();
		y = bitmapCenter.getY();
		y1 = y - tickInset;

		final float longTick = radius * 0.04f;
		final float mediumTick = radius * 0.035f;
		final float shortTick = radius * 0.025f;

		// Saves the matrix so restore can undo the 360 one-degree rotations before the centered
		// labels below are drawn.
		canvas.save(Canvas.MATRIX_SAVE_FLAG);

		for (int i = 0; i < 360; i++)
		{
			x1 = x;
			x2 = x;
			// Draw a tick every degree
			if (i % 90 == 0)
				y2 = y1 + longTick;
			else if (i % 10 == 0)
				y2 = y1 + longTick;
			else if (i % 5 == 0)
				y2 = y1 + mediumTick;
			else
				y2 = y1 + shortTick;

			canvas.drawLine(x1, y1, x2, y2, tickPaint);

			// Draw azimuth string every ten degrees
			if (i % 10 == 0)
			{
				// Labels other than the four cardinal letters are padded to three digits, so 10
				// reads "010".
				lblFmt = (i == 0) ? "%d" : "%03d";

				if (i == 0)
					lbl = "N";
				else if (i == 90)
					lbl = "E";
				else if (i == 180)
					lbl = "S";
				else if (i == 270)
					lbl = "W";
				else
					lbl = String.format(Locale.US, lblFmt, i);

				// Places the label just outside the tick, centered on it by labelPaint's center
				// alignment.
				canvas.drawText(lbl, 0, lbl.length(), x1, y1 - shortTick, labelPaint);

				canvas.rotate(1.0f, x, y);
			}
			else
			{
				canvas.rotate(1.0f, x, y);
			}
		}

		canvas.restore();

		// Draw wind speed label
		float yOff = radius * 0.45f;
		canvas.drawText(windSpeedLabel, x, y - yOff, labelPaint);

		// Draw relative wind label
		yOff = radius * 0.13f;
		canvas.drawText(relativeWindLabel, x, y - yOff, labelPaint);

		Paint p = new Paint(labelPaint);
		yOff = radius * 0.20f;
		float xOff = radius * 0.25f;
		canvas.drawText(shootLabel, x - xOff, y + yOff, p);
		canvas.drawText(windLabel, x + xOff, y + yOff, p);

		p.setColor(Color.YELLOW);
		p.setTextSize(radius * 0.12f);
	}

	/**
	 * Drawn every frame because these values change; yellow text sits below the matching captions
	 * drawn into the dial bitmap.
	 */
	private void drawReadouts(Canvas canvas)
	{
		float yOff, xOff;

		// Draw shoot and compass angles
		Paint p = new Paint(labelPaint);
		p.setColor(Color.YELLOW);
		p.setTextSize(radius * 0.12f);

		yOff = radius * 0.34f;
		xOff = radius * 0.25f;
		float x = center.getX();
		float y = center.getY();
		canvas.drawText(getShootAngleString(), x - xOff, y + yOff, p);
		xOff = radius * 0.30f;
		canvas.drawText(getCompassAngleString(), x + xOff, y + yOff, p);

		// Draw relative wind angle
		yOff = radius * 0.08f;
		p.setTextSize(radius * 0.18f);
		canvas.drawText(getRelativeAngleString(), x, y + yOff, p);

		// Draw wind speed
		yOff = radius * 0.24f;
		canvas.drawText(windSpeedText, x, y - yOff, p);
	}

	private void drawArrows(Canvas canvas)
	{
		// p0 is the top of the dial; both arrows are built there and then the canvas is rotated
		// about the center by their angle.
		Point2D p0 = polarToPoint(center, radius, 0);
		float x0 = p0.getX();
		float y0 = p0.getY();

		if (compassAngle != Integer.MAX_VALUE)
		{
			arrowPath.reset();
			arrowPath.moveTo(x0, y0);
			// Tip on the dial edge with the base arrowSize further out, so the compass arrow
			// points inward; with arrowSize 12 the base is 16 pixels wide.
			arrowPath.lineTo((float)(x0 - (arrowSize / 1.5)), y0 - arrowSize);
			arrowPath.lineTo((float)(x0 + (arrowSize / 1.5)), y0 - arrowSize);
			arrowPath.close();

			// Arrow
			canvas.save();
			// Positive Canvas rotation turns clockwise on screen, matching the clockwise angles of
			// polarToPoint.
			canvas.rotate(getCompassAngle(), center.getX(), center.getY());
			canvas.drawPath(arrowPath, compassArrowPaint);

			// Label
			canvas.drawText(windLabel, x0, y0 - arrowSize * 1.1f, compassTextPaint);
			canvas.restore();
		}

		if (shootAngle != Integer.MAX_VALUE)
		{
			// The shoot arrow sits inside the ring, its tip toward the edge and its base further
			// in, with its label below it.
			float y = y0;

			// Shift arrow inwards by a margin plus the label text height
			y += radius * 0.04f + textBounds.height();

			arrowPath.reset();
			arrowPath.moveTo(x0, y);
			arrowPath.lineTo((float)(x0 - (arrowSize / 1.5)), arrowSize + y);
			arrowPath.lineTo((float)(x0 + (arrowSize / 1.5)), arrowSize + y);
			arrowPath.close();

			// Arrow
			canvas.save();
			canvas.rotate(getShootAngle(), center.getX(), center.getY());
			canvas.drawPath(arrowPath, shootArrowPaint);

			// Label
			canvas.drawText(shootLabel, x0, y + arrowSize * 1.8f, shootTextPaint);
			canvas.restore();
		}
	}

	/**
	 * atan2 with screen y measures clockwise from 3 o'clock in -180..180; adding 90 moves zero to
	 * 12 o'clock. Example: a touch up and to the left gives -135 + 90 = -45, which getShootAngle
	 * reports as 315.
	 */
	private static int angleBetween(Point2D center, Point2D other)
	{
		return (int)(Math.atan2(other.getY() - center.getY(), other.getX() - center.getX()) * 180 / Math.PI) + 90;
	}

	/**
	 * A press within touchRadius of the shoot arrow's point on the dial starts a drag and returns
	 * true so the gesture keeps coming here; moves then follow the finger until release. All other
	 * events return false.
	 */
	@Override
	public boolean onTouch(View view, MotionEvent event)
	{
		boolean r = true;
		Point2D touch = new Point2D(event.getX(), event.getY());

		if (event.getAction() == MotionEvent.ACTION_DOWN)
		{
			double distance = Point2D.distance(polarToPoint(center, radius, shootAngle), touch);
			if (distance < touchRadius)
			{
				dragging = true;
				return r;
			}
		}
		else if (event.getAction() == MotionEvent.ACTION_MOVE)
		{
			if (dragging)
			{
				setShootAngle(angleBetween(center, touch));
				ALog.info(TAG, "KestrelCompassView.onTouch: Shot Angle", shootAngle);
				invalidate();
			}
		}
		else if (event.getAction() == MotionEvent.ACTION_UP)
		{
			dragging = false;
		}

		return false;
	}

	/**
	 * Initializes paint objects based on current radius.
	 */
	private void initPaints()
	{
		float strokeWidth = 1.0f;

		tickPaint = new Paint();
		tickPaint.setStyle(Style.STROKE);
		tickPaint.setColor(Color.WHITE);
		strokeWidth = radius * 0.008f;
		tickPaint.setStrokeWidth(strokeWidth);
		tickPaint.setAntiAlias(true);

		strokeRedPaint = new Paint();
		strokeRedPaint.setStyle(Style.STROKE);
		strokeRedPaint.setColor(Color.RED);
		strokeWidth = radius * 0.008f;
		strokeRedPaint.setStrokeWidth(strokeWidth);
		strokeRedPaint.setAntiAlias(true);

		strokeYellowPaint = new Paint();
		strokeYellowPaint.setStyle(Style.STROKE);
		strokeYellowPaint.setColor(Color.YELLOW);
		strokeWidth = radius * 0.008f;
		strokeYellowPaint.setStrokeWidth(strokeWidth);
		strokeYellowPaint.setAntiAlias(true);

		labelPaint = new Paint();
		labelPaint.setAntiAlias(true);
		labelPaint.setColor(Color.WHITE);
		labelPaint.setTextSize(radius * 0.065f);
		labelPaint.setFakeBoldText(true);
		labelPaint.setTextScaleX(1.1f);
		labelPaint.setTypeface(Typeface.DEFAULT);
		labelPaint.setTextAlign(Align.CENTER);

		// Compass arrow and label
		compassArrowPaint = new Paint();
		compassArrowPaint.setColor(Color.RED);
		compassArrowPaint.setStyle(Style.FILL);
		compassTextPaint = new Paint();
		compassTextPaint.setAntiAlias(true);
		compassTextPaint.setFakeBoldText(true);
		compassTextPaint.setColor(Color.RED);
		compassTextPaint.setTextSize(radius * 0.07f);
		compassTextPaint.setTypeface(Typeface.DEFAULT);
		compassTextPaint.setTextAlign(Align.CENTER);

		textBounds = new Rect();
		// Measures a capital letter to get a text height for offsetting the shoot arrow.
		labelPaint.getTextBounds("A", 0, 1, textBounds);

		// Shoot paints start as copies of the compass paints so they share style and text size.
		shootArrowPaint = new Paint(compassArrowPaint);
		shootArrowPaint.setColor(Color.RED);
		shootTextPaint = new Paint(compassTextPaint);
		shootTextPaint.setColor(Color.RED);
	}

}
