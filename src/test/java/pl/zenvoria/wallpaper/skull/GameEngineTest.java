/*
 * Checks how GameEngine turns the stored background, skull and effect choices into its starting
 * state, and how a random effect is picked again only when the loop of curves closes.
 */
package pl.zenvoria.wallpaper.skull;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GameEngineTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    /**
     * Stores all three choices first, since the engine reads them when it is constructed.
     */
    private GameEngine engineWith(String background, String skull, String effect) {
        PreferenceManager.getDefaultSharedPreferences(ctx).edit()
                .putString(BurningSkull.BACKGROUND_NO, background)
                .putString(BurningSkull.SKULL_TYPE, skull)
                .putString(BurningSkull.PARTICLE_TYPE, effect).commit();
        return new GameEngine(ctx);
    }

    @Test
    public void unknownChoicesFallBackToFirstEntries() {
        // Unrecognised names fall back to the first background, the plain skull and fire.
        GameState s = engineWith("none", "none", "none").getState();
        assertTrue(s.bckg.toString().startsWith("BCK<b0.jpg>"));
        assertEquals("tex_skull.png", BurningSkullTest.field(s.skull, "skullTexFile"));
        assertEquals(GameState.EFFECT_FIRE, s.currentlySelectedEffect);
    }

    @Test
    public void randomEffectStartsAsSmokeAndChangesOncePerLoop() throws Exception {
        GameEngine g = engineWith("background 2", "gray", "random");
        GameState s = g.getState();
        // Names count from 1 and files from 0, so background 2 is b1.jpg.
        assertTrue(s.bckg.toString().startsWith("BCK<b1.jpg>"));
        assertEquals("tex_skull_gray.png", BurningSkullTest.field(s.skull, "skullTexFile"));
        // effect keeps the random choice, while currentlySelectedEffect holds the effect drawn
        // now.
        assertEquals(GameState.EFFECT_RANDOM, s.effect);
        assertEquals(GameState.EFFECT_SMOKE, s.currentlySelectedEffect);

        // updateState is private, so it is called by reflection with a time step counted in
        // points.
        Method update = GameEngine.class.getDeclaredMethod("updateState", float.class);
        update.setAccessible(true);
        Set<Integer> seen = new HashSet<>();
        for (int loop = 0; loop < 20; loop++) {
            int effect = s.currentlySelectedEffect;
            for (int curve = 0; curve < 10; curve++) {
                update.invoke(g, 80f); // one whole curve each
                assertEquals("changes only when the loop closes", effect, s.currentlySelectedEffect);
            }
            // The eleventh curve closes the loop, and only now may the effect change.
            update.invoke(g, 80f);
            assertTrue(s.currentlySelectedEffect >= 0 && s.currentlySelectedEffect < 5);
            seen.add(s.currentlySelectedEffect);
        }
        // With a fresh pick each loop, 20 loops are expected to show more than one value.
        assertTrue("picked anew each loop: " + seen, seen.size() > 1);
    }
}
