/*
 * Stand-in for the GL live-wallpaper library (net.rbgrn.android.glwallpaperservice), which no
 * registry serves. GLEngine runs the renderer on a drawing thread of its own: once a surface of a
 * known size exists, onSurfaceCreated, then onSurfaceChanged with each new size, then onDrawFrame
 * over and over, about 60 frames a second, while the engine is visible. There is no GPU here: the
 * GL10 handed to the renderer is the device's stand-in, a proxy whose calls do nothing and return
 * zero; it only counts the draw calls, and the thread logs once a second how many frames it drew
 * and the draw calls of the last frame.
 */
package net.rbgrn.android.glwallpaperservice;

import android.opengl.GLSurfaceView;
import android.service.wallpaper.WallpaperService;
import android.util.Log;
import android.view.SurfaceHolder;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

public abstract class GLWallpaperService extends WallpaperService {
    private static final String TAG = "GLWallpaperService";
    private static final long FRAME_MILLIS = 16;

    public class GLEngine extends Engine {
        private final Object lock = new Object();
        private GLSurfaceView.Renderer renderer;
        private boolean continuous;
        private Thread thread;
        private boolean hasSurface;
        private boolean visible;
        private int width;
        private int height;
        private boolean sizeChanged;
        private boolean redraw;

        /**
         * Starts drawing with the renderer; continuously false draws one frame per change of
         * surface or visibility. A renderer set on a surface that already exists is brought up on
         * it at once. Call reInit before setting another.
         */
        public void setRenderer(GLSurfaceView.Renderer r, boolean continuously) {
            synchronized (lock) {
                if (renderer != null) {
                    throw new IllegalStateException("setRenderer has already been called");
                }
                renderer = r;
                continuous = continuously;
                redraw = true;
                thread = new Thread(this::drawLoop, "GLThread");
                thread.start();
            }
        }

        /** Stops the drawing thread and forgets the renderer. */
        public void reInit() {
            Thread old;
            synchronized (lock) {
                old = thread;
                thread = null;
                renderer = null;
                lock.notifyAll();
            }
            if (old != null && old != Thread.currentThread()) {
                try {
                    old.join();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }

        @Override
        public void onSurfaceCreated(SurfaceHolder holder) {
            super.onSurfaceCreated(holder);
            synchronized (lock) {
                hasSurface = true;
                lock.notifyAll();
            }
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int w, int h) {
            super.onSurfaceChanged(holder, format, w, h);
            synchronized (lock) {
                width = w;
                height = h;
                sizeChanged = true;
                redraw = true;
                lock.notifyAll();
            }
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            super.onSurfaceDestroyed(holder);
            synchronized (lock) {
                hasSurface = false;
                lock.notifyAll();
            }
        }

        @Override
        public void onVisibilityChanged(boolean isVisible) {
            super.onVisibilityChanged(isVisible);
            synchronized (lock) {
                visible = isVisible;
                redraw = true;
                lock.notifyAll();
            }
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            reInit();
        }

        private void drawLoop() {
            Thread self = Thread.currentThread();
            List<String> drawCalls = new ArrayList<String>();
            GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(),
                    new Class<?>[] {GL10.class}, (proxy, method, args) -> {
                        if (method.getName().equals("glDrawElements")) {
                            drawCalls.add("glDrawElements(" + args[1] + ")");
                        } else if (method.getName().equals("glDrawArrays")) {
                            drawCalls.add("glDrawArrays(" + args[2] + ")");
                        }
                        Class<?> type = method.getReturnType();
                        return type == int.class ? Integer.valueOf(0)
                                : type == boolean.class ? Boolean.FALSE : null;
                    });
            boolean created = false;
            int frames = 0;
            long logTime = System.currentTimeMillis();
            while (true) {
                GLSurfaceView.Renderer r;
                boolean resize;
                int w;
                int h;
                synchronized (lock) {
                    while (thread == self
                            && !(hasSurface && visible && width > 0 && (continuous || redraw))) {
                        created &= hasSurface;
                        try {
                            lock.wait();
                        } catch (InterruptedException e) {
                            // the loop checks whether this thread is still wanted
                        }
                    }
                    if (thread != self) {
                        return;
                    }
                    r = renderer;
                    resize = sizeChanged || !created;
                    sizeChanged = false;
                    redraw = false;
                    w = width;
                    h = height;
                }
                if (!created) {
                    r.onSurfaceCreated(gl, null);
                    created = true;
                }
                if (resize) {
                    r.onSurfaceChanged(gl, w, h);
                }
                drawCalls.clear();
                r.onDrawFrame(gl);
                frames++;
                long now = System.currentTimeMillis();
                if (now - logTime >= 1000) {
                    Log.i(TAG, frames + " frames drawn; the last one: " + runsOf(drawCalls));
                    frames = 0;
                    logTime = now;
                }
                try {
                    Thread.sleep(FRAME_MILLIS);
                } catch (InterruptedException e) {
                    // the next pass checks whether this thread is still wanted
                }
            }
        }

        /** Lists the calls in order, a run of equal calls as "N x call". */
        private String runsOf(List<String> calls) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < calls.size(); ) {
                int j = i;
                while (j < calls.size() && calls.get(j).equals(calls.get(i))) {
                    j++;
                }
                sb.append(sb.length() > 0 ? ", " : "").append(j - i > 1 ? (j - i) + " x " : "")
                        .append(calls.get(i));
                i = j;
            }
            return sb.toString();
        }
    }
}
