package vip.fastvpn.xray

import android.content.Context

object SubscriptionNotifier {
    fun initialize(context: Context) {}
    fun scheduleExpiry(context: Context, expiresAtSeconds: Long, botUrl: String) { TODO() }
    fun showExpiryReminder(context: Context, botUrl: String) { TODO() }
    fun showAdminMessage(context: Context, title: String, message: String) { TODO() }
    fun showAnnouncement(context: Context, title: String, message: String) { TODO() }
    fun showAnnouncement(context: Context, id: String, title: String, message: String): Boolean = TODO()
}
