/*
 * Runs a different startup path depending on which of the app's processes is being created. Every
 * process installs ProcessBootstrap. The XRayDaemon process also writes a diagnostics entry. The
 * FastVpnDaemon and FastVpnProfile processes stop right after the bootstrap. Only the remaining
 * process loads React Native, sets up SubscriptionNotifier and forwards lifecycle events to Expo.
 * The React host is built lazily on first access to reactHost.
 */
package vip.fastvpn.xray

import android.app.ActivityManager
import android.app.Application
import android.content.res.Configuration
import android.os.Build
import android.os.Process
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint.loadReactNative
import com.facebook.react.common.ReleaseLevel
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import java.util.Locale
import expo.modules.ApplicationLifecycleDispatcher
import expo.modules.ExpoReactHostFactory

class MainApplication : Application(), ReactApplication {
    private val reactHostLazy by lazy { createReactHost(this) }
    private var started = false

    override val reactHost: ReactHost
        get() = reactHostLazy

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        if (started) ApplicationLifecycleDispatcher.onConfigurationChanged(this, newConfig)
    }

    override fun onCreate() {
        super.onCreate()
        val processName = getCurrentProcessName()
        // The XRayDaemon process differs from the other daemon processes only by its diagnostics
        // entry; it also returns before React Native is touched.
        if (processName == "$packageName:XRayDaemon") {
            ProcessBootstrap.install(this)
            DiagnosticsLog.writeLogEntry(this, "PING", "process_created", "process=XRayDaemon")
            return
        }
        ProcessBootstrap.install(this)
        // Daemon and profile processes do not host React Native.
        if (processName == "$packageName:FastVpnDaemon" || processName == "$packageName:FastVpnProfile") return
        // Only the React Native process sets started, so configuration changes reach
        // ApplicationLifecycleDispatcher only there.
        started = true
        DiagnosticsLog.writeLogEntry(this, "APP", "process_start", "version=1.5.41 code=66")
        // "stable" uppercases to STABLE. valueOf throws IllegalArgumentException for an unknown
        // name, and the fallback is also STABLE, so both paths give the same level.
        DefaultNewArchitectureEntryPoint.releaseLevel = try {
            ReleaseLevel.valueOf("stable".uppercase(Locale.ROOT))
        } catch (e: IllegalArgumentException) {
            ReleaseLevel.STABLE
        }
        loadReactNative(this)
        SubscriptionNotifier.initialize(this)
        ApplicationLifecycleDispatcher.onApplicationCreate(this)
    }

    /**
     * Before API 28, the process is found by matching its pid among the running processes. A null
     * list or no match gives an empty name, which equals no daemon name, so that process takes the
     * full React Native path.
     */
    private fun getCurrentProcessName(): String =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) Application.getProcessName()
        else (getSystemService(ACTIVITY_SERVICE) as ActivityManager).runningAppProcesses?.firstOrNull { it.pid == Process.myPid() }?.processName.orEmpty()

    companion object {
        private fun createReactHost(application: MainApplication): ReactHost = ExpoReactHostFactory.getDefaultReactHost(
            application.applicationContext,
            PackageList(application).packages.apply {
                // VpnReactPackage is appended after the autolinked packages from PackageList.
                add(VpnReactPackage())
            },
        )
    }
}
