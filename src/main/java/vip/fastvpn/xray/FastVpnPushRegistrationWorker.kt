/*
 * Registers this device's messaging token and notification setting with the server under the
 * stored hwid. A missing hwid or a failed services check ends as success. Token timeouts, errors
 * and non-2xx replies retry until runAttemptCount reaches 8.
 */
package vip.fastvpn.xray

import android.content.Context

import androidx.core.app.NotificationManagerCompat
import androidx.work.Worker
import androidx.work.WorkerParameters

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.tasks.Tasks
import com.google.firebase.messaging.FirebaseMessaging

import java.util.concurrent.TimeUnit

import org.json.JSONObject

class FastVpnPushRegistrationWorker(context: Context, params: WorkerParameters) : Worker(context, params) {
    override fun doWork(): Result {
        val preferences = applicationContext.getSharedPreferences("fastvpn_settings", Context.MODE_PRIVATE)
        val hwid = preferences.getString("notificationHwid", "").orEmpty()
        if (hwid.isBlank()) return Result.success()
        // Logs google_services_unavailable and returns success so that the work is not retried.
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(applicationContext) != ConnectionResult.SUCCESS) {
            DiagnosticsLog.writeLogEntry(applicationContext, "PUSH", "google_services_unavailable")
            return Result.success()
        }
        return try {
            // Waits at most 20 seconds for the token. A timeout throws and falls into the retry
            // branch of catch.
            val token = Tasks.await(FirebaseMessaging.getInstance().token, 20, TimeUnit.SECONDS)
            // The stored hwid may have changed during the wait. In that case this registration is
            // stale and nothing is sent.
            if (preferences.getString("notificationHwid", "") != hwid) return Result.success()
            val notificationsEnabled = NotificationManagerCompat.from(applicationContext).areNotificationsEnabled()
            val status = FastVpnApi.send(
                "push/register",
                hwid,
                JSONObject().put("token", token).put("notificationsEnabled", notificationsEnabled),
            )
            DiagnosticsLog.writeLogEntry(applicationContext, "PUSH", "registration", "http=$status notifications=$notificationsEnabled")
            if (status in 200..299) Result.success() else if (runAttemptCount < 8) Result.retry() else Result.failure()
        } catch (error: Exception) {
            DiagnosticsLog.writeLogEntry(applicationContext, "PUSH", "registration_failed", error.javaClass.simpleName)
            if (runAttemptCount < 8) Result.retry() else Result.failure()
        }
    }
}
