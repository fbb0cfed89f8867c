/*
 * Runs the VPN path end to end through the FastVpnXray module and FastVpnService. It covers
 * connecting, switching servers with rollback, failing with and without the kill switch, changing
 * settings, revoking, the toggle used by widgets and the tile, and share-link conversion. Results
 * are read from VpnStateStore's state file, the tunnels TunnelDeviceShadow records, the wake lock,
 * the foreground notification and the module's events. Each test starts the activity, makes VPN
 * permission count as granted and listens for FastVpnStatusChanged; afterwards it disconnects and
 * waits for the disconnected state.
 */
package vip.fastvpn.xray

import android.app.Activity
import android.content.Intent
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReadableMap
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.shadows.ShadowVpnService
import vip.fastvpn.xray.standin.AndroidHost
import vip.fastvpn.xray.standin.TunnelDeviceShadow
import vip.fastvpn.xray.vpn.FastVpnService

@RunWith(RobolectricTestRunner::class)
class VpnPathTest {
    private val host = AndroidHost()
    private val app get() = host.app
    private val config = """{"inbounds":[{"protocol":"socks","port":10808}],"outbounds":[{"protocol":"vless","settings":{"vnext":[{"address":"203.0.113.7","port":443,"users":[{"id":"0b7c2f5e-1d2a-4c3b-9e8f-123456789abc"}]}]}}]}"""
    private val broken = """{"outbounds":[{"tag":"no-protocol"}]}"""
    private val vless = "vless://0b7c2f5e-1d2a-4c3b-9e8f-123456789abc@198.51.100.9:8443?security=reality&sni=example.org&type=grpc&serviceName=s#Two"

    @Before
    fun start() {
        host.startActivity()
        // VpnService.prepare returning null means permission is already granted, so connect goes
        // ahead without a dialog.
        ShadowVpnService.setPrepareResult(null)
        call("addListener", "FastVpnStatusChanged")
    }

    @After
    fun stop() {
        call("disconnect")
        awaitState("disconnected")
    }

    private fun call(method: String, vararg args: Any?) = host.call("FastVpnXray", method, args.toList())

    private fun settings(vararg values: Pair<String, Any?>) = JavaOnlyMap.from(mapOf(*values))

    /**
     * Arguments in order are payload, its format ("json" or "share"), settings, server id and a
     * name built from it. The call must resolve, and its result is printed if it does not.
     */
    private fun connect(payload: String, vararg values: Pair<String, Any?>, action: String = "connect", server: String = "srv-1", format: String = "json") =
        call(action, payload, format, settings(*values), server, "Server $server").also { assertTrue(it.toString(), it.resolved) }

    private fun status() = call("getStatus").value as ReadableMap

