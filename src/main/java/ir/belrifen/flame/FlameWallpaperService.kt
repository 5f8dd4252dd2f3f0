package ir.belrifen.flame

import android.service.wallpaper.WallpaperService
import android.view.SurfaceHolder

/** The live wallpaper: the saved flame state drawn on the flame background, redrawn when shown. */
class FlameWallpaperService : WallpaperService() {
    override fun onCreateEngine(): Engine = FlameEngine()

    inner class FlameEngine : Engine() {
        override fun onVisibilityChanged(visible: Boolean) { if (visible) paint() }
        override fun onSurfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) { paint() }

        private fun paint() {
            val h = surfaceHolder
            val c = try { h.lockCanvas() } catch (_: Exception) { null } ?: return
            try {
                c.drawColor(MainActivity.FLAME_BG)
                FlameView.draw(c, c.width.toFloat(), c.height.toFloat(), Prefs.state(applicationContext))
            } finally { h.unlockCanvasAndPost(c) }
        }
    }
}
