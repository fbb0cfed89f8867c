package vip.fastvpn.xray

import android.content.Context

object XrayConfigStore {
    fun clearAll(context: Context) { TODO() }
}
