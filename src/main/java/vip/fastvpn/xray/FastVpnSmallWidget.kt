/*
 * Declares a widget variant that only inherits FastVpnWidget.
 */
package vip.fastvpn.xray

class FastVpnSmallWidget : FastVpnWidget()
