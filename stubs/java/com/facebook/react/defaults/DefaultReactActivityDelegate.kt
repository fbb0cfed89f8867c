// Stand-in for React Native's host (see README).
package com.facebook.react.defaults

import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate

/**
 * fabricEnabled is ignored here; React Native's delegate uses it to select the Fabric renderer.
 */
open class DefaultReactActivityDelegate(
    activity: ReactActivity,
    mainComponentName: String,
    @Suppress("unused") private val fabricEnabled: Boolean,
) : ReactActivityDelegate(activity, mainComponentName)
