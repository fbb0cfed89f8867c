package vip.fastvpn.xray.standin

import com.sun.net.httpserver.HttpServer

object PushDesk {
    fun install(server: HttpServer) {}
}
