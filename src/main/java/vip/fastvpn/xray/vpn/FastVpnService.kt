/*
 * The VPN service, in its own process (:FastVpnDaemon). CONNECT (from the profile service or the
 * toggle) builds the tunnel from the stored settings, runs the core with the active config and
 * forwards the tunnel into it; DISCONNECT, APPLY_SETTINGS and DISABLE_KILL_SWITCH come from the
 * module. Each state goes to VpnStateStore and is broadcast as STATUS_CHANGED to the app's own
 * package. The work runs in order on one thread of the process, which owns the one VPN.
 */
package vip.fastvpn.xray.vpn

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.TrafficStats
import android.net.VpnService
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.os.PowerManager
import android.os.Process
import android.text.format.Formatter
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import java.io.File
import java.io.RandomAccessFile
import java.math.BigInteger
import java.net.InetAddress
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import vip.fastvpn.xray.DiagnosticsLog
import vip.fastvpn.xray.HappRuntime
import vip.fastvpn.xray.R
import vip.fastvpn.xray.VpnStateStore
import vip.fastvpn.xray.XrayConfigStore
import vip.fastvpn.xray.XraySessionManager

/**
 * The instance only supplies Context, the VpnService.Builder and the foreground notification. All
 * connection state lives in the companion object, which outlives any one instance within the
 * process.
 */
class FastVpnService : VpnService() {
    /**
     * One connection to make: the stored config id plus the server id and name, which are shown
     * and published. A rollback is carried the same way.
     */
    private class Target(val configId: String, val serverId: String, val serverName: String)

