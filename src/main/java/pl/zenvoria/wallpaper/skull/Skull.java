package pl.zenvoria.wallpaper.skull;

import android.content.Context;

import java.nio.ByteBuffer;
import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

/**
 * Encapsulates access to model and model-third party resources (mainly OpenGL ES resources
 * needed to render it).
 *
 *
 */
//TODO This should hold several models, not just one de facto
public class Skull {
    private float lookX; 
    private float lookY; 
    private float lookZ;
    private String skullTexFile;
    public float angleX;
    public float angleY;
    public float angleZ;
    
    private int [] textureNames;

    private float speedX;
    private float speedY;
    private float speedZ;

    
    private Mesh mesh;

    
    private static final float initLookX = 0;
    private static final float initLookY = 1;
    private static final float initLookZ = 0;
    

    public Skull(Context ctx, String skullTexFile) {
        
        mesh = new Mesh(ctx);
        mesh.initMesh("skull.obj");        
        
        // defines direction of the skull
        lookX = initLookX;
        lookY = initLookY;
        lookZ = initLookZ;
        
        this.skullTexFile = skullTexFile;
    }


    /**
     * @see Mesh.getNormals
     */
    public ByteBuffer getNormals(int objectNo) {
        return mesh.getNormals(objectNo);
    }

    /**
     * @see Mesh.getVertexes
     */
    public ByteBuffer getVertexes(int objectNo) {
        return mesh.getVertexes(objectNo);
    }


    /**
     * @see Mesh.getUV
     */
    public ByteBuffer getUV(int objectNo) {
        return mesh.getUV(objectNo);
    }


    /**
     * @see Mesh.getIndices
     */
    public ByteBuffer getIndices(int objectNo) {
        return mesh.getIndices(objectNo);
    }


    /**
     * 3 vertexes are needed per face, so value returned is 3*Mesh.getFaceCnt(objectNo)
     * 
     * @param objectNo - skull consists of several parts which are renderer independently
     * 
     * @see Mesh.getFaceCnt
     */
    public int getVertexCnt(int objectNo) {
        // The number of indices to draw for an object: three per triangular face.
        return 3 * mesh.getFaceCnt(objectNo);
    }


    /**
     * @see Mesh.getObjectCnt
     */
    public int getObjectCnt() {
        return mesh.getObjectCnt();
    }
    

    public void initGL(GL10 gl) {

        ArrayList<String> l = new ArrayList<String>(1); 
        l.add(skullTexFile);
        // Needs a current GL context, so it is called from GameEngine.initGL on the rendering
        // thread.
        textureNames = TextureFactory.createTextureNames(gl, l);
    }


    /**
     * OpenGL name of the texture identifying skull.
     * 
     * @return
     */
    public int getTextureName() {
        // Valid only after initGL.
        return textureNames[0];
    }


    /**
     * Sets vector defining "look at" direction.
     * 
     * @param x
     * @param y
     * @param z
     */
    public void setLookDirection(float x, float y, float z) {

        lookX = x;
        lookY = y;
        lookZ = z;
    }


    /**
     * After calling this method skull points in the direction of movement and everything that
     * is rendered afterwards is transformed too.
     * 
     * @param gl
     */
    public void rotateToLook(GL10 gl) {
        float rotX;
        float rotY;
        float rotZ;

        final float vx = initLookX; // direction skull initially point
        final float vy = initLookY; // direction skull initially point
        final float vz = initLookZ; // direction skull initially point
        
        // TODO prepare transform matrix
        // matrix to transform vector (vx, vy, vz) to (lookX, lookY, lookZ)
        // |v1cross(v2) 1+v1*v2 -1+v1*v2| * (lookX, lookY, lookZ)'                
        //  TODO should I normalize vector before multiplying
        
        // rotated derivative (movement direction)
        rotX = lookZ*vy - lookY*vz;
        rotY = lookX*vz - lookZ*vx;
        rotZ = lookY*vx - lookX*vy;
    }
    
}
