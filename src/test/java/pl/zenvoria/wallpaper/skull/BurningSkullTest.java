/*
 * Runs BurningSkull's live wallpaper engine under Robolectric and checks scrolling, resizing,
 * visibility, preference changes and destruction. Private fields of the wallpaper engine and its
 * game engine are read by reflection. Each frame's GL calls are counted by name. position folds
 * the game's current curve and point into one count, which shows whether game time moved while the
 * engine was hidden.
 */
package pl.zenvoria.wallpaper.skull;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.PixelFormat;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Drives BurningSkull's engine as the host does. It stays hidden unless a test shows it, so the
 * drawing thread waits and frames are drawn here, on a RecordingGL, by the engine's own renderer.
 */
@RunWith(RobolectricTestRunner.class)
public class BurningSkullTest {
    private Context ctx;
    private WallpaperService.Engine engine;
    private SurfaceHolder holder;

    @Before
    public void setUp() {
        BurningSkull service = Robolectric.setupService(BurningSkull.class);
        ctx = service.getApplicationContext();
        engine = service.onCreateEngine();
        holder = engine.getSurfaceHolder();
        engine.onSurfaceCreated(holder);
        // Every test starts from a created 480x800 surface, before any visibility change.
        engine.onSurfaceChanged(holder, PixelFormat.RGBX_8888, 480, 800);
    }

    @After
    public void tearDown() {
        // Destroying the engine after each test stops its drawing thread and its preference
        // listening.
        engine.onDestroy();
    }

