// Stand-in for the system UI's quick-settings panel, the side a tile talks to: from API 34 a tile
// hands startActivityAndCollapse a PendingIntent, which the panel sends as it collapses.
// Robolectric's own ShadowTileService covers the rest (the tile object, the Intent form).
package vip.fastvpn.xray.standin

import android.app.PendingIntent
import android.service.quicksettings.TileService
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowTileService

@Implements(TileService::class)
class QuickSettingsPanelShadow : ShadowTileService() {
    @Implementation(minSdk = 34)
    fun startActivityAndCollapse(pendingIntent: PendingIntent) {
        pendingIntent.send()
    }
}
