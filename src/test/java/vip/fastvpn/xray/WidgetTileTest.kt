/*
 * Robolectric tests that check the six home-screen widget variants and the quick-settings tile
 * against the VPN state the app keeps. State reaches them in two ways: native calls made through
 * AndroidHost, as the JavaScript screens make them, or a direct write to VpnStateStore followed by
 * the status broadcast. In both cases the host's pump delivers the work before the views are read.
 * Widget taps drive connect and disconnect through the app's own code, and the tests wait until
 * the shown status settles.
 */
package vip.fastvpn.xray

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.service.quicksettings.Tile
import android.view.View
import android.widget.TextView
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.ReadableMap
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService
import vip.fastvpn.xray.standin.AndroidHost
import vip.fastvpn.xray.standin.TileRequestShadow
import vip.fastvpn.xray.vpn.FastVpnService

@RunWith(RobolectricTestRunner::class)
class WidgetTileTest {
    companion object {
        /**
         * A minimal JSON config with a single vless outbound, passed to connect with the format
         * "json".
         */
        const val CONFIG = """{"outbounds":[{"protocol":"vless","settings":{"vnext":[{"address":"203.0.113.7","port":443,"users":[{"id":"u"}]}]}}]}"""
    }

    /**
     * JUnit builds a new instance for each test, so each test starts MainActivity and its React
     * host once before any native module is called.
     */
    private val host = AndroidHost().apply { startActivity() }
    private val app = host.app

    private fun setState(state: String, server: String?) {
        // The store is written before the broadcast so that receivers reread the new state; pump
        // then runs the broadcast and any posted main-thread work before the caller reads the
        // views.
        VpnStateStore.saveState(app, state, null, 0L, server, server, server)
        app.sendBroadcast(Intent(FastVpnService.ACTION_STATUS_CHANGED).setPackage(app.packageName))
        host.pump()
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun openedApp() = shadowOf(app).nextStartedActivity?.component?.className

    /**
     * Connecting and disconnecting finish asynchronously, so this pumps at least once and keeps
     * polling for up to 10 s; on a timeout the assert reports the last text it saw.
     */
    private fun View.awaitStatus(shows: String) {
        val deadline = System.currentTimeMillis() + 10_000
        do host.pump() while (text(R.id.widget_status) != shows && System.currentTimeMillis() < deadline)
        assertEquals(shows, text(R.id.widget_status))
    }

    private fun tap(view: View, shows: String) {
        view.findViewById<View>(R.id.widget_button).performClick()
        view.awaitStatus(shows)
    }

    @Test
    fun everyVariantShowsStateAndItsTapToggles() {
        val variants = listOf(
            FastVpnLargeWidget::class.java, FastVpnNarrowWidget::class.java, FastVpnPortraitWidget::class.java,
            FastVpnSmallWidget::class.java, FastVpnStripWidget::class.java, FastVpnTallWidget::class.java,
        )
        val update = Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(app.packageName)
        // The set comparison fails if any provider registered for widget updates is missing or
        // extra.
        assertEquals(variants.map { it.name }.toSet(), app.packageManager.queryBroadcastReceivers(update, 0).map { it.activityInfo.name }.toSet())
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        val views = variants.map { widgets.getViewFor(widgets.createWidget(it, R.layout.widget_vpn)) }
        // A null prepare result makes VpnService.prepare report that permission was already given,
        // so connect opens no consent dialog.
        ShadowVpnService.setPrepareResult(null)
        // Without a listener registered, the status events checked below would not be recorded in
        // host.events.
        host.call("FastVpnXray", "addListener", listOf("FastVpnStatusChanged"))
        host.call("FastVpnXray", "connect", listOf(CONFIG, "json", JavaOnlyMap(), "nl", "Нидерланды"))
        views[0].awaitStatus("Подключено")
        // A single connect must update every variant, not only the one that was awaited.
        views.forEach {
            assertEquals(listOf("Подключено", "Нидерланды", "Отключить"), listOf(it.text(R.id.widget_status), it.text(R.id.widget_server), it.text(R.id.widget_button)))
        }
        tap(views[0], "Отключено")
        // The other widgets follow the tap, and the module emits "disconnected" as its last event.
        assertEquals(listOf("Отключено", "disconnected"), listOf(views[5].text(R.id.widget_status), (host.events.last().second as ReadableMap).getString("state")))
        tap(views[1], "Подключено")
        tap(views[3], "Отключено")
        // No stored config: the tap opens the app.
        host.call("FastVpnXray", "clearConfig", emptyList())
        // With no config stored, the tap leaves the status disconnected and starts MainActivity
        // instead of connecting.
        tap(views[4], "Отключено")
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
        // There is a distinct status word for each state, but only four colours, so two of the
        // states share a colour.
        assertEquals(5, shown.map { it[0] }.distinct().size)
        assertEquals(listOf("Отключить", "Отключить", "Подключить", "Подключить", "Подключить"), shown.map { it[1] })
        assertEquals(4, shown.map { it[2] }.distinct().size)
        // The server line shows the placeholder because every state was saved with a null server.
        assertEquals("Сервер не выбран", view.text(R.id.widget_server))
    }

    @Test
    fun tileFollowsStateAndClickOpensAppWhenItCannotConnect() {
        // The panel adds the registered tile once, then answers that it is there.
        assertEquals(listOf(2, 1), List(2) { host.call("FastVpnXray", "requestQuickSettingsTile", emptyList()).value })
        setState("connected", "Нидерланды")
        // The tile service is built directly, as the panel binds it, rather than started through
        // the host.
        val tile = Robolectric.buildService(FastVpnTileService::class.java).create().get()
        tile.onStartListening()
        assertEquals(Tile.STATE_ACTIVE to "Нидерланды", tile.qsTile.state to tile.qsTile.label)
        // Once listening, the tile follows later state changes without another onStartListening
        // call, and it falls back to the app name when no server is set.
        setState("disconnected", null)
        assertEquals(Tile.STATE_INACTIVE to "FastVPN", tile.qsTile.state to tile.qsTile.label)
        tile.onClick()
        host.pump()
        assertEquals(MainActivity::class.java.name, openedApp())
        tile.onStopListening()
    }
}