    /**
     * Reads a private field declared on the object's own class, since getDeclaredField skips
     * superclasses; reflection failures become test failures.
     */
    @SuppressWarnings("unchecked")
    static <T> T field(Object o, String name) {
        try {
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return (T) f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private GameEngine gameEngine() {
        return field(engine, "gEngine");
    }

    private GameState state() {
        return field(gameEngine(), "currentState");
    }

    /**
     * A fresh recorder per frame keeps only this frame's calls; created and changed run first, in
     * the order the drawing thread would use.
     */
    private RecordingGL drawFrame(RenderingEngine r) {
        RecordingGL rec = new RecordingGL();
        r.onSurfaceCreated(rec.gl, null);
        r.onSurfaceChanged(rec.gl, 480, 800);
        r.onDrawFrame(rec.gl);
        return rec;
    }

    private void setPref(String key, String value) {
        // commit rather than apply, so the write is finished when the method returns.
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString(key, value).commit();
    }

    /** Game time in Bezier points along the whole loop of 11 curves of 80 points. */
    private int position() {
        int curve = field(gameEngine(), "currenBezierNo");
        // For example, curve 2 at point 15 gives 175.
        return curve * 80 + state().currentBezierPoint;
    }

    @Test
    public void scrollSlidesBackgroundFromLeftToRightEdge() {
        engine.onOffsetsChanged(0f, 0f, 0.5f, 0f, 0, 0);
        // Index 1 is glTranslatef's first argument, the x shift, which is zero at the left edge.
        assertEquals(0f, (float) drawFrame(field(engine, "rEngine")).of("glTranslatef").get(0)[1], 0f);

        engine.onOffsetsChanged(1f, 0f, 0.5f, 0f, -480, 0);
        RecordingGL rec = drawFrame(field(engine, "rEngine"));
        // At offset 1 the background has slid by its whole shift scale.
        assertEquals(-state().bckg.getShiftScale(), (float) rec.of("glTranslatef").get(0)[1], 1e-6f);
    }

    @Test
    public void newSurfaceSizeRefitsBackground() {
        engine.onSurfaceChanged(holder, PixelFormat.RGBX_8888, 800, 480);
        // 1024x512 at height 480 is 960 wide: 160 of 960 pixels are left to slide over
        assertEquals(160f / 960 * 1024 / (512 * 800 / 480), state().bckg.getShiftScale(), 1e-5f);
    }

    @Test
    public void hiddenEngineDrawsNothingAndResumesWithoutTimeJump() throws InterruptedException {
        engine.onVisibilityChanged(true);
        Thread.sleep(300);
        engine.onVisibilityChanged(false);
        Thread.sleep(100);
        int hiddenAt = position();
        Thread.sleep(800); // 40 points of game time
        assertEquals("no frame while hidden", hiddenAt, position());

        engine.onVisibilityChanged(true);
        Thread.sleep(100);
        // Adding 880, one whole loop, before the remainder handles a wrap: hidden at 870 and now
        // at 5 gives 15. A value under 20 shows the 40 hidden points were not counted.
        int moved = (position() - hiddenAt + 880) % 880;
        assertTrue("moved " + moved, moved > 0 && moved < 20);
    }

    @Test
    public void newIntensityAppliesToRunningScene() {
        setPref(BurningSkull.EFFECT_INTENSITY, "high");
        // There is one glDrawArrays per particle, so high intensity shows 128 in the very next
        // frame.
        assertEquals(128, drawFrame(field(engine, "rEngine")).of("glDrawArrays").size());
    }

    @Test
    public void newChoicesRebuildSceneOnSameSurface() throws InterruptedException {
        // The old references are kept to prove that both are replaced or disposed.
        GameEngine oldGame = gameEngine();
        RenderingEngine oldRenderer = field(engine, "rEngine");

        setPref(BurningSkull.BACKGROUND_NO, "background 3");
        setPref(BurningSkull.PARTICLE_TYPE, "sparks");
        setPref(BurningSkull.SKULL_TYPE, "brown");

        assertNotSame(oldGame, gameEngine());
        // The one-based background 3 loads b2.jpg.
        assertTrue(state().bckg.toString().startsWith("BCK<b2.jpg>"));
        assertEquals(GameState.EFFECT_SPARKS, state().currentlySelectedEffect);
        assertEquals("tex_skull_brown.png", field(state().skull, "skullTexFile"));
        assertNotNull("fitted to the surface", state().bckg.getVertexes());
        // A disposed renderer issues no glDrawElements.
        assertTrue("old renderer disposed", drawFrame(oldRenderer).of("glDrawElements").isEmpty());

        engine.onVisibilityChanged(true);
        Thread.sleep(300);
        // Game time advancing shows the drawing thread is driving the new engine.
        assertTrue("the new scene is drawn", position() > 0);
    }

    @Test
    public void destroyStopsListeningAndDrawing() {
        RenderingEngine renderer = field(engine, "rEngine");
        GameEngine game = gameEngine();
        engine.onVisibilityChanged(true);

        engine.onDestroy();

        assertNull(field(engine, "rEngine"));
        assertTrue(drawFrame(renderer).of("glDrawElements").isEmpty());
        setPref(BurningSkull.SKULL_TYPE, "green");
        // After destroy, a preference change no longer rebuilds the game.
        assertSame(game, gameEngine());
        // Offsets after destroy must return without error.
        engine.onOffsetsChanged(0.5f, 0f, 0.5f, 0f, -240, 0);
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            assertTrue("drawing thread stopped", !t.getName().equals("GLThread") || !t.isAlive());
        }
    }

    @Test
    public void intensityNamesMapToParticleCounts() {
        // No stored value gives 64; an unknown name falls back to low's 32.
        assertEquals(64, BurningSkull.getEffectIntensity(ctx));
        setPref(BurningSkull.EFFECT_INTENSITY, "low");
        assertEquals(32, BurningSkull.getEffectIntensity(ctx));
        setPref(BurningSkull.EFFECT_INTENSITY, "high");
        assertEquals(128, BurningSkull.getEffectIntensity(ctx));
        setPref(BurningSkull.EFFECT_INTENSITY, "unknown");
        assertEquals(32, BurningSkull.getEffectIntensity(ctx));
    }
}
