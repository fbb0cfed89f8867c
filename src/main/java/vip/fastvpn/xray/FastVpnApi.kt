package vip.fastvpn.xray

import android.content.Context
import org.json.JSONObject

object FastVpnApi {
    /** The product API's base URL; the system property fastvpn.apiBaseUrl points it elsewhere (the stand-in server). */
    val baseUrl: String
        get() = System.getProperty("fastvpn.apiBaseUrl") ?: "https://api.service.example/extension/mobile/"

    fun deviceKey(hwid: String): String = TODO()
    fun send(path: String, hwid: String, body: JSONObject): Int = TODO()
    fun reportReceipt(context: Context, hwid: String, id: String, status: String) { TODO() }
    fun refreshPushRegistration(context: Context) { TODO() }
}
