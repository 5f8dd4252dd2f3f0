/*
 * Carries a lesson's lock as read from its lock object: a quiz id, title and url.
 */
package ir.belrifen.flame

class VcLock(val quiz: Int, val title: String, val url: String)
