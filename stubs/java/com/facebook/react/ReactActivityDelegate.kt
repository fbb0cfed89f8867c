// Stand-in for React Native's host (see README): ties an activity to the application's React host.
package com.facebook.react

import android.app.Activity
import android.content.Intent
import android.os.Bundle

open class ReactActivityDelegate(val activity: Activity, val mainComponentName: String?) {
    open val reactHost: ReactHost
        get() = (activity.application as ReactApplication).reactHost

    open fun onCreate(savedInstanceState: Bundle?) = reactHost.start()
    open fun onResume() = reactHost.onHostResume(activity)
    open fun onDestroy() = reactHost.onHostDestroy(activity)
    open fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) =
        reactHost.onActivityResult(activity, requestCode, resultCode, data)
}
