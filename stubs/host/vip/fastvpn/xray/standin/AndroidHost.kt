// Stand-in for the Android system's part that Robolectric leaves to its user (see README): it runs
// the services the app starts (one instance per service class, onStartCommand for each start, as
// Android keeps them), idles the main looper, runs due background work, and stands where the
// JavaScript screens call the native modules and listen to their events. All behaviour comes from
// the app's own classes.
package vip.fastvpn.xray.standin

import android.app.Application
import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkQuery
import androidx.work.testing.WorkManagerTestInitHelper
import com.facebook.react.ReactApplication
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.facebook.react.runtime.ReactHostImpl
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import vip.fastvpn.xray.MainActivity

class AndroidHost {
    val app: Application = RuntimeEnvironment.getApplication()
    val events = CopyOnWriteArrayList<Pair<String, Any?>>()
    var onEvent: (String, Any?) -> Unit = { _, _ -> }
    private val services = HashMap<Class<*>, ServiceController<out Service>>()
    private var startId = 0
    lateinit var activity: ActivityController<MainActivity>
        private set

    // The app's servers are the stand-in on 127.0.0.1, never the code's own hosts.
    init {
        StandInServer.start()
    }

    /** The launcher activity, as Android starts it; its React host creates the native modules. */
    fun startActivity(): MainActivity {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        reactHost().currentReactContext!!.jsEventListener = object : DeviceEventManagerModule.RCTDeviceEventEmitter {
            override fun emit(eventName: String, data: Any?) {
                events.add(eventName to data)
                onEvent(eventName, data)
            }
        }
        return activity.get()
    }

    fun reactHost() = (app as ReactApplication).reactHost as ReactHostImpl

    fun module(name: String): NativeModule = reactHost().getNativeModule(name) ?: error("no native module $name")

    /** Runs what is pending once: posted main-thread work and the services started since. */
    fun pump() {
        shadowOf(Looper.getMainLooper()).idle()
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: shadowOf(app).nextStoppedService?.let { stop(it); continue } ?: break
            deliver(intent)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    fun <T : Service> service(cls: Class<T>): T? = services[cls]?.get() as T?

    private fun deliver(intent: Intent) {
        val cls = Class.forName(intent.component!!.className).asSubclass(Service::class.java)
        val controller = services.getOrPut(cls) { Robolectric.buildService(cls, intent).create() }
        controller.withIntent(intent).startCommand(0, ++startId)
        if (shadowOf(controller.get()).isStoppedBySelf) {
            services.remove(cls)
            controller.destroy()
        }
    }

    private fun stop(intent: Intent) {
        services.remove(Class.forName(intent.component!!.className))?.destroy()
    }

    /** Drops the instances of services that stopped themselves since they were last started. */
    fun reapStopped() {
        services.entries.removeIf { (_, controller) ->
            shadowOf(controller.get()).isStoppedBySelf.also { if (it) controller.destroy() }
        }
    }

    /** The user installs an app with a launcher activity. */
    fun install(name: String, label: String) {
        val packages = shadowOf(app.packageManager)
        packages.installPackage(PackageInfo().apply { packageName = name; applicationInfo = ApplicationInfo().apply { packageName = name; nonLocalizedLabel = label } })
        val component = ComponentName(name, "$name.Main")
        packages.addActivityIfNotPresent(component)
        packages.addIntentFilterForActivity(component, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    }

    /** Every enqueued work request whose time or constraints have come, as after time has passed. */
    fun runDueWork(): Int {
        val manager = WorkManager.getInstance(app)
        val driver = WorkManagerTestInitHelper.getTestDriver(app)!!
        val due = manager.getWorkInfos(WorkQuery.fromStates(WorkInfo.State.ENQUEUED)).get()
        due.forEach { info ->
            driver.setAllConstraintsMet(info.id)
            if (info.periodicityInfo != null) driver.setPeriodDelayMet(info.id) else driver.setInitialDelayMet(info.id)
        }
        pump()
        return due.size
    }

    /** Calls a @ReactMethod by name, as the JavaScript screens do, and waits for its promise. */
    fun call(moduleName: String, method: String, args: List<Any?>, timeoutMs: Long = 30_000): Settled {
        val promise = invoke(moduleName, method, args)
        val deadline = System.currentTimeMillis() + timeoutMs
        while (promise.settled == null && System.currentTimeMillis() < deadline) {
            pump()
            Thread.sleep(10)
        }
        pump()
        reapStopped()
        return promise.settled ?: Settled(false, null, "HOST_TIMEOUT", "no answer in ${timeoutMs} ms")
    }

    /** Calls a @ReactMethod by name without waiting; a method without a promise is settled at once. */
    fun invoke(moduleName: String, method: String, args: List<Any?>): RecordingPromise {
        val module = module(moduleName)
        val target = module.javaClass.methods.firstOrNull { it.name == method && it.isAnnotationPresent(ReactMethod::class.java) }
            ?: error("no method $moduleName.$method")
        val promise = RecordingPromise()
        val parameters = target.parameterTypes
        val values = parameters.mapIndexed { index, type ->
            when {
                type == Promise::class.java -> promise
                type == Int::class.javaPrimitiveType -> (args[index] as Number).toInt()
                type == Double::class.javaPrimitiveType -> (args[index] as Number).toDouble()
                type == Boolean::class.javaPrimitiveType -> args[index] as Boolean
                else -> args.getOrNull(index)
            }
        }
        target.invoke(module, *values.toTypedArray())
        if (Promise::class.java !in parameters) promise.resolve(null)
        return promise
    }

    data class Settled(val resolved: Boolean, val value: Any?, val code: String?, val message: String?)

    class RecordingPromise : Promise {
        @Volatile var settled: Settled? = null
        override fun resolve(value: Any?) { settled = Settled(true, value, null, null) }
        override fun reject(code: String?, message: String?) { settled = Settled(false, null, code, message) }
        override fun reject(code: String?, message: String?, throwable: Throwable?) = reject(code, message)
    }
}
