package pl.zenvoria.wallpaper.skull;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;

import javax.microedition.khronos.opengles.GL10;

/**
 * Utility class for texture creation
 */
public class TextureFactory {
    private static Context ctx = null;
    private static AssetManager am;
    private static final boolean DEBUG_ON = false;

    /**
     * Set up Context. The only thing this class cares about is AssetManager
     *
     * @param context application Context
     */
    public static final void init(Context context) {
        ctx = context;
        // Must run before any createTextureNames call; until then am is null and the first am.open
        // throws a NullPointerException.
        am = ctx.getResources().getAssets();
    }

    /**
     * Create textures names
     *
     * @param gl          OpenGL context
     * @param fileNames   names of file resources to use as texture source
     * @return array of texture names
     */
    public static int[] createTextureNames(GL10 gl, ArrayList<String> fileNames) {
        return createTextureNames(gl, fileNames, GL10.GL_CLAMP_TO_EDGE);
    }

    /**
     * Create textures names
     *
     * @param gl          OpenGL context
     * @param fileNames   names of file resources to use as texture source
     * @param clampMethod method to use for clamping texture at borders
     * @return array of texture names
     */
    public static int[] createTextureNames(GL10 gl, ArrayList<String> fileNames, int clampMethod) {
        // One GL name per file, in list order, so callers index the result by the position of the
        // file in fileNames; an empty list yields an empty array.
        int[] texName = new int[fileNames.size()];
        gl.glGenTextures(texName.length, texName, 0);
        Iterator<String> i = fileNames.iterator();
        int cnt = 0;
        while (i.hasNext()) {
            String fileName = i.next();
            Bitmap bmp = null;
            try {
                // An IOException only prints a trace and leaves bmp null, which turns into the
                // RuntimeException below.
                InputStream is = am.open(fileName);
                bmp = BitmapFactory.decodeStream(is);
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (bmp != null) {
                // Filter, wrap and env settings apply to the currently bound texture, so binding
                // has to come first.
                gl.glBindTexture(GL10.GL_TEXTURE_2D, texName[cnt]);
                RenderingEngine.checkError(gl);
                gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_NEAREST);
                RenderingEngine.checkError(gl);
                gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
                RenderingEngine.checkError(gl);
                gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, clampMethod);
                RenderingEngine.checkError(gl);
                gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, clampMethod);
                RenderingEngine.checkError(gl);
                gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_REPLACE);
                RenderingEngine.checkError(gl);
                // load the texture from the bitmap
                GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bmp, 0);
                RenderingEngine.checkError(gl);
                // texImage2D has already copied the pixels to GL, so the Bitmap memory can be
                // freed right away.
                bmp.recycle();
            } else {
                // One unreadable or undecodable file aborts the whole batch; names already
                // generated are not deleted.
                throw new RuntimeException("cannot load texture!");
            }
            // cnt advances only on success, so it stays aligned with texName for the file being
            // processed.
            cnt++;
        }
        return texName;
    }
}
