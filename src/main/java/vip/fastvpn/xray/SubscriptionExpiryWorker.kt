/*
 * Shows at most one subscription-expiry reminder per expiresAt value. It then records that value
 * in fastvpn_settings and clears the pending schedule marker.
 */
package vip.fastvpn.xray

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters

class SubscriptionExpiryWorker(
    context: Context,
    workerParams: WorkerParameters,
) : Worker(context, workerParams) {
    override fun doWork(): Result {
        val expiry = inputData.getLong("expiresAt", 0L)
        val botUrl = inputData.getString("botUrl").orEmpty()
        val preferences = applicationContext.getSharedPreferences("fastvpn_settings", Context.MODE_PRIVATE)
        // A missing expiresAt defaults to 0, which is always in the past, so it takes this path
        // and only clears the marker.
        if (expiry <= System.currentTimeMillis() || botUrl.isBlank()) {
            preferences.edit().remove("scheduledExpiryNotificationAt").apply()
            return Result.success()
        }
        // Matching notifiedExpiryAt means this expiry was already announced; a renewed
        // subscription has a new expiry value and is reminded again.
        if (preferences.getLong("notifiedExpiryAt", 0L) == expiry) {
            return Result.success()
        }

        SubscriptionNotifier.showExpiryReminder(applicationContext, botUrl)
        preferences.edit()
            .putLong("notifiedExpiryAt", expiry)
            .remove("scheduledExpiryNotificationAt")
            .apply()
        return Result.success()
    }
}
