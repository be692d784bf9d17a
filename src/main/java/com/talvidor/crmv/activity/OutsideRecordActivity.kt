package com.talvidor.crmv.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.talvidor.crmv.Global
import com.talvidor.crmv.R
import com.talvidor.crmv.dataModels.FieldModel
import com.talvidor.crmv.extents.*
import com.talvidor.crmv.helper.*
import com.talvidor.crmv.viewModels.OutsideRecordFieldModel
import com.talvidor.crmv.views.CustomTitleView
import com.talvidor.crmv.widget.WaitDialog
import org.json.JSONObject
import java.io.File

/**
 * 外勤记录: signs on at the current place without a parent record, filling the fields of the
 * outsite_record module's "outsiteRecordSignOn" view, and submits to outsiteRecord/signon with the
 * location, device and battery like the record-bound sign-on form.
 */
class OutsideRecordActivity : Activity() {

    companion object {
        const val MODULE_ID = "outsite_record"
        const val REQUEST_CODE_FIELD_EDIT = 3301
        const val REQUEST_CODE_SELECT_RECORD = 3302
        const val REQUEST_CODE_PHOTOGRAPH = 3303
    }

    private var fieldLayout: LinearLayout? = null
    private var locationHelper: LocationHelper? = null
    private var geoInfo: JSONObject? = null
    private var fieldList = listOf<OutsideRecordFieldModel>()
    private var currentField: OutsideRecordFieldModel? = null
    private var photoFile: File? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_outside_record)

        val titleView = findViewById<View>(R.id.title_view) as? CustomTitleView
        titleView?.setTitle(intent.getStringExtra("ENTER_TITLE") ?: "外勤记录")
        titleView?.bindBack { onBackPressed() }
        titleView?.setRightTitle(LanguagesHelper.operationSubmit)
        titleView?.bindRight { submit() }
        fieldLayout = findViewById<View>(R.id.field_layout) as? LinearLayout

        locationHelper = LocationHelper(this)
        locationHelper?.isNeedReverseGeoCode = true
        locationHelper?.bindResponse { geo ->
            if (geo != null) {
                geoInfo = geo
                showFields()
            }
        }
        PermissionHelper.checkLocationPermission(this, 0)
        locationHelper?.startLocation()

        val loading = WaitDialog.showProgressDialog(this, "")
        ModuleHelper.getModule(this, MODULE_ID) { module ->
            loading.dismiss()
            val view = module.getViewModel("outsiteRecordSignOn")
            if (view == null) {
                Global.showMessage(LanguagesHelper.hintViewNotConfigure)
                return@getModule
            }
            fieldList = view.fieldSet.filter { it.parseString("xtype") !in listOf("hiddenfield", "splitter") }
                    .mapIndexed { index, field -> OutsideRecordFieldModel(field, index) }
            showFields()
        }
    }

    override fun onDestroy() {
        locationHelper?.stopLocation()
        super.onDestroy()
    }

    private fun photos(field: OutsideRecordFieldModel) = (field.value as? List<*>)?.filterIsInstance<JSONObject>() ?: listOf()

    private fun showFields() {
        fieldLayout?.removeAllViews()
        fieldList.forEach { field ->
            val row = LayoutInflater.from(this).inflate(android.R.layout.simple_list_item_2, fieldLayout, false)
            (row.findViewById<View>(android.R.id.text1) as? TextView)?.text = field.fieldModel.label
            (row.findViewById<View>(android.R.id.text2) as? TextView)?.text = when (field.fieldModel.xtype) {
                FieldModel.FieldType.LOCATION_FIELD -> geoInfo?.parseString("location") ?: ""
                FieldModel.FieldType.PHOTO_FIELD -> photos(field).joinToString(" ") { it.parseString("orgName") }
                FieldModel.FieldType.SELECT_FIELD, FieldModel.FieldType.SELECT_LIST_FIELD -> field.showString
                else -> field.value?.toString() ?: ""
            }
            row.setOnClickListener { editField(field) }
            fieldLayout?.addView(row)
        }
    }

    private fun editField(field: OutsideRecordFieldModel) {
        currentField = field
        val fieldModel = field.fieldModel
        when (fieldModel.xtype) {
            FieldModel.FieldType.LOCATION_FIELD -> locationHelper?.startLocation()
            FieldModel.FieldType.PHOTO_FIELD -> {
                val file = ExternalStorageHelper.createPhotoPath(this)
                val intent = PhotoHelper.goCamera(this, file) ?: return
                photoFile = file
                startActivityForResult(intent, REQUEST_CODE_PHOTOGRAPH)
            }
            FieldModel.FieldType.SELECT_LIST_FIELD -> {
                val intent = Intent(this, ListActivity2::class.java)
                intent.putExtra("MODULE_ID", fieldModel.moduleId)
                intent.putExtra("VIEW_ID", fieldModel.viewId)
                intent.putExtra("SELECT_TYPE", 1)
                startActivityForResult(intent, REQUEST_CODE_SELECT_RECORD)
            }
            else -> {
                val intent = Intent(this, FieldEditActivity::class.java)
                intent.putExtra("FIELD_MODEL", fieldModel.fieldJson.toString())
                intent.putExtra("FIELD_VALUE", field.value?.toString())
                intent.putExtra("READONLY", false)
                fieldModel.options?.let { intent.putExtra("OPTION_LIST", it.toJSONArray().toString()) }
                startActivityForResult(intent, REQUEST_CODE_FIELD_EDIT)
            }
        }
    }

    private fun uploadPhotos(fields: List<OutsideRecordFieldModel>, done: () -> Unit) {
        val field = fields.firstOrNull() ?: return done()
        FileHelper.uploadFiles(this, photos(field)) { files ->
            field.value = files
            uploadPhotos(fields.drop(1), done)
        }
    }

    private fun submit() {
        val geo = geoInfo
        if (geo == null) {
            locationHelper?.startLocation()
            return
        }
        val loading = WaitDialog.showProgressDialog(this, "")
        uploadPhotos(fieldList.filter { it.fieldModel.xtype == FieldModel.FieldType.PHOTO_FIELD }) {
            val params = linkedMapOf<String, Any?>()
            geo.keys().forEach { params[it] = geo.opt(it) }
            fieldList.forEach { field ->
                val name = field.fieldModel.name ?: return@forEach
                val value = field.value ?: return@forEach
                when (field.fieldModel.xtype) {
                    FieldModel.FieldType.SELECT_LIST_FIELD -> params[name.substringBefore(".")] = (value as? JSONObject)?.parseString("id")
                    FieldModel.FieldType.PHOTO_FIELD -> params[name] = photos(field).toJSONArray().toString()
                    FieldModel.FieldType.LOCATION_FIELD -> {}
                    else -> params[name] = value.toString()
                }
            }
            params["moduleId"] = MODULE_ID
            params["mac"] = DeviceHelper.getUniqueIndication(contentResolver)
            params["model"] = DeviceHelper.getDeviceModel() + "-v" + DeviceHelper.getAppVersion(this)
            params["eleQuantity"] = DeviceHelper.batteryPercent ?: ""
            HttpRequestHelper.requestOfBgThreadPost(UrlHelper.insertSignOnRecordUrl(MODULE_ID), params) { isSuccess, data ->
                loading.dismiss()
                if (isSuccess && data.parseBoolean("success")) {
                    setResult(Activity.RESULT_OK)
                    finish()
                } else {
                    Global.showMessage(data.parseString("msg").ifEmpty { LanguagesHelper.errorSubmitFailure })
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val field = currentField
        if (resultCode != Activity.RESULT_OK || field == null) return
        when (requestCode) {
            REQUEST_CODE_FIELD_EDIT -> field.value = data?.getStringExtra("FIELD_VALUE")
            REQUEST_CODE_SELECT_RECORD -> field.value = data?.getStringExtra("RECORD_DATA")?.toJSONObject()
            REQUEST_CODE_PHOTOGRAPH -> {
                val file = photoFile ?: return
                val path = FileHelper.compressImage(this, file.path).ifEmpty { file.path }
                field.value = photos(field) + JSONObject().put("localPath", path).put("orgName", file.name)
            }
        }
        showFields()
    }
}
