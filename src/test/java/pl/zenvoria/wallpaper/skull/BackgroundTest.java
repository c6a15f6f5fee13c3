/*
 * Checks how Background fits its image to a surface and maps a texture sub-rectangle to UV
 * coordinates, by reading back the float buffers it builds.
 */
package pl.zenvoria.wallpaper.skull;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BackgroundTest {

    @Test
    public void fitsScreenHeightAndSlidesOverTheRest() {
        Background b = new Background();
        b.setSurfaceSize(480, 800);
        float w = 512f / 153; // 256 * 480 / 800 in integer arithmetic
        // Expected shift: the 1120 of 1600 fitted pixels that the screen leaves uncovered, times
        // the quad width w.
        assertEquals(1120f / 1600 * w, b.getShiftScale(), 1e-5f);
        assertEquals(1f, b.getOrthoScale(), 0f);
        float[] v = new float[12];
        b.getVertexes().asFloatBuffer().get(v);
        // The quad's corners run clockwise from the origin, w wide and one unit down.
        assertArrayEquals(new float[] {0, 0, 0, w, 0, 0, w, -1, 0, 0, -1, 0}, v, 1e-5f);
    }

    @Test
    public void mapsTextureSubRectangle() {
        float[] uv = new float[8];
        new Background(1, 1, 256, 0, 256, 128, 512, 256).getUV().asFloatBuffer().get(uv);
        assertArrayEquals(new float[] {0.5f, 0, 1, 0, 1, 0.5f, 0.5f, 0.5f}, uv, 0f);
    }
}
