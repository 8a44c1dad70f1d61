/*
 * Shows its first child rotated by the angle in that child's RotateLayoutParams, read from the
 * rotation attribute in XML. Measuring swaps the width and height specs for quarter turns, and
 * layout places the child in the rotated bounds of this view. Drawing turns the canvas back by the
 * angle, and touches are mapped through the same matrix into the child's frame. rotationMatrix and
 * rotatedBounds are computed in onLayout and shared by layout and touch dispatch.
 */
package si.telvanor.ballistic.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import si.telvanor.ballistic.AppStyleables;

/*
 * Layout which can rotate itself and hold child view.
 */

public class RotateLayout extends ViewGroup {

	/**
	 * Degrees, copied from the child's params in onMeasure.
	 */
	private int rotationAngle;

	private final Matrix rotationMatrix = new Matrix();

	private final Rect rotatedBounds = new Rect();
	private final RectF sourceRect = new RectF();

	private final RectF rotatedRect = new RectF();

	private final float[] touchPoint = new float[2];
	private final float[] mappedPoint = new float[2];

	/**
	 * Set when the angle changes, so onLayout recomputes the rotated bounds even if the size is
	 * unchanged.
	 */
	private boolean layoutDirty;

	public RotateLayout(Context context) {
		this(context, null);
	}

	public RotateLayout(Context context, AttributeSet attrs) {
		super(context, attrs);

		layoutDirty = true;
		setWillNotDraw(false);
	}

	public View getView() {
		return getChildAt(0);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		final View view = getView();
		if (view != null) {

			RotateLayoutParams layoutParams = (RotateLayoutParams) view
					.getLayoutParams();
			if (rotationAngle != layoutParams.rotation) {

				rotationAngle = layoutParams.rotation;
				layoutDirty = true;
			}

			// Angles such as 90, -90 or 270 give 90 here, so the child is measured with swapped
			// specs and this view takes the child's height as its width.
			if (Math.abs(this.rotationAngle % 180) == 90) {

				measureChild(view, heightMeasureSpec, widthMeasureSpec);
				setMeasuredDimension(
						resolveSize(view.getMeasuredHeight(), widthMeasureSpec),
						resolveSize(view.getMeasuredWidth(), heightMeasureSpec));
			} else {
				measureChild(view, widthMeasureSpec, heightMeasureSpec);
				setMeasuredDimension(
						resolveSize(view.getMeasuredWidth(), widthMeasureSpec),
						resolveSize(view.getMeasuredHeight(),
								heightMeasureSpec));
			}
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	@Override
	protected void onLayout(final boolean changed, final int left, final int top,
			final int right, final int bottom) {

		if (layoutDirty || changed) {

			final RectF sourceRect = this.sourceRect;
			final RectF rotatedRect = this.rotatedRect;

			// Example: a 200x100 view turned 90 degrees about (100, 50) maps to bounds 50, -50,
			// 150, 150. That is a 100x200 slot centred on this view, for the child.
			sourceRect.set(0, 0, right - left, bottom - top);

			rotationMatrix.setRotate(rotationAngle, sourceRect.centerX(),
					sourceRect.centerY());
			rotationMatrix.mapRect(rotatedRect, sourceRect);
			rotatedRect.round(rotatedBounds);

			layoutDirty = false;
		}

		final View view = getView();
		if (view != null) {

			view.layout(rotatedBounds.left, rotatedBounds.top,
					rotatedBounds.right, rotatedBounds.bottom);
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {

		canvas.save();

		// Rotating by the negated angle about the centre turns the child, laid out in the rotated
		// slot, back to fill this view; touches use the inverse (+angle) rotation.
		canvas.rotate(-rotationAngle, getWidth() / 2.0f, getHeight() / 2.0f);
		super.dispatchDraw(canvas);

		canvas.restore();
	}

	@Override
	public ViewParent invalidateChildInParent(int[] location, Rect dirty) {

		// Invalidates the whole layout, since the child's dirty rectangle is in its own unrotated
		// coordinates.
		invalidate();
		return super.invalidateChildInParent(location, dirty);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {

		touchPoint[0] = event.getX();
		touchPoint[1] = event.getY();

		// Maps the touch into the child's unrotated frame. The original location is restored after
		// dispatch.
		rotationMatrix.mapPoints(mappedPoint, touchPoint);
		event.setLocation(mappedPoint[0], mappedPoint[1]);

		final boolean handled = super.dispatchTouchEvent(event);
		event.setLocation(touchPoint[0], touchPoint[1]);
		return handled;
	}

	@Override
	public LayoutParams generateLayoutParams(AttributeSet attrs) {
		return new RotateLayoutParams(getContext(), attrs);
	}

	@Override
	protected boolean checkLayoutParams(LayoutParams p) {
		// Params of other types are converted by generateLayoutParams(LayoutParams), which leaves
		// rotation at 0.
		return p instanceof RotateLayoutParams;
	}

	@Override
	protected LayoutParams generateLayoutParams(LayoutParams p) {
		return new RotateLayoutParams(p);
	}

	public static class RotateLayoutParams extends LayoutParams {

		public int rotation;

		public RotateLayoutParams(ViewGroup.LayoutParams original) {
			super(original);
		}

		public RotateLayoutParams(Context context, AttributeSet attrs) {
			super(context, attrs);

			TypedArray typedArray = context.obtainStyledAttributes(attrs,
					AppStyleables.ParameterStyleables.RotateLayout_Layout);
			// Reads index 0 of the styleable array as the rotation, defaulting to 0 degrees.
			rotation = typedArray.getInt(0, 0);
			typedArray.recycle();
		}

	}

}
