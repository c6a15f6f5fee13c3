package pl.zenvoria.wallpaper.skull;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

/**
 * A GL10 that does nothing but record its calls, names the textures it is asked for 1, 2, 3...
 */
class RecordingGL {
    final List<Object[]> calls = new ArrayList<>();
    private int nextName = 1;

    final GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(),
            new Class<?>[] {GL10.class}, (proxy, method, args) -> {
                if (method.getName().equals("glGenTextures")) {
                    int[] names = (int[]) args[1];
                    for (int i = 0; i < (int) args[0]; i++) {
                        names[(int) args[2] + i] = nextName++;
                    }
                }
                Object[] call = new Object[(args == null ? 0 : args.length) + 1];
                call[0] = method.getName();
                if (args != null) {
                    System.arraycopy(args, 0, call, 1, args.length);
                }
                calls.add(call);
                return method.getReturnType() == int.class ? Integer.valueOf(0) : null;
            });

    /** The arguments of each recorded call of the named method, in order. */
    List<Object[]> of(String name) {
        List<Object[]> found = new ArrayList<>();
        for (Object[] call : calls) {
            if (call[0].equals(name)) {
                found.add(call);
            }
        }
        return found;
    }
}
