/*
 * Walks the wallpaper through a typical session and prints each step. The engine is created on a
 * 480x800 surface, then scrolled, changed through preferences, hidden, shown and destroyed. After
 * that the settings screen opens, two choices are made and a locked option is declined. Sleeps
 * between the steps give the drawing thread time to render, so the printed log shows what each
 * step caused. Nothing is asserted beyond waiting for the settings screen's first balance.
 */
package pl.zenvoria.wallpaper.skull;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.PixelFormat;
import android.preference.Preference;
import android.preference.PreferenceScreen;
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
 * standard output, then opens the settings screen as the picker does. Run it with
 * mvn -B test -Dtest=WallpaperPreview.
 */
@RunWith(RobolectricTestRunner.class)
public class WallpaperPreview {

    @Test
    public void run() throws InterruptedException {
        // Robolectric's captured log goes to standard output, so the app's log lines appear
        // between the step headings.
        ShadowLog.stream = System.out;
        BurningSkull service = Robolectric.setupService(BurningSkull.class);
        Context ctx = service.getApplicationContext();

        step("onCreateEngine, a 480x800 surface, visible");
        WallpaperService.Engine engine = service.onCreateEngine();
        SurfaceHolder holder = engine.getSurfaceHolder();
        engine.onSurfaceCreated(holder);
        engine.onSurfaceChanged(holder, PixelFormat.RGBX_8888, 480, 800);
        engine.onVisibilityChanged(true);
        // Over two seconds of drawing happen before the first scroll.
        Thread.sleep(2200);

        step("home screen scrolled to the middle, then to the end");
        // Offsets 0.5 and 1.0, with xPixels -240 and -480, for the 480-pixel width.
        engine.onOffsetsChanged(0.5f, 0, 0.5f, 0, -240, 0);
        Thread.sleep(300);
        engine.onOffsetsChanged(1.0f, 0, 0.5f, 0, -480, 0);
        Thread.sleep(300);

        step("effect intensity set to high");
        // The running scene picks this up without a restart.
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
        // The pause after destroy leaves time for the drawing thread to stop.
        engine.onDestroy();
        Thread.sleep(300);

        step("settings: BurningSkullSettings, as the picker opens it");
        BurningSkullSettings settings =
                Robolectric.buildActivity(BurningSkullSettings.class).setup().get();
        // The screen is printed only once the first balance, 0, has arrived.
        SettingsTest.await(() -> SettingsTest.summary(settings, "chips").equals("balance: 0"));
        printScreen(settings);

        step("settings: effect intensity set to low, skull type to green");
        // Entry 0 of intensity is low, and entry 1 of skull type is green.
        SettingsTest.choose(settings, BurningSkull.EFFECT_INTENSITY, 0);
        SettingsTest.choose(settings, BurningSkull.SKULL_TYPE, 1);
        printScreen(settings);

        step("settings: the locked background clicked");
        // With 0 chips, the locked background shows a dialog instead of its list.
        SettingsTest.click(settings, BurningSkull.BACKGROUND_NO);
        AlertDialog dialog = SettingsTest.latestDialog();
        System.out.println("dialog: " + shadowOf(dialog).getMessage());
        System.out.println("buttons: " + dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText()
                + ", " + dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
        // Cancel closes the dialog without spending.
        SettingsTest.press(dialog, AlertDialog.BUTTON_NEGATIVE);
        System.out.println("Cancel pressed; dialog showing: " + dialog.isShowing());
        System.out.println("== wallpaper preview done");
    }

    /**
     * Prints one line per preference: its title and current summary.
     */
    private static void printScreen(BurningSkullSettings settings) {
        PreferenceScreen screen = settings.getPreferenceScreen();
        for (int i = 0; i < screen.getPreferenceCount(); i++) {
            Preference p = screen.getPreference(i);
            System.out.println("  " + p.getTitle() + ": " + p.getSummary());
        }
    }

    /**
     * Headings start with == so they stand out in the log.
     */
    private static void step(String what) {
        System.out.println("== " + what);
    }
}
