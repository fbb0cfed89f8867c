package vip.fastvpn.xray.vpn

import android.net.VpnService

class FastVpnService : VpnService()
