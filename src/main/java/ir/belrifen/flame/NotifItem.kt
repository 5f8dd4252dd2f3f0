/*
 * Holds one notification, with read kept mutable unlike the other fields.
 */
package ir.belrifen.flame

class NotifItem(
    val id: Int, val kind: String, val title: String, val body: String,
    val icon: String, val url: String, var read: Boolean,
    val time: String, val support: Boolean, val target: String = ""
)
