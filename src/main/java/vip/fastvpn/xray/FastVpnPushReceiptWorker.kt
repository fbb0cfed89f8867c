/*
 * Sends one push receipt (id and status) for the stored hwid. Blank inputs, or an hwid that no
 * longer matches the stored one, finish as success so they are never retried.
 */
package vip.fastvpn.xray

import android.content.Context

import androidx.work.Worker
import androidx.work.WorkerParameters

import org.json.JSONObject

class FastVpnPushReceiptWorker(context: Context, params: WorkerParameters) : Worker(context, params) {
    override fun doWork(): Result {
        val hwid = inputData.getString("hwid").orEmpty()
        val id = inputData.getString("id").orEmpty()
        val status = inputData.getString("status").orEmpty()
        if (hwid.isBlank() || id.isBlank()) return Result.success()
        if (applicationContext.getSharedPreferences("fastvpn_settings", Context.MODE_PRIVATE).getString("notificationHwid", "") != hwid) return Result.success()
        return try {
            val httpStatus = FastVpnApi.send("push/receipt", hwid, JSONObject().put("id", id).put("status", status))
            // Non-2xx replies and exceptions retry while runAttemptCount is below 8, which allows
            // at most nine runs before failure.
            if (httpStatus in 200..299) Result.success() else if (runAttemptCount < 8) Result.retry() else Result.failure()
        } catch (_: Exception) {
            if (runAttemptCount < 8) Result.retry() else Result.failure()
        }
    }
}
