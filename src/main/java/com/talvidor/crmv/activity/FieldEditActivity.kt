/*
 * Edits one form field and returns its new value to the caller. Intent extras supply the field
 * model, current value and options, and the field's xtype picks either a fragment or a read-only
 * HTML view. Lambda fields wired into each fragment bring user actions back here: pickers finish
 * at once, text, number, multi-select, location and file fields finish from the title bar's right
 * button, and detail fields finish on back. Detail rows are added or edited through FormActivity
 * and ListActivity2, merged in onActivityResult, recalculated by formulas, and counted up from
 * camera or hardware barcode scans.
 */
package com.talvidor.crmv.activity

import android.Manifest
import android.app.Activity
import android.app.Fragment
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.device.ScanDevice
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.support.v4.content.ContextCompat
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import android.widget.VideoView
import com.anhdxy.picturegallery.util.Anhdxy
import com.baidu.location.BDLocation
import com.baidu.location.BDLocationListener
import com.google.zxing.activity.CaptureActivity
import com.talvidor.crmv.Global
import com.talvidor.crmv.R
import com.talvidor.crmv.dataModels.FieldModel
import com.talvidor.crmv.extents.parseBoolean
import com.talvidor.crmv.extents.parseInt
import com.talvidor.crmv.extents.parseJSONArray
import com.talvidor.crmv.extents.parseJSONObject
import com.talvidor.crmv.extents.parseOptString
import com.talvidor.crmv.extents.parseString
import com.talvidor.crmv.extents.putAny
import com.talvidor.crmv.extents.toJSONArray
import com.talvidor.crmv.extents.toJSONList
import com.talvidor.crmv.extents.toJSONObject
import com.talvidor.crmv.extents.toStringList
import com.talvidor.crmv.extents.toStringOfDefaultPattern
import com.talvidor.crmv.fragment.FieldEditDetailFragment
import com.talvidor.crmv.fragment.FieldEditFileFragment
import com.talvidor.crmv.fragment.FieldEditInputTextFragment
import com.talvidor.crmv.fragment.FieldEditLocationFragment
import com.talvidor.crmv.fragment.FieldEditLocationGGFragment
import com.talvidor.crmv.fragment.FieldEditMultiSelectFragment
import com.talvidor.crmv.fragment.FieldEditProvinceCityFragment
import com.talvidor.crmv.fragment.FieldEditSelectFragment
import com.talvidor.crmv.fragment.FieldEditSelectListTreeFragment
import com.talvidor.crmv.helper.ExternalStorageHelper
import com.talvidor.crmv.helper.FieldHelper
import com.talvidor.crmv.helper.FileHelper
import com.talvidor.crmv.helper.FormulaHelper
import com.talvidor.crmv.helper.HttpRequestHelper
import com.talvidor.crmv.helper.LanguagesHelper
import com.talvidor.crmv.helper.LoginHelper
import com.talvidor.crmv.helper.ModuleHelper
import com.talvidor.crmv.helper.ParametersHelper
import com.talvidor.crmv.helper.PhotoHelper
import com.talvidor.crmv.helper.SoftKeyBoardListener
import com.talvidor.crmv.helper.UrlHelper
import com.talvidor.crmv.service.EventBusMessage
import com.talvidor.crmv.service.EventBusMessageType
import com.talvidor.crmv.service.EventBusService
import com.talvidor.crmv.util.LocationUtil
import com.talvidor.crmv.util.SelectMediaUtil
import com.talvidor.crmv.views.BatchOperationView
import com.talvidor.crmv.views.CustomTitleView
import com.talvidor.crmv.views.ShowBigPictureView
import com.talvidor.crmv.widget.SheetDialog
import com.talvidor.crmv.widget.WaitDialog
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.io.Serializable
import java.math.BigDecimal
import java.text.SimpleDateFormat
import java.util.Date
import jp.wasabeef.richeditor.RichEditor
import org.json.JSONArray
import org.json.JSONObject

// 字段编辑页面
class FieldEditActivity: Activity(), BDLocationListener {
    /**
     * Codes 1 to 4 are used for runtime permission prompts and codes 3001 to 3006 for activity
     * results. onActivityResult also handles the literal codes 66 and 258, which are not named
     * here.
     */
    companion object {
        const val WRITE_EXTERNAL_STORAGE = 1
        const val OPEN_CAMERA = 2
        const val OPEN_ALBUM = 3
        const val CROP_IMAGE = 4
        const val REQUEST_CODE_ACTION_IMAGE_CAPTURE = 3001
        const val REQUEST_CODE_ACTION_GET_CONTENT = 3002
        const val REQUEST_CODE_EDIT_DETAIL = 3003
        const val REQUEST_CODE_SELECT_DETAIL = 3004
        const val REQUEST_CODE_ALBUM_MULTI_SELECT = 3005
        const val REQUEST_CODE_SCAN = 3006

        /**
         * Keys read in initEnterData. A launching screen must use these same strings, and any
         * extra it leaves out falls back to a default.
         */
        const val INTENT_EXTRA_FIELD_MODEL = "FIELD_MODEL"
        const val INTENT_EXTRA_FIELD_VALUE = "FIELD_VALUE"
        const val INTENT_EXTRA_OPTION_LIST = "OPTION_LIST"
        const val INTENT_EXTRA_READONLY = "READONLY"
        const val INTENT_EXTRA_AREA_LIST = "AREA_LIST"
        const val INTENT_EXTRA_ENTER_TITLE = "ENTER_TITLE"
        /**
         * Has the same key string as INTENT_EXTRA_FIELD_VALUE, so the value sent back and the
         * value received share one extra name.
         */
        const val INTENT_EXTRA_BACK_EFFERENT_FIELD_VALUE = "FIELD_VALUE"
        const val INTENT_EXTRA_SUPER_FORM_VALUES = "SUPER_FORM_VALUES"
        const val INTENT_EXTRA_LINKAGE_REGEX_LIST = "LINKAGE_REGEX_LIST"
        // 从明细编辑页带回的明细值
        const val INTENT_EXTRA_BACK_PASS_FORM_VALUES = "FORM_VALUES"
        /**
         * Carries a JSON array of rows instead of a single object. onActivityResult uses this only
         * when FORM_VALUES is absent.
         */
        const val INTENT_EXTRA_BACK_PASS_FORM_VALUES1 = "FORM_VALUES1"
        /**
         * JSON array of field names whose formula results must be stored as date strings. It is
         * copied into dateS before rows are merged.
         */
        const val INTENT_EXTRA_BACK_PASS_DATES = "DATE_VALUES"
        /**
         * When true, the detail fragment receives setAddEnable(false).
         */
        const val INTENT_EXTRA_DISABLE_DETAIL_ADD = "DISABLE_DETAIL_ADD"
    }
    /**
     * Selection limit used only when the album is reopened from onRequestPermissionsResult after
     * the user grants the permission.
     */
    var max = 9
    /**
     * Set by openCamera before the camera starts, and read back when
     * REQUEST_CODE_ACTION_IMAGE_CAPTURE returns.
     */
    private var photographFilePath: File? = null
    /**
     * Created in createDetailFragment only when the view model's isKaiNeng value is "true".
     * Otherwise it stays null and every scanDevice?. call does nothing.
     */
    var scanDevice:ScanDevice? = null
    /**
     * Broadcast action that mScanReceiver is registered for in onResume.
     */
    private val SCAN_ACTION = "scan.rcv.message"
    val selectMediaUtil = SelectMediaUtil()
    // 记录时间类型字段名
    var dateS = listOf<String>()
    /**
     * Built in initEnterData. Almost every handler reads it, so it must be set before the title
     * bar and fragments are created.
     */
    private var fieldModel: FieldModel? = null
    /**
     * Raw incoming value. Its form depends on xtype: plain text for inputs, JSON for location, a
     * file list for photos, detail rows, or HTML.
     */
    private var fieldValue = ""
    /**
     * Options for SELECT_FIELD, parsed from the OPTION_LIST JSON array.
     */
    private var optionList = listOf<JSONObject>()
    /**
     * Defaults to true both here and when the READONLY extra is missing, so the caller has to
     * grant editing explicitly.
     */
    private var readonly = true
    private var areaList = listOf<String>()
    /**
     * When not empty, it replaces the field label as the page title.
     */
    private var enterTitle = ""
    /**
     * Extra rules passed to FieldHelper.validateFieldValueOfBase for text and number fields.
     */
    private var linkageRegexList = listOf<JSONObject>()
    // 上级表单值
    private var superFormValues: JSONObject? = null
    private var disableDetailAdd = false
    /**
     * Created and registered in onCreate only for detail fields, and unregistered in onDestroy.
     */
    private var eventService: EventBusService? = null
    /**
     * Latest address from onReceiveLocation, used as watermark text. It stays empty until a
     * location result arrives.
     */
    private var locationStr:String = ""
    // 搜索栏
    private var searchBar: RelativeLayout? = null
    private var searchBarEditText: EditText? = null
    private var cancleBtn: TextView? = null
    /**
     * Takes the title bar's place while the detail list is in delete-selection mode.
     */
    private var batchOperationView: BatchOperationView? = null
    private var showBigPictureView: ShowBigPictureView? = null
    /**
     * Permission explanation panel. It is shown while a runtime permission request is pending and
     * hidden in onRequestPermissionsResult.
     */
    private var tanchuang: RelativeLayout? = null
    private var tcText: TextView? = null

