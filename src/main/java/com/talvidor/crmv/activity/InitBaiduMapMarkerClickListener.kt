package com.talvidor.crmv.activity

import android.graphics.Color
import android.widget.Button
import com.baidu.mapapi.map.BaiduMap
import com.baidu.mapapi.map.InfoWindow
import com.baidu.mapapi.map.Marker
import com.talvidor.crmv.R

/** Tapping a nearby customer's marker shows its "name:address" title in a popup above it. */
class InitBaiduMapMarkerClickListener(private val activity: GGShowPowerViewController) : BaiduMap.OnMarkerClickListener {
    override fun onMarkerClick(marker: Marker): Boolean {
        val button = Button(activity.applicationContext)
        button.setBackgroundResource(R.drawable.popup)
        button.text = marker.title
        button.setTextColor(Color.BLACK)
        activity.baiduMap?.showInfoWindow(InfoWindow(button, marker.position, -65))
        return true
    }
}
