// Stand-in for the system UI's quick-settings panel, which Robolectric leaves out: the tile-add
// request (the component must be an exported tile service guarded by BIND_QUICK_SETTINGS_TILE; a
// tile already added answers so; otherwise the user's answer, userAccepts, decides) and, from API
// 34, the PendingIntent a tile hands to startActivityAndCollapse, which the panel sends. Robolectric's
// own ShadowTileService and ShadowStatusBarManager cover the rest.
package vip.fastvpn.xray.standin

import android.Manifest
import android.app.PendingIntent
import android.app.StatusBarManager
import android.content.ComponentName
import android.content.Intent
import android.graphics.drawable.Icon
import android.service.quicksettings.TileService
import java.util.concurrent.Executor
import java.util.function.Consumer
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.Resetter
import org.robolectric.shadows.ShadowStatusBarManager
import org.robolectric.shadows.ShadowTileService

@Implements(TileService::class)
class QuickSettingsPanelShadow : ShadowTileService() {
    @Implementation(minSdk = 34)
    fun startActivityAndCollapse(pendingIntent: PendingIntent) {
        pendingIntent.send()
    }
}

@Implements(StatusBarManager::class)
class TileRequestShadow : ShadowStatusBarManager() {
    companion object {
        private val added = HashSet<ComponentName>()
        @JvmStatic var userAccepts = true

        @Resetter @JvmStatic fun resetPanel() {
            added.clear()
            userAccepts = true
        }
    }

    @Implementation(minSdk = 33)
    fun requestAddTileService(component: ComponentName, label: CharSequence, icon: Icon, executor: Executor, callback: Consumer<Int>) {
        val app = RuntimeEnvironment.getApplication()
        val service = app.packageManager.queryIntentServices(Intent(TileService.ACTION_QS_TILE).setComponent(component), 0)
            .firstOrNull()?.serviceInfo
        val result = when {
            service == null || !service.exported || service.permission != Manifest.permission.BIND_QUICK_SETTINGS_TILE ->
                StatusBarManager.TILE_ADD_REQUEST_ERROR_BAD_COMPONENT
            component in added -> StatusBarManager.TILE_ADD_REQUEST_RESULT_TILE_ALREADY_ADDED
            userAccepts -> StatusBarManager.TILE_ADD_REQUEST_RESULT_TILE_ADDED.also { added.add(component) }
            else -> StatusBarManager.TILE_ADD_REQUEST_RESULT_TILE_NOT_ADDED
        }
        executor.execute { callback.accept(result) }
    }
}
