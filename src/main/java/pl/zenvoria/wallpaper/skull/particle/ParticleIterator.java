/*
 * Walks live particles; the engine's implementation returns null from next() once exhausted.
 */
package pl.zenvoria.wallpaper.skull.particle;

public interface ParticleIterator {
    boolean hasNext();

    Particle next();
}
