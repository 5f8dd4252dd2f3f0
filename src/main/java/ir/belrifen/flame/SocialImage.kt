/*
 * One post image: thumbnail and full addresses, width and height.
 */
package ir.belrifen.flame

class SocialImage(val thumb: String, val full: String, val w: Int, val h: Int)
