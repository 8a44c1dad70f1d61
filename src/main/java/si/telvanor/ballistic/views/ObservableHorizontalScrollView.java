/*
 * Horizontal scroll view that forwards each scroll position change to one optional
 * ScrollViewListener, passing itself plus the new and old offsets.
 */
package si.telvanor.ballistic.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

public class ObservableHorizontalScrollView extends HorizontalScrollView {

    private ScrollViewListener scrollListener = null;

    public ObservableHorizontalScrollView(Context context) {
        super(context);
    }

    public ObservableHorizontalScrollView(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
    }

    public ObservableHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Setting another listener replaces the previous one; null stops notifications.
     */
    public void setScrollViewListener(ScrollViewListener scrollViewListener) {
        this.scrollListener = scrollViewListener;
    }

    @Override
    protected void onScrollChanged(int x, int y, int old_x, int old_y) {
        super.onScrollChanged(x, y, old_x, old_y);
        // Superclass handling runs first; with no listener set, changes are not reported.
        if (scrollListener != null) {
            scrollListener.onScrollChanged(this, x, y, old_x, old_y);
        }
    }

}
