/*
 * Draws a target bitmap in a square as wide as the shorter display side and marks an impact point
 * and a hold point on it. initFromDisplay, run by each constructor, sets the size, the center and
 * the pixel scales that updateImpact and updateHold use to place their points. onDraw then paints
 * the markers. It shows MISS text instead of the impact dot, and omits the hold marker, when the
 * respective point lies outside the drawn range.
 */
package si.telvanor.ballistic.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

import java.io.IOException;

import si.telvanor.ballistic.lite.R;
import si.telvanor.ballistic.utils.Point2D;
import si.telvanor.ballistic.utils.SampledBitmap;
import si.telvanor.bt.log.ALog;

public class TargetView extends View {
	private static final String tag = TargetView.class.getName();

	// Target compass radius as part of the view size
	private static double compassScale = 0.205;

	/**
	 * Fraction of viewSize that covers 20 units of elevation from the center; it sets
	 * verticalScale.
	 */
	private static double scopeScale = 0.354;

	/**
	 * Defaults kept only when initFromDisplay returns early in the layout editor.
	 */
	private int viewSize = 480;
	private int compassRadius = 255; // Target compass radius in pixels

	private boolean miss = false;
	private boolean hold = false;
	private double horizontalScale;
	private double verticalScale;

	private Point2D center;
	private Point2D impactPoint;
	private Point2D holdPoint;
	private Bitmap targetBitmap;
	private float density;
	private Paint greyPaint;

	private Paint missPaint;
	private Paint impactPaint;

	public TargetView(final Context context) {
		super(context);
		initPaints();
		initFromDisplay(context);
		this.setFocusable(true);
		this.setFocusableInTouchMode(true);
	}

	public TargetView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		initPaints();
		initFromDisplay(context);
		this.setFocusable(true);
		this.setFocusableInTouchMode(true);
	}

	public TargetView(final Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initPaints();
		initFromDisplay(context);
		this.setFocusable(true);
		this.setFocusableInTouchMode(true);
	}

	/**
	 * Mark impact point on target view bitmap
	 * 
	 * @param windage
	 *            in mils
	 * @param elevation
	 *            in mils
	 */
	public void updateImpact(double windage, double elevation) {
		// Beyond 10 units across or 20 vertically, the impact dot is replaced by MISS text at the
		// center.
		miss = Math.abs(windage) > 10 || Math.abs(elevation) > 20;
		// Example on a 1080x1920 display: the scales are about 22.67 and 19.1 px per unit, so
		// windage 2 and elevation 1 put the impact near (585.3, 520.9).
		impactPoint = new Point2D(center.getX() + (float) (horizontalScale * windage),
				center.getY() - (float) (verticalScale * elevation));
		postInvalidate();
	}

	/**
	 * Mark hold point on target view bitmap
	 * 
	 * @param windage
	 *            in mils
	 * @param elevation
	 *            in mils
	 */
	public void updateHold(double windage, double elevation) {
		// Past 9.75 units across or 20 vertically, no hold marker is drawn.
		hold = Math.abs(windage) > 9.75 || Math.abs(elevation) > 20;
		// Unlike the impact, positive elevation moves the hold point down (larger y).
		holdPoint = new Point2D(center.getX() + (float) (horizontalScale * windage),
				center.getY() + (float) (verticalScale * elevation));
		postInvalidate();
	}

	private void initFromDisplay(Context context) {
		// Skip in the layout editor
		if (isInEditMode()) {
			return;
		}

		DisplayMetrics metrics = new DisplayMetrics();
		((WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay().getMetrics(metrics);

		// Uses the shorter display side, so the square fits within the display in either
		// orientation.
		viewSize = Math.min(metrics.widthPixels, metrics.heightPixels);
		compassRadius = (int) (viewSize * compassScale);
		int scopeSize = (int) (viewSize * scopeScale);

		// 9.75 mil - horizontal span from center
		horizontalScale = compassRadius / 9.75;
		// 20 mil - vertical span from center
		verticalScale = scopeSize / 20.0;
		// Integer division centres on whole pixels; for example, 1080 gives (540, 540).
		center = new Point2D(viewSize / 2, viewSize / 2);
		SampledBitmap sb = null;
		density = metrics.density;
		// An IOException is logged without retry; any other exception triggers a garbage
		// collection and one more load attempt. If both fail, targetBitmap and the points stay
		// unset.
		try {
			sb = new SampledBitmap(getResources(), R.drawable.target,
					viewSize);
		} catch (IOException ex) {
			ALog.error(tag, "TargetView.SetViewSize: ", ex, true);
		} catch (Exception ex) {
			System.gc();
			try {
				sb = new SampledBitmap(getResources(), R.drawable.target,
						viewSize);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		if (sb != null) {
			targetBitmap = sb.getBitmap();
			holdPoint = new Point2D(center.getX(), center.getY());
			impactPoint = new Point2D(center.getX(), center.getY());
		}
	}

	@Override
	public void onDraw(final Canvas canvas) {
		super.onDraw(canvas);

		// Skip in the layout editor
		if (isInEditMode()) {
			return;
		}

		// The bitmap is drawn at the view origin, unscaled.
		canvas.drawBitmap(targetBitmap, 0, 0, null);

		if (!hold) {
			canvas.drawCircle(holdPoint.getX(), holdPoint.getY(),
					5 * density, greyPaint);
			canvas.drawText("HOLD",
					holdPoint.getX() - 15 * density, holdPoint.getY() - 10
							* density, greyPaint);
		}

		if (miss) {
			canvas.drawText("MISS",
					center.getX() - 15 * density, center.getY() - 10
							* density, missPaint);
		} else {
			canvas.drawCircle(impactPoint.getX(),
					impactPoint.getY(), 5 * density, impactPaint);
		}
	}

	private void initPaints() {
		// Shared text size for all markers, taken from the milDistanceSize dimension.
		int textSize = getResources().getDimensionPixelSize(
				R.dimen.milDistanceSize);
		greyPaint = new Paint();
		greyPaint.setStyle(Paint.Style.FILL);
		greyPaint.setTextSize(textSize);
		greyPaint.setColor(Color.GRAY);

		// The copies keep the fill style and text size; impactPaint inherits yellow from
		// missPaint.
		missPaint = new Paint(greyPaint);
		missPaint.setColor(Color.YELLOW);

		impactPaint = new Paint(missPaint);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Ignores the parent's constraints and always reports a viewSize square.
		super.onMeasure(viewSize, viewSize);
		setMeasuredDimension(viewSize, viewSize);
	}

	public double getCompassRadius() {
		return compassRadius;
	}
}
