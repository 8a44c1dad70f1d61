/*
 * Receives every scroll offset change from an ObservableHorizontalScrollView.
 */
package si.telvanor.ballistic.views;

public interface ScrollViewListener {

    void
            onScrollChanged(ObservableHorizontalScrollView scrollView, int x, int y, int old_x, int old_y);

}
