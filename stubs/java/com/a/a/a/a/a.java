/*
 * Stand-in for the target type of the tutorial overlay library that CalcActivity knows only by
 * shrunk names (com.a.a.a.a.a). Written from CalcActivity's calls: a target tells the overlay
 * which point on the screen to show; the field a is "no target".
 */
package com.a.a.a.a;

import android.graphics.Point;

public interface a {

    /** No target: the overlay points at nothing. */
    a a = new a() {
        @Override
        public Point a() {
            return null;
        }
    };

    /** The point to show, in screen coordinates, or null for none. */
    Point a();
}
