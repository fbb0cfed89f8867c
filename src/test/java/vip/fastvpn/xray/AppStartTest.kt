/*
 * Runs the app under Robolectric through a host object that starts the activity, installs packages
 * and calls FastVpnXray module methods by name with a list of arguments. Each test checks one
 * result of app start: orientation and theme, per-process startup logging, the television mode,
 * redaction and clearing of diagnostics, the list of installed apps and the battery-optimisation
 * request. The host is a field, so every test gets a fresh one.
 */
package vip.fastvpn.xray

import android.app.UiModeManager
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.PowerManager
import android.provider.Settings
import android.util.TypedValue
import com.facebook.react.bridge.ReadableArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowApplication
import vip.fastvpn.xray.standin.AndroidHost

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    private val host = AndroidHost()

    @Test
    fun startsEachProcessAndTheActivity() {
        val activity = host.startActivity()
        // Phones and tablets are locked to portrait; the television test below expects landscape
        // instead.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)
        val background = TypedValue().also { activity.theme.resolveAttribute(android.R.attr.windowBackground, it, true) }
        // The window background resolves to the app's own background colour.
        assertEquals(activity.getColor(R.color.app_background), background.data)
        // The main process writes a process_start entry when it starts.
        assertTrue(DiagnosticsLog.readLog(host.app).contains("APP | process_start"))
        // A service process sets up only its bootstrap; the ping process also logs its creation.
        ShadowApplication.setProcessName("vip.fastvpn.xray:XRayDaemon")
        host.app.onCreate()
        assertTrue(DiagnosticsLog.readLog(host.app).contains("PING | process_created | process=XRayDaemon"))
        // Back finishes the activity.
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun televisionRunsInLandscape() {
        // Switching the UI mode to television before the activity starts changes the orientation
        // it asks for.
        shadowOf(host.app.getSystemService(UiModeManager::class.java)).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, host.startActivity().requestedOrientation)
        assertEquals(true, host.call("FastVpnXray", "isTelevision", emptyList()).value)
    }

    @Test
    fun diagnosticEventsAreRedactedAndCleared() {
        host.startActivity()
        // The detail string carries a token value, a UUID and URL credentials, and each must be
        // masked in the log.
        host.call("FastVpnXray", "addDiagnosticEvent", listOf("ui_opened", "token=abc123 id 123e4567-e89b-12d3-a456-426614174000 https://u:p@h.example/"))
        val logs = host.call("FastVpnXray", "getDiagnosticLogs", emptyList()).value as String
        // The log text opens with a current-state section, which reads disconnected since no VPN
        // is running.
        assertTrue(logs, logs.startsWith("ТЕКУЩЕЕ СОСТОЯНИЕ\nstate=disconnected"))
        assertTrue(logs, logs.contains("APP | ui_opened | token=<redacted> id <uuid> https://<credentials>@h.example/"))
        host.call("FastVpnXray", "clearDiagnosticLogs", emptyList())
        val cleared = host.call("FastVpnXray", "getDiagnosticLogs", emptyList()).value as String
        // Clearing removes earlier entries but records its own diagnostics_cleared entry.
        assertFalse(cleared.contains("ui_opened"))
        assertTrue(cleared.contains("MODULE | diagnostics_cleared"))
    }

    @Test
    fun listsOtherLaunchableApps() {
        host.startActivity()
        host.install("org.example.beta", "Beta")
        host.install("org.example.alpha", "alpha")
        val apps = host.call("FastVpnXray", "getInstalledApps", emptyList()).value as ReadableArray
        // The names come back sorted without regard to case, so "alpha" precedes "Beta". Only the
        // two installed apps appear, so the app's own package is not among them.
        assertEquals(listOf("alpha", "Beta"), apps.toArrayList().map { (it as Map<*, *>)["name"] })
        assertEquals("org.example.alpha", (apps.toArrayList()[0] as Map<*, *>)["packageName"])
    }

    @Test
    fun backgroundPermissionOpensSettingsUntilExempt() {
        val activity = host.startActivity()
        // While battery optimisation still applies, the call returns false and opens the system
        // request screen.
        assertEquals(false, host.call("FastVpnXray", "requestBackgroundPermission", emptyList()).value)
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(activity).nextStartedActivity.action)
        shadowOf(host.app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(host.app.packageName, true)
        // Once the package is exempt, the call returns true.
        assertEquals(true, host.call("FastVpnXray", "requestBackgroundPermission", emptyList()).value)
    }
}
