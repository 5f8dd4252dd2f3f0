package ir.belrifen.flame

/** One home slide (see Slides.parse and Offerings.asSlide). */
class Slide(
    val id: Int, val title: String, val subtitle: String, val image: String, val color: Int?,
    val button: String, val action: String, val url: String, val audience: String, val updated: Long,
) {
    /** The image's cache name: a new `updated` makes a new file. */
    val cacheKey: String get() = "slide_${id}_$updated"

    /** The image's full address; a site path is read from the server. */
    fun imageUrl(): String? = when {
        image.startsWith("https://") || image.startsWith("http://") -> image
        image.startsWith("/") -> Api.local(BuildConfig.BASE_URL) + image
        else -> null
    }
}
