/*
 * Draws one frame of the scene on a recording GL and counts the draw calls for the background, the
 * skull and the particles.
 */
package pl.zenvoria.wallpaper.skull;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RenderingEngineTest {
    private Context ctx;
    private GameEngine gEngine;
    private RenderingEngine rEngine;
    private RecordingGL rec;

    /** Joins the two engines as BurningSkull's SkullEngine.setup does, on a 480x800 surface. */
    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        // TextureFactory is initialised before either engine is built.
        TextureFactory.init(ctx);
        gEngine = new GameEngine(ctx);
        // The second argument is a supplier that yields null here.
        rEngine = new RenderingEngine(gEngine, () -> null);
        rec = new RecordingGL();
        rEngine.onSurfaceCreated(rec.gl, null);
        // The game engine learns the surface size before the renderer's onSurfaceChanged runs.
        gEngine.surfaceSize(480, 800);
        rEngine.onSurfaceChanged(rec.gl, 480, 800);
    }

    @Test
    public void drawsBackgroundSkullAndEveryLiveParticle() {
        rEngine.onDrawFrame(rec.gl);

        List<Object[]> meshes = rec.of("glDrawElements");
        assertEquals("background and the skull's one object", 2, meshes.size());
        // Element [2] is glDrawElements' second argument, the index count: 6 for the background's
        // two triangles and 36 for the skull.
        assertEquals(6, meshes.get(0)[2]);
        assertEquals(36, meshes.get(1)[2]);
        assertEquals("one quad per live particle of medium intensity",
                64, rec.of("glDrawArrays").size());
    }
}
