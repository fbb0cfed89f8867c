// Stand-in for the support part of the product's server (see README): support sessions (a token and
// its scope), tickets with their messages, status, unread count and reply preview, support push
// registrations and attachments, all held in memory, under /extension/mobile/support. A token the
// desk didn't issue gets 401. The console functions play the support staff: openSession issues a
// session for FastVpnSupport.configure, reply and close change a ticket and answer the data of the
// support push the server sends for it (to the scope's registered token, pushTokens).
package vip.fastvpn.xray.standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

/**
 * Every request under the support prefix goes through answer to the synchronized route, where the
 * Bearer token must map to a scope that only openSession adds, and any exception becomes a 400
 * JSON error. The path after the prefix is split into parts, so /support/tickets/t3/messages gives
 * [tickets, t3, messages]. Tickets and attachments of another scope are left out of the list or
 * answer 404. Ticket and message ids share one counter, and tick returns a time strictly above the
 * last one, so two events in one millisecond still get distinct eventIds such as t3:1001 then
 * t3:1002. Reading a ticket's messages zeroes unread, while reply raises it. upload decodes the
 * body as ISO-8859-1 so string offsets match byte offsets for copyOfRange.
 */
object SupportDesk {
    private const val PREFIX = "/extension/mobile/support"

    data class Session(val token: String, val scope: String)

    private class Ticket(val id: String, val scope: String, val subject: String) {
        var status = "open"
        var unread = 0
        var updatedAt = 0L
        val messages = ArrayList<JSONObject>()

        fun toJson() = JSONObject().put("id", id).put("subject", subject).put("status", status).put("unread", unread)
            .put("updatedAt", updatedAt)
            .put("replyPreview", messages.lastOrNull { it.getString("author") == "support" }?.getString("text").orEmpty())
    }

    private class Attachment(val scope: String, val name: String, val type: String, val bytes: ByteArray)

    private class Reply(val status: Int, val bytes: ByteArray = ByteArray(0), val type: String = "application/json")

    private val sessions = HashMap<String, String>()
    private val tickets = LinkedHashMap<String, Ticket>()
    private val attachments = HashMap<String, Attachment>()
    private var clock = 0L
    private var counter = 0

    /** The push token registered for each scope, as the app's registration sent it. */
    val pushTokens = ConcurrentHashMap<String, String>()

    fun install(server: HttpServer) {
        server.createContext(PREFIX) { exchange -> exchange.use { answer(it) } }
    }

    @Synchronized
    fun openSession(): Session {
        val token = (UUID.randomUUID().toString() + UUID.randomUUID()).replace("-", "")
        return Session(token, UUID.randomUUID().toString()).also { sessions[it.token] = it.scope }
    }

    /** A support answer in the ticket: unread grows, the ticket reopens if closed. */
    @Synchronized
    fun reply(ticketId: String, text: String): Map<String, String> {
        val ticket = tickets[ticketId] ?: error("no ticket $ticketId")
        ticket.messages.add(message("support", text, null))
        ticket.unread++
        ticket.status = "open"
        return event(ticket, "reply", text)
    }

    @Synchronized
    fun close(ticketId: String): Map<String, String> {
        val ticket = tickets[ticketId] ?: error("no ticket $ticketId")
        ticket.status = "closed"
        return event(ticket, "closed", "")
    }

    private fun event(ticket: Ticket, kind: String, body: String): Map<String, String> {
        ticket.updatedAt = tick()
        return mapOf(
            "type" to "support", "scopeId" to ticket.scope, "ticketId" to ticket.id,
            "eventId" to "${ticket.id}:${ticket.updatedAt}", "kind" to kind, "body" to body,
        )
    }

    private fun tick(): Long = maxOf(System.currentTimeMillis(), clock + 1).also { clock = it }

    private fun message(author: String, text: String, attachment: String?) = JSONObject()
        .put("id", "m${++counter}").put("author", author).put("text", text).put("attachment", attachment ?: JSONObject.NULL)
        .put("createdAt", tick())

    private fun answer(exchange: HttpExchange) {
        val reply = try {
            route(exchange)
        } catch (error: Exception) {
            json(400, JSONObject().put("error", error.message ?: "bad request"))
        }
        exchange.responseHeaders.set("Content-Type", reply.type)
        exchange.sendResponseHeaders(reply.status, if (reply.bytes.isEmpty()) -1 else reply.bytes.size.toLong())
        if (reply.bytes.isNotEmpty()) exchange.responseBody.write(reply.bytes)
    }

