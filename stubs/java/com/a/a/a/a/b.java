/*
 * Stand-in for the view target of the tutorial overlay library that CalcActivity knows only by
 * shrunk names (com.a.a.a.a.b): the overlay points at the centre of the given view.
 */
package com.a.a.a.a;

import android.graphics.Point;
import android.view.View;

public class b implements a {

    private final View view;

    public b(View view) {
        this.view = view;
    }

    @Override
    public Point a() {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        return new Point(location[0] + view.getWidth() / 2, location[1] + view.getHeight() / 2);
    }
}
