/*
 * Carries one row of the course listing as VcParse.list builds it.
 */
package ir.belrifen.flame

class VcCourseRow(val id: Int, val title: String, val teacher: String,
                  val lessons: Int, val seconds: Int)
