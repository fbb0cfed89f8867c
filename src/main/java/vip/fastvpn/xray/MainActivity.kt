/*
 * Hosts the React Native component "main" through Expo's delegate wrapper around the default
 * delegate, with Fabric enabled whenever the new-architecture entry point enables it. onCreate
 * applies the theme and the orientation before super.onCreate.
 */
package vip.fastvpn.xray

import android.app.UiModeManager
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate
import expo.modules.ReactActivityDelegateWrapper

class MainActivity : ReactActivity() {
  override fun getMainComponentName(): String = "main"
  // Up to API 30 the task is moved to the background instead of finishing the root activity.
  override fun invokeDefaultOnBackPressed() { if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) { if (!moveTaskToBack(false)) super.invokeDefaultOnBackPressed() } else super.invokeDefaultOnBackPressed() }
  override fun createReactActivityDelegate(): ReactActivityDelegate = ReactActivityDelegateWrapper(this, true, object : DefaultReactActivityDelegate(this, mainComponentName, DefaultNewArchitectureEntryPoint.fabricEnabled) {})

  override fun onCreate(savedInstanceState: Bundle?) {
    // The theme is set before super.onCreate, so the window is created with AppTheme and not with
    // the launch theme.
    setTheme(R.style.AppTheme)
    // TV devices run in landscape, everything else in portrait.
    requestedOrientation = if ((getSystemService(UI_MODE_SERVICE) as UiModeManager).currentModeType == Configuration.UI_MODE_TYPE_TELEVISION) ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE else ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    // Passing null discards saved instance state, so after process death the activity starts fresh
    // instead of restoring views from the earlier process.
    super.onCreate(null)
  }
}
