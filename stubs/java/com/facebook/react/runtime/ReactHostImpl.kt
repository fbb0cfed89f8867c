// Stand-in for React Native's host (see README). Creates the React context when the first activity
// starts, asks each package for its native modules and initializes them, as the real host does;
// there is no JavaScript runtime, so whoever plays the screens calls the modules directly.
package com.facebook.react.runtime

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.facebook.react.ReactHost
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext

class ReactHostImpl(private val context: Context, private val packages: List<ReactPackage>) : ReactHost {
    override var currentReactContext: ReactApplicationContext? = null
        private set
    var nativeModules: List<NativeModule> = emptyList()
        private set

    @Synchronized
    override fun start() {
        if (currentReactContext != null) return
        val reactContext = ReactApplicationContext(context)
        nativeModules = packages.flatMap { it.createNativeModules(reactContext) }
        currentReactContext = reactContext
        nativeModules.forEach { it.initialize() }
    }

    override fun onHostResume(activity: Activity) {
        start()
        currentReactContext?.currentActivity = activity
    }

    override fun onHostDestroy(activity: Activity) {
        currentReactContext?.takeIf { it.currentActivity === activity }?.currentActivity = null
    }

    override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
        currentReactContext?.onActivityResult(activity, requestCode, resultCode, data)
    }

    /** The module a JavaScript screen reaches under [name], as NativeModules[name] does. */
    fun getNativeModule(name: String): NativeModule? = nativeModules.firstOrNull { it.getName() == name }
}
