package com.talvidor.crmv.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import com.baidu.mapapi.map.BaiduMap
import com.baidu.mapapi.map.BitmapDescriptorFactory
import com.baidu.mapapi.map.MapPoi
import com.baidu.mapapi.map.MapStatus
import com.baidu.mapapi.map.MapStatusUpdateFactory
import com.baidu.mapapi.map.MapView
import com.baidu.mapapi.map.MarkerOptions
import com.baidu.mapapi.map.PolylineOptions
import com.baidu.mapapi.model.LatLng
import com.baidu.mapapi.model.LatLngBounds
import com.baidu.mapapi.search.geocode.GeoCodeResult
import com.baidu.mapapi.search.geocode.GeoCoder
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult
import com.talvidor.crmv.Global
import com.talvidor.crmv.R
import com.talvidor.crmv.extents.parseDouble
import com.talvidor.crmv.extents.parseString
import com.talvidor.crmv.extents.toJSONArray
import com.talvidor.crmv.extents.toJSONList
import com.talvidor.crmv.helper.LanguagesHelper
import com.talvidor.crmv.helper.LocationHelper
import com.talvidor.crmv.views.CustomTitleView
import org.json.JSONObject

/**
 * Baidu map screen. ENTER_WORK_TYPE 3 picks a location: it starts at the device's position, a tap
 * on the map moves the pick, and the confirm button returns it as GEO_INFO ({location, latitude,
 * longtitude, provinceText, cityText}). ENTER_WORK_TYPE 2 draws the transport track of
 * TRANSPORT_LOCUS_DATA (points with latitude, longtitude, location, dateCreated).
 */
class BaiduMapActivity : Activity() {

    private var mapView: MapView? = null
    private var locationTextView: TextView? = null
    private var locationHelper: LocationHelper? = null
    private val geoCoder = GeoCoder.newInstance()
    private var geoInfo: JSONObject? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_baidu_map)
        mapView = findViewById(R.id.map_view)
        locationTextView = findViewById(R.id.location_text_view)
        val titleView = findViewById<CustomTitleView>(R.id.title_view)
        titleView.bindBack { finish() }
        val map = mapView?.map ?: return
        if (intent.getIntExtra("ENTER_WORK_TYPE", 0) == 2) {
            titleView.setTitle("物流轨迹")
            showTransportLocus(map, intent.getStringExtra("TRANSPORT_LOCUS_DATA") ?: "")
            return
        }
        titleView.setTitle(LanguagesHelper.uiAttendanceCurrentLocation)
        titleView.setRightTitle(LanguagesHelper.operationConfirm)
        titleView.bindRight {
            val info = geoInfo ?: return@bindRight Global.showMessage("无法获取当前位置")
            setResult(Activity.RESULT_OK, Intent().putExtra("GEO_INFO", info.toString()))
            finish()
        }
        geoCoder.setOnGetGeoCodeResultListener(object : OnGetGeoCoderResultListener {
            override fun onGetGeoCodeResult(result: GeoCodeResult?) {}
            override fun onGetReverseGeoCodeResult(result: ReverseGeoCodeResult?) {
                result ?: return
                val location = result.location ?: return
                val detail = result.addressDetail ?: return
                pick(map, JSONObject().put("location", result.address).put("latitude", location.latitude)
                        .put("longtitude", location.longitude).put("provinceText", detail.province)
                        .put("cityText", detail.city))
            }
        })
        map.setOnMapClickListener(object : BaiduMap.OnMapClickListener {
            override fun onMapClick(point: LatLng) {
                geoCoder.reverseGeoCode(ReverseGeoCodeOption().location(point))
            }

            override fun onMapPoiClick(poi: MapPoi): Boolean = false
        })
        locationHelper = LocationHelper(this).apply {
            isNeedReverseGeoCode = true
            startLocation { info -> if (info == null) Global.showMessage("无法获取当前位置") else pick(map, info) }
        }
    }

    /** Marks the picked place on the map and shows its address. */
    private fun pick(map: BaiduMap, info: JSONObject) {
        geoInfo = info
        locationTextView?.text = info.parseString("location")
        val point = LatLng(info.parseDouble("latitude"), info.parseDouble("longtitude"))
        map.clear()
        map.addOverlay(MarkerOptions().position(point).icon(BitmapDescriptorFactory.fromResource(R.mipmap.icon_mark)))
        map.animateMapStatus(MapStatusUpdateFactory.newMapStatus(MapStatus.Builder().target(point).zoom(17f).build()))
    }

    private fun showTransportLocus(map: BaiduMap, data: String) {
        val records = data.toJSONArray().toJSONList()
        val points = records.map { LatLng(it.parseDouble("latitude"), it.parseDouble("longtitude")) }
        if (points.isEmpty()) return
        records.forEachIndexed { index, record ->
            map.addOverlay(MarkerOptions().position(points[index]).icon(BitmapDescriptorFactory.fromResource(R.mipmap.icon_mark))
                    .title(record.parseString("location") + " " + record.parseString("dateCreated")))
        }
        if (points.size > 1) map.addOverlay(PolylineOptions().width(8).color(0xAAFF0000.toInt()).points(points))
        val bounds = LatLngBounds.Builder().apply { points.forEach { include(it) } }.build()
        map.setMapStatus(MapStatusUpdateFactory.newLatLngBounds(bounds))
        locationTextView?.text = records.first().parseString("location")
    }

    override fun onResume() {
        super.onResume()
        mapView?.onResume()
    }

    override fun onPause() {
        super.onPause()
        mapView?.onPause()
    }

    override fun onDestroy() {
        locationHelper?.stopLocation()
        geoCoder.destroy()
        mapView?.onDestroy()
        super.onDestroy()
    }
}
