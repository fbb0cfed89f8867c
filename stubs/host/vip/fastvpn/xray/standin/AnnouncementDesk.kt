// Stand-in for the product server's announcement endpoint (see README): GET …/extension/mobile/announcement
// with x-hwid answers {"announcement":{id,title,message}}, the one last published for that device, or
// {}. publish() is how the person running the server (the start's console, tests) publishes one.
package vip.fastvpn.xray.standin

import com.sun.net.httpserver.HttpServer
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

object AnnouncementDesk {
    private val published = ConcurrentHashMap<String, JSONObject>()

    /** From now on the device with this hwid is answered this announcement. */
    fun publish(hwid: String, id: String, title: String, message: String) {
        published[hwid] = JSONObject().put("id", id).put("title", title).put("message", message)
    }

    fun install(server: HttpServer) {
        server.createContext("/extension/mobile/announcement") { exchange ->
            val hwid = exchange.requestHeaders.getFirst("x-hwid").orEmpty()
            val (code, body) = when {
                exchange.requestMethod != "GET" -> 405 to JSONObject().put("error", "method")
                hwid.isBlank() -> 400 to JSONObject().put("error", "x-hwid")
                else -> 200 to (published[hwid]?.let { JSONObject().put("announcement", it) } ?: JSONObject())
            }
            val bytes = body.toString().toByteArray()
            exchange.responseHeaders.set("Content-Type", "application/json")
            exchange.sendResponseHeaders(code, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
    }
}
