package vip.fastvpn.xray.standin

import com.sun.net.httpserver.HttpServer

object AnnouncementDesk {
    fun install(server: HttpServer) {}
}
