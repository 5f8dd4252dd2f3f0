/*
 * Carries one store-catalog entry from VcParse.catalog, where a missing cover becomes an empty
 * string.
 */
package ir.belrifen.flame

class VcCatalogRow(val id: Int, val title: String, val teacher: String, val cover: String,
                   val price: Long, val free: Boolean, val lessons: Int, val seconds: Int,
                   val owned: Boolean, val path: String)
