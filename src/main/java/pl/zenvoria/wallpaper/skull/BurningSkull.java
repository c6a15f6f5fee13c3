/*
 * Runs the skull live wallpaper as an OpenGL wallpaper service. Every engine it creates pairs a
 * GameEngine holding the scene with a RenderingEngine that draws it, and relays surface,
 * visibility and scroll events to them. The engine listens to the shared preferences: a new effect
 * intensity is applied to the running scene, while a change of background, particle or skull type
 * tears the renderer down and builds a fresh pair. Surface parameters are cached so a rebuilt pair
 * can be given the current size at once.
 */
package pl.zenvoria.wallpaper.skull;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import net.rbgrn.android.glwallpaperservice.GLWallpaperService;

public class BurningSkull extends GLWallpaperService {

	public static final String appName = "Skull";
	public static final String EFFECT_INTENSITY = "effect_intensity";
	public static final String EFFECT_INTENSITY_DEFAULT = "medium";
	public static final String BACKGROUND_NO = "background_no";
	public static final String PARTICLE_TYPE = "particle_type";
	public static final String SKULL_TYPE = "skull_type";
	private static final String dbgPrefix = "<main>: ";
	private static final boolean DEBUG_ON = false;
	public static final boolean CHECK_GL = false;

	private static int engineSerialGenerator = 0;
	private SkullEngine engine = null;


	/**
	 * Maps the stored intensity string to its index in R.array.intensity_values and returns 32, 64
	 * or 128 for indices 0, 1 and 2; a value not found in the array leaves the index at 0 and so
	 * yields 32.
	 */
	public static int getEffectIntensity(Context context) {
		SharedPreferences prefs =
			PreferenceManager.getDefaultSharedPreferences(context);
		String val = prefs.getString(
			EFFECT_INTENSITY,
			EFFECT_INTENSITY_DEFAULT);

		CharSequence[] names = context.getResources()
			.getTextArray(R.array.intensity_values);

		int selected = 0;
		for (int i = 0; i < names.length; i++) {
			if (val.equals(names[i])) {
				selected = i;
				break;
			}
		}
		switch (selected) {
			case 0: return 32;
			case 1: return 64;
			case 2: return 128;
		}
		return 64; // default
	}

	@Override
	public WallpaperService.Engine onCreateEngine() {
		// Each engine gets the next serial number; the field keeps only the most recently created
		// engine.
		engine = new SkullEngine(getApplicationContext(), engineSerialGenerator);
		engineSerialGenerator++;
		return engine;
	}

	private class SkullEngine extends
				GLWallpaperService.GLEngine
				implements SurfaceHolderProvider,
				SharedPreferences.OnSharedPreferenceChangeListener
	{
		private GameEngine gEngine;
		private RenderingEngine rEngine;
		private Context ctx;
		private int surfaceFormat;
		private int surfaceWidth;
		private int surfaceHeight;
		private SurfaceHolder currentHolder = null;
		private int engineId;

		public SkullEngine(Context context, int anId) {
			super();
			ctx = context;
			SharedPreferences prefs =
				PreferenceManager.getDefaultSharedPreferences(ctx);
			prefs.registerOnSharedPreferenceChangeListener(this);
			engineId = anId;
			TextureFactory.init(context);
			setup();
		}

		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format,
									 int width, int height)
		{
			super.onSurfaceChanged(holder, format, width, height);
			surfaceFormat = format;
			surfaceWidth = width;
			surfaceHeight = height;
			currentHolder = holder;
			gEngine.surfaceSize(width, height);
		}

		@Override
		public void onSurfaceCreated(SurfaceHolder holder) {
			super.onSurfaceCreated(holder);
			currentHolder = holder;
		}

		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder) {
			super.onSurfaceDestroyed(holder);
			currentHolder = null;
		}

		@Override
		public void onVisibilityChanged(boolean visible) {
			gEngine.onVisibilityChanged(visible);
			super.onVisibilityChanged(visible);
		}

		private void setup() {
			gEngine = new GameEngine(ctx);
			rEngine = new RenderingEngine(gEngine, this);
			setRenderer(rEngine, true);
		}

		/**
		 * Order matters: the old renderer is disposed before reInit and setup replace it. The
		 * cached surface values are then replayed so the new GameEngine learns the screen size
		 * without waiting for a fresh onSurfaceChanged.
		 */
		private void restartEngine() {
			dispose();
			reInit();
			setup();
			onSurfaceChanged(currentHolder, surfaceFormat,
				surfaceWidth, surfaceHeight);
		}

		private void dispose() {
			if (rEngine != null)
				rEngine.dispose();
		}

		@Override
		public void onDestroy() {
			SharedPreferences prefs =
				PreferenceManager.getDefaultSharedPreferences(ctx);
			prefs.unregisterOnSharedPreferenceChangeListener(this);
			// The renderer is disposed before the GL engine shuts down and released after it;
			// nulling it keeps later offset callbacks from reaching it.
			dispose();
			super.onDestroy();
			if (rEngine != null)
				rEngine.release();
			rEngine = null;
		}

		@Override
		public void onOffsetsChanged(float xOffset, float yOffset,
									 float xOffsetStep, float yOffsetStep, int xPixelOffset, int yPixelOffset)
		{
			super.onOffsetsChanged(xOffset, yOffset, xOffsetStep,
				yOffsetStep, xPixelOffset, yPixelOffset);

			// xOffset is the launcher's scroll position from 0 to 1, passed on as the background
			// shift.
			if (rEngine != null)
				rEngine.setShift(xOffset);
		}

		@Override
		public SurfaceHolder aquireSurfaceHolder() {
			return currentHolder;
		}

		@Override
		public void onSharedPreferenceChanged(
			SharedPreferences sharedPreferences, String key)
		{
			if (BurningSkull.EFFECT_INTENSITY.equals(key)) {
				if (gEngine != null) {
					gEngine.changeParticleNumber(
						BurningSkull.getEffectIntensity(ctx));
				}
			} else if (BurningSkull.BACKGROUND_NO.equals(key)) {
				restartEngine();
			} else if (BurningSkull.PARTICLE_TYPE.equals(key)) {
				restartEngine();
			} else if (BurningSkull.SKULL_TYPE.equals(key)) {
				restartEngine();
			}
		}
	}
}
