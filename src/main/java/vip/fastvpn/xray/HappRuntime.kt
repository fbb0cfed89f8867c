/*
 * Loads the bundled dex asset and a matching native library from the APK into a private class
 * loader, then looks up static methods on renreno.Renreno by reflection and exposes them as typed
 * Kotlin calls. initRuntime must succeed before any other method is used. Each wrapper reads its
 * cached Method and throws IllegalStateException while it is still null. The fields are volatile,
 * so threads that call the wrappers without taking the lock still see the Methods that the
 * synchronized init assigned.
 */
package vip.fastvpn.xray

import android.content.Context
import android.os.Build
import dalvik.system.DexClassLoader
import java.io.File
import java.io.FileOutputStream
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.util.zip.ZipFile

object HappRuntime {
    @Volatile private var measureDelayMethod: Method? = null
    @Volatile private var coreVersionMethod: Method? = null
    @Volatile private var convertLinksMethod: Method? = null
    @Volatile private var startCoreMethod: Method? = null
    @Volatile private var stopCoreMethod: Method? = null
    @Volatile private var coreRunningMethod: Method? = null
    @Volatile private var startTunnelMethod: Method? = null
    @Volatile private var stopTunnelMethod: Method? = null

    @Synchronized
    fun initRuntime(context: Context, datDirectory: String, environmentKey: String) {
        // measureDelayMethod is assigned last, so a non-null value means every lookup finished; a
        // failed init leaves it null and the next call starts over.
        if (measureDelayMethod != null) return
        val runtimeDir = File(context.codeCacheDir, "happ-ping-runtime-v1").apply { mkdirs() }
        val dex = File(runtimeDir, "happ-ping.dex")
        context.assets.open("happ-ping.dex").use { input ->
            if (!dex.isFile || dex.length() != input.available().toLong()) {
                FileOutputStream(dex).use { output -> input.copyTo(output) }
            }
        }
        // Android 14 and later refuse to load a writable dex dynamically; a failed setReadOnly is
        // only fatal if the file is still writable afterwards.
        if (!dex.setReadOnly() && dex.canWrite()) throw IllegalStateException("Unable to protect HAPP runtime dex")
        val libraryDirectory = File(runtimeDir, "lib").apply { mkdirs() }
        // The APK entry libhappgojni.so is stored under the name libgojni.so, in the directory
        // that is later passed to the loader as its native search path.
        val nativeLibrary = File(libraryDirectory, "libgojni.so")
        ZipFile(context.applicationInfo.sourceDir).use { apk ->
            val entry = Build.SUPPORTED_ABIS.firstNotNullOfOrNull { abi ->
                apk.getEntry("lib/$abi/libhappgojni.so")
            } ?: throw IllegalStateException("HAPP native library is missing for this device")
            // ZipEntry.size is the uncompressed size, or -1 when unknown; -1 never matches a file
            // length, so in that case the library is recopied on every init.
            if (!nativeLibrary.isFile || nativeLibrary.length() != entry.size) {
                apk.getInputStream(entry).use { input ->
                    FileOutputStream(nativeLibrary).use { output -> input.copyTo(output) }
                }
            }
        }
        val loader = GoLibClassLoader(dex.absolutePath, runtimeDir.absolutePath, libraryDirectory.absolutePath, context.classLoader)
        // go.Seq receives the context before any renreno call.
        Class.forName("go.Seq", true, loader).getMethod("setContext", Context::class.java).invoke(null, context)
        val proxy = Class.forName("renreno.Renreno", true, loader)
        // initXEnv runs before any Method is cached, so a failure here leaves the runtime
        // uninitialized.
        proxy.getMethod("initXEnv", String::class.java, String::class.java).invoke(null, datDirectory, environmentKey)
        coreVersionMethod = proxy.getMethod("getCoreVersion")
        convertLinksMethod = proxy.getMethod("convertShareLinksToXrayJson", String::class.java)
        startCoreMethod = proxy.getMethod("startXray", String::class.java, String::class.java, String::class.java)
        stopCoreMethod = proxy.getMethod("stopXray")
        coreRunningMethod = proxy.getMethod("isXrayRunning")
        startTunnelMethod = proxy.getMethod("startTun2socks", Int::class.javaPrimitiveType, Int::class.javaPrimitiveType, String::class.java, String::class.java)
        stopTunnelMethod = proxy.getMethod("stopTun2socks")
        measureDelayMethod = proxy.getMethod("measureOutboundDelayWithType", String::class.java, String::class.java, String::class.java, String::class.java)
    }

