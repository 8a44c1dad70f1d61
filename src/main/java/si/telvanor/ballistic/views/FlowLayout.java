/*
 * Lays children out left to right and wraps onto a new row when the next child would cross the
 * right edge, like words in a paragraph. onMeasure measures each visible child with at most the
 * inner width, simulates the wrapping to find its own height, and stores the largest child height
 * plus vertical spacing in lineHeight; onLayout then advances every row by that single lineHeight.
 * Per-child spacing comes from FlowLayoutParams, which the generate overrides create with 1 pixel
 * each way. The reported width always equals the width given by the parent.
 */
package si.telvanor.ballistic.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class FlowLayout extends ViewGroup
{

	/**
	 * Largest child height plus verticalSpacing over all visible children, set in onMeasure and
	 * used by onLayout as the height of every row.
	 */
	private int lineHeight;

	public FlowLayout(Context context)
	{
		super(context);
	}

	public FlowLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int widthSize = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
		int heightSize = MeasureSpec.getSize(heightMeasureSpec) - getPaddingTop() - getPaddingBottom();

		// Initialize variables used to calculate the view's total size
		int myWidth = 0;
		int myHeight = 0;

		final int count = getChildCount();

		int xpos = getPaddingLeft();
		int ypos = getPaddingTop();

		int childHeightMeasureSpec;
		// An AT_MOST height is passed on as a cap; for any other mode children may take any
		// height.
		if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST)
		{
			childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.AT_MOST);
		}
		else
		{
			childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		}

		int lineHeight = 0;

		for (int i = 0; i < count; i++)
		{
			View child = getChildAt(i);

			if (child.getVisibility() != GONE)
			{
				// Measure the child.
				FlowLayoutParams lp = (FlowLayoutParams)child.getLayoutParams();
				child.measure(MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.AT_MOST), childHeightMeasureSpec);
				myWidth = child.getMeasuredWidth();
				// lineHeight is never reset per row, so it holds the maximum over all children
				// seen so far.
				lineHeight = Math.max(lineHeight, child.getMeasuredHeight() + lp.verticalSpacing);

				// Example: inner width 300, left padding 10, xpos 250 and a child 80 wide gives
				// 330 > 310, so the child starts a new row.
				if (xpos + myWidth > widthSize + getPaddingLeft())
				{
					xpos = getPaddingLeft();
					ypos += lineHeight;
				}

				xpos += myWidth + lp.horizontalSpacing;
			}
		}

		// Save for child positioning later on
		this.lineHeight = lineHeight;

		// Report our final dimensions.
		myWidth = widthSize + getPaddingLeft() + getPaddingRight();

		// UNSPECIFIED reports the content height; AT_MOST reports it only if it fits under the
		// cap, else the cap; EXACTLY reports the given size.
		if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED)
			myHeight = ypos + lineHeight + getPaddingBottom();
		else if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST && ypos + lineHeight < heightSize + getPaddingTop())
			myHeight = ypos + lineHeight + getPaddingBottom();
		else
			myHeight = heightSize + getPaddingTop() + getPaddingBottom();

		setMeasuredDimension(myWidth, myHeight);
	}

	// Override to allow type-checking of LayoutParams.
	@Override
	protected ViewGroup.LayoutParams generateDefaultLayoutParams()
	{
		// Children added without params get 1 pixel horizontal and vertical spacing.
		return new FlowLayoutParams(1, 1);
	}

	@Override
	protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p)
	{
		return new FlowLayoutParams(1, 1, p);
	}

	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p)
	{
		// Returning false for other params makes ViewGroup convert them through
		// generateLayoutParams when a child is added.
		return p instanceof FlowLayoutParams;
	}

	/**
	 * Places children in reading order; when one wraps, the children of the finished row, from
	 * lastChild up to the one before it, are laid out again from the left padding, and the last
	 * row is laid out the same way after the loop. The wrap test compares against r - l, the full
	 * width.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		final int count = getChildCount();
		int width = r - l;
		int xpos = getPaddingLeft();
		int ypos = getPaddingTop();
		int lastOffset = 0;
		int lastChild = 0;

		for (int i = 0; i < count; i++)
		{
			View child = getChildAt(i);
			if (child.getVisibility() != GONE)
			{
				int childw = child.getMeasuredWidth();
				int childh = child.getMeasuredHeight();

				FlowLayoutParams lp = (FlowLayoutParams)child.getLayoutParams();

				// Fix position
				if (xpos + childw > width)
				{
					// New line
					int aw = (width - xpos) + lastOffset;
					int rx;
					// Lays out the finished row again, starting at the left padding and skipping
					// GONE children.
					for (lastChild = lastChild, rx = getPaddingLeft(); lastChild < i; lastChild++)
					{
						View child1 = getChildAt(lastChild);
						if (child1.getVisibility() == GONE) continue;
						child1.layout(rx, ypos, rx + child1.getMeasuredWidth(), ypos + child1.getMeasuredHeight());

						rx += child1.getMeasuredWidth() +
								((FlowLayoutParams)child1.getLayoutParams()).horizontalSpacing;
					}
					xpos = getPaddingLeft();
					ypos += lineHeight;
				}

				child.layout(xpos, ypos, xpos + childw, ypos + childh);

				xpos += childw + lp.horizontalSpacing;
				lastOffset = lp.horizontalSpacing;
			}
		}

		// Lays out the final row, which no wrap has handled.
		if (lastChild < count)
		{
			for (int rx = getPaddingLeft(); lastChild < count; lastChild++)
			{
				View child1 = getChildAt(lastChild);
				if (child1.getVisibility() == GONE) continue;
				child1.layout(rx, ypos, rx + child1.getMeasuredWidth(), ypos + child1.getMeasuredHeight());

				rx += child1.getMeasuredWidth() +
						((FlowLayoutParams)child1.getLayoutParams()).horizontalSpacing;
			}
		}
	}

	// Custom per-child layout information.
	public static class FlowLayoutParams extends ViewGroup.LayoutParams
	{

		public final int horizontalSpacing;

		public final int verticalSpacing;

		/**
		 * Creates parameters copied from the given source.
		 */
		public FlowLayoutParams(int horizontalSpacing, int verticalSpacing, ViewGroup.LayoutParams source)
		{
			super(source);

			this.horizontalSpacing = horizontalSpacing;
			this.verticalSpacing = verticalSpacing;
		}

		public FlowLayoutParams(int horizontalSpacing, int verticalSpacing)
		{
			super(0, 0);

			this.horizontalSpacing = horizontalSpacing;
			this.verticalSpacing = verticalSpacing;

		}

	}

}
