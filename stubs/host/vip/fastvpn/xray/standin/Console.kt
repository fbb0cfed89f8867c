// The start (see README): the app started the way Android starts it, on Robolectric, with the
// stand-in server on 127.0.0.1; then one line of standard input at a time, each what the JavaScript
// screens, the user, a server or the system does. It does the host's part only (AndroidHost); all
// behaviour comes from the app's code. Not a test of its own: ConsoleMain runs it.
package vip.fastvpn.xray.standin

import android.app.Activity
import android.app.NotificationManager
import android.app.UiModeManager
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.res.Configuration
import android.net.Uri
import android.net.VpnService
import android.service.quicksettings.Tile
import android.view.View
import android.widget.TextView
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.RemoteMessage
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowVpnService
import vip.fastvpn.xray.FastVpnMessagingService
import vip.fastvpn.xray.FastVpnTileService
import vip.fastvpn.xray.R
import vip.fastvpn.xray.vpn.FastVpnService

@RunWith(RobolectricTestRunner::class)
class Console {
    private var tileService: FastVpnTileService? = null
    private val host = AndroidHost()
    private val pending = ArrayList<Pair<String, AndroidHost.RecordingPromise>>()
    /** Promises of calls started with a leading `&`: the next lines don't wait for them. */
    private val background = HashSet<AndroidHost.RecordingPromise>()
    /** Activities opened for a result (request code 0 or more) that the user has not answered yet. */
    private val awaiting = ArrayList<ShadowActivity.IntentForResult>()

    @Test
    fun run() {
        println("server ${StandInServer.start()}")
        host.onEvent = { name, data -> println("event $name ${json(data)}") }
        TunnelDeviceShadow.onEstablish = { println("tunnel up: $it") }
        GalleryProvider.install()
        host.startActivity()
        println("started ${host.app.packageName}: MainApplication, MainActivity, modules FastVpnXray and FastVpnSupport")
        val lines = LinkedBlockingQueue<String>()
        val end = String()
        thread(isDaemon = true) { System.`in`.bufferedReader().forEachLine { lines.put(it) }; lines.put(end) }
        while (true) {
            // While no line comes the host keeps doing its part, so answers and events print as they happen.
            val next = lines.poll(20, TimeUnit.MILLISECONDS)
            if (next == null) { hostTurn(); host.reapStopped(); continue }
            if (next === end) break
            val line = next.trim()
            if (line.isEmpty() || line.startsWith("#")) continue
            println("> $line")
            runCatching { handle(line.removePrefix("&").trim()) }.onFailure { println("error ${it.javaClass.simpleName}: ${it.message}") }
            if (line.startsWith("&")) pending.lastOrNull()?.let { background.add(it.second) }
            settle()
        }
        background.clear()
        settle(if (pending.isEmpty()) 0 else 20_000)
    }

