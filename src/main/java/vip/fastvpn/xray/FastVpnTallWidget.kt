/*
 * Declares a tall widget type that adds nothing to FastVpnWidget.
 */
package vip.fastvpn.xray

class FastVpnTallWidget : FastVpnWidget()
