/*
 * Checks profile pinging from two entry points. The first is the FastVpnXray module's pingProfiles
 * call, which answers with a JSON array of per-job results and emits one FastVpnPingResult event
 * per job. The second sends FastVpnPingService commands straight to onStartCommand; these write a
 * result file per job into a session directory, and the service then stops itself. A local
 * HttpServer on an ephemeral port serves a fast "/" and a 1.5 s "/slow", and a port freed right
 * after binding gives a refused connection.
 */
package vip.fastvpn.xray

import android.content.Intent
import android.os.Looper
import com.facebook.react.bridge.ReadableMap
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import vip.fastvpn.xray.standin.AndroidHost

@RunWith(RobolectricTestRunner::class)
class FastVpnPingServiceTest {
    // "/" answers at once, "/slow" after 1.5 s.
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            if (exchange.requestURI.path == "/slow") Thread.sleep(1500)
            exchange.sendResponseHeaders(204, -1)
            exchange.close()
        }
        // Without an executor, requests run on the server's single dispatch thread, so one
        // sleeping "/slow" request would hold up every other ping.
        executor = java.util.concurrent.Executors.newCachedThreadPool()
        start()
    }
    private val openPort = server.address.port
    /**
     * use closes the socket at once, so the port number is known but nothing listens on it and
     * connections to it are refused.
     */
    private val closedPort = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { it.localPort }
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun stop() = server.stop(0)

    private fun url(path: String) = "http://127.0.0.1:$openPort$path"

    /**
     * A one-outbound VLESS profile whose only vnext endpoint is loopback at the given port, which
     * is where a "tcp" ping connects.
     */
    private fun config(port: Int) =
        """{"outbounds":[{"protocol":"vless","settings":{"vnext":[{"address":"127.0.0.1","port":$port}]}}]}"""

    @Test
    fun pingsBatchThroughModule() {
        val host = AndroidHost()
        host.startActivity()
        val jobs = JSONArray(listOf("a" to openPort, "b" to closedPort, "c" to openPort).map { (id, port) ->
            JSONObject().put("jobId", id).put("configJson", config(port))
        }).toString()
        // Arguments in order are session id, the jobs array as text, target URL, timeout in
        // seconds, ping type and ping mode; the promise resolves with a JSON array string.
        val tcp = host.call("FastVpnXray", "pingProfiles", listOf("s1", jobs, url("/"), 5, "tcp", "default"))
        val results = JSONArray(tcp.value as String)
        // Results keep the order of the submitted jobs, while the events checked below arrive in
        // completion order and are sorted first.
        assertEquals(listOf("a", "b", "c"), (0..2).map { results.getJSONObject(it).getString("jobId") })
        assertTrue(results.getJSONObject(0).getLong("delay") >= 1 && !results.getJSONObject(0).has("error"))
        assertEquals(-1L, results.getJSONObject(1).getLong("delay"))
        assertTrue(results.getJSONObject(1).getString("error").startsWith("Сервер недоступен"))
        // One live event per job, however many polling passes saw its file.
        val events = host.events.filter { it.first == "FastVpnPingResult" }.map { it.second as ReadableMap }
        assertEquals(listOf("a", "b", "c"), events.map { it.getString("jobId")!! }.sorted())
        // Timeout 1 is clamped to 5 s a ping: two 1.5 s requests fit, where 2 s in all would not.
        val oneJob = JSONArray().put(JSONObject().put("jobId", "slow").put("configJson", config(openPort))).toString()
        val head = host.call("FastVpnXray", "pingProfiles", listOf("s2", oneJob, url("/slow"), 1, "proxy-head", "double"))
        assertTrue(head.value.toString(), JSONArray(head.value as String).getJSONObject(0).getLong("delay") >= 1500)
    }

    @Test
    fun writesResultsSkipsCancelledSessionsAndStopsWhenIdle() {
        val controller = Robolectric.buildService(FastVpnPingService::class.java).create()
        var startId = 0
        // Each command writes "<job>.config.json" into the session directory, passes its path, and
        // gets a start id one higher than the last, as the system would give.
        fun start(action: String, session: String, job: String = "", port: Int = openPort, target: String = "/", timeout: Int = 5, type: String = "tcp") {
            val dir = FastVpnPingService.pingSessionDirectory(app, session).apply { mkdirs() }
            val configFile = File(dir, "$job.config.json").apply { writeText(config(port)) }
            controller.get().onStartCommand(Intent(app, FastVpnPingService::class.java).setAction("vip.fastvpn.xray.$action")
                .putExtra("sessionId", session).putExtra("jobId", job).putExtra("configPath", configFile.path)
                .putExtra("targetUrl", url(target)).putExtra("timeoutSeconds", timeout)
                .putExtra("pingType", type).putExtra("pingMode", "default"), 0, ++startId)
        }
        // Session "w" gets a reachable job, a refused one and "late". The "late" job asks for 1 s
        // against the 1.5 s endpoint and must end with the timeout result, so a 1 s timeout sent
        // straight to the service is not raised.
        start("PING_TEST_PROFILE", "w", "up")
        start("PING_TEST_PROFILE", "w", "down", port = closedPort)
        start("PING_TEST_PROFILE", "w", "late", target = "/slow", timeout = 1, type = "proxy")
        // Session "x" is cancelled while its slow job runs, and a job sent after the cancel writes
        // nothing either, so the cancel also covers that session's later jobs.
        start("PING_TEST_PROFILE", "x", "running", target = "/slow", type = "proxy")
        start("PING_CANCEL_SESSION", "x")
        start("PING_TEST_PROFILE", "x", "queued")
        val service = shadowOf(controller.get())
        assertFalse(service.isStoppedBySelf)
        val deadline = System.currentTimeMillis() + 10_000
        // Robolectric runs main-looper work only when idled, so each 20 ms pass idles it to let
        // posted completions and the self-stop happen; the loop gives up after 10 s.
        while (!service.isStoppedBySelf && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertTrue(service.isStoppedBySelf)
        fun result(session: String, job: String) = FastVpnPingService.pingResultFile(app, session, job)
        assertTrue(JSONObject(result("w", "up").readText()).getLong("delay") >= 1)
        val down = JSONObject(result("w", "down").readText())
        assertEquals(-1L, down.getLong("delay"))
        assertTrue(down.getString("error").startsWith("Сервер недоступен"))
        // Compared as exact text, so the timeout result holds only these two keys, in this order.
        assertEquals("""{"delay":-1,"error":"Истёк таймаут проверки"}""", result("w", "late").readText())
        assertFalse(result("x", "running").exists() || result("x", "queued").exists())
        // Results are renamed into place: nothing half-written is left beside them.
        assertEquals(6, FastVpnPingService.pingSessionDirectory(app, "w").list()!!.size)
    }
}
