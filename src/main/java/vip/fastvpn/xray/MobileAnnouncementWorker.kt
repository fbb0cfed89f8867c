/*
 * Fetches the current announcement for the stored hwid and notifies the user once for each new
 * announcement id. The last shown id is kept in fastvpn_settings. A non-2xx response or any thrown
 * error asks WorkManager to retry. A missing hwid or an incomplete announcement ends the run as
 * success.
 */
package vip.fastvpn.xray

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

class MobileAnnouncementWorker(
    context: Context,
    workerParams: WorkerParameters,
) : Worker(context, workerParams) {
    override fun doWork(): Result {
        return try {
            val connection = URL(FastVpnApi.baseUrl + "announcement")
                .openConnection() as HttpURLConnection
            connection.connectTimeout = 8000
            connection.readTimeout = 8000
            connection.requestMethod = "GET"
            connection.setRequestProperty("Accept", "application/json")
            val preferences = applicationContext.getSharedPreferences("fastvpn_settings", Context.MODE_PRIVATE)
            val hwid = preferences.getString("notificationHwid", "").orEmpty()
            // openConnection does not connect, so returning here sends no request.
            if (hwid.isBlank()) return Result.success()
            connection.setRequestProperty("x-hwid", hwid)
            try {
                // Reading responseCode is what sends the request and waits for the reply.
                if (connection.responseCode !in 200..299) return Result.retry()
                val body = connection.inputStream.bufferedReader().use { it.readText() }
                val announcement = JSONObject(body).optJSONObject("announcement") ?: return Result.success()
                // optString returns an empty string for an absent key, so a missing id, title or
                // message is rejected by the blank check below.
                val id = announcement.optString("id").trim()
                val title = announcement.optString("title").trim()
                val message = announcement.optString("message").trim()
                if (id.isBlank() || title.isBlank() || message.isBlank()) return Result.success()
                val lastId = preferences.getString("lastAdminNotificationId", null)
                if (lastId != id) {
                    SubscriptionNotifier.showAnnouncement(applicationContext, title, message)
                    // The id is saved only after the notification is shown, so a throw from
                    // showAnnouncement leaves it unsaved and a retry shows it again.
                    preferences.edit().putString("lastAdminNotificationId", id).apply()
                }
                Result.success()
            } finally {
                connection.disconnect()
            }
        } catch (error: Throwable) {
            // Catching Throwable also covers JSONException from a body that is not an object, so
            // malformed replies are retried like network errors.
            Result.retry()
        }
    }
}
