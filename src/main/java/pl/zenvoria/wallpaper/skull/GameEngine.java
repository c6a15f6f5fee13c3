package pl.zenvoria.wallpaper.skull;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Random;

import javax.microedition.khronos.opengles.GL10;

import pl.zenvoria.wallpaper.skull.particle.ParticleEngine;

/**
 * This class does all the math - it generates new game state.
 * 
 *
 */
public class GameEngine
{
    private static final String dbgPrefix = "<GameEngine>: ";
    private static final boolean DEBUG_ON = false;

 
    /**
     * Eleven cubic Bezier segments, one per row, twelve floats each: four control points of x, y,
     * z. Each row's last point equals the next row's first point, and the last row ends near the
     * first row's start, so the emitter path is a closed loop. Only x and y of the middle points
     * are used; their z is replaced by a random plus or minus 1.
     */
    private static final float[][] bPoints = {
        {0.0f, 0.6954612f, 0.0f, -2.0380673f, 1.7935579f, 0.0f, -1.0775988f, 25.951683f, 0.0f, -8.035139f, 25.0f, 0.0f},
        {-8.035139f, 25.0f, 0.0f, -9.674963f, 24.743778f, 0.0f, -11.689605f, 22.7306f, 0.0f, -10.260615f, 17.972181f, 0.0f},
        {-10.260615f, 17.972181f, 0.0f, -9.065886f, 14.494876f, 0.0f, -6.4187407f, 15.519766f, 0.0f, -5.645681f, 17.093704f, 0.0f},
        {-5.645681f, 17.093704f, 0.0f, -4.966325f, 18.631039f, 0.0f, -1.8272328f, 23.938507f, 0.0f, 1.2181551f, 20.497805f, 0.0f},
        {1.2181551f, 20.497805f, 0.0f, 2.9516838f, 18.448023f, 0.0f, 1.5695461f, 15.849195f, 0.0f, 0.9370425f, 14.421669f, 0.0f},
        {0.9370425f, 14.421669f, 0.0f, 0.35139093f, 13.030746f, 0.0f, -3.6544657f, 5.5270863f, 0.0f, -3.2562225f, 4.282577f, 0.0f},
        {-3.2562225f, 4.282577f, 0.0f, -2.9985359f, 3.4040995f, 0.0f, -3.3265007f, 2.9282577f, 0.0f, -3.3030746f, 2.342606f, 0.0f},
        {-3.3030746f, 2.342606f, 0.0f, -3.2327964f, 1.4275256f, 0.0f, -3.6076136f, 1.3909224f, 0.0f, -3.2796485f, 0.43923867f, 0.0f},
        {-3.2796485f, 0.43923867f, 0.0f, -2.8111274f, -0.29282576f, 0.0f, 4.708638f, -0.84187406f, 0.0f, 5.8565154f, 0.0f, 0.0f},
        {5.8565154f, 0.0f, 0.0f, 6.7935576f, 0.80527085f, 0.0f, 7.0278187f, 13.762811f, 0.0f, 3.6544657f, 11.676428f, 0.0f},
        {3.6544657f, 11.676428f, 0.0f, 1.9209371f, 10.614934f, 0.0f, 1.3118595f, 0.1830161f, 0.0f, 0.023426061f, 0.6954612f, 0.0f}
    };
    
    
    private static final int TRIANGLES_PER_PARTICLE = 2;
    private static final int VERTICES_PER_TRIANGLE = 3;
    private static final int COORDS_PER_VERTEX = 3;
 
    
    /**
     * all points are relative to init position - this will move them to the center
     */
    private static float Y_MOD = 0.0f;
    private static float Z_MOD = -1.0f;
    private static float X_MOD = 0.0f;

