package vip.fastvpn.xray

import android.appwidget.AppWidgetProvider

open class FastVpnWidget : AppWidgetProvider()
