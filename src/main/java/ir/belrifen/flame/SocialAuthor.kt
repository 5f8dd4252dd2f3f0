/*
 * Immutable author details for a social post or comment, built by Social.
 */
package ir.belrifen.flame

class SocialAuthor(val name: String, val avatar: String, val initials: String, val staff: Boolean)