    private var titleView: CustomTitleView? = null
    private val titleViewBackHandle = {->
        onBackPressed()}
    /**
     * Default right-button action. For detail fields, initTitleView rebinds the button to
     * titleViewRightOfDetailHandle.
     */
    private val titleViewRightHandle = {->
        saveValueEvent()}
    /**
     * Enters batch delete mode. It swaps the title bar for the batch bar, starts the caption at a
     * count of zero, and binds cancel and confirm only once, guarded by isBoundHandle, so repeated
     * taps add no second set of handlers.
     */
    private val titleViewRightOfDetailHandle: () -> Unit = {->
        titleView?.setVisibility(View.GONE)
        batchOperationView?.setVisibility(View.VISIBLE)
        batchOperationView?.setTitleText(LanguagesHelper.uiFieldDeleteDetail("0"))
        if (batchOperationView?.isBoundHandle() == false) {
            batchOperationView?.bindCancel(batchOperationViewCancelHandle)
            batchOperationView?.bindConfirm(batchOperationViewConfirmHandle)
        }
        detailFragment?.openEditMode(true)
    }

    private var detailFragment: FieldEditDetailFragment? = null
    /**
     * Both batch handlers restore the title bar. They differ only in the flag passed to
     * editResultComplete: false here, true in the confirm handler.
     */
    private val batchOperationViewCancelHandle: () -> Unit = {->
        titleView?.setVisibility(View.VISIBLE)
        batchOperationView?.setVisibility(View.GONE)
        detailFragment?.editResultComplete(false)}
    private val batchOperationViewConfirmHandle: () -> Unit = {->
        titleView?.setVisibility(View.VISIBLE)
        batchOperationView?.setVisibility(View.GONE)
        detailFragment?.editResultComplete(true)}

    /**
     * Returns the chosen option's value and closes at once, with no separate save step. Both
     * putExtra calls write the same key.
     */
    private val selectFragmentDidSelectedItemHandle = fun(item: JSONObject) {
        val fieldValue = item.parseString("value")
        val intent = Intent()
        intent.putExtra(INTENT_EXTRA_BACK_EFFERENT_FIELD_VALUE, fieldValue)
        intent.putExtra(INTENT_EXTRA_FIELD_VALUE, fieldValue)
        setResult(Activity.RESULT_OK, intent)
        finish()}

    // 多选、文本输入fragment
    private var multiSelectFragment: FieldEditMultiSelectFragment? = null
    private var inputTextFragment: FieldEditInputTextFragment? = null

    // 普通定位
    private var locationFragment: FieldEditLocationFragment? = null
    private var locationFragmentGG: FieldEditLocationGGFragment? = null
    /**
     * Hides the title bar while the location fragment shows its search view, and shows it again
     * when the search view closes.
     */
    private val locationFragmentOpenPoiSearchViewHandle = fun(isShow: Boolean) {
        titleView?.setVisibility(if (isShow) View.GONE else View.VISIBLE)}

    /**
     * Returns the chosen area string and finishes immediately.
     */
    private val provinceCityFragmentDidSelectedAreaHandle = fun(area: String) {
        val intent = Intent()
        intent.putExtra(INTENT_EXTRA_BACK_EFFERENT_FIELD_VALUE, area)
        setResult(Activity.RESULT_OK, intent)
        finish()}

    /**
     * Picks the scanner. When isKaiNeng is "true", it uses the built-in scan device and results
     * arrive through mScanReceiver. Otherwise it opens CaptureActivity and the code returns under
     * REQUEST_CODE_SCAN. Both paths end in updateNumDeatil. fieldModel and its view model must
     * exist here, because both are force-unwrapped.
     */
    private val scanAddHandle: () -> Unit = {->
        val fieldModel = fieldModel!!
        val module = ModuleHelper.getModule(fieldModel.moduleId)
        val viewModel = module?.getViewModel(fieldModel.viewId)
        val str= viewModel!!.data.parseString("isKaiNeng")
        if(str=="true"){
            // If openScan returns false, the scanner stays idle and the user is asked to tap
            // again.
            if(scanDevice?.openScan() == true){
                scanDevice?.startScan()
            }else{
                Global.showMessage("请重新点击")
            }
        }else{
            val intent = Intent(this, CaptureActivity::class.java)
            startActivityForResult(intent, REQUEST_CODE_SCAN)
        }

    }
    /**
     * Chooses how a row is added. With no detailPopCondition keys, with isAddEmpty true, or with a
     * viewType other than "list", a blank form opens. For example, {"viewType":"list"} with no
     * isAddEmpty goes to addDetailOfPopCondition.
     */
    private val detailFragmentAddHandle = {->
        val detailPopCondition = fieldModel?.detailPopCondition ?: JSONObject()
        if (detailPopCondition.keys().hasNext()) {
            val isAddEmpty = detailPopCondition.parseBoolean("isAddEmpty")
            val viewType = detailPopCondition.parseString("viewType")
            if (isAddEmpty || viewType != "list") {
                addDetailOfForm()
            }
            else {
                addDetailOfPopCondition()
            }
        }
        else {
            addDetailOfForm()
        }
    }
    /**
     * Opens a tapped row in FormActivity. The local readonly shadows the field so that one row can
     * be locked without affecting the others. It becomes true when the btnCondition entry with
     * itemId "update" is forbidden for this row by FieldHelper.
     */
    private val detailFragmentDidSelectedItemHandle = fun(detail: JSONObject) {
        // 决定编辑界面是否只读(操作权限问题)
        val moduleId = fieldModel?.moduleId ?: ""
        val viewId = fieldModel?.viewViewId ?: ""
        var readonly = readonly
        // 存在按钮条件时，根据点击行判断是否禁止修改
        if (!readonly && fieldModel?.btnCondition != null) {
            // btnCondition is parsed as a JSON array, and only the first entry whose itemId is
            // "update" is considered.
            val btnConditionActions = fieldModel?.btnCondition?.toJSONArray()?.toJSONList() ?: listOf()

            var update: JSONObject? = null
            for (btn in btnConditionActions) {
                if (btn.parseString("itemId") == "update") {
                    update = btn
                    break
                }
            }

            if (update != null && FieldHelper.isForbiddenOfDetailOperation(update, superFormValues ?: JSONObject(), detail) == true) {
                readonly = true
            }
        }
        // Read-only rows open the view layout and editable rows open the edit layout. Each falls
        // back to the small-hump module id plus MView or MEdit; if that id were "order", an
        // editable row would open "orderMEdit".
        val editViewId = if (readonly) {
            viewId.ifEmpty { "${ModuleHelper.getSmallHumpModuleId(moduleId)}MView" }
        } else {
            fieldModel?.editViewId.orEmpty().ifEmpty { "${ModuleHelper.getSmallHumpModuleId(moduleId)}MEdit" }
        }
        var viewViewId = editViewId

        // 如果存在点击详情布局配置项，需要取代默认的
        if (fieldModel?.detailPopCondition != null) {
            // A non-empty editViewId in detailPopCondition overrides both defaults, including for
            // read-only rows.
            viewViewId = fieldModel?.detailPopCondition?.parseOptString("editViewId").let {
                val _viewViewId = it.orEmpty()
                if (_viewViewId.isNotEmpty()) {
                    _viewViewId
                } else {
                    editViewId
                }
            }
        }
        // 进入表单页
        val intent = Intent(this, FormActivity::class.java)
        intent.putExtra("MODULE_ID", moduleId)
        intent.putExtra("VIEW_ID", viewViewId)
        // Operation type 0 is used for read-only rows and 3 for editable ones, matching the 3 that
        // addDetailOfForm sends for new rows.
        intent.putExtra("FORM_OPERATION_TYPE", if (readonly) 0 else 3)
        intent.putExtra("FORM_VALUES", detail.toString())
        // The current rows and edit row are passed along. When the form returns, setDetailItem
        // uses the fragment's editRow to decide between replacing and appending.
        intent.putExtra("ENTER_DETAILS", detailFragment?.fieldValue)
        intent.putExtra("ENTER_DETAIL_EDIT_ROW", detailFragment?.editRow as Serializable?)
        intent.putExtra("ENTER_SUPER_FORM_VALUES", superFormValues?.toString())
        intent.putExtra("DETAIL_FIELD_MODEL", fieldModel?.fieldJson.toString())
        intent.putExtra("ChaiFen_MODEL", fieldModel?.isHideCF as Serializable?)
        // This checks the activity-wide readonly, not the per-row one. A row locked only by
        // btnCondition still opens with startActivityForResult, while a read-only page opens the
        // form without expecting a result.
        if (this@FieldEditActivity.readonly) {
            intent.putExtra("IS_DISABLE_OPERATION", true)
            startActivity(intent)
        }
        else {
            startActivityForResult(intent, REQUEST_CODE_EDIT_DETAIL)
        }
    }
    /**
     * Shows the fragment's selection caption on the batch bar while in delete mode.
     */
    private val detailFragmentUpdateEditTitleHandle = fun(title: String) {
        batchOperationView?.setTitleText(title)}

