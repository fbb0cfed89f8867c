// Stand-in for the product server's push endpoints (see README): POST …/extension/mobile/push/register
// keeps a device's messaging token and notification flag under its x-hwid, POST …/push/receipt keeps
// the device's receipts (id, status); 400 for a body that lacks its fields. announcementPush() makes the
// data message FCM would deliver for an announcement to one device, with the device key the app checks.
package vip.fastvpn.xray.standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject

object PushDesk {
    data class Registration(val token: String, val notificationsEnabled: Boolean)
    data class Receipt(val hwid: String, val id: String, val status: String)

    /** Registrations by hwid, the latest of each device. */
    val registrations = ConcurrentHashMap<String, Registration>()
    /** Receipts in the order they came. */
    val receipts = CopyOnWriteArrayList<Receipt>()

    fun announcementPush(hwid: String, id: String, title: String, message: String): Map<String, String> = mapOf(
        "type" to "announcement",
        "id" to id,
        "title" to title,
        "message" to message,
        "deviceKey" to MessageDigest.getInstance("SHA-256").digest(hwid.toByteArray()).joinToString("") { "%02x".format(it) },
    )

    fun install(server: HttpServer) {
        server.createContext("/extension/mobile/push/register") { exchange ->
            accept(exchange) { hwid, body ->
                val token = body.optString("token")
                if (token.isBlank() || !body.has("notificationsEnabled")) return@accept false
                registrations[hwid] = Registration(token, body.getBoolean("notificationsEnabled"))
                true
            }
        }
        server.createContext("/extension/mobile/push/receipt") { exchange ->
            accept(exchange) { hwid, body ->
                val id = body.optString("id")
                val status = body.optString("status")
                if (id.isBlank() || status.isBlank()) return@accept false
                receipts.add(Receipt(hwid, id, status))
                true
            }
        }
    }

    /** Answers 204 when [keep] took the JSON body of a POST with x-hwid, else 405 or 400. */
    private fun accept(exchange: HttpExchange, keep: (String, JSONObject) -> Boolean) {
        val hwid = exchange.requestHeaders.getFirst("x-hwid").orEmpty()
        val code = when {
            exchange.requestMethod != "POST" -> 405
            hwid.isBlank() -> 400
            else -> runCatching { keep(hwid, JSONObject(exchange.requestBody.bufferedReader().readText())) }
                .getOrDefault(false).let { if (it) 204 else 400 }
        }
        exchange.sendResponseHeaders(code, -1)
        exchange.close()
    }
}
