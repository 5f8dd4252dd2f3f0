/*
 * Process-wide mutable state shared across screens, grouped into offline saving, offline
 * checkpoints, the gate quiz and a single offering view. clear wipes the groups by calling
 * resetQuiz plus direct resets, so a new field must be added there to be wiped too.
 */
package ir.belrifen.flame

import org.json.JSONArray
import org.json.JSONObject

/**
 * The gate quiz's run state, the offline-checkpoint UI state and the
 * offering state.
 */
object SharedState {
    // ── offline: which courses are mid-save ──
    val saving = HashSet<Int>()
    var savingLeft = 0

    // ── offline checkpoints ──
    val checkpoints = HashMap<Int, JSONObject>()
    val checkpointsLoading = HashSet<Int>()

    // ── the gate quiz ──
    var phase: String = ""
    var attempt = 0
    /**
     * The pass threshold as a percent; neither resetQuiz nor clear touches it, so a value set once
     * persists.
     */
    var passPercent = 60
    var questions: JSONArray = JSONArray()
    /** Answers by question index. */
    val answers = HashMap<Int, Int>()
    var index = 0
    /** The score card (null = none yet). */
    var result: JSONObject? = null

    /** Submit guard. */
    var busy = false

    // ── offerings ──
    var offeringSlug: String = ""
    var offering: JSONObject? = null
    var offeringLoading = false
    var offeringError: String? = null
    var enrolling = false

    /**
     * Leaves passPercent and the offline and offering groups untouched.
     */
    fun resetQuiz() { phase = ""; attempt = 0; questions = JSONArray(); answers.clear(); index = 0; result = null; busy = false }

    /** Resets all state held here. */
    fun clear() {
        saving.clear(); savingLeft = 0; checkpoints.clear(); checkpointsLoading.clear()
        resetQuiz()
        offering = null; offeringSlug = ""; offeringLoading = false; offeringError = null; enrolling = false
    }
}
