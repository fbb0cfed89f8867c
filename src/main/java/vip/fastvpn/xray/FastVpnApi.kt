/*
 * The product API for pushes: its base URL (shared with MobileAnnouncementWorker), the device key
 * an announcement push carries, JSON POSTs under the device's hwid, and the push workers' requests.
 */
package vip.fastvpn.xray

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import org.json.JSONObject

object FastVpnApi {
    /** The product API's base URL; the system property fastvpn.apiBaseUrl points it elsewhere (the stand-in server). */
    val baseUrl: String
        get() = System.getProperty("fastvpn.apiBaseUrl") ?: "https://api.service.example/extension/mobile/"

    private val network = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()

    /** Lowercase hex SHA-256 of the hwid's UTF-8 bytes. */
    fun deviceKey(hwid: String): String =
        MessageDigest.getInstance("SHA-256").digest(hwid.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }

    /** POSTs body to baseUrl + path under the x-hwid header and answers the HTTP status (8 s connect, 8 s read). */
    fun send(path: String, hwid: String, body: JSONObject): Int {
        val connection = URL(baseUrl + path).openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = 8000
            connection.readTimeout = 8000
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("x-hwid", hwid)
            connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            return connection.responseCode
        } finally {
            connection.disconnect()
        }
    }

    fun reportReceipt(context: Context, hwid: String, id: String, status: String) {
        WorkManager.getInstance(context).enqueue(
            OneTimeWorkRequestBuilder<FastVpnPushReceiptWorker>()
                .setInputData(workDataOf("hwid" to hwid, "id" to id, "status" to status))
                .setConstraints(network)
                .build(),
        )
    }

    /** Registers the current token again; a newer request replaces one not yet run. */
    fun refreshPushRegistration(context: Context) {
        WorkManager.getInstance(context).enqueueUniqueWork(
            "push-registration",
            ExistingWorkPolicy.REPLACE,
            OneTimeWorkRequestBuilder<FastVpnPushRegistrationWorker>().setConstraints(network).build(),
        )
    }
}