    // 文件fragment
    private var fileFragment: FieldEditFileFragment? = null
    private val fileFragmentPhotographHandle = {->
        openCamera()}
    private val fileFragmentSelectPhotoHandle = fun(maxSelection: Int) {
        openAlbum(maxSelection)}
    /**
     * The selection limit is ignored here, because selectVideo takes no count.
     */
    private val fileFragmentSelectVoideHandle = fun(maxSelection: Int) {
        selectVideo()}
    /**
     * Previews a file by its extension. Images open in the big-picture viewer, local mp4 files
     * play in the inline VideoView, and remote mp4 files or any other type go to an ACTION_VIEW
     * intent.
     */
    private val fileFragmentShowBigPictureHandle = fun(imgPath: String, openType: Int) {
        //选择图片或拍照
        if (imgPath.let { it.endsWith(".png") || it.endsWith(".jpg") ||it.endsWith("jpeg") }) {
            showBigPictureView?.setVisibility(View.VISIBLE)
            // Builds the gallery from every image in the fragment. New files use localPath; stored
            // files use a server address built from their name.
            val files = fileFragment?.getFiles()?.toJSONArray()?.toJSONList()
            val imageUrls = mutableListOf<String>()
            if (files != null) {
                for (file in files) {
                    val filePath = file.run {
                        if (has("localPath")) {
                            parseString("localPath")
                        } else {
                            val name = parseString("name")
                            UrlHelper.getFileAddress(name)
                        }
                    }
                    if (filePath.endsWith(".png") || filePath.endsWith(".jpg") ||filePath.endsWith("jpeg")) {
                        imageUrls.add(filePath)
                    }
                }
            }
            // The viewer starts at the tapped image's index, or at 0 when no entry equals the
            // tapped path exactly.
            var position = 0
            for (i in 0 until imageUrls.size) {
                if (imgPath == imageUrls[i]) {
                    position = i
                    break
                }
            }
            showBigPictureView?.setImages(imageUrls, position)
        } else if (imgPath.endsWith(".mp4")) {
            //选的视频
            if (imgPath.startsWith("http")) {
                val uri = Uri.parse(imgPath)
                if (uri != null) {
                    val intent = Intent(Intent.ACTION_VIEW, uri)
                    startActivity(intent)
                }
            } else {
                // Local videos play in overlay views from the layout. The cancel text only hides
                // the three views and makes no call on the player.
                val videoview_bg = findViewById<View>(R.id.videoView_bg) as View
                videoview_bg.setVisibility(View.VISIBLE)
                val videoview = findViewById<View>(R.id.videoView) as VideoView
                videoview.setVisibility(View.VISIBLE)
                videoview.setVideoPath(imgPath)
                videoview.start()
                val quxiao = findViewById<View>(R.id.quxiao) as TextView
                quxiao.setVisibility(View.VISIBLE)
                quxiao.setOnClickListener {
                    videoview_bg.setVisibility(View.GONE)
                    videoview.setVisibility(View.GONE)
                    quxiao.setVisibility(View.GONE)
                }
            }
        } else {
            // Any other file type goes to whichever app handles ACTION_VIEW for its URI.
            // startActivity throws if no app matches.
            val uri = Uri.parse(imgPath)
            if (uri != null) {
                val intent = Intent(Intent.ACTION_VIEW, uri)
                startActivity(intent)
            }
        }}

    // 树形下拉框fragment
    private var selectListTreeFragment: FieldEditSelectListTreeFragment? = null
    /**
     * Returns the whole chosen tree node as a JSON string, then finishes.
     */
    private val selectListTreeFragmentDidSelectedItemHandle = fun(jsonObject: JSONObject) {
        val intent = Intent()
        intent.putExtra(INTENT_EXTRA_BACK_EFFERENT_FIELD_VALUE, jsonObject.toString())
        setResult(Activity.RESULT_OK, intent)
        finish()}

    // 事件通信
    private var eventHandler: (EventBusMessage) -> Unit = fun(it: EventBusMessage) {
        if (it.type == EventBusMessageType.UPDATE_MAIN_FORM_VALUES) {
            superFormValues = it.content
        }
    }

    /* 打开相机  */
    internal fun openCamera() {
        // The target file is stored before launch so the result handler can find the photo. If
        // PhotoHelper returns no intent, nothing starts.
        val file = ExternalStorageHelper.createPhotoPath(this)
        photographFilePath = file
        val intent = PhotoHelper.goCamera(this, file)
        if (intent != null) {
            startActivityForResult(intent, REQUEST_CODE_ACTION_IMAGE_CAPTURE)
        }
    }
    /* 图文编辑-打开相册  */
    private fun openAlbum(maxSelection: Int) {
        // Results return under REQUEST_CODE_ALBUM_MULTI_SELECT, whose handler accepts both
        // multi-item clipData and a single data URI.
        val openAlbumIntent = PhotoHelper.goAlbumOfMany(this, maxSelection)
        if (openAlbumIntent != null) {
            startActivityForResult(openAlbumIntent, REQUEST_CODE_ALBUM_MULTI_SELECT)
        }
    }

