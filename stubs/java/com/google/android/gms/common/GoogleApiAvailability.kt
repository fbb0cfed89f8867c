// Stand-in for Google Play services (a host app on the device; see README): services are available
// when the package com.google.android.gms is installed on the device.
package com.google.android.gms.common

import android.content.Context
import android.content.pm.PackageManager

class GoogleApiAvailability private constructor() {
    fun isGooglePlayServicesAvailable(context: Context): Int = try {
        context.packageManager.getPackageInfo("com.google.android.gms", 0)
        ConnectionResult.SUCCESS
    } catch (_: PackageManager.NameNotFoundException) {
        ConnectionResult.SERVICE_MISSING
    }

    companion object {
        private val instance = GoogleApiAvailability()

        @JvmStatic fun getInstance() = instance
    }
}

object ConnectionResult {
    const val SUCCESS = 0
    const val SERVICE_MISSING = 1
}