    private fun handle(line: String) {
        val word = line.substringBefore(' ')
        val rest = line.substringAfter(' ', "").trim()
        when {
            '.' in word -> pending.add(word to host.invoke(word.substringBefore('.'), word.substringAfter('.'), list(JSONArray(rest.ifEmpty { "[]" }))))
            word == "result" -> result(rest.split(' '))
            word == "work" -> println("work ran ${host.runDueWork()} request(s)")
            word == "notifications" -> notifications()
            word == "push" -> messaging().onMessageReceived(RemoteMessage(JSONObject(rest).let { data -> data.keys().asSequence().associateWith { data.getString(it) } }))
            word == "announce" -> JSONArray(rest).let { AnnouncementDesk.publish(it.getString(0), it.getString(1), it.getString(2), it.getString(3)) }
            word == "announce-push" -> JSONArray(rest).let { messaging().onMessageReceived(RemoteMessage(PushDesk.announcementPush(it.getString(0), it.getString(1), it.getString(2), it.getString(3)))) }
            word == "server" -> println("server registrations=${PushDesk.registrations} receipts=${PushDesk.receipts} supportPushTokens=${SupportDesk.pushTokens}")
            word == "support-session" -> SupportDesk.openSession().let { println("support-session token=${it.token} scope=${it.scope}") }
            word == "support-reply" || word == "support-close" -> JSONArray(rest).let {
                val push = if (word == "support-reply") SupportDesk.reply(it.getString(0), it.getString(1)) else SupportDesk.close(it.getString(0))
                // The server pushes to a device registered for support pushes; others find it by polling.
                if (SupportDesk.pushTokens.containsKey(push["scopeId"])) messaging().onMessageReceived(RemoteMessage(push)) else println("support push not sent: no registered token")
            }
            word == "revoke" -> host.service(FastVpnService::class.java)?.onRevoke()
            word == "widget" -> widget(rest.split(' '))
            word == "tile" -> tile(rest)
            word == "token" -> messaging().onNewToken(FirebaseMessaging.getInstance().rotateToken())
            word == "gms" -> playServices(rest == "on")
            word == "install" -> host.install(rest.substringBefore(' '), rest.substringAfter(' '))
            word == "television" -> shadowOf(host.app.getSystemService(UiModeManager::class.java)).setCurrentModeType(if (rest == "on") Configuration.UI_MODE_TYPE_TELEVISION else Configuration.UI_MODE_TYPE_NORMAL)
            word == "notifications-enabled" -> shadowOf(host.app.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(rest == "on")
            else -> println("unknown line: see README for the lines the start reads")
        }
    }

    /** The user answers the activity opened for [requestCode]; a granted VPN dialog is remembered by the system. */
    private fun result(parts: List<String>) {
        val requestCode = parts[0].toInt()
        val resultCode = parts.getOrNull(1)?.toInt() ?: Activity.RESULT_OK
        val activity = host.activity.get()
        val opened = awaiting.firstOrNull { it.requestCode == requestCode }?.also { awaiting.remove(it) }
        if (resultCode == Activity.RESULT_OK && opened != null && VpnService.prepare(host.app)?.filterEquals(opened.intent) == true) {
            ShadowVpnService.setPrepareResult(null)
        }
        activity.onActivityResult(requestCode, resultCode, parts.getOrNull(2)?.let { Intent().setData(Uri.parse(it)) })
    }

    private fun notifications() {
        val manager = shadowOf(host.app.getSystemService(NotificationManager::class.java))
        manager.allNotifications.forEachIndexed { index, notification ->
            val extras = notification.extras
            val tap = notification.contentIntent?.let { shadowOf(it).savedIntent }
            println("notification ${index + 1} channel=${notification.channelId} title=${extras.getCharSequence("android.title")} text=${extras.getCharSequence("android.text")} tap=${tap?.data ?: tap?.component?.shortClassName}")
        }
        println("notifications ${manager.allNotifications.size}")
    }

    /** The home screen: a widget variant added, shown, or its button tapped. */
    private fun widget(parts: List<String>) {
        val widgets = shadowOf(AppWidgetManager.getInstance(host.app))
        @Suppress("UNCHECKED_CAST") val id = if (parts[0] == "add") widgets.createWidget(Class.forName("vip.fastvpn.xray.FastVpn${parts[1]}Widget") as Class<AppWidgetProvider>, R.layout.widget_vpn) else parts[1].toInt()
        if (parts[0] == "tap") widgets.getViewFor(id).findViewById<View>(R.id.widget_button).performClick()
        host.pump()
        val view = widgets.getViewFor(id)
        println("widget $id " + listOf(R.id.widget_status, R.id.widget_server, R.id.widget_button).joinToString(" | ") { view.findViewById<TextView>(it).text })
    }

    /** The quick-settings panel: the tile shown (listening) or tapped. */
    private fun tile(action: String) {
        if (action.startsWith("answer")) TileRequestShadow.userAccepts = action.endsWith("yes")
        val service = tileService ?: Robolectric.buildService(FastVpnTileService::class.java).create().get().also { tileService = it }
        if (action == "show") service.onStartListening()
        if (action == "tap") service.onClick()
        host.pump()
        println("tile state=${if (service.qsTile.state == Tile.STATE_ACTIVE) "active" else "inactive"} label=${service.qsTile.label}")
    }

    private fun messaging() = Robolectric.buildService(FastVpnMessagingService::class.java).create().get()

    private fun playServices(installed: Boolean) {
        val packages = shadowOf(host.app.packageManager)
        if (installed) packages.installPackage(PackageInfo().apply { packageName = "com.google.android.gms" })
        else packages.deletePackage("com.google.android.gms")
    }

    /** Does the host's part until every open promise is settled, or waits on the user, or [timeoutMs] passes. */
    private fun settle(timeoutMs: Long = 30_000) {
        val deadline = System.currentTimeMillis() + timeoutMs
        // Work the line set going in the background (a connection coming up) gets a moment too.
        val quiet = System.currentTimeMillis() + 500
        do {
            hostTurn()
            if ((pending.all { it.second in background } && System.currentTimeMillis() > quiet) || awaiting.isNotEmpty()) break
            Thread.sleep(20)
        } while (System.currentTimeMillis() < deadline)
        host.reapStopped()
    }

    /** Runs what is pending once, prints the answers that came and the app screens opened, and notes what waits on the user. */
    private fun hostTurn() {
        host.pump()
        pending.removeAll { (name, promise) ->
            val settled = promise.settled ?: return@removeAll false
            println(if (settled.resolved) "$name resolve ${json(settled.value)}" else "$name reject ${settled.code} ${settled.message}")
            true
        }
        while (true) {
            val opened = shadowOf(host.app).nextStartedActivity ?: break
            opened.component?.let { println("opened ${it.shortClassName}") }
        }
        // Robolectric records plain starts too (request code -1); only those opened for a result wait on the user.
        while (true) {
            val opened = shadowOf(host.activity.get()).nextStartedActivityForResult ?: break
            if (opened.requestCode >= 0) awaiting.add(opened)
        }
    }

    private fun list(array: JSONArray): List<Any?> = (0 until array.length()).map { value(array.get(it)) }

    private fun value(item: Any?): Any? = when (item) {
        JSONObject.NULL -> null
        is JSONObject -> JavaOnlyMap.from(item.keys().asSequence().associateWith { value(item.get(it)) })
        is JSONArray -> list(item)
        else -> item
    }

    private fun json(value: Any?): String = when (value) {
        is ReadableMap -> JSONObject(value.toHashMap()).toString()
        is ReadableArray -> JSONArray(value.toArrayList()).toString()
        is String -> JSONObject.quote(value)
        else -> value.toString()
    }
}
