package ir.belrifen.flame

import android.app.WallpaperInfo
import android.app.WallpaperManager
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Robolectric 4.18.1's own WallpaperManager shadow names android.app.wallpaper.WallpaperDescription,
 * which SDK 35's android-all lacks; this one stands in for it with no live wallpaper set.
 */
@Implements(WallpaperManager::class)
class WallpaperShadow {
    @Implementation
    fun getWallpaperInfo(): WallpaperInfo? = null
}
