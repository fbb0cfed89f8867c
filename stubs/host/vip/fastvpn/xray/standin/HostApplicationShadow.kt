// Stand-in for the part of Android that runs background work (see README). Robolectric's own
// ShadowApplication, plus one step: before the app's onCreate reaches ProcessBootstrap, WorkManager
// is set up as a test instance whose due work the host runs on demand (AndroidHost.runDueWork).
package vip.fastvpn.xray.standin

import android.app.Application
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowApplication

@Implements(Application::class)
class HostApplicationShadow : ShadowApplication() {
    @RealObject private lateinit var application: Application

    @Implementation
    fun onCreate() {
        WorkManagerTestInitHelper.initializeTestWorkManager(
            application,
            Configuration.Builder().setExecutor(SynchronousExecutor()).build(),
        )
    }
}
