/*
 * Shares loading markers, timestamps and error text across threads. @Volatile makes each write
 * visible to other threads, but separate fields are not updated together atomically.
 */
package ir.belrifen.flame

/** Process-wide listing caches and in-flight flags shared across Activity lifecycles. */
object VcState {
    /** Course listing. */
    @Volatile var listLoading = false
    @Volatile var listAt = 0L
    @Volatile var listError: String? = null

    /** Catalog. */
    @Volatile var catalogLoading = false
    @Volatile var catalogAt = 0L

    /** Course detail. */
    @Volatile var courseLoading = 0
    @Volatile var courseAt = 0L
    @Volatile var courseError: String? = null
}
