/*
 * Hands React Native the app's two native modules: FastVpnXray and FastVpnSupport.
 */
package vip.fastvpn.xray

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext

class VpnReactPackage : ReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
        listOf(FastVpnModule(reactContext), FastVpnSupportModule(reactContext))
}
