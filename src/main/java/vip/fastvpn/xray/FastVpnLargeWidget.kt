/*
 * Declares a widget variant whose behaviour comes entirely from FastVpnWidget.
 */
package vip.fastvpn.xray

class FastVpnLargeWidget : FastVpnWidget()
