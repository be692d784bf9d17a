package com.talvidor.crmv.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.baidu.mapapi.map.BitmapDescriptorFactory
import com.baidu.mapapi.map.MapStatusUpdateFactory
import com.baidu.mapapi.map.MapView
import com.baidu.mapapi.map.MarkerOptions
import com.baidu.mapapi.model.LatLng
import com.baidu.mapapi.model.LatLngBounds
import com.bumptech.glide.Glide
import com.talvidor.crmv.Global
import com.talvidor.crmv.R
import com.talvidor.crmv.extents.*
import com.talvidor.crmv.helper.*
import com.talvidor.crmv.viewModels.OutworkerClockInFieldModel
import com.talvidor.crmv.viewModels.OutworkerClockInViewDataModel
import com.talvidor.crmv.views.CustomTitleView
import com.talvidor.crmv.widget.WaitDialog
import org.json.JSONObject
import java.io.File

/**
 * 外勤打卡: VIEW_TYPE 1 (default) clocks in outside the office, going to work (atdData/insertHw)
 * or, once that is done, going off work (atdData/updateHw), as atdData/hwCheckState tells;
 * VIEW_TYPE 2 shows the clock-ins of ATD_DATA.
 */
class OutworkerClockInActivity : Activity() {

    companion object {
        const val REQUEST_CODE_PHOTOGRAPH = 3201
        const val FIELD_TYPE_TEXT = 1
        const val FIELD_TYPE_FILE = 2
    }

