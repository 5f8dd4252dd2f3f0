/*
 * Holds the arguments for one call and, when run, passes all of them unchanged and in the same
 * order to RoomActivity.process. This lets that call be handed around and queued as a Runnable.
 */
package ir.belrifen.flame

import android.net.Uri

class RoomUpload(
    private val activity: RoomActivity,
    private val uri: Uri,
    private val fileName: String,
    private val mimeType: String,
    private val path: String,
    private val title: String,
    private val size: Long,
    private val callback: (Api.RoomFileInfo?, String?) -> Unit,
    private val caption: String,
    private val description: String
) : Runnable {
    override fun run() {
        RoomActivity.process(
            activity,
            uri,
            fileName,
            mimeType,
            path,
            title,
            size,
            callback,
            caption,
            description
        )
    }
}