    /**
     * Emitter offsets relative to the current Bezier point. X_MOD, Y_MOD and Z_MOD are read while
     * this initializer runs, so changing them later has no effect on these values.
     */
    private static final float[][] initSpawnPoints = { 
        {-0.040883f + X_MOD, -1.250697f + Y_MOD, 2.708589f + Z_MOD},
        {-0.040883f + X_MOD, -1.683550f + Y_MOD, 2.607408f + Z_MOD},
        {-0.278225f + X_MOD, -2.110744f + Y_MOD, 2.475000f + Z_MOD},
        { 0.148989f + X_MOD, -2.114480f + Y_MOD, 2.362584f + Z_MOD},
        {-0.398145f + X_MOD, -2.125708f + Y_MOD, 2.150235f + Z_MOD},
        { 0.188962f + X_MOD, -2.129443f + Y_MOD, 1.892915f + Z_MOD},
        {-0.040883f + X_MOD, -0.720076f + Y_MOD, 2.776043f + Z_MOD},
        {-0.042884f + X_MOD, -2.113689f + Y_MOD, 1.782994f + Z_MOD}
    };
    
    /**
     * Lookup tables with one entry per whole degree, indices 0 to 359. The sine is stored negated,
     * so the rotation in updateState adds mSine where the usual formula subtracts sine.
     */
    private static float[] minusSine = new float[360];
    private static float[] cosine = new float[360];
    static {
        double angle = 0;
        double step = (Math.PI / 180.0);
        for(int i=0; i<360; i++) {
            // For example, at index 90 minusSine is -1 and cosine is about 0.
            minusSine[i] = -(float)Math.sin(angle); // OpenGL has right handed coord system
            cosine[i] = (float)Math.cos(angle);
            angle += step;
        }
    }
    
    /**
     * The same instance is returned on every getState call and mutated in place, so the renderer
     * sees updates without receiving a new object.
     */
    private GameState currentState; // the state calculated by tha class to be used by renderer
    ParticleEngine pe; // engine calculating particle movement
    
    /**
     * Index into bList. It advances when the current curve's points are used up and wraps to 0
     * after the last curve.
     */
    private int currenBezierNo; // Bezier moving the whole frame with center point on fire
    private Bezier[] bList;
    /**
     * Fractional position along the current curve, in units of FRAMRATE_TRESHOLD milliseconds. Its
     * integer part is the point index.
     */
    private float currentBezierPos;
    
    private float[][] spawnPoints = 
        new float[initSpawnPoints.length][3]; // particle spawn points in current frame of animation
    
 
    /**
     * Flag set on the end of initialization of particle engine.
     */
    private volatile boolean coreInitDone = false;
    
    /**
     * Flag set on the end of OpenGL init.
     */
    private volatile boolean glInitDone = false;

    /**
     * Time when last particle position was computed.
     */
    private long t0 = System.currentTimeMillis();
    
    /**
     * Bellow two fields are for quick hack used to regulate framerate.
     */
    private long framrateT0 = 0;
    private int  frameCnt   = 0;
    /**
     * Milliseconds per unit of elapsed time. A 40 ms gap between frames gives d = 2, which moves
     * the emitter two curve points and advances particles by 2.
     */
    private static final long FRAMRATE_TRESHOLD = 20;

    /**
     * Random generator used to generate particles.
     */
    private Random rnd = new Random();


