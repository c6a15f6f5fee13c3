package pl.zenvoria.wallpaper.skull.particle;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

import pl.zenvoria.wallpaper.skull.TextureFactory;

public class ParticleEngine {
    private static final boolean DEBUG_ON = false;
    private int elInPool;
    private Particle[] pool;
    private int aliveCnt;
    private Particle aliveList;
    private FloatBuffer vertexes;
    private FloatBuffer uv;
    private ByteBuffer bVertexes;
    private ByteBuffer bUV;
    private int particleCap;
    private int[] texName;
    private PIterator pi;
    private float basicR;
    private float basicG;
    private float basicB;
    private static final String dbgPrefix = "<ParticleEngine>: ";

    /**
     * Create ParticleEngine with given capacity
     *
     * @param count number of particle as capacity of the engine
     */
    public ParticleEngine(int count) {
        aliveList = null;
        aliveCnt = 0;
        particleCap = 0;

        // 2 triangles * 3 vertices * 3 coords * 4 bytes = 72 bytes, one shared quad used for every
        // particle.
        bVertexes = ByteBuffer.allocateDirect(
                Particle.VERTICES_PER_TRIANGLE * Particle.TRIANGLES_PER_PARTICLE
                        * Particle.COORDS_PER_VERTEX * 4);
        // GL reads direct buffers as raw memory, so the byte order must match the native order
        // before the float view is created.
        bVertexes.order(ByteOrder.nativeOrder());
        vertexes = bVertexes.asFloatBuffer();
        vertexes.position(0);
        vertexes.put(Particle.initialParticleCoords);
        // Rewound after put so the GL pointer starts at the first float.
        vertexes.position(0);

        // Sized with UV_COORDS_PER_VERTEX = 3, so 72 bytes while only 12 UV floats (48 bytes) are
        // written.
        bUV = ByteBuffer.allocateDirect(
                Particle.VERTICES_PER_TRIANGLE * Particle.TRIANGLES_PER_PARTICLE
                        * Particle.UV_COORDS_PER_VERTEX * 4);
        bUV.order(ByteOrder.nativeOrder());
        uv = bUV.asFloatBuffer();
        uv.position(0);
        uv.put(Particle.uvCoords);
        uv.position(0);

        // Pool slots 0..elInPool-1 hold free particles; spawning takes from the top and dying
        // pushes back on top, like a stack.
        pool = new Particle[count];
        elInPool = count;
        for (int i = 0; i < count; i++) {
            pool[i] = new Particle();
        }
        pi = new PIterator();
        particleCap = count;
    }

    /**
     * Set new value as cap, present work is not touched immediately; the new cap is applied
     * (rebuilding the pool and respawning all particles) on the next getIterator() call
     */
    public void setNewCap(int cap) {
        if (particleCap != cap) {
            particleCap = cap;
        }
    }

    /**
     * Throws away every live particle and refills the new pool completely with particles at the
     * origin with ttl 1. A cap of 0 leaves no particles at all; a negative cap makes the array
     * allocation throw.
     */
    private void updateCapHack() {
        if (particleCap != pool.length) {
            pool = new Particle[particleCap];
            elInPool = particleCap;
            for (int i = 0; i < particleCap; i++) {
                pool[i] = new Particle();
            }
            aliveList = null;
            aliveCnt = 0;
            for (int i = 0; i < particleCap; i++) {
                spawnParticle(0.0f, 0.0f, 0.0f);
            }
        }
    }

    /**
     * Spawn another particle
     *
     * @param x initial x position
     * @param y initial y position
     * @param z initial z position
     *
     * @return see spawnParticle(float, float, float, float, float, float, float)
     */
    public boolean spawnParticle(float x, float y, float z) {
        return spawnParticle(x, y, z, 1.0f);
    }

    /**
     * Spawn another particle
     *
     * @param x          initial x position
     * @param y          initial y position
     * @param z          initial z position
     * @param initialTTL initial time to live
     *
     * @return see spawnParticle(float, float, float, float, float, float, float)
     */
    public boolean spawnParticle(float x, float y, float z, float initialTTL) {
        return spawnParticle(x, y, z, initialTTL, 0.0f, 0.0f, 0.0f);
    }

    /**
     * Spawn another particle
     *
     * @param x          initial x position
     * @param y          initial y position
     * @param z          initial z position
     * @param initialTTL initial time to live
     * @param speedX     speed along x axe
     * @param speedY     speed along y axe
     * @param speedZ     speed along z axe
     *
     * @return true if a particle was spawned, false if the pool is empty
     */
    public boolean spawnParticle(
            float x,
            float y,
            float z,
            float initialTTL,
            float speedX,
            float speedY,
            float speedZ) {
        // When the pool is empty the request is silently dropped and false is returned.
        boolean canSpawn = (elInPool > 0);
        if (canSpawn) {
            elInPool--;
            Particle p = pool[elInPool];
            p.setColor(basicR, basicG, basicB);
            p.spawn(x, y, z, initialTTL, speedX, speedY, speedZ);
            // New particles go at the head of the doubly linked alive list, so a list walk sees
            // the newest first.
            p.next = aliveList;
            p.prev = null;
            if (aliveList != null) {
                aliveList.prev = p;
            }
            aliveList = p;
            aliveCnt++;
        }
        return canSpawn;
    }

