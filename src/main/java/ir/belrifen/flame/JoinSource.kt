/*
 * Describes where to join a live session from; guest status follows from link alone, and sameAs
 * compares slug and link while ignoring title and guestToken.
 */
package ir.belrifen.flame

/**
 * A source to join a live session from. When [link] is non-null it joins as a guest.
 */
class JoinSource(
    val title: String,
    val slug: String?,
    val link: String?,
    val guestToken: String?,
) {
    val isGuest get() = link != null

    /**
     * Two sources are the same session when both their slug and their link match.
     */
    infix fun sameAs(o: JoinSource?): Boolean =
        o != null && slug == o.slug && link == o.link
}
