package vip.fastvpn.xray.vpn

import android.content.Context
import android.net.VpnService

class FastVpnService : VpnService() {
    companion object {
        /** Connects the stored active config, or disconnects; false when it cannot connect (no VPN permission or no stored config). */
        fun toggle(context: Context): Boolean = TODO()
    }
}
