// Stand-in for the tunnel device that android.net.VpnService.Builder sets up (see README). Robolectric
// leaves the Builder unshadowed: establish() answers null there, and its String overloads fail on
// this JVM. This shadow records what the app asks of the device (session, MTU, addresses, routes,
// DNS servers, allowed and disallowed apps, bypass) and, once the app holds VPN permission
// (VpnService.prepare answers null), establish() opens a file standing for the device and answers
// its descriptor. Each tunnel that goes up is kept in `tunnels` and handed to `onEstablish`.
package vip.fastvpn.xray.standin

import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.io.File
import java.net.InetAddress
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

@Implements(VpnService.Builder::class)
class TunnelDeviceShadow {
    @RealObject private lateinit var builder: VpnService.Builder
    private val tunnel = Tunnel()

    class Tunnel {
        var session = ""
        var mtu = 0
        val addresses = ArrayList<String>()
        val routes = ArrayList<String>()
        val dnsServers = ArrayList<String>()
        val allowedApps = ArrayList<String>()
        val disallowedApps = ArrayList<String>()
        var bypass = false
        var fd = -1
        @Volatile var up = false

        override fun toString() = "tunnel fd=$fd session=$session mtu=$mtu addresses=$addresses routes=$routes dns=$dnsServers " +
            "allowed=$allowedApps disallowed=$disallowedApps bypass=$bypass${if (up) "" else " (closed)"}"
    }

    /** The device's descriptor: the file's real descriptor number; closing it takes the tunnel down. */
    private class Descriptor(opened: ParcelFileDescriptor, private val tunnel: Tunnel) : ParcelFileDescriptor(opened) {
        override fun getFd() = tunnel.fd

        override fun close() {
            tunnel.up = false
            super.close()
        }
    }

    @Implementation
    fun setSession(session: String): VpnService.Builder {
        tunnel.session = session
        return builder
    }

    @Implementation
    fun setMtu(mtu: Int): VpnService.Builder {
        require(mtu > 0) { "Bad mtu" }
        tunnel.mtu = mtu
        return builder
    }

    @Implementation
    fun addAddress(address: String, prefixLength: Int) = add(tunnel.addresses, address, prefixLength)

    @Implementation
    fun addRoute(address: String, prefixLength: Int) = add(tunnel.routes, address, prefixLength)

    @Implementation
    fun addDnsServer(address: String): VpnService.Builder {
        tunnel.dnsServers.add(numeric(address).hostAddress!!)
        return builder
    }

    @Implementation
    fun addAllowedApplication(packageName: String): VpnService.Builder {
        if (tunnel.disallowedApps.isNotEmpty()) throw UnsupportedOperationException("addDisallowedApplication already called")
        tunnel.allowedApps.add(packageName)
        return builder
    }

    @Implementation
    fun addDisallowedApplication(packageName: String): VpnService.Builder {
        if (tunnel.allowedApps.isNotEmpty()) throw UnsupportedOperationException("addAllowedApplication already called")
        tunnel.disallowedApps.add(packageName)
        return builder
    }

    @Implementation
    fun allowBypass(): VpnService.Builder {
        tunnel.bypass = true
        return builder
    }

    @Implementation
    fun establish(): ParcelFileDescriptor? {
        val app = RuntimeEnvironment.getApplication()
        if (VpnService.prepare(app) != null) return null
        val file = File(app.cacheDir, "tun${tunnels.size}").apply { createNewFile() }
        val opened = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE)
        tunnel.fd = File("/proc/self/fd").listFiles()?.firstOrNull { link ->
            runCatching { link.canonicalPath == file.canonicalPath }.getOrDefault(false)
        }?.name?.toInt() ?: -1
        tunnel.up = true
        tunnels.add(tunnel)
        onEstablish(tunnel)
        return Descriptor(opened, tunnel)
    }

    private fun add(list: MutableList<String>, address: String, prefixLength: Int): VpnService.Builder {
        val parsed = numeric(address)
        require(prefixLength in 0..parsed.address.size * 8) { "Bad prefix length $prefixLength" }
        list.add("${parsed.hostAddress}/$prefixLength")
        return builder
    }

    /** A numeric address, as the real Builder takes; never a name lookup. */
    private fun numeric(address: String): InetAddress {
        val isIpv4 = address.split('.').let { parts -> parts.size == 4 && parts.all { it.toIntOrNull() in 0..255 && it.length <= 3 } }
        require(isIpv4 || address.contains(':')) { "Bad address $address" }
        return InetAddress.getByName(address)
    }

    companion object {
        val tunnels = CopyOnWriteArrayList<Tunnel>()
        var onEstablish: (Tunnel) -> Unit = {}

        /** The tunnel that is up now, if any. */
        fun current(): Tunnel? = tunnels.lastOrNull { it.up }
    }
}
