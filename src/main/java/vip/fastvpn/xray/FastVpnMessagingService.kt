/*
 * Handles incoming push messages. Support messages go to FastVpnNotifier. Announcements are
 * checked against the stored hwid and length limits, then shown and acknowledged twice to
 * FastVpnApi. A token change re-registers both the announcement push and the support push.
 */
package vip.fastvpn.xray

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class FastVpnMessagingService : FirebaseMessagingService() {
    override fun onMessageReceived(remote: RemoteMessage) {
        val data = remote.data
        if (data["type"] == "support") FastVpnNotifier.handleSupportPush(this, data)
        if (data["type"] == "announcement") {
            val prefs = getSharedPreferences("fastvpn_settings", MODE_PRIVATE)
            val hwid = prefs.getString("notificationHwid", "").orEmpty()
            // Ignores announcements when no hwid is stored or when deviceKey doesn't equal
            // FastVpnApi.deviceKey of that hwid.
            if (hwid.isBlank() || data["deviceKey"] != FastVpnApi.deviceKey(hwid)) return
            val id = data["id"].orEmpty()
            val title = data["title"].orEmpty()
            val body = data["message"].orEmpty()
            if (id.isBlank() || id.length > 120 || title.isBlank() || title.length > 80 || body.isBlank() || body.length > 500) return
            DiagnosticsLog.writeLogEntry(this, "PUSH", "received")
            FastVpnApi.reportReceipt(this, hwid, id, "received")
            // Any exception while showing counts as not displayed, so the second receipt reports
            // blocked.
            val displayed = runCatching { SubscriptionNotifier.showAnnouncement(this, id, title, body) }.getOrDefault(false)
            DiagnosticsLog.writeLogEntry(this, "PUSH", if (displayed) "displayed_or_already_displayed" else "display_blocked")
            FastVpnApi.reportReceipt(this, hwid, id, if (displayed) "displayed" else "blocked")
        }
    }

    override fun onNewToken(token: String) {
        DiagnosticsLog.writeLogEntry(this, "PUSH", "token_rotated")
        FastVpnApi.refreshPushRegistration(this)
        FastVpnNotifier.registerSupportPush(this)
    }
}
