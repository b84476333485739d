/*
 * Checks the edge path CradleEdge builds along a 300-wide edge with a cradle around the floating
 * button. With a cradle radius of 8 set and last argument 1, the path is five operations that join
 * without gaps from (0,0) to (300,0). Without a radius, or with last argument 0, it is a single
 * operation.
 */
package ui.drawing;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import shape.ShapePath;

public class CradleEdgeTest {

    @Test
    public void cradlePathRunsUnbrokenFromStartToEndAroundTheFab() {
        CradleEdge edge = new CradleEdge(28, 8, 0);
        edge.setCradleRadius(8);
        ShapePath path = new ShapePath();
        edge.getEdgePath(300, 150, 1, path);

        assertEquals(5, path.operations.size());
        float x = 0;
        float y = 0;
        for (float[] op : path.operations) {
            if (op.length == 6) {
                // Each arc starts where the path stands.
                double start = Math.toRadians(op[4]);
                // The test reads an arc op as the oval's left, top, right and bottom, then the
                // start angle and the sweep. The point at the start angle on that oval must equal
                // the end of the previous op, within 0.001.
                assertEquals(x, (op[0] + op[2]) / 2 + (op[2] - op[0]) / 2 * Math.cos(start), 1e-3);
                assertEquals(y, (op[1] + op[3]) / 2 + (op[3] - op[1]) / 2 * Math.sin(start), 1e-3);
            }
            // Replaying the op on a fresh ShapePath yields its end point, which becomes the
            // expected start of the next op.
            ShapePath step = new ShapePath();
            if (op.length == 6) {
                step.addArc(op[0], op[1], op[2], op[3], op[4], op[5]);
            } else {
                step.lineTo(op[0], op[1]);
            }
            x = step.endX;
            y = step.endY;
        }
        assertEquals(300, x, 0);
        assertEquals(0, y, 0);
    }

    @Test
    public void edgeIsStraightWithoutACradleOrWhileTheFabIsHidden() {
        CradleEdge edge = new CradleEdge(28, 8, 0);
        ShapePath flat = new ShapePath();
        edge.getEdgePath(300, 150, 1, flat);
        assertEquals(1, flat.operations.size());

        edge.setCradleRadius(8);
        ShapePath hidden = new ShapePath();
        edge.getEdgePath(300, 150, 0, hidden);
        assertEquals(1, hidden.operations.size());
    }
}
