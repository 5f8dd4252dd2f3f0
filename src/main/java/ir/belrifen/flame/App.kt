/*
 * On every process start, this calls Crash.install and then Crash.sendPending.
 */
package ir.belrifen.flame

import android.app.Application

class App : Application() {
    override fun onCreate() {
        super.onCreate()
        Crash.install(this)
        Crash.sendPending(this)
    }
}