    /**
     * Debug consistency check: the head has no prev, no removed node is on the list and the node
     * count equals aliveCnt.
     */
    private void checkList() {
        if (aliveCnt > 0
                && aliveList == null) {
            throw new RuntimeException("aliveList is null but aliveCnt = " + aliveCnt);
        }
        if (aliveList != null) {
            if (aliveList.prev != null) {
                throw new RuntimeException("aliveList.prev not null");
            }
            int cnt = 0;
            for (Particle p = aliveList; p != null; p = p.next) {
                if (p.removed) {
                    throw new RuntimeException("removed particle <" + p + "> still on list !!!"
                            + " p.prev = " + p.prev
                            + ", p.next = " + p.next);
                }
                cnt++;
                if (cnt > aliveCnt) {
                    throw new RuntimeException("too many elements[" + cnt + "], aliveCnt = "
                            + aliveCnt);
                }
            }
            if (cnt < aliveCnt) {
                throw new RuntimeException("too few elements[" + cnt + "], aliveCnt = "
                        + aliveCnt);
            }
        }
    }

    /**
     * Return ByteBuffer vith vertexes needed to preoperly prepare Particle graphics
     */
    public ByteBuffer getVertexes() {
        return bVertexes;
    }

    /**
     * Return number of vertexes in set returned by getVertexes()
     */
    public int getVertexCnt() {
        return Particle.VERTICES_PER_TRIANGLE * Particle.TRIANGLES_PER_PARTICLE;
    }

    /**
     * Return ByteBuffer with UV (Texture) coords to go with set returned by getVertexes()
     */
    public ByteBuffer getUV() {
        return bUV;
    }

    /**
     * Prepare engine for use with GL10
     */
    public void initGL(GL10 gl) {
        // The order of these names sets the indexes that getTexName expects (0 = fire.png ... 4 =
        // psycho.png).
        ArrayList<String> fileNames = new ArrayList<String>(2);
        fileNames.add("fire.png");
        fileNames.add("smoke.png");
        fileNames.add("sparks.png");
        fileNames.add("blue_plasma.png");
        fileNames.add("psycho.png");
        texName = TextureFactory.createTextureNames(gl, fileNames);
    }

    /**
     * Return openGL texture name. Only valid after initGL.
     */
    public int getTexName(int idx) {
        return texName[idx];
    }

    /**
     * Advance all Particles and return no more alive ones to the pool.
     *
     * @param timeUnits how many time units passed
     * @return number of particles that died
     */
    public int processParticles(float timeUnits) {
        int tmpDied = 0;
        // Unlinking a dead node leaves its own next intact, so the loop can still step on to the
        // following node.
        for (Particle current = aliveList; current != null; current = current.next) {
            current.ttl -= timeUnits;
            if (current.ttl <= 0) {
                current.removed = true;
                aliveCnt--;
                tmpDied++;
                if (current.prev == null) {
                    // operations on list begining
                    if (current.next != null) {
                        current.next.prev = null;
                    }
                    aliveList = current.next;
                } else {
                    // standard situation
                    current.prev.next = current.next;
                    if (current.next != null) {
                        current.next.prev = current.prev;
                    }
                }
                // Cannot overflow: every node on the alive list was taken from this pool, so at
                // most pool.length are ever returned.
                pool[elInPool++] = current;
            } else {
                current.transX += current.speedX * timeUnits;
                current.transY += current.speedY * timeUnits;
                current.transZ += current.speedZ * timeUnits;

                // Fades linearly, e.g. ttl 0.25 of an initial 1.0 gives alpha 0.25.
                current.colorA = current.ttl / current.initialTtl;
            }
        }
        return tmpDied;
    }

    /**
     * Return iterator over list of alive particles, applying a pending cap change first.
     */
    public ParticleIterator getIterator() {
        // Must run before setCurrent, because the rebuild replaces aliveList.
        updateCapHack();
        pi.setCurrent(aliveList);
        return pi;
    }

    /**
     * Set default color of each spawned particle
     */
    public void setInitialColor(int r, int g, int b) {
        // Scales 0-255 channel values to 0-1; this only affects particles spawned later.
        basicR = r / 255f;
        basicG = g / 255f;
        basicB = b / 255f;
    }

    /**
     * One shared instance, so each getIterator call resets any walk already in progress.
     */
    private static class PIterator implements ParticleIterator {
        private Particle current;

        @Override
        public boolean hasNext() {
            // True while an element is left to read; next() returns null once the list is used
            // up.
            return current != null;
        }

        @Override
        public Particle next() {
            Particle ret = null;
            if (current != null) {
                ret = current;
                current = ret.next;
            }
            return ret;
        }

        public void setCurrent(Particle c) {
            current = c;
        }
    }
}
