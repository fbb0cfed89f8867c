// Stand-in for Expo's host (see README): hands every call on to the wrapped delegate.
package expo.modules

import android.content.Intent
import android.os.Bundle
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate

/**
 * Expo's wrapper also calls the Expo packages' activity lifecycle listeners; this stub only
 * forwards.
 */
class ReactActivityDelegateWrapper(
    activity: ReactActivity,
    @Suppress("unused") private val isNewArchitectureEnabled: Boolean,
    private val delegate: ReactActivityDelegate,
) : ReactActivityDelegate(activity, delegate.mainComponentName) {
    override fun onCreate(savedInstanceState: Bundle?) = delegate.onCreate(savedInstanceState)
    override fun onResume() = delegate.onResume()
    override fun onDestroy() = delegate.onDestroy()
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) = delegate.onActivityResult(requestCode, resultCode, data)
}
