/*
 * Checks the FastVpnSupport module against SupportDesk: configure with a token, scope and HWID,
 * proxied requests, image picking through an activity result, attachment upload and download, and
 * how ticket changes reach the user. Without Play services, configure enqueues
 * "fastvpn-support-poll" work, which turns new replies and closures into notifications. With Play
 * services, it enqueues "fastvpn-support-registration" to send the messaging token, and
 * FastVpnMessagingService shows support pushes instead. Each test instance opens its own
 * SupportDesk session and uses its token and scope.
 */
package vip.fastvpn.xray

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.net.Uri
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReadableMap
import com.google.android.gms.tasks.Tasks
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.RemoteMessage
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import vip.fastvpn.xray.standin.AndroidHost
import vip.fastvpn.xray.standin.GalleryProvider
import vip.fastvpn.xray.standin.SupportDesk

@RunWith(RobolectricTestRunner::class)
class SupportTest {
    private val host = AndroidHost()
    private val session = SupportDesk.openSession()
    /**
     * Getters, so each use reads preferences and the manager afresh from the host's application.
     */
    private val prefs get() = host.app.getSharedPreferences(FastVpnModule.SETTINGS_FILE, Context.MODE_PRIVATE)
    private val manager get() = host.app.getSystemService(NotificationManager::class.java)!!

    @Before
    fun start() {
        host.startActivity()
    }

    private fun support(method: String, vararg args: Any?) = host.call("FastVpnSupport", method, args.toList())
    private fun configure(token: String = session.token) = assertTrue(support("configure", token, session.scope, "abcdef123456").resolved)
    /**
     * Resolves with a map holding the HTTP status and the response body as text, whatever the
     * status.
     */
    private fun answer(method: String, path: String, body: String? = null) = support("request", path, method, body, session.token).value as ReadableMap
    private fun ticket() = JSONObject(answer("POST", "/tickets", """{"message":"Не подключается"}""").getString("body")).getString("id")
    private fun notifications() = shadowOf(manager).allNotifications
    private fun work(name: String) = WorkManager.getInstance(host.app).getWorkInfosForUniqueWork(name).get()
    /**
     * Points the API base at port 1 on loopback, so requests fail to connect.
     */
    private fun offline() = System.setProperty("fastvpn.apiBaseUrl", "http://127.0.0.1:1/extension/mobile/")

    /**
     * Keeps the last resolved value and rejection code, dropping the message and throwable.
     */
    private class RecordingPromise : Promise {
        var value: Any? = null
        var code: String? = null
        override fun resolve(value: Any?) { this.value = value }
        override fun reject(code: String?, message: String?) { this.code = code }
        override fun reject(code: String?, message: String?, throwable: Throwable?) = reject(code, message)
    }

    @Test
    fun configureAndRequests() {
        assertEquals("SUPPORT_SESSION", support("configure", "abc123", session.scope, "abcdef123456").code)
        configure()
        // Without Play services, configuring enqueues the poll work and no registration.
        assertEquals(WorkInfo.State.ENQUEUED, work("fastvpn-support-poll").single().state)
        assertTrue(work("fastvpn-support-registration").isEmpty())
        val id = ticket()
        val list = answer("GET", "/tickets")
        assertEquals(200, list.getInt("status"))
        assertEquals(id, JSONObject(list.getString("body")).getJSONArray("items").getJSONObject(0).getString("id"))
        // An error status is answered with its body; an unreachable server rejects.
        assertEquals(401, (support("request", "/tickets", "GET", null, "f".repeat(64)).value as ReadableMap).getInt("status"))
        offline()
        assertEquals("SUPPORT_NETWORK", support("request", "/tickets", "GET", null, session.token).code)
    }

    @Test
    fun pickUploadDownload() {
        GalleryProvider.install()
        val module = host.module("FastVpnSupport") as FastVpnSupportModule
        val activity = shadowOf(host.activity.get())
        // Starts a pick, then answers the activity the module launched with the given URI.
        fun pick(uri: Uri) = RecordingPromise().also { promise ->
            module.pickImage(promise)
            activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
        }
        val first = RecordingPromise()
        module.pickImage(first)
        // A second pick while the first still waits is rejected with SUPPORT_IMAGE, and the result
        // that arrives next still reaches the first promise.
        assertEquals("SUPPORT_IMAGE", RecordingPromise().also { module.pickImage(it) }.code)
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(GalleryProvider.IMAGE))
        val picked = first.value as ReadableMap
        assertEquals(listOf("image/png", "image.png"), listOf(picked.getString("type"), picked.getString("name")))
        assertEquals("SUPPORT_IMAGE", pick(GalleryProvider.TEXT).code)

