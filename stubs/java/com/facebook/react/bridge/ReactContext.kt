// Stand-in for React Native's bridge (see README). Events that modules emit through
// RCTDeviceEventEmitter go to jsEventListener, which stands where the JavaScript screens listen.
package com.facebook.react.bridge

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.util.concurrent.CopyOnWriteArrayList

open class ReactContext(base: Context) : ContextWrapper(base) {
    private val activityEventListeners = CopyOnWriteArrayList<ActivityEventListener>()
    private val uiQueue = Handler(Looper.getMainLooper())
    var currentActivity: Activity? = null
    var jsEventListener: DeviceEventManagerModule.RCTDeviceEventEmitter? = null
    private val deviceEventEmitter = object : DeviceEventManagerModule.RCTDeviceEventEmitter {
        override fun emit(eventName: String, data: Any?) {
            jsEventListener?.emit(eventName, data)
        }
    }

    fun addActivityEventListener(listener: ActivityEventListener) {
        activityEventListeners.addIfAbsent(listener)
    }

    fun removeActivityEventListener(listener: ActivityEventListener) {
        activityEventListeners.remove(listener)
    }

    fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
        activityEventListeners.forEach { it.onActivityResult(activity, requestCode, resultCode, data) }
    }

    /**
     * React Native returns a proxy for any JavaScript module interface; this stub returns only its
     * emitter, so any other interface fails the cast.
     */
    fun <T : JavaScriptModule> getJSModule(jsInterface: Class<T>): T = jsInterface.cast(deviceEventEmitter)

    fun runOnUiQueueThread(runnable: Runnable) {
        uiQueue.post(runnable)
    }
}

class ReactApplicationContext(context: Context) : ReactContext(context)