    /* 申请写入权限  */
    internal fun applyWritePermission(requestCode: Int, target: () -> Unit) {
        // Checks the storage permission for every request code except OPEN_CAMERA, which checks
        // the camera permission.
        var permissions = listOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        when (requestCode){
            OPEN_ALBUM -> permissions = listOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            OPEN_CAMERA -> permissions = listOf(Manifest.permission.CAMERA)
        }
        // Below API 23, permissions are granted at install time, so target runs directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            if (ContextCompat.checkSelfPermission(this,permissions[0]) == PackageManager.PERMISSION_GRANTED){
                target()
            }else{
                // When the permission is missing, target is not kept. onRequestPermissionsResult
                // reopens the camera or album by itself for those two codes.
                when (requestCode){
                    OPEN_CAMERA -> {
                        tcText?.text="相机权限使用说明：用于您拍照上传头像"
                        requestPermissions((arrayOf(Manifest.permission.CAMERA)), requestCode)
                    }
                    OPEN_ALBUM-> {
                        tcText?.text="相册权限使用说明：用于您从相册选择图片上传头像"
                        requestPermissions((arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)), requestCode)
                    }
                }
                // The explanation panel stays visible until onRequestPermissionsResult hides it.
                tanchuang?.visibility=View.VISIBLE
            }
        }else{
            target()
        }
    }

    /**
     * Only the first result is checked, so this suits single-permission requests. An empty array
     * counts as denied and shows msg.
     */
    private fun permissionHint(
            grantResults: IntArray,
            msg: String,
            target: () -> Unit
    ){
        if (grantResults.isNotEmpty() && grantResults.get(0) == PackageManager.PERMISSION_GRANTED){
            target()
        }else{
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Every branch uses request code 66. Its result is copied into app storage in
     * onActivityResult. Brand checks compare Build.BRAND exactly, including case.
     */
    private fun selectVideo() {
        if (Build.BRAND == "Huawei") {
            startActivityForResult(Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI), 66)
        }
        if (Build.BRAND == "Xiaomi") {
            val intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
            intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "video/*")
            startActivityForResult(Intent.createChooser(intent, "选择要导入的视频"), 66)
        } else {
            var intent = Intent()
            // Before KitKat the picker uses ACTION_GET_CONTENT. From KitKat on it uses
            // ACTION_OPEN_DOCUMENT with CATEGORY_OPENABLE, so only streams that can be opened are
            // offered.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                intent.action = Intent.ACTION_GET_CONTENT
                intent.type = "video/*"
            } else {
                intent.action = Intent.ACTION_OPEN_DOCUMENT
                intent.addCategory(Intent.CATEGORY_OPENABLE)
                intent.type = "video/*"
            }
            startActivityForResult(Intent.createChooser(intent, "选择要导入的视频"), 66)
        }
    }

    /**
     * Uses the keyboard closing as the search trigger. When the search bar is visible and its text
     * is not empty, the text is sent to locationFragmentGG.
     */
    private fun setListenerKeyBord() {
        SoftKeyBoardListener.setListener(this, object : SoftKeyBoardListener.OnSoftKeyBoardChangeListener {
            /**
             * 键盘显示
             */
            override fun keyBoardShow(height: Int) {
                print("键盘弹出")
            }

            /**
             * 键盘隐藏
             */
            override fun keyBoardHide(height: Int) {
                print("键盘隐藏")
                searchBarEditText?.clearFocus()
                cancleBtn?.setTextColor(resources.getColor(R.color.gray_label))

                if (searchBar != null && searchBar!!.visibility == View.VISIBLE) {
                    print("开始搜索")
                    val searchText = searchBarEditText?.text.toString()
                    if (searchText.isNotEmpty()) {
                        locationFragmentGG?.startSearchKey(searchBarEditText?.text.toString())
                    }
                }
            }
        })
    }

    /**
     * Hides the explanation panel for every result first. It then retries the camera or album if
     * the permission was granted; the storage code only reports a denial.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        tanchuang?.visibility=View.GONE
        when (requestCode) {
            WRITE_EXTERNAL_STORAGE -> permissionHint(grantResults, "没有读写权限") {  }
            OPEN_CAMERA -> permissionHint(grantResults, "没有拍照权限") { openCamera() }
            // The retry uses the max field, not the limit the file fragment asked for.
            OPEN_ALBUM -> permissionHint(grantResults, "没有打开相册权限") { openAlbum(max) }
        }
    }

    /**
     * Order matters. Views are looked up first so the keyboard listener and title bar have them,
     * and initEnterData must run before initTitleView and initFragment, because both read
     * fieldModel, readonly and fieldValue.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_field_edit)

        // 注入视图
        initInjectViews()

        //监听键盘
        setListenerKeyBord()

        // 处理传递数据
        initEnterData()

        // 初始化标题栏
        initTitleView()

        // 绑定并初始化一些独有的视图
        if (fieldModel?.xtype == FieldModel.FieldType.HTML_EDITOR_FIELD) {
            // 单独处理
            initHtmlEditorField()
        }
        else {
            // 初始化容器fragment
            initFragment()
        }

        // 特殊的业务操作
        if (fieldModel?.xtype == FieldModel.FieldType.DETAIL_FIELD) {
            // 明细字段监听主表单值更新事件
            eventService = EventBusService(eventHandler)
            // Only detail fields listen, because only they pass superFormValues on to child forms,
            // pop conditions and formulas.
            eventService?.register()
        }
    }

    private fun initInjectViews() {
        searchBar = findViewById<RelativeLayout>(R.id.searchbar_gg)
        searchBarEditText = searchBar?.findViewById(R.id.search_view_gg)
        cancleBtn = searchBar?.findViewById(R.id.cancel_text_view_gg)

        // 注入容器视图
        titleView = findViewById<View>(R.id.title_view) as? CustomTitleView
        batchOperationView = findViewById<View>(R.id.batch_operation_view) as? BatchOperationView
        showBigPictureView = findViewById<View>(R.id.show_big_picture_view) as? ShowBigPictureView
        tanchuang = findViewById<RelativeLayout>(R.id.tanchuang)
        tcText = findViewById<TextView>(R.id.tcText)
    }

    /**
     * Each missing extra falls back to an empty string, an empty list or a default flag before it
     * is parsed.
     */
    private fun initEnterData() {
        // If no intent exists, every field keeps its declared default.
        getIntent() ?: return

        val fieldModelStr = getIntent().getStringExtra(com.talvidor.crmv.activity.FieldEditActivity.Companion.INTENT_EXTRA_FIELD_MODEL) ?: ""
        fieldModel = FieldModel(fieldModelStr.toJSONObject())

        fieldValue = getIntent().getStringExtra(com.talvidor.crmv.activity.FieldEditActivity.Companion.INTENT_EXTRA_FIELD_VALUE) ?: ""

        val optionListStr = getIntent().getStringExtra(com.talvidor.crmv.activity.FieldEditActivity.Companion.INTENT_EXTRA_OPTION_LIST) ?: ""
        optionList = optionListStr.toJSONArray().toJSONList()

        readonly = getIntent().getBooleanExtra(com.talvidor.crmv.activity.FieldEditActivity.Companion.INTENT_EXTRA_READONLY, true)

        areaList = getIntent().getStringArrayListExtra(com.talvidor.crmv.activity.FieldEditActivity.Companion.INTENT_EXTRA_AREA_LIST) ?: listOf()

        val superFormValuesStr = getIntent().getStringExtra(com.talvidor.crmv.activity.FieldEditActivity.Companion.INTENT_EXTRA_SUPER_FORM_VALUES) ?: ""
        // superFormValues stays null rather than becoming an empty object when the extra is empty.
        // Later code substitutes JSONObject() where it needs one.
        if (superFormValuesStr.count() > 0) {
            superFormValues = superFormValuesStr.toJSONObject()
        }

        disableDetailAdd = getIntent().getBooleanExtra(com.talvidor.crmv.activity.FieldEditActivity.Companion.INTENT_EXTRA_DISABLE_DETAIL_ADD, false)

        enterTitle = getIntent().getStringExtra(com.talvidor.crmv.activity.FieldEditActivity.Companion.INTENT_EXTRA_ENTER_TITLE) ?: ""

        val linkageRegexListStr = getIntent().getStringExtra(com.talvidor.crmv.activity.FieldEditActivity.Companion.INTENT_EXTRA_LINKAGE_REGEX_LIST) ?: ""
        linkageRegexList = linkageRegexListStr.toJSONArray().toJSONList()
    }

    /**
     * A non-empty enterTitle overrides the label. The right button starts bound to saving. Only
     * text, number, multi-select, photo and editable location fields get a Save caption.
     */
    private fun initTitleView() {
        // 标题
        titleView?.setTitle(fieldModel?.label ?: LanguagesHelper.operationEdit)
        if (enterTitle.isNotEmpty()) {
            titleView?.setTitle(enterTitle)
        }

        titleView?.bindBack(titleViewBackHandle)

        // 右按钮

        titleView?.bindRight(titleViewRightHandle)
        when (fieldModel?.xtype) {
            FieldModel.FieldType.TEXT_FIELD -> {
                titleView?.setRightTitle(LanguagesHelper.operationSave)
            }
            FieldModel.FieldType.LOCATION_FIELD -> {
                if (!readonly) {
                    titleView?.setRightTitle(LanguagesHelper.operationSave)
                }
            }
            FieldModel.FieldType.NUMBER_FIELD -> {
                titleView?.setRightTitle(LanguagesHelper.operationSave)
            }
            FieldModel.FieldType.MULTI_SELECT_FIELD -> {
                titleView?.setRightTitle(LanguagesHelper.operationSave)
            }
            // Detail fields bind the batch delete handler even when read-only, although they get
            // no caption in that case.
            FieldModel.FieldType.DETAIL_FIELD -> {
                if (!readonly) {
                    titleView?.setRightTitle(LanguagesHelper.operationDelete)
                }
                titleView?.bindRight(titleViewRightOfDetailHandle)
            }
            FieldModel.FieldType.PHOTO_FIELD -> {
                titleView?.setRightTitle(LanguagesHelper.operationSave)
            }
            else -> {}
        }
    }

    /**
     * Maps xtype to one fragment and adds it to frame_layout; unknown types get a text input.
     * saveValueEvent reads only the stored fragment fields, so the select, province and tree
     * pickers return values solely through their own callbacks.
     */
    private fun initFragment() {
        fieldModel?.let {
            val fragment = when(it.xtype) {
                FieldModel.FieldType.TEXT_FIELD -> {
                    // 文本
                    this.createInputTextFragment()
                }
                FieldModel.FieldType.NUMBER_FIELD -> {
                    // 数字
                    this.createInputTextFragment()
                }
                FieldModel.FieldType.SELECT_FIELD -> {
                    // 下拉
                    this.createSelectFragment()
                }
                FieldModel.FieldType.MULTI_SELECT_FIELD -> {
                    // 下拉多选
                    this.createMultiSelectFragment()
                }
                FieldModel.FieldType.LOCATION_FIELD -> {
                    // 定位
                    this.createLocationFragment()
                }
                FieldModel.FieldType.PROVINCE_CITY_FIELD -> {
                    // 省市区
                    this.createProvinceCityFragment()
                }
                FieldModel.FieldType.DETAIL_FIELD -> {
                    // 明细
                    this.createDetailFragment()
                }
                FieldModel.FieldType.PHOTO_FIELD -> {
                    // 文件
                    this.createFileFragment()
                }
                FieldModel.FieldType.SELECT_LIST_TREE_FIELD -> {
                    // 树形
                    this.createSelectListTreeFragment()
                }
                else -> {
                    this.createInputTextFragment()
                }
            }
            // These are android.app.Fragment instances, so the platform fragmentManager is used.
            fragmentManager.beginTransaction().add(R.id.frame_layout, fragment).commit()
        }
    }

    /**
     * Shows the HTML read-only. Each src="/upload prefix is replaced by UrlHelper.fileAddress, so
     * src="/upload/a.png" becomes src="<fileAddress>/a.png". Note that the /upload segment itself
     * is dropped.
     */
    private fun initHtmlEditorField() {
        // 将相对上传路径替换为完整文件地址
        var content = fieldValue
        while (content.contains("src=\"/upload")) {
            content = content.replace("src=\"/upload", "src=\"${UrlHelper.fileAddress}")
        }
        val editor = RichEditor(this)
        editor.setHtml(content)
        editor.setInputEnabled(false)
        val layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT)
        val frameLayout = findViewById<FrameLayout>(R.id.frame_layout)
        frameLayout?.addView(editor, layoutParams)
    }

    /**
     * Back is the save path for detail fields: the current rows are returned with RESULT_OK. Other
     * fields use the default back behaviour, which leaves the result as canceled.
     */
    override fun onBackPressed() {
        // 明细字段返回时带回当前明细值
        if (fieldModel?.xtype == FieldModel.FieldType.DETAIL_FIELD) {
            val contentValue = detailFragment?.fieldValue ?: ""
            val intent = Intent()
            intent.putExtra(INTENT_EXTRA_BACK_EFFERENT_FIELD_VALUE, contentValue)
            setResult(Activity.RESULT_OK, intent)
            finish()
        }
        else {
            super.onBackPressed()
        }
    }
