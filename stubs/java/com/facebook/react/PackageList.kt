// Stand-in for React Native's autolinking list (see README): no third-party packages are linked here.
package com.facebook.react

import android.app.Application

class PackageList(@Suppress("unused") private val application: Application) {
    val packages: ArrayList<ReactPackage> = ArrayList()
}
