package ir.belrifen.flame

/**
 * One offering entry: a course promo with its landing page `path`.
 */
class Offering(
    val slug: String,
    val title: String,
    val summary: String,
    val cover: String,
    val pattern: Int,
    val teacher: String,
    val price: Long,
    val free: Boolean,
    val sessions: Int,
    val start: String,
    /** Site-relative path, always starting with a single "/". */
    val path: String,
)
