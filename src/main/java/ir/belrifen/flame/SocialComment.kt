/*
 * One comment of a post: author, text, time and removal rights.
 */
package ir.belrifen.flame

class SocialComment(
    val id: Int, val author: SocialAuthor, val text: String, val time: String,
    val mine: Boolean, val canRemove: Boolean,
)
