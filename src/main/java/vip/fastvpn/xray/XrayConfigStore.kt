/*
 * Where the Xray configs live: each stored config under filesDir/xray-configs, named by an id taken
 * from its content, and the one the VPN service runs as active-xray-config.json in filesDir
 * (FastVpnModule.CONFIG_FILE).
 */
package vip.fastvpn.xray

import android.content.Context
import android.util.AtomicFile
import java.io.File
import java.security.MessageDigest

object XrayConfigStore {
    private fun directory(context: Context) = File(context.filesDir, "xray-configs")

    private fun activeFile(context: Context) = File(context.filesDir, FastVpnModule.CONFIG_FILE)

    /** The first 12 bytes of the config's SHA-256 as hex, so the same config keeps one id. */
    private fun idOf(configJson: String): String =
        MessageDigest.getInstance("SHA-256").digest(configJson.toByteArray(Charsets.UTF_8))
            .take(12).joinToString("") { "%02x".format(it) }

    /** Stores the config and returns its id. */
    fun save(context: Context, configJson: String): String {
        val id = idOf(configJson)
        writeAtomically(File(directory(context).apply { mkdirs() }, "$id.json"), configJson)
        return id
    }

    fun load(context: Context, configId: String): String? =
        File(directory(context), "$configId.json").takeIf { configId.matches(Regex("^[0-9a-f]{24}$")) && it.isFile }?.readText()

    /** Makes the stored config the active one and returns it; null when no config has that id. */
    fun activate(context: Context, configId: String): String? =
        load(context, configId)?.also { writeAtomically(activeFile(context), it) }

    /** The id of the active config, or null when there is none. */
    fun activeConfigId(context: Context): String? =
        activeFile(context).takeIf { it.isFile }?.let { idOf(it.readText()) }

    /** Removes every stored config and the active one. */
    fun clearAll(context: Context) {
        directory(context).deleteRecursively()
        activeFile(context).delete()
    }

    /** Replaces the file as a whole, so a reader in another process never sees part of it. */
    fun writeAtomically(target: File, value: String) {
        val atomicFile = AtomicFile(target)
        val stream = atomicFile.startWrite()
        try {
            stream.write(value.toByteArray(Charsets.UTF_8))
            atomicFile.finishWrite(stream)
        } catch (error: Throwable) {
            atomicFile.failWrite(stream)
            throw error
        }
    }
}