        // Upload answers 201 with a JSON body holding the stored path. Downloading that path
        // resolves with a local file URI whose bytes match the picked image.
        val uploaded = support("upload", picked.getString("uri"), "image.png", "image/png", session.token).value as ReadableMap
        assertEquals(201, uploaded.getInt("status"))
        val path = JSONObject(uploaded.getString("body")).getString("path")
        val local = support("download", path, session.token).value as String
        val original = host.app.contentResolver.openInputStream(GalleryProvider.IMAGE)!!.use { it.readBytes() }
        assertArrayEquals(original, File(Uri.parse(local).path!!).readBytes())
        assertEquals("SUPPORT_DOWNLOAD", support("download", "/attachments/none", session.token).code)
    }

    @Test
    fun pollNotifiesReplyOnceThenClosure() {
        configure()
        val id = ticket()
        val quiet = ticket()
        SupportDesk.close(quiet) // first seen closed: no notification
        SupportDesk.reply(id, "Переподключитесь")
        // One poll run: the open ticket's reply gives one notification, with the reply as text,
        // that opens MainActivity, while the ticket first seen closed gives none.
        host.runDueWork()
        val reply = notifications().single()
        assertEquals("Переподключитесь", shadowOf(reply).contentText)
        assertEquals(MainActivity::class.java.name, shadowOf(reply.contentIntent).savedIntent.component!!.className)
        manager.cancelAll()
        // After cancelAll a further run posts nothing, so the same reply is notified once.
        host.runDueWork()
        assertTrue(notifications().isEmpty())
        SupportDesk.close(id)
        // Closing a ticket already seen open gives the closure notification.
        host.runDueWork()
        assertEquals("Обращение закрыто", shadowOf(notifications().single()).contentTitle)
    }

    @Test
    fun pollEndsOn401AndRetriesOffline() {
        // A token the server answers with 401 ends the poll without a retry, so the attempt count
        // stays 0; going offline makes it retry once.
        configure("e".repeat(64))
        host.runDueWork()
        assertEquals(0, work("fastvpn-support-poll").single().runAttemptCount)
        offline()
        host.runDueWork()
        assertEquals(1, work("fastvpn-support-poll").single().runAttemptCount)
    }

    @Test
    fun pollDropsResultWhenScopeChanges() {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            prefs.edit().putString("supportScope", "0".repeat(36)).commit()
            val body = """{"items":[{"id":"t1","status":"open","unread":1,"updatedAt":5,"replyPreview":"x"}]}""".toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        try {
            configure()
            System.setProperty("fastvpn.apiBaseUrl", "http://127.0.0.1:${server.address.port}/extension/mobile/")
            host.runDueWork()
            assertTrue(notifications().isEmpty())
            assertNull(prefs.getString("supportPollStates", null))
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun withPlayServicesRegistersTokenAndNoPoll() {
        configure()
        val id = ticket()
        SupportDesk.reply(id, "Ответ")
        // Installing Play services and configuring again moves delivery to the token. The pending
        // reply is not polled into a notification, the registration work succeeds, and SupportDesk
        // holds the messaging token under the session's scope.
        shadowOf(host.app.packageManager).installPackage(PackageInfo().apply { packageName = "com.google.android.gms" })
        configure()
        host.runDueWork()
        assertTrue(notifications().isEmpty())
        assertEquals(WorkInfo.State.SUCCEEDED, work("fastvpn-support-registration").single().state)
        assertEquals(Tasks.await(FirebaseMessaging.getInstance().token, 5, TimeUnit.SECONDS), SupportDesk.pushTokens[session.scope])
    }

    @Test
    fun supportPushShownOnceForStoredScope() {
        configure()
        val push = SupportDesk.reply(ticket(), "Готово")
        val service = Robolectric.buildService(FastVpnMessagingService::class.java).create().get()
        // The reply's push data is shown once: repeating it posts nothing, and a push with another
        // event id and a scope other than the stored one is dropped.
        service.onMessageReceived(RemoteMessage(push))
        assertEquals("Готово", shadowOf(notifications().single()).contentText)
        manager.cancelAll()
        service.onMessageReceived(RemoteMessage(push))
        service.onMessageReceived(RemoteMessage(push + ("eventId" to "other") + ("scopeId" to "1".repeat(36))))
        assertTrue(notifications().isEmpty())
    }
}
