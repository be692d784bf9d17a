/*
 * Shows a Baidu map that takes one location fix, moves the view to it, then posts that position to
 * a nearby-customers endpoint and pins each customer returned with a red marker. Control runs from
 * onCreate through initBaiduMap and settingLocationClient; the location listener stops the client,
 * sets the my-location dot and calls loadFuJinCustomer, whose HTTP callback redraws the markers.
 * poiSearchResultList is the state shared across loads: it holds the markers now on the map, so a
 * later load can clear them. A permission grant restarts the client, which runs the same path
 * again.
 */
package com.talvidor.crmv.activity

import android.app.Activity
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import com.baidu.location.BDLocation
import com.baidu.location.BDLocationListener
import com.baidu.location.LocationClient
import com.baidu.location.LocationClientOption
import com.baidu.mapapi.map.BaiduMap
import com.baidu.mapapi.map.BitmapDescriptorFactory
import com.baidu.mapapi.map.InfoWindow
import com.baidu.mapapi.map.MapStatus
import com.baidu.mapapi.map.MapStatusUpdateFactory
import com.baidu.mapapi.map.MapView
import com.baidu.mapapi.map.MarkerOptions
import com.baidu.mapapi.map.MyLocationData
import com.baidu.mapapi.model.LatLng
import com.baidu.mapapi.model.LatLngBounds
import com.talvidor.crmv.Global
import com.talvidor.crmv.R
import com.talvidor.crmv.extents.parseBoolean
import com.talvidor.crmv.extents.parseDouble
import com.talvidor.crmv.extents.parseJSONArray
import com.talvidor.crmv.extents.parseString
import com.talvidor.crmv.extents.toJSONList
import com.talvidor.crmv.helper.HttpRequestHelper
import com.talvidor.crmv.helper.PermissionHelper
import com.talvidor.crmv.helper.UrlHelper
import com.talvidor.crmv.views.CustomTitleView
import com.talvidor.crmv.widget.WaitDialog
import org.json.JSONObject

class GGShowPowerViewController : Activity() {

    // UI相关
    private var titleView: CustomTitleView? = null
    /**
     * Set by a safe cast in onCreate, so it is null if the layout view is not a MapView; every
     * later map call then does nothing through the ?. chain.
     */
    private var mapView: MapView? = null
    var baiduMap: BaiduMap? = null
    // 定位相关
    private var locationClient: LocationClient? = null

    /**
     * Marker options currently shown on the map; refilled on each successful load and emptied
     * together with the map's overlays.
     */
    private var poiSearchResultList: MutableList<MarkerOptions> = ArrayList()
    private var locationJson: JSONObject? = null