    override fun onCreate() {
        super.onCreate()
        /**
         * Every worker task reaches the system through this reference, and it is never cleared.
         * context() and establish() therefore work only after the first onCreate in the process.
         */
        service = this
        /**
         * Channels exist only from API 26; below that, NotificationCompat ignores the channel id.
         */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager::class.java)?.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, getString(R.string.vpn_channel_name), NotificationManager.IMPORTANCE_LOW)
            )
        }
    }

    /**
     * Each action is queued on the single worker, so a DISCONNECT sent right after a CONNECT runs
     * only once the connect attempt has finished or failed. Missing extras become empty strings.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_CONNECT -> {
                val next = Target(intent.getStringExtra("configId").orEmpty(), intent.getStringExtra("serverId").orEmpty(), intent.getStringExtra("serverName").orEmpty())
                // A rollback exists only when the intent carries a rollback config id; its server
                // id and name default to empty.
                val rollback = intent.getStringExtra(EXTRA_ROLLBACK_CONFIG_ID)?.let {
                    Target(it, intent.getStringExtra(EXTRA_ROLLBACK_SERVER_ID).orEmpty(), intent.getStringExtra(EXTRA_ROLLBACK_SERVER_NAME).orEmpty())
                }
                // A service started in the foreground must show its notification at once.
                startForeground(NOTIFICATION_ID, notification(this, next.serverName, getString(R.string.vpn_connecting)))
                // A fresh connect has no switch error to report.
                worker.execute { connect(next, rollback, null) }
            }
            "vip.fastvpn.xray.DISCONNECT" -> worker.execute { disconnect(null) }
            "vip.fastvpn.xray.APPLY_SETTINGS" -> worker.execute { applySettings() }
            "vip.fastvpn.xray.DISABLE_KILL_SWITCH" -> worker.execute { releaseKillSwitch() }
            else -> worker.execute { if (tunnel == null && retry == null) finish() }
        }
        // The system does not restart the service after killing its process; a null intent, if one
        // arrives, falls into the else branch above.
        return START_NOT_STICKY
    }

    /**
     * disconnect() also clears desiredConnected, so neither fail() nor onDestroy() tries to keep
     * the VPN up afterwards.
     */
    override fun onRevoke() {
        worker.execute { disconnect("VPN отключён системой или другим VPN-приложением") }
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        // With background mode off the VPN ends with the app's task.
        if (!VpnStateStore.loadSettings(this).optBoolean("backgroundMode", true)) worker.execute { disconnect(null) }
    }

    override fun onDestroy() {
        // Nothing may stay up once the service is gone, unless a connection is wanted again.
        val context = applicationContext
        // The check runs on the worker after every task already queued. A connection that is still
        // wanted, for example one waiting on a scheduled retry, therefore survives the
        // destruction.
        worker.execute { if (!VpnStateStore.loadState(context).optBoolean("desiredConnected")) teardown(context) }
        super.onDestroy()
    }

    companion object {
        const val ACTION_CONNECT = "vip.fastvpn.xray.CONNECT"
        const val ACTION_STATUS_CHANGED = "vip.fastvpn.xray.STATUS_CHANGED"
        const val EXTRA_ROLLBACK_CONFIG_ID = "rollbackConfigId"
        const val EXTRA_ROLLBACK_SERVER_ID = "rollbackServerId"
        const val EXTRA_ROLLBACK_SERVER_NAME = "rollbackServerName"
        /**
         * startForeground and notify() share this id, so each update replaces the foreground
         * notification.
         */
        const val NOTIFICATION_ID = 1101
        private const val CHANNEL_ID = "vpn"
        private const val RETRY_DELAY_SECONDS = 5L
        /**
         * These private and link-local IPv4 ranges are left out of the tunnel's routes when
         * allowLan is on.
         */
        private val LAN_V4 = listOf("10.0.0.0" to 8, "172.16.0.0" to 12, "192.168.0.0" to 16, "169.254.0.0" to 16)
        /**
         * The IPv6 counterparts, unique-local and link-local, are left out the same way.
         */
        private val LAN_V6 = listOf("fc00::" to 7, "fe80::" to 10)

        /**
         * One thread runs connect, retry, tick, settings changes and teardown in turn, so the
         * companion fields below need no locks.
         */
        private val worker = Executors.newSingleThreadScheduledExecutor { runnable ->
            Thread(runnable, "fastvpn-vpn").apply { isDaemon = true }
        }

        // The VPN of this process, touched only on the worker thread (service is set on the main one, on create).
        @Volatile private var service: FastVpnService? = null
        /**
         * The connection being made or held. connect() sets it before anything can fail, and
         * teardown() clears it.
         */
        private var target: Target? = null
        private var tunnel: ParcelFileDescriptor? = null
        /**
         * True only between a successful startCore and stopCore(). A tunnel with this false is the
         * one the kill switch holds.
         */
        private var coreRunning = false
        private var session: XraySessionManager.Session? = null
        /**
         * Bytes already copied from xray-error.log (index 0) and tun2socks.log (index 1).
         */
        private val logOffsets = LongArray(2)
        /**
         * Indices 0 and 1 hold the rx and tx totals at connect; indices 2 and 3 hold them at the
         * last tick.
         */
        private var traffic = LongArray(4)
        private var wakeLock: PowerManager.WakeLock? = null
        private var ticker: ScheduledFuture<*>? = null
        /**
         * Non-null while a reconnect is scheduled. Several branches stop the service only when
         * this is null.
         */
        private var retry: ScheduledFuture<*>? = null

        /**
         * The CONNECT branch of onStartCommand reads these extras back. No rollback is attached.
         */
        fun connectIntent(context: Context, configId: String, serverId: String, serverName: String): Intent =
            Intent(context, FastVpnService::class.java).setAction(ACTION_CONNECT)
                .putExtra("configId", configId).putExtra("serverId", serverId).putExtra("serverName", serverName)

        /** Connects the stored active config, or disconnects; false when it cannot connect (no VPN permission or no stored config). */
        fun toggle(context: Context): Boolean {
            // A connect still in progress counts as up, so toggling during it disconnects.
            val state = VpnStateStore.loadState(context).optString("state")
            if (state == "connected" || state == "connecting") {
                context.startService(Intent(context, FastVpnService::class.java).setAction("vip.fastvpn.xray.DISCONNECT"))
                return true
            }
            // A non-null intent means the user must still grant VPN consent in an activity, which
            // cannot happen from here.
            if (VpnService.prepare(context) != null) return false
            val configId = XrayConfigStore.activeConfigId(context) ?: return false
            val settings = VpnStateStore.loadSettings(context)
            // Set before the start so that fail() retries and onDestroy keeps the connection.
            VpnStateStore.setDesiredConnected(context, true)
            // startForegroundService obliges the service to call startForeground, which the
            // CONNECT branch does at once.
            ContextCompat.startForegroundService(context, connectIntent(context, configId, settings.optString("serverId"), settings.optString("serverName")))
            return true
        }

        /**
         * Throws if no instance has been created in this process.
         */
        private fun context(): Context = service!!.applicationContext

        private fun file(name: String) = File(context().filesDir, name)

        private fun connect(next: Target, rollback: Target?, switchError: String?) {
            val context = context()
            // A pending retry is cancelled so an older attempt cannot run after this one.
            retry?.cancel(false)
            retry = null
            // Only the core stops here, while the tunnel stays open, so with the kill switch on no
            // traffic escapes during a switch.
            stopCore()
            target = next
            publish("connecting", null, 0L)
            DiagnosticsLog.writeLogEntry(context, "VPN", "connect_started", "server=${next.serverName}")
            try {
                // Copies the stored config into the active file; an unknown id goes to the failure
                // path below.
                val config = XrayConfigStore.activate(context, next.configId) ?: throw IllegalStateException("Конфигурация сервера не найдена")
                HappRuntime.initRuntime(context, File(context.filesDir, "xray-dat").absolutePath, "xray.location.asset")
                val settings = VpnStateStore.loadSettings(context)
                session = XraySessionManager.INSTANCE.startSession(context, next.configId, next.serverId, next.serverName, config)
                // Offsets are taken before the core starts, so only lines from this run reach the
                // session's log files.
                logOffsets[0] = file("xray-error.log").length()
                logOffsets[1] = file("tun2socks.log").length()
                // The tunnel must exist before startTunnel, which forwards its descriptor.
                establish(settings)
                HappRuntime.startCore(config, file("xray-error.log").absolutePath, file("xray-access.log").absolutePath)
                coreRunning = true
                startTunnel(config, settings)
                copyLogs()
                // Baseline for tick(). For example, rx 5000 here and 8000 later gives 3000
                // received on this connection.
                val rx = TrafficStats.getUidRxBytes(Process.myUid()).coerceAtLeast(0L)
                val tx = TrafficStats.getUidTxBytes(Process.myUid()).coerceAtLeast(0L)
                traffic = longArrayOf(rx, tx, rx, tx)
                holdWakeLock(settings.optBoolean("keepAwake"))
                notify(context.getString(R.string.vpn_connected))
                // Created once and kept across reconnects until teardown. runCatching matters
                // because a scheduled task that throws is never run again.
                if (ticker == null) ticker = worker.scheduleWithFixedDelay({ runCatching { tick() } }, 1, 1, TimeUnit.SECONDS)
                // After a rollback, switchError lets the app see the failed switch even though the
                // state is connected.
                publish("connected", switchError, System.currentTimeMillis())
                DiagnosticsLog.writeLogEntry(context, "VPN", "connected", "server=${next.serverName}")
            } catch (error: Throwable) {
                val message = error.message ?: error.javaClass.simpleName
                DiagnosticsLog.writeLogEntry(context, "VPN", "connect_failed", message)
                // Writes only when a session was started and its error file exists.
                session?.errorFile?.takeIf { it.isFile }?.appendText("$message\n")
                // The rollback attempt passes a null rollback, so falling back happens at most
                // once.
                if (rollback == null) return fail(message)
                // A failed switch goes back to the previous config and server.
                VpnStateStore.updateSettings(context) { settings ->
                    settings.put("desiredConfigId", rollback.configId).put("serverId", rollback.serverId)
                        .put("serverName", rollback.serverName).put("lastRollbackConfigId", rollback.configId)
                }
                DiagnosticsLog.writeLogEntry(context, "VPN", "switch_rolled_back", "server=${rollback.serverName}")
                connect(rollback, null, "Не удалось переключить сервер: $message")
            }
        }

        /**
         * A connection that failed: with autoReconnect it is tried again while still wanted; with
         * killSwitch the tunnel stays up with no route out until then or until DISABLE_KILL_SWITCH.
         */
        private fun fail(message: String) {
            // The core goes first; whether the tunnel stays depends on the kill switch.
            stopCore()
            val settings = VpnStateStore.loadSettings(context())
            // The kill switch holds only a tunnel that is actually open.
            val held = settings.optBoolean("killSwitch") && tunnel != null
            if (!held) closeTunnel()
            // autoReconnect defaults to on. A retry is made only while the app still wants the
            // connection.
            if (settings.optBoolean("autoReconnect", true) && VpnStateStore.loadState(context()).optBoolean("desiredConnected")) {
                publish("connecting", message, 0L)
                notify(context().getString(if (held) R.string.vpn_blocked else R.string.vpn_reconnecting))
                // target is set by connect() before anything can fail, and fail() only runs after
                // that.
                val again = target!!
                // A retry reconnects the same target without a rollback.
                retry = worker.schedule({ connect(again, null, null) }, RETRY_DELAY_SECONDS, TimeUnit.SECONDS)
            } else if (held) {
                // No retry is coming, yet traffic stays blocked until DISABLE_KILL_SWITCH releases
                // the tunnel.
                publish("disconnected", message, 0L)
                notify(context().getString(R.string.vpn_blocked))
            } else {
                teardown(context())
                publish("disconnected", message, 0L)
                finish()
            }
        }

        private fun disconnect(error: String?) {
            val context = context()
            // Cleared first, so a later onDestroy does not skip the teardown.
            VpnStateStore.setDesiredConnected(context, false)
            // "disconnecting" is published only when a tunnel was up.
            if (tunnel != null) publish("disconnecting", null, 0L)
            teardown(context)
            publish("disconnected", error, 0L)
            DiagnosticsLog.writeLogEntry(context, "VPN", "disconnected", error)
            finish()
        }

        /** Rebuilds the running tunnel with the stored settings; nothing to do while no tunnel is up. */
        private fun applySettings() {
            // With no tunnel there is nothing to rebuild. The service stops unless a retry is
            // waiting.
            if (tunnel == null) {
                if (retry == null) finish()
                return
            }
            try {
                val settings = VpnStateStore.loadSettings(context())
                // establish() replaces and closes the previous descriptor.
                establish(settings)
                // The forwarder restarts on the new descriptor, because the old one is now closed.
                // The config is re-read from the store by the target's id.
                if (coreRunning) startTunnel(XrayConfigStore.load(context(), target!!.configId).orEmpty(), settings)
                holdWakeLock(settings.optBoolean("keepAwake"))
            } catch (error: Throwable) {
                // Any failure takes the same path as a failed connect.
                fail(error.message ?: error.javaClass.simpleName)
            }
        }

        /** Lets a tunnel held by the kill switch go. */
        private fun releaseKillSwitch() {
            // Acts only in the kill-switch state: a tunnel that is open while no core runs.
            if (coreRunning || tunnel == null) return
            closeTunnel()
            // With no retry pending, everything stops. Otherwise the next connect attempt opens a
            // new tunnel.
            if (retry == null) {
                teardown(context())
                finish()
            } else {
                notify(context().getString(R.string.vpn_reconnecting))
            }
        }

        private fun establish(settings: JSONObject) {
            val vpn = service!!
            // The session is named after the server, or after the app when the name is blank.
            val builder = vpn.Builder().setSession(target?.serverName?.ifBlank { null } ?: vpn.getString(R.string.app_name))
                .setMtu(settings.optInt("mtu", 1500))
                .addAddress("198.18.0.1", 30)
            val allowLan = settings.optBoolean("allowLan", true)
            routes(if (allowLan) LAN_V4 else emptyList(), 32).forEach { (address, length) -> builder.addRoute(address, length) }
            if (settings.optBoolean("ipv6")) {
                // The IPv6 address and routes are added only when the ipv6 setting is on.
                builder.addAddress("fd00:198:18::1", 126)
                routes(if (allowLan) LAN_V6 else emptyList(), 128).forEach { (address, length) -> builder.addRoute(address, length) }
            }
            settings.optString("dns", "1.1.1.1").split(Regex("[,;\\s]+")).filter { it.isNotBlank() }.forEach { builder.addDnsServer(it) }
            // The app itself stays out of the tunnel, so the core's own connections do not loop back
            // into it. An app that is not installed is skipped, as the Builder refuses it.
            val packages = VpnStateStore.toStringSet(settings.optJSONArray("perAppPackages")) - vpn.packageName
            val mode = settings.optString("perAppMode", "off")
            // In allow mode only the listed apps use the tunnel. The Builder cannot mix allowed
            // and disallowed apps, and the app itself was already removed from the list.
            if (mode == "allow" && packages.isNotEmpty()) {
                packages.forEach { runCatching { builder.addAllowedApplication(it) } }
            } else {
                (if (mode == "deny") packages + vpn.packageName else setOf(vpn.packageName)).forEach { runCatching { builder.addDisallowedApplication(it) } }
            }
            // With the kill switch on, no app may go around the tunnel.
            if (!settings.optBoolean("killSwitch")) builder.allowBypass()
            openApp(vpn)?.let { builder.setConfigureIntent(it) }
            // establish() returns null without VPN consent; that is turned into a failure here.
            val established = builder.establish() ?: throw IllegalStateException("Нет разрешения на VPN")
            // The new tunnel is in place before the old one closes, so the VPN never drops between
            // the two.
            val previous = tunnel
            tunnel = established
            runCatching { previous?.close() }
        }

        /** The prefixes of the whole address space of the given bits that avoid the excluded ones. */
        private fun routes(excluded: List<Pair<String, Int>>, bits: Int): List<Pair<String, Int>> {
            // Each excluded prefix becomes an unsigned integer of the given bit width, paired with
            // its length.
            val avoid = excluded.map { (address, length) -> BigInteger(1, InetAddress.getByName(address).address) to length }
            // True when both values share their top length bits.
            fun within(value: BigInteger, prefix: BigInteger, length: Int) = value.shiftRight(bits - length) == prefix.shiftRight(bits - length)
            fun split(base: BigInteger, length: Int): List<Pair<String, Int>> = when {
                avoid.any { (prefix, size) -> size <= length && within(base, prefix, size) } -> emptyList()
                avoid.none { (prefix, size) -> within(prefix, base, length) } ->
                    listOf(InetAddress.getByAddress(base.toByteArray().takeLast(bits / 8).toByteArray().let { ByteArray(bits / 8 - it.size) + it }).hostAddress!! to length)
                else -> split(base, length + 1) + split(base.setBit(bits - length - 1), length + 1)
            }
            // The search starts from the whole address space, the zero prefix of length 0.
            return split(BigInteger.ZERO, 0)
        }

        private fun startTunnel(config: String, settings: JSONObject) {
            val socks = runCatching { JSONObject(config).getJSONArray("inbounds") }.getOrNull()?.let { inbounds ->
                (0 until inbounds.length()).mapNotNull { inbounds.optJSONObject(it) }.firstOrNull { it.optString("protocol") == "socks" }
            }
            // Stops any forwarder still bound to an older descriptor.
            HappRuntime.stopTunnel()
            HappRuntime.startTunnel(tunnel!!.fd, settings.optInt("mtu", 1500),
                "${socks?.optString("listen")?.ifBlank { null } ?: "127.0.0.1"}:${socks?.optInt("port", 10808) ?: 10808}",
                file("tun2socks.log").absolutePath)
        }

        private fun stopCore() {
            // The forwarder stops before the core, and errors from either are ignored. The tunnel
            // descriptor itself stays open.
            if (coreRunning) {
                runCatching { HappRuntime.stopTunnel() }
                runCatching { HappRuntime.stopCore() }
                coreRunning = false
            }
            // Runs even when no core is running, so the last lines of a failed start still reach
            // the session.
            copyLogs()
        }

        private fun closeTunnel() {
            runCatching { tunnel?.close() }
            tunnel = null
        }

        private fun teardown(context: Context) {
            // Retry and ticker are cancelled first so that nothing restarts the core after
            // teardown.
            retry?.cancel(false)
            retry = null
            ticker?.cancel(false)
            ticker = null
            stopCore()
            session = null
            closeTunnel()
            holdWakeLock(false)
            target = null
            // Removes the notification even when the service was not in the foreground.
            context.getSystemService(NotificationManager::class.java)?.cancel(NOTIFICATION_ID)
        }

        /** Once nothing runs, the service leaves the foreground and stops. */
        private fun finish() {
            // Without an instance there is nothing to stop.
            val vpn = service ?: return
            // Posted to the main thread, where the service's lifecycle calls run, after the
            // current worker task.
            Handler(Looper.getMainLooper()).post {
                vpn.stopForeground(Service.STOP_FOREGROUND_REMOVE)
                vpn.stopSelf()
            }
        }

        private fun publish(state: String, error: String?, connectedAt: Long) {
            val context = context()
            // A disconnected state is saved without server fields.
            val current = target.takeIf { state != "disconnected" }
            VpnStateStore.saveState(context, state, error, connectedAt, current?.serverId, current?.serverName, current?.configId)
            // setPackage limits delivery to the app's own package.
            context.sendBroadcast(Intent(ACTION_STATUS_CHANGED).setPackage(context.packageName))
        }

        /** The core's and the tunnel's new lines go on to the session's log files. */
        private fun copyLogs() {
            val current = session ?: return
            listOf(file("xray-error.log") to current.errorFile, file("tun2socks.log") to current.tunnelFile).forEachIndexed { index, (source, copy) ->
                val length = source.length()
                // A file shorter than its offset was truncated or recreated, so copying restarts
                // from its beginning.
                if (length < logOffsets[index]) logOffsets[index] = 0L
                // Only when the session's copy exists; the offset still advances below, so lines
                // produced without one are skipped.
                if (length > logOffsets[index] && copy.isFile) {
                    val bytes = ByteArray((length - logOffsets[index]).toInt())
                    RandomAccessFile(source, "r").use { it.seek(logOffsets[index]); it.readFully(bytes) }
                    copy.appendBytes(bytes)
                }
                logOffsets[index] = length
            }
        }

        /** Each second while the core runs: its logs, its health, and the traffic (in the notification when asked). */
        private fun tick() {
            // A held kill-switch tunnel or a pending retry has no core, so ticks then do nothing.
            if (!coreRunning) return
            copyLogs()
            // A core that stopped on its own is handled like a failed connect.
            if (!HappRuntime.isCoreRunning()) return fail("Ядро Xray остановилось")
            val context = context()
            val rx = TrafficStats.getUidRxBytes(Process.myUid()).coerceAtLeast(0L)
            val tx = TrafficStats.getUidTxBytes(Process.myUid()).coerceAtLeast(0L)
            // Per-tick deltas. For example, with 4000 at the last tick and 4500 now, down is 500,
            // while the total since a 1000 baseline is 3500.
            val down = (rx - traffic[2]).coerceAtLeast(0L)
            val up = (tx - traffic[3]).coerceAtLeast(0L)
            traffic[2] = rx
            traffic[3] = tx
            VpnStateStore.updateTraffic(context, rx - traffic[0], tx - traffic[1], down, up)
            if (VpnStateStore.loadSettings(context).optBoolean("showSpeedInNotification", true)) {
                notify(context.getString(R.string.vpn_speed, Formatter.formatShortFileSize(context, down), Formatter.formatShortFileSize(context, up)))
            }
        }

        private fun holdWakeLock(keepAwake: Boolean) {
            // Acquired only once; repeated requests keep the same lock, and false releases it.
            if (keepAwake && wakeLock == null) {
                wakeLock = (context().getSystemService(Context.POWER_SERVICE) as PowerManager)
                    .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "fastvpn:vpn").apply { acquire() }
            } else if (!keepAwake) {
                wakeLock?.takeIf { it.isHeld }?.release()
                wakeLock = null
            }
        }

        private fun notify(text: String) {
            val context = context()
            // The same id as startForeground, so the foreground notification is updated in place.
            context.getSystemService(NotificationManager::class.java)?.notify(NOTIFICATION_ID, notification(context, target?.serverName.orEmpty(), text))
        }

        /**
         * setOnlyAlertOnce keeps the per-second speed updates silent.
         */
        private fun notification(context: Context, serverName: String, text: String) =
            NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.tile_vpn_key)
                .setContentTitle(serverName.ifBlank { context.getString(R.string.app_name) })
                .setContentText(text)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setContentIntent(openApp(context))
                .build()

        /**
         * Null when the package has no launch intent. FLAG_IMMUTABLE is required for
         * PendingIntents from API 31.
         */
        private fun openApp(context: Context): PendingIntent? =
            context.packageManager.getLaunchIntentForPackage(context.packageName)?.let {
                PendingIntent.getActivity(context, 0, it, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            }
    }
}
