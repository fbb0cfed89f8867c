package vip.fastvpn.xray.standin

import com.sun.net.httpserver.HttpServer

object SupportDesk {
    fun install(server: HttpServer) {}
}
