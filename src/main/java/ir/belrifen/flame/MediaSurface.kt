/*
 * Hands the video surface to RoomMedia when it is created and passes null when it is destroyed.
 * The surface is therefore attached only while it exists, and size changes need no action here.
 */
package ir.belrifen.flame

import android.view.SurfaceHolder

class MediaSurface : SurfaceHolder.Callback {
    override fun surfaceCreated(holder: SurfaceHolder) {
        RoomMedia.attachSurface(holder.surface)
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        RoomMedia.attachSurface(null)
    }
}
