/*
 * HTTP calls to the support server, whose base URL is the API's base URL (FastVpnApi.baseUrl) plus
 * "support". request(context, path) hands the poll worker an unconnected connection; the other calls
 * serve the FastVpnSupport module: each runs on its own daemon thread, sends the session token as a
 * Bearer header and settles the promise, rejecting with a SUPPORT_* code when the server can't be
 * reached or the data can't be read.
 */
package vip.fastvpn.xray

import android.content.Context
import android.net.Uri
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID

object SupportRequests {
    private const val TIMEOUT_MS = 15_000

    fun request(context: Context, path: String): HttpURLConnection =
        URL(FastVpnApi.baseUrl + "support" + path).openConnection() as HttpURLConnection

    /** Sends body (JSON, if any) with method to path and resolves with { status, body }. */
    fun request(context: Context, path: String, method: String, body: String?, token: String, promise: Promise) {
        background("fastvpn-support-request", promise, "SUPPORT_NETWORK", "Нет связи с поддержкой") {
            val connection = open(context, path, method, token)
            try {
                if (body != null) {
                    connection.doOutput = true
                    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
                }
                promise.resolve(answer(connection))
            } finally {
                connection.disconnect()
            }
        }
    }

    /** Posts the picked content URI to /attachments as the multipart field "file"; resolves with { status, body }. */
    fun upload(context: Context, uri: String, name: String, type: String, token: String, promise: Promise) {
        background("fastvpn-support-upload", promise, "SUPPORT_UPLOAD", "Не удалось отправить файл") {
            val boundary = "fastvpn-" + UUID.randomUUID()
            val connection = open(context, "/attachments", "POST", token)
            try {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
                val input = context.contentResolver.openInputStream(Uri.parse(uri)) ?: error("Файл недоступен")
                input.use { source ->
                    connection.outputStream.use { out ->
                        out.write(("--$boundary\r\nContent-Disposition: form-data; name=\"file\"; filename=\"$name\"\r\n" +
                            "Content-Type: $type\r\n\r\n").toByteArray(Charsets.UTF_8))
                        source.copyTo(out)
                        out.write("\r\n--$boundary--\r\n".toByteArray(Charsets.UTF_8))
                    }
                }
                promise.resolve(answer(connection))
            } finally {
                connection.disconnect()
            }
        }
    }

    /** Saves the attachment at path under cacheDir/support and resolves with its file URI. */
    fun download(context: Context, path: String, token: String, promise: Promise) {
        background("fastvpn-support-download", promise, "SUPPORT_DOWNLOAD", "Не удалось загрузить файл") {
            val connection = open(context, path, "GET", token)
            try {
                val status = connection.responseCode
                if (status != HttpURLConnection.HTTP_OK) {
                    return@background promise.reject("SUPPORT_DOWNLOAD", "Не удалось загрузить файл (HTTP $status)")
                }
                val folder = File(context.cacheDir, "support").apply { mkdirs() }
                val file = File(folder, path.substringBefore('?').substringAfterLast('/').ifBlank { "attachment" })
                // A partly written file is removed, so a failed download leaves nothing behind.
                try {
                    connection.inputStream.use { source -> file.outputStream().use { source.copyTo(it) } }
                } catch (error: Exception) {
                    file.delete()
                    throw error
                }
                promise.resolve(Uri.fromFile(file).toString())
            } finally {
                connection.disconnect()
            }
        }
    }

    private fun open(context: Context, path: String, method: String, token: String) = request(context, path).apply {
        connectTimeout = TIMEOUT_MS
        readTimeout = TIMEOUT_MS
        requestMethod = method
        setRequestProperty("Accept", "application/json")
        setRequestProperty("Authorization", "Bearer $token")
    }

    // Error statuses are answered too: their body comes from the error stream.
    private fun answer(connection: HttpURLConnection) = Arguments.createMap().apply {
        val status = connection.responseCode
        val stream = if (status < 400) connection.inputStream else connection.errorStream
        putInt("status", status)
        putString("body", stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty())
    }

    private fun background(name: String, promise: Promise, code: String, message: String, block: () -> Unit) {
        Thread {
            try {
                block()
            } catch (error: Exception) {
                promise.reject(code, message, error)
            }
        }.apply {
            this.name = name
            isDaemon = true
        }.start()
    }
}
