/*
 * Animates a view's height open or shut by rewriting its layout params height on each animation
 * frame and requesting layout. expand measures the natural height first, starts from zero and ends
 * at WRAP_CONTENT; collapse shrinks from the last measured height and then hides the view with
 * GONE. Both tie duration to height in dp, so a 300 px view at density 2 takes 150 ms.
 */
package si.telvanor.ballistic.utils;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class ViewAnimations {

    public static void expand(final View v) {
        // Measures before the height is forced to 0, so targetHeight is the full content height.
        // Before the first layout the parent has no width yet; the width is then left unconstrained.
        final View parent = (View) v.getParent();
        final int width = parent.getWidth() - parent.getPaddingLeft() - parent.getPaddingRight();
        v.measure(View.MeasureSpec.makeMeasureSpec(Math.max(width, 0), width > 0 ? View.MeasureSpec.EXACTLY : View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        final int targetHeight = v.getMeasuredHeight();

        // Zero height is set before VISIBLE so the view starts the animation fully closed.
        v.getLayoutParams().height = 0;
        v.setVisibility(View.VISIBLE);
        Animation a = new Animation()
        {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // Ending at WRAP_CONTENT instead of the fixed pixel height lets the view resize
                // later when its content changes.
                v.getLayoutParams().height = interpolatedTime == 1 ? ViewGroup.LayoutParams.WRAP_CONTENT : (int)(targetHeight * interpolatedTime);
                v.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        // Expansion speed of 1dp/ms
        a.setDuration((int)(targetHeight / v.getContext().getResources().getDisplayMetrics().density));
        v.startAnimation(a);
    }

    public static void collapse(final View v) {
        // Needs a prior layout pass to have a measured height; a zero height gives a zero
        // duration.
        final int initialHeight = v.getMeasuredHeight();

        Animation a = new Animation()
        {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // On the last frame only visibility changes; the small height left in layout
                // params is overwritten by the next expand.
                if(interpolatedTime == 1){
                    v.setVisibility(View.GONE);
                }else{
                    v.getLayoutParams().height = initialHeight - (int)(initialHeight * interpolatedTime);
                    v.requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        // Collapse speed of 1dp/ms
        a.setDuration((int)(initialHeight / v.getContext().getResources().getDisplayMetrics().density));
        v.startAnimation(a);
    }
}
