/*
 * Checks ParticleEngine's fixed pool: refusing spawns when full, reusing dead slots, moving and
 * fading particles over their time to live, and a new cap taking effect.
 */
package pl.zenvoria.wallpaper.skull;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import pl.zenvoria.wallpaper.skull.particle.ParticleEngine;
import pl.zenvoria.wallpaper.skull.particle.ParticleIterator;

public class ParticleEngineTest {

    /**
     * Counts live particles by walking the iterator.
     */
    private static int live(ParticleEngine pe) {
        int n = 0;
        for (ParticleIterator it = pe.getIterator(); it.hasNext(); it.next()) {
            n++;
        }
        return n;
    }

    @Test
    public void poolRefusesWhenEmptyAndTakesBackTheDead() {
        ParticleEngine pe = new ParticleEngine(2);
        assertTrue(pe.spawnParticle(0, 0, 0, 1f));
        assertTrue(pe.spawnParticle(0, 0, 0, 5f));
        assertFalse(pe.spawnParticle(0, 0, 0, 5f));

        // After 2 time units the particle with 1 to live dies, and the dead count is returned.
        assertEquals(1, pe.processParticles(2f));
        assertEquals(1, live(pe));
        assertTrue(pe.spawnParticle(0, 0, 0, 5f));
        assertEquals(2, live(pe));
    }

    @Test
    public void particlesMoveAndFadeWithTheirTimeToLive() {
        ParticleEngine pe = new ParticleEngine(1);
        pe.spawnParticle(1, 2, 3, 4f, 0, 0, 0.5f);
        pe.processParticles(3f);
        var p = pe.getIterator().next();
        // Alpha is the remaining share of life, 1 of 4; z moves 0.5 per unit for 3 units, starting
        // from 3.
        assertEquals(0.25f, p.colorA, 1e-6f);
        assertEquals(4.5f, p.transZ, 1e-6f);
    }

    @Test
    public void newCapAppliesAtNextIterator() {
        ParticleEngine pe = new ParticleEngine(2);
        pe.setNewCap(5);
        assertEquals(0, pe.processParticles(1f));
        // After the next step five particles are live, and the pool refuses another.
        assertEquals(5, live(pe));
        assertFalse(pe.spawnParticle(0, 0, 0));
    }
}
