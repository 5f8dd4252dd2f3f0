/*
 * Carries one parsed lesson; video and lock stay null when the response omits them.
 */
package ir.belrifen.flame

class VcLesson(
    val id: Int,
    val title: String,
    val description: String,
    val seconds: Int,
    val free: Boolean,
    val playable: Boolean,
    val video: VcVideo?,
    val position: Int,
    val watched: Int,
    val completed: Boolean,
    val lock: VcLock? = null,
)
