/*
 * Resource ids that the activity applies before its first frame.
 */
package vip.fastvpn.xray

object ResIdsSecond {
    @JvmField val RES_ID = R.style.AppTheme
}
