package pl.zenvoria.wallpaper.skull.particle;

public class Particle {

    // particle quad size (PS_X x PS_Y)
    private static final float PS_Y = 1.7f;
    private static final float PS_X = 2.7f;
    /**
     * One flat quad in the XZ plane (y is always 0), centred on the origin: 2.7 wide on X and 1.7
     * deep on Z, split into two triangles.
     */
    static final float[] initialParticleCoords =
            {
                    // First triangle:
                    -0.5f * PS_X, 0.0f, 0.5f * PS_Y,
                    -0.5f * PS_X, 0.0f, -0.5f * PS_Y,
                    0.5f * PS_X, 0.0f, 0.5f * PS_Y,
                    // Second triangle:
                    -0.5f * PS_X, 0.0f, -0.5f * PS_Y,
                    0.5f * PS_X, 0.0f, -0.5f * PS_Y,
                    0.5f * PS_X, 0.0f, 0.5f * PS_Y
            };

    // texture coordinates
    static final float[] uvCoords =
            {
                    0.0f, 1.0f, 0.0f, 0.0f, 1.0f, 1.0f,  // first part (upside down)
                    0.0f, 0.0f, 1.0f, 0.0f, 1.0f, 1.0f  // second part (upside down)
            };
    static final int COORDS_PER_VERTEX = 3; // our points are 3d
    /**
     * uvCoords holds 2 floats per vertex (12 in total), yet this says 3, so buffers sized from it
     * get 18 floats of room with the last 6 left at zero.
     */
    static final int UV_COORDS_PER_VERTEX = 3;
    static final int VERTICES_PER_TRIANGLE = 3;
    static final int TRIANGLES_PER_PARTICLE = 2;
    private static int idGenerator = 0;
    Particle prev;
    Particle next;
    // local coordinates, full squares
    float[] coords = new float[TRIANGLES_PER_PARTICLE * VERTICES_PER_TRIANGLE * COORDS_PER_VERTEX];
    /**
     * True while the particle sits in the pool; cleared by spawn and set again when it dies.
     */
    public boolean removed = true;
    // how many units to move on X/Y/Z axes with one timeUnit
    float speedX;
    float speedY;
    float speedZ;
    public float colorR;
    public float colorG;
    public float colorB;
    public float colorA;
    float ttl; // time to live /in timeUnits/
    float initialTtl;
    public boolean newborn;
    private int id = -1;

    public void spawn(
            float x,
            float y,
            float z,
            float iTTL,
            float sX,
            float sY,
            float sZ) {
        // Ids only serve toString; they keep counting across respawns and are shared by every
        // engine.
        id = idGenerator++;
        removed = false;
        transX = x;
        transY = y;
        transZ = z;

        speedX = sX;
        speedY = sY;
        speedZ = sZ;

        // Kept twice because ttl counts down while initialTtl is the divisor for alpha fading. A
        // zero iTTL makes that division produce NaN or infinity.
        ttl = iTTL;
        initialTtl = iTTL;
    }

    @Override
    public String toString() {
        return "Part<" + id + ">";
    }

    // current position
    public float transX;
    public float transY;
    public float transZ;

    public void setColor(float basicR, float basicG, float basicB) {
        colorR = basicR;
        colorG = basicG;
        colorB = basicB;
        // Alpha starts fully opaque; processParticles lowers it in proportion to the remaining
        // ttl.
        colorA = 1.0f;
    }

}
