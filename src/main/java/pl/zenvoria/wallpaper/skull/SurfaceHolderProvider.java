package pl.zenvoria.wallpaper.skull;

import android.view.SurfaceHolder;

/**
 * Supplies a SurfaceHolder to whatever renders the wallpaper.
 */
public interface SurfaceHolderProvider {
    /**
     * Returns the surface holder.
     * 
     * @return
     */
    public abstract SurfaceHolder aquireSurfaceHolder();
}