    @Synchronized
    private fun route(exchange: HttpExchange): Reply {
        val token = exchange.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer ")
        val scope = sessions[token] ?: return json(401, JSONObject().put("error", "unknown session"))
        val path = exchange.requestURI.path.removePrefix(PREFIX).trimEnd('/').split('/').drop(1)
        val method = exchange.requestMethod
        val body = exchange.requestBody.readBytes()
        val ticket = path.getOrNull(1)?.let { id -> tickets[id]?.takeIf { it.scope == scope } }
        return when {
            method == "GET" && path == listOf("tickets") -> json(200, JSONObject().put("items",
                JSONArray(tickets.values.filter { it.scope == scope }.sortedByDescending { it.updatedAt }.map { it.toJson() })))
            method == "POST" && path == listOf("tickets") -> {
                val request = JSONObject(String(body, Charsets.UTF_8))
                val text = request.optString("message").trim()
                if (text.isEmpty()) return json(400, JSONObject().put("error", "message required"))
                val created = Ticket("t${++counter}", scope, request.optString("subject").ifBlank { text.take(60) })
                created.messages.add(message("user", text, request.optString("attachment").ifBlank { null }))
                created.updatedAt = tick()
                tickets[created.id] = created
                json(201, created.toJson())
            }
            path.size == 3 && path[0] == "tickets" && path[2] == "messages" -> when {
                ticket == null -> json(404, JSONObject().put("error", "no ticket"))
                method == "GET" -> {
                    ticket.unread = 0
                    json(200, JSONObject().put("items", JSONArray(ticket.messages)))
                }
                method == "POST" -> {
                    if (ticket.status == "closed") return json(409, JSONObject().put("error", "ticket closed"))
                    val request = JSONObject(String(body, Charsets.UTF_8))
                    val created = message("user", request.optString("text"), request.optString("attachment").ifBlank { null })
                    ticket.messages.add(created)
                    ticket.updatedAt = tick()
                    json(201, created)
                }
                else -> json(405, JSONObject().put("error", "method"))
            }
            method == "POST" && path == listOf("push", "register") -> {
                val request = JSONObject(String(body, Charsets.UTF_8))
                if (request.optString("scopeId") != scope) return json(403, JSONObject().put("error", "scope"))
                pushTokens[scope] = request.getString("token")
                Reply(204)
            }
            method == "POST" && path == listOf("attachments") -> upload(scope, exchange.requestHeaders.getFirst("Content-Type").orEmpty(), body)
            method == "GET" && path.size == 2 && path[0] == "attachments" -> {
                val file = attachments[path[1]]?.takeIf { it.scope == scope } ?: return json(404, JSONObject().put("error", "no file"))
                Reply(200, file.bytes, file.type)
            }
            else -> json(404, JSONObject().put("error", "not found"))
        }
    }

    /** Takes the first part of a multipart/form-data body, the field "file". */
    private fun upload(scope: String, contentType: String, body: ByteArray): Reply {
        val boundary = "--" + contentType.substringAfter("boundary=", "").trim('"')
        val raw = String(body, Charsets.ISO_8859_1)
        val start = raw.indexOf("$boundary\r\n")
        val headersEnd = raw.indexOf("\r\n\r\n", start)
        val end = raw.indexOf("\r\n$boundary", headersEnd)
        if (boundary == "--" || start < 0 || headersEnd < 0 || end < 0) return json(400, JSONObject().put("error", "multipart"))
        val headers = raw.substring(start, headersEnd)
        if (!headers.contains("name=\"file\"")) return json(400, JSONObject().put("error", "field file required"))
        val name = Regex("filename=\"([^\"]*)\"").find(headers)?.groupValues?.get(1).orEmpty()
        val type = Regex("(?i)content-type:\\s*(\\S+)").find(headers)?.groupValues?.get(1) ?: "application/octet-stream"
        val id = UUID.randomUUID().toString().replace("-", "")
        val file = Attachment(scope, name, type, body.copyOfRange(headersEnd + 4, end))
        attachments[id] = file
        return json(201, JSONObject().put("id", id).put("path", "/attachments/$id").put("name", name).put("type", type)
            .put("size", file.bytes.size))
    }

    private fun json(status: Int, body: Any) = Reply(status, body.toString().toByteArray(Charsets.UTF_8))
}