    /**
     * The state is written from the service side, so this polls the state file every 20 ms for up
     * to 10 s, pumping the host each pass. It returns the first state with this name that also
     * passes check.
     */
    private fun awaitState(name: String, check: (JSONObject) -> Boolean = { true }): JSONObject {
        val deadline = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < deadline) {
            host.pump()
            VpnStateStore.loadState(app).takeIf { it.optString("state") == name && check(it) }?.let { return it }
            Thread.sleep(20)
        }
        throw AssertionError("not $name: ${VpnStateStore.loadState(app)}")
    }

    @Test
    fun permissionDialogAnswered() {
        // A non-null prepare intent means permission is missing, so requestPermission starts the
        // system dialog for a result and resolves true once it returns RESULT_OK.
        ShadowVpnService.setPrepareResult(Intent("android.net.vpn.PREPARE"))
        var granted: Any? = null
        (host.module("FastVpnXray") as FastVpnModule).requestPermission(object : Promise {
            override fun resolve(value: Any?) { granted = value }
            override fun reject(code: String?, message: String?) = fail(code)
            override fun reject(code: String?, message: String?, throwable: Throwable?) = fail(code)
        })
        val dialog = shadowOf(host.activity.get()).nextStartedActivityForResult
        assertEquals(4817, dialog.requestCode)
        shadowOf(host.activity.get()).receiveResult(dialog.intent, Activity.RESULT_OK, null)
        assertEquals(true, granted)
    }

    @Test
    fun connectRunsTunnelAndCoreThenDisconnectAndLogs() {
        connect(config, "mtu" to 1400, "allowLan" to false, "perAppMode" to "deny", "perAppPackages" to listOf("org.example.mail"), "keepAwake" to true, "killSwitch" to true)
        val state = awaitState("connected")
        assertTrue(state.optLong("connectedAt") > 0)
        val status = status()
        assertEquals("srv-1", status.getString("serverId"))
        assertEquals(VpnStateStore.loadSettings(app).getString("desiredConfigId"), status.getString("activeConfigId"))
        val tunnel = TunnelDeviceShadow.current()!!
        assertEquals(1400, tunnel.mtu)
        assertEquals(listOf("0.0.0.0/0"), tunnel.routes)
        assertEquals(listOf("1.1.1.1"), tunnel.dnsServers)
        // In deny mode the listed packages are excluded, and the app's own package is added after
        // them.
        assertEquals(listOf("org.example.mail", app.packageName), tunnel.disallowedApps)
        assertFalse(tunnel.bypass)
        // The core's error log carries the server address from the config.
        assertTrue(File(app.filesDir, "xray-error.log").readText().contains("203.0.113.7"))
        // keepAwake holds a wake lock while connected, and it is released on disconnect.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)
        assertEquals("vpn", shadowOf(host.service(FastVpnService::class.java)).lastForegroundNotification.channelId)
        val sessions = JSONArray(call("getConnectionLogs").value as String)
        assertEquals("Server srv-1", sessions.getJSONObject(0).getString("serverName"))
        assertTrue(sessions.getJSONObject(0).getBoolean("active"))
        assertTrue(sessions.getJSONObject(0).getString("content").contains("tun2socks started"))
        assertEquals("connected", (host.events.last { it.first == "FastVpnStatusChanged" }.second as ReadableMap).getString("state"))

        call("disconnect")
        assertFalse(awaitState("disconnected").getBoolean("desiredConnected"))
        assertNull(TunnelDeviceShadow.current())
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
        // getCoreLogs still holds the core's stop line after disconnect; once cleared, it returns
        // the fixed empty-log text.
        assertTrue((call("getCoreLogs").value as String).contains("Xray stand-in stopped"))
        call("clearCoreLogs")
        assertEquals("Логи пока пусты", call("getCoreLogs").value)

        // The toggle of the widgets and the tile: connect the active config, then disconnect.
        assertTrue(FastVpnService.toggle(app))
        assertEquals("srv-1", awaitState("connected").getString("serverId"))
        assertTrue(FastVpnService.toggle(app))
        awaitState("disconnected")
        ShadowVpnService.setPrepareResult(Intent())
        assertFalse(FastVpnService.toggle(app))
        ShadowVpnService.setPrepareResult(null)
        call("clearConfig")
        assertFalse(File(app.filesDir, FastVpnModule.CONFIG_FILE).exists())
        assertFalse(FastVpnService.toggle(app))
    }

    @Test
    fun switchConvertsShareLinkAndRollsBackAFailedSwitch() {
        connect(config)
        awaitState("connected")
        // The share link is converted, and the active config file then holds a vless outbound with
        // the link's address.
        connect(vless, action = "switchServer", server = "srv-2", format = "share")
        awaitState("connected") { it.optString("serverId") == "srv-2" }
        val active = JSONObject(File(app.filesDir, FastVpnModule.CONFIG_FILE).readText()).getJSONArray("outbounds").getJSONObject(0)
        assertEquals("vless", active.getString("protocol"))
        assertTrue(active.toString().contains("198.51.100.9"))
        val previous = VpnStateStore.loadSettings(app).getString("desiredConfigId")

        // A switch to a config the core cannot run leaves the connection on srv-2. The state stays
        // connected with an error, the active config id stays the previous one, that id is
        // recorded as lastRollbackConfigId, and srv-2 is reported as rollbackServerId.
        connect(broken, action = "switchServer", server = "srv-3")
        val state = awaitState("connected") { it.has("error") }
        assertEquals("srv-2", state.getString("serverId"))
        assertEquals(previous, state.getString("activeConfigId"))
        assertEquals(previous, VpnStateStore.loadSettings(app).getString("lastRollbackConfigId"))
        assertEquals("srv-2", status().getString("rollbackServerId"))
    }

    @Test
    fun failedConnectionClosesTunnelOrKillSwitchHoldsIt() {
        // With neither auto reconnect nor kill switch, a failed start ends disconnected with an
        // error and no tunnel.
        connect(broken, "autoReconnect" to false)
        awaitState("disconnected") { it.has("error") }
        assertNull(TunnelDeviceShadow.current())

        call("clearCoreLogs")
        // With the kill switch on, the failed start still leaves a tunnel in place; turning the
        // switch off through updateSettings brings it down, checked for up to 5 s.
        connect(broken, "autoReconnect" to false, "killSwitch" to true)
        awaitState("disconnected") { it.has("error") }
        val held = TunnelDeviceShadow.current()!!
        call("updateSettings", settings("killSwitch" to false))
        host.pump()
        val deadline = System.currentTimeMillis() + 5_000
        while (held.up && System.currentTimeMillis() < deadline) Thread.sleep(20)
        assertFalse(held.up)

        // autoReconnect keeps trying, the tunnel held meanwhile.
        connect(broken, "killSwitch" to true)
        // The failed start stays in connecting with an error, desiredConnected true and the tunnel
        // up, until disconnect removes the tunnel.
        assertTrue(awaitState("connecting") { it.has("error") }.getBoolean("desiredConnected"))
        assertTrue(TunnelDeviceShadow.current()!!.up)
        call("disconnect")
        awaitState("disconnected")
        assertNull(TunnelDeviceShadow.current())
    }

    @Test
    fun updateSettingsRebuildsOnlyARunningTunnelAndRevokeEnds() {
        // Counts the tunnels built so far, so it can be shown that updateSettings while
        // disconnected builds none.
        val before = TunnelDeviceShadow.tunnels.size
        // A map from JavaScript throws for a key it lacks, as the bridge's native map does.
        val given = settings("mtu" to 1400)
        val fromJavaScript = object : ReadableMap by given {
            override fun getString(name: String) = if (hasKey(name)) given.getString(name) else throw NoSuchElementException(name)
        }
        assertTrue(call("updateSettings", fromJavaScript).resolved)
        assertEquals("1.1.1.1", VpnStateStore.loadSettings(app).getString("dns"))
        call("updateSettings", settings("dns" to "9.9.9.9"))
        assertEquals(before, TunnelDeviceShadow.tunnels.size)
        connect(config)
        awaitState("connected")
        val first = TunnelDeviceShadow.current()!!
        // With these stored settings the routes hold neither a single default route nor anything
        // in 192.168.
        assertTrue(first.routes.none { it.startsWith("192.168.") || it == "0.0.0.0/0" })
        // Changing DNS and per-app rules while connected brings the old tunnel down and builds a
        // new one with the new values, without leaving the connected state.
        call("updateSettings", settings("dns" to "8.8.8.8", "perAppMode" to "allow", "perAppPackages" to listOf("org.example.browser")))
        val deadline = System.currentTimeMillis() + 5_000
        while (first.up && System.currentTimeMillis() < deadline) host.pump().also { Thread.sleep(20) }
        val rebuilt = TunnelDeviceShadow.current()!!
        assertEquals(listOf("8.8.8.8"), rebuilt.dnsServers)
        assertEquals(listOf("org.example.browser"), rebuilt.allowedApps)
        assertEquals("connected", VpnStateStore.loadState(app).getString("state"))

        // A revoke ends in disconnected with an error, clears desiredConnected and takes the
        // tunnel down.
        host.service(FastVpnService::class.java)!!.onRevoke()
        assertFalse(awaitState("disconnected") { it.has("error") }.getBoolean("desiredConnected"))
        assertFalse(rebuilt.up)
    }

    @Test
    fun convertVersionAndPrepareConfig() {
        val vmess = "vmess://" + android.util.Base64.encodeToString("""{"add":"192.0.2.4","port":"443","id":"0b7c2f5e-1d2a-4c3b-9e8f-123456789abc","net":"ws"}""".toByteArray(), android.util.Base64.NO_WRAP)
        assertTrue((call("convertShareLink", vless).value as String).contains("\"vless\""))
        assertTrue((call("convertShareLink", vmess).value as String).contains("192.0.2.4"))
        assertEquals("XRAY_CONVERT_FAILED", call("convertShareLink", " ").code)
        assertTrue((call("getCoreVersion").value as String).isNotBlank())
        // prepareConfig stores the converted config and resolves with an id that
        // XrayConfigStore.load reads back.
        val id = call("prepareConfig", vless, "share", "srv-2", "Two").value as String
        assertTrue(XrayConfigStore.load(app, id)!!.contains("198.51.100.9"))
        // An unknown format rejects with VPN_CONFIG_FAILED, JSON without outbounds rejects with
        // its own message, and an unsupported link scheme does not resolve.
        assertEquals("VPN_CONFIG_FAILED", call("prepareConfig", config, "yaml", "srv-2", "Two").code)
        assertEquals("В профиле нет outbounds", call("prepareConfig", "{}", "json", "srv-2", "Two").message)
        assertFalse(call("prepareConfig", "ftp://x", "share", "srv-2", "Two").resolved)
    }

    @Test
    fun staleConnectingRecoveredByGetStatus() {
        val file = File(app.filesDir, "fastvpn-vpn-state.json")
        // stateUpdatedAt 1 makes the connecting state long stale; getStatus keeps it while
        // desiredConnected is true and reports disconnected when it is false.
        file.writeText("""{"state":"connecting","desiredConnected":true,"stateUpdatedAt":1}""")
        assertEquals("connecting", status().getString("state"))
        file.writeText("""{"state":"connecting","desiredConnected":false,"stateUpdatedAt":1}""")
        assertEquals("disconnected", status().getString("state"))
    }

    @Test
    fun profileJobThatHangsIsAnsweredInTime() {
        // The core held busy: the profile service answers before the module's 14 s wait ends.
        val settled = synchronized(HappRuntime) { call("getCoreVersion") }
        assertEquals("XRAY_VERSION_FAILED", settled.code)
        assertTrue(settled.message!!.contains("не ответило"))
    }
}
