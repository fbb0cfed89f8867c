/*
 * Declares a widget variant inheriting all behaviour from FastVpnWidget.
 */
package vip.fastvpn.xray

class FastVpnPortraitWidget : FastVpnWidget()
