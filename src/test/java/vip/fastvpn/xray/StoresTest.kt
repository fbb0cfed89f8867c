/*
 * Checks the file-backed stores: VpnStateStore's revision count and its dropping of blank or null
 * fields, DiagnosticsLog's trimming and concurrent appends, XraySessionManager's limit of eight
 * sessions and its listing, and the order LogFileTimeComparator gives. All of them work inside the
 * Robolectric application's files and cache directories.
 */
package vip.fastvpn.xray

import java.io.File
import kotlin.concurrent.thread
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StoresTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun stateStoreCountsRevisionsAndDropsBlankFields() {
        // The serverName argument is blank, so no serverName key is stored.
        VpnStateStore.saveState(context, "connected", "boom", 5L, "srv", " ", "cfg")
        VpnStateStore.updateTraffic(context, 1L, 2L, 3L, 4L)
        VpnStateStore.setDesiredConnected(context, true)
        val state = VpnStateStore.loadState(context)
        assertEquals(2L, state.getLong("revision"))
        assertEquals("srv", state.getString("serverId"))
        assertFalse(state.has("serverName"))
        // The third argument of updateTraffic is what loadState reports as downloadRate.
        assertEquals(3L, state.getLong("downloadRate"))
        VpnStateStore.clearError(context)
        VpnStateStore.saveState(context, "disconnected", null, 0L, null, null, null)
        val cleared = VpnStateStore.loadState(context)
        assertFalse(cleared.has("error") || cleared.has("serverId") || cleared.has("activeConfigId"))
        // Blank entries and repeats collapse, leaving a single "a".
        assertEquals(setOf("a"), VpnStateStore.toStringSet(JSONArray(listOf("a", " ", "a"))))
    }

    @Test
    fun diagnosticsLogKeepsItsTailPastHalfAMebibyte() {
        val file = File(context.filesDir, "fastvpn-diagnostics.log")
        file.writeText("x".repeat(600 * 1024))
        // On the next write a 600 KiB file is cut to its tail, below 321 KiB. The line break in
        // the message becomes a space, and the blank last argument adds nothing after it.
        DiagnosticsLog.writeLogEntry(context, "TEST", "line\nbreak", "  ")
        val text = file.readText()
        assertTrue(file.length() < 321 * 1024)
        assertTrue(text.endsWith("| TEST | line break\n"))

        // Threads of one process writing at once each keep their entry.
        DiagnosticsLog.clearLog(context)
        (1..8).map { thread { repeat(40) { DiagnosticsLog.logEvent(context, "TEST", "entry", null) } } }.forEach { it.join() }
        // 8 threads × 40 entries each = 320 lines, none lost or merged.
        assertEquals(320, file.readLines().size)
    }

    @Test
    fun sessionsKeepTheNewestEightAndListNewestFirst() {
        val sessions = XraySessionManager.INSTANCE
        val started = (1..9).map { index ->
            Thread.sleep(2)
            // The address is a bracketed IPv6 literal, and the listed host comes back without
            // brackets.
            sessions.startSession(context, "cfg$index", "srv", "Server", """{"outbounds":[{"settings":{"vnext":[{"address":"[2001:db8::1]"}]}}]}""")
        }
        started.last().errorFile.writeText("core line")
        val listed = JSONArray(sessions.getSessionsJson(context, "cfg9"))
        // Nine sessions started and eight kept: the oldest is dropped along with its error file,
        // and the newest, cfg9, lists first and active.
        assertEquals(8, listed.length())
        assertEquals("cfg9", listed.getJSONObject(0).getString("configId"))
        assertTrue(listed.getJSONObject(0).getBoolean("active"))
        assertEquals("XRAY\ncore line", listed.getJSONObject(0).getString("content"))
        assertEquals("2001:db8::1", listed.getJSONObject(0).getJSONArray("hosts").getString(0))
        assertFalse(started.first().errorFile.exists())
        sessions.removeSession(context, "cfg9")
        val kept = JSONArray(sessions.getSessionsJson(context, null))
        assertEquals(1, kept.length())
        // cfg9's error file is left empty rather than deleted, and passing null then removes every
        // session.
        assertEquals(0L, started.last().errorFile.length())
        sessions.removeSession(context, null)
        assertEquals("[]", sessions.getSessionsJson(context, null))
    }

    @Test
    fun logFilesSortNewestFirstByStampThenModificationTime() {
        val dir = File(context.cacheDir, "sorting").apply { mkdirs() }
        // Only this file exists on disk, so the other two are ordered by the stamps in their names
        // alone. Its modification time of 150000 falls between 200000 and 100000, which gives it
        // the middle place.
        val undated = File(dir, "notes.json").apply { writeText(""); setLastModified(150_000L) }
        val files = listOf(File(dir, "100000-a.json"), undated, File(dir, "200000-b.json"))
        assertEquals(listOf("200000-b.json", "notes.json", "100000-a.json"), files.sortedWith(LogFileTimeComparator()).map { it.name })
    }
}