//获得可读byte数组的流
fun getByteArrayInputStream(file: File): ByteArrayInputStream{
    return  ByteArrayInputStream(getByetsFromFile(file))
}
//获得byte数组
fun getByetsFromFile(file:File): ByteArray {
    val size=file.length().toInt()
    val  bytes = ByteArray(size)
    var inputStream: FileInputStream? = null
    try {
        inputStream = FileInputStream(file)
    } catch (e: FileNotFoundException) {
        e.printStackTrace()
    }
    var readSize=0//已读取的字节数
    // read may return fewer bytes than requested, so the offset advances by n until size is
    // reached. A return of -1 stops the loop.
    while (readSize!=size){
        if (inputStream!=null){
            try {
                val n = inputStream.read(bytes,readSize,size-readSize)
                if (n < 0) break
                readSize+=n
            } catch (e: IOException) {
                e.printStackTrace()
                break
            }
        } else {
            break
        }
    }
    try {
        inputStream?.close()
    } catch (e: IOException) {
        e.printStackTrace()
    }
    return  bytes
}
    /**
     * Dispatches each result by request code. Photo, video and gallery results become
     * {"localPath": path} entries added to the file fragment; detail, pick and scan results update
     * the detail list.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            // Handles a video picked by selectVideo. The chosen file is read into memory and
            // written to a new path from createVoidePath, and only that copy is added. resultCode
            // is not checked, and a missing URI skips everything.
            66-> {
                val uri: Uri? = data?.getData()
                if (uri != null) {
                    val videoPath=PhotoHelper.getPath(this, uri)
                    val mVideofile = File(videoPath)
                    var bytes=ExternalStorageHelper.readFile(mVideofile)
                    val  file = ExternalStorageHelper.createVoidePath(this)
                    if(bytes!=null){

                        val  saved=ExternalStorageHelper.saveFile(file,bytes)
                                if(saved){
                                    fileFragment?.addFiles(listOf("{\"localPath\":\"${file}\"}".toJSONObject()))
                                }

                            }
                }
            }
            // 相机完成，处理图片
            REQUEST_CODE_ACTION_IMAGE_CAPTURE -> {
                // A canceled capture adds nothing, and photographFilePath keeps pointing at the
                // unused file.
                if (resultCode != Activity.RESULT_OK) {
                    return
                }

                // 根据需求是否需要水印
                val realPhotographFilePath: String? = if (LoginHelper.getAccountModel().isShuiYin) {
                    //根据需求添加水印
                    val watermarkedPath = photographFilePath?.let {
                        FileHelper.drawTextToImage(this, it, LoginHelper.getAccountModel().name, locationStr, Date().toStringOfDefaultPattern(), Color.WHITE)}
                    if (!watermarkedPath.isNullOrEmpty()) {
                        watermarkedPath
                    } else { photographFilePath?.absolutePath

                    }
                } else {
                    // 否则，这里不需要处理，使用源文件
                    photographFilePath?.absolutePath
                }
                // 处理图片
                if (!realPhotographFilePath.isNullOrEmpty()) {
                    fileFragment?.addFiles(listOf("{\"localPath\":\"$realPhotographFilePath\"}".toJSONObject()))
                }
            }
            // A picked image is copied by PhotoHelper.saveImage. A missing intent, URI or saved
            // path ends the handler without adding anything.
            REQUEST_CODE_ACTION_GET_CONTENT -> {
                if (data == null) {
                    return
                }

                // 获取图片uri
                val uri: Uri = data.data ?: return

                // 保存为新的图片地址
                val newPhotoPath = PhotoHelper.saveImage(this, uri) ?: return

                // 处理图片
                fileFragment?.addFiles(listOf("{\"localPath\":\"$newPhotoPath\"}".toJSONObject()))
            }
            // 明细编辑表单返回
            REQUEST_CODE_EDIT_DETAIL -> {
                // A single FORM_VALUES object replaces or appends one row; otherwise a
                // FORM_VALUES1 array is spliced in. The date-field list is updated before either,
                // so the formulas that follow format those fields.
                if (resultCode != RESULT_OK) {
                    return
                }

                val formValues = data?.getStringExtra(INTENT_EXTRA_BACK_PASS_FORM_VALUES)?.toJSONObject()
                val formValuesArray = data?.getStringExtra(INTENT_EXTRA_BACK_PASS_FORM_VALUES1)?.toJSONArray()
                val dates = data?.getStringExtra(INTENT_EXTRA_BACK_PASS_DATES)?.toJSONArray()?.toStringList()
                if (dates != null) {
                    dateS = dates
                }
                if (formValues != null) {
                    setDetailItem(formValues)
                } else if (formValuesArray != null) {

                    setDetailItemArr(formValuesArray)
                }
            }
            // 选择某个具体的详情
            REQUEST_CODE_SELECT_DETAIL -> {
                if (resultCode != RESULT_OK) {
                    return
                }

                // The record picked in ListActivity2 comes back as RECORD_DATA JSON.
                val jsonObject = data?.getStringExtra("RECORD_DATA")?.toJSONObject()

                if (jsonObject != null) {
                    parseValuesOfPopCondition(jsonObject)
                }
            }
            REQUEST_CODE_ALBUM_MULTI_SELECT -> {

                // A multi-pick arrives in clipData. Each URI is copied, failures are skipped, and
                // the remaining entries are added in one call, which may be an empty list. A
                // single pick arrives in data instead.
                if (data?.clipData != null) {
                    val photoJSONList = mutableListOf<JSONObject>()
                    val itemCount: Int = data.clipData?.getItemCount() ?: 0
                    for (i in 0 until itemCount) {
                        val imageUri = data.getClipData()?.getItemAt(i)?.getUri()
                        imageUri?.let {
                            val newPath = PhotoHelper.saveImage(this, it)
                            if (newPath != null) {
                                photoJSONList.add("{\"localPath\":\"$newPath\"}".toJSONObject())
                            }
                        }
                    }
print(photoJSONList)
                    // 处理图片
                    fileFragment?.addFiles(photoJSONList)
                    print(photoJSONList)
                } else if (data?.data != null) {
                    val uri = data?.data

                    // 保存为新的图片地址
                    val newPhotoPath = PhotoHelper.saveImage(this, uri!!) ?: return

                    // 处理图片
                    fileFragment?.addFiles(listOf("{\"localPath\":\"$newPhotoPath\"}".toJSONObject()))
                }
            }
            REQUEST_CODE_SCAN ->{
                // Result from CaptureActivity. An empty or missing code is ignored, and resultCode
                // is not checked.
                var scanResult=data?.getStringExtra("result")

                if (!scanResult.isNullOrEmpty()) {
                    updateNumDeatil(scanResult)
                }
                print(scanResult)
            }
            258->{
                    // Anhdxy.obtainResult parses this result. Null or empty entries are skipped,
                    // and each path is added in its own call.
                    var imageUris = Anhdxy.obtainResult(requestCode,resultCode,data)
                if (imageUris.isNotEmpty()) {
                    for (index in 0 until imageUris.size){
                        val imageUri = imageUris[index]
                        if(!imageUri.isNullOrEmpty()){
                            fileFragment?.addFiles(listOf("{\"localPath\":\"${imageUri}\"}".toJSONObject()))
                        }}

                }

            }
        }
    }

    /**
     * Matches the code against each row's product.decode. The first match has its num raised by
     * one and stored as a string, e.g. "2" becomes "3". With no match, the code is posted to the
     * product record URL and a row is added only if exactly one product comes back.
     */
    private fun updateNumDeatil(decode: String) {
        var dataList = detailFragment?.detailList ?: listOf<JSONObject>()
        var isSwap = false
        for (index in 0 until dataList.size) {
            val decodeItem = dataList[index].parseJSONObject("product").parseString("decode")
            if (decodeItem == decode) {
                val numItem = dataList[index].parseInt("num")
                // Row objects are changed in place, and the same list is then handed back to the
                // fragment.
                dataList[index].put("num", (numItem + 1).toString())
                detailFragment?.updateDetailList(dataList)
                isSwap = true
                break
            }
        }
        if (!isSwap) {
            // 明细中没有该条码，按条码查询产品
            var newList = mutableListOf<JSONObject>()
            // Takes a copy of the row references before the request, so the callback appends to
            // the list as it was at scan time.
            for (index in 0 until dataList.size) newList.add(dataList[index])
            val url = UrlHelper.getRecordUrl("product")
            val params = mutableMapOf<String, Any>()
            params.put("decode", decode)
            val dialog = WaitDialog.showProgressDialog(this, "")
            // The wait dialog closes on either outcome. A failed request, or a reply with zero or
            // several products, leaves the list unchanged.
            HttpRequestHelper.requestOfBgThreadPost(url, params) { success, response ->
                dialog.dismiss()
                if (success) {
                    var dataArray = response.parseJSONArray("data").toJSONList()
                    // A new row stores the full product object, num "1", and price taken from
                    // salePrice.
                    if (dataArray.size == 1) {
                        var productItem = JSONObject()
                        productItem.put("product", dataArray[0])
                        productItem.put("num", "1")
                        productItem.put("price", dataArray[0].parseString("salePrice"))
                        newList.add(productItem)
                        detailFragment?.updateDetailList(newList)
                    }
                }
            }
        }
    }

    // 创建文本输入布局
    private fun createInputTextFragment(): Fragment {
        // Shared by text, number and unknown types. Only NUMBER_FIELD switches the input to
        // numeric.
        inputTextFragment = FieldEditInputTextFragment()
        inputTextFragment!!.setContentText(fieldValue)
        if (fieldModel?.xtype == FieldModel.FieldType.NUMBER_FIELD) {
            inputTextFragment!!.setNumberType()
        }
        return inputTextFragment!!
    }

    // 创建下拉搜索框布局
    private fun createSelectFragment(): Fragment {
        // Not kept in a field; its only output is selectFragmentDidSelectedItemHandle.
        val fragment = FieldEditSelectFragment()
        fragment.setOptionList(optionList)
        fragment.bindDidSelectedItem(selectFragmentDidSelectedItemHandle)
        return fragment
    }

    // 创建多选框布局
    private fun createMultiSelectFragment(): Fragment {
        // Items come from fieldModel.items and the preselection from the raw fieldValue.
        // getSelectedValues is read back on save.
        multiSelectFragment = FieldEditMultiSelectFragment()
        fieldModel?.let {
            multiSelectFragment!!.setItemList(it.items)
        }

        multiSelectFragment!!.setSelectedValues(fieldValue)
        return multiSelectFragment!!
    }

    // 创建定位
    private fun createLocationFragment(): Fragment {
        // Capturing a location requires an editable page. Map interaction also requires
        // fieldModel.location to be false or null. For example, location true with readonly false
        // enables capture but not interaction.
        locationFragment = FieldEditLocationFragment()
        locationFragment!!.setLocationEnabled(!readonly)
        locationFragment?.let {
            it.setInteractionEnabled((fieldModel?.location?.not() ?: true) && !readonly)
        }
        // An empty value gives the fragment no starting location.
        if (fieldValue.isNotEmpty()) {
            locationFragment!!.setLocationJson(fieldValue.toJSONObject())
        }
        locationFragment?.setZoomLevel(fieldModel?.zoomLevel)
        locationFragment?.bindOpenPoiSearchView(locationFragmentOpenPoiSearchViewHandle)
        return locationFragment!!
    }

    // 创建省市区选择
    private fun createProvinceCityFragment(): Fragment {
        val fragment = FieldEditProvinceCityFragment()
        fragment.setAreaList(areaList)
        fragment.bindDidSelectedArea(provinceCityFragmentDidSelectedAreaHandle)
        return fragment
    }

    // 创建明细
    private fun createDetailFragment(): Fragment {
        // Sets up the detail list with the read-only and add flags, the module's view model,
        // parent values and current rows, then wires the add, scan, tap and title callbacks. The
        // hardware scanner is created only when isScanQrcode is set and isKaiNeng is "true".
        // Construction errors are caught and only printed.
        detailFragment = FieldEditDetailFragment()
        detailFragment?.setReadOnly(readonly)
        detailFragment?.setAddEnable(!disableDetailAdd)
        fieldModel?.let { fieldModel ->
            detailFragment?.setFieldModel(fieldModel)
            // 处理扫码
            val module = ModuleHelper.getModule(fieldModel.moduleId)
            val viewModel = module?.getViewModel(fieldModel.viewId)
            if (viewModel != null) {
                detailFragment?.setViewModel(viewModel)
            }
            if (viewModel != null && viewModel.isScanQrcode) {
                val str= viewModel.data.parseString("isKaiNeng")
                if(str=="true"){
                    try {
                        scanDevice =ScanDevice()
                        scanDevice!!.setOutScanMode(0)
                    }catch (e:java.lang.Exception){
                        e.printStackTrace()
                    }
                }
            }
        }
        // Passes the parent values as they are now. Later event updates change superFormValues
        // here but are not pushed to the fragment by this class.
        detailFragment?.setSuperFormValues(superFormValues ?: JSONObject())
        detailFragment?.setFieldValue(fieldValue)
        detailFragment?.bindAdd(detailFragmentAddHandle)
        detailFragment?.bindScanAdd(scanAddHandle)
        detailFragment?.bindDidSelectedItem(detailFragmentDidSelectedItemHandle)
        detailFragment?.bindUpdateEditTitle(detailFragmentUpdateEditTitleHandle)
        return detailFragment!!
    }

    // 创建文件
    private fun createFileFragment(): Fragment {
       // Location tracking starts only when watermarking is on, so locationStr can be filled for
       // stamped photos. This activity is the listener for the updates.
       if(LoginHelper.getAccountModel().isShuiYin){
           LocationUtil.startLocation(this,this)
       }

        fileFragment = FieldEditFileFragment()
        fileFragment!!.setExistingFiles(fieldValue)
        // maxNum defaults to 9 and byCamera to false when the model lacks them.
        fileFragment!!.setMaxNum((fieldModel?.maxNum ?: 9))
        fileFragment!!.setByCamera((fieldModel?.byCamera ?: false))
        fileFragment!!.bindPhotograph(fileFragmentPhotographHandle)
        fileFragment!!.bindSelectPhoto(fileFragmentSelectPhotoHandle)
        fileFragment?.bindSelectVoide(fileFragmentSelectVoideHandle)
        fileFragment!!.bindShowBigPicture(fileFragmentShowBigPictureHandle)
        return fileFragment!!
    }

    // 创建树形下拉框
    private fun createSelectListTreeFragment(): Fragment {
        selectListTreeFragment = FieldEditSelectListTreeFragment()
        selectListTreeFragment?.setFieldModel(fieldModel)
        selectListTreeFragment?.bindDidSelectedItem(selectListTreeFragmentDidSelectedItemHandle)
        return selectListTreeFragment!!
    }

    // 处理保存值事件
    private fun saveValueEvent() {
        fieldModel?.let { fieldModel ->
            var contentValue = ""
            when (fieldModel.xtype) {
                FieldModel.FieldType.TEXT_FIELD -> {
                    contentValue = inputTextFragment?.getContentText() ?: ""
                    if (fieldModel.noSpace) {
                        contentValue = contentValue.trim()
                    }
                    if (!FieldHelper.validateFieldValueOfBase(fieldModel, contentValue, linkageRegexList)) {
                        return
                    }
                }
                FieldModel.FieldType.NUMBER_FIELD -> {
                    contentValue = inputTextFragment?.getContentText() ?: ""
                    if (fieldModel.noSpace) {
                        contentValue = contentValue.trim()
                    }
                    if (!FieldHelper.validateFieldValueOfBase(fieldModel, contentValue, linkageRegexList)) {
                        return
                    }
                }
                FieldModel.FieldType.MULTI_SELECT_FIELD -> {
                    contentValue = multiSelectFragment?.getSelectedValues() ?: ""
                }
                FieldModel.FieldType.LOCATION_FIELD -> {
                    contentValue = locationFragment?.getLocationJson()?.toString() ?: ""
                }
                FieldModel.FieldType.PHOTO_FIELD -> {
                    contentValue = fileFragment?.getFiles() ?: ""
                }
                else -> {}
            }
            // 返回
            val intent = Intent()
            intent.putExtra(INTENT_EXTRA_BACK_EFFERENT_FIELD_VALUE, contentValue)
            setResult(Activity.RESULT_OK, intent)
            finish()
        }
    }

    /**
     * Splices the returned rows in place of the edited row. With editRow 2 and rows A, B, C
     * returned, row 2 is removed and each new row is inserted at index 2 with num "1", so the list
     * reads C, B, A from there.
     */
    private fun setDetailItemArr(detailArray: JSONArray) {
        val editRow = detailFragment?.editRow
        var dataList = detailFragment?.detailList?.toMutableList() ?: mutableListOf<JSONObject>()
        if (editRow != null) {
            if (dataList.size > editRow) {
                dataList.removeAt(editRow)
            }
            val jsonList = detailArray.toJSONList()
            for (index in 0 until jsonList.size) {
                jsonList[index].put("num", "1")
                dataList.add(editRow, jsonList[index])
            }
        }
        else {
            for (detail in detailArray.toJSONList()) {
                dataList.add(detail)
            }
        }
        // With formulas, the list is shown only after every calculation has finished. If
        // fieldModel is null, nothing is updated.
        fieldModel?.let { fieldModel ->
            if (fieldModel.formulaList.isNotEmpty()) {
                detailsFormuleCalculate(dataList)
            }
            else {
                detailFragment?.updateDetailList(dataList)
            }
        }

    }

    // 通过编辑页面返回
    private fun setDetailItem(detail: JSONObject) {
        // Replaces the row at editRow, or appends when there is none. An editRow past the end of
        // the list leaves the list unchanged.
        val fieldModel=this.fieldModel
        val editRow = detailFragment?.editRow
        val dataList = detailFragment?.detailList?.toMutableList() ?: mutableListOf<JSONObject>()
        if (editRow != null) {
            if (dataList.size > editRow) {
                dataList[editRow] = detail
            }
        }
        else {
            dataList.add(detail)
        }

        if (fieldModel != null) {
            if (fieldModel.formulaList.isNotEmpty()) {
                // updateDetailList runs here and again from the last formula callback, so the list
                // can be redrawn twice.
                detailsFormuleCalculate(dataList)
                detailFragment?.updateDetailList(dataList)
            }
            else {
                detailFragment?.updateDetailList(dataList)
            }
        }
    }

    // 添加新明细（通过表单）
    private fun addDetailOfForm() {
        // Opens an add form of type 3 for a new row. A null moduleId returns silently, while an
        // empty one shows a hint. detailPopCondition can supply addViewId and, by mapping
        // selectValues over the parent values, initial row values.
        fieldModel?.let { fieldModel ->
            val moduleId = fieldModel.moduleId ?: return
            if (moduleId.isEmpty()) {
                Global.showMessage(LanguagesHelper.hintModuleNotConfigured)
                return
            }

            var viewId = fieldModel.addViewId ?: ""
            if (viewId.isEmpty()) {
                // The default add layout is the small-hump module id plus MAdd.
                viewId = "${ModuleHelper.getSmallHumpModuleId(moduleId)}MAdd"
            }

            // 明细列表行的默认字段值（如果有的话）
            var detailRowDefaultValues: JSONObject? = null

            // 特殊处理点击详情按钮
            val popCondition = fieldModel.detailPopCondition
            if (popCondition != null) {
                viewId = popCondition.parseString("addViewId").ifEmpty { viewId }

                val selectValues = popCondition.parseString("selectValues")
                val superFormValues = superFormValues

                if (selectValues.isNotEmpty() && superFormValues != null) {
                    detailRowDefaultValues = FieldHelper.parsePopDetailInitValues(selectValues, superFormValues)
                }
            }

            val intent = Intent(this, FormActivity::class.java)
            intent.putExtra("MODULE_ID", moduleId)
            intent.putExtra("VIEW_ID", viewId)
            intent.putExtra("FORM_OPERATION_TYPE", 3)
            intent.putExtra("FORM_VALUES", detailRowDefaultValues?.toString())
            intent.putExtra("ENTER_DETAILS", detailFragment?.fieldValue)
            intent.putExtra("ENTER_SUPER_FORM_VALUES", superFormValues?.toString())
            intent.putExtra("DETAIL_FIELD_MODEL", fieldModel.fieldJson.toString())
            startActivityForResult(intent, REQUEST_CODE_EDIT_DETAIL)
        }
    }
    // 添加新关联（通过弹出列表）
    private fun addDetailOfPopCondition() {
        // Builds the pick list's filters from detailPopCondition. searchConditions are resolved
        // against parent values, then finalParams are added and override equal keys, and rule
        // gives the search conditions. For product modules with hasProductCollect, the user first
        // chooses between the full list and the collection list; the collection adds
        // isCollect=true.
        fieldModel?.let { fieldModel ->
            val detailPopCondition = fieldModel.detailPopCondition ?: return

            val moduleId = detailPopCondition.parseString("moduleId")
            // Falls back to the small-hump module id plus MList when the configured list view is
            // empty.
            val viewId = detailPopCondition.parseString("layoutDetail.listViewId").ifEmpty {
                "${ModuleHelper.getSmallHumpModuleId(moduleId)}MList"
            }
            val superFormValues = superFormValues ?: JSONObject()
            // 搜索字段参数
            var searchParameters = mutableMapOf<String, Any?>()
            // 先解析自带上级参数
            val dynamicValues = ParametersHelper.parseDynamicParameters(
                    detailPopCondition.parseString("searchConditions"),
                    superFormValues)
            if (dynamicValues != null) {
                searchParameters.putAll(dynamicValues)
            }
            // 再解析固定参数
            val fixedValues = ParametersHelper.parseFixedParameters(
                    detailPopCondition.parseString("finalParams"))
            if (fixedValues != null) {
                searchParameters.putAll(fixedValues)
            }

            // 搜索条件字段
            val searchConditions = ParametersHelper.parseSearchConditions(
                    detailPopCondition.parseString("rule"),
                    superFormValues)

            // 处理产品还是产品收藏
            if (moduleId == "product" && detailPopCondition.parseBoolean("hasProductCollect")) {
                val sheet = SheetDialog(this)
                sheet.addAction(LanguagesHelper.sheetProductList) {
                    addDetailOfPopConditionAndEnterList(moduleId, viewId, searchParameters, searchConditions)
                }

                sheet.addAction(LanguagesHelper.sheetProductCollectList) {
                    searchParameters["isCollect"] = true
                    addDetailOfPopConditionAndEnterList(moduleId, viewId, searchParameters, searchConditions)
                }
                sheet.show()
            }
            else {
                addDetailOfPopConditionAndEnterList(moduleId, viewId, searchParameters, searchConditions)
            }
        }
    }

    /**
     * Opens ListActivity2 with SELECT_TYPE 1. Parameters and conditions are attached only when
     * present, and the chosen record returns under REQUEST_CODE_SELECT_DETAIL.
     */
    private fun addDetailOfPopConditionAndEnterList(
            moduleId: String,
            viewId: String,
            searchParameters: Map<String, Any?>,
            searchCoditions: List<Any>?) {
        //进入列表页
        val intent = Intent(this, ListActivity2::class.java)
        intent.putExtra("MODULE_ID", moduleId)
        intent.putExtra("VIEW_ID", viewId)
        intent.putExtra("SELECT_TYPE", 1)
        if (searchParameters.isNotEmpty()) {
            intent.putExtra("ENTER_SEARCH_PARAMETERS", searchParameters.toJSONObject().toString())
        }
        if (searchCoditions != null) {
            intent.putExtra("ENTER_SEARCH_CONDITIONS", searchCoditions.toJSONArray().toString())
        }
        this.startActivityForResult(intent, REQUEST_CODE_SELECT_DETAIL)
    }

    // 通过弹出列表，选中某个记录，解析值
    private fun parseValuesOfPopCondition(detailValues: JSONObject) {
        // Turns a picked record into a row. selectValues maps record fields to row fields, falling
        // back to the raw record, and popDetailOfAddDefaultValue adds defaults. With jumpEditView
        // set, the row opens in FormActivity and returns later; otherwise it is stored directly,
        // after a price lookup when one is configured.
        fieldModel?.let { fieldModel ->

            // 1、是否需要跳转到编辑页
            // 2、是否存在客户联动价格字段，如果包含，需要通过接口计算价格
            var resultDetailValues: JSONObject? = null

            // 处理点击详情
            fieldModel.detailPopCondition?.let { detailPopCondition ->
                val selectValues = detailPopCondition.parseString("selectValues")
                val selectValuesValues = FieldHelper.parsePopDetailInitValues(selectValues, detailValues)
                resultDetailValues = selectValuesValues ?: detailValues
                // 附加值
                resultDetailValues = FieldHelper.popDetailOfAddDefaultValue(resultDetailValues!!, fieldModel)

                // 是否需要跳转编辑界面
                if (fieldModel.jumpEditView) {
                    val moduleId = fieldModel.moduleId ?: ""
                    val viewId = fieldModel.viewViewId
                    // 决定编辑界面是否只读(操作权限问题)
                    val readonly = readonly
                    val editViewId = fieldModel.editViewId.orEmpty().ifEmpty { "${ModuleHelper.getSmallHumpModuleId(moduleId)}MEdit" }
                    var viewViewId = editViewId

                    // 如果存在点击详情布局配置项，需要取代默认的
                    if (fieldModel.detailPopCondition != null) {
                        viewViewId = fieldModel.detailPopCondition?.parseOptString("editViewId").orEmpty().ifEmpty { editViewId }
                    }
                    // 进入表单页
                    val intent = Intent(this, FormActivity::class.java)
                    intent.putExtra("MODULE_ID", moduleId)
                    intent.putExtra("VIEW_ID", viewViewId)
                    intent.putExtra("FORM_OPERATION_TYPE", if (readonly) 0 else 3)
                    intent.putExtra("FORM_VALUES", resultDetailValues?.toString())
                    intent.putExtra("ENTER_DETAILS", detailFragment?.fieldValue)
                    intent.putExtra("ENTER_DETAIL_EDIT_ROW", detailFragment?.editRow as Serializable?)
                    intent.putExtra("ENTER_SUPER_FORM_VALUES", superFormValues?.toString())
                    intent.putExtra("DETAIL_FIELD_MODEL", fieldModel?.fieldJson.toString())
                    intent.putExtra("ChaiFen_MODEL", fieldModel?.isHideCF as Serializable?)
                    if (readonly) {
                        intent.putExtra("IS_DISABLE_OPERATION", true)
                        startActivity(intent)
                    }
                    else {
                        startActivityForResult(intent, REQUEST_CODE_EDIT_DETAIL)
                    }
                    return
                }
            }

            // 处理客户联动价格字段
            resultDetailValues ?: return
            val salesOrgPrice = fieldModel.salesOrgPrice
            if (salesOrgPrice?.isNotEmpty() == true && this.superFormValues != null) {
                // The price lookup runs only when salesOrgPrice is set and parent values exist.
                // Only the first entry of the priced list is stored.
                FieldHelper.getDetailSalesOrgPrice(salesOrgPrice.toJSONObject(), listOf(resultDetailValues!!), this.superFormValues!!) {
                    setDetailItem(it.first())
                }
            }
            else {
                setDetailItem(resultDetailValues!!)
            }
        }
    }
    /**
     * Runs every formula on every row and counts completions. With 2 formulas and 3 rows, the
     * counter starts at 6, and the list is pushed to the fragment from the callback that brings it
     * to 0. Results are written into the row objects in place.
     */
    private fun detailsFormuleCalculate(detailValues: List<JSONObject>) {
        fieldModel?.let { fieldModel ->
            val module = ModuleHelper.getModule(fieldModel.moduleId)
            if (module == null) {
                return
            }
            // 所有公式计算都返回后再更新明细列表
            var numOfFormula = fieldModel.formulaList.size * detailValues.size
            for (formula in fieldModel.formulaList) {
                for (details in detailValues) {
                    FormulaHelper.formulaOfCalculateValue(formula,
                            details,
                            module,
                            superFormValues,
                            detailValues,
                            fieldModel.name,
                            { key, value ->
                                if (value =="undefined") return@formulaOfCalculateValue
                                // 时间类型字段将计算结果转换为时间字符串
                                if(dateS.contains(key)){
                                    val v = BigDecimal(value).toPlainString()
                                    val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                                    val time = sdf.format(java.lang.Long.parseLong(v))
                                    details.putAny(key, time)
                                }else{
                                    details.putAny(key, value)
                                }
                            },
                            {
                                numOfFormula--
                                if (numOfFormula == 0) {
                                    detailFragment?.updateDetailList(detailValues)
                                }

                            })
                }
            }
        }
    }
    /**
     * Keeps only the address string. A null location leaves the previous address in place.
     */
    override fun onReceiveLocation(location: BDLocation?) {
        if (location == null) return
        locationStr = location.addrStr
    }

    /**
     * The receiver is registered in onResume and removed here, so broadcast scans are handled only
     * while this page is in the foreground.
     */
    override fun onPause() {
        super.onPause()
        unregisterReceiver(mScanReceiver)
    }

    override fun onResume() {
        super.onResume()
        //注册扫描广播接收者
        val filter = IntentFilter()
        filter.addAction(SCAN_ACTION)
        registerReceiver(mScanReceiver, filter)
    }

    /**
     * Decodes the broadcast barcode bytes as UTF-8, clamping the length to the array size. Text
     * from the first underscore on is dropped, so "ABC_01" looks up "ABC". The scanner is stopped
     * after each read.
     */
    private val mScanReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            Log.e("TAG", "onReceive: "+intent.action)
            var action = intent.action
            if (action == SCAN_ACTION) {     //扫描结束，广播接收
                val barocode = intent.getByteArrayExtra("barocode") ?: byteArrayOf()
                val barocodelen = intent.getIntExtra("length", 0).coerceIn(0, barocode.size)
                val barcodeType = intent.getByteExtra("barcodeType", 0.toByte())  // 条码类型
                val aimid = intent.getByteArrayExtra("aimid")
                val barcodeStr = String(barocode!!, 0, barocodelen, Charsets.UTF_8)
                val strArray = barcodeStr.split("_")
                updateNumDeatil(strArray.first())
                scanDevice?.stopScan()

            }
        }
    }
    /**
     * Unregisters the event listener and shuts down the hardware scanner if one was created.
     */
    override fun onDestroy() {
        super.onDestroy()

        eventService?.unregister()
        if(scanDevice!=null){
            scanDevice!!.stopScan()
            scanDevice!!.setScanLaserMode(8)
            scanDevice!!.closeScan() // 关闭扫描
        }

    }
}
