// Stand-in for Material Components' EdgeTreatment (com.google.android.material:material), which is not on Maven Central.
package shape;

/** How one edge of a shape is drawn; the plain edge is a straight line. */
public class EdgeTreatment {

    /**
     * Draws the edge from (0, 0) to (length, 0).
     *
     * @param center        where along the edge its middle is
     * @param interpolation 0 to 1, how far the treatment is shown
     */
    public void getEdgePath(float length, float center, float interpolation, ShapePath shapePath) {
        shapePath.lineTo(length, 0);
    }
}