    fun measureOutboundDelay(configJson: String, targetUrl: String, method: String, mode: String): Long {
        val measure = measureDelayMethod ?: throw IllegalStateException("HAPP runtime is not initialized")
        // Casting to Number accepts either a boxed Int or a boxed Long from the native side before
        // converting it to Long.
        return (invokeStatic(measure, configJson, targetUrl, method, mode) as Number).toLong()
    }

    fun getCoreVersion(): String {
        val method = coreVersionMethod ?: throw IllegalStateException("HAPP runtime is not initialized")
        return invokeStatic(method) as String
    }

    /** Share links (one a line) as one Xray JSON config. */
    fun convertShareLinks(links: String): String {
        val method = convertLinksMethod ?: throw IllegalStateException("HAPP runtime is not initialized")
        return invokeStatic(method, links) as String
    }

    /** Runs the core with the config; it writes its error and access lines to the two paths. */
    fun startCore(configJson: String, errorLogPath: String, accessLogPath: String) {
        val method = startCoreMethod ?: throw IllegalStateException("HAPP runtime is not initialized")
        invokeStatic(method, configJson, errorLogPath, accessLogPath)
    }

    fun stopCore() {
        val method = stopCoreMethod ?: throw IllegalStateException("HAPP runtime is not initialized")
        invokeStatic(method)
    }

    fun isCoreRunning(): Boolean {
        val method = coreRunningMethod ?: throw IllegalStateException("HAPP runtime is not initialized")
        return invokeStatic(method) as Boolean
    }

    /** Forwards the tunnel device's packets to the core's SOCKS inbound (host:port). */
    fun startTunnel(tunFd: Int, mtu: Int, socksAddress: String, logPath: String) {
        val method = startTunnelMethod ?: throw IllegalStateException("HAPP runtime is not initialized")
        invokeStatic(method, tunFd, mtu, socksAddress, logPath)
    }

    fun stopTunnel() {
        val method = stopTunnelMethod ?: throw IllegalStateException("HAPP runtime is not initialized")
        invokeStatic(method)
    }

    /**
     * InvocationTargetException is unwrapped so callers see the exception the runtime method
     * threw; reflection errors such as IllegalArgumentException pass through unchanged.
     */
    private fun invokeStatic(method: Method, vararg args: Any?): Any? =
        try { method.invoke(null, *args) } catch (error: InvocationTargetException) { throw error.targetException }

    // Resolves go.* and renreno.* from the runtime dex before asking the parent loader.
    private class GoLibClassLoader(
        dexPath: String,
        optimizedDirectory: String,
        librarySearchPath: String,
        parent: ClassLoader,
    ) : DexClassLoader(dexPath, optimizedDirectory, librarySearchPath, parent) {
        override fun loadClass(name: String, resolve: Boolean): Class<*> = synchronized(this) {
            val useRuntimeClass = name.startsWith("go.") || name.startsWith("renreno.")
            val loaded = findLoadedClass(name)
            // findLoadedClass runs first because a second findClass for an already defined name
            // would throw LinkageError; when a go. or renreno. class is absent from the dex, the
            // findClass failure is dropped and the normal parent-first lookup is used.
            val result = loaded ?: if (useRuntimeClass) runCatching { findClass(name) }.getOrElse { super.loadClass(name, false) }
                else super.loadClass(name, false)
            if (resolve) resolveClass(result)
            result
        }
    }
}
