/*
 * Declares a widget variant relying wholly on FastVpnWidget.
 */
package vip.fastvpn.xray

class FastVpnStripWidget : FastVpnWidget()
