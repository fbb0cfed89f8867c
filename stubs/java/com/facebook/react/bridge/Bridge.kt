// Stand-in for React Native's bridge (see README): the types the native modules use, with plain JVM
// behaviour in place of the native maps and the JavaScript runtime.
package com.facebook.react.bridge

import android.app.Activity
import android.content.Intent

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class ReactMethod

interface Promise {
    fun resolve(value: Any?)
    fun reject(code: String?, message: String?)
    fun reject(code: String?, message: String?, throwable: Throwable?)
}

interface NativeModule {
    fun getName(): String
    fun initialize() {}
    fun invalidate() {}
}

abstract class ReactContextBaseJavaModule(val reactApplicationContext: ReactApplicationContext) : NativeModule

interface JavaScriptModule

interface ActivityEventListener {
    fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?)
}

abstract class BaseActivityEventListener : ActivityEventListener {
    override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {}
}
