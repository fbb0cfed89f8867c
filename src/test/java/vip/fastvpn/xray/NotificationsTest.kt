/*
 * Checks the module's local notifications: subscription expiry reminders scheduled by
 * scheduleSubscriptionExpiry and fired by due work under id 1202, admin messages under 1201 that
 * go away with the HWID, and announcements fetched by MobileAnnouncementWorker under 1203. Each
 * test gets a fresh AndroidHost with its activity started, and reads posted notifications through
 * the NotificationManager shadow.
 */
package vip.fastvpn.xray

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import androidx.work.ListenableWorker.Result
import androidx.work.testing.TestWorkerBuilder
import java.util.concurrent.Executors
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import vip.fastvpn.xray.standin.AndroidHost
import vip.fastvpn.xray.standin.AnnouncementDesk

@RunWith(RobolectricTestRunner::class)
class NotificationsTest {
    private val host = AndroidHost().also { it.startActivity() }
    private val manager = host.app.getSystemService(NotificationManager::class.java)
    private val shown get() = shadowOf(manager).allNotifications
    private val prefs = host.app.getSharedPreferences(FastVpnModule.SETTINGS_FILE, Context.MODE_PRIVATE)

    private fun call(method: String, vararg args: Any) = host.call("FastVpnXray", method, args.toList())

    /**
     * Schedules an expiry inSeconds from now and requires the call to resolve true even when no
     * reminder will follow. It then runs due work and returns the expiry in epoch seconds.
     */
    private fun remind(inSeconds: Long, url: String = "https://example.org/renew"): Long {
        val expiresAt = System.currentTimeMillis() / 1000 + inSeconds
        assertEquals(true, call("scheduleSubscriptionExpiry", expiresAt.toDouble(), url).value)
        host.runDueWork()
        return expiresAt
    }

    @Test
    fun expiryReminderOpensBotUrl() {
        val expiresAt = System.currentTimeMillis() / 1000 + 2 * 86400
        call("scheduleSubscriptionExpiry", expiresAt.toDouble(), "https://example.org/renew")
        // The reminder is due one day before expiry and is stored in milliseconds: with now at 0
        // s, an expiry of 172800 s gives (172800 − 86400) × 1000 = 86400000.
        assertEquals((expiresAt - 86400) * 1000, prefs.getLong("scheduledExpiryNotificationAt", 0))
        host.runDueWork()
        val reminder = shadowOf(manager).getNotification(1202)
        assertEquals("https://example.org/renew", shadowOf(reminder.contentIntent).savedIntent.dataString)
        assertFalse(prefs.contains("scheduledExpiryNotificationAt"))
    }

    @Test
    fun expiryReminderOncePerValueAndNeverExpiredOrWithoutUrl() {
        val expiresAt = remind(2 * 86400)
        manager.cancelAll()
        // Scheduling the same expiry again resolves true but shows nothing, and so do an expiry
        // already past and a blank URL; only a new expiry with a URL gives the next reminder.
        assertEquals(true, call("scheduleSubscriptionExpiry", expiresAt.toDouble(), "https://example.org/renew").value)
        host.runDueWork()
        remind(-60)
        remind(3 * 86400, " ")
        assertEquals(0, shown.size)
        remind(3 * 86400)
        assertEquals(1, shown.size)
    }

    @Test
    fun adminMessageOncePerIdAndClearedWithHwid() {
        // A one-character HWID is rejected with this code, while the twelve-character one below is
        // accepted.
        assertEquals("NOTIFICATION_HWID_FAILED", call("setNotificationDeviceHwid", "x").code)
        call("setNotificationDeviceHwid", "abcdef123456")
        repeat(2) { call("showAdminNotification", "a1", "Title", "Text") }
        assertEquals(1, shown.size)
        assertEquals("Title", shadowOf(manager).getNotification(1201).extras.getString(Notification.EXTRA_TITLE))
        // Clearing the HWID also removes the admin notification already on screen.
        call("clearNotificationDeviceHwid")
        assertEquals(0, shown.size)
    }

    @Test
    fun announcementShownOncePerId() {
        call("setNotificationDeviceHwid", "announce0001")
        AnnouncementDesk.publish("announce0001", "n1", "Новости", "Текст")
        host.runDueWork()
        assertEquals("Новости", shadowOf(manager).getNotification(1203).extras.getString(Notification.EXTRA_TITLE))
        manager.cancelAll()
        // A second run for the same announcement id posts nothing, even after cancelAll emptied
        // the shade.
        host.runDueWork()
        assertEquals(0, shown.size)
    }

    @Test
    fun announcementNon2xxRetried() {
        prefs.edit().putString("notificationHwid", "announce0002").commit()
        val base = System.getProperty("fastvpn.apiBaseUrl")
        // Swapping "/mobile/" for "/absent/" sends the worker to a path that answers with a
        // non-2xx status, which it treats as retryable; finally restores the base URL for later
        // tests.
        System.setProperty("fastvpn.apiBaseUrl", base.replace("/mobile/", "/absent/"))
        try {
            val worker = TestWorkerBuilder.from(host.app, MobileAnnouncementWorker::class.java, Executors.newSingleThreadExecutor()).build()
            assertEquals(Result.retry(), worker.doWork())
        } finally {
            System.setProperty("fastvpn.apiBaseUrl", base)
        }
    }
}
