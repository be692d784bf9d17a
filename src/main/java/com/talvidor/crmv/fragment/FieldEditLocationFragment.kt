package com.talvidor.crmv.fragment

import android.app.Fragment
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import com.baidu.mapapi.map.BaiduMap
import com.baidu.mapapi.map.BitmapDescriptorFactory
import com.baidu.mapapi.map.MapPoi
import com.baidu.mapapi.map.MapStatus
import com.baidu.mapapi.map.MapStatusUpdateFactory
import com.baidu.mapapi.map.MapView
import com.baidu.mapapi.map.MarkerOptions
import com.baidu.mapapi.model.LatLng
import com.baidu.mapapi.search.geocode.GeoCodeResult
import com.baidu.mapapi.search.geocode.GeoCoder
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult
import com.talvidor.crmv.R
import com.talvidor.crmv.extents.parseDouble
import com.talvidor.crmv.extents.parseString
import com.talvidor.crmv.extents.putAnyOfCrude
import com.talvidor.crmv.helper.LanguagesHelper
import com.talvidor.crmv.helper.LocationHelper
import org.json.JSONObject

/**
 * 定位：在地图上标出字段的位置。可定位时可重新定位；可交互时可在地图上点选位置，
 * 或在附近地点中搜索选择。值与 LocationHelper 的定位结果同形 {location, latitude, longtitude, ...}
 */
open class FieldEditLocationFragment : Fragment() {
    private var locationEnabled = false
    private var interactionEnabled = false
    private var locationValue: JSONObject? = null
    private var zoomLevel: Float? = null
    private var openPoiSearchViewHandle: ((Boolean) -> Unit)? = null

    private var mapView: MapView? = null
    private var locationTextView: TextView? = null
    private var searchEditText: EditText? = null
    private var poiListView: ListView? = null
    private var locationHelper: LocationHelper? = null
    private val geoCoder = GeoCoder.newInstance()
    // 最近一次解析出的附近地点，及按关键字筛出的那些
    private var poiList: List<ReverseGeoCodeResult.PoiInfo> = emptyList()
    private var shownPoiList: List<ReverseGeoCodeResult.PoiInfo> = emptyList()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_field_edit_location, container, false)
        mapView = view.findViewById(R.id.map_view)
        locationTextView = view.findViewById(R.id.location_text_view)
        val relocateTextView = view.findViewById<TextView>(R.id.relocate_text_view)
        relocateTextView.text = LanguagesHelper.uiAttendanceRelocation
        relocateTextView.visibility = if (locationEnabled) View.VISIBLE else View.GONE
        relocateTextView.setOnClickListener { startLocation() }
        searchEditText = view.findViewById(R.id.search_edit_text)
        searchEditText?.hint = LanguagesHelper.operationSearch
        searchEditText?.visibility = if (interactionEnabled) View.VISIBLE else View.GONE
        poiListView = view.findViewById(R.id.poi_list_view)

        geoCoder.setOnGetGeoCodeResultListener(object : OnGetGeoCoderResultListener {
            override fun onGetGeoCodeResult(result: GeoCodeResult?) {}
            override fun onGetReverseGeoCodeResult(result: ReverseGeoCodeResult?) {
                reverseGeoCodeResultEvent(result)
            }
        })
        mapView?.map?.uiSettings?.setAllGesturesEnabled(interactionEnabled)
        if (interactionEnabled) {
            mapView?.map?.setOnMapClickListener(object : BaiduMap.OnMapClickListener {
                override fun onMapClick(point: LatLng) = selectPoint(point)
                override fun onMapPoiClick(poi: MapPoi): Boolean {
                    selectPoint(poi.position)
                    return true
                }
            })
            searchEditText?.setOnFocusChangeListener { _, hasFocus ->
                if (hasFocus) searchPoi(searchEditText?.text.toString()) else poiListView?.visibility = View.GONE
                openPoiSearchViewHandle?.invoke(hasFocus)
            }
            searchEditText?.setOnEditorActionListener { v, _, _ ->
                searchPoi(v.text.toString())
                true
            }
            poiListView?.setOnItemClickListener { _, _, position, _ ->
                locationValue?.putAnyOfCrude("location", shownPoiList[position].name)
                searchEditText?.clearFocus()
                poiListView?.visibility = View.GONE
                showLocation()
            }
        }
        if (locationValue == null && locationEnabled) startLocation() else showLocation()
        return view
    }

    // 按关键字在附近地点中搜索
    protected fun searchPoi(key: String) {
        shownPoiList = poiList.filter { it.name.contains(key) || it.address.contains(key) }
        poiListView?.adapter = ArrayAdapter(context, android.R.layout.simple_list_item_1, shownPoiList.map { it.name })
        poiListView?.visibility = View.VISIBLE
    }

    private fun startLocation() {
        val helper = locationHelper ?: LocationHelper(activity).also { locationHelper = it }
        helper.startLocation { geoInfo ->
            if (geoInfo != null) {
                locationValue = geoInfo
                showLocation()
                if (interactionEnabled) {
                    geoCoder.reverseGeoCode(ReverseGeoCodeOption().location(LatLng(geoInfo.parseDouble("latitude"), geoInfo.parseDouble("longtitude"))))
                }
            }
        }
    }

    private fun selectPoint(point: LatLng) {
        locationValue = JSONObject().apply {
            putAnyOfCrude("location", "")
            putAnyOfCrude("latitude", point.latitude)
            putAnyOfCrude("longtitude", point.longitude)
        }
        showLocation()
        geoCoder.reverseGeoCode(ReverseGeoCodeOption().location(point))
    }

    private fun reverseGeoCodeResultEvent(result: ReverseGeoCodeResult?) {
        result ?: return
        poiList = result.poiList
        val address = result.address.ifEmpty { poiList.firstOrNull()?.address.orEmpty() }
        if (address.isNotEmpty()) {
            locationValue?.putAnyOfCrude("location", address)
            showLocation()
        }
    }

    private fun showLocation() {
        val json = locationValue ?: return
        locationTextView?.text = json.parseString("location")
        val latitude = json.parseDouble("latitude")
        val longitude = json.parseDouble("longtitude").let { if (it == 0.0) json.parseDouble("longitude") else it }
        if (latitude == 0.0 && longitude == 0.0) return
        val point = LatLng(latitude, longitude)
        val map = mapView?.map ?: return
        map.clear()
        map.addOverlay(MarkerOptions().position(point).icon(BitmapDescriptorFactory.fromResource(R.mipmap.pin_red_gg002)))
        map.setMapStatus(MapStatusUpdateFactory.newMapStatus(MapStatus.Builder().target(point).zoom(zoomLevel ?: 18f).build()))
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

    fun setLocationEnabled(enabled: Boolean) {
        locationEnabled = enabled
    }

    fun setInteractionEnabled(enabled: Boolean) {
        interactionEnabled = enabled
    }

    fun setLocationJson(json: JSONObject) {
        locationValue = json
    }

    fun getLocationJson(): JSONObject? = locationValue

    fun setZoomLevel(level: Float?) {
        zoomLevel = level
    }

    fun bindOpenPoiSearchView(handle: (Boolean) -> Unit) {
        openPoiSearchViewHandle = handle
    }
}
