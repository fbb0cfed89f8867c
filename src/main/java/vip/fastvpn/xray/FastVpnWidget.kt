/*
 * Home-screen widget: shows the VPN state and server from VpnStateStore and one button that
 * toggles the VPN through FastVpnService.toggle, or opens the app when it cannot connect. The six
 * size variants take all of this from here; they refresh on vip.fastvpn.xray.STATUS_CHANGED.
 */
package vip.fastvpn.xray

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews
import vip.fastvpn.xray.vpn.FastVpnService

open class FastVpnWidget : AppWidgetProvider() {
    companion object {
        const val ACTION_TOGGLE = "vip.fastvpn.xray.WIDGET_TOGGLE"
        private const val STATUS_CHANGED = "vip.fastvpn.xray.STATUS_CHANGED"
    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        appWidgetManager.updateAppWidget(appWidgetIds, render(context))
    }

    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            // False means it cannot connect (no VPN permission or no stored config): the app opens.
            ACTION_TOGGLE -> if (!FastVpnService.toggle(context)) {
                context.startActivity(Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
            STATUS_CHANGED -> {
                val manager = AppWidgetManager.getInstance(context)
                onUpdate(context, manager, manager.getAppWidgetIds(ComponentName(context, javaClass)))
            }
            else -> super.onReceive(context, intent)
        }
    }

    private fun render(context: Context): RemoteViews {
        val json = VpnStateStore.loadState(context)
        val state = json.optString("state", "disconnected")
        val (status, color) = when (state) {
            "connected" -> R.string.widget_state_connected to R.color.widget_connected
            "connecting" -> R.string.widget_state_connecting to R.color.widget_busy
            "disconnecting" -> R.string.widget_state_disconnecting to R.color.widget_busy
            "error" -> R.string.widget_state_error to R.color.widget_error
            else -> R.string.widget_state_disconnected to R.color.widget_disconnected
        }
        // The button disconnects while a connection is up or coming up, otherwise it connects.
        val button = if (state == "connected" || state == "connecting") R.string.widget_disconnect else R.string.widget_connect
        val toggle = Intent(context, javaClass).setAction(ACTION_TOGGLE)
        return RemoteViews(context.packageName, R.layout.widget_vpn).apply {
            setInt(R.id.widget_root, "setBackgroundColor", context.getColor(color))
            setTextViewText(R.id.widget_status, context.getString(status))
            setTextViewText(R.id.widget_server, json.optString("serverName").ifBlank { context.getString(R.string.widget_no_server) })
            setTextViewText(R.id.widget_button, context.getString(button))
            // The whole widget taps as the button, so the one-row sizes that cut the button off still toggle.
            val tap = PendingIntent.getBroadcast(context, 0, toggle, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            setOnClickPendingIntent(R.id.widget_root, tap)
            setOnClickPendingIntent(R.id.widget_button, tap)
        }
    }
}
