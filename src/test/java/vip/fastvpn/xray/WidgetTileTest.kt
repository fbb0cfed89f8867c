package vip.fastvpn.xray

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.service.quicksettings.Tile
import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import vip.fastvpn.xray.standin.AndroidHost
import vip.fastvpn.xray.standin.QuickSettingsPanelShadow
import vip.fastvpn.xray.standin.TileRequestShadow

@RunWith(RobolectricTestRunner::class)
class WidgetTileTest {
    private val host = AndroidHost().apply { startActivity() }
    private val app = host.app

    private fun setState(state: String, server: String?) {
        VpnStateStore.saveState(app, state, null, 0L, server, server, server)
        app.sendBroadcast(Intent("vip.fastvpn.xray.STATUS_CHANGED").setPackage(app.packageName))
        host.pump()
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun openedApp() = shadowOf(app).nextStartedActivity?.component?.className

    @Test
    fun everyVariantShowsStateAndTapOpensAppWhenItCannotConnect() {
        val variants = listOf(
            FastVpnLargeWidget::class.java, FastVpnNarrowWidget::class.java, FastVpnPortraitWidget::class.java,
            FastVpnSmallWidget::class.java, FastVpnStripWidget::class.java, FastVpnTallWidget::class.java,
        )
        val update = Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(app.packageName)
        assertEquals(variants.map { it.name }.toSet(), app.packageManager.queryBroadcastReceivers(update, 0).map { it.activityInfo.name }.toSet())
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        val views = variants.map { widgets.getViewFor(widgets.createWidget(it, R.layout.widget_vpn)) }
        setState("connected", "Нидерланды")
        views.forEach {
            assertEquals(listOf("Подключено", "Нидерланды", "Отключить"), listOf(it.text(R.id.widget_status), it.text(R.id.widget_server), it.text(R.id.widget_button)))
        }
        // No VPN permission and no stored config: the tap opens the app.
        setState("disconnected", null)
        views[0].findViewById<View>(R.id.widget_button).performClick()
        host.pump()
        assertEquals(MainActivity::class.java.name, openedApp())
    }

    @Test
    fun eachStateHasItsOwnWordsAndColour() {
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        val view = widgets.getViewFor(widgets.createWidget(FastVpnSmallWidget::class.java, R.layout.widget_vpn))
        val shown = listOf("connected", "connecting", "disconnecting", "error", "disconnected").map { state ->
            setState(state, null)
            listOf(view.text(R.id.widget_status), view.text(R.id.widget_button), (view.background as ColorDrawable).color)
        }
        assertEquals(5, shown.map { it[0] }.distinct().size)
        assertEquals(listOf("Отключить", "Отключить", "Подключить", "Подключить", "Подключить"), shown.map { it[1] })
        assertEquals(4, shown.map { it[2] }.distinct().size)
        assertEquals("Сервер не выбран", view.text(R.id.widget_server))
    }

    @Test
    @Config(shadows = [QuickSettingsPanelShadow::class, TileRequestShadow::class])
    fun tileFollowsStateAndClickOpensAppWhenItCannotConnect() {
        // The panel adds the registered tile once, then answers that it is there.
        assertEquals(listOf(2, 1), List(2) { host.call("FastVpnXray", "requestQuickSettingsTile", emptyList()).value })
        setState("connected", "Нидерланды")
        val tile = Robolectric.buildService(FastVpnTileService::class.java).create().get()
        tile.onStartListening()
        assertEquals(Tile.STATE_ACTIVE to "Нидерланды", tile.qsTile.state to tile.qsTile.label)
        setState("disconnected", null)
        assertEquals(Tile.STATE_INACTIVE to "FastVPN", tile.qsTile.state to tile.qsTile.label)
        tile.onClick()
        host.pump()
        assertEquals(MainActivity::class.java.name, openedApp())
        tile.onStopListening()
    }
}
