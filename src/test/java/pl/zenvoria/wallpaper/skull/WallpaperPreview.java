package pl.zenvoria.wallpaper.skull;

import android.content.Context;
import android.graphics.PixelFormat;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: plays the wallpaper picker's part under Robolectric, with Robolectric's log on
 * standard output. Run it with mvn -B test -Dtest=WallpaperPreview.
 */
@RunWith(RobolectricTestRunner.class)
public class WallpaperPreview {

    @Test
    public void run() throws InterruptedException {
        ShadowLog.stream = System.out;
        BurningSkull service = Robolectric.setupService(BurningSkull.class);
        Context ctx = service.getApplicationContext();

        step("onCreateEngine, a 480x800 surface, visible");
        WallpaperService.Engine engine = service.onCreateEngine();
        SurfaceHolder holder = engine.getSurfaceHolder();
        engine.onSurfaceCreated(holder);
        engine.onSurfaceChanged(holder, PixelFormat.RGBX_8888, 480, 800);
        engine.onVisibilityChanged(true);
        Thread.sleep(2200);

        step("home screen scrolled to the middle, then to the end");
        engine.onOffsetsChanged(0.5f, 0, 0.5f, 0, -240, 0);
        Thread.sleep(300);
        engine.onOffsetsChanged(1.0f, 0, 0.5f, 0, -480, 0);
        Thread.sleep(300);

        step("effect intensity set to high");
        PreferenceManager.getDefaultSharedPreferences(ctx).edit()
                .putString(BurningSkull.EFFECT_INTENSITY, "high").commit();
        Thread.sleep(1200);

        step("particle type set to sparks");
        PreferenceManager.getDefaultSharedPreferences(ctx).edit()
                .putString(BurningSkull.PARTICLE_TYPE, "sparks").commit();
        Thread.sleep(1200);

        step("hidden for 1.5 s");
        engine.onVisibilityChanged(false);
        Thread.sleep(1500);

        step("shown again");
        engine.onVisibilityChanged(true);
        Thread.sleep(1200);

        step("destroyed");
        engine.onDestroy();
        Thread.sleep(300);
        System.out.println("== wallpaper preview done");
    }

    private static void step(String what) {
        System.out.println("== " + what);
    }
}
