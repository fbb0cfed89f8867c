// Stand-in for React Native's host (see README): on a device this loads the native libraries of the
// JavaScript runtime; this JVM has none to load.
package com.facebook.react

import android.content.Context

object ReactNativeApplicationEntryPoint {
    @JvmStatic
    fun loadReactNative(@Suppress("UNUSED_PARAMETER") context: Context) {}
}
