package pl.zenvoria.wallpaper.skull;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;

/**
 * Parses mesh files. Only geometry is read.
 *
 *
 * TODO: use preloaded mesh array in Skull class and do not return ByteBuffers
 * TODO: take only one object from file
 */
public class Mesh {
    
    private Context ctx;
    private ArrayList<MeshObject> objList = new ArrayList<MeshObject>(2);

    private static final boolean DEBUG_ON = false;

    public Mesh(Context ctx) {
        this.ctx = ctx;
    }
    
    
    /**
     * Reads taged structure from stream.
     * 
     * file := { structure }
     * structure := [ obj_tag byte ][ object_len integer ][ object_data ]
     * obj_tag := treated as unsigned char: 
     *            0x01 - mesh object
     *              
     * object_data := flags+[vertex_cnt+face_cnt+[x+y+z+uv+uv+nx+ny+nz][...]]
     * flags := byte[0x01 - uv components; 0x02 - normal components]
     * vertex_cnt := integer - num of vertexes
     * face_cnt := integer - num of faces
     * 
     * when obj_tag != 1 - object_len bytes are skipped.
     *
     * @param filename filename stored in assets directory
     */
    public void initMesh(String filename) {
        
        AssetManager am = ctx.getResources().getAssets();
        
        InputStream is;
        
        try {
            is = am.open(filename);
            DataInputStream dis = new DataInputStream(new BufferedInputStream(is));
            
            byte tag;
            int len;
            float [] coords = new float[3];
            float [] uv     = new float[2];
            float [] norm   = new float[3];
            
            MeshObject o;

            short [] faceIdx = new short[3];
            
            try {
                while(true) {
                    
                    boolean hasUV = false;
                    boolean hasNormals = false;
                
                    // The loop ends only through EOFException, which is the normal end of the
                    // file. An EOF in the middle of an object drops that partial object.
                    tag = dis.readByte();
                    
                    // len is used only to skip unknown tags. Tag 1 is parsed field by field, so
                    // its len is not checked against what is read.
                    len = dis.readInt();

                    // The mask makes the tag be treated as unsigned.
                    if((tag & 0xFF) == 1) {
                        // flags tell whether object has texture coords and normals
                        byte flags = dis.readByte();
                        if((flags & 0x01) != 0) hasUV = true;
                        if((flags & 0x02) != 0) hasNormals = true;
                        
                        int vCnt = dis.readInt();
                        int fCnt = dis.readInt();
                        o = new MeshObject(vCnt, fCnt, hasUV, hasNormals);

                        // read vertexes
                        for(int i=0; i<vCnt; i++) {
                            coords[0] = dis.readFloat();
                            coords[1] = dis.readFloat();
                            coords[2] = dis.readFloat();
                            o.putVertex(coords);
                            
                            if(hasUV) {
                                uv[0] = dis.readFloat();
                                uv[1] = dis.readFloat();
                                o.putUV(uv);
                            }

                            if(hasNormals) {
                                norm[0] = dis.readFloat();
                                norm[1] = dis.readFloat();
                                norm[2] = dis.readFloat();
                                o.putNormal(norm);
                            }
                        }

                        // read indices
                        for(int i=0; i<fCnt; i++) {
                            // Indices are signed 16-bit shorts, so vertices beyond 32767 cannot be
                            // addressed as positive values.
                            faceIdx[0] = dis.readShort();
                            faceIdx[1] = dis.readShort();
                            faceIdx[2] = dis.readShort();
                            
                            o.putIndex(faceIdx);
                        }
                        // commit rewinds the buffers so readers start at element 0.
                        o.commit();
                        
                        objList.add(o);
                    } else {
                        dis.skipBytes(len);
                    }
                }
                
            } catch(EOFException eofE) {
                dis.close();
                is.close();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        
        // A missing file, an I/O error, or a file with no tag-1 object all end up here as an
        // unchecked exception.
        if(objList.size() == 0) {
            throw new RuntimeException("cannot initialize mesh: " + filename);
        }

        
    }

    
    /**
     * Returns number of objects stored in mesh file.
     * 
     * @return
     */
    public int getObjectCnt() {
        return objList.size();
    }

    
    /**
     * Returns vertex array of OpenGL client image type.
     * @param objNo - object number
     * 
     * @return
     */
    public ByteBuffer getVertexes(int objNo) {
        MeshObject o = objList.get(objNo);
        return o.bVertexes;
    }


    /**
     * Returns texture coordinates of all vertexes of given object.
     * @param objNo - object number
     * 
     * @return
     */
    public ByteBuffer getUV(int objNo) {
        MeshObject o = objList.get(objNo);
        return o.bUV;
    }


    /**
     * Returns normals of all vertexes of given object.
     * @param objNo - object number
     * 
     * @return
     */
    public ByteBuffer getNormals(int objNo) {
        MeshObject o = objList.get(objNo);
        return o.bNormals;
    }


    /**
     * Returns vertexes indexes of given object.
     * @param objNo - object number
     * 
     * @return
     */
    public ByteBuffer getIndices(int objNo) {
        MeshObject o = objList.get(objNo);
        return o.bIndices;
    }
    
    /**
     * Returns number of faces in the given object
     * @param objNo - object number
     * 
     * @return
     */
    public int getFaceCnt(int objNo) {
        MeshObject o = objList.get(objNo);
        return o.faceCnt;
    }



    /**
     * Class keeping mesh for a single object in client memory. It provides convenience methods
     * to insert data and OpenGL-specific structures.
     */
    private static class MeshObject {

        private boolean completed = false;
        
        private boolean hasUV;
        private boolean hasNormals;
        
        public int vertexCnt;
        public int faceCnt;

        /**
         * This would keep vertexes for OpenGL.
         */
        public ByteBuffer bVertexes;
        private FloatBuffer vertexes;
        
        /**
         * This would keep textures mapping for OpenGL.
         */
        public ByteBuffer bUV;
        private FloatBuffer uv;

        /**
         * This would keep normals for OpenGL.
         */
        public ByteBuffer bNormals;
        private FloatBuffer normals;

        /**
         * This would keep vertex indices for OpenGL.
         */
        public ByteBuffer bIndices;
        private ShortBuffer indices;


        /**
         * Keeps mesh for object in format that can be pushed
         * directly to the OpenGL.
         * 
         * @param vCnt - number of vertexes
         * @param fCnt - number of faces
         * @param hasUV - true if vertexes have uv coordinates
         * @param hasNormals - true if vertexes have normal coordinates
         */
        public MeshObject(int vCnt, int fCnt, boolean hasUV, boolean hasNormals) {
            
            this.hasUV = hasUV;
            this.hasNormals = hasNormals;
            
            vertexCnt = vCnt;
            faceCnt = fCnt;
            
            // Direct buffers in native byte order, which OpenGL ES client arrays require.
            bVertexes = ByteBuffer.allocateDirect(vCnt * 3 * Float.SIZE/8); // x,y,z for each vertex
            bVertexes.order(ByteOrder.nativeOrder());
            vertexes = bVertexes.asFloatBuffer();
            vertexes.position(0);
            
            if(hasUV) {
                bUV = ByteBuffer.allocateDirect(vCnt * 2 * Float.SIZE/8); // u,v for vertex
                bUV.order(ByteOrder.nativeOrder());
                uv = bUV.asFloatBuffer();
                uv.position(0);
            }
            
            if(hasNormals) {
                bNormals = ByteBuffer.allocateDirect(vCnt * 3 * Float.SIZE/8); // nx,ny,nz for each vertex
                bNormals.order(ByteOrder.nativeOrder());
                normals = bNormals.asFloatBuffer();
                normals.position(0);
            }
            
            bIndices = ByteBuffer.allocateDirect(fCnt * 3 * Short.SIZE/8); // v0,v1,v2 indexes for each face
            bIndices.order(ByteOrder.nativeOrder());
            indices = bIndices.asShortBuffer();
            indices.position(0);
        }
        
        
        /**
         * Adds one vertex to object mesh.
         * 
         * @param v - 3-element array contains x, y, z position of the vertex.
         */
        public void putVertex(float [] v) {
            vertexes.put(v);
        }
        
        /**
         * Adds one UV coordinate to object mesh.
         * 
         * @param v - 2-element array contains u, v coordinates of the vertex.
         */
        public void putUV(float [] v) {
            if(hasUV) uv.put(v);
        }
        
        
        /**
         * Adds one noraml coordinate to object mesh.
         * 
         * @param v - 3-element array contains nx, ny, nz coordinates of the vertex.
         */
        public void putNormal(float [] v) {
            if(hasNormals) normals.put(v);
        }
        
        
        /**
         * Adds one index of vertex to object mesh.
         * 
         * @param idx - 3-element array contains v0, v1, v2 index to vertexes of the face.
         */
        public void putIndex(short [] idx) {
            indices.put(idx);
        }
        
        
        /**
         * After calling this method this mesh can be pushed to the OpenGL.
         */
        public void commit() {
            vertexes.position(0);
            indices.position(0);
            
            if(hasUV) uv.position(0);
            if(hasNormals) normals.position(0);
            
            completed = true;
        }
    }
    
}
