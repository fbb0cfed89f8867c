// Stand-in for React Native's host (see README): the React host of one application.
package com.facebook.react

import android.app.Activity
import android.content.Intent
import com.facebook.react.bridge.ReactContext

interface ReactHost {
    val currentReactContext: ReactContext?
    fun start()
    fun onHostResume(activity: Activity)
    fun onHostDestroy(activity: Activity)
    fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?)
}
