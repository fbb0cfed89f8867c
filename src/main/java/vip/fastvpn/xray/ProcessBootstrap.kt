/*
 * Process-wide set-up, the first call in every process of the app. WorkManager is initialized here
 * rather than by a start-up provider, with the main process as its default process, so that work
 * enqueued from any of the app's processes is scheduled and run by the main one.
 */
package vip.fastvpn.xray

import android.content.Context
import androidx.work.Configuration
import androidx.work.WorkManager

object ProcessBootstrap {
    @Synchronized
    fun install(context: Context) {
        if (WorkManager.isInitialized()) return
        WorkManager.initialize(
            context.applicationContext,
            Configuration.Builder().setDefaultProcessName(context.packageName).build(),
        )
    }
}
