package ir.belrifen.flame

/** One message of the support thread (see Comm.msg). */
class SupportMsg(
    val id: Int, val mine: Boolean, val staff: Boolean, val name: String, val type: String,
    val text: String, val time: String, val date: String, val reply: String, val read: Boolean,
    val fileName: String, val fileSize: Long, val fileImage: Boolean, val edited: String,
)
