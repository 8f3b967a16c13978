/*
 * Static 2D helpers on android.graphics.Point: the signed angle from one point to another, their
 * truncated distance, and a point projected a given length along that angle.
 */
package com.galvilin;

import android.graphics.Point;

public class GeometryUtils {

    public static float angleBetween(Point from, Point to) {
        float deltaX = to.x - from.x,
                deltaY = to.y - from.y;
        // Identical points give 0/0, so the angle is NaN.
        int sign = (to.y < from.y) ? -1 : 1;
        float length = (float) Math.sqrt(deltaY * deltaY + deltaX * deltaX);
        return sign * (float) Math.acos(deltaX/length);
    }

    public static int distance(float x1, float y1, float x2, float y2){
        return (int)Math.sqrt(Math.pow(x1 - x2, 2) + Math.pow(y1 - y2, 2));
    }

    public static Point projectPoint(Point startPoint, Point direction, int length) {
        float angle = GeometryUtils.angleBetween(startPoint, direction);
        return new Point((int)startPoint.x + (int)(length*Math.cos(angle)), (int)startPoint.y + (int)(length*Math.sin(angle)));
    }
}
