/*
 * Checks Mesh's reading of model assets: skipping a tag it does not know, face counts above twice
 * the vertex count, and a missing file.
 */
package pl.zenvoria.wallpaper.skull;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.nio.ByteBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MeshTest {
    /**
     * Mesh is built on the application context, through which the test assets below are named.
     */
    private final Mesh mesh = new Mesh(RuntimeEnvironment.getApplication());

    @Test
    public void readsObjectAfterSkippingUnknownTag() {
        mesh.initMesh("tagged.obj"); // test asset: tag 7 of five bytes, then one triangle

        assertEquals(1, mesh.getObjectCnt());
        assertEquals(1, mesh.getFaceCnt(0));
        float[] v = new float[9];
        mesh.getVertexes(0).asFloatBuffer().get(v);
        assertArrayEquals(new float[] {0, 0, 0, 1, 0, 0, 0, 1, 0}, v, 0f);
        ByteBuffer idx = mesh.getIndices(0);
        // Index data is shorts, and the triangle's third index is 2.
        assertEquals(2, idx.asShortBuffer().get(2));
        // Without UV data, the object's UV buffer is null.
        assertEquals(null, mesh.getUV(0));
    }

    @Test
    public void readsMoreFacesThanTwiceTheVertices() {
        mesh.initMesh("faces.obj"); // test asset: 3 vertices, 7 faces

        assertEquals(7, mesh.getFaceCnt(0));
        // There are three indices per face, so 7 faces give 21.
        assertEquals(21, mesh.getIndices(0).asShortBuffer().remaining());
    }

    @Test
    public void missingFileIsRefused() {
        // Reading a missing asset throws.
        assertThrows(RuntimeException.class, () -> mesh.initMesh("missing.obj"));
    }
}