    private var pop: InfoWindow? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_show_power)
        // Layout must contain this view before initBaiduMap runs, since baiduMap is read from it.
        mapView = findViewById<View>(R.id.bmk_map_power_view) as? MapView

        titleView = findViewById<View>(R.id.title_power_view) as? CustomTitleView
        titleView?.setTitle("附近客户")
        // titleViewBackHandle is a property initializer, so it already holds its lambda when
        // onCreate runs.
        titleView?.bindBack(titleViewBackHandle)

        initBaiduMap()
        settingLocationClient()
    }

    private fun initBaiduMap() {
        baiduMap = mapView?.map
        baiduMap?.setMyLocationEnabled(true)
        baiduMap?.setOnMarkerClickListener(InitBaiduMapMarkerClickListener(this))
        val levelZoom = 4F
        // Clamps the zoom into 10..21: max(10, 4) = 10, then min(21, 10) = 10, so the starting
        // zoom is 10, not 4.
        val level = Math.min(21F, Math.max(10F, levelZoom))
        val builer = MapStatus.Builder()
        builer.zoom(level)
        baiduMap?.animateMapStatus(MapStatusUpdateFactory.newMapStatus(builer.build()))
    }

    /**
     * 定位相关设置
     */
    private fun settingLocationClient() {
        // 定位初始化
        locationClient = LocationClient(this)
        // 设置定位监听
        locationClient?.registerLocationListener(object : BDLocationListener {
            override fun onReceiveLocation(location: BDLocation) {
                // Stopping on the first callback, together with scanSpan = 0, keeps this to one
                // fix per start() call.
                locationClient?.stop()
                // 构造定位数据
                val locData = MyLocationData.Builder()
                    .accuracy(location.radius)
                    .latitude(location.latitude)
                    .longitude(location.longitude).build()
                // 设置定位数据
                baiduMap?.setMyLocationData(locData);
                // A bounds built from one point has no extent, so the update below just centres
                // the map on the fix.
                val boundsBuilder = LatLngBounds.Builder()
                boundsBuilder.include(LatLng(location.latitude, location.longitude))
                val update = MapStatusUpdateFactory.newLatLngBounds(boundsBuilder.build())
                baiduMap?.animateMapStatus(update)
                // The same fix feeds both the map and the request, so the server gets bd09ll
                // coordinates.
                loadFuJinCustomer(location);
            }
        })
        // 设置定位参数
        val option = LocationClientOption()
        // 坐标类型
        option.coorType = "bd09ll"
        // 打开gps
        option.openGps = true
        option.setNeedDeviceDirect(true)
        // 需要周边POI列表
        option.setIsNeedLocationPoiList(true)
        // 需要地址信息
        option.setIsNeedAddress(true)
        // 设置为0，则代表单次定位，即仅定位一次
        option.scanSpan = 0
        locationClient?.locOption = option
        locationClient?.start()
        // Checked after start(), so the first fix may run without permission;
        // onRequestPermissionsResult covers that case.
        PermissionHelper.checkLocationPermission(this, 0)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The first fix ran before the permission was granted, so a grant locates again.
        if (grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
            locationClient?.start()
        }
    }


    /**
     * 加载当前位置附近的客户
     */
    private fun loadFuJinCustomer(location: BDLocation) {
        val lon = location.longitude
        val lat = location.latitude
        val parms: MutableMap<String, Any> = LinkedHashMap()
        parms["longitude"] = lon
        parms["latitude"] = lat
        // The dialog is dismissed first in the callback, so it closes on both success and failure.
        val dialogTemp = WaitDialog.showProgressDialog(this@GGShowPowerViewController, "")
        HttpRequestHelper.requestOfBgThreadPost(UrlHelper.fujinCustomer, parms, { isSuccess, data ->
            dialogTemp.dismiss()
            val json = data
            if (isSuccess && json.parseBoolean("success")) {
                // Old markers are removed only when a previous load left some; clear() wipes every
                // overlay on the map, not just these.
                if (poiSearchResultList.size > 0) {
                    baiduMap?.clear()
                    poiSearchResultList.clear()
                }
                val builer = MapStatus.Builder()
                // Fixed zoom of 13 replaces the level-10 start once results arrive, even when the
                // list is empty.
                builer.zoom(13.0f)
                baiduMap?.animateMapStatus(MapStatusUpdateFactory.newMapStatus(builer.build()))
                val jsonObjectList: List<JSONObject> = json.parseJSONArray("data").toJSONList()
                if (jsonObjectList.isEmpty()) {
                    Global.showMessage("您的附近没有客户")
                } else {
                    for (jsonObject in jsonObjectList) {
                        val mLon = jsonObject.parseDouble("longitude")
                        val mLat = jsonObject.parseDouble("latitude")
                        val name = jsonObject.parseString("name")
                        val address = jsonObject.parseString("address")
                        // LatLng takes latitude first, so the server's two fields are swapped into
                        // that order here.
                        val point = LatLng(mLat, mLon)
                        // The marker title joins name and address with a colon, e.g. "Li:North
                        // Road 5".
                        val overlayOptions: MarkerOptions = MarkerOptions().position(point).title(name + ":" + address)
                            .icon(BitmapDescriptorFactory
                                .fromResource(R.mipmap.pin_red_gg002))
                        poiSearchResultList.add(overlayOptions)
                    }
                    // Markers are added in one batch after the loop, so the list and map stay in
                    // step.
                    baiduMap?.addOverlays(poiSearchResultList)
                }

            } else {
                var msg = json.parseString("msg")
                // A missing or empty server message falls back to a fixed failure text.
                if (msg.isEmpty()) msg = "获取附近客户失败"
                Global.showMessage(msg)
            }
        })

    }

    override fun onDestroy() {
        // The client is stopped before the map view is destroyed, so a pending fix is cancelled
        // first; super runs last.
        locationClient?.stop()
        mapView?.onDestroy()
        super.onDestroy()
    }

    private val titleViewBackHandle = { onBackPressed() }

}
