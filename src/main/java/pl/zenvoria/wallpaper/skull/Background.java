/*
 * Describes one textured quad used as the wallpaper background. The constructor fixes texture
 * coordinates for a sub-rectangle of the image. setSurfaceSize builds the vertices and the scroll
 * range for the current screen, and initGL turns the image named by texFileName into a texture.
 * getVertexes returns null until setSurfaceSize runs, and getTextureName fails until initGL runs.
 */
package pl.zenvoria.wallpaper.skull;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

public class Background {
	private FloatBuffer vertex_nio = null;
	private ByteBuffer b_vertex_nio = null;
	private FloatBuffer texture_nio = null;
	private ByteBuffer b_texture_nio = null;
	private final static ShortBuffer index_nio;
	private static final ByteBuffer b_index_nio;
	static {
		// Two triangles over the corners top-left 0, top-right 1, bottom-right 2 and bottom-left
		// 3, as laid out in setSurfaceSize.
		short[] idx = {
			0, 3, 1,
			1, 3, 2,
		};
		b_index_nio = ByteBuffer.allocateDirect(idx.length * 2);
		b_index_nio.order(ByteOrder.nativeOrder());
		index_nio = b_index_nio.asShortBuffer();
		index_nio.put(idx);
		index_nio.position(0);
	}


	private String texFileName = "b0.jpg";
	private int[] textureNames;
	private final int tex_w;
	private final int tex_h;
	private float shiftScale;
	private float orthoScale;
	private float[] vertex;


	public float getShiftScale() {
		return shiftScale;
	}

	public Background() {
		this(1, 1, 0, 0, 512, 256, 512, 256);
	}

	public Background(float sizeX, float sizeY) {
		this(sizeX, sizeY, 0, 0, 512, 256, 512, 256);
	}

	public Background(float sizeX, float sizeY,
		int textPosX, int textPosY, int textWidth, int textHeight,
		int textTotalWidth, int textTotalHeight)
	{
		shiftScale = sizeX;
		tex_w = textWidth;
		tex_h = textHeight;

		vertex = new float[12];

		// UV pairs for corners 0..3 in the same order as the vertices; with the defaults
		// (0,0,512,256 of 512x256) they span the whole image, 0..1 on both axes.
		float[] tu = new float[8];
		tu[0] = (float)textPosX/textTotalWidth;
		tu[1] = (float)textPosY/textTotalHeight;
		tu[2] = tu[0] + (float)textWidth/textTotalWidth;
		tu[3] = tu[1];
		tu[4] = tu[2];
		tu[5] = tu[3] + (float)textHeight/textTotalHeight;
		tu[6] = tu[0];
		tu[7] = tu[5];

		b_texture_nio = ByteBuffer.allocateDirect(tu.length * 4);
		b_texture_nio.order(ByteOrder.nativeOrder());
		texture_nio = b_texture_nio.asFloatBuffer();
		texture_nio.put(tu);
		texture_nio.position(0);
	}

	public void setTexFileName(String name) {
		texFileName = name;
	}

	public void initGL(GL10 gl) {
		ArrayList<String> l = new ArrayList<String>(1);
		l.add(texFileName);
		textureNames = TextureFactory
			.createTextureNames(gl, l, GL10.GL_REPEAT);
	}

	public int getTextureName() {
		return textureNames[0];
	}

	public ByteBuffer getVertexes() {
		return b_vertex_nio;
	}

	public ByteBuffer getUV() {
		return b_texture_nio;
	}

	public ByteBuffer getIndices() {
		return b_index_nio;
	}

	/**
	 * Number of indices in the index buffer: two triangles of three.
	 */
	public int getVertexCnt() {
		return 6;
	}

	public void setSurfaceSize(int width, int height) {
		float h = 1.0f;
		// The quad is one unit high, and its width keeps the image's aspect at screen height. For
		// a 512x256 image on 480x800, 256*480/800 is 153 in integer arithmetic, so w is about 3.35
		// and x is 1600. shiftScale is then 1120/1600*3.35, about 2.34, the part of the quad wider
		// than the screen. A height of zero throws ArithmeticException.
		float w = (float)tex_w/(tex_h*width/height);

		int x = tex_w*height/tex_h;
		shiftScale = (float)(x-width)/x * w;
		orthoScale = 1.0f;

		vertex[ 0] = 0.0f; vertex[ 1] = 0.0f; vertex[ 2] = 0.0f;
		vertex[ 3] = w; vertex[ 4] = 0.0f; vertex[ 5] = 0.0f;
		vertex[ 6] = w; vertex[ 7] = -h; vertex[ 8] = 0.0f;
		vertex[ 9] = 0.0f; vertex[10] =   -h; vertex[11] = 0.0f;

		b_vertex_nio = ByteBuffer.allocateDirect(vertex.length * 4);
		b_vertex_nio.order(ByteOrder.nativeOrder());
		vertex_nio = b_vertex_nio.asFloatBuffer();
		vertex_nio.put(vertex);
		vertex_nio.position(0);
	}

	@Override
	public String toString() {
		return "BCK<"
			+ texFileName + ">["
			+ tex_w + "x" + tex_h
			+ "]";
	}

	public float getOrthoScale() {
		return orthoScale;
	}
}
