package pl.zenvoria.wallpaper.skull;

/**
 * Passes informations between GameEngine and renderers.
 */
public class GameState {
    public static final int EFFECT_FIRE = 0;
    public static final int EFFECT_SMOKE = 1;
    public static final int EFFECT_SPARKS = 2;
    public static final int EFFECT_BLUE_PLASMA = 3;
    public static final int EFFECT_PSYCHO = 4;
    /**
     * Not an effect in its own right. It is also the exclusive upper bound passed to nextInt when
     * a random effect is picked.
     */
    public static final int EFFECT_RANDOM = 5;

    /**
     * True if this object shouldn't be used in displaying further frames. Renderer should first
     * calculate how to generate new mages using those in the buffer.
     */
    public boolean invalid = true;

    /*
     * picture name escaped from preferences in textual form and converted to file name identifying
     * texture.
     */
    public Background bckg;
    
    /*
     * Effect type escaped from preferences. Shouldn't be doubted. 
     */
    public int effect;

    /*
     * Effect that would be dynamically changed. 
     */
    public int currentlySelectedEffect;
    
    
    /*
     * Skull type escaped from preferences. Shouldn't be doubted.
     */
    public Skull skull;
    
    /*
     * bezier curve currently used on flame emitter points
     */
    public Bezier bezier;
    
    /**
     * Point index in current bezier curve.
     */
    public int currentBezierPoint;
}