    /**
     * OpenGL stuff. Vertexes of the objects to draw
     */
    private ByteBuffer bVertexes;
    private FloatBuffer vertexes;
    
    
    
    
    /**
     * For debug purposes - changes no of particle dynamically from screen settings.
     * @param newMax - new max no of particles.
     */
    public void changeParticleNumber(int newMax) {
        
        // Cap changes are ignored until the particle engine exists and core init has finished.
        if(pe != null) {
            if(coreInitDone) {
                pe.setNewCap(newMax);
            }
        }
    }

    
    /**
     * Called on thread running rendering loop right after EGL is initialized.
     * 
     * @param gl access to OpenGL ES API
     */
    public void initGL(GL10 gl) {
        // wait until the core initialization is finished
        synchronized(this) {
            // The constructor finishes coreInit before it returns, so this wait only blocks if
            // initGL is somehow reached earlier. An if rather than a loop means a spurious wakeup
            // or an interrupt falls through and continues.
            if(! coreInitDone) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
 
        // GL resources are created on the rendering thread that owns the EGL context, once after
        // every EGL init.
        pe.initGL(gl);
 
        currentState.skull.initGL(gl);
        currentState.bckg.initGL(gl);
 
        synchronized(this) {
            glInitDone = true;
            notify();
        }

        // Resetting t0 keeps the time spent in GL init from turning into one large jump on the
        // first frame.
        t0 = System.currentTimeMillis();        
        framrateT0 = 0;
        frameCnt = 0;
     }
    
    
    /**
     * Create particles.
     * 
     * @param gameScreen - reference to the screen to allow access to UI elements
     */
    public GameEngine(Context gameScreen) {
        coreInit(gameScreen);
    }


    /**
     * Return current state of the game.
     * 
     * @return current state of the game.
     */
    public GameState getState() {

        long t1 = System.currentTimeMillis();
        long tDelta = t1 - t0;
        
        // A wall clock set backwards gives a negative delta. It is clamped to 0 so nothing moves
        // backwards.
        if(tDelta < 0) {
            Log.e("Skull", dbgPrefix + "time delta less than 0 = " + tDelta);
            tDelta = 0;
        }
        
        
        
        // Elapsed time is converted to frame units (see FRAMRATE_TRESHOLD) and t0 is advanced, so
        // every call measures only the time since the previous call.
        float d = tDelta / (float)FRAMRATE_TRESHOLD;
        t0 = t1;

        updateState(d);  
        
        return currentState;
    }


    /**
     * Recalculates positions of all particles. This method is called in the loop.
     * 
     * @param timeDelta
     */
    private void updateState(float timeDelta) {
        
        
        currentBezierPos += timeDelta;
        // Truncation means the emitter stays on a point until a whole unit has accumulated.
        currentState.currentBezierPoint = (int)currentBezierPos;

        // When the curve is exhausted, the engine moves on to the next segment and restarts at
        // point 0, dropping the fractional remainder. A single delta never skips more than one
        // segment.
        if(currentState.currentBezierPoint >= currentState.bezier.getLen()) {
            currenBezierNo++;
            if(currenBezierNo == bList.length) {
                currenBezierNo = 0;
                // energy changes chaotically
                if(currentState.effect == GameState.EFFECT_RANDOM) {
                    // In random mode a new effect is drawn, in the range 0 to 4 (EFFECT_RANDOM is
                    // excluded), once per full loop of the path.
                    currentState.currentlySelectedEffect = rnd.nextInt(GameState.EFFECT_RANDOM);
                }
            }
            currentState.bezier = bList[currenBezierNo];
            currentState.currentBezierPoint = 0;
            currentBezierPos = 0;
        }
        
        // Returns how many particles expired. Exactly that many are respawned below, so the
        // particle count stays constant.
        int died = pe.processParticles(timeDelta);
        
        float tXBase = currentState.bezier.getX(currentState.currentBezierPoint);
        float tYBase = currentState.bezier.getY(currentState.currentBezierPoint);
        float tZBase = currentState.bezier.getZ(currentState.currentBezierPoint);
        
        float angle = currentState.bezier.getZAngle(currentState.currentBezierPoint); // TODO consider interpolating
        
        // since we chose the number of angles this is just an index in the table keeping sine's and cosine's
        int idx = (angle < 0 ? (int)(360+angle) : (int)angle);
        float mSine = minusSine[idx];
        float cos = cosine[idx];
        float newX, newY;
        
        // transform spawnPoints
        for(int i=0; i<initSpawnPoints.length; i++) {
            // This rotates each emitter offset about the Z axis by the tangent angle; z stays
            // unchanged.
            newX = initSpawnPoints[i][0]*cos + initSpawnPoints[i][1]*mSine;
            newY = initSpawnPoints[i][1]*cos - initSpawnPoints[i][0]*mSine;
            spawnPoints[i][0] = newX;
            spawnPoints[i][1] = newY;
            spawnPoints[i][2] = initSpawnPoints[i][2];
        }
        
        // Spawn particles
        for(int i=0; i<died; i++) {
            
            // which point in the skull is emitting particle
            int spawnPointIdx = rnd.nextInt(initSpawnPoints.length);
            
            float tX = tXBase +  spawnPoints[spawnPointIdx][0];
            float tY = tYBase +  spawnPoints[spawnPointIdx][1];
            float tZ = tZBase +  spawnPoints[spawnPointIdx][2];
            
            // particle time to live
            float f =  (rnd.nextFloat()*60 + 5) + (rnd.nextFloat()*60 + 5) + (rnd.nextFloat()*60 + 5);
            float ttl = rnd.nextFloat()*60 + 5 + f;
            
            // particle speed dispersion
            float sZ = rnd.nextFloat() * 0.03f;
            
            pe.spawnParticle(tX, tY, tZ, ttl, 0, 0, sZ);
        }              
    }
    
    
    /**
     * Initialize everything that doesn't need OpenGL.
     * @param gameScreen
     */
    private void coreInit(Context gameScreen) {
        
        // This also sets the particle engine's capacity and the size of the initial particle set.
        final int partNoInt = BurningSkull.getEffectIntensity(gameScreen);
                
        
        
        // This code gets name to load background texture
        // ----------------------------------------------
        String bckName = PreferenceManager.getDefaultSharedPreferences(gameScreen)
                            .getString("background_no", "");
        
        // A preference value that matches no entry falls back to index 0, and so to background
        // b0.jpg.
        int idx = 0;
        
        // get ids to compare with bckName
        CharSequence[] bkgNames = gameScreen.getResources().getTextArray(R.array.background_no_values);
        for(int i=0; i<bkgNames.length; i++) {
            if(bckName.equals(bkgNames[i])) {
                idx = i;
                break;
            }
        }
        
        // for valid texture names check first argument of method resources.getTextArray
        String bFName = "b" + idx + ".jpg";
        // ----------------------------------------------
        
        
        pe = new ParticleEngine(partNoInt);

        /* Initial color of particles. RGB values [0-255]. */
        pe.setInitialColor(255, 255, 255);

        /* Generate initial particle set and set off the engine */
        for (int i = 0; i < partNoInt; i++) {
            
            // particle time to live
            float ttl = (rnd.nextFloat()*60 + 5) + (rnd.nextFloat()*60 + 5);
            
            // The initial particles start at y = -255, with a ttl in [10, 130), so the first wave
            // of respawns is staggered.
            pe.spawnParticle(0, -255, 0, ttl, 0, 0, 0);
        }

        final int pCnt = 6;
        final int coCnt = 3;
        
        
        float[] bacgroundCoords = new float[0];
        
        // Room for 6 vertices of 3 floats. Only an empty array is written, so the contents stay
        // zero.
        bVertexes = ByteBuffer.allocateDirect(pCnt * coCnt * Float.SIZE/8);
        bVertexes.order(ByteOrder.nativeOrder());
        vertexes = bVertexes.asFloatBuffer();
        vertexes.position(0);
        vertexes.put(bacgroundCoords); 
        vertexes.position(0);

        currentState = new GameState();
        
        

        // This code gets name of selected skull
        String skulltypeName = PreferenceManager.getDefaultSharedPreferences(gameScreen)
                                .getString("skull_type", "");

        // An index with no case below keeps the default texture, tex_skull.png.
        idx = 0;
        
        CharSequence[] skulltypeNames = gameScreen.getResources().getTextArray(R.array.skull_type_values);
        for(int i=0; i<skulltypeNames.length; i++) {
            if(skulltypeName.equals(skulltypeNames[i])) {
                idx = i;
                break;
            }
        }
        
        String skullTexFile = "tex_skull.png";
        switch(idx) {
            case 0:
                skullTexFile = "tex_skull.png";
                break;
            case 1:
                skullTexFile = "tex_skull_green.png";
                break;
            case 2:
                skullTexFile = "tex_skull_gray.png";
                break;
            case 3:
                skullTexFile = "tex_skull_brown.png";
                break;
        }
        
        // This loads the mesh from assets and can throw if skull.obj yields no objects.
        currentState.skull = new Skull(gameScreen, skullTexFile);
        currentState.bckg = new Background(3.55f, 1.0f, 0, 0, 1024, 512, 1024, 512);
        currentState.bckg.setTexFileName(bFName);
        
        
        
        
        
        // This code gets selected effect
        String effectName = PreferenceManager.getDefaultSharedPreferences(gameScreen)
                            .getString("particle_type", "");
        
        idx = 0;
        
        
        CharSequence[] effectNames = gameScreen.getResources().getTextArray(R.array.particle_type_values);
        for(int i=0; i<effectNames.length; i++) {
            if(effectName.equals(effectNames[i])) {
                idx = i;
                break;
            }
        }
        
        
        // The raw index of the chosen preference entry. Its order must match the EFFECT_*
        // constants.
        currentState.effect = idx;  // used to decide how many different effects there
        
        if(currentState.effect == GameState.EFFECT_FIRE) {
            currentState.currentlySelectedEffect = GameState.EFFECT_FIRE;
        } else if(currentState.effect == GameState.EFFECT_PSYCHO) {
            currentState.currentlySelectedEffect = GameState.EFFECT_PSYCHO;
        } else if(currentState.effect == GameState.EFFECT_SPARKS) {
            currentState.currentlySelectedEffect = GameState.EFFECT_SPARKS;
        } else if(currentState.effect == GameState.EFFECT_BLUE_PLASMA) {
            currentState.currentlySelectedEffect = GameState.EFFECT_BLUE_PLASMA;
        } else {
            // This branch covers EFFECT_SMOKE itself and also EFFECT_RANDOM, which starts out as
            // smoke.
            currentState.currentlySelectedEffect = GameState.EFFECT_SMOKE; // at the start, in EFFECT_RANDOM mode
        }
        
        
     
        
        
        
        // this initializes chain of Bezier curves moving particle spawn points
        bList = new Bezier[bPoints.length];
        int z;
        for(int i=0; i<bList.length; i++) {
            
            // 80 points per curve, so a segment lasts about 80 × 20 ms = 1.6 s at the reference
            // rate.
            bList[i] = new Bezier(80);
            
            float z0;
            float z1;

            // The two inner control points get a random z of plus or minus 1, so the path bobs in
            // depth differently on each start.
            z = rnd.nextInt(4);
            switch (z) {
                case 0:
                    z0 = 1.0f;
                    z1 = 1.0f;
                    break;
                case 1:
                    z0 = 1.0f;
                    z1 = -1.0f;
                    break;
                case 2:
                    z0 = -1.0f;
                    z1 = 1.0f;
                    break;
                case 3:
                    z0 = -1.0f;
                    z1 = -1.0f;
                    break;
                default:
                    z0 = 0.0f;
                    z1 = 0.0f;
                    break;
            }

            // simple Bezier curve
            bList[i].setControlPoint(0, bPoints[i][0], bPoints[i][1], bPoints[i][2]);
            bList[i].setControlPoint(1, bPoints[i][3], bPoints[i][4], z0);
            bList[i].setControlPoint(2, bPoints[i][6], bPoints[i][7], z1);
            bList[i].setControlPoint(3, bPoints[i][9], bPoints[i][10], bPoints[i][11]);
            bList[i].recalculate();
        }
        

        currenBezierNo = 0;
        currentState.bezier = bList[currenBezierNo];
        currentState.currentBezierPoint = 0;
        currentBezierPos = 0;

        // Set last, after every field is ready, so that initGL proceeds only once all of it is
        // usable.
        coreInitDone = true;
    }

    
    /**
     * To get background image in proper scale we need to provide current surface size.
     * 
     * @param width
     * @param height
     */
    public void surfaceSize(int width, int height) {
        // The background is assigned in coreInit, so this is non-null after construction.
        if(currentState.bckg != null) {
            currentState.bckg.setSurfaceSize(width, height);
        }
    }

    
    /**
     * Since looper is stopped when component is not visible, we have to fake real time elapsed
     * between visible screen.
     * 
     * @param isVisible
     */
    public void onVisibilityChanged(boolean isVisible) {
        if (isVisible) {
            // Resetting t0 on becoming visible makes the hidden period count as zero elapsed time,
            // so the animation resumes where it stopped.
            t0 = System.currentTimeMillis();
        }
    }

}
