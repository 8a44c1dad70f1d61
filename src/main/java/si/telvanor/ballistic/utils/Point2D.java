/*
 * Mutable float point in the plane; distance gives the straight-line length between two points,
 * computed in double and narrowed to float.
 */
package si.telvanor.ballistic.utils;

public class Point2D {

    private float x;
    private float y;

    public Point2D(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public static float distance(Point2D a, Point2D b) {
        return (float) Math.sqrt(Math.pow((b.x - a.x),2) + Math.pow((b.y - a.y),2));
    }

    public float getX() {
        return x;
    }

    public void setX(float x) {
        this.x = x;
    }

    public float getY() {
        return y;
    }

    public void setY(float y) {
        this.y = y;
    }
}
