package com.talvidor.crmv.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.ArrayAdapter
import android.widget.GridView
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.talvidor.crmv.Global
import com.talvidor.crmv.R
import com.talvidor.crmv.extents.parseBoolean
import com.talvidor.crmv.extents.parseJSONArray
import com.talvidor.crmv.extents.parseString
import com.talvidor.crmv.extents.toJSONArray
import com.talvidor.crmv.extents.toJSONList
import com.talvidor.crmv.helper.ExternalStorageHelper
import com.talvidor.crmv.helper.FileHelper
import com.talvidor.crmv.helper.HttpRequestHelper
import com.talvidor.crmv.helper.LanguagesHelper
import com.talvidor.crmv.helper.ModuleHelper
import com.talvidor.crmv.helper.PhotoHelper
import com.talvidor.crmv.helper.UrlHelper
import com.talvidor.crmv.views.CustomTitleView
import com.talvidor.crmv.widget.WaitDialog
import org.json.JSONObject
import java.io.File

/**
 * Field photos (外勤拍照) of one record (HOST_MODULE_ID, HOST_OBJECT_ID): the photos come from
 * "<path>/getPhoto"; a new photo is taken with the camera, uploaded and added through ENTER_URL, or
 * "<path>/photo" when none is given.
 */
class OutsideRecordPhotoListActivity : Activity() {

    private var hostModuleId = ""
    private var hostObjectId = ""
    private var enterUrl = ""
    private val photoList = mutableListOf<JSONObject>()
    private var adapter: ArrayAdapter<JSONObject>? = null
    private var photoFile: File? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_outside_record_photo_list)
        hostModuleId = intent.getStringExtra("HOST_MODULE_ID") ?: ""
        hostObjectId = intent.getStringExtra("HOST_OBJECT_ID") ?: ""
        enterUrl = intent.getStringExtra("ENTER_URL") ?: UrlHelper.insertPhotoRecordUrl(hostModuleId)
        findViewById<CustomTitleView>(R.id.title_view).apply {
            setTitle("外勤照片")
            setRightTitle("拍照")
            bindBack { finish() }
            bindRight {
                val file = ExternalStorageHelper.createPhotoPath(this@OutsideRecordPhotoListActivity)
                val intent = PhotoHelper.goCamera(this@OutsideRecordPhotoListActivity, file) ?: return@bindRight
                photoFile = file
                startActivityForResult(intent, 1)
            }
        }
        adapter = object : ArrayAdapter<JSONObject>(this, 0, photoList) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val imageView = convertView as? ImageView ?: ImageView(context).apply {
                    layoutParams = AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 300)
                    scaleType = ImageView.ScaleType.CENTER_CROP
                }
                Glide.with(context).load(UrlHelper.getFileAddress(getItem(position)!!.parseString("name")))
                        .placeholder(R.mipmap.default_image).into(imageView)
                return imageView
            }
        }
        findViewById<GridView>(R.id.grid_view).adapter = adapter
        loadPhotos()
    }

    private fun loadPhotos() {
        val parameters = mapOf("id" to hostObjectId, "moduleId" to ModuleHelper.getUnderLineModuleId(hostModuleId))
        HttpRequestHelper.requestOfPost(UrlHelper.getPhotoData(hostModuleId), parameters) { success, result ->
            if (!success || !result.parseBoolean("success")) return@requestOfPost Global.showMessage(LanguagesHelper.errorRequestDataFailure)
            photoList.clear()
            photoList.addAll(result.parseJSONArray("data").toJSONList())
            adapter?.notifyDataSetChanged()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val file = photoFile ?: return
        if (requestCode != 1 || resultCode != Activity.RESULT_OK || !file.exists()) return
        val dialog = WaitDialog.showProgressDialog(this, "")
        FileHelper.uploadFiles(this, listOf(JSONObject().put("localPath", file.absolutePath))) { files ->
            if (files.isEmpty()) {
                dialog.dismiss()
                return@uploadFiles Global.showMessage(LanguagesHelper.errorOperationFailure)
            }
            val parameters = mapOf("id" to hostObjectId, "moduleId" to ModuleHelper.getUnderLineModuleId(hostModuleId),
                    "photo" to files.toJSONArray().toString())
            HttpRequestHelper.requestOfPost(enterUrl, parameters) { success, result ->
                dialog.dismiss()
                if (success && result.parseBoolean("success")) loadPhotos()
                else Global.showMessage(result.parseString("msg").ifEmpty { LanguagesHelper.errorOperationFailure })
            }
        }
    }
}
