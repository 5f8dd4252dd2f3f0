/*
 * Pairs a section title with its lessons in the order VcParse.course read them.
 */
package ir.belrifen.flame

class VcSection(val title: String, val lessons: List<VcLesson>)
