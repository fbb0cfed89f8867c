/*
 * Polls the support endpoint for support items and passes unread replies and newly closed items to
 * FastVpnNotifier.show, but only on devices without Google Play services. doWork reads the token
 * and scope from the settings preferences and requests "/tickets". It then compares each item's
 * status with the map that the previous run saved under "supportPollStates". The map is rewritten
 * after every complete poll, so a closure is detected only if an earlier run saw the item with
 * another status.
 */
package vip.fastvpn.xray

import android.content.Context
import androidx.work.ListenableWorker.Result
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import org.json.JSONObject
import java.io.BufferedReader
import java.net.HttpURLConnection

class FastVpnSupportPollWorker(
    context: Context,
    params: WorkerParameters
) : Worker(context, params) {

    override fun doWork(): Result {
        // Polling only runs when Google Play services are not available.
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(applicationContext) == ConnectionResult.SUCCESS) {
            return Result.success()
        }

        val preferences = applicationContext.getSharedPreferences("fastvpn_settings", Context.MODE_PRIVATE)
        val token = preferences.getString("supportToken", "") ?: ""
        val expectedScopeId = preferences.getString("supportScope", "") ?: ""
        // Without both a token and a scope there is nothing to poll, and returning success stops
        // WorkManager from retrying.
        if (token.isBlank() || expectedScopeId.isBlank()) {
            return Result.success()
        }

        val connection = SupportRequests.request(applicationContext, "/tickets")
        try {
            connection.connectTimeout = 10_000
            connection.readTimeout = 10_000
            connection.instanceFollowRedirects = false
            connection.setRequestProperty("Authorization", "Bearer $token")
            // A 401 means the token was rejected, and a retry would send the same token, so the
            // run ends as success.
            if (connection.responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                return Result.success()
            }
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                // Any other status besides 200, such as 503, is treated as transient and retried.
                return Result.retry()
            }
            val body = connection.inputStream.bufferedReader(Charsets.UTF_8).use(BufferedReader::readText)
            val items = JSONObject(body).getJSONArray("items")
            // Drop the result if the support scope changed while the request was running.
            if (preferences.getString("supportScope", "") != expectedScopeId) {
                return Result.success()
            }
            // Saved JSON that is missing or can't be parsed becomes an empty map, so no item
            // counts as newly closed during this run.
            val previousStates = runCatching {
                JSONObject(preferences.getString("supportPollStates", "{}").orEmpty())
            }.getOrDefault(JSONObject())
            val nextStates = JSONObject()
            for (index in 0 until items.length()) {
                val ticket = items.getJSONObject(index)
                val id = ticket.getString("id")
                val statusValue = ticket.getString("status")
                // An item saved as "open" that now reads "closed" notifies; an item seen for the
                // first time already closed does not.
                val newlyClosed = statusValue == "closed" &&
                    previousStates.has(id) &&
                    previousStates.optString(id) != "closed"
                if (ticket.optInt("unread") > 0 || newlyClosed) {
                    // The eventId joins the item id with updatedAt, so the same update produces
                    // the same eventId on every poll.
                    FastVpnNotifier.show(
                        applicationContext,
                        mapOf(
                            "scopeId" to expectedScopeId,
                            "ticketId" to id,
                            "eventId" to "poll:$id:${ticket.optString("updatedAt")}",
                            "kind" to if (newlyClosed) "closed" else "reply",
                            "body" to ticket.optString("replyPreview")
                        )
                    )
                }
                // Only items in this response are stored, so items absent from the list drop out
                // of the saved map.
                nextStates.put(id, statusValue)
            }
            preferences.edit()
                .putString("supportPollStates", nextStates.toString())
                .apply()
            return Result.success()
        } catch (e: Exception) {
            // Any failure, including malformed JSON or a missing field, retries, and the saved map
            // stays as it was.
            return Result.retry()
        } finally {
            connection.disconnect()
        }
    }
}
