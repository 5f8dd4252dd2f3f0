/*
 * On every process start, this calls Crash.install and then Crash.sendPending.
 */
package ir.belrifen.flame

import android.app.Application
import androidx.work.Configuration

class App : Application(), Configuration.Provider {
    /** WorkManager starts on demand with this configuration (Sync, reminders). */
    override val workManagerConfiguration: Configuration get() = Configuration.Builder().build()


    override fun onCreate() {
        super.onCreate()
        Crash.install(this)
        Crash.sendPending(this)
    }
}
