package com.talvidor.crmv.activity

import android.app.Activity
import android.app.AlertDialog
import android.app.DatePickerDialog
import android.os.Bundle
import android.view.View
import com.baidu.mapapi.map.BitmapDescriptorFactory
import com.baidu.mapapi.map.MapStatusUpdateFactory
import com.baidu.mapapi.map.MapView
import com.baidu.mapapi.map.MarkerOptions
import com.baidu.mapapi.map.PolylineOptions
import com.baidu.mapapi.model.LatLng
import com.baidu.mapapi.model.LatLngBounds
import com.talvidor.crmv.Global
import com.talvidor.crmv.R
import com.talvidor.crmv.extents.*
import com.talvidor.crmv.helper.*
import com.talvidor.crmv.views.CustomTitleView
import com.talvidor.crmv.views.EmpLocusOperationView
import com.talvidor.crmv.widget.WaitDialog
import org.json.JSONObject
import java.util.Calendar
import java.util.Date

/**
 * 实时轨迹: the employee's track of one day (locus/detailInfoList) drawn on the map, the list of its
 * points, and reporting the current position (locus/batchInsert).
 */
class EmpLocusActivity : Activity() {

    private var mapView: MapView? = null
    private var operationView: EmpLocusOperationView? = null
    private var locationHelper: LocationHelper? = null
    private var date = Date()
    // 轨迹点 {latitude, longtitude, location, locusTime}
    private var locusList = listOf<JSONObject>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_emp_locus)

        val titleView = findViewById<View>(R.id.title_view) as? CustomTitleView
        titleView?.setTitle(intent.getStringExtra("ENTER_TITLE") ?: "实时轨迹")
        titleView?.bindBack { onBackPressed() }
        mapView = findViewById<View>(R.id.map_view) as? MapView

        operationView = findViewById<View>(R.id.operation_view) as? EmpLocusOperationView
        operationView?.bindSelectDate {
            val c = Calendar.getInstance().also { it.time = date }
            DatePickerDialog(this, { _, y, m, d ->
                date = DateHelper.getDateForYmd(y, m + 1, d)
                loadLocus()
            }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show()
        }
        operationView?.bindReportLocation { locationHelper?.startLocation() }
        operationView?.bindLookDetails { showDetails() }

        locationHelper = LocationHelper(this)
        locationHelper?.isNeedReverseGeoCode = true
        locationHelper?.bindResponse { geo -> if (geo != null) reportLocation(geo) }
        PermissionHelper.checkLocationPermission(this, 0)
        loadLocus()
    }

    override fun onDestroy() {
        locationHelper?.stopLocation()
        mapView?.onDestroy()
        super.onDestroy()
    }

    private fun request(url: String, params: Map<String, Any?>?, response: (JSONObject) -> Unit) {
        val loading = WaitDialog.showProgressDialog(this, "")
        HttpRequestHelper.requestOfBgThreadPost(url, params) { isSuccess, data ->
            loading.dismiss()
            if (isSuccess && data.parseBoolean("success")) response(data)
            else Global.showMessage(data.parseString("msg").ifEmpty { LanguagesHelper.errorRequestDataFailure })
        }
    }

    private fun point(locus: JSONObject) = LatLng(locus.parseDouble("latitude"), locus.parseDouble("longtitude"))

    private fun showPoints(points: List<LatLng>) {
        if (points.isEmpty()) return
        mapView?.map?.animateMapStatus(MapStatusUpdateFactory.newLatLngBounds(LatLngBounds.Builder().apply { points.forEach { include(it) } }.build()))
    }

    private fun loadLocus() {
        operationView?.setDateTitle(date.toStringOfYMDPattern() + " " + date.dateWeekText())
        val params = mapOf("empId" to LoginHelper.accountModel.id, "date" to date.toStringOfYMDPattern())
        request(UrlHelper.locusEmpLocusInfoUrl, params) { result ->
            locusList = result.parseJSONArray("data").toJSONList()
            val points = locusList.map { point(it) }
            val map = mapView?.map ?: return@request
            map.clear()
            if (points.size > 1) map.addOverlay(PolylineOptions().width(8).color(0xAA3388FF.toInt()).points(points))
            listOfNotNull(points.firstOrNull(), points.lastOrNull()).distinct().forEach {
                map.addOverlay(MarkerOptions().position(it).icon(BitmapDescriptorFactory.fromResource(R.mipmap.pin_red_gg002)))
            }
            showPoints(points)
        }
    }

    private fun showDetails() {
        val items = locusList.map { "${it.parseString("locusTime")}  ${it.parseString("location")}" }
        AlertDialog.Builder(this).setTitle(LanguagesHelper.uiEmpLocusDetailsList)
                .setItems(items.toTypedArray()) { _, i -> showPoints(listOf(point(locusList[i]))) }
                .setNegativeButton(LanguagesHelper.operationCancel, null).show()
    }

    private fun reportLocation(geo: JSONObject) {
        val locus = JSONObject().put("latitude", geo.opt("latitude")).put("longtitude", geo.opt("longtitude"))
                .put("location", geo.parseString("location")).put("locusTime", Date().toStringOfDefaultPattern())
        request(UrlHelper.locusUploadLocusDatas, mapOf("datas" to listOf(locus).toJSONArray().toString())) {
            Global.showMessage(LanguagesHelper.uiEmpLocusUploadLocation + " " + geo.parseString("location"))
            if (date.toStringOfYMDPattern() == Date().toStringOfYMDPattern()) loadLocus()
        }
    }
}
