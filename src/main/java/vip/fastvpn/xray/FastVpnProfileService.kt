/*
 * Profile jobs in their own process (:FastVpnProfile), handed over by FastVpnModule through files:
 * it reads the job's input file, does the job off the main thread and writes the output file
 * atomically, {"success":true,"data":…} or {"success":false,"error":"…"}, within the module's
 * 14 s. PROFILE_PREPARE, PROFILE_CONNECT and PROFILE_SWITCH build and store the Xray config (the
 * last two also record the desired server and start the VPN service), PROFILE_CONVERT turns share
 * links into Xray JSON and PROFILE_VERSION answers the core's version.
 */
package vip.fastvpn.xray

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import androidx.core.content.ContextCompat
import java.io.File
import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import org.json.JSONObject
import vip.fastvpn.xray.vpn.FastVpnService

class FastVpnProfileService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val jobId = intent?.getStringExtra("jobId")
        if (jobId == null || !jobId.matches(Regex("^[a-zA-Z0-9_]{1,80}$"))) {
            stopSelf(startId)
            return START_NOT_STICKY
        }
        val action = intent.action
        jobs.execute {
            val job = jobs.submit(Callable { runJob(action, jobId) })
            val reply = try {
                JSONObject().put("success", true).put("data", job.get(JOB_TIMEOUT_SECONDS, TimeUnit.SECONDS))
            } catch (error: TimeoutException) {
                // The job is interrupted, so a late finish takes no effect (see runJob).
                job.cancel(true)
                JSONObject().put("success", false).put("error", "Ядро Xray не ответило за $JOB_TIMEOUT_SECONDS с")
            } catch (error: ExecutionException) {
                val cause = error.cause ?: error
                DiagnosticsLog.writeLogEntry(this, "PROFILE", "job_failed", "${action?.substringAfterLast('.')}: ${cause.message}")
                JSONObject().put("success", false).put("error", cause.message ?: "Операция Xray завершилась ошибкой")
            }
            runCatching { XrayConfigStore.writeAtomically(outputFile(this, jobId), reply.toString()) }
            stopSelf(startId)
        }
        return START_NOT_STICKY
    }

    private fun runJob(action: String?, jobId: String): Any {
        val inputFile = inputFile(this, jobId)
        val input = inputFile.takeIf { it.isFile }?.readText()
        inputFile.delete()
        return when (action) {
            "vip.fastvpn.xray.PROFILE_VERSION" -> core { HappRuntime.getCoreVersion() }
            "vip.fastvpn.xray.PROFILE_CONVERT" -> core { HappRuntime.convertShareLinks(requireNotNull(input) { "Нет данных задания" }.trim()) }
            "vip.fastvpn.xray.PROFILE_PREPARE", "vip.fastvpn.xray.PROFILE_CONNECT", "vip.fastvpn.xray.PROFILE_SWITCH" -> {
                val request = JSONObject(requireNotNull(input) { "Нет данных задания" })
                val configId = XrayConfigStore.save(this, buildConfig(request.getString("payload"), request.getString("format")))
                if (action != "vip.fastvpn.xray.PROFILE_PREPARE") {
                    // A job that timed out has been answered already; it must not connect later.
                    if (Thread.interrupted()) throw InterruptedException()
                    connect(configId, request.optString("serverId"), request.optString("serverName"), action == "vip.fastvpn.xray.PROFILE_SWITCH")
                }
                configId
            }
            else -> throw IllegalArgumentException("Неизвестная операция профиля")
        }
    }

    /** A share payload becomes Xray JSON through the core; a JSON payload must parse and hold outbounds. */
    private fun buildConfig(payload: String, format: String): String = when (format) {
        "share" -> core { HappRuntime.convertShareLinks(payload.trim()) }
        "json" -> {
            val config = runCatching { JSONObject(payload) }.getOrElse { throw IllegalArgumentException("Некорректный JSON профиля") }
            require((config.optJSONArray("outbounds")?.length() ?: 0) > 0) { "В профиле нет outbounds" }
            payload
        }
        else -> throw IllegalArgumentException("Неизвестный формат профиля")
    }

    /** Records the desired config and server and has the VPN service connect it; a switch keeps the previous one to roll back to. */
    private fun connect(configId: String, serverId: String, serverName: String, switch: Boolean) {
        val previous = VpnStateStore.loadSettings(this)
        VpnStateStore.updateSettings(this) { settings ->
            settings.put("desiredConfigId", configId).put("serverId", serverId).put("serverName", serverName)
        }
        VpnStateStore.setDesiredConnected(this, true)
        val intent = FastVpnService.connectIntent(this, configId, serverId, serverName)
        val previousConfigId = previous.optString("desiredConfigId")
        if (switch && previousConfigId.isNotBlank() && previousConfigId != configId) {
            intent.putExtra(FastVpnService.EXTRA_ROLLBACK_CONFIG_ID, previousConfigId)
                .putExtra(FastVpnService.EXTRA_ROLLBACK_SERVER_ID, previous.optString("serverId"))
                .putExtra(FastVpnService.EXTRA_ROLLBACK_SERVER_NAME, previous.optString("serverName"))
        }
        ContextCompat.startForegroundService(this, intent)
    }

    private fun <T> core(call: () -> T): T {
        HappRuntime.initRuntime(this, File(filesDir, "xray-dat").absolutePath, "xray.location.asset")
        return call()
    }

    companion object {
        /** Answered by the service itself before the module's 14 s wait runs out. */
        private const val JOB_TIMEOUT_SECONDS = 10L

        /** Process-wide, so jobs queued to an instance that is being destroyed still run. */
        private val jobs = Executors.newCachedThreadPool { runnable ->
            Thread(runnable, "fastvpn-profile-job").apply { isDaemon = true }
        }

        private fun jobDirectory(context: Context) = File(context.cacheDir, "fastvpn-profile-jobs")

        fun inputFile(context: Context, jobId: String): File = File(jobDirectory(context), "$jobId.in.json")

        fun outputFile(context: Context, jobId: String): File = File(jobDirectory(context), "$jobId.out.json")
    }
}
