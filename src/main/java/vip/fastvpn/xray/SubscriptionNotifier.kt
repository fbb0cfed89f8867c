/*
 * The app's notifications outside the VPN service: the channels it posts to, the subscription
 * expiry reminder (scheduled as SubscriptionExpiryWorker, its tap opens the bot), admin messages
 * (one notification, id 1201) and announcements, and the periodic MobileAnnouncementWorker.
 */
package vip.fastvpn.xray

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import java.util.concurrent.TimeUnit

object SubscriptionNotifier {
    private const val SUBSCRIPTION_CHANNEL = "subscription"
    private const val ANNOUNCEMENT_CHANNEL = "announcements"
    const val ADMIN_MESSAGE_ID = 1201
    private const val EXPIRY_REMINDER_ID = 1202
    private const val ANNOUNCEMENT_ID = 1203
    /** The reminder comes this long before the subscription expires. */
    private val REMINDER_LEAD_MS = TimeUnit.DAYS.toMillis(1)

    /** Creates the channels and keeps one periodic announcement check across starts. */
    fun initialize(context: Context) {
        NotificationManagerCompat.from(context).createNotificationChannelsCompat(
            listOf(
                SUBSCRIPTION_CHANNEL to R.string.notify_channel_subscription,
                ANNOUNCEMENT_CHANNEL to R.string.notify_channel_announcements,
                "support" to R.string.notify_channel_support,
            ).map { (id, name) ->
                NotificationChannelCompat.Builder(id, NotificationManagerCompat.IMPORTANCE_DEFAULT)
                    .setName(context.getString(name))
                    .build()
            },
        )
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            "mobile-announcement",
            ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequestBuilder<MobileAnnouncementWorker>(6, TimeUnit.HOURS)
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build(),
        )
    }

    /** Replaces the pending reminder with one due a day before expiresAtSeconds (at once if that has passed). */
    fun scheduleExpiry(context: Context, expiresAtSeconds: Long, botUrl: String) {
        val expiresAt = TimeUnit.SECONDS.toMillis(expiresAtSeconds)
        val remindAt = expiresAt - REMINDER_LEAD_MS
        val request = OneTimeWorkRequestBuilder<SubscriptionExpiryWorker>()
            .setInputData(workDataOf("expiresAt" to expiresAt, "botUrl" to botUrl))
            .setInitialDelay((remindAt - System.currentTimeMillis()).coerceAtLeast(0L), TimeUnit.MILLISECONDS)
            .build()
        WorkManager.getInstance(context).enqueueUniqueWork("subscription-expiry", ExistingWorkPolicy.REPLACE, request)
        context.getSharedPreferences(FastVpnModule.SETTINGS_FILE, Context.MODE_PRIVATE)
            .edit()
            .putLong("scheduledExpiryNotificationAt", remindAt)
            .apply()
    }

    fun showExpiryReminder(context: Context, botUrl: String) {
        val open = PendingIntent.getActivity(
            context,
            EXPIRY_REMINDER_ID,
            Intent(Intent.ACTION_VIEW, Uri.parse(botUrl)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        post(
            context,
            null,
            EXPIRY_REMINDER_ID,
            build(context, SUBSCRIPTION_CHANNEL, context.getString(R.string.notify_expiry_title), context.getString(R.string.notify_expiry_text))
                .setContentIntent(open),
        )
    }

    /** A newer admin message replaces the shown one. */
    fun showAdminMessage(context: Context, title: String, message: String) {
        post(context, null, ADMIN_MESSAGE_ID, build(context, ANNOUNCEMENT_CHANNEL, title, message))
    }

    fun showAnnouncement(context: Context, title: String, message: String) {
        showAnnouncement(context, "", title, message)
    }

    /**
     * Shows an announcement, one notification per id (the same id again replaces it). Answers
     * false, showing nothing, when the user has blocked the app's notifications.
     */
    fun showAnnouncement(context: Context, id: String, title: String, message: String): Boolean {
        if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) return false
        post(context, id.ifBlank { null }, ANNOUNCEMENT_ID, build(context, ANNOUNCEMENT_CHANNEL, title, message))
        return true
    }

    private fun build(context: Context, channel: String, title: String, message: String): NotificationCompat.Builder {
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)
        return NotificationCompat.Builder(context, channel)
            .setSmallIcon(R.drawable.tile_vpn_key)
            .setContentTitle(title)
            .setContentText(message)
            .setStyle(NotificationCompat.BigTextStyle().bigText(message))
            .setAutoCancel(true)
            .setContentIntent(launch?.let { PendingIntent.getActivity(context, 0, it, PendingIntent.FLAG_IMMUTABLE) })
    }

    private fun post(context: Context, tag: String?, id: Int, builder: NotificationCompat.Builder) {
        NotificationManagerCompat.from(context).notify(tag, id, builder.build())
    }
}
