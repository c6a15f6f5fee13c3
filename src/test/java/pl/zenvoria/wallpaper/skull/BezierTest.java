/*
 * Checks Bezier sampling on straight-line control points, the heading angle derived between
 * samples, and the argument checks.
 */
package pl.zenvoria.wallpaper.skull;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class BezierTest {

    /**
     * Places four control points on a line, at i*dx and i*dy with z equal to i; recalculate must
     * run before any sample is read.
     */
    private static Bezier line(float dx, float dy) {
        Bezier b = new Bezier(4);
        for (int i = 0; i < 4; i++) {
            b.setControlPoint(i, i * dx, i * dy, i);
        }
        b.recalculate();
        return b;
    }

    @Test
    public void samplesStopShortOfLastControlPoint() {
        Bezier b = line(1, 0);
        for (int i = 0; i < 4; i++) {
            // Samples sit 0.75 steps apart, so the fourth sample is at 2.25, not at the last
            // control point's 3.
            assertEquals(0.75f * i, b.getX(i), 1e-5f);
            assertEquals(0f, b.getY(i), 0f);
            assertEquals(0.75f * i, b.getZ(i), 1e-5f);
        }
    }

    @Test
    public void headingTurnsPlusYOntoEachStep() {
        assertEquals(0f, line(0, 1).getZAngle(0), 1e-4f);
        // Angles turn +Y counterclockwise onto the step: +X is 270, -X is 90 and -Y is 180.
        assertEquals(270f, line(1, 0).getZAngle(0), 1e-4f);
        assertEquals(90f, line(-1, 0).getZAngle(0), 1e-4f);
        assertEquals(180f, line(0, -1).getZAngle(0), 1e-4f);
        assertEquals("the last point keeps the previous heading", 270f, line(1, 0).getZAngle(3), 1e-4f);
    }

    @Test
    public void refusesFewerThanTwoPointsAndUnknownControlPoint() {
        assertThrows(IllegalArgumentException.class, () -> new Bezier(1));
        assertThrows(IllegalArgumentException.class, () -> new Bezier(2).setControlPoint(4, 0, 0, 0));
    }
}
