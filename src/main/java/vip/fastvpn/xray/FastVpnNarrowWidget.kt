/*
 * Declares a widget variant that adds nothing to FastVpnWidget.
 */
package vip.fastvpn.xray

class FastVpnNarrowWidget : FastVpnWidget()
