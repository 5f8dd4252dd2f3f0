/*
 * Robolectric check that the application object is App and that a fresh MainActivity opens on the
 * welcome line. The file also holds texts(), the screen reader the other tests use.
 */
package ir.belrifen.flame

import android.widget.TextView
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun appStartsOnTheWelcome() {
        assertTrue(RuntimeEnvironment.getApplication() is App)
        val act = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val texts = act.texts()
        assertTrue(texts.toString(), texts.any { it.contains("روزی چند دقیقه یاد بگیر") })
    }
}

/** Every visible text under the activity's content, in order. */
fun android.app.Activity.texts(): List<String> {
    val out = ArrayList<String>()
    fun walk(v: android.view.View) {
        // A view that is not VISIBLE ends the walk for its whole subtree, so texts in a hidden
        // container are left out.
        if (v.visibility != android.view.View.VISIBLE) return
        if (v is TextView) out.add(v.text.toString())
        if (v is android.view.ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
    }
    walk(window.decorView)
    return out
}