    private var mapView: MapView? = null
    private var contentLayout: LinearLayout? = null
    private var locationHelper: LocationHelper? = null
    private var geoInfo: JSONObject? = null
    private var atdData = JSONObject()
    // 1 上班打卡, 2 下班打卡, 0 已完成
    private var clockInType = 0
    private var fieldList = listOf<OutworkerClockInFieldModel>()
    private var photoField: OutworkerClockInFieldModel? = null
    private var photoFile: File? = null
    private val editTexts = mutableMapOf<OutworkerClockInFieldModel, EditText>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_outworker_clock_in)

        val titleView = findViewById<View>(R.id.title_view) as? CustomTitleView
        titleView?.setTitle(intent.getStringExtra("ENTER_TITLE") ?: "")
        titleView?.bindBack { onBackPressed() }
        titleView?.bindRight { submit() }
        mapView = findViewById<View>(R.id.map_view) as? MapView
        contentLayout = findViewById<View>(R.id.content_layout) as? LinearLayout

        if (intent.getIntExtra("VIEW_TYPE", 1) == 2) {
            showAtdData((intent.getStringExtra("ATD_DATA") ?: "").toJSONObject())
            return
        }
        titleView?.setRightTitle(LanguagesHelper.operationSubmit)
        locationHelper = LocationHelper(this)
        locationHelper?.isNeedReverseGeoCode = true
        locationHelper?.bindResponse { geo ->
            if (geo != null) {
                geoInfo = geo
                fieldList.firstOrNull { it.name == "location" }?.valueText = geo.parseString("location")
                showFields()
                showMarkers(listOf(LatLng(geo.parseDouble("latitude"), geo.parseDouble("longtitude"))))
            }
        }
        PermissionHelper.checkLocationPermission(this, 0)
        locationHelper?.startLocation()
        checkState()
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

    /** Today's record: none yet means going to work, no second time means going off work. */
    private fun checkState() {
        request(UrlHelper.outworkerClockInState, null) { result ->
            atdData = result.parseJSONObject("data")
            clockInType = when {
                atdData.parseString("firstAtdTime").isEmpty() -> 1
                atdData.parseString("secondAtdTime").isEmpty() -> 2
                else -> 0
            }
            if (clockInType == 0) {
                (findViewById<View>(R.id.title_view) as? CustomTitleView)?.setRightTitle("")
                showAtdData(atdData)
                return@request
            }
            (findViewById<View>(R.id.title_view) as? CustomTitleView)?.setRightTitle(
                    if (clockInType == 1) LanguagesHelper.uiOutworkerClockInGoToWorkClockIn else LanguagesHelper.uiOutworkerClockInGoOffWorkClockIn)
            fieldList = listOf(OutworkerClockInFieldModel(LanguagesHelper.uiAttendanceCurrentLocation, "location", FIELD_TYPE_TEXT, false),
                    OutworkerClockInFieldModel(LanguagesHelper.uiWorkAttendanceRemark, "remark", FIELD_TYPE_TEXT, true),
                    OutworkerClockInFieldModel(LanguagesHelper.uiWorkAttendancePhoto, "photo", FIELD_TYPE_FILE, true))
            fieldList[0].valueText = geoInfo?.parseString("location") ?: ""
            contentLayout?.removeAllViews()
            if (clockInType == 2) addViewData(OutworkerClockInViewDataModel(atdData, 1))
            showFields()
        }
    }

    private fun showAtdData(data: JSONObject) {
        contentLayout?.removeAllViews()
        val points = mutableListOf<LatLng>()
        for (type in 1..2) {
            val model = OutworkerClockInViewDataModel(data, type)
            if (model.subtitle.isEmpty() && model.title.isEmpty()) continue
            addViewData(model)
            val prefix = if (type == 1) "first" else "second"
            val remark = OutworkerClockInFieldModel(LanguagesHelper.uiWorkAttendanceRemark, prefix + "Remark", FIELD_TYPE_TEXT, false)
            remark.valueText = data.parseString(prefix + "Remark")
            val photo = OutworkerClockInFieldModel(LanguagesHelper.uiWorkAttendancePhoto, prefix + "Photo", FIELD_TYPE_FILE, false)
            photo.setFileArray(data.parseString(prefix + "Photo").toJSONArray().toJSONList())
            listOf(remark, photo).forEach { addField(it) }
            points.add(LatLng(model.latitude, model.longitude))
        }
        showMarkers(points)
    }

    private fun addViewData(model: OutworkerClockInViewDataModel) {
        val view = LayoutInflater.from(this).inflate(R.layout.outworker_clock_in_field_item, contentLayout, false)
        (view.findViewById<View>(R.id.title_text_view) as? TextView)?.text = model.rightText + "  " + model.subtitle
        (view.findViewById<View>(R.id.value_edit_text) as? EditText)?.apply { setText(model.title); isEnabled = false }
        contentLayout?.addView(view)
    }

    private fun showFields() {
        if (clockInType == 0) return
        syncTexts()
        editTexts.clear()
        val keep = if (clockInType == 2) 1 else 0
        contentLayout?.let { while (it.childCount > keep) it.removeViewAt(keep) }
        fieldList.forEach { addField(it) }
    }

    private fun addField(field: OutworkerClockInFieldModel) {
        val view = LayoutInflater.from(this).inflate(R.layout.outworker_clock_in_field_item, contentLayout, false)
        (view.findViewById<View>(R.id.title_text_view) as? TextView)?.text = field.title
        val editText = view.findViewById<View>(R.id.value_edit_text) as? EditText
        val photoLayout = view.findViewById<View>(R.id.photo_layout) as? LinearLayout
        if (field.type == FIELD_TYPE_TEXT) {
            editText?.setText(field.valueText)
            editText?.hint = if (field.isEditable) field.placeholder else ""
            editText?.isEnabled = field.isEditable
            if (field.isEditable && editText != null) editTexts[field] = editText
        } else {
            editText?.visibility = View.GONE
            val size = DeviceHelper.getPixel(this, 60f)
            field.filePathArray.forEach { path ->
                val imageView = ImageView(this)
                imageView.scaleType = ImageView.ScaleType.CENTER_CROP
                Glide.with(this).load(path).placeholder(R.mipmap.default_image).into(imageView)
                photoLayout?.addView(imageView, LinearLayout.LayoutParams(size, size))
            }
            if (field.isEditable && field.filePathArray.size < 4) {
                val cameraView = ImageView(this)
                cameraView.setImageResource(R.mipmap.field_add_photo)
                cameraView.setOnClickListener { takePhoto(field) }
                photoLayout?.addView(cameraView, LinearLayout.LayoutParams(size, size))
            }
        }
        contentLayout?.addView(view)
    }

    private fun syncTexts() {
        editTexts.forEach { (field, editText) -> field.valueText = editText.text.toString() }
    }

    private fun showMarkers(points: List<LatLng>) {
        val map = mapView?.map ?: return
        map.clear()
        points.forEach { map.addOverlay(MarkerOptions().position(it).icon(BitmapDescriptorFactory.fromResource(R.mipmap.pin_red_gg002))) }
        if (points.isNotEmpty()) map.animateMapStatus(MapStatusUpdateFactory.newLatLngBounds(LatLngBounds.Builder().apply { points.forEach { include(it) } }.build()))
    }

    private fun takePhoto(field: OutworkerClockInFieldModel) {
        val file = ExternalStorageHelper.createPhotoPath(this)
        val intent = PhotoHelper.goCamera(this, file) ?: return
        photoField = field
        photoFile = file
        startActivityForResult(intent, REQUEST_CODE_PHOTOGRAPH)
    }

    private fun submit() {
        if (clockInType == 0) return
        val geo = geoInfo
        if (geo == null) {
            locationHelper?.startLocation()
            return
        }
        syncTexts()
        val remark = fieldList.first { it.name == "remark" }
        val photo = fieldList.first { it.name == "photo" }
        val loading = WaitDialog.showProgressDialog(this, "")
        FileHelper.uploadFiles(this, photo.valueJSONArray.toList()) { files ->
            loading.dismiss()
            if (files.size < photo.valueJSONArray.size) {
                Global.showMessage(LanguagesHelper.errorFileUploadFailure)
                return@uploadFiles
            }
            val params = linkedMapOf<String, Any?>("location" to geo.parseString("location"),
                    "latitude" to geo.parseString("latitude"), "longtitude" to geo.parseString("longtitude"),
                    "remark" to remark.valueText, "photo" to files.toJSONArray().toString())
            if (clockInType == 2) params["id"] = atdData.parseString("id")
            val url = if (clockInType == 1) UrlHelper.outworkerClockInOfGoToWork else UrlHelper.outworkerClockInOfGoOffWork
            request(url, params) { result ->
                Global.showMessage(result.parseString("msg").ifEmpty { LanguagesHelper.operationSubmit })
                checkState()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode != REQUEST_CODE_PHOTOGRAPH || resultCode != Activity.RESULT_OK) return
        val file = photoFile ?: return
        val path = FileHelper.compressImage(this, file.path).ifEmpty { file.path }
        photoField?.setFile(JSONObject().put("localPath", path).put("orgName", file.name))
        showFields()
    }
}
