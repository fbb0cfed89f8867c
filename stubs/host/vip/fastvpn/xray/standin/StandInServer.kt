// Stand-in for the product's servers (see README): one small HTTP server on 127.0.0.1 that serves
// the announcement, push and support endpoints with real state. start() points the app's base URL
// setting (the system property fastvpn.apiBaseUrl) at it.
package vip.fastvpn.xray.standin

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.Executors

object StandInServer {
    private var server: HttpServer? = null

    /** Starts the server once and returns the API base URL, `http://127.0.0.1:<port>/extension/mobile/`. */
    @Synchronized
    fun start(): String {
        val running = server ?: HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).also {
            it.executor = Executors.newCachedThreadPool()
            AnnouncementDesk.install(it)
            PushDesk.install(it)
            SupportDesk.install(it)
            it.start()
            server = it
        }
        val baseUrl = "http://127.0.0.1:${running.address.port}/extension/mobile/"
        System.setProperty("fastvpn.apiBaseUrl", baseUrl)
        return baseUrl
    }
}
