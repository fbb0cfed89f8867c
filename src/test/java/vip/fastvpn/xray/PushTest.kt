/*
 * Checks Firebase push handling. FastVpnMessagingService shows announcement pushes meant for the
 * stored HWID and queues status receipts, which PushDesk records by HWID, id and status.
 * FastVpnApi.refreshPushRegistration sends the messaging token only when Play services are
 * installed. The receipt and registration workers skip stale or blank input and stop retrying
 * after a set attempt. Each test first stores its HWID through the module, since pushes and
 * workers are checked against it.
 */
package vip.fastvpn.xray

import android.app.NotificationManager
import android.content.pm.PackageInfo
import androidx.work.ListenableWorker
import androidx.work.ListenableWorker.Result
import androidx.work.Worker
import androidx.work.testing.TestWorkerBuilder
import androidx.work.workDataOf
import com.google.android.gms.tasks.Tasks
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.RemoteMessage
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import vip.fastvpn.xray.standin.AndroidHost
import vip.fastvpn.xray.standin.PushDesk

@RunWith(RobolectricTestRunner::class)
class PushTest {
    private val host = AndroidHost().also { it.startActivity() }
    private val manager = shadowOf(host.app.getSystemService(NotificationManager::class.java))

    private fun setHwid(hwid: String) = host.call("FastVpnXray", "setNotificationDeviceHwid", listOf(hwid))

    private fun statuses(hwid: String, id: String) = PushDesk.receipts.filter { it.hwid == hwid && it.id == id }.map { it.status }

    /**
     * Play services count as present once a package with this name is installed in the
     * PackageManager shadow.
     */
    private fun installPlayServices() =
        shadowOf(host.app.packageManager).installPackage(PackageInfo().apply { packageName = "com.google.android.gms" })

    /**
     * Runs a worker synchronously with a chosen run attempt count, so the retry limit can be
     * checked without waiting out backoff.
     */
    private fun runWorker(cls: Class<out Worker>, attempt: Int, vararg input: Pair<String, String>): ListenableWorker.Result =
        TestWorkerBuilder.from(host.app, cls, Executors.newSingleThreadExecutor())
            .setInputData(workDataOf(*input)).setRunAttemptCount(attempt).build().doWork()

    @Test
    fun announcementPushShownAndAcknowledged() {
        setHwid("pushdevice01")
        val service = Robolectric.buildService(FastVpnMessagingService::class.java).create().get()
        service.onMessageReceived(RemoteMessage(PushDesk.announcementPush("pushdevice01", "p1", "Заголовок", "Текст")))
        assertEquals(1, manager.allNotifications.size)
        // Receipts go out through background work, so they reach PushDesk only after due work
        // runs.
        host.runDueWork()
        assertEquals(listOf("received", "displayed"), statuses("pushdevice01", "p1"))

        // With notifications disabled the push is still received, but its second receipt reads
        // "blocked" instead of "displayed".
        manager.setNotificationsEnabled(false)
        service.onMessageReceived(RemoteMessage(PushDesk.announcementPush("pushdevice01", "p2", "Заголовок", "Текст")))
        host.runDueWork()
        assertEquals(listOf("received", "blocked"), statuses("pushdevice01", "p2"))
    }

    @Test
    fun pushForAnotherDeviceOrTooLongDropped() {
        setHwid("pushdevice02")
        val service = Robolectric.buildService(FastVpnMessagingService::class.java).create().get()
        // A push for another HWID and one with a 600-character body are both dropped before any
        // receipt is sent, not even "received".
        service.onMessageReceived(RemoteMessage(PushDesk.announcementPush("otherdevice02", "d1", "Заголовок", "Текст")))
        service.onMessageReceived(RemoteMessage(PushDesk.announcementPush("pushdevice02", "d2", "Заголовок", "x".repeat(600))))
        host.runDueWork()
        assertEquals(0, manager.allNotifications.size)
        assertTrue(PushDesk.receipts.none { it.hwid == "pushdevice02" })
    }

    @Test
    fun registrationSendsTokenOnlyWithPlayServices() {
        setHwid("pushdevice03")
        FastVpnApi.refreshPushRegistration(host.app)
        host.runDueWork()
        // Without Play services no token is sent, and the diagnostics log records the reason.
        assertNull(PushDesk.registrations["pushdevice03"])
        assertTrue(DiagnosticsLog.readLog(host.app).contains("google_services_unavailable"))

        installPlayServices()
        FastVpnApi.refreshPushRegistration(host.app)
        host.runDueWork()
        val token = Tasks.await(FirebaseMessaging.getInstance().token, 1, TimeUnit.SECONDS)
        // The stored registration carries the same token FirebaseMessaging hands out, with the
        // flag true.
        assertEquals(PushDesk.Registration(token, true), PushDesk.registrations["pushdevice03"])
    }

    @Test
    fun workersSkipStaleOrBlankAndRetryNon2xxUntilAttempt8() {
        setHwid("pushdevice04")
        installPlayServices()
        val receipt = FastVpnPushReceiptWorker::class.java
        // A receipt for a HWID other than the stored one, or with a blank id, ends in success
        // without reaching PushDesk.
        assertEquals(Result.success(), runWorker(receipt, 0, "hwid" to "otherdevice04", "id" to "s1", "status" to "received"))
        assertEquals(Result.success(), runWorker(receipt, 0, "hwid" to "pushdevice04", "id" to " ", "status" to "received"))
        assertTrue(PushDesk.receipts.none { it.id == "s1" || it.hwid == "pushdevice04" })

        val base = System.getProperty("fastvpn.apiBaseUrl")
        System.setProperty("fastvpn.apiBaseUrl", base.replace("/mobile/", "/absent/"))
        try {
            for (cls in listOf(receipt, FastVpnPushRegistrationWorker::class.java)) {
                // Against a failing path each worker retries at run attempt 7 and gives up with
                // failure at attempt 8; the same input serves both classes.
                assertEquals(Result.retry(), runWorker(cls, 7, "hwid" to "pushdevice04", "id" to "s2", "status" to "received"))
                assertEquals(Result.failure(), runWorker(cls, 8, "hwid" to "pushdevice04", "id" to "s2", "status" to "received"))
            }
        } finally {
            System.setProperty("fastvpn.apiBaseUrl", base)
        }
    }
}
