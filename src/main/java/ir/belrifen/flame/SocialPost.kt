package ir.belrifen.flame

/** A post of the social feed (see Social.post). */
class SocialPost(
    val id: Int, val author: SocialAuthor, val text: String, val code: String, val lang: String,
    val images: List<SocialImage>, val likes: Int, val comments: Int, val liked: Boolean,
    val mine: Boolean, val canRemove: Boolean, val time: String,
)
