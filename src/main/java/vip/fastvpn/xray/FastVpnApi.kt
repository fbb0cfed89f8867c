package vip.fastvpn.xray

import android.content.Context
import org.json.JSONObject

object FastVpnApi {
    fun deviceKey(hwid: String): String = TODO()
    fun send(path: String, hwid: String, body: JSONObject): Int = TODO()
    fun reportReceipt(context: Context, hwid: String, id: String, status: String) { TODO() }
    fun refreshPushRegistration(context: Context) { TODO() }
}
