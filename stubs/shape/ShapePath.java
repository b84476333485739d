// Stand-in for Material Components' ShapePath (com.google.android.material:material), which is not on Maven Central.
package shape;

import java.util.ArrayList;
import java.util.List;

/**
 * A path built edge by edge: each operation is kept ({x, y} for a line, {left, top, right, bottom,
 * startAngle, sweepAngle} for an arc) and the end point follows the last one.
 */
public class ShapePath {

    public final List<float[]> operations = new ArrayList<>();
    public float endX;
    public float endY;

    public void lineTo(float x, float y) {
        operations.add(new float[] {x, y});
        endX = x;
        endY = y;
    }

    /** An arc of the oval in the given bounds; angles in degrees, clockwise from 3 o'clock. */
    public void addArc(float left, float top, float right, float bottom, float startAngle, float sweepAngle) {
        operations.add(new float[] {left, top, right, bottom, startAngle, sweepAngle});
        double end = Math.toRadians(startAngle + sweepAngle);
        endX = (float) ((left + right) / 2 + (right - left) / 2 * Math.cos(end));
        endY = (float) ((top + bottom) / 2 + (bottom - top) / 2 * Math.sin(end));
    }
}
