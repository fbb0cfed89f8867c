// Stand-in for Expo's host (see README): dispatches application events to the lifecycle listeners of
// linked Expo packages; none are linked here.
package expo.modules

import android.app.Application
import android.content.res.Configuration

object ApplicationLifecycleDispatcher {
    @JvmStatic fun onApplicationCreate(@Suppress("UNUSED_PARAMETER") application: Application) {}
    @JvmStatic fun onConfigurationChanged(@Suppress("UNUSED_PARAMETER") application: Application, @Suppress("UNUSED_PARAMETER") newConfig: Configuration) {}
}
