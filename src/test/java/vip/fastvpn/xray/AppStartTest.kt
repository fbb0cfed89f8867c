package vip.fastvpn.xray

import com.facebook.react.bridge.ReadableMap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import vip.fastvpn.xray.standin.AndroidHost

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun startsAndAnswersStatus() {
        val host = AndroidHost()
        host.startActivity()
        val status = host.call("FastVpnXray", "getStatus", emptyList())
        assertEquals("disconnected", (status.value as ReadableMap).getString("state"))
        val logs = host.call("FastVpnXray", "getDiagnosticLogs", emptyList())
        assertTrue(logs.value.toString().contains("process_start"))
    }
}
