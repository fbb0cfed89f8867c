package vip.fastvpn.xray

import android.content.Context
import com.facebook.react.bridge.Promise
import java.net.HttpURLConnection

object SupportRequests {
    fun request(context: Context, path: String): HttpURLConnection = TODO()
    fun request(context: Context, path: String, method: String, body: String?, token: String, promise: Promise) { TODO() }
    fun upload(context: Context, uri: String, name: String, type: String, token: String, promise: Promise) { TODO() }
    fun download(context: Context, path: String, token: String, promise: Promise) { TODO() }
}
