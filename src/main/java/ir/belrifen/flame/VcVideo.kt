/*
 * Carries a lesson's video version, size and sha256 string as parsed, each defaulting to 0 or
 * empty.
 */
package ir.belrifen.flame

class VcVideo(val version: Int, val size: Long, val sha256: String)
