package com.talvidor.crmv.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import com.bigkoo.pickerview.builder.TimePickerBuilder
import com.bigkoo.pickerview.listener.OnTimeSelectChangeListener
import com.bigkoo.pickerview.listener.OnTimeSelectListener
import com.example.lc_print_sdk.PrintUtil
import com.google.zxing.activity.CaptureActivity
import com.talvidor.crmv.Global
import com.talvidor.crmv.R
import com.talvidor.crmv.adapter.FormRecylerAdapter
import com.talvidor.crmv.dataModels.FieldModel
import com.talvidor.crmv.dataModels.FieldModel.FieldType
import com.talvidor.crmv.dataModels.FieldModel.FieldType.*
import com.talvidor.crmv.dataModels.ModuleModel
import com.talvidor.crmv.dataModels.OperationModel
import com.talvidor.crmv.dataModels.PerigonItemModel
import com.talvidor.crmv.dataModels.ViewModel
import com.talvidor.crmv.dialogs.ActionSheetDialog2
import com.talvidor.crmv.extents.*
import com.talvidor.crmv.extents.addAll
import com.talvidor.crmv.extents.clone
import com.talvidor.crmv.extents.dateDayStr
import com.talvidor.crmv.extents.dateMonthStr
import com.talvidor.crmv.extents.dateYear
import com.talvidor.crmv.extents.parseAny
import com.talvidor.crmv.extents.parseBoolean
import com.talvidor.crmv.extents.parseDouble
import com.talvidor.crmv.extents.parseInt
import com.talvidor.crmv.extents.parseJSONArray
import com.talvidor.crmv.extents.parseJSONObject
import com.talvidor.crmv.extents.parseLong
import com.talvidor.crmv.extents.parseOptAny
import com.talvidor.crmv.extents.parseOptString
import com.talvidor.crmv.extents.parseString
import com.talvidor.crmv.extents.putAny
import com.talvidor.crmv.extents.putAnyOfCrude
import com.talvidor.crmv.extents.toDateOfServiceFormat
import com.talvidor.crmv.extents.toDateOfYmdHmsFormat
import com.talvidor.crmv.extents.toDoubleList
import com.talvidor.crmv.extents.toJSONArray
import com.talvidor.crmv.extents.toJSONArrayList
import com.talvidor.crmv.extents.toJSONList
import com.talvidor.crmv.extents.toJSONObject
import com.talvidor.crmv.extents.toMap
import com.talvidor.crmv.extents.toStringList
import com.talvidor.crmv.extents.toStringOfDefaultPattern
import com.talvidor.crmv.extents.toStringOfServicePattern
import com.talvidor.crmv.helper.CacheDataDictHelper
import com.talvidor.crmv.helper.CalendarUtil
import com.talvidor.crmv.helper.CalenderEvent
import com.talvidor.crmv.helper.DeviceHelper
import com.talvidor.crmv.helper.ExternalStorageHelper
import com.talvidor.crmv.helper.FieldHelper
import com.talvidor.crmv.helper.FormulaHelper
import com.talvidor.crmv.helper.HttpRequestHelper
import com.talvidor.crmv.helper.JSONHelper
import com.talvidor.crmv.helper.JSONHelper.parseBoolean
import com.talvidor.crmv.helper.JSONHelper.parseInt
import com.talvidor.crmv.helper.JSONHelper.parseString
import com.talvidor.crmv.helper.LanguagesHelper
import com.talvidor.crmv.helper.LocationHelper
import com.talvidor.crmv.helper.LoginHelper
import com.talvidor.crmv.helper.ModuleHelper
import com.talvidor.crmv.helper.OffLineHelper
import com.talvidor.crmv.helper.OperationHelper
import com.talvidor.crmv.helper.ParametersHelper
import com.talvidor.crmv.helper.PatternMatchHelper
import com.talvidor.crmv.helper.PermissionHelper
import com.talvidor.crmv.helper.PhotoHelper
import com.talvidor.crmv.helper.ProvenceCityHelper
import com.talvidor.crmv.helper.SQLManger
import com.talvidor.crmv.helper.SharedPreferencesHelper
import com.talvidor.crmv.helper.SoftKeyBoardListener
import com.talvidor.crmv.helper.StoreHelper
import com.talvidor.crmv.helper.UrlHelper
import com.talvidor.crmv.service.EventBusMessage
import com.talvidor.crmv.service.EventBusMessageType
import com.talvidor.crmv.service.EventBusService
import com.talvidor.crmv.util.KeyboardKtUtils
import com.talvidor.crmv.viewModels.FormFieldViewModel
import com.talvidor.crmv.views.CustomDatePickerView
import com.talvidor.crmv.views.CustomSignatureView
import com.talvidor.crmv.views.CustomTitleView
import com.talvidor.crmv.views.FormFieldView
import com.talvidor.crmv.views.FormFieldViewNew
import com.talvidor.crmv.views.FormPerigonView
import com.talvidor.crmv.views.OperationView
import com.talvidor.crmv.views.ShowBigPictureView
import com.talvidor.crmv.views.SpeechBlendInputTextView
import com.talvidor.crmv.widget.WaitDialog
import com.talvidor.crmv.widget.view.AlertDialog
import io.realm.Realm
import java.io.File
import java.lang.ref.WeakReference
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.Timer
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

/**
 * Implements the print SDK's binder listener, so this activity itself receives the printer binding
 * callbacks.
 *
 * Form screen whose mode, module and data come entirely from intent extras. It also receives
 * printer events.
 *
 * This screen shows the fields of one view of a module. formOperationType switches it between look
 * mode with an operation menu and the edit modes with a save or submit action.
 *
 * Form screen for viewing and editing one record. It also receives printer binding callbacks
 * through PrintUtil.PrinterBinderListener.
 *
 * Each field type opens a picker or editor with its own request code: 2002 single select and tree,
 * 2003 multi select, 2004 linked select, 2005 multi linked select, 2012 camera and 2013 gallery
 * for OCR.
 */
//表单
class FormActivity : BaseFormActivity(), PrintUtil.PrinterBinderListener{
    /** 表单查看或编辑时 */
    enum class FormOperationType {
        /** 查看 */
        LOOK_FORM,
        /** 新增 */
        INSERT,
        /** 编辑 */
        UPDATE,
        /** 暂存 */
        SAVE_FORM,
        /** 批量修改 */
        BATCH_UPDATE,
        /** 数据修改 */
        DATA_MODIFY,
    }

    companion object {
        /**
         * Keys for intent extras. The string values form the contract with whoever starts this
         * activity, so changing a value breaks any caller or receiver that writes the literal
         * instead of the constant.
         */
        const val INTENT_EXTRA_MODULE_ID = "MODULE_ID"
        const val INTENT_EXTRA_FORMHOME = "FORMHOME"
        const val INTENT_EXTRA_ChaiFen_MODEL = "ChaiFen_MODEL"
        const val INTENT_EXTRA_ENTER_TITLE = "ENTER_TITLE"
        const val INTENT_EXTRA_ENTER_MENU_TEXT = "ENTER_MENU_TEXT"
        const val INTENT_EXTRA_ENTER_URL = "ENTER_URL"
        const val INTENT_EXTRA_ENTER_SUBMIT_PARAMETERS = "ENTER_SUBMIT_PARAMETERS"
        const val INTENT_EXTRA_ENTER_DETAILS = "ENTER_DETAILS"
        const val INTENT_EXTRA_ENTER_DETAIL_EDIT_ROW = "ENTER_DETAIL_EDIT_ROW"
        const val INTENT_EXTRA_ENTER_OPERATION_ID = "ENTER_OPERATION_ID"
        const val INTENT_EXTRA_ENTER_FILTER_OPERATION_IDS = "ENTER_FILTER_OPERATION_IDS"
        const val INTENT_EXTRA_ENTER_SUPER_FORM_VALUES = "ENTER_SUPER_FORM_VALUES"
        const val INTENT_EXTRA_FORM_VALUES = "FORM_VALUES"
        const val INTENT_EXTRA_BACK_PASS_FIELD_VALUE = "FIELD_VALUE"
        const val INTENT_EXTRA_FORM_OPERATION_TYPE = "FORM_OPERATION_TYPE"
        const val INTENT_EXTRA_VIEW_ID = "VIEW_ID"
        const val INTENT_EXTRA_PERIGON_VIEW_ID = "PERIGON_VIEW_ID"
        const val INTENT_EXTRA_MY_TASK_WF_TASK_ID = "MY_TASK_WF_TASK_ID"
        const val INTENT_EXTRA_MY_TASK_WF_TASK_TYPE = "MY_TASK_WF_TASK_TYPE"
        const val INTENT_EXTRA_MY_TASK_WF_ALLOW_MODIFY = "MY_TASK_WF_ALLOW_MODIFY"
        const val INTENT_EXTRA_IS_DISABLE_OPERATION = "IS_DISABLE_OPERATION"
        const val INTENT_EXTRA_DETAIL_FIELD_MODEL = "DETAIL_FIELD_MODEL"
        const val INTENT_EXTRA_MY_TASK_WF_ALLOW_Ban = "MY_TASK_WF_ALLOW_Ban"

        /**
         * Request codes run 2001 to 2013 and must stay distinct from each other, because a
         * returned result is told apart only by its code; a duplicate would route one result to
         * another field's handling.
         */
        const val REQUEST_CODE_FIELD_EDIT_STRING = 2001
        const val REQUEST_CODE_FIELD_EDIT_JSON = 2002
        const val REQUEST_CODE_FIELD_EDIT_JSON_ARRAY = 2003
        const val REQUEST_CODE_FIELD_EDIT_SELECT_LIST_TEXT = 2004
        const val REQUEST_CODE_FIELD_EDIT_SELECT_LIST_MULTI_TEXT = 2005
        const val REQUEST_CODE_FIELD_EDIT_FILES = 2006
        const val REQUEST_CODE_UPDATE_FORM_VALUES = 2007
        const val REQUEST_CODE_OPERATION_SELECT_RECORD = 2008
        const val REQUEST_CODE_OPERATION_LOCATION = 2009
        const val REQUEST_CODE_SCAN = 2010
        const val REQUEST_CODE_BUSINESS_INFO = 2011
        const val REQUEST_CODE_OCR_ACTION_IMAGE_CAPTURE = 2012
        const val REQUEST_CODE_OCR_ACTION_GET_CONTENT = 2013

        const val KEY_FORM_VALUES = "FORM_VALUES"
        const val KEY_DATE_VALUES = "DATE_VALUES"

        const val KEY_OFFLINE_INSTER = "offlineinster" // 离线编辑时返回的记录数据
        const val KEY_RECORD_DATA = "RECORD_DATA" // 离线新增时返回的记录数据

        /**
         * This carries the split list built when isChaiFen is true.
         */
        const val KEY_FORM_VALUES_1 = "FORM_VALUES1"
    }

    /**
     * A private monitor object, so no code outside this class can synchronize on the same lock.
     */
    private val lock: Any = Any()
    var isHomeSchude = false //从schudule来的
    var listDetail: List<JSONObject> = listOf()
    var isBan = false
    var isHideCF = false

    //模块配置Model
    var moduleModel: ModuleModel? = null
    var viewModel: ViewModel? = null

    //当前模块ID
    var moduleId: String = ""

    /**
     * 等待回调的异步加载数
     */
    var taskNum = 0

    /**
     * Counts how many times onResume has been called, including the first time the screen shows.
     */
    var num = 0 // 用来记录onResume的调用次数
    /**
     * Publicly readable, but only this class can change it.
     */
    var isDidShow = false //界面是否可见
        private set
    private var isOver = false

    //当前视图ID
    private var viewId: String = ""
    private var perigonViewId: String = ""
    /**
     * The form starts in LOOK_FORM mode until it is set. The setter is private, so only this
     * activity can change the mode while others only read it.
     */
    var formOperationType: FormOperationType = FormOperationType.LOOK_FORM
        private set
    /**
     * Starts as an empty JSONObject rather than null, so reads before any values arrive see an
     * empty form instead of failing.
     */
    var formValues = JSONObject()
    var viewModelParameters: MutableMap<String, Any?>? = null

    /**
     * When this is empty, the view's title is used.
     */
    private var enterTitle: String = "" // 进入FormActivity，设置的标题
    private var enterUrl: String = ""
    /**
     * Defaults to an empty map rather than null, so callers can read it without a null check.
     */
    private var enterSubmitParameters: Map<String, Any> = emptyMap()

    //入口菜单名
    var enterMenuText: String = ""
    private var enterOperationId: String = ""
    /**
     * Defaults to an empty list rather than null, so filtering by these ids with nothing passed in
     * matches no ids.
     */
    private var enterFilterOperationIds: List<String> = listOf()
    /**
     * Null and an empty JSONObject are different states here, unlike formValues, which always
     * starts as an empty object.
     */
    private var enterSuperFormValues: JSONObject? = null
    private var enterDetailList: List<JSONObject>? = null
    /**
     * Nullable so that "no row given" stays distinct from row 0.
     */
    private var enterDetailEditRow: Int? = null

    /** 我的任务 关联的wfTaskId */
    private var myTaskWFTaskId: String = ""
    private var myTaskWFTaskType: Int = 0
    private var detailFieldModel: FieldModel? = null

    /**
     * Starts empty rather than null, so iterating before any operations are loaded simply does
     * nothing.
     */
    private var operationList: List<OperationModel> = listOf() // 操作列表
    /**
     * Starts empty rather than null, so iterating before any fields are loaded simply does
     * nothing.
     */
    private var fieldList: List<FormFieldViewModel> = listOf() // ListView列表
    private var myTaskWFAllowModify = false
    private var isUpdatedFormValues = false
    /**
     * The map reference never changes; only its entries do, so code holding this map always sees
     * the current contents.
     */
    private val fieldMap: MutableMap<String, FormFieldViewModel> = mutableMapOf()
    private var perigonItemList: List<PerigonItemModel> = listOf() // 周边视图列表
    var snJson: JSONObject? = null
    var isSNJiaoYan = false
    /**
     * A three-state flag: null is distinct from false, so a check must compare against true or
     * false explicitly rather than treat null as either.
     */
    var isTempSaveSubmit: Boolean? = null // 是否是暂存提交


    /**
     * Index of the field where validation pauses for an asynchronous check, so that the re-entered
     * pass resumes there instead of rechecking earlier fields. Both passes reset it to 0 after a
     * complete pass.
     */
    private var currentValidateIndex = 0
    private var isChaiFenOfValidate = false
    private var ocrFilePath: File? = null
    private var ocrInitValues: JSONObject? = null // 标记OCR工具扫描图片产生的initValues, 用于新建时直接填入initValues
    private var selectListTextHiddenParameters: Map<String, Any>? = null
    private var selectListTextMatchCondition: JSONObject? = null

    /**
     * Like isTempSaveSubmit, null here is a third state separate from false, so a plain null check
     * is not the same as a false check.
     */
    private var isNeedTempSaveFormValues: Boolean? = null

    //当前操作
    private var currentOperation //当前操作model
            : OperationModel? = null
    private var titleView //标题
            : CustomTitleView? = null
    var operationView //操作列表
            : OperationView? = null
    var currentEditField //当前编辑的个字段
            : FormFieldViewModel? = null
    private var fieldCompleteEditingHandler = fun(field: FormFieldViewModel, value: String) {     //编辑完成事件

        val realTimeFormValues = getRealTimeFormValues()
        // Linkage regexes are filtered against the current form values, so which rules apply
        // depends on the other fields.
        val linkageRegexList = FieldHelper.filterLinkageRegexList(field.linkageRegexList, realTimeFormValues)
        // Invalid input is still stored. It is only flagged as unqualified so the form can mark
        // it.
        field.isUnqualified = !FieldHelper.validateFieldValueOfBase(field.fieldModel, value, linkageRegexList)
        setFieldValue(field, value)
    }

    //设置弹窗
    private var datePickerView //日期窗口
            : CustomDatePickerView? = null
    private var signatureView //签名窗口
            : CustomSignatureView? = null
    private var speechInputView //语音输入
            : SpeechBlendInputTextView? = null
    var perigonView
            : FormPerigonView? = null
    private var showBigPictureView //展示大图
            : ShowBigPictureView? = null
    var listAdapter: FormRecylerAdapter? = null
    private var listView //字段展示列表
            : RecyclerView? = null


    //businessInfo字段回填表单其他字段使用
    private var businessInfoSubmitParameters
            : Map<String, Any>? = null

    private var dayinBtn: TextView? = null
    private var dayinBtnF: RelativeLayout? = null

    private var eventService: EventBusService? = null
    /**
     * 事件总线消息处理
     */
    private var eventHandler= fun(message:EventBusMessage){
        // Message types other than these two are ignored.
        when(message.type){
            EventBusMessageType.UPDATE_FIELD_VALUE->{
                eventUpdateFieldValue(message)
            }
            EventBusMessageType.UPDATE_MAIN_FORM_VALUES->{
                eventUpdateMainFormValues(message)
            }
            else->{}
        }
    }

    private var isDisableOperation = false

    /**
     * 关联唯一性验证是否通过
     * */
    private var isPassAssociateRequiredOfUnique = false

    /**
     * 重复更新
     */
    private var repeatUpdateUrl: String? = null
    private var repeatUpdateParameters: Map<String, Any>? = null


    // 标题栏按钮处理
    private val titleViewBackHandle = { onBackPressed() }

    /**
     * Record counts are reloaded every time the panel opens.
     */
    private val titleViewQuickHandle = {
        perigonView?.visibility=View.VISIBLE
        loadPerigonItemsRecordNumber()
    }

    /**
     * The flag is set before submitting so the submit path knows which title button started it.
     */
    private val titViewRightChaiFenHandle={
        isTempSaveSubmit = true
        submitFormOfValidate(true)
    }

    /**
     * Normal submit: the flag is cleared so a previous temp-save press does not carry over.
     */
    private val titleViewRightHandle = {   //动作事件
        isTempSaveSubmit = false
        TitleViewRightHandle(this).invoke()
    }


    /**
     * 点击字段(点击条目)
     */
    private val fieldItemClickHandle = fun(field: FormFieldViewModel) {   //点击明细事件

        fieldItemClickEvent(field)
    }

    private val fieldItemClickTitleHandler = fun(field: FormFieldViewModel) {   //链接事件
        // Links open only for fields marked as external links that also have a link config.
        if (!field.fieldModel.isExternalLinks) return
        if (field.fieldModel.externalLinkCfg.isNullOrEmpty()) return
        val externalLinkCfgJson = field.fieldModel.externalLinkCfg.toJSONObject()
        val url = externalLinkCfgJson.parseString("url")
        val cfg = externalLinkCfgJson.parseString("cfg")
        val baseURL = ParametersHelper.getURLOfURLAndCfg(url, cfg, getRealTimeFormValues())
        // Shows a hint instead of opening an empty page when the URL cannot be built.
        if (baseURL.isEmpty()) {
            Global.showMessage(LanguagesHelper.hintURLNotConfigure)
            return
        }
        startActivity(Intent(this@FormActivity, WebViewActivity::class.java).also { it.putExtra("ENTER_URL", baseURL) })
    }


    /**
     * 打开拆分界面
     */
    private val fieldSplitterOpenHandle = fun(field: FormFieldViewModel) {     //展开或收起分组

        for (index in fieldList.indices) {

            val item = fieldList[index]

            // Walks fieldList in list order, skipping rows up to the clicked splitter. The first
            // splitter after it ends the group, so this relies on fieldList being sorted by
            // ascending index.
            if (item.index <= field.index) continue

            if (item.fieldModel.xtype == FieldModel.FieldType.SPLITTER && item.index > field.index) break

            // Rows are shown when the splitter is open and hidden when it is closed.
            item.isHiddenOfSplitter = !field.splitterIsOpen

        }
        refreshListView()
    }


    /**
     * 清除字段值处理
     */
    private val fieldClearHandle = fun(field: FormFieldViewModel) {     //控件清除值事件
        // Only cached select fields clear their child fields; the list is refreshed in every case.
        if (field.fieldModel.xtype == FieldModel.FieldType.SELECT_FIELD
                && field.fieldModel.isCacheClient)
            clearChildFields(field)
        refreshListView()
    }


    //扫描
    private val fieldScanHandle = fun(field: FormFieldViewModel) {     //扫码事件

        // This must be set before launching, so the scan result can be written into this field.
        currentEditField = field

        // onActivityResult has to check this same request code to pick up the scan.
        startActivityForResult(Intent(this@FormActivity, CaptureActivity::class.java), REQUEST_CODE_SCAN)

    }


    //拨打电话
    private val fieldCallHandle = fun(field: FormFieldViewModel) {    //打电话事件
        // Dialing is offered only on read-only phone or fixed-phone fields.
        if (!(field.readOnly && (field.fieldModel.isPhone || field.fieldModel.isFixedPhone))) return

        callTelephone(field)
    }


    /**
     * 显示大图处理
     */
    private val fieldShowBigPictureHandle = fun(imageURL: String) {    //展示大图
        // Only lower-case .png, .jpg and "jpeg" endings open in the in-app viewer. Any other URL
        // is handed to another app through ACTION_VIEW.
        if (imageURL.endsWith(".png") || imageURL.endsWith(".jpg") || imageURL.endsWith("jpeg")) {
            showBigPictureView?.visibility = View.VISIBLE
            showBigPictureView?.setImage(imageURL)
        } else {
            val uri = Uri.parse(imageURL) ?: return
            startActivity(Intent(Intent.ACTION_VIEW, uri))
        }
    }

    private val fieldFormulaCalculateHandle = fun(field: FormFieldViewModel) { // 公式计算

        if (field.fieldModel.xtype == FieldModel.FieldType.DETAIL_FIELD) {
            fieldOfCalculateDetailFormulaValue(field)
        } else {
            fieldOfCalculateFormulaValue(field)
        }
    }

    private val fieldFormulaCalculateOfUpdateDetailHandle = fun(field: FormFieldViewModel) {  //更新明细公式计算

        fieldOfCalculateFormulaUpdateDetailValue(field)
    }

    private val fieldSelectLinkageHandle = fun(field: FormFieldViewModel) {  //联动触发

        fieldSelectLinkage(field)
    }

    private val fieldFindOwnerBlock = fun(field: FormFieldViewModel) {   //查找负责人

        fieldFindOwner(field)
    }

    private val fieldSelectLinkageHandle1 = fun(field: FormFieldViewModel) {  //选择联动设置 props 事件

        fieldSelectLinkage1(field)
    }

    private val fieldSelectRangeLinkageHandle = fun(field: FormFieldViewModel) {  //范围联动

        fieldSelectRangeLinkage(field)
    }


    /**
     * 字段解析
     */
    private val fieldDecode = fun(field: FormFieldViewModel, value: Any?) {
        setFieldValue(field, value)
    }

    private val fieldSelectCacheRangeLinkageHandle = fun(field: FormFieldViewModel) {  //缓存联动

        fieldSelectCacheRangeLinkage(field)
    }

    private val fieldSelectListSetValueToRelevanceHandle = fun(field: FormFieldViewModel) {  //关联

        fieldSelectListSetValueToRelevance(field)
    }


    /**
     * 复制
     */
    private val copyTo = fun(field: FormFieldViewModel) {  //复制到

        fieldCopyTo(field)
    }


    /**
     * 字段选择设置关联条件值到字段
     */
    private val fieldSelectListSetValueToLinkageConditionHandle = fun(field: FormFieldViewModel) {  //自动设值

        fieldSelectListSetValueToLinkageCondition(field)
    }

    private val fieldSelectListPullDetailHandle = fun(field: FormFieldViewModel) {  //联动  拉取明细

        fieldSelectListPullDetail(field)
    }

    private val refListHandle = fun(field: FormFieldViewModel) {  //刷新表单页面

        refreshListView()
    }

    private val fieldClearLinkageClearFieldsHandle = fun(field: FormFieldViewModel) {  //联动   清空指定字段

        // Each listed field is reset to null when the linkage fires.
        field.linkageClearFields.forEach { setFieldValue(it, null) }
    }

    private val fieldCustomPriceHandle = fun(field: FormFieldViewModel) {  //自定义价格

        val customPriceData = field.customPriceData

        // Order matters here. Config with "detailField" handles a customer or address change.
        // Other config handles a product change. With no config, fieldModel.customPrice handles a
        // detail change. Otherwise nothing happens.
        if (customPriceData?.has("detailField") == true) {
            val customerField = customPriceData.parseString("customerField")
            // Only the exact "<customerField>.name" field counts as a customer change. Any other
            // field of that customer is treated as an address change.
            if (field.fieldModel.name != "$customerField.name") {
                customPriceOfCustomerAddressChange(field)
            }else {
                customPriceOfCustomerChange(field)
            }
        } else if (customPriceData != null) {
            customPriceOfProductChange(field)
        }else if (field.fieldModel.customPrice != null) {
            customPriceOfDetailChange(field)
        }
    }


    /**
     * 选销售组织的价格政策
     */
    private val fieldSalesOrgPriceHandler= fun(field:FormFieldViewModel) {
        val salesOrgField = field.salesOrgPriceData?.parseString("salesOrgField") ?: ""
        val productField = field.salesOrgPriceData?.parseString("productField") ?: ""

        // Empty config names never match, and the trailing dot stops "org" from matching
        // "organization.x". The sales-org branch wins if a field fits both prefixes.
        if (salesOrgField.isNotEmpty() && field.fieldModel.name.startsWith("$salesOrgField.")) {
            salesOrgPriceOfSalesOrgChange(field)
        }else if (productField.isNotEmpty() && field.fieldModel.name.startsWith("$productField.")){
            salesOrgPriceOfProductChange(field)
        }
    }

    private val fieldShouldSetFieldValueHandle = fun(field: FormFieldViewModel) {  //设置关联唯一性标记为 false
        // Once the uniqueness check has passed, editing any field in the
        // associated-required-unique set clears the flag, and the check must run again before
        // submit.
        if (!isPassAssociateRequiredOfUnique) return

        val associateRequired = viewModel?.associatedRequired ?: emptyList()
        val associateRequiredOfUniqueFields = FieldHelper.getAssociateRequiredOfUniqueFields(associateRequired)
        if (associateRequiredOfUniqueFields.contains(field.fieldModel.name)) {
            isPassAssociateRequiredOfUnique = false
        }
    }

    /**
     * orConditions is a comma-separated list of "fieldName:value" pairs. For "status:1,type:2"
     * this returns true as soon as the status field's value prints as "1" or the type field's as
     * "2". If nothing matches, it returns false.
     */
    private val fieldIsNeedQueryBusinessInfoHandler = fun(field: FormFieldViewModel): Boolean {  //是否需要拉取业务数据：未配置条件，或任一条件字段值匹配时需要
        if (field.fieldModel.orConditions.isEmpty()) return true
        val orConditionList = field.fieldModel.orConditions.split(",")
        if (orConditionList.isEmpty()) return true

        var result = false

        for (condition in orConditionList) {
            val conditionList = condition.split(":")
            // Pairs without exactly one colon are skipped, so a value that itself contains ':' can
            // never match.
            if (conditionList.size != 2) continue

            val fieldViewModel = getFieldViewModel(conditionList[0])
                    ?: continue

            // The comparison is on toString(), so a null field value never matches.
            if (fieldViewModel.value?.toString() != conditionList[1]) continue
            result = true
            break
        }

        return result
    }

    private val fieldRequiredConditionValidateHandler = fun(field: FormFieldViewModel) {   //检查条件必填
        for (requiredConditionLinkField in field.requiredConditionLinkFieldList) {

            val fieldViewModel = getFieldViewModel(requiredConditionLinkField) ?: continue

            // The required state is written both to the view model and to fieldModel.required, so
            // later validation sees the recomputed rule.
            val required = FieldHelper.validateFieldValueOfRequiredCondition(fieldViewModel.fieldModel, null, getRealTimeFormValues(), true)
            fieldViewModel.isRequiredOfRequiredCondition = required
            fieldViewModel.fieldModel.required = required
        }
    }

    private val fieldStatisticsValueCondHandler = fun(field: FormFieldViewModel) {
        viewStatisticsValueCond()
    }

    private val fieldLinkagePullDetailHandler = fun(field: FormFieldViewModel) {   //字段联动_加载明细

        for (linkageField in field.linkagePullDetailSet) {

            val fieldViewModel = getFieldViewModel(linkageField) ?: continue

            fieldSelectListPullDetail(fieldViewModel)
        }
    }


    /**
     * 操作处理
     */
    private val operationViewDidSelectItemHandle = fun(operationModel: OperationModel) {

        // Mobile-enabled operations dispatch on optType; all others dispatch on operationId.
        if (operationModel.enableMobile) {
            when (operationModel.optType) {
                OperationModel.OperationType.UPDATE -> operationUpdateMethod(operationModel)
                OperationModel.OperationType.CONFIRM -> operationConfirmUpdateMethod(operationModel)
                OperationModel.OperationType.ADD, OperationModel.OperationType.COPY -> operationInsertAndCopyMethod(operationModel)
                OperationModel.OperationType.OCR -> operationOCRMethod(operationModel)
                OperationModel.OperationType.OUT_PAGE -> operationOutPageMethod(operationModel)
                else -> {}
            }
        } else {
            // Ids ending in "datamodifyrequest" are matched case-insensitively before the table
            // below. The table compares the raw id case-sensitively, and unknown ids do nothing.
            val operationId = operationModel.operationId.lowercase()
            if (operationId.endsWith("datamodifyrequest")) {
                operationDataModifyMethod(operationModel)
            } else {
                when (operationModel.operationId) {
                    "receiveTask",
                    "refuseTask",
                    "claimTask",
                    "cancleClaimTask" -> operationConfirmUpdateMethod(operationModel)
                    "allocation" -> operationAllocationMethod(operationModel)
                    "editDataModify" -> operationEditDataModifyMethod(operationModel)
                    "delete" -> operationDeleteMethod(operationModel)
                    "depart" -> operationOutsideRecordMethod(operationModel)
                    "follow" -> operationInsertAndCopyMethod(operationModel)
                    "jointCheckupTask" -> operationSelectRecordMethod(operationModel)
                    "review" -> operationReviewMethod(operationModel)
                    "update" -> operationUpdateMethod(operationModel)
                    "transferHandleTask" -> operationSelectRecordMethod(operationModel)
                    "complete" -> operationUpdateMethod(operationModel)
                    "completeTask" -> operationCompleteTaskMethod(operationModel)
                    "feedback" -> operationInsertAndCopyMethod(operationModel)
                    "lookObjectData" -> operationLookObjectDataMethod(operationModel)
                    "sign" -> operationOutsideRecordMethod(operationModel)
                    "task" -> operationTaskMethod(operationModel)
                    "applyaudit" -> operationApplyAndApplyAuditMethod(operationModel)
                    "apply" -> operationApplyAndApplyAuditMethod(operationModel)
                    "photo" -> operationPhotographMethod(operationModel)
                    "reach" -> operationOutsideRecordMethod(operationModel)
                    "share" -> operationShareMethod(operationModel)
                    "printmodel" -> operationPrintModelMethod(operationModel)
                    "financeincome" -> operationInsertAndCopyMethod(operationModel)
                    "recover" -> operationRecoverMethod(operationModel)
                    "revisit" -> operationInsertAndCopyMethod(operationModel)
                    "linkview" -> operationLinkViewMethod(operationModel)
                    "createfareclaims" -> operationInsertAndCopyMethod(operationModel)
                    "transfer" -> operationTransferMethod(operationModel)
                    "auditchart" -> operationAuditProcessChartMethod(operationModel)
                    "allocate" -> operationSelectRecordMethod(operationModel)
                    "location" -> operationLocationMethod(operationModel)
                    "transportLocus" -> operationTransportLocusMethod(operationModel)
                    "signout" -> operationOutsideRecordMethod(operationModel)
                    "commentList" -> operationCommentListMethod(operationModel)
                }
            }
        }
    }


    /**
     * 设置日期处理
     */
    private val datePickerViewSelectedDateHandle = fun(date: Date) {
        val formatDate = date.toStringOfServicePattern()
        // If no field is being edited, the picked date is dropped.
        setFieldValue(currentEditField ?: return, formatDate)
    }


    /**
     * 提交签名处理
     */
    private val signatureViewSubmitSignatureHandle = fun(signature: String) {
        setFieldValue(currentEditField ?: return, signature)
    }


    /**
     * 语音输入结束处理
     */
    private val speechInputViewEndEditingHandle = fun(value: String) {

        // Without a field being edited, spoken input is dropped.
        val editField = currentEditField ?: return

        // Same validation as manual editing, so spoken input is checked the same way.
        val realTimeFormValues = getRealTimeFormValues()
        val linkageRegexList = FieldHelper.filterLinkageRegexList(editField.linkageRegexList, realTimeFormValues)
        editField.isUnqualified = !FieldHelper.validateFieldValueOfBase(editField.fieldModel, value, linkageRegexList)
        setFieldValue(editField, value)
    }


    /**
     * 选择项处理
     */
    private val perigonViewSelectItemHandle = fun(item: PerigonItemModel) {
        // Picking an item only hides the panel.
        perigonView?.visibility = View.GONE
    }

    // 开始
    override fun onResume() {
        super.onResume()
        num++
        isDidShow = true

        huifu()
    }

    // 没有未完成的任务且界面可见时，解除所有字段的锁定（只执行一次）
    fun huifu()
    {

        // Runs at most once: taskNum must be zero, the screen visible, and isOver still false.
        // After it sets isOver, later onResume calls do nothing here.
        if (taskNum == 0 && isDidShow && !isOver) {
            for (fieldViewModel in fieldList) {
                fieldViewModel.formulaLock = false
                fieldViewModel.customPriceLock = false
                fieldViewModel.salesOrgPriceLock = false
                fieldViewModel.guanlianLock = false
            }
            isOver = true

        }

    }


    private fun setListenerKeyBord() {
        //键盘隐藏与弹出监听器
        SoftKeyBoardListener.setListener(this, object : SoftKeyBoardListener.OnSoftKeyBoardChangeListener {
            override fun keyBoardShow(height: Int) {
                System.out.print("键盘弹出")
            }

            override fun keyBoardHide(height: Int) {

                System.out.print("键盘隐藏")

                // When the keyboard closes, any field quick edit is ended.
                endFieldQuickEdit()
            }
        })
    }


    override fun isDestroyed(): Boolean {


        return super.isDestroyed()
    }

    /**
     * Order matters: views are bound first, then the intent is read. viewId and enterTitle must be
     * set before the printer check and initTitleView use them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_form)
        setListenerKeyBord()
        initInjectViews()
        initEnterData()
        // Printer setup only happens for this view id, compared without regard to case. A failure
        // is only logged, and the form still opens.
        if (viewId.lowercase() == "remaintainordermdshk") {
            try {
                PrintUtil.getInstance(this)
                val printUtil = PrintUtil.getInstance(this)
                printUtil.setLineSpacing(1.5f)
                PrintUtil.setPrintEventListener(this)
                PrintUtil.printEnableMark(false)

            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        initTitleView()
        initModule()


        val recordId = intent.getStringExtra("RECORD_ID") ?: ""// 数据ID
        var xiaosan = intent.getStringExtra("xiaosan") ?: ""
        if (xiaosan == "true") {

            // The record is reloaded by id, and the form is refreshed only when the load reports
            // true. On failure the values from the intent remain.
            StoreHelper.loadDataById(this.moduleId, recordId) { success, data ->
                if (success == true) {
                    formValues = data
                    repeatTitleView()
                    initOperationView()
                    setFieldValues()
                }
            }
            Global.showMessage("从其他app进来")
        }
    }

    private fun initInjectViews() {
        dayinBtnF = findViewById<RelativeLayout>(R.id.dayinBtnF)
        dayinBtn = findViewById<TextView>(R.id.dayinBtn)
        this.dayinBtn?.setOnClickListener { this.goDayin() }
        titleView = findViewById(R.id.title_view) as? CustomTitleView
        listView = findViewById(R.id.list_view) as? RecyclerView
        listView?.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                System.out.print("gggg")
                // Hides the soft keyboard as soon as the user starts dragging the list.
                if (newState === RecyclerView.SCROLL_STATE_DRAGGING) {//表示正在拖动滚动


                    KeyboardKtUtils.hideKeyboardKT(listView!!)

                }
            }
        })
        // Tells RecyclerView that adapter content changes do not resize the list itself.
        listView?.setHasFixedSize(true);
        val liner = LinearLayoutManager(this);
        liner.orientation = LinearLayoutManager.VERTICAL;
        listView?.layoutManager = liner;
        operationView = findViewById(R.id.operation_view) as? OperationView
        datePickerView = findViewById(R.id.date_picker_view) as? CustomDatePickerView
        signatureView = findViewById(R.id.signature_view) as? CustomSignatureView
        perigonView = findViewById(R.id.perigon_view) as? FormPerigonView
        showBigPictureView = findViewById(R.id.show_big_picture_view) as? ShowBigPictureView
        speechInputView = findViewById(R.id.speech_input_view) as? SpeechBlendInputTextView
    }


    private fun initEnterData() {
        if (intent == null) {return}

        isHomeSchude = intent.getBooleanExtra("FORMHOME", false)
        moduleId = intent.getStringExtra("MODULE_ID") ?: ""
        viewId = intent.getStringExtra("VIEW_ID") ?: ""
        perigonViewId = intent.getStringExtra("PERIGON_VIEW_ID") ?: ""
        enterTitle = intent.getStringExtra("ENTER_TITLE") ?: ""
        enterUrl = intent.getStringExtra("ENTER_URL") ?: ""
        enterMenuText = intent.getStringExtra("ENTER_MENU_TEXT") ?: ""
        enterOperationId = intent.getStringExtra("ENTER_OPERATION_ID") ?: ""
        enterFilterOperationIds = intent.getStringExtra("ENTER_FILTER_OPERATION_IDS")?.toJSONArray()?.toStringList() ?: listOf()
        myTaskWFTaskType = intent.getIntExtra("MY_TASK_WF_TASK_TYPE", 0)
        myTaskWFTaskId = intent.getStringExtra("MY_TASK_WF_TASK_ID") ?: ""
        myTaskWFAllowModify = intent.getBooleanExtra("MY_TASK_WF_ALLOW_MODIFY", false)
        isBan = intent.getBooleanExtra("MY_TASK_WF_ALLOW_Ban", false)
        isDisableOperation = intent.getBooleanExtra("IS_DISABLE_OPERATION", false)

        // The integer extra maps to the enum in declaration order (0 = LOOK_FORM … 5 =
        // DATA_MODIFY). A missing or unknown value falls back to the read-only LOOK_FORM.
        formOperationType = when(intent.getIntExtra("FORM_OPERATION_TYPE", 0)) {
            0 -> FormOperationType.LOOK_FORM
            1 -> FormOperationType.INSERT
            2 -> FormOperationType.UPDATE
            3 -> FormOperationType.SAVE_FORM
            4 -> FormOperationType.BATCH_UPDATE
            5 -> FormOperationType.DATA_MODIFY

            else -> FormOperationType.LOOK_FORM
        }
        // A missing extra becomes an empty string, so the JSON conversions never receive null.
        enterSubmitParameters = (intent.getStringExtra("ENTER_SUBMIT_PARAMETERS") ?: "").toJSONObject().toMap()
        formValues = (intent.getStringExtra("FORM_VALUES") ?: "").toJSONObject()
        val enterSuperFormValuesRaw = intent.getStringExtra("ENTER_SUPER_FORM_VALUES") ?: ""
        // enterSuperFormValues stays null unless the extra is non-empty, so null means it was not
        // supplied.
        if (enterSuperFormValuesRaw.isNotEmpty()) {
            enterSuperFormValues = enterSuperFormValuesRaw.toJSONObject()
        }
        val enterDetailsRaw = intent.getStringExtra("ENTER_DETAILS") ?: ""
        if (enterDetailsRaw.isNotEmpty()) {
            enterDetailList = enterDetailsRaw.toJSONArray().toJSONList()
        }
        // -1 is the "no row" sentinel, which leaves enterDetailEditRow null. Real row indexes are
        // 0 or more.
        val tempEnterDetailEditRow = intent.getIntExtra("ENTER_DETAIL_EDIT_ROW", -1)
        if (tempEnterDetailEditRow != -1) {
            enterDetailEditRow = tempEnterDetailEditRow
        }
        isHideCF = intent.getBooleanExtra("ChaiFen_MODEL",false)
        detailFieldModel = FieldModel((intent.getStringExtra("DETAIL_FIELD_MODEL") ?: "").toJSONObject())
    }


    private fun initTitleView() {
        titleView?.setTitle(enterTitle)
        titleView?.bindBack(titleViewBackHandle)
        titleView?.bindQuick(titleViewQuickHandle)
        titleView?.bindRight(titleViewRightHandle)
        titleView?.bindChaiFen(titViewRightChaiFenHandle)
    }

    /**
     * 初始化数据，并显示
     */
    private fun initModule() {
        // Both ids are required before the module is loaded. An empty one only shows a hint and
        // leaves every view unbound.
        if (moduleId.isEmpty()) {
            Global.showMessage(LanguagesHelper.hintModuleNotConfigured)
            return
        }

        if (viewId.isEmpty()) {
            Global.showMessage(LanguagesHelper.hintViewNotConfigure)
            return
        }

        ModuleHelper.getModule(applicationContext, moduleId) { result ->
            if (result == null) {
                // A module that fails to load gives the same hint as an empty module id.
                Global.showMessage(LanguagesHelper.hintModuleNotConfigured)
                return@getModule
            }
            moduleModel = result
            viewModel = result.getViewModel(viewId)

            if (viewModel == null) {
                Global.showMessage(LanguagesHelper.hintViewNotConfigure)
                return@getModule
            }

            // A view with no field set stops here without a message, unlike the two checks above.
            viewModel?.fieldSet ?: return@getModule

            // 重复视图
            repeatTitleView()

            // 表单列表
            initListView()

            // 操作视图
            initOperationView()
            // 日期选择视图
            initDatePickerView()
            // 签名视图
            initSignatureView()
            // 语音输入视图
            initSpeechInputView()
            // 周边视图
            initPerigonView()

            initFieldList()
            initDataDict()

            initFieldLogicRule()

            // 初始化字段的值
            if (formOperationType != FormOperationType.INSERT) {
                setFieldValuesFrist()
            } else {
                setFieldValues()
            }
            initDecode()
            initStatisticsValueCond()

            initTempSaveFormValues()

            initPreciseScanCardOfAutoBusinessInfoQuery()

            // EventBus
            eventService = EventBusService(eventHandler)
            eventService?.register()
        }
    }

    /**
     * 重复标题视图
     */
    private fun repeatTitleView() {
        val moduleModel = moduleModel ?: return
        val viewModel = viewModel ?: return

        // 设置标题
        if (enterTitle.isEmpty()) {
            // A title passed in by the caller wins over the view's own title.
            titleView?.setTitle(viewModel.title)
        }
        // The view id is compared case-insensitively. The work-order detail view shows the print
        // button and returns early, so it skips the operation menu, the submit title and hiddenCha
        // below.
        when (viewId.lowercase()) {
            "remaintainordermdshk" -> {
                // 工单明细
                titleView?.setRightTitle("")
                dayinBtn?.visibility = View.VISIBLE
                return
            }
            else -> {
                if (formOperationType == FormOperationType.LOOK_FORM) {
                    // The list is cached here. initOperationView reuses it and refetches only when
                    // it is empty.
                    operationList = getOperationList()
                    if (operationList.isNotEmpty()) {
                        //有操作的
                        titleView?.setRightImage("operation_menu")
                    }

                    if (moduleModel.containsView(perigonViewId)) {
                        //有联动视图的
                        val perigonViewModel = moduleModel.getViewModel(perigonViewId)
                        val perigonViewFieldSet = perigonViewModel?.fieldSet
                        // The quick icon needs a perigon view that exists and has at least one
                        // field.
                        if (perigonViewFieldSet != null && perigonViewFieldSet.isNotEmpty()) {
                            titleView?.setQuickImage("operation_correlation")
                        }
                    }
                } else {
                    //修改 新增 状态下
                    if (formOperationType == FormOperationType.SAVE_FORM) {
                        // Only SAVE_FORM is labelled save. INSERT, UPDATE, BATCH_UPDATE and
                        // DATA_MODIFY all show submit.
                        titleView?.setRightTitle(LanguagesHelper.operationSave)
                    } else {
                        titleView?.setRightTitle(LanguagesHelper.operationSubmit)
                    }
                    //拆分开关
                    if (isHideCF) {
                        titleView?.setRightTitle1("拆分")
                    }
                }
            }
        }
        // This applies in every branch except the early return above.
        titleView?.hiddenCha(!isHideCF)
    }

    /**
     * 初始化操作视图
     */
    private fun initOperationView() {
        // The operation menu exists only in LOOK_FORM. Every edit mode uses the title's save or
        // submit action instead.
        if (formOperationType != FormOperationType.LOOK_FORM) {
            return
        }

        if (operationList.isEmpty()) {
            operationList = getOperationList()
        }
        if (operationList.isEmpty()) {
            return
        }

        val operationModelList = operationList.map {
            OperationView.OperationViewModel(it.text, it.operationId, it)
        }
        operationView?.setModelList(operationModelList)
        operationView?.bindDidSelectItem(operationViewDidSelectItemHandle)
    }

    /**
     * 初始化日期选择视图
     */
    private fun initDatePickerView() {
        datePickerView?.bindSelectedDate(datePickerViewSelectedDateHandle)
    }

    /**
     * 初始化签名视图
     */
    private fun initSignatureView() {
        signatureView?.bindSubmitSignature(SignatureSubmitHandler(this))
    }

    /**
     * 初始化语音输入视图
     */
    private fun initSpeechInputView() {
        speechInputView?.bindEndEditing(speechInputViewEndEditingHandle)
    }

    /**
     * 初始化周边视图
     */
    private fun initPerigonView() {
        val moduleModel = moduleModel ?: return
        // With no such perigon view, perigonItemList stays empty and no select handler is bound.
        val viewModel = moduleModel.getViewModel(perigonViewId) ?: return
        val fieldSet = viewModel.fieldSet

        perigonItemList = fieldSet.map { PerigonItemModel(it, formValues) }
        perigonView?.bindSelectItem(perigonViewSelectItemHandle)
        perigonView?.setModelList(perigonItemList)
    }

    /**
     * 初始化视图列表
     */
    private fun initFieldList() {
        val viewModel = viewModel ?: return
        val fieldSet = viewModel.fieldSet ?: return

        var isStart: Boolean

        // 转换字段
        fieldList = fieldSet.mapIndexed { index, fieldJson ->
            val fieldModel = FieldModel(fieldJson)
            // The second argument is true only in LOOK_FORM. The index is kept so splitters can
            // find the field after them.
            val fieldViewModel = FormFieldViewModel(fieldModel, formOperationType == FormOperationType.LOOK_FORM, index)

            if (fieldModel.label == "商机明细") {
                System.out.print("ggg")
            }
            // 工单
            if (fieldModel.name == "repairTasks.decode") {
                // 工单明细
                when (viewId.lowercase()) {
                    "remaintainordermdshk" -> {
                        fieldViewModel.isDayin = true
                    }
                    else -> {
                    }
                }
            }

            fieldViewModel.formulaLock = true

            // Every field gets the same handler set. Only this flag and the one above depend on
            // the operation type.
            fieldViewModel.isBatchUpdate = this.formOperationType == FormOperationType.BATCH_UPDATE
            fieldViewModel.bindFindOwnerBlock(fieldFindOwnerBlock)
            fieldViewModel.bindFormulaCalculate(fieldFormulaCalculateHandle)
            fieldViewModel.bindFormulaCalculateOfUpdateDetail(fieldFormulaCalculateOfUpdateDetailHandle)
            fieldViewModel.bindSelectLinkage(fieldSelectLinkageHandle)
            fieldViewModel.bindSelectLinkage1(fieldSelectLinkageHandle1)
            fieldViewModel.bindSelectRangeLinkage(fieldSelectRangeLinkageHandle)
            fieldViewModel.bindDecodeBlock(fieldDecode)
            fieldViewModel.bindSelectCacheRangeLinkage(fieldSelectCacheRangeLinkageHandle)
            fieldViewModel.bindSelectListSetValueToRelevance(fieldSelectListSetValueToRelevanceHandle)
            fieldViewModel.bindCopyToBlock(copyTo)
            fieldViewModel.bindSelectListSetValueToLinkageCondition(fieldSelectListSetValueToLinkageConditionHandle)
            fieldViewModel.bindSelectListPullDetail(fieldSelectListPullDetailHandle)
            fieldViewModel.bindLoadRecordBlock(refListHandle)
            fieldViewModel.bindClearLinkageClearFields(fieldClearLinkageClearFieldsHandle)
            fieldViewModel.bindCustomPrice(fieldCustomPriceHandle)
            fieldViewModel.bindSalesOrgPrice(fieldSalesOrgPriceHandler)
            fieldViewModel.bindShouldSetFieldValue(fieldShouldSetFieldValueHandle)
            fieldViewModel.bindIsNeedQueryBusinessInfo(fieldIsNeedQueryBusinessInfoHandler)
            fieldViewModel.bindRequiredConditionValidate(fieldRequiredConditionValidateHandler)
            fieldViewModel.bindStatisticsValueCond(fieldStatisticsValueCondHandler)
            fieldViewModel.bindLinkagePullDetail(fieldLinkagePullDetailHandler)

            fieldViewModel
        }

        // 设置字段的隐藏和显示
        isStart = false
        for (fieldViewModel in fieldList) {

            if (fieldViewModel.fieldModel.xtype == FieldModel.FieldType.SPLITTER) {

                if (fieldViewModel.fieldModel.name == "start") {
                    // Fields after a "start" splitter are hidden unless the group is expanded by
                    // default. A second "start" with no "end" between them overwrites this state
                    // rather than nesting.
                    isStart = !fieldViewModel.fieldModel.defExpanded
                    fieldViewModel.isHiddenOfSplitter = false

                    // 显示分割开关
                    val nextViewModel = fieldList.getOrNull(fieldViewModel.index + 1)
                    // The expand toggle is disabled when the very next field is the matching "end"
                    // splitter, since that group has nothing to show. The lookup uses index + 1,
                    // which matches list position because the list comes from mapIndexed.
                    fieldViewModel.splitterOpenEnable = !(nextViewModel != null && nextViewModel.fieldModel.xtype == FieldModel.FieldType.SPLITTER && nextViewModel.fieldModel.name == "end")

                    // 分割开关状态
                    fieldViewModel.splitterIsOpen = fieldViewModel.fieldModel.defExpanded
                } else if (fieldViewModel.fieldModel.name == "end") {
                    // 分割的结束使用
                    fieldViewModel.isHiddenOfSplitter = true
                    // The "end" row itself is always hidden. Resetting here makes the fields after
                    // it visible again, even when no "start" came before it.
                    isStart = false
                }

                continue
            }

            // Fields outside any start/end pair take false here and stay visible. Splitter rows
            // skip this line and keep the flags set above.
            fieldViewModel.isHiddenOfSplitter = isStart
        }

        // Refresh runs after the visibility pass, so the list is first drawn with the splitter
        // state applied.
        refreshListView()

    }

    private fun initDataDict() {
        for (field in fieldList) {
            val fieldModel = field.fieldModel
            when (fieldModel.xtype) {
                FieldModel.FieldType.SELECT_FIELD -> {
                    // notFirstLoad skips all of this field's setup, including linkages, cached
                    // options and filters.
                    if (fieldModel.notFirstLoad) continue

                    val linkageArray = fieldModel.dictLinkageRange.toJSONArray().toJSONList()
                    for (linkage in linkageArray) {
                        val targetField = getFieldViewModel(
                            linkage.parseString("linkageFieldName")
                        ) ?: continue
                        // The linkage entry is tagged with this select field's name before it is
                        // handed to the linked field.
                        linkage.putAnyOfCrude("targetFieldName", fieldModel.name)
                        targetField.addSelectRangeLinkage(linkage)
                    }

                    // Both option sources may apply to one field. Each shows its own progress
                    // dialog.
                    if (fieldModel.isCacheClient) {
                        WaitDialog.showProgressDialog(this, "").apply {
                            CacheDataDictHelper.getCacheDataDict(fieldModel.dataDictId) {
                                // The dialog is dismissed before the null check, so it also closes
                                // when no dictionary is returned.
                                this.dismiss()
                                it ?: return@getCacheDataDict
                                field.selectCacheLinkageOptions = it.optionList
                                // The existing value is set again once the options arrive.
                                setFieldValue(field, field.value)
                            }
                        }
                    }
                    if (fieldModel.isExpressCompany) {
                        WaitDialog.showProgressDialog(this, "").apply {
                            CacheDataDictHelper.getExpressCompanyOptions {
                                this.dismiss()
                                field.selectCacheLinkageOptions = it
                                setFieldValue(field, field.value)
                            }
                        }
                    }

                    if (fieldModel.isRealTimeLoad && fieldModel.loadParam.isNotEmpty()) {
                        val linkageRelationshipFields = fieldModel.loadParam
                            .split(";")
                            .mapNotNull { param -> param.split(":").let { if (it.size != 2) null else it[1].split(".").first() } }

                        if (linkageRelationshipFields.isNotEmpty()) {
                            fieldList.forEach {
                                // Field names are compared by their first segment, so "b.name"
                                // matches "b". Every matching field gets this select field added
                                // to its clear list.
                                if (linkageRelationshipFields.contains(it.fieldModel.name.split(".").first())) {
                                    it.linkageClearFields.add(fieldModel.name)
                                }
                            }
                        }
                    }

                    fieldModel.fieldFilters.forEach { filter ->
                        val regex = filter.parseString("filterRegex")
                        val linkageField = filter.parseString("linkageField")
                        val field = filter.parseString("field")
                        val value = filter.parseString("value")

                        // A filter lacking any of its four keys is ignored.
                        if (regex.isEmpty() || linkageField.isEmpty() || field.isEmpty() || value.isEmpty()) return@forEach
                        getFieldViewModel(linkageField)?.linkageRegexList?.add(filter)
                    }
                }
                else -> {}
            }
        }
    }

    private fun initFieldLogicRule() {
        for (field in fieldList) {
            val fieldModel = field.fieldModel

            if (fieldModel.xtype == FieldModel.FieldType.DETAIL_FIELD && fieldModel.formulaList.isNotEmpty()) {
                fieldModel.formulaList.forEach { formula ->
                    val params = formula.parseString("formulaParams").split(",")
                    if (params.isEmpty()) return@forEach
                    params.forEach { param ->
                        if (param.startsWith("$").not()) return@forEach
                        // Every "$" is removed, so "$price" names the field "price". Parameters
                        // without a leading "$" are skipped above.
                        val targetField = getFieldViewModel(param.replace("$", ""))
                        targetField?.partakeDetailFormulaSet?.add(fieldModel.name)
                    }
                }
            }

            if (fieldModel.xtype == FieldModel.FieldType.DETAIL_FIELD && fieldModel.customPrice != null) {
                val customPrice = fieldModel.customPrice!!.toJSONObject()
                customPrice.putAnyOfCrude("detailField", fieldModel.name)

                val customerField = customPrice.parseString("customerField")
                // The customer field's view is looked up by "<customerField>.name", e.g.
                // "customer" gives "customer.name".
                getFieldViewModel("$customerField.name")?.customPriceData = customPrice

                if (fieldModel.isCustomerAddress) {
                    getFieldViewModel("customerAddress.name")?.customPriceData = customPrice
                }
            }

            if (fieldModel.xtype == FieldModel.FieldType.DETAIL_FIELD && fieldModel.salesOrgPrice != null) {
                // detailField is written into the cloned copy.
                val salesOrgPrice = fieldModel.salesOrgPrice!!.toJSONObject().clone()
                salesOrgPrice.putAnyOfCrude("detailField", fieldModel.name)

                val salesOrgField = salesOrgPrice.parseString("salesOrgField")
                containsCorrespondField(salesOrgField, true)?.salesOrgPriceData = salesOrgPrice
            }

            if (fieldModel.bitianCondition.isNotEmpty()) {
                fieldModel.bitianCondition.toJSONArray().toJSONList().forEach { cond ->
                    cond.parseJSONArray("condition").toJSONList().forEach {
                        val targetField = getFieldViewModel(it.parseString("fieldName")) ?: return@forEach
                        // The check keeps each dependent field listed only once, even if several
                        // conditions name it.
                        if (targetField.requiredConditionLinkFieldList.contains(fieldModel.name).not()) {
                            targetField.requiredConditionLinkFieldList.add(fieldModel.name)
                        }
                    }
                }
            }

            if (fieldModel.xtype == FieldModel.FieldType.SELECT_LIST_FIELD
                || fieldModel.xtype == FieldModel.FieldType.SELECT_LIST_MULTI_FIELD
            ) {
                if (fieldModel.pullDetail.isNotEmpty()) {
                    fieldModel.pullDetail.toJSONArray().toJSONList().forEach { pullDetail ->
                        val searchCondition = pullDetail.parseString("searchCondition").toJSONArray().toJSONList()
                        // A pull-detail entry without search conditions registers nothing.
                        if (searchCondition.isEmpty()) {
                            return@forEach
                        }
                        searchCondition.forEach {
                            getFieldViewModel(it.parseString("fieldName"))?.linkagePullDetailSet?.add(fieldModel.name)
                        }
                    }
                }
            }
        }

        if (detailFieldModel?.customPrice != null) {
            val customPrice = detailFieldModel?.customPrice?.toJSONObject()
            val productField = customPrice?.parseString("productField") ?: ""
            getFieldViewModel("$productField.name")?.customPriceData = customPrice
            getFieldViewModel("num")?.customPriceData = customPrice

            // The delivery time field joins the custom price linkage only for the account with
            // userId "DEMO".
            if (LoginHelper.getAccountModel().userId == "DEMO") {
                getFieldViewModel("deliveryTime")?.customPriceData = customPrice
            }
        }

        if (detailFieldModel?.salesOrgPrice != null) {
            val salesOrgPrice = detailFieldModel?.salesOrgPrice?.toJSONObject()
            val productField = salesOrgPrice?.parseString("productField") ?: ""
            containsCorrespondField(productField, true)?.salesOrgPriceData = salesOrgPrice
        }
    }

    private fun initDecode() {
        // Codes are built only when inserting. A form without a "decode" field does nothing.
        if (formOperationType != FormOperationType.INSERT) return
        getFieldViewModel("decode")?.let { decode ->
            // 初始化编码辅助字段的值
            val decodeMap = mutableMapOf<String, String>()

            // 将选项转编码的字段的值转成编码并赋值给编码辅助字段
            fieldList.forEach {
                val fieldModel = it.fieldModel
                val fieldValue = it.value

                // An indexDecode of 0 means the field takes no part in the code. Only select
                // fields that already hold a value are converted.
                if (fieldModel.indexDecode == 0 || fieldModel.xtype != FieldModel.FieldType.SELECT_FIELD || fieldValue == null) return@forEach
                val key = "billMultistageCode${fieldModel.indexDecode}"
                val code = fieldModel.encodes.parseString(fieldValue.toString()).let { encode ->
                    var newEncode = encode
                    // Zeros are added on the left only: "7" with multistageLength 3 becomes "007".
                    // A code longer than the limit is kept whole, not cut.
                    while (newEncode.length < fieldModel.multistageLength) {
                        newEncode = "0$newEncode"
                    }
                    newEncode
                }
                decodeMap[key] = code
            }

            decode.fieldModel.rule.forEach {
                val index = it.parseInt("index")
                val type = it.parseInt("code")
                val length = it.parseInt("length")

                // Only codes -3, -2 and -1 are filled here. Any other rule type adds nothing to
                // decodeMap.
                when (type) {
                    -3 -> {
                        // 部门编码
                        val key = "billMultistageCode$index"
                        val code = LoginHelper.getAccountModel().deptEncode.let { deptEncode ->
                            var newDeptEncode = deptEncode
                            while (newDeptEncode.length < length) {
                                newDeptEncode = "0$newDeptEncode"
                            }
                            newDeptEncode
                        }
                        decodeMap[key] = code
                    }
                    -2 -> {
                        // 员工编码
                        val key = "billMultistageCode$index"
                        val code = LoginHelper.getAccountModel().employeeEncode.let { employeeEncode ->
                            var newEmployeeEncode = employeeEncode
                            while (newEmployeeEncode.length < length) {
                                newEmployeeEncode = "0$newEmployeeEncode"
                            }
                            newEmployeeEncode
                        }
                        decodeMap[key] = code
                    }
                    -1 -> {
                        // 当前年份
                        val currentDate = Date()
                        val key = "billMultistageCode$index"
                        val codingType = it.parseInt("codingType")
                        val yearLength = it.parseInt("yearLength")

                        var value = currentDate.dateYear().toString()
                        if(yearLength == 1){
                            // With yearLength 1 only the year modulo 100 is kept, so a year ending
                            // in 07 gives "7". The zero comes back only through the padding loop
                            // below.
                            value = (currentDate.dateYear() % 100).toString()
                        }
                        // codingType 2 appends the month and 3 appends month and day. Any other
                        // value leaves the year alone.
                        if (codingType == 2) {
                            value += currentDate.dateMonthStr()
                        }
                        if (codingType == 3) {
                            value += (currentDate.dateMonthStr() + currentDate.dateDayStr())
                        }
                        while (value.length < length) {
                            value = "0$value"
                        }
                        decodeMap[key] = value
                    }
                }
            }

            // The map must be set before autoCreateDecode so the automatic concatenation can read
            // these parts.
            setDecodeMap(decodeMap)

            // 如果编码方式不是手动编码，则自动拼接编码
            if (decode.fieldModel.isManualCode.not()) {
                autoCreateDecode(decode)
            }
        }
    }

    private fun initStatisticsValueCond() {
        viewModel?.statisticsValueCond ?: return
        // Returns when there is no statistics condition or it is empty.
        if (viewModel!!.statisticsValueCond!!.isEmpty()) return

        viewModel!!.statisticsValueCond!!.toJSONArray().toJSONList().forEach { statistics ->
            statistics.parseString("conditions").toJSONArray().toJSONList().forEach {
                val type = it.parseString("type")
                val field = it.parseString("paramField")
                // Only type "2" conditions with a parameter field mark a field as related.
                if (type == "2" && field.isNotEmpty()) {
                    getFieldViewModel(field)?.apply {
                        isRelationStatisticsValueCond = true
                    }
                }
            }
        }

        viewStatisticsValueCond()
    }

    private fun initTempSaveFormValues() {
        // Without a network, or outside INSERT, isNeedTempSaveFormValues stays null and no draft
        // is restored.
        if (HttpRequestHelper.checkConnectOfNetwork().not()) return
        if (formOperationType != FormOperationType.INSERT) return
        this.isNeedTempSaveFormValues = true

        // The draft key joins the module and the entry operation, so moduleId "customer" and
        // operation "scan" read and write "customer_scan". A draft saved under one entry path is
        // never offered on another.
        val key = "${moduleId}_$enterOperationId"

        val tempSaveFormValues = SharedPreferencesHelper.getTempSaveFormValues(this, key)

        tempSaveFormValues?.let { formJSON ->
            val tempSaveTime = formJSON.parseLong("tempSaveTime")
            val value = Date().time - tempSaveTime
            // 15分钟内暂存的数据直接恢复，否则询问是否恢复
            if(value > 0 && value <= 15 * 60 * 1000){
                formJSON.addAll(formValues.clone())
                setFormValuesOfTempSave(formJSON, true)
            } else {
                val dialog = AlertDialog(this)
                    .builder()
                    .setTitle(LanguagesHelper.remindAlert)
                    .setMsg(LanguagesHelper.remindFormInsertEditingWhenRestoreSceneMessage)
                dialog.setPositiveButton(LanguagesHelper.otherTrue) {
                    setFormValuesOfTempSave(formJSON, false)
                }
                dialog.setNegativeButton(LanguagesHelper.otherFalse) { }
                dialog.show()
            }

            // This runs as soon as the dialog is shown, not after the user answers, and only when
            // a draft was found.
            tempSaveFormValuesToLocal(true)
        }
    }

    /**
     * The automatic query runs only for an insert in the customer module entered through
     * "customer_precise_scan_card".
     */
    private fun initPreciseScanCardOfAutoBusinessInfoQuery() {
        if (formOperationType != FormOperationType.INSERT
            || enterOperationId != "customer_precise_scan_card"
            || moduleId != "customer"
        ) return

        // The first field with the "baseQiXinApiField" input format that passes the handler is
        // used. If there is none, nothing happens.
        val field = fieldList.find {
            it.fieldModel.inputFormat == "baseQiXinApiField"
                && fieldIsNeedQueryBusinessInfoHandler(it)
        } ?: return
        // The shown text is the search keyword, so an empty field starts no query.
        if (field.showString.isEmpty()) return

        currentEditField = field
        Intent(this, BusinessInfoQueryActivity::class.java).apply {
            putExtra("QUERY_KEYWORD", field.showString)
            putExtra("QUERY_LIST_URL", field.fieldModel.queryListUrl)
            putExtra("QUERY_DETAIL_URL", field.fieldModel.queryInfoUrl)
            putExtra("VER", field.fieldModel.ver)
            putExtra("IS_AUTO_REFRESH", true)
            // The query screen starts with auto refresh on and is tied to request code 2011.
            startActivityForResult(this, REQUEST_CODE_BUSINESS_INFO)
        }
    }

    /**
     * Fills every field in two passes: first each field is cleared to null with all four locks on,
     * then each is filled from the record, a default or the account. Doing the clear first means
     * no value from an earlier fill survives.
     */
    private fun setFieldValuesFrist() {
        //录入类型所有表单值重置
        for (fieldViewModel in fieldList) {
            fieldViewModel.fieldValue = null
            fieldViewModel.formulaLock = true
            fieldViewModel.customPriceLock = true
            fieldViewModel.salesOrgPriceLock = true
            fieldViewModel.guanlianLock = true
        }

        for (fieldViewModel in fieldList) {
            if(fieldViewModel.fieldModel.label=="是否更换配件"){
                System.out.print("单价")
            }
            val fieldModel = fieldViewModel.fieldModel
            //添加数据修改表单处理
            if(fieldModel.isAddDataModify){
                if (fieldModel.xtype === FieldModel.FieldType.SELECT_LIST_FIELD && fieldModel.moduleId == "employee") {
                    // Builds the account reference as JSON text, e.g. id 5 and name "A" give
                    // {"id":5,"name":"A"}.
                    fieldViewModel.fieldValue = ("{\"id\":" + LoginHelper.getAccountModel().id + ",\"name\":\"" + LoginHelper.getAccountModel().name + "\"}").toJSONObject()
                }

                continue
            }
            //覆盖记录值：非查看时使用默认值
            if (fieldModel.isCoverRecordVal && formOperationType !== FormOperationType.LOOK_FORM) {
                if (fieldModel.xtype === FieldModel.FieldType.SELECT_LIST_FIELD && fieldModel.defaultFillVal && fieldModel.moduleId == "employee") {
                    fieldViewModel.fieldValue = ("{\"id\":" + LoginHelper.getAccountModel().id + ",\"name\":\"" + LoginHelper.getAccountModel().name + "\"}").toJSONObject()
                } else if (fieldModel.xtype === FieldModel.FieldType.SELECT_LIST_FIELD && fieldModel.defaultFillVal && fieldModel.moduleId == "dept") {
                    // A name starting with "branch." takes the account's branch; any other name
                    // takes its department.
                    fieldViewModel.fieldValue = if (fieldModel.name.startsWith("branch."))
                        ("{\"id\":" + LoginHelper.getAccountModel().branchId + ",\"name\":\"" + LoginHelper.getAccountModel().branchName + "\"}").toJSONObject()
                    else
                        ("{\"id\":" + LoginHelper.getAccountModel().deptId + ",\"name\":\"" + LoginHelper.getAccountModel().deptName + "\"}").toJSONObject()
                } else if (fieldModel.xtype === FieldModel.FieldType.DATE_FIELD && fieldModel.isCurrentDate) {
                    fieldViewModel.fieldValue = Date().toStringOfServicePattern()
                } else {
                    fieldViewModel.fieldValue = fieldModel.defValue
                }
                //图片相关组件值置空
                if (fieldModel.xtype === FieldModel.FieldType.OCR_FIELD
                        || fieldModel.xtype === FieldModel.FieldType.BASE_OCR_FIELD
                        || fieldModel.xtype === FieldModel.FieldType.BASE_UPLOAD_FIELD
                        || fieldModel.xtype === FieldModel.FieldType.BASE_IMAGE_FIELD
                        || fieldModel.xtype === FieldModel.FieldType.CARD_FIELD) {
                    fieldViewModel.fieldValue = null
                }
            } else {
                when (fieldModel.xtype) {
                    FieldModel.FieldType.DETAIL_FIELD -> {
                        // A new record that already carries this detail field's value uses it
                        // directly, without loading detail data.
                        if (formOperationType === FormOperationType.INSERT && formValues.has(fieldModel.name!!)) {
                            fieldViewModel.fieldValue = formValues.parseJSONArray(fieldModel.name)
                        } else {
                            //离线模块且处于离线状态时直接使用表单值
                            val moduleId = this.moduleId
                            // A missing preference gives an empty list, so the detail is then
                            // always loaded through setFieldValueOfDetail.
                            val list = SharedPreferencesHelper.getOfflineModule(this)?.toJSONArray()?.toStringList() ?: listOf()
                            if (list.contains(moduleId) && LoginHelper.getAccountModel().isOffline && formValues.has(fieldModel.name!!)) {
                                fieldViewModel.fieldValue = formValues.parseJSONArray(fieldModel.name)
                            } else {
                                setFieldValueOfDetail(fieldViewModel)
                            }
                        }
                    }
                    FieldModel.FieldType.SELECT_LIST_FIELD, FieldModel.FieldType.SELECT_LIST_TREE_FIELD -> {
                        // The record holds the reference under the name's first segment, e.g.
                        // "customer.name" reads "customer". A name without a dot is used whole.
                        val key = fieldModel.name.split(".").first()
                        //单据值如果是离线返回的话处理
                        val value: JSONObject = if(formValues.parseBoolean("isOffLine")){
                            formValues.parseString(key).toJSONObject()
                        } else {
                            formValues.parseJSONObject(key)
                        }
                        // An empty object means no stored reference, so the default branches below
                        // apply.
                        if (value.length() > 0) {
                            fieldViewModel.fieldValue = value

                            val id = value.parseString("id")
                            // Counts a pending load before it starts. The callback always
                            // decrements and calls huifu, success or not; on failure the field
                            // keeps the value read from the record.
                            taskNum++
                            StoreHelper.loadDataById(fieldModel.moduleId!!, id) { isSuccess, obj ->
                                if(isSuccess){
                                    fieldViewModel.fieldValue = obj
                                }
                                taskNum--
                                huifu()
                            }
                        } else if (fieldModel.defaultFillVal && formOperationType === FormOperationType.INSERT && fieldModel.moduleId == "employee") {
                            val dafValue = "{\"id\":" + LoginHelper.getAccountModel().id + ",\"name\":\"" + LoginHelper.getAccountModel().name + "\"}"
                            taskNum++
                            StoreHelper.loadDataById(fieldModel.moduleId!!, LoginHelper.getAccountModel().id.toString()) { isSuccess, obj ->
                                if(isSuccess){
                                    fieldViewModel.fieldValue = obj
                                }
                                taskNum--
                                huifu()
                            }
                            fieldViewModel.fieldValue = dafValue.toJSONObject()
                        } else if (fieldModel.defaultFillVal && formOperationType === FormOperationType.INSERT && fieldModel.moduleId == "dept") {
                            fieldViewModel.fieldValue = if (fieldModel.name.startsWith("branch."))
                                ("{\"id\":" + LoginHelper.getAccountModel().branchId + ",\"name\":\"" + LoginHelper.getAccountModel().branchName + "\"}").toJSONObject()
                            else
                                ("{\"id\":" + LoginHelper.getAccountModel().deptId + ",\"name\":\"" + LoginHelper.getAccountModel().deptName + "\"}").toJSONObject()
                        } else if (fieldModel.defaultFillVal && formOperationType === FormOperationType.SAVE_FORM && !formValues.has("id") && fieldModel.moduleId == "employee") {
                            val dafValue = "{\"id\":" + LoginHelper.getAccountModel().id + ",\"name\":\"" + LoginHelper.getAccountModel().name + "\"}"
                            fieldViewModel.fieldValue = dafValue.toJSONObject()
                            taskNum++
                            StoreHelper.loadDataById(fieldModel.moduleId!!, LoginHelper.getAccountModel().id.toString()) { isSuccess, obj ->
                                if(isSuccess){
                                    fieldViewModel.fieldValue = obj
                                }
                                taskNum--
                                huifu()

                            }
                        } else if (fieldModel.defaultFillVal && formOperationType === FormOperationType.SAVE_FORM && !formValues.has("id") && fieldModel.moduleId == "dept") {
                            val dafValue = if (fieldModel.name.startsWith("branch."))
                                "{\"id\":" + LoginHelper.getAccountModel().branchId + ",\"name\":\"" + LoginHelper.getAccountModel().branchName + "\"}"
                            else
                                "{\"id\":" + LoginHelper.getAccountModel().deptId + ",\"name\":\"" + LoginHelper.getAccountModel().deptName + "\"}"
                            fieldViewModel.fieldValue = dafValue.toJSONObject()
                        }
                    }

                    FieldModel.FieldType.PROVINCE_CITY_FIELD -> {
                        var value = formValues.parseString(fieldModel.name)
                        if (value.isNotEmpty()) {
                            //省
                            fieldViewModel.fieldValue = value
                            //市
                            setCityListOfProvinceCityField(fieldViewModel, value)
                        }
                    }

                    FieldModel.FieldType.SELECT_FIELD -> {
                        //表单有值
                        val value=formValues.parseAny(fieldModel.name)
                        // Only the dictionary item's display text is fetched, on a background
                        // thread. The field is set and the list refreshed only when the request
                        // succeeds; on failure the field keeps no value.
                        if(fieldModel.notFirstLoad){
                            val map= mutableMapOf<String,Any?>()
                            map["dict"]=fieldViewModel.fieldModel.dataDictId
                            map["item"]=value
                            HttpRequestHelper.requestOfBgThreadPost(UrlHelper.getDicDataItemText,map){
                                isSuccessful,json->
                                if(isSuccessful){
                                    val evName=json.parseString("data")
                                    fieldViewModel.setSeletFieldValueAndShowString(value,evName)
                                    refreshListView()
                                }
                            }
                        } else {
                            //注意：值为"undefined"问题
                            if(value.toString().isNotEmpty()){
                                // The literal text "undefined" counts as no value and leaves the
                                // field null.
                                if(value!="undefined"){
                                    fieldViewModel.fieldValue=value
                                }
                            }else{//表单无值
                                //添加表单
                                if(formOperationType===FormOperationType.INSERT&&fieldModel.defValue!=null){
                                    fieldViewModel.fieldValue=fieldModel.defValue
                                }else{//编辑
                                    if(formOperationType===FormOperationType.SAVE_FORM&&!formValues.has("id")&&fieldModel.defValue!=null){
                                        fieldViewModel.fieldValue=fieldModel.defValue
                                    }
                                }
                            }
                        }

                    }

                    FieldModel.FieldType.DATE_FIELD -> {
                        //从表单值中获取初始值
                        var value = formValues.parseString(fieldModel.name)

                        // Only on insert, the hour is forced to initTime and minutes and seconds
                        // to zero. For example, 14:35:20 with initTime 9 becomes 09:00:00 on the
                        // same day.
                        if(fieldModel.initTime>0){
                            if(fieldModel.initTime>0){
                                //赋值初始化时间
                                val initTime=fieldModel.initTime
                                if(formOperationType===FormOperationType.INSERT){
                                    //添加才赋值
                                    val date=value.toDateOfServiceFormat()
                                    date?.hours = initTime
                                    date?.minutes = 0//也初始化分秒
                                    date?.seconds = 0
                                    //输出date值
                                    value=date?.toStringOfServicePattern().toString()
                                }
                            }
                        }
                        // Priority: stored value, then today's date for new records or drafts
                        // without an id, then the value from enterSuperFormValues.
                        if (value.isNotEmpty()) fieldViewModel.fieldValue = value
                        else if (formOperationType === FormOperationType.INSERT && fieldModel.isCurrentDate)
                            fieldViewModel.fieldValue = Date().toStringOfServicePattern()
                        else if (formOperationType === FormOperationType.SAVE_FORM && !formValues.has("id") && fieldModel.isCurrentDate)
                            fieldViewModel.fieldValue = Date().toStringOfServicePattern()
                        else if (fieldModel.initParams.isNotEmpty()) {
                            // The key is the text before the first colon, e.g. "start:x" reads
                            // "start".
                            val key = fieldModel.initParams.split(":")[0]
                            val result = enterSuperFormValues?.parseString(key)
                            if (!result.isNullOrEmpty()) fieldViewModel.fieldValue = result
                        }
                    }
                    FieldModel.FieldType.LOCATION_FIELD -> {
                        // A location counts as present only when the text is non-empty and neither
                        // coordinate is exactly 0.0. The longitude is read from the key
                        // "longtitude".
                        val locationString = formValues.parseString("location")
                        val latitude = formValues.parseDouble("latitude")
                        val longitude = formValues.parseDouble("longtitude")
                        if (locationString.isNotEmpty() && latitude != 0.0 && longitude != 0.0) {
                            fieldViewModel.fieldValue = JSONObject().put("location", locationString).put("latitude", latitude).put("longitude", longitude)
                        } else if (formOperationType === FormOperationType.INSERT) {
                            // No stored location on a new record: locating starts with reverse
                            // geocoding, and the field is filled later in the callback.
                            LocationHelper(this).let {
                                it.isNeedReverseGeoCode = true
                                it.startLocation {
                                    setFieldValue(fieldViewModel, it)
                                }
                            }
                        } else if (formOperationType === FormOperationType.SAVE_FORM && !formValues.has("id")) {
                            LocationHelper(this).let {
                                it.isNeedReverseGeoCode = true
                                it.startLocation {
                                    setFieldValue(fieldViewModel, it)
                                }
                            }
                        }
                    }
                    else -> {
                        //表单有值
                        val value=formValues.parseAny(fieldModel.name)
                        //注意：值为"undefined"问题
                        if(value.toString().isNotEmpty()){
                            if(value!="undefined"){
                                fieldViewModel.fieldValue=value
                            }
                        }else{//表单无值
                            //添加表单
                            if(formOperationType===FormOperationType.INSERT&&fieldModel.defValue!=null){
                                fieldViewModel.fieldValue=fieldModel.defValue
                            }else{//编辑
                                if(formOperationType===FormOperationType.SAVE_FORM&&!formValues.has("id")&&fieldModel.defValue!=null){
                                    fieldViewModel.fieldValue=fieldModel.defValue
                                }
                            }
                        }

                    }
                }//when end
                // Runs after the type-specific fill for every field in this branch, so a non-empty
                // value from enterSuperFormValues overrides whatever was set above. An empty or
                // missing value leaves the field as it is.
                if(fieldModel.initParams.isNotEmpty()){
                    //表单值复写
                    val key = fieldModel.initParams.split(":")[0]
                    val result = enterSuperFormValues?.parseString(key)
                    if (!result.isNullOrEmpty()) fieldViewModel.fieldValue = result
                }
            }
        }
        // One refresh after the synchronous pass. Values that arrive later are shown through their
        // own callbacks.
        refreshListView()
    }
    // Fills every field with its starting value, taken from the form values, the field defaults
    // or the logged-in account, depending on the operation type.
    private fun setFieldValues() {
        // Every field is cleared and locked before any value is assigned, so no field keeps a
        // value from an earlier fill. The loop near the end unlocks all of them only once every
        // field has its value.
        for (model in this.fieldList) {
            model.fieldValue = null
            model.formulaLock = true
        }
        for (model in this.fieldList) {
            if(model.fieldModel.label == "是否更换配件"){
                System.out.print("单价")
            }
            model.formulaLock = true
            val fieldModel = model.fieldModel
            //数据修销类型不设置默认值
            if (fieldModel.isAddDataModify) {
                if (fieldModel.xtype == FieldModel.FieldType.SELECT_LIST_FIELD && fieldModel.moduleId == "employee") {
                    model.fieldValue = "{\"id\":${LoginHelper.accountModel.id},\"name\":\"${LoginHelper.accountModel.name}\"}".toJSONObject()
                }
            } else if (fieldModel.isCoverRecordVal && this.formOperationType != FormOperationType.LOOK_FORM) { //是否覆写已有记录值
                model.formulaLock = false
                if(fieldModel.xtype == FieldModel.FieldType.SELECT_LIST_FIELD &&
                        fieldModel.defaultFillVal && fieldModel.moduleId == "employee") {
                    model.fieldValue = "{\"id\":${LoginHelper.accountModel.id},\"name\":\"${LoginHelper.accountModel.name}\"}".toJSONObject()
                }else if(fieldModel.xtype == FieldModel.FieldType.SELECT_LIST_FIELD &&
                        fieldModel.defaultFillVal && fieldModel.moduleId == "dept") {
                    // A name starting with "branch." takes the account's branch id and name. Any
                    // other dept field takes its department.
                    val value = if(fieldModel.name.startsWith("branch.")){
                        "{\"id\":${LoginHelper.accountModel.branchId},\"name\":\"${LoginHelper.accountModel.branchName}\"}"
                    } else {
                        "{\"id\":${LoginHelper.accountModel.deptId},\"name\":\"${LoginHelper.accountModel.deptName}\"}"
                    }
                    model.fieldValue = value.toJSONObject()
                } else if(fieldModel.xtype == FieldModel.FieldType.DATE_FIELD && fieldModel.isCurrentDate){
                    model.fieldValue = Date().toStringOfServicePattern()
                }else {
                    model.fieldValue = fieldModel.defValue
                }
                // Upload, image, OCR and card fields are cleared after the defaults above, so they
                // never start with a default value.
                if (fieldModel.xtype == FieldModel.FieldType.OCR_FIELD ||
                        fieldModel.xtype == FieldModel.FieldType.BASE_OCR_FIELD ||
                        fieldModel.xtype == FieldModel.FieldType.BASE_UPLOAD_FIELD ||
                        fieldModel.xtype == FieldModel.FieldType.BASE_IMAGE_FIELD ||
                        fieldModel.xtype == FieldModel.FieldType.CARD_FIELD) {
                    model.fieldValue = null
                }
            }
            else {
                when (fieldModel.xtype) {
                    FieldModel.FieldType.SELECT_LIST_FIELD,FieldModel.FieldType.SELECT_LIST_TREE_FIELD -> {
                        val currentField = fieldModel.name.split(".")
                        val currentName = currentField.first()
                        // Offline records hold the selection as a JSON string, and online records
                        // hold a nested object. The key is the part of the name before the first
                        // dot, so "owner.name" reads "owner".
                        val jsonObject = if(formValues.parseBoolean("isOffLine")) formValues.parseString(currentName).toJSONObject() else formValues.parseJSONObject(currentName)
                        if (jsonObject.length() > 0) {
                            model.fieldValue = jsonObject
                            // The callback is empty, so the loaded record is not used at this
                            // point.
                            StoreHelper.loadDataById(fieldModel.moduleId, jsonObject.parseString("id")) { _, _ ->
                            }
                        } else if(fieldModel.defaultFillVal && formOperationType == FormOperationType.INSERT &&
                                fieldModel.moduleId == "employee"){
                            model.formulaLock = false
                            val value = "{\"id\":${LoginHelper.accountModel.id},\"name\":\"${LoginHelper.accountModel.name}\"}"
                            StoreHelper.loadDataById(fieldModel.moduleId, LoginHelper.accountModel.id.toString()) { _, _ ->
                            }
                            model.fieldValue = value.toJSONObject()
                        } else if(fieldModel.defaultFillVal && formOperationType == FormOperationType.INSERT &&
                                fieldModel.moduleId == "dept"){
                            model.formulaLock = false
                            val value = if(fieldModel.name.startsWith("branch.")){
                                "{\"id\":${LoginHelper.accountModel.branchId},\"name\":\"${LoginHelper.accountModel.branchName}\"}"
                            } else {
                                "{\"id\":${LoginHelper.accountModel.deptId},\"name\":\"${LoginHelper.accountModel.deptName}\"}"
                            }
                            model.fieldValue = value.toJSONObject()
                        } else if(fieldModel.defaultFillVal && formOperationType == FormOperationType.SAVE_FORM &&
                                !formValues.has("id") && fieldModel.moduleId == "employee") {
                            model.formulaLock = false
                            val value = "{\"id\":${LoginHelper.accountModel.id},\"name\":\"${LoginHelper.accountModel.name}\"}"
                            model.fieldValue = value.toJSONObject()
                            StoreHelper.loadDataById(fieldModel.moduleId, LoginHelper.accountModel.id.toString()) { _, _ ->
                            }
                        } else if(fieldModel.defaultFillVal && formOperationType == FormOperationType.SAVE_FORM &&
                                !formValues.has("id") && fieldModel.moduleId == "dept"){
                            model.formulaLock = false
                            val value = if(fieldModel.name.startsWith("branch.")){
                                "{\"id\":${LoginHelper.accountModel.branchId},\"name\":\"${LoginHelper.accountModel.branchName}\"}"
                            } else {
                                "{\"id\":${LoginHelper.accountModel.deptId},\"name\":\"${LoginHelper.accountModel.deptName}\"}"
                            }
                            model.fieldValue = value.toJSONObject()
                        }
                    }
                    FieldModel.FieldType.LOCATION_FIELD -> {
                        val location = formValues.parseString("location")
                        val latitude = formValues.parseDouble("latitude")
                        val longitude = formValues.parseDouble("longtitude")
                        // A latitude or longitude of exactly 0.0 counts as missing. The stored
                        // location is then ignored and, for a new record, a fresh fix is
                        // requested.
                        if (location.isNotEmpty() && latitude != 0.0 && longitude != 0.0) {
                            model.fieldValue = JSONObject().put("location", location).put("latitude", latitude).put("longitude", longitude)
                        } else if (this.formOperationType == FormOperationType.INSERT) {
                            val locationHelper = LocationHelper(this)
                            locationHelper.isNeedReverseGeoCode = true
                            // The location arrives later through the callback, after this method
                            // has unlocked the fields and refreshed the list.
                            locationHelper.startLocation {
                                setFieldValue(model, it)
                            }
                        } else if (this.formOperationType == FormOperationType.SAVE_FORM && !this.formValues.has("id")) {
                            val locationHelper = LocationHelper(this)
                            locationHelper.isNeedReverseGeoCode = true
                            locationHelper.startLocation {
                                setFieldValue(model, it)
                            }
                        }
                    }
                    FieldModel.FieldType.DETAIL_FIELD -> {
                        model.formulaLock = false
                        // Rows passed in for a new record are used as they are.
                        if (this.formOperationType == FormOperationType.INSERT && formValues.has(fieldModel.name)) {
                            model.fieldValue = formValues.parseJSONArray(fieldModel.name)
                        } else {
                            val moduleId = this.moduleId
                            // A null offline-module setting yields an empty list, so stored rows
                            // are used only when the module is listed and the account is offline.
                            val offlineModules = SharedPreferencesHelper.getOfflineModule(this)?.toJSONArray()?.toStringList() ?: listOf()
                            if (offlineModules.contains(moduleId) && LoginHelper.accountModel.isOffline && this.formValues.has(fieldModel.name)) {
                                model.fieldValue = this.formValues.parseJSONArray(fieldModel.name)
                            } else {
                                // In every other case, the rows come from setFieldValueOfDetail
                                // rather than from formValues.
                                setFieldValueOfDetail(model)
                            }
                        }
                    }
                    FieldModel.FieldType.DATE_FIELD -> {
                        var currentFieldValue = formValues.parseString(fieldModel.name)
                        // On INSERT, the stored time is reset to initTime o'clock with zero
                        // minutes and seconds. For example, initTime 9 turns a 14:35:20 value into
                        // 09:00:00 on the same day.
                        if(fieldModel.initTime > 0) {
                            val initTime = fieldModel.initTime
                            if (this.formOperationType == FormOperationType.INSERT ) {
                                val date = currentFieldValue.toDateOfServiceFormat()
                                date?.hours = initTime
                                date?.minutes = 0
                                date?.seconds = 0
                                currentFieldValue = date?.toStringOfServicePattern().toString()
                            }
                        }
                        // A stored date wins, and the current date is used only for new records
                        // whose field asks for it.
                        if (currentFieldValue.isNotEmpty()) {
                            model.fieldValue = currentFieldValue
                        } else if (this.formOperationType == FormOperationType.INSERT && fieldModel.isCurrentDate) {
                            model.formulaLock = false
                            model.fieldValue = Date().toStringOfServicePattern()
                        } else if (this.formOperationType == FormOperationType.SAVE_FORM && !this.formValues.has("id")
                                && fieldModel.isCurrentDate) {
                            model.formulaLock = false
                            model.fieldValue = Date().toStringOfServicePattern()
                        } else if (fieldModel.initParams.isNotEmpty()) {
                            // Only the part before the first colon is used, as the key into
                            // enterSuperFormValues.
                            val keys = fieldModel.initParams.split(":")
                            model.fieldValue = this.enterSuperFormValues?.parseString(keys[0])
                        }
                    }
                    FieldModel.FieldType.PROVINCE_CITY_FIELD -> {
                        val value = formValues.parseString(fieldModel.name)
                        if (value.isNotEmpty()) {
                            model.fieldValue = value
                            // The city list is built from the stored value, so it matches the
                            // province already selected.
                            setCityListOfProvinceCityField(model, value)
                        }
                    }
                    FieldModel.FieldType.SELECT_FIELD -> {
                        // The display text is fetched on a background thread. The value and its
                        // text are set only when the request succeeds, followed by a list refresh;
                        // on failure the field stays null.
                        if(fieldModel.notFirstLoad){
                            val value = formValues.parseAny(fieldModel.name)
                            val param = mutableMapOf<String, Any?>()
                            param["dict"] = model.fieldModel.dataDictId
                            param["item"] = value
                            HttpRequestHelper.requestOfBgThreadPost(UrlHelper.getDicDataItemText, param) { isSuccess, data ->
                                if (isSuccess) {
                                    val text = data.parseString("data")
                                    model.setSeletFieldValueAndShowString(value, text)
                                    refreshListView()
                                }
                            }
                        }else {
                            val value = formValues.parseAny(fieldModel.name)
                            // An empty stored value falls back to the default. The literal
                            // "undefined" is skipped and leaves the field null, without taking the
                            // default.
                            if (value.toString().isNotEmpty()) {
                                if(value != "undefined") {
                                    model.fieldValue = value
                                }
                            } else if (this.formOperationType == FormOperationType.INSERT && fieldModel.defValue != null) {
                                model.formulaLock = false
                                model.fieldValue = fieldModel.defValue
                            } else if (this.formOperationType == FormOperationType.SAVE_FORM && !this.formValues.has("id") &&
                                    fieldModel.defValue != null) {
                                model.formulaLock = false
                                model.fieldValue = fieldModel.defValue
                            }
                        }
                    }
                    else -> {
                        val value = formValues.parseAny(fieldModel.name)
                        // Same rule as for select fields: the empty string falls back to the
                        // default, and "undefined" leaves the field null.
                        if (value.toString().isNotEmpty()) {
                            if(value != "undefined") {
                                model.fieldValue = value
                            }
                        } else if (this.formOperationType == FormOperationType.INSERT && fieldModel.defValue != null) {
                            model.formulaLock = false
                            model.fieldValue = fieldModel.defValue
                        } else if (this.formOperationType == FormOperationType.SAVE_FORM && !this.formValues.has("id") &&
                            fieldModel.defValue != null) {
                            model.formulaLock = false
                            model.fieldValue = fieldModel.defValue
                        }
                    }
                }

                // This runs after the type-specific branch, so initParams overrides any value set
                // above, including a stored one. A null enterSuperFormValues leaves the field
                // null.
                if (fieldModel.initParams.isNotEmpty()) {
                    val keys = fieldModel.initParams.split(":")
                    model.fieldValue = this.enterSuperFormValues?.parseString(keys[0])
                }
            }
        }

        // All fields are unlocked together, only after every synchronous assignment is done. This
        // includes the fields that stayed locked because they took stored values.
        for (model in this.fieldList) {
            model.formulaLock = false
        }

        // A single refresh shows all the values assigned above. Asynchronous results refresh or
        // set their own fields later.
        refreshListView()
    }

    private fun refreshListView() {

        // Only fields shown on screen are kept, so refreshListView must run again after any
        // hidden, splitter or linkage flag changes.
        val list = fieldList.filter {
            it.fieldModel.xtype != FieldModel.FieldType.HIDDEN_FIELD && !it.fieldModel.initHidden && !it.isHiddenOfSplitter && !it.isHiddenOfLinkage
        }
        // Split-line hiding is decided on the filtered list, so a field just before a visible
        // "start" splitter hides its line even when hidden fields sit between them in fieldList.
        list.forEachIndexed { index, it ->

            if (index > 0) list[index - 1].hideSplitLine = it.fieldModel.xtype == FieldModel.FieldType.SPLITTER && it.fieldModel.name == "start"

            // pushVc is recalculated only for text and number fields; other field types keep
            // whatever value they already had.
            if (it.fieldModel.xtype == FieldModel.FieldType.TEXT_FIELD || it.fieldModel.xtype == FieldModel.FieldType.NUMBER_FIELD) {
                when {
                    // The first matching branch wins, so the decode rule applies even to a
                    // read-only field, but only while inserting.
                    it.fieldModel.name == "decode" && it.fieldModel.isManualPrefixCode && formOperationType == FormOperationType.INSERT -> {
                        it.fieldModel.isPushVc = true
                    }
                    !it.readOnly && it.fieldModel.isBarcode -> it.fieldModel.isPushVc = true
                    !it.readOnly && it.fieldModel.isCourierNumber && it.fieldModel.expressCompanyField.isNotEmpty() && it.value != null -> it.fieldModel.isPushVc = true
                    !it.readOnly && it.fieldModel.inputFormat == "baseQiXinApiField" && fieldIsNeedQueryBusinessInfoHandler(it) -> it.fieldModel.isPushVc = true
                    !it.readOnly && it.fieldModel.isSpeechInput -> it.fieldModel.isPushVc = true
                    else -> it.fieldModel.isPushVc = false
                }
            }
        }

        // The adapter and its handlers are set up once. Later refreshes only replace the data.
        when (listAdapter) {
            null -> {
                listAdapter = FormRecylerAdapter(this).apply {
                    bindItemClick(fieldItemClickHandle)
                    bindSplitterOpen(fieldSplitterOpenHandle)
                    bindItemClickTitle(fieldItemClickTitleHandler)
                    bindClear(fieldClearHandle)
                    bindScanHandle(fieldScanHandle)
                    bindCompleteEditing(fieldCompleteEditingHandler)
                    bindShowBigPicture(fieldShowBigPictureHandle)
                    bindCall(fieldCallHandle)
                    setData(list)
                }
                listView?.adapter = listAdapter
            }
            else -> {
                listAdapter!!.setData(list)
            }
        }
    }

    private fun getOperationList(): List<OperationModel> {
        // A disabled form shows no operations. Otherwise a workflow task type other than 0 takes
        // priority over the module's own operations.
        if (isDisableOperation) return listOf()

        return when {
            myTaskWFTaskType != 0 -> OperationHelper.getMyTaskWFOperations(moduleId, myTaskWFTaskType, myTaskWFAllowModify, viewId, isBan)
            moduleModel?.operationList != null -> OperationHelper.getFormOperations(moduleModel!!.operationList!!, formValues, enterFilterOperationIds)
            else -> listOf()
        }
    }

    /** 自动生成单号 */
    private fun autoCreateDecode(fvm: FormFieldViewModel) {
        // Edits go to a copy and reach the field only through setDecodeMap after a successful
        // reply.
        val decodeMap = fvm.decodeMap.toMutableMap()
        val decodeCodeFields = fvm.fieldModel.rule
        var codeStr = ""
        // Joins the billMultistageCode values in rule order, and a missing key adds nothing. Rule
        // indexes 1 and 2 with values "A" and "01" give "A01".
        decodeCodeFields.forEach {
            val index = parseInt(it, "index")
            val key = "billMultistageCode$index"
            codeStr += when (val str = decodeMap[key]) {
                null -> ""
                else -> str
            }
        }
        val url = UrlHelper.decodeBillCodeUrl
        val params = mapOf(
            "moduleId" to moduleId,
            "code" to codeStr
        )
        val waitDialog = WaitDialog.showProgressDialog(this, "")
        HttpRequestHelper.requestOfBgThreadPost(url, params) { isSuccess, result ->
            waitDialog.dismiss()
            when {
                isSuccess && parseBoolean(result, "success") -> {
                    when {
                        // With a manual prefix only the serial number is replaced, so the prefix
                        // already entered is kept.
                        fvm.fieldModel.isManualPrefixCode -> {
                            val serialNum = parseString(result, "serialNum")
                            decodeMap["billSerialNum"] = serialNum
                        }
                        else -> {
                            //自动完成
                            val serialNum = parseString(result, "serialNum")
                            val prefixCode = parseString(result, "prefixCode")
                            decodeMap["billSerialNum"] = serialNum
                            decodeMap["billPrefixCode"] = prefixCode
                        }
                    }
                    setDecodeMap(decodeMap)
                }
                else -> {
                    val msg = parseString(result, "msg")
                    // A failure with no message closes the wait dialog without telling the user
                    // anything.
                    if (msg.isNotEmpty()) Global.showMessage(msg)
                }
            }
        }
    }


    override fun onBackPressed() {
        when (formOperationType) {
            FormOperationType.LOOK_FORM -> {
                backEvent()
            }

            FormOperationType.INSERT -> {
                // Without a network the form closes without asking, and isNeedTempSaveFormValues
                // stays null.
                if (!HttpRequestHelper.checkConnectOfNetwork()) {//无网络
                    backEvent()
                    return
                }
                val alertDialog = AlertDialog(this)
                    .builder()
                    .setTitle(LanguagesHelper.remindAlert)
                    .setMsg(LanguagesHelper.remindBackReminderWhenFormInsertEditingMessage)

                // Both buttons leave the form. They differ only in whether the values are marked
                // for temporary saving.
                alertDialog.setPositiveButton(LanguagesHelper.otherTrue, View.OnClickListener {
                    isNeedTempSaveFormValues = true
                    backEvent()
                })
                alertDialog.setNegativeButton(LanguagesHelper.otherFalse, View.OnClickListener {
                    isNeedTempSaveFormValues = false
                    backEvent()
                })
                alertDialog.show()
            }

            else -> {
                // Offline forms and forms opened without a network close directly. The cancel
                // button keeps the user on the form.
                if (!HttpRequestHelper.checkConnectOfNetwork() || parseBoolean(formValues, "isOffLine")) {//无网络//离线表单
                    backEvent()
                    return
                }

                AlertDialog(this)
                    .builder()
                    .setTitle(LanguagesHelper.remindAlert)
                    .setMsg(LanguagesHelper.remindBackReminderWhenFormEditingMessage).run {
                        setNegativeButton(LanguagesHelper.remindCancel, View.OnClickListener { })
                        setPositiveButton(LanguagesHelper.operationBack, View.OnClickListener {
                            backEvent()
                        })
                        show()
                    }
            }
        }
    }

    private fun backEvent() {
        when {
            // Updated values go back as JSON under RECORD_DATA. isHomeSchude returns RESULT_OK
            // with no data, and any other case uses the default back handling.
            isUpdatedFormValues -> {
                Intent().run {
                    putExtra("RECORD_DATA", formValues.toString())
                    setResult(Activity.RESULT_OK, this)
                }
                finish()
            }
            isHomeSchude -> {
                setResult(Activity.RESULT_OK)
                finish()
            }
            else -> super.onBackPressed()
        }
    }
    // 处理图片上传线程返回的结果
    private class ResultHandler(
            activity: FormActivity,
            private val progressDialog: WaitDialog?,
            private val pathJSONArray: String,
            private val field: FormFieldViewModel) : Handler() {
        // Held weakly so the upload thread does not keep a finished activity alive; if it is gone
        // the result is dropped.
        private val activityRef = WeakReference<FormActivity>(activity)

        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            // Dismissed before the activity check, so the dialog always closes, even when the
            // result is then discarded.
            progressDialog?.dismiss()
            val activity = activityRef.get() ?: return
            // A String result carries the failure text and a JSONArray carries the uploaded file
            // records; anything else is also reported as a failure.
            when (msg.obj) {
                is String -> {
                    Toast.makeText(activity, "上传图片失败:" + msg.obj, Toast.LENGTH_SHORT).show()
                }
                is JSONArray -> {
                    val fileInfos =
                        ModuleHelper.matchRelationIDsOfUploadResultWithPathArray(
                            field,
                            msg.obj as JSONArray,
                            pathJSONArray
                        )
                    if (fileInfos.length() > 0) {
                        val fileIdentifiers = ArrayList<String>(8)
                        // Collects identifiers without blanks or repeats, e.g. "a", "", "b", "a"
                        // gives "a,b".
                        for (i in 0..fileInfos.length() - 1) {
                            fileInfos.getJSONObject(i).parseString("identifier")
                                .let { v ->
                                    if (v.isNotEmpty() && !fileIdentifiers.contains(v)) fileIdentifiers.add(
                                        v
                                    )
                                }
                        }
                        // The identifier field is only written when at least one identifier was
                        // found, so an upload without identifiers leaves its old value.
                        if (fileIdentifiers.isNotEmpty()) {
                            field.identifierField?.setFieldValue(fileIdentifiers.joinToString(","))
                        }
                    }
                    // Runs even when no records matched, so the field may be set to an empty
                    // array.
                    activity.setFieldValue(field, fileInfos.toString())
                }
                else -> {
                    Toast.makeText(activity, "图片上传失败：" + msg.obj, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled or failed results are ignored for every request code.
        if (resultCode != Activity.RESULT_OK) return
        when (requestCode) {
            // 字段编辑
            REQUEST_CODE_FIELD_EDIT_STRING -> {
                val field = currentEditField ?: return
                val value = data?.getStringExtra("FIELD_VALUE")
                // The city list is reloaded before the value is stored.
                if (value != null && field.fieldModel.xtype == FieldModel.FieldType.PROVINCE_CITY_FIELD) {
                    setCityListOfProvinceCityField(field, value)
                }
                // 级联选择，上级字段值改变情况下清空子级字段
                if (field.fieldModel.xtype == FieldModel.FieldType.SELECT_FIELD
                    && field.fieldModel.isCacheClient
                ) {
                    // Read before setFieldValue below, which replaces the old value; a null result
                    // differs from "" and also clears the child fields.
                    val oldValue = field.value?.toString().orEmpty()
                    if (oldValue != value) {
                        clearChildFields(field)
                    }
                }
                setFieldValue(field, value)
                // A null result is decoded as "".
                updateDecodeValue(field, value ?: "")
            }
            // 选择关联记录
            REQUEST_CODE_FIELD_EDIT_JSON -> {
                val field = currentEditField ?: return
                val record: JSONObject? = data?.getStringExtra("FIELD_VALUE")?.toJSONObject()
                // For cross-module fields only the nested object is kept, keyed by the first
                // segment of displayName, or of name when displayName is empty, e.g.
                // "customer.name" uses "customer".
                val value =
                    if (field.fieldModel.isCrossModule && record != null) record.parseJSONObject(
                        (if (field.fieldModel.displayName.isEmpty()) field.fieldModel.name else field.fieldModel.displayName).split(
                            "."
                        ).first()
                    ) else record
                setFieldValue(field, value)
            }
            // 多选记录，多选列表字段追加未选中过的记录
            REQUEST_CODE_FIELD_EDIT_JSON_ARRAY -> {
                val field = currentEditField ?: return
                val value: JSONArray? = data?.getStringExtra("FIELD_VALUE")?.toJSONArray()
                if (field.fieldModel.xtype == FieldModel.FieldType.SELECT_LIST_MULTI_FIELD) {
                    val jsonArray = field.value.toString().toJSONArray()
                    val jsonList = jsonArray.toJSONList()
                    val list = jsonList.mapTo(ArrayList<JSONObject>()) { it }
                    // Existing records are matched by "id"; only new ids are appended after them,
                    // so the current order is kept. Repeats within the new selection are not
                    // filtered.
                    val idList = jsonList.map {
                        it.parseString("id")
                    }
                    val newJSONList = value?.toJSONList()
                    if (newJSONList != null && newJSONList.isNotEmpty()) {
                        newJSONList.forEach {
                            if (!idList.contains(it.parseString("id"))) {
                                list.add(it)
                            }
                        }
                    }
                    setFieldValue(field, list.toJSONArray())
                } else {
                    setFieldValue(field, value)
                }
            }
            // 按匹配条件选择记录，并回填附加字段
            REQUEST_CODE_FIELD_EDIT_SELECT_LIST_TEXT -> {
                val field = currentEditField ?: return
                val matchCondition = selectListTextMatchCondition ?: return
                val valueKey = matchCondition.parseString("valueField")
                val value = data?.getStringExtra("FIELD_VALUE")?.toJSONObject() ?: return
                setFieldValue(field, value.parseString(valueKey))
                // extraValues is read as "target:source" pairs split by ";", e.g.
                // "phone:mobile;addr:address" fills field phone from the record's mobile. Entries
                // without exactly one colon are skipped.
                val extraValues = matchCondition.parseString("extraValues").split(";")
                extraValues.forEach {
                    val parts = it.split(":")
                    if (parts.size == 2) {
                        val extraValue = value.parseAny(parts[1])
                        setFieldValue(parts[0], extraValue)
                    }
                }
                val hiddenName = matchCondition.parseString("hiddenName")
                val hiddenParam = value.parseString("id")
                // Replaces the whole map, so only the latest selection's hidden id is kept.
                selectListTextHiddenParameters = mapOf(hiddenName to hiddenParam)
            }
            // 弹窗多选，取值字段以逗号拼接
            REQUEST_CODE_FIELD_EDIT_SELECT_LIST_MULTI_TEXT -> {
                val field = currentEditField ?: return
                val clientHouseKey =
                    field.fieldModel.popupCfg.toJSONObject().parseString("valueField")
                // Without a valueField the field keeps its value.
                if (clientHouseKey.isEmpty()) return
                val value = data?.getStringExtra("FIELD_VALUE")?.toJSONArray()?.toJSONList()
                // Empty values are skipped, e.g. "A", "", "B" gives "A,B".
                var houses = ""
                value?.forEach {
                    val house = it.parseString(clientHouseKey)
                    if (!house.isEmpty()) {
                        if (!houses.isEmpty()) houses += ","
                        houses += house
                    }
                }
                setFieldValue(field, houses)
            }
            // 图片字段，离线模块仅保存本地路径，否则上传图片
            REQUEST_CODE_FIELD_EDIT_FILES -> {
                val field = currentEditField ?: return
                val pathJSONArray: String = data?.getStringExtra("FIELD_VALUE") ?: return
                // Offline modules keep only local paths and upload nothing; moduleModel must
                // already be set here.
                if (OffLineHelper.isOffLineMoudel(this, moduleModel!!.moduleId)) {
                    val items = pathJSONArray.toJSONArray().toJSONList()
                    items.forEach {
                        // Items without an "id" are new local pictures and take their local path
                        // as the name.
                        if (!it.has("id")) {
                            it.put("name", it.get("localPath"))
                        }
                    }
                    setFieldValue(field, items.toString())
                    return
                }
                val progressDialog = WaitDialog.showProgressDialog(this, "")
                val handle = ResultHandler(this, progressDialog, pathJSONArray, field)
                // Uploading runs off the UI thread; the handler was created here, so its result is
                // handled back on this thread.
                Thread {
                    val message = handle.obtainMessage()
                    message.obj = HttpRequestHelper.uploadFiles(this, pathJSONArray)
                    handle.sendMessage(message)
                }.start()
            }
            // 重新加载表单
            REQUEST_CODE_UPDATE_FORM_VALUES -> loadFormValues()
            // 操作选择记录
            REQUEST_CODE_OPERATION_SELECT_RECORD -> {
                val operation = currentOperation ?: return
                // jointCheckupTask returns a list in FIELD_VALUE; every other operation returns
                // one record in RECORD_DATA.
                if (operation.operationId == "jointCheckupTask") {
                    val value = data?.getStringExtra("FIELD_VALUE")?.toJSONArray()?.toJSONList()
                    if (value != null && value.isNotEmpty()) {
                        operationSelectedRecordMethod1(operation, value)
                    }
                } else if (operation.operationId == "allocation") {
                    val value = data?.getStringExtra("RECORD_DATA")?.toJSONObject() ?: return
                    operationSelectedRecordAllocationMethod(operation, value)
                } else {
                    val value = data?.getStringExtra("RECORD_DATA")?.toJSONObject() ?: return
                    operationSelectedRecordMethod(operation, value)
                }
            }
            // 操作提交定位
            REQUEST_CODE_OPERATION_LOCATION -> {
                val value = data?.getStringExtra("GEO_INFO")?.toJSONObject()
                val operation = currentOperation
                if (value != null && operation != null) {
                    operationSubmitLocationMethod(operation, value)
                }
            }
            // 扫码
            REQUEST_CODE_SCAN -> {
                val field = currentEditField ?: return
                val bundle = data?.extras ?: return
                val result = bundle.getString("result") ?: return
                if (field.fieldModel.isScan) {
                    // The scanned text is checked against the serial-number records (SnCheckCallback).
                    val moduleId = ModuleHelper.getSmallHumpModuleId("serial_no")
                    val serialUrl = UrlHelper.getRecordUrl(moduleId)
                    val params = mutableMapOf<String, Any?>("limit" to -1)
                    val progressDialog = WaitDialog.showProgressDialog(this, "")
                    HttpRequestHelper.requestOfBgThreadPost(serialUrl, params, SnCheckCallback(this, progressDialog, field, result))
                } else {
                    setFieldValue(field, result)
                }
            }
            // 工商信息
            REQUEST_CODE_BUSINESS_INFO -> {
                data?.getStringExtra("BUSINESS_INFO")?.let {
                    setBusinessInfo(it.toJSONObject())
                }
            }
            // OCR 拍照
            REQUEST_CODE_OCR_ACTION_IMAGE_CAPTURE -> {
                // Uses the file path kept for the camera capture; if none was kept, nothing
                // happens.
                ocrFilePath?.absolutePath?.let {
                    ocrUnloadPicture(it)
                }
            }
            // OCR 相册
            REQUEST_CODE_OCR_ACTION_GET_CONTENT -> {
                val filePath: String? = data?.data?.let {
                    PhotoHelper.saveImage(this, it)
                }
                filePath?.let {
                    ocrUnloadPicture(it)
                }
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // 暂存表单数据到本地，或清除本地草稿
        isNeedTempSaveFormValues?.let {
            tempSaveFormValuesToLocal(!it)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        eventService?.unregister()
    }


    // 表单暂存到本地数据
    private fun tempSaveFormValuesToLocal(isClear: Boolean) {
        // 仅新增表单需要暂存本地
        if (formOperationType != FormOperationType.INSERT) {
            return
        }
        // Ends quick editing on visible rows before the values are read.
        endFieldQuickEdit()
        // Clearing passes null to the store; a saved draft is stamped with the current time in
        // milliseconds.
        val formValue = if (isClear) null else getTempSaveFormValues()
        formValue?.putAnyOfCrude("tempSaveTime", Date().time)
        // The draft key is the module id plus the entry operation id, e.g. "m1" and "op1" give
        // "m1_op1".
        val sharedKey = "$moduleId" + "_" + enterOperationId
        SharedPreferencesHelper.putTempSaveFormValues(this, sharedKey, formValue)
    }

    private fun setFormValuesOfTempSave(formJSON: JSONObject, isIntact: Boolean) {
        // 非完整恢复模式下仅恢复的字段类型
        val intactFieldTypeList = listOf(
            FieldModel.FieldType.TEXT_FIELD,
            FieldModel.FieldType.NUMBER_FIELD,
            FieldModel.FieldType.SELECT_FIELD,
            FieldModel.FieldType.MULTI_SELECT_FIELD,
            FieldModel.FieldType.PHOTO_FIELD,
            FieldModel.FieldType.SIGN_FIELD,
            FieldModel.FieldType.CARD_FIELD,
            FieldModel.FieldType.PROVINCE_CITY_FIELD,
            FieldModel.FieldType.TOGGLE_FIELD,
            FieldModel.FieldType.OCR_FIELD
        )
        fieldList.forEach { fieldViewModel ->
            val fieldModel = fieldViewModel.fieldModel
            if (isIntact) {
                // 完整恢复
            } else {
                // 仅恢复可编辑字段
                if (!intactFieldTypeList.contains(fieldModel.xtype)) {
                    return@forEach
                }
            }
            when (fieldModel.xtype) {
                FieldModel.FieldType.SELECT_LIST_FIELD, FieldModel.FieldType.SELECT_LIST_TREE_FIELD -> {
                    val record =
                        formJSON.parseJSONObject(fieldModel.name.split(".").first())
                    record?.let {
                        if (it.length() > 0) {
                            fieldViewModel.setFieldValue(record)
                        }
                    }
                }
                FieldModel.FieldType.LOCATION_FIELD -> {
                    // The draft uses the fixed keys "location", "latitude" and "longtitude" no
                    // matter what the field is named; a zero coordinate counts as missing.
                    val location: String = formJSON.parseString("location")
                    val latitude: Double =
                        formJSON.parseDouble("latitude")
                    val longitude: Double =
                        formJSON.parseDouble("longtitude")
                    if (location.isNotEmpty() && latitude != 0.0 && longitude != 0.0) {
                        // The value is rebuilt with the key "longitude", not the draft's
                        // "longtitude".
                        val jsonText = "{" +
                                "\"location\":" + JSONObject.quote(location) + "," +
                                "\"latitude\":" + latitude + "," +
                                "\"longitude\":" + longitude +
                                "}"
                        fieldViewModel.setFieldValue(jsonText.toJSONObject())
                    }
                }
                FieldModel.FieldType.DETAIL_FIELD -> {
                    // Detail rows are restored only on insert and only when the key is present.
                    if (formOperationType == FormOperationType.INSERT && formJSON.has(fieldModel.name)) {
                        val value: JSONArray? = formJSON.parseJSONArray(fieldModel.name)
                        fieldViewModel.setFieldValue(value)
                    }
                }
                FieldModel.FieldType.DATE_FIELD -> {
                    val date: String? = formJSON.parseString(fieldModel.name)
                    if (!date.isNullOrEmpty()) {
                        fieldViewModel.setFieldValue(date)
                    }
                }
                FieldModel.FieldType.PROVINCE_CITY_FIELD -> {
                    val provinceID: String? = formJSON.parseString(fieldModel.name)
                    if (!provinceID.isNullOrEmpty()) {
                        fieldViewModel.setFieldValue(provinceID)
                        // The city list is loaded to match the restored province.
                        setCityListOfProvinceCityField(fieldViewModel, provinceID)
                    }
                }
                else -> {
                    val value = formJSON.parseAny(fieldModel.name)
                    // Null or empty draft values never overwrite the field's current value.
                    if (value != null && value.toString().isNotEmpty()) {
                        fieldViewModel.setFieldValue(value)
                    }
                }
            }
        }
        // The list is refreshed once, after all fields are set.
        refreshListView()
    }

    // 结束移动端快速编辑状态
    internal fun endFieldQuickEdit() {
        val listView = listView
        if (formOperationType != FormOperationType.LOOK_FORM && listView != null) {
            // Only the rows attached to the RecyclerView are visited; rows off screen are not
            // touched.
            for (index in 0..listView.childCount - 1) {
                val itemView = listView.getChildAt(index)
                (itemView as? FormFieldViewNew)?.quickEditEndEdit()
            }
        }
    }

    fun setFieldValue(fieldViewModel: FormFieldViewModel, fieldValue: Any?) {
        fieldViewModel.setFieldValue(fieldValue)
        // The entry with the same index is replaced, and the new list is given to both this
        // activity and the adapter before the refresh.
        val fieldList =
            fieldList.map { if (it.index == fieldViewModel.index) fieldViewModel else it }
        this.fieldList = fieldList
        this.listAdapter?.setData(fieldList)
        refreshListView()
    }

    fun setFieldValue(fieldName: String, fieldValue: Any?) {
        // An unknown field name is ignored.
        getFieldViewModel(fieldName)?.let {
            setFieldValue(it, fieldValue)
        }
    }

    private fun setFieldValueOfDetail(model: FormFieldViewModel) {
        val objectId = formValues.parseString("id")
        // Detail rows are only pulled for a record that already has an id, so a new record gets no
        // request.
        if (objectId.isEmpty()) return
        val detailModuleId = model.fieldModel.moduleId
        if (detailModuleId.isEmpty()) return

        val payload = mutableMapOf<String, Any?>(
            Pair("module_id", model.fieldModel.moduleId),
            Pair("moduleId", model.fieldModel.moduleId),
            Pair("isPaging", false),
            Pair("isExcludeEmp", true),
            Pair("main_module_id", moduleId),
            Pair("UPCRMTimeZone", true)
        )
        // If the field names a related field, the parent id goes under that key. Otherwise it goes
        // under "object_id".
        if (model.fieldModel.relatedFieldName.isEmpty()) {
            payload.put("object_id", objectId)
        } else {
            payload.put(model.fieldModel.relatedFieldName, objectId)
        }
        if (model.fieldModel.detailPullCondition.isNullOrEmpty().not()) {
            payload.put("searchCondition", model.fieldModel.detailPullCondition!!.toJSONArray().toStringList().toString())
        }

        taskNum++
        val dialog = WaitDialog.showProgressDialog(this, "")
        ModuleHelper.getModule(this, model.fieldModel.moduleId, SetFieldValueOfDetail(this, dialog, model, payload))

    }

    private fun setCityListOfProvinceCityField(fieldViewModel: FormFieldViewModel, province: String) {
        var cityModel: FormFieldViewModel? = null
        // A field named "province" pairs with the field named "city". Otherwise a storeKind "2"
        // field pairs with the last storeKind "3" field in the same groupIndex.
        if (fieldViewModel.fieldModel.name == "province") {
            cityModel = getFieldViewModel("city")
        } else if (fieldViewModel.fieldModel.storeKind == "2" && fieldList.any { it.fieldModel.groupIndex == fieldViewModel.fieldModel.groupIndex && it.fieldModel.storeKind == "3" }) {
            cityModel = fieldList.filter { it.fieldModel.groupIndex == fieldViewModel.fieldModel.groupIndex && it.fieldModel.storeKind == "3" }.last()
        }
        // With no paired city field, the province change leaves every city list untouched.
        cityModel ?: return
        val cityList = ProvenceCityHelper.getCityList(province)
        cityModel.cityList = cityList
    }

    /**
     * Clears descendants depth-first. childFieldNames must not form a cycle, or this recursion
     * never ends.
     */
    private fun clearChildFields(model: FormFieldViewModel) {
        model.fieldModel.childFieldNames.forEach {
            val childModel = getFieldViewModel(it)
            if (childModel != null) {
                setFieldValue(childModel, null)
                if (childModel.fieldModel.childFieldNames.isNotEmpty()) {
                    clearChildFields(childModel)
                }
            }
        }
    }

    private fun updateDecodeValue(model: FormFieldViewModel, fieldValue: String) {
        // While inserting, field edits do not rebuild the decode value.
        if (formOperationType == FormOperationType.INSERT) {
            return
        }

        if (model.fieldModel.name == "decode" && model.fieldModel.isManualPrefixCode) {
            setDecodeMap(mapOf(Pair("billPrefixCode", fieldValue)))
        } else if (model.fieldModel.xtype == FieldModel.FieldType.SELECT_FIELD && model.fieldModel.indexDecode != 0) {
            val index = model.fieldModel.indexDecode
            val name = "billMultistageCode$index"
            var value = model.fieldModel.encodes.parseString(fieldValue)
            // Left-pads the code with zeros to multistageLength. For example, encode "7" with
            // length 3 becomes "007". A longer code is kept as is.
            while (value.length<model.fieldModel.multistageLength) {
                value = "0$value"
            }
            setDecodeMap(mapOf(Pair(name, value)))
        }
    }

    private fun setDecodeMap(decodeMap: Map<String, String>) {
        val decodeModel = getFieldViewModel("decode")
        if (decodeModel != null) {
            // Works on a copy and assigns it back. New keys overwrite old ones and untouched keys
            // survive.
            val decodeCells =decodeModel.decodeMap.toMutableMap()
            decodeMap.forEach { k,v->
                decodeCells[k]=v
            }
            decodeModel.decodeMap=decodeCells

            val prefix = decodeCells["billPrefixCode"] ?: ""
            var showValue = ""
            // The segments are joined in rule order, not key order. For example, prefix "AB",
            // codes "01" and "003", and serial "0005" give "AB010030005". A missing cell adds
            // nothing.
            decodeModel.fieldModel.rule.forEach {
                val index = it.parseInt("index")
                val middle = decodeCells["billMultistageCode$index"] ?: ""
                showValue += middle
            }
            val suffix = decodeCells["billSerialNum"] ?: ""
            showValue = "$prefix$showValue$suffix"
            setFieldValue(decodeModel, showValue)
        }
    }

    internal fun getFieldViewModel(name: String): FormFieldViewModel? {
        // Filled once from fieldList on the first lookup. It is not rebuilt if fieldList changes
        // while the map is non-empty. For duplicate names, the last field wins.
        if (fieldMap.isEmpty()) {
            fieldList.forEach { fieldMap[it.fieldModel.name] = it }
        }
        return fieldMap[name]
    }

    private fun fieldItemClickEvent(fieldViewModel: FormFieldViewModel?) {
        // Pending quick edits are closed before another field takes focus. This is skipped when
        // only viewing and for isDayin fields.
        if (formOperationType!=FormOperationType.LOOK_FORM && fieldViewModel?.isDayin!=true) {
            endFieldQuickEdit()
        }
        currentEditField = fieldViewModel

        // Masked fields open no editor, though they still become currentEditField.
        if (fieldViewModel?.maskFieldJSON!=null){
          return
        }


        // A null field falls to the text branch, which then does nothing because currentEditField
        // is null.
        when (currentEditField?.fieldModel?.xtype?:FieldModel.FieldType.TEXT_FIELD) {
            TEXT_FIELD, NUMBER_FIELD -> fieldEditOfTextField()
            SELECT_FIELD -> fieldEditOfSelectField()
            TOGGLE_FIELD -> fieldEditOfToggleField()
            MULTI_SELECT_FIELD -> fieldEditOfMultiSelectField()
            LOCATION_FIELD -> fieldEditOfLocationField()
            PROVINCE_CITY_FIELD -> fieldEditOfProvinceCityField()
            DETAIL_FIELD -> fieldEditOfDetailField()
            YEAR, YEARMONTH, DATE_FIELD -> fieldEditOfDateField()
            SIGN_FIELD -> fieldEditOfSignField()
            PHOTO_FIELD -> fieldEditOfFileField()
            SELECT_LIST_FIELD -> fieldEditOfSelectListField()
            SELECT_LIST_MULTI_FIELD -> fieldEditOfSelectListMultiField()
            SELECT_LIST_TEXT_FIELD -> fieldEditOfSelectListTextField()
            SELECT_LIST_MULTI_TEXT_FIELD -> fieldEditOfSelectListMultiTextField()
            SELECT_LIST_TREE_FIELD -> fieldEditOfSelectListTreeField()
            HTML_EDITOR_FIELD -> fieldEditOfHtmlEditorField()
            OCR_FIELD -> fieldEditOfOCRField()
            else -> Unit
        }
    }

    private fun fieldEditOfTextField() {
        currentEditField?.apply {
            // When inserting with a manual prefix, only the prefix part is edited, not the whole
            // decode text. Request code 2001 is shared by every FieldEditActivity launch.
            if (fieldModel.name == "decode" && fieldModel.isManualPrefixCode && formOperationType == FormOperationType.INSERT) {
                val prefixValue = decodeMap["billPrefixCode"]
                val title = LanguagesHelper.uiFormDecodePrefix(fieldModel.label)
                val intent = Intent(this@FormActivity, FieldEditActivity::class.java)
                intent.putExtra("FIELD_MODEL", fieldModel.fieldJson.toString())
                intent.putExtra("FIELD_VALUE", prefixValue)
                intent.putExtra("ENTER_TITLE", title)
                startActivityForResult(intent, REQUEST_CODE_FIELD_EDIT_STRING)
            } else if (!readOnly && fieldModel.isBarcode) {
                val actionSheet = ActionSheetDialog2(this@FormActivity)
                actionSheet.addAction(LanguagesHelper.sheetScanObtain) {
                    val intent = Intent(this@FormActivity, CaptureActivity::class.java)
                    startActivityForResult(intent, REQUEST_CODE_SCAN)
                }
                actionSheet.addAction(LanguagesHelper.sheetManuallyFillIn) {
                    val intent = Intent(this@FormActivity, FieldEditActivity::class.java)
                    intent.putExtra("FIELD_MODEL", fieldModel.fieldJson.toString())
                    intent.putExtra("FIELD_VALUE", value?.toString())
                    startActivityForResult(intent, REQUEST_CODE_FIELD_EDIT_STRING)
                }
                actionSheet.show()
            } else {
                // Logistics tracking needs both the courier number and the linked express company
                // value.
                if (readOnly && fieldModel.isCourierNumber && fieldModel.expressCompanyField.isNotEmpty() && value != null) {
                    val expressCompanyCode = getFieldViewModel(fieldModel.expressCompanyField)?.value
                    if (expressCompanyCode != null && value != null) {
                        val parameter = mutableMapOf<String, Any?>(Pair("courierNumber", value), Pair("expressCompanyCode", expressCompanyCode))
                        val intent = Intent(this@FormActivity, SeeLogisticsActivity::class.java)
                        intent.putExtra("ENTER_SEARCH_PARAMETERS", parameter.toJSONObject().toString())
                        startActivity(intent)
                    }
                } else if (!readOnly && fieldModel.isSpeechInput) {
                    speechInputView?.beginEditing(value?.toString()?:"")
                } else if (!readOnly && fieldModel.inputFormat == "baseQiXinApiField" && fieldIsNeedQueryBusinessInfoHandler(this)) {
                    val intent = Intent(this@FormActivity, BusinessInfoQueryActivity::class.java)
                    intent.putExtra("QUERY_KEYWORD", showString)
                    intent.putExtra("QUERY_LIST_URL", fieldModel.queryListUrl)
                    intent.putExtra("QUERY_DETAIL_URL", fieldModel.queryInfoUrl)
                    intent.putExtra("VER", fieldModel.ver)
                    startActivityForResult(intent, REQUEST_CODE_BUSINESS_INFO)
                } else {
                    val recyclerView = listView
                    if (!readOnly && recyclerView != null) {
                        // Forward the click to the visible row that shows the same field
                        for (i in 0 until recyclerView.childCount) {
                            val view = recyclerView.getChildAt(i) as? FormFieldView
                            if (view!=null) {
                                var debug =view.getModel()?.fieldModel?.label
                                if (debug!=null && debug.equals("整改情况反馈")) {
                                    System.out.print("gg")
                                }

                                // Rows are matched by label, so among fields sharing a label the
                                // first visible row receives the click.
                                if (view.getModel()?.fieldModel?.label!=null && view.getModel()?.fieldModel?.label.equals(fieldModel.label)) {
                                    view.clickEvent()
                                    break
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    private fun fieldEditOfSelectField() {
        currentEditField?.apply {
            if (readOnly) {
                return
            }
            if (fieldModel.isRealTimeLoad) {
                loadRealTimeSelectData(this)
            } else{
                val preValue:String
                val preTable:String

                // Options set by a linked field take precedence over the field's static options.
                var optionList = selectLinkageOptions?:fieldModel.options
                if (fieldModel.isCacheClient&&fieldModel.parentName.isNotEmpty()){
                    val parentField = getFieldViewModel(fieldModel.parentName)
                    // A cascading select needs its parent filled first. The parent's value and
                    // dictionary id key the child lookup.
                    if (parentField!=null&&(parentField.value==null || parentField.value.toString().isEmpty())){
                        Global.showMessage(LanguagesHelper.hintPleaseInputFieldFirst(parentField.fieldModel.label))
                        return
                    }
                    preValue =parentField?.value?.toString() ?: ""
                    preTable = parentField?.fieldModel?.dataDictId ?: ""
                }else{
                    preValue = ""
                    preTable = ""
                }
                // These options are fetched from the server on every open. If the request fails,
                // the dialog closes and no editor appears.
                if (fieldModel.notFirstLoad) {
                    val parameter = mutableMapOf<String, Any>()
                    parameter["parent"] = preTable
                    parameter["item"] = preValue
                    parameter["child"] =  fieldModel.dataDictId

                    val dialog = WaitDialog.showProgressDialog(this@FormActivity, "")
                    HttpRequestHelper.requestOfBgThreadPost(UrlHelper.getDicData, parameter) { success, data ->
                        dialog.dismiss()
                        if (success && success && data.parseBoolean("success")) {
                            optionList = data.parseJSONArray("data").toJSONList().filter { it.parseString("text").isNotEmpty() && it.parseString("value").isNotEmpty() }
                            // Kept on the field, where setSelectFieldValue looks up the picked value's text.
                            selectCacheLinkageOptions = optionList
                            val intent = Intent(this@FormActivity, FieldEditActivity::class.java)
                            intent.putExtra("FIELD_MODEL", fieldModel.fieldJson.toString())
                            intent.putExtra("OPTION_LIST", optionList.toJSONArray().toString())
                            startActivityForResult(intent, REQUEST_CODE_FIELD_EDIT_STRING)
                        }
                    }
                } else {
                    // Cache-client and express-company fields use selectCacheLinkageOptions once
                    // it is set, and the other options until then.
                    optionList = if (fieldModel.isCacheClient || fieldModel.isExpressCompany) selectCacheLinkageOptions ?: optionList else optionList
                    // Options missing either a text or a value are dropped before display.
                    optionList = optionList.filter { it.parseString("text").isNotEmpty() && it.parseString("value").isNotEmpty() }
                    // Up to 8 options fit in an action sheet. Longer lists open the full edit
                    // screen.
                    if (optionList.size <= 8) {
                        showActionSheetDialog(this, optionList)
                    } else {
                        val intent = Intent(this@FormActivity, FieldEditActivity::class.java)
                        intent.putExtra("FIELD_MODEL", fieldModel.fieldJson.toString())
                        intent.putExtra("OPTION_LIST", optionList.toJSONArray().toString())
                        startActivityForResult(intent, REQUEST_CODE_FIELD_EDIT_STRING)
                    }
                }
            }
        }
    }

    enum class FormMode {
        Add, Edit, Detail
    }

    /**
     * Created on first use so the dialog gets this activity as its context.
     */
    private val fieldPickerDialog: FieldPickerDialog by lazy {
        FieldPickerDialog(this)
    }

    var formMode: FormMode? = null
        private set
    private val libName = "wxbHandler"
    private var rawData: JSONObject? = null
    private val formViewModel = FormViewModel()
    private var uniData: JSONObject? = null
    private var linearLayoutRef: HashSet<LinearLayout> = HashSet()
    lateinit var dataSourceOfPicture: ArrayList<JSONObject>
    var statusFieldPrepare = false
    var location: String? = null
    var writeCount = 0
    var needDisableFileds = false
    private var hasLoadData = false

    var currentEditJson: JSONObject? = null

    var currentRealm: Realm? = null
    private var showDetailRef: ShowDetailRef? = null
    private val realmModel: RealmModel?
        get() {
            val id = this.rawData?.parseInt(ModuleModel.Keys.REALM_ID)
            // A missing or non-positive REALM_ID means there is no stored record, so null is
            // returned without opening Realm.
            if (id == null || id <= 0) {
                return null
            }

            // Each read opens a default Realm instance and stores it in currentRealm.
            this.currentRealm = Realm.getDefaultInstance()
            val realmModel = this.currentRealm?.where(RealmModel::class.java)?.equalTo("id", id)?.findFirst() ?: return null
            // copyFromRealm returns an unmanaged copy, so the result stays readable after
            // currentRealm is closed.
            return this.currentRealm?.copyFromRealm(realmModel)
        }


    private val showJSMessageTriggerTimer: Timer by lazy {
        Timer()
    }

    var isPrePareForLibs = false
    private var isInFormMode = false

    var attachmentsDataOfNew: JSONArray? = null
        get() {
            return null
        }
        set(value) {
            field = value
        }


    fun onResume(path: String) {

    }

    fun onPause(path: String?) {

    }

    fun onStop(path: String?) {

    }

    fun onDestroy(path: String?) {
        isInFormMode = false
    }

    private fun logInformationOfActivityStart() {
        // Throws IllegalArgumentException unless the mode is Add or Edit, and
        // IllegalStateException if rawData, moduleModel, viewModel or uniData is null.
        require(formMode === FormMode.Add || formMode === FormMode.Edit)

        requireNotNull(rawData)
        requireNotNull(moduleModel)
        requireNotNull(viewModel)
        requireNotNull(uniData)
    }

    private fun showActionSheetDialog(fieldViewModel: FormFieldViewModel,
                                      optionList: List<JSONObject>) {
        val actionSheetDialog = ActionSheetDialog2(this)
        for (option in optionList) {
            actionSheetDialog.addAction(option.parseString("text")) {
                setFieldValue(fieldViewModel, option.parseString("value"))
            }
        }
        actionSheetDialog.addCancle("取消")
        actionSheetDialog.show()
    }

    private fun fieldEditOfToggleField() {
        val field = this.currentEditField ?: return
        // Read-only toggles ignore the tap without any message.
        if (field.readOnly) {
            return
        }
        val actionSheetDialog = ActionSheetDialog2(this)
        actionSheetDialog.addAction(LanguagesHelper.otherTrue) {
            setFieldValue(field, true)
        }
        actionSheetDialog.addAction(LanguagesHelper.otherFalse) {
            setFieldValue(field, false)
        }
        actionSheetDialog.show()
    }

    private fun fieldEditOfMultiSelectField() {
        val safeViewModel = this.currentEditField ?: return
        if (safeViewModel.readOnly) {
            return
        }
        val intent = Intent(this, FieldEditActivity::class.java)
        intent.putExtra("FIELD_MODEL", safeViewModel.fieldModel.fieldJson.toString())
        intent.putExtra("FIELD_VALUE", safeViewModel.value?.toString())
        startActivityForResult(intent, REQUEST_CODE_FIELD_EDIT_STRING)
    }

    private fun fieldEditOfLocationField() {
        val safeViewModel = this.currentEditField ?: return

        val intent = Intent(this, FieldEditActivity::class.java)
        intent.putExtra("FIELD_MODEL", safeViewModel.fieldModel.fieldJson.toString())
        intent.putExtra("FIELD_VALUE", safeViewModel.value?.toString())
        // Unlike the other editors, a read-only location field is still opened, with READONLY
        // passed so the editor can block changes.
        intent.putExtra("READONLY", safeViewModel.readOnly)
        startActivityForResult(intent, REQUEST_CODE_FIELD_EDIT_JSON)
    }

    private fun fieldEditOfProvinceCityField() {
        val model = this.currentEditField ?: return
        if (model.readOnly) {
            return
        }
        val cityList = ArrayList<String>()
        // A city field, or storeKind "3", lists the cities held on the field model and needs a
        // province chosen first; any other field lists all provinces.
        if (model.fieldModel.name == "city" || model.fieldModel.storeKind == "3") {
            if (model.cityList.isEmpty()) {
                Global.showMessage(LanguagesHelper.hintPleaseSelectProvinceFirst)
                return
            }
            for (item in model.cityList) {
                cityList.add(item)
            }
        } else {
            for (item in ProvenceCityHelper.getProvinceList()) {
                cityList.add(item)
            }
        }
        val intent = Intent(this, FieldEditActivity::class.java)
        intent.putExtra("FIELD_MODEL", model.fieldModel.fieldJson.toString())
        intent.putStringArrayListExtra("AREA_LIST", cityList)
        // Request code 2001 is shared with the multi-select editor.
        startActivityForResult(intent, REQUEST_CODE_FIELD_EDIT_STRING)
    }

    private fun fieldEditOfDetailField() {
        val fieldViewModel = this.currentEditField ?: return
        if (fieldViewModel.fieldModel.moduleId.isEmpty()) {
            Global.showMessage(LanguagesHelper.hintModuleNotConfigured)
            return
        }
        if (fieldViewModel.fieldModel.viewId.isEmpty()) {
            Global.showMessage(LanguagesHelper.hintViewNotConfigure)
            return
        }

        // The module and view are checked again on the loaded module, since configured ids may not
        // resolve.
        ModuleHelper.getModule(applicationContext, fieldViewModel.fieldModel.moduleId) { model ->
            if (model == null) {
                Global.showMessage(LanguagesHelper.hintModuleNotConfigured)
                return@getModule
            }
            if (model.getViewModel(fieldViewModel.fieldModel.viewId) == null) {
                Global.showMessage(LanguagesHelper.hintViewNotConfigure)
                return@getModule
            }
            var disableDetailAdd = false
            // 输入前置字段
            var requireValueField: FormFieldViewModel? = null
            // Read-only fields also open the detail editor, but with adding disabled.
            if (fieldViewModel.disableDetailAdd || fieldViewModel.readOnly) {
                disableDetailAdd = true
            }

            val realTimeData = this.getRealTimeFormValues()
            if (fieldViewModel.fieldModel.preFields.isNotEmpty()) {
                for ((key, value) in FieldHelper.parseParamName(fieldViewModel.fieldModel.preFields,
                        realTimeData)?.parameters ?: mapOf()) {
                    if (value.toString().isEmpty()) {
                        // Takes the first pre-field whose value is empty and that matches a form
                        // field; empty keys with no matching field are skipped.
                        requireValueField = this.containsCorrespondField(key) ?: continue
                        break
                    }
                }
            }
            // A missing pre-field only disables adding and shows a hint; the detail editor still
            // opens.
            if (requireValueField != null) {
                disableDetailAdd = true
                Global.showMessage(LanguagesHelper.hintPleaseInputFieldFirst(requireValueField.fieldModel.label))
            }

            val intent = Intent(this, FieldEditActivity::class.java)
            intent.putExtra("FIELD_MODEL", fieldViewModel.fieldModel.fieldJson.toString())
            intent.putExtra("FIELD_VALUE", fieldViewModel.value?.toString())
            intent.putExtra("READONLY", fieldViewModel.readOnly)
            intent.putExtra("SUPER_FORM_VALUES", realTimeData.toString())
            intent.putExtra("DISABLE_DETAIL_ADD", disableDetailAdd)
            startActivityForResult(intent, REQUEST_CODE_FIELD_EDIT_JSON_ARRAY)
        }
    }

    fun onPrinterServiceConnected(controller: BasePrinter) {

    }

    fun onPrinterServiceDisconnected() {

    }


    private fun initTimePicker() {
        val fieldViewModel = this.currentEditField ?: return
        // 依次为年、月、日、时、分、秒是否显示
        var type = booleanArrayOf(true, true, true, true, true, true)
        val format = fieldViewModel.fieldModel.dateFormat
        when (format) {
        // 显示年月日时分
            "Y-m-d H:i", "m,d,Y H:i" -> type = booleanArrayOf(true, true, true, true, true, false)
            "Y-m", "m,Y" -> type = booleanArrayOf(true, true, false, false, false, false)

            "Y-m-d", "m,d,Y" -> type = booleanArrayOf(true, true, true, false, false, false)

            "Y-m-d H:i:s", "m,d,Y H:i:s" -> System.out.print("gg")
        }
        // Runs after the format check, so a YEARMONTH or YEAR field type overrides whatever
        // columns the date format chose.
        when (fieldViewModel.fieldModel.xtype) {
            FieldModel.FieldType.YEARMONTH -> type = booleanArrayOf(true, true, false, false, false, false)
            FieldModel.FieldType.YEAR -> type = booleanArrayOf(true, false, false, false, false, false)
            else -> {}
        }

        val calendar = Calendar.getInstance()
        if (fieldViewModel.value != null) {
            if (fieldViewModel.fieldModel.xtype == FieldModel.FieldType.YEARMONTH) {
                // A year-month value such as "YYYY-MM" gets day 01 and time 01:01:01 appended so
                // the full Y-m-d H:i:s parser can read it.
                val date = (fieldViewModel.value.toString() + "-01 01:01:01").toDateOfYmdHmsFormat()
                if (date != null) {
                    calendar.time = date
                } else {
                    // If parsing fails, the calendar keeps the current time and only switches its
                    // zone to GMT+8, so the picker opens at now.
                    calendar.timeZone = TimeZone.getTimeZone("GMT+8:00")
                }
            } else if (fieldViewModel.fieldModel.xtype == FieldModel.FieldType.YEAR) {
                // A year-only value gets "-01-01 01:01:01" appended, so "YYYY" becomes January 1
                // of that year, for the same parser.
                val date = (fieldViewModel.value.toString() + "-01-01 01:01:01").toDateOfYmdHmsFormat()
                if (date != null) {
                    calendar.setTime(date)
                } else {
                    calendar.setTimeZone(TimeZone.getTimeZone("GMT+8:00"))
                }
            } else {
                val date = (fieldViewModel.value.toString()).toDateOfServiceFormat()
                if (date != null) {
                    calendar.setTime(date)
                } else {
                    calendar.setTimeZone(TimeZone.getTimeZone("GMT+8:00"))
                }
            }

        } else {
            calendar.setTimeZone(TimeZone.getTimeZone("GMT+8:00"))
        }

        val pickerView = TimePickerBuilder(this, OnTimeSelectListener { date, v ->
            Log.i("pvTime", "onTimeSelect")
            datePickerViewSelectedDateHandle(date)
        }).setTimeSelectChangeListener(OnTimeSelectChangeListener {
            Log.i("pvTime", "onTimeSelectChanged")
        })
                .setType(type)
                .isDialog(true)
                .addOnCancelClickListener(View.OnClickListener {
                    Log.i("pvTime", "onCancelClickListener")
                })
                .setItemVisibleCount(7)
                .setLineSpacingMultiplier(2.0f)
                .isAlphaGradient(true)
                .setDate(calendar)
                .build()

        val dialog = pickerView.dialog
        if (dialog != null) {
            // Full width, zero side margins, anchored to the bottom, so the picker shows as a
            // bottom sheet.
            val params = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    Gravity.BOTTOM)
            params.leftMargin = 0
            params.rightMargin = 0
            pickerView.dialogContainerLayout.setLayoutParams(params)
            val dialogWindow = dialog.window
            if (dialogWindow != null) {
                dialogWindow.setWindowAnimations(com.talvidor.crmv.R.style.picker_view_slide_anim)//修改动画样式
                dialogWindow.setGravity(Gravity.BOTTOM)//改成Bottom,底部显示
                // Dims the content behind the picker to 30 percent.
                dialogWindow.setDimAmount(0.3f)
            }
        }
        pickerView.show()
    }

    private fun fieldEditOfDateField() {
        val model = this.currentEditField ?: return
        if (model.readOnly) {
            return
        }
        this.initTimePicker()
    }

    private fun fieldEditOfSignField() {
        val model = this.currentEditField ?: return
        if (model.readOnly) {
            return
        }

        // Stops if storage permission is not granted, and leaves the signature view hidden.
        if (!PermissionHelper.checkReadAndWriteStoragePermission(this, 0)) {
            return
        }

        this.signatureView?.visibility = View.VISIBLE
        // The signature view is shown in every case; full screen is used only when the field asks
        // for it.
        if (model.fieldModel.isFull) {
            this.signatureView?.showFullScreen()
        }
    }

    var currentEditingFFieldFilePath: String? = null
    private fun fieldEditOfFileField() {
        val model = this.currentEditField ?: return
        if (model.readOnly) {
            return
        }
        val intent = Intent(this, FieldEditActivity::class.java)
        intent.putExtra("FIELD_MODEL", model.fieldModel.fieldJson.toString())
        intent.putExtra("FIELD_VALUE", model.value?.toString())
        startActivityForResult(intent, REQUEST_CODE_FIELD_EDIT_FILES)
    }


    /**
     * 字段类型: 选择列表
     */
    private fun fieldEditOfSelectListField() {
        // Read-only fields never open a picker. The field must exist before any field config is
        // read.
        if (currentEditField == null || currentEditField!!.readOnly) {
            return
        }
        // 模块
        if (currentEditField!!.fieldModel.moduleId.isEmpty()) {
            Global.showMessage(LanguagesHelper.hintModuleNotConfigured)
            return
        }
        //视图
        if (currentEditField!!.fieldModel.viewId.isEmpty()) {
            Global.showMessage(LanguagesHelper.hintViewNotConfigure)
            return
        }
        val parameters: MutableMap<String, Any?> = mutableMapOf()
        // The form values are read once here, so every parameter below is built from the same
        // snapshot.
        val formValues = getRealTimeFormValues()
        //参数
        val paramNameParams = FieldHelper.parseParamName(
            currentEditField!!.fieldModel.paramName,
            formValues
        )
        val superPopFormParams = FieldHelper.parseParamName(
            currentEditField!!.fieldModel.parentFormParams,
            formValues
        )
        val initValues = paramNameParams?.initValues ?: JSONObject()
        val superInitValues = superPopFormParams?.initValues ?: JSONObject()
        // 合并初始值
        initValues.addAll(superInitValues)
        // Keys are written into one map in order: paramName, pre-fields, flags, then fixed params
        // and the field names. A later write to the same key replaces the earlier value, so fixed
        // params take precedence over paramName and pre-field values.
        if (paramNameParams?.parameters != null) {
            for (entry in paramNameParams.parameters!!) {
                parameters[entry.key] = entry.value
            }
        }
        // 前提字段
        if (currentEditField!!.fieldModel.preFields.isNotEmpty()) {
            val preFieldsParams =
                FieldHelper.parseParamName(currentEditField!!.fieldModel.preFields, formValues)
            val preFieldsParameters = preFieldsParams?.parameters ?: mapOf<String, Any?>()
            for (entry in preFieldsParameters) {
                val fieldApi = entry.key
                val fieldValue = entry.value
                val matchField = containsCorrespondField(fieldApi)
                // An empty value blocks the picker only when its key matches a field on this form.
                // An unmatched key is passed on with its value as is.
                if ("$fieldValue".isEmpty() && matchField != null) {
                    Global.showMessage(LanguagesHelper.hintPleaseInputFieldFirst(matchField.fieldModel.label))
                    return
                }
                parameters[fieldApi] = fieldValue
            }
        }
        // 排除 人员
        if (currentEditField!!.fieldModel.isExcludeEmp) {
            parameters.put("isExcludeEmp", true)
        }
        // 查看所有部门数据
        if (currentEditField!!.fieldModel.isViewAllDeptData) {
            parameters.put("isViewAllDeptData", true)
        }
        // 只搜索拥有者
        if (currentEditField!!.fieldModel.onlySearchOwner) {
            parameters.put("onlySearchOwner", true)
        }
        // 指定人员的上下级字段
        if (currentEditField!!.fieldModel.empUpperAndLowerFields.isNotEmpty()) {
            parameters.put("empUpperAndLowerFields", currentEditField!!.fieldModel.empUpperAndLowerFields)
        }
        // 固定参数
        val fixedParams = ParametersHelper.parseFixedParameters(currentEditField!!.fieldModel.fixedParams)
        if (fixedParams != null) {
            for (entry in fixedParams) {
                parameters[entry.key!!] = entry.value
            }
        }
        // 选择人员的字段
        if (currentEditField!!.fieldModel.relEmpRangeSearchFieldName.isNotEmpty()) {
            parameters.put("relEmpRangeSearchFieldName", currentEditField!!.fieldModel.relEmpRangeSearchFieldName)
        }
        // 人员范围的字段
        if (currentEditField!!.fieldModel.empRangeFieldName.isNotEmpty()) {
            parameters.put("empRangeFieldName", currentEditField!!.fieldModel.empRangeFieldName)
        }
        // 额外用户菜单
        if (currentEditField!!.fieldModel.extraUserMenuIds.isNotEmpty()) {
            parameters.put("extraUserMenuIds", currentEditField!!.fieldModel.extraUserMenuIds)
        }
        // 搜索条件
        val searchConditions = ParametersHelper.parseSearchConditions(currentEditField!!.fieldModel.extraCondition, formValues)

        val intent = Intent(this@FormActivity, ListActivity2::class.java)
        intent.putExtra("MODULE_ID", currentEditField!!.fieldModel.moduleId)
        intent.putExtra("VIEW_ID", currentEditField!!.fieldModel.viewId)
        // SELECT_TYPE 1 is single select and 2 is multi select.
        intent.putExtra("SELECT_TYPE", 1)
        // 查询参数
        if (parameters.isNotEmpty()) {
            intent.putExtra("ENTER_SEARCH_PARAMETERS", parameters.toJSONObject().toString())
        }
        // 查询条件
        if (searchConditions != null) {
            intent.putExtra("ENTER_SEARCH_CONDITIONS", searchConditions.toJSONArray().toString())
        }
        // 初始值
        intent.putExtra("ENTER_INIT_VALUES", initValues.toString())
        // The tree field also uses 2002, so both results come back under the same request code.
        startActivityForResult(intent, REQUEST_CODE_FIELD_EDIT_JSON)
    }

    /**
     * 字段类型: 多选列表
     */
    private fun fieldEditOfSelectListMultiField() {
        if (currentEditField == null || currentEditField!!.readOnly) {
            return
        }
        // 模块
        if (currentEditField!!.fieldModel.moduleId.isEmpty()) {
            Global.showMessage(LanguagesHelper.hintModuleNotConfigured)
            return
        }
        //视图
        if (currentEditField!!.fieldModel.viewId.isEmpty()) {
            Global.showMessage(LanguagesHelper.hintViewNotConfigure)
            return
        }
        val parameters: MutableMap<String, Any?> = mutableMapOf()
        val formValues = getRealTimeFormValues()
        //参数
        val paramNameParams = FieldHelper.parseParamName(
            currentEditField!!.fieldModel.paramName,
            formValues
        )
        // Unlike single select, no parent-form init values are merged here.
        if (paramNameParams?.parameters != null) {
            for (entry in paramNameParams.parameters!!) {
                parameters[entry.key] = entry.value
            }
        }
        // 前提字段
        if (currentEditField!!.fieldModel.preFields.isNotEmpty()) {
            val preFieldsParams =
                FieldHelper.parseParamName(currentEditField!!.fieldModel.preFields, formValues)
            val preFieldsParameters = preFieldsParams?.parameters ?: mapOf<String, Any?>()
            for (entry in preFieldsParameters) {
                val fieldApi = entry.key
                val fieldValue = entry.value
                val matchField = containsCorrespondField(fieldApi)
                if ("$fieldValue".isEmpty() && matchField != null) {
                    Global.showMessage(LanguagesHelper.hintPleaseInputFieldFirst(matchField.fieldModel.label))
                    return
                }
                parameters[fieldApi] = fieldValue
            }
        }
        // 排除 人员
        if (currentEditField!!.fieldModel.isExcludeEmp) {
            parameters.put("isExcludeEmp", true)
        }
        // 查看所有部门数据
        if (currentEditField!!.fieldModel.isViewAllDeptData) {
            parameters.put("isViewAllDeptData", true)
        }
        // 只搜索拥有者
        if (currentEditField!!.fieldModel.onlySearchOwner) {
            parameters.put("onlySearchOwner", true)
        }
        // 指定人员的上下级字段
        if (currentEditField!!.fieldModel.empUpperAndLowerFields.isNotEmpty()) {
            parameters.put("empUpperAndLowerFields", currentEditField!!.fieldModel.empUpperAndLowerFields)
        }
        // 固定参数
        val fixedParams = ParametersHelper.parseFixedParameters(currentEditField!!.fieldModel.fixedParams)
        if (fixedParams != null) {
            for (entry in fixedParams) {
                parameters[entry.key!!] = entry.value
            }
        }
        // 选择人员的字段
        if (currentEditField!!.fieldModel.relEmpRangeSearchFieldName.isNotEmpty()) {
            parameters.put("relEmpRangeSearchFieldName", currentEditField!!.fieldModel.relEmpRangeSearchFieldName)
        }
        // 人员范围
        if (currentEditField!!.fieldModel.empRangeFieldName.isNotEmpty()) {
            parameters.put("empRangeFieldName", currentEditField!!.fieldModel.empRangeFieldName)
        }
        // 额外用户菜单
        if (currentEditField!!.fieldModel.extraUserMenuIds.isNotEmpty()) {
            parameters.put("extraUserMenuIds", currentEditField!!.fieldModel.extraUserMenuIds)
        }
        // 搜索条件
        val searchConditions = ParametersHelper.parseSearchConditions(currentEditField!!.fieldModel.extraCondition, formValues)

        val intent = Intent(this@FormActivity, ListActivity2::class.java)
        intent.putExtra("MODULE_ID", currentEditField!!.fieldModel.moduleId)
        intent.putExtra("VIEW_ID", currentEditField!!.fieldModel.viewId)
        intent.putExtra("SELECT_TYPE", 2)
        intent.putExtra("ENTER_FIELD_LABEL", currentEditField!!.fieldModel.label)
        // 查询参数
        if (parameters.isNotEmpty()) {
            intent.putExtra("ENTER_SEARCH_PARAMETERS", parameters.toJSONObject().toString())
        }
        // 查询条件
        if (searchConditions != null) {
            intent.putExtra("ENTER_SEARCH_CONDITIONS", searchConditions.toJSONArray().toString())
        }
        // 初始值
        if (paramNameParams != null) {
            intent.putExtra("ENTER_INIT_VALUES", paramNameParams.initValues.toString())
        }
        // 当前已选中的数据
        if (currentEditField!!.value.toString().toJSONArray().toJSONList().size > 0) {
            intent.putExtra("ENTER_INIT_SELECT_VALUES", currentEditField!!.value.toString())
        }
        startActivityForResult(intent, REQUEST_CODE_FIELD_EDIT_JSON_ARRAY)
    }

    /**
     * 字段类型: 联动选择列表
     */
    private fun fieldEditOfSelectListTextField() {
        if (currentEditField == null || currentEditField!!.readOnly) {
            return
        }
        // popupCfg
        if (currentEditField!!.fieldModel.popupCfg.isEmpty()) {
            return
        }
        // The popup config holds relationField plus a list of conditions. If either is empty,
        // nothing opens.
        val popupCfg = currentEditField!!.fieldModel.popupCfg.toJSONObject()
        val relationField = popupCfg.parseString("relationField")
        val conditions = popupCfg.parseString("conditions").toJSONArray().toJSONList()
        if (relationField.isEmpty() || conditions.isEmpty()) {
            return
        }
        // 主动关联字段
        val relationFormField = getFieldViewModel(relationField) ?: return
        val relationValue = relationFormField.value?.toString()
        if (relationValue.isNullOrEmpty()) {
            Global.showMessage(LanguagesHelper.hintRelationFieldMustExistValue(relationFormField.fieldModel.label))
            return
        }
        // 查找匹配的规则
        val matchCondition = conditions.find {
            val relationValues = it.parseJSONArray("relationValue").toStringList()
            relationValues.contains(relationValue)
        }
        if (matchCondition == null) {
            Global.showMessage(LanguagesHelper.hintNotFindMatchingCondition)
            return
        }
        // 模块id
        val moduleId = matchCondition.parseString("moduleId")
        // 视图id
        val viewId = matchCondition.parseString("paramViewId")
        // 模块和视图不能为空
        if (moduleId.isEmpty() || viewId.isEmpty()) {
            return
        }
        // This is set only after module and view pass the check, so a silent return above keeps
        // the previous match.
        selectListTextMatchCondition = matchCondition
        // 固定参数
        val fixedParams = ParametersHelper.parseFixedParameters(matchCondition.parseString("finalParams"))
        // 搜索条件
        val searchConditions = ParametersHelper.parseSearchConditions(matchCondition.parseString("extraCondition"))

        val intent = Intent(this@FormActivity, ListActivity2::class.java)
        intent.putExtra("MODULE_ID", moduleId)
        intent.putExtra("VIEW_ID", viewId)
        intent.putExtra("SELECT_TYPE", 1)
        // 查询参数
        if (fixedParams != null && fixedParams.isNotEmpty()) {
            intent.putExtra("ENTER_SEARCH_PARAMETERS", fixedParams.toJSONObject().toString())
        }
        // 查询条件
        if (searchConditions != null) {
            intent.putExtra("ENTER_SEARCH_CONDITIONS", searchConditions.toJSONArray().toString())
        }
        startActivityForResult(intent, REQUEST_CODE_FIELD_EDIT_SELECT_LIST_TEXT)
    }

    /**
     * 字段类型: 多选联动列表
     */
    private fun fieldEditOfSelectListMultiTextField() {
        if (currentEditField == null || currentEditField!!.readOnly) {
            return
        }
        // popupCfg
        if (currentEditField!!.fieldModel.popupCfg.isEmpty()) {
            return
        }
        // Module and view come straight from popupCfg here, with no relation field or condition
        // lookup.
        val popupCfg = currentEditField!!.fieldModel.popupCfg.toJSONObject()
        // 模块id
        val moduleId = popupCfg.parseString("moduleId")
        // 视图id
        val viewId = popupCfg.parseString("paramViewId")
        // 模块和视图不能为空
        if (moduleId.isEmpty() || viewId.isEmpty()) {
            return
        }
        // 参数
        val parameters = mutableMapOf<String, Any?>()
        // 表单实时值
        val formValues = getRealTimeFormValues()
        // 上级表单参数
        val searchConditionsByForm = popupCfg.parseString("formSearchConditions")
        val superFormValues = enterSuperFormValues
        // Parent form values exist only when this form was entered from another form. Without
        // them, formSearchConditions is skipped.
        if (searchConditionsByForm.isNotEmpty() && superFormValues != null) {
            val tempParams = ParametersHelper.parseDynamicParameters(searchConditionsByForm, superFormValues)
            if (tempParams != null) {
                for (entry in tempParams) {
                    parameters[entry.key] = entry.value
                }
            }
        }
        // searchConditions
        val searchConditions = popupCfg.parseString("searchConditions")
        // These are written after the parent-form parameters, so current form values replace
        // parent values on the same key.
        val tempParams = ParametersHelper.parseDynamicParameters(searchConditions, formValues)
        if (tempParams != null) {
            for (entry in tempParams) {
                parameters[entry.key] = entry.value
            }
        }
        // finalParams
        val finalSearchConditions = popupCfg.parseString("finalParams")
        val finalParams = ParametersHelper.parseFixedParameters(finalSearchConditions)
        // finalParams are written last and replace any dynamic parameter with the same key.
        if (finalParams != null) {
            for (entry in finalParams) {
                parameters[entry.key] = entry.value
            }
        }
        // 搜索条件
        val rule = popupCfg.parseString("rule")
        // The rule string becomes the search conditions, resolved against the current form values.
        val ruleSearchConditions = ParametersHelper.parseSearchConditions(rule, formValues)

        val intent = Intent(this@FormActivity, ListActivity2::class.java)
        intent.putExtra("MODULE_ID", moduleId)
        intent.putExtra("VIEW_ID", viewId)
        //多选
        intent.putExtra("SELECT_TYPE", 2)
        intent.putExtra("ENTER_FIELD_LABEL", currentEditField!!.fieldModel.label)
        // 查询参数
        if (parameters.isNotEmpty()) {
            intent.putExtra("ENTER_SEARCH_PARAMETERS", parameters.toJSONObject().toString())
        }
        // 查询条件
        if (ruleSearchConditions != null) {
            intent.putExtra("ENTER_SEARCH_CONDITIONS", ruleSearchConditions.toJSONArray().toString())
        }
        startActivityForResult(intent, REQUEST_CODE_FIELD_EDIT_SELECT_LIST_MULTI_TEXT)
    }

    /**
     * 字段类型: 树选择
     */
    private fun fieldEditOfSelectListTreeField() {
        if (currentEditField == null || currentEditField!!.readOnly) {
            return
        }
        val intent = Intent(this@FormActivity, FieldEditActivity::class.java)
        intent.putExtra("FIELD_MODEL", currentEditField!!.fieldModel.fieldJson.toString())
        startActivityForResult(intent, REQUEST_CODE_FIELD_EDIT_JSON)
    }

    /**
     * 字段类型: 编辑器
     */
    private fun fieldEditOfHtmlEditorField() {
        // Read-only fields still open the editor, with READONLY passed along. startActivity
        // expects no result, so nothing returns to this form.
        if (currentEditField == null) {
            return
        }
        val intent = Intent(this@FormActivity, FieldEditActivity::class.java)
        intent.putExtra("FIELD_MODEL", currentEditField!!.fieldModel.fieldJson.toString())
        intent.putExtra("FIELD_VALUE", currentEditField!!.value?.toString())
        intent.putExtra("READONLY", currentEditField!!.readOnly)
        startActivity(intent)
    }

    /**
     * 字段类型: OCRImage
     */
    private fun fieldEditOfOCRField() {
        if (currentEditField == null) {
            return
        }
        // The title is JSON-quoted, but ocrType is appended unquoted and must already be a valid
        // JSON value. For example, title Invoice with ocrType 1 gives
        // {"id":"ocrFieldEdit","text":"Invoice","ocrType":1}.
        val jsonStr = "{\"id\":\"ocrFieldEdit\",\"text\":" + JSONObject.quote(currentEditField!!.title) + ",\"ocrType\":" + currentEditField!!.fieldModel.ocrType + "}"
        val operationModel = OperationModel(moduleId, jsonStr.toJSONObject())
        val sheetDialog = ActionSheetDialog2(this@FormActivity)
        sheetDialog.addAction(LanguagesHelper.sheetCamera) {
            //照相机拍摄的照片存储位置
            val photoFile = ExternalStorageHelper.createPhotoPath(this@FormActivity)
            // The photo path is stored before the camera intent is checked. currentOperation
            // changes only when a camera or gallery intent is actually started.
            ocrFilePath = photoFile
            val intentFromCapture = PhotoHelper.goCamera(this@FormActivity, photoFile)
            if (intentFromCapture != null) {
                currentOperation = operationModel
                startActivityForResult(intentFromCapture, REQUEST_CODE_OCR_ACTION_IMAGE_CAPTURE)
            }
        }
        sheetDialog.addAction(LanguagesHelper.sheetPhotoLibrary) {
            val intentFromGallery = PhotoHelper.goAlbum(this@FormActivity)
            if (intentFromGallery != null) {
                currentOperation = operationModel
                startActivityForResult(intentFromGallery, REQUEST_CODE_OCR_ACTION_GET_CONTENT)
            }
        }
        sheetDialog.show()
    }

    // field is formula filed
    private fun fieldOfCalculateFormulaValue(fieldModel: FormFieldViewModel) {
        moduleModel?.let { moduleModel ->
            var realTimeFormValues = getRealTimeFormValues()
            val inDetailList = enterDetailList
            var inDetailMutableList: MutableList<JSONObject>? = inDetailList?.toMutableList()

            // In SAVE_FORM the row being edited is put into the list before calculating, so
            // formulas over the detail list see the current values. A non-null edit row must be a
            // valid index or the assignment throws.
            if (formOperationType == FormOperationType.SAVE_FORM) {
                var curModifyDetailList = inDetailMutableList ?: mutableListOf()
                if (enterDetailEditRow != null) {
                    curModifyDetailList[enterDetailEditRow!!] = realTimeFormValues
                } else {
                    curModifyDetailList.add(realTimeFormValues)
                }
                inDetailMutableList = curModifyDetailList
            }

            // number of formulas still waiting for their result
            var calculateFormulaCount = fieldModel.fieldModel.formula.size
            fieldModel.fieldModel.formula.forEach {
                FormulaHelper.formulaOfCalculateValue(
                    it,
                    formValues = realTimeFormValues,
                    moduleModel = moduleModel,
                    superFormValue = enterSuperFormValues,
                    detailList = inDetailMutableList,
                    detailName = this.detailFieldModel?.name,
                    setFormulaFieldValue = { formualFieldName, formualValue ->
                        if (formualFieldName == "extend31" || formualFieldName == "extend32") {
                            print(formualFieldName)
                            print(formualValue)
                        }
                        if (formualValue != "" && formualValue != "undefined" && fieldModel.previousFieldOfFormula != formualFieldName) {
                            // The target is told which formula field produced the result before
                            // its value is set.
                            getFieldViewModel(formualFieldName)?.shouldSetCalculateResult(fieldModel.fieldModel.name)
                            realTimeFormValues.putAny(formualFieldName, formualValue)

                            val fieldModel = getFieldViewModel(formualFieldName)

                            if (fieldModel != null) {
                                var formulaValue = ""
                                if (fieldModel.fieldModel.xtype == FieldModel.FieldType.DATE_FIELD) {

                                    // A numeric result for a date field is taken as epoch
                                    // milliseconds, since SimpleDateFormat.format accepts a
                                    // Number. For example, 0 formats in the device time zone, is
                                    // parsed back and then rewritten in the service pattern. If
                                    // that conversion fails, an empty value is set. Non-numeric
                                    // results pass through unchanged.
                                    val doubleValue = formualValue.toDoubleOrNull()
                                    if (doubleValue != null) {
                                        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                                        val formDate = sdf.format(doubleValue)
                                        val parsedDate = formDate.toDateOfYmdHmsFormat()
                                        parsedDate?.let {
                                            formulaValue = parsedDate.toStringOfServicePattern() ?: ""
                                        }
                                        setFieldValue(formualFieldName, formulaValue)
                                    } else {
                                        setFieldValue(formualFieldName, formualValue)
                                    }
                                } else {
                                    setFieldValue(formualFieldName, formualValue)
                                }
                            }
                            // In SAVE_FORM every accepted result pushes the whole edited row to
                            // the parent form at once.
                            if (formOperationType == FormOperationType.SAVE_FORM) {
                                realTimeFormValues.putAny(formualFieldName, formualValue)
                                fieldOfCalculateDetailUpdateFieldValue(realTimeFormValues)
                            }
                        }
                    },
                    callback = {
                        calculateFormulaCount--
                        if (calculateFormulaCount <= 0) {
                            fieldModel.formulaLock = false
                        }
                    }
                )
            }
            fieldModel.formulaLock = false
        }
    }

    // sends the edited detail row back to the detail field of the parent form
    private fun fieldOfCalculateDetailUpdateFieldValue(curFormValues: JSONObject) {
        // A copy is edited so enterDetailList itself is left unchanged. A null edit row appends
        // the values as a new row.
        val curModifyDetailList = enterDetailList?.toMutableList() ?: mutableListOf()
        val editRow = enterDetailEditRow
        if (editRow != null) {
            curModifyDetailList[editRow] = curFormValues
        } else {
            curModifyDetailList.add(curFormValues)
        }
        val detailName = detailFieldModel?.name
        if (detailName != null) {
            val detailArray = curModifyDetailList.toJSONArray()
            val message = EventBusMessage(
                EventBusMessageType.UPDATE_FIELD_VALUE,
                "{\"fieldName\":\"$detailName\",\"fieldValue\":$detailArray}".toJSONObject()
            )
            EventBusService.post(message)
        }
    }

    // field is formulaListField filed, 计算子表某字段，该字段含合计公式，或者子表的统计
    private fun fieldOfCalculateDetailFormulaValue(detailfieldModel: FormFieldViewModel) {
        moduleModel?.let { moduleModel ->
            val detailOldValue = detailfieldModel.value

            val detailListOld =
                (detailOldValue as? JSONArray)?.toJSONList() ?: listOf<JSONObject>()


            // With no rows no callbacks would ever arrive, so summary formulas run once over the
            // empty list, the lock is released here and the method returns.
            if (detailListOld.isEmpty()) {
                detailfieldModel.fieldModel.formulaList.forEach {
                    FormulaHelper.formulaOfSummaryValue(
                        it,
                        detailList = detailListOld,
                        setFormulaFieldValue = { fieldName, formualValue ->
                            if (formualValue != "undefined") {
                                setFieldValue(fieldName, formualValue)
                            }
                        })
                }
                detailfieldModel.formulaLock = false
                return
            }
            // number of formula results still pending for all detail rows
            var calculateFormulaCount = detailfieldModel.fieldModel.formulaList.size * detailListOld.size
            detailfieldModel.formulaLock = true // writing the rows back must not start the formulas again

            detailfieldModel.fieldModel.formulaList.forEach { formulaField ->
                detailListOld.forEach { detail ->
                    FormulaHelper.formulaOfCalculateValue(
                        formulaField,
                        detail,
                        moduleModel = moduleModel,
                        superFormValue = getRealTimeFormValues(),
                        detailList = detailListOld,
                        detailName = detailfieldModel.fieldModel.name,
                        setFormulaFieldValue = { fieldName, formualValue ->
                            if (formualValue != "undefined") {
                                // Results are written into the row objects in place. The same list
                                // is written back to the field after the last callback.
                                detail.putAny(fieldName, formualValue)
                            }
                        },
                        callback = {
                            calculateFormulaCount--
                            if (calculateFormulaCount <= 0) {
                                setFieldValue(detailfieldModel, detailListOld.toJSONArray())
                                detailfieldModel.formulaLock = false
                            }
                        }
                    )
                }
            }
        }
    }

    /**
     * For each detail field listed in partakeDetailFormulaSet, recalculates its rows from the
     * current form values. A detail field that is missing, not a JSON array, or empty is skipped.
     */
    private fun fieldOfCalculateFormulaUpdateDetailValue(fieldModel: FormFieldViewModel) {
        fieldModel.partakeDetailFormulaSet.forEach { childFieldName ->
            val childFieldModel = getFieldViewModel(childFieldName) ?: return@forEach
            val detailOldValue = childFieldModel.value as? JSONArray ?: return@forEach
            val detailListOld = detailOldValue.toJSONList()
            if (detailListOld == null || detailListOld.isEmpty()) {
                return@forEach
            }
            val realTimeFormValues = getRealTimeFormValues()
            FieldHelper.pullDetailOfFormuleCalculate(
                this,
                detailListOld,
                realTimeFormValues,
                childFieldModel.fieldModel
            ) { updatedDetailList ->
                setFieldValue(childFieldModel, updatedDetailList.toJSONArray())
            }
        }
    }

    /**
     * docBelong names the region fields and the owner and assist fields. A missing region field
     * sends an empty string.
     */
    private fun fieldFindOwner(model: FormFieldViewModel) {
        val docBelong = model.fieldModel.docBelong.toJSONObject()
        val provinceFieldModel = getFieldViewModel(docBelong.parseString("provinceField"))
        val province = provinceFieldModel?.value ?: ""
        val cityFieldModel = getFieldViewModel(docBelong.parseString("cityField"))
        val city = cityFieldModel?.value ?: ""
        val countyFieldModel = getFieldViewModel(docBelong.parseString("countyField"))
        val county = countyFieldModel?.value ?: ""
        val streetFieldModel = getFieldViewModel(docBelong.parseString("streetField"))
        val street = streetFieldModel?.value ?: ""

        val ownerFieldName = docBelong.parseString("ownerField")
        val assistFieldName = docBelong.parseString("assistField")

        val url = UrlHelper.findOwner
        val params = mutableMapOf<String, Any>()
        params["moduleId"] = this.moduleModel?.moduleId ?: ""
        params["province"] = province
        params["city"] = city
        params["county"] = county
        params["street"] = street
        // Owner and assist are filled only on a successful response, each by its own employee
        // request, and only if their field exists.
        HttpRequestHelper.requestOfBgThreadPost(url, params) { requestSuccess, responseData ->
            if (requestSuccess) {
                if (responseData.parseBoolean("success")) {
                    val owner = responseData.parseJSONObject("data").parseString("owner")
                    val ownerModel = getFieldViewModel(ownerFieldName)
                    if (ownerModel != null) {
                        loadEmployee(owner, ownerModel)
                    }
                    val assist = responseData.parseJSONObject("data").parseString("assist")
                    val assistModel = getFieldViewModel(assistFieldName)
                    if (assistModel != null) {
                        loadEmployee(assist, assistModel)
                    }
                }
            }
        }
    }

    private fun loadEmployee(id: String, fieldModel: FormFieldViewModel) {
        val url = "${UrlHelper.serviceAddress}employee/list"
        val param = mutableMapOf<String, Any>()
        param["id"] = id
        HttpRequestHelper.requestOfBgThreadPost(url, param) { requestSuccess, responseData ->
            if (requestSuccess && responseData.parseBoolean("success")) {
                // On failure the field keeps its previous value.
                setFieldValue(fieldModel, responseData.parseJSONArray("data").optJSONObject(0)) // employee/list answers a list
            }
        }
    }

    // 字段联动，动态还原之前操作过的字段
    private fun fieldSelectLinkage1(fieldModel: FormFieldViewModel) {
        // Each filter of a linkage field matches when the field's value text equals the filter
        // value. Matching filters apply their mode: 1 hides, 2 makes read-only, 3 marks unique.
        // Non-matching filters collect distinct field and mode pairs to undo afterwards.
        val fieldListTemp = fieldList
        val linkageFieldList = mutableListOf<List<Any>>()
        val unLinkageFieldList = mutableListOf<List<Any>>()
        fieldListTemp.filter { it.fieldModel.linkage }.forEach { fieldViewModel ->
            fieldViewModel.fieldModel.fieldFilters.forEach { formFilter ->
                val linkageFieldModel = getFieldViewModel(formFilter.parseString("linkageField"))
                if (linkageFieldModel != null) {
                    if(linkageFieldModel.fieldModel.label=="下次跟进时间"){
                        print("gg")
                    }
                    var fiedValue = "${fieldViewModel.value}"
                    // A null value renders as "null", so it is treated as empty.
                    if (fiedValue == "null") {
                        fiedValue = ""
                    }

                    if (fiedValue != formFilter.parseString("value")) {
                        // A filter value of -1 also matches an empty field.
                        if (formFilter.parseInt("value") == -1 && fiedValue == "") {

                        } else {
                            // 不符合条件
                            if (unLinkageFieldList.none { uf ->
                                    (uf[0] as FormFieldViewModel).fieldModel.name == linkageFieldModel.fieldModel.name && uf[1] as Int == formFilter.parseInt("mode")
                                }) {
                                unLinkageFieldList.add(listOf(linkageFieldModel, formFilter.parseInt("mode")))
                            }

                            return@forEach
                        }
                    }
                    val mode = formFilter.parseInt("mode")

                    when(mode) {
                        1 -> {
                            // Fields of the hidden type are never flagged, so the undo never
                            // touches them.
                            if (linkageFieldModel.fieldModel.xtype != FieldModel.FieldType.HIDDEN_FIELD) {
                                    linkageFieldModel.isHiddenOfLinkage = true
                            }
                        }
                        2 -> {
                            // Only fields not already read-only are flagged, so the undo lifts
                            // only read-only state that linkage set.
                            if (!linkageFieldModel.readOnly) {
                                linkageFieldModel.isReadOnlyOfLinkage = true
                                linkageFieldModel.readOnly = true
                            }
                        }
                        3 -> {
                            linkageFieldModel.isUniqueOfLinkage = true
                        }
                    }

                    // The pair is recorded by field name and mode for the undo check below.
                    linkageFieldList.add(listOf(formFilter.parseString("linkageField"), mode))
                }
            }
        }

        unLinkageFieldList.forEach { unLinkFieldModel->
            val fieldModel = unLinkFieldModel[0] as FormFieldViewModel
            if(fieldModel.fieldModel.label=="商机明细"){
                print("4545")
            }
            val mode = unLinkFieldModel[1] as Int
            // A pair is restored only if no matching filter applied the same mode to the same
            // field in this pass, so a match always wins over a non-match.
            if (linkageFieldList.none { it[0] == fieldModel.fieldModel.name && it[1] == mode }) {

                when (mode) {
                    1 -> {
                        if (fieldModel.isHiddenOfLinkage && fieldModel.fieldModel.xtype != FieldModel.FieldType.HIDDEN_FIELD) {
                            fieldModel.isHiddenOfLinkage = false
                        }
                    }
                    2 -> {
                        // In LOOK_FORM read-only is never lifted.
                        if (fieldModel.isReadOnlyOfLinkage && formOperationType != FormOperationType.LOOK_FORM) {
                            fieldModel.readOnly = false
                            fieldModel.isReadOnlyOfLinkage = false
                        }
                    }
                    3 -> {
                        fieldModel.isUniqueOfLinkage = false
                    }
                }
            }
        }
    }

    //字段选择联动
    private fun fieldSelectLinkage(vm: FormFieldViewModel) {

        //有关联字段过滤的，需要优先开放唯一约束、字段隐藏等
        for (model in vm.fieldModel.fieldFilters) {
            // This first pass undoes every filter's effect whatever the current value is, so only
            // filters that match the new value take effect in the second pass; without it a field
            // hidden by an earlier value would stay hidden.
            val linkageField = model.parseString("linkageField")
            val mode = model.parseInt("mode")
            val linkageVm =getFieldViewModel(linkageField)
            linkageVm?.let {
                when (mode) {
                    1 -> linkageVm.isHiddenOfLinkage = false
                    // Mode 2 restores read-only from the form type and the field definition rather
                    // than setting false, so a view form stays read-only.
                    2 -> linkageVm.readOnly = formOperationType == FormOperationType.LOOK_FORM || linkageVm.fieldModel.readOnly
                    3 -> linkageVm.isUniqueOfLinkage = false
                }
            }
        }
        //找到字段关联过滤部分
        for (model in vm.fieldModel.fieldFilters) {
            val linkageField = model.parseString("linkageField")
            val mode = model.parseInt("mode")
            val value = vm.value?.toString() ?: ""
            val valueField = model.parseString("value")
            // A filter value of "-1" matches any non-empty value; a null value counts as "", so it
            // never matches "-1".
            if (value == valueField || (valueField == "-1" && value.isNotEmpty())) {
                //如果是空，那么需要清空关联字段的值
                val linkageVm = getFieldViewModel(linkageField)
                linkageVm?.let {
                    // The target is cleared before the mode is applied, in the same matching pass.
                    if (model.parseBoolean("isEmpty")) {
                        setFieldValue(linkageVm, null)
                    }
                    when (mode) {
                        1 -> linkageVm.isHiddenOfLinkage = true
                        2 -> linkageVm.readOnly = true
                        3 -> linkageVm.isUniqueOfLinkage = true
                    }
                }
            }
        }
        this.refreshListView()
    }


    //字段选择条件联动
    private fun fieldSelectRangeLinkage(vm: FormFieldViewModel) {
        if (vm.fieldModel.label=="分公司类型"){
            System.out.print("ggg")
        }
        //先把原来的清空掉
        for (model in vm.selectRangeLinkageList) {
            // Every target's options are reset first, so targets whose rule no longer matches end
            // up with null options.
            val vmId = model.parseString("targetFieldName")
            if (vmId.isEmpty()) continue
            getFieldViewModel(vmId)?.selectLinkageOptions = null
        }
        //条件联动
        for (model in vm.selectRangeLinkageList) {
            //1 根据值找到对应的参数
            val value = vm.value ?: break

            // With a null or empty value no rule can match, so the loop stops and the targets stay
            // reset.
            val vId = value.toString()
            if (vId.isEmpty()) break
            val linkageValueId = model.parseString("linkageValueId")
            if (vId.isNotEmpty() && vId == linkageValueId) {
                //2 确定需要联动的字段及取值范围
                val vmId = model.parseString("targetFieldName")
                if (vmId.isEmpty()) continue
                getFieldViewModel(vmId)?.let { _vm ->
                    //范围
                    val valueRange = ArrayList<JSONObject>()
                    for (range in model.parseJSONArray("valueRange").toJSONArrayList()) {
                        val rangeItem = range.toStringList()
                        // Each range item must be a [value, text] pair; anything else is skipped.
                        // The value goes in unquoted, so ["1","A"] becomes {"value":1,"text":"A"}.
                        if (rangeItem.size != 2) continue
                        valueRange.add(
                                "{\"value\":${rangeItem[0]},\"text\":\"${rangeItem[1]}\"}".toJSONObject()
                        )
                    }

                    _vm.selectLinkageOptions = valueRange
                    //3 确定默认值
                    val def = model.parseString("defValue")
                    // The default is set after the options, so it is taken against the new range.
                    _vm.setFieldValue(def)
                }

            }
        }
        //这边需要自动设置值，必须全部刷新才行
        listAdapter?.notifyDataSetChanged()
    }

    //本地联动
    private fun fieldSelectCacheRangeLinkage(vm: FormFieldViewModel) {
        // A null value counts as empty, which shows the whole cached list.
        val vId = vm.value?.toString() ?: ""
        //确定需要联动的字段
        for (vmId in vm.fieldModel.childFieldNames) {
            this.getFieldViewModel(vmId)?.let {
                val cacheList = CacheDataDictHelper.getCacheDataDict(it.fieldModel.dataDictId)
                // If the dictionary is not cached, the child's options are left as they were.
                if (cacheList != null) {
                    if (vId.isEmpty()) {
                        //直接显示全部
                        it.selectCacheLinkageOptions = cacheList.optionList
                    } else {
                        //从缓存结果中筛选值
                        it.selectCacheLinkageOptions = cacheList.optionList.filter { option ->
                            vId == option.parseString("pid")
                        }
                    }
                }
            }
        }
    }

    //下推字段
    private fun fieldCopyTo(vm: FormFieldViewModel) {
        vm.fieldModel.copyTo?.let {
            val pushTo = it
            if (pushTo.isNullOrEmpty()) return
            this.getFieldViewModel(pushTo)?.let {
                // Values are pushed only to select-list targets; other field types are ignored.
                if (it.fieldModel.xtype == FieldModel.FieldType.SELECT_LIST_FIELD ||
                        it.fieldModel.xtype == FieldModel.FieldType.SELECT_LIST_TREE_FIELD) {
                    this.setFieldValue(it, vm.value)
                }
            }
        }
    }

    //查找字段选择数据包的关联字段
    private fun fieldSelectListSetValueToRelevance(vm: FormFieldViewModel) {
        val selectedRecord = vm.value as? JSONObject ?: return
        // The prefix is the first name segment plus a dot; for "customer.name", a field
        // "customer.phone" gets the record's "phone".
        val preName = "${vm.fieldModel.name.split(".").first()}."
        for (v in this.fieldList) {
            val vmName = v.fieldModel.name
            if (vmName == vm.fieldModel.name) continue
            // On a view form, a field that already has a saved value is not overwritten.
            if (this.formOperationType == FormOperationType.LOOK_FORM && this.formValues.parseString(vmName).isNotEmpty()) continue
            if (vmName.startsWith(preName)) {
                var fieldName = vmName.replace(preName, "")
                if (v.fieldModel.xtype == FieldModel.FieldType.SELECT_LIST_FIELD ||
                        v.fieldModel.xtype == FieldModel.FieldType.SELECT_LIST_TREE_FIELD) {
                    fieldName = vmName.split(".").first()
                }
                this.setFieldValue(v, selectedRecord.parseOptAny(fieldName))
            }

            // This runs after the name match, so when both match, the initName value is the one
            // kept.
            if (v.fieldModel.initName.startsWith(preName)) {
                var initName = v.fieldModel.initName.replace(preName, "")
                if (v.fieldModel.xtype == FieldModel.FieldType.SELECT_LIST_FIELD ||
                        v.fieldModel.xtype == FieldModel.FieldType.SELECT_LIST_TREE_FIELD) {
                    initName = initName.split(".").first()
                }
                this.setFieldValue(v, selectedRecord.parseOptAny(initName))
            }
        }
    }

    //根据联动条件给关联字段赋值
    private fun fieldSelectListSetValueToLinkageCondition(vm: FormFieldViewModel) {
        val selectedRecord = vm.value as? JSONObject ?: return
        // "linkageCondition":[{"fieldName":"name","linkageFieldName":"aaa.name"}
        for (model in vm.fieldModel.linkageCondition) {
            var fieldName = model.parseString("fieldName")
            val linkageName = model.parseString("linkageFieldName")
            // An entry that points back at the source field is skipped, so the source never
            // overwrites itself.
            if (linkageName == vm.fieldModel.name) continue
            if (this.formOperationType == FormOperationType.LOOK_FORM && this.formValues.parseString(linkageName).isNotEmpty()) continue
            this.getFieldViewModel(linkageName)?.let { vmLinkage ->
                if (vmLinkage.fieldModel.xtype == FieldModel.FieldType.SELECT_LIST_FIELD ||
                        vmLinkage.fieldModel.xtype == FieldModel.FieldType.SELECT_LIST_TREE_FIELD) {
                    // Select-list targets read only the first segment, e.g. "owner.name" reads
                    // "owner".
                    fieldName = fieldName.split(".").first()
                }

                val linkageValue = selectedRecord.parseOptAny(fieldName)
                // A key missing from the record clears the target instead of keeping its old
                // value.
                if (linkageValue != null) {
                    if (vmLinkage.fieldModel.xtype == FieldModel.FieldType.SELECT_LIST_FIELD ||
                            vmLinkage.fieldModel.xtype == FieldModel.FieldType.SELECT_LIST_TREE_FIELD) {
                        vmLinkage.loadRecordValue(linkageValue)
                    }
                    this.setFieldValue(vmLinkage, selectedRecord.parseOptAny(fieldName))
                } else {
                    this.setFieldValue(vmLinkage, null)
                }
            }
        }

    }

    //处理拉取明细
    private fun fieldSelectListPullDetail(vm: FormFieldViewModel) {
        //查看表单的时候不需要
        if (this.formOperationType == FormOperationType.LOOK_FORM) return
        //通过主数据包，拉取明细
        val pullDetail = vm.fieldModel.pullDetail.toJSONArray().toJSONList()

        if (pullDetail.isEmpty()) return
        //获取模块名
        val moduleName = vm.fieldModel.fieldJson.parseString("moduleId")
        val multi = vm.fieldModel.xtype == FieldModel.FieldType.SELECT_LIST_MULTI_FIELD

        // Only one of these is filled, depending on multi; the other keeps its default.
        var masterId :String =""
        var masterIds :List<String>? =null

        if(multi){
            masterIds = (vm.value as? JSONArray)?.toJSONList()?.map {
                it.parseString("id")
            }
        }else{
            masterId = (vm.value as? JSONObject)?.parseString("id") ?: ""
        }

        for (detail in pullDetail) {
            val targetDetail = detail.parseString("targetDetail")
            val targetVm = getFieldViewModel(targetDetail) ?: continue
            //如果是多选类型
            this.setFieldValue(targetVm, null)
            if (vm.fieldModel.xtype == FieldModel.FieldType.SELECT_LIST_MULTI_FIELD) {
                if (masterIds.isNullOrEmpty()) continue
            }else{
                if (masterId.isEmpty()) continue
            }
            val sourceModule = detail.parseString("sourceModule")

            var url = detail.parseString("url")
            // An empty url falls back to the record url of the source module.
            url = if (url.isEmpty()) UrlHelper.getRecordUrl(sourceModule) else UrlHelper.getNormalUrl(url)


            // Values are read per detail, after this target was cleared, so they reflect that
            // clear.
            val values = getRealTimeFormValues()
            //固定参数
            val fixedParams = ParametersHelper.parseFixedParameters(detail.parseString("fixedParams"), values)
            //拉取条件
            val searchConditions = ParametersHelper.parseSearchConditions(detail.parseString("searchCondition"))

            val nParams = fixedParams?.toMutableMap() ?: mutableMapOf()
            searchConditions?.let {
                // A searchCondition, sort or dir entry replaces a fixed parameter with the same
                // key.
                nParams["searchCondition"] = it.toString()
            }

            val sortStr = detail.parseString("sort")
            val dirStr = detail.parseString("dir")
            if (sortStr.isNotEmpty()) {
                nParams["sort"] = sortStr
            }
            if (dirStr.isNotEmpty()) {
                nParams["dir"] = dirStr
            }

            //去根据情况选择动作
            StoreHelper.loadDetailRecords(
                    masterId,multi,masterIds,moduleName,sourceModule, vm.fieldModel.moduleId,url,nParams as Map<String, Any>, PullDetailCallback(this,detail,targetVm,values)
            )
        }
    }


    /**
     * Reprices the detail rows when the customer address changes. It stops without touching the
     * rows when there is no address id, no customer id or no product ids.
     */
    private fun customPriceOfCustomerAddressChange(model: FormFieldViewModel) {
        model.customPriceData?.also { customPriceData ->
            val value = model.value as? JSONObject
            val address = value?.parseOptString("id")

            if (address.isNullOrEmpty()) {
                return
            }

            val fromValues = getRealTimeFormValues()
            val customer = fromValues.parseJSONObject("customer")
            val customId = customer.parseString("id")

            if (customId.isEmpty()) {
                return
            }

            val extendField = customPriceData.parseString("extendField")
            // Only the first path segment is kept, so "product.name" becomes "product" and ids are
            // read from "product.id".
            val productField = customPriceData.parseString("productField").split(".").first()
            val detailField = customPriceData.parseString("detailField")
            val detailFieldModel = getFieldViewModel(detailField)
            val productsJSONArray = detailFieldModel?.value as? JSONArray

            productsJSONArray?.also { jArray ->
                val isCustomerAddress = getFieldViewModel(detailField)?.fieldModel?.isCustomerAddress ?: false
                val products = jArray.toJSONList()

                val productIds = mutableListOf<String>()
                for(product in products) {
                    // For this account the product id is suffixed with the delivery date
                    val id = if(LoginHelper.getAccountModel().userId == "ZJKN") {
                        var innerId = product.parseString("${productField}.id")
                        product.parseString("deliveryTime").toDateOfServiceFormat()?.toStringOfDefaultPattern()
                            ?.also { date ->
                                if (date.isNotEmpty()) {
                                    innerId += "_$date"
                                }
                            }
                        innerId
                    } else {
                        product.parseString("${productField}.id")
                    }
                    productIds.add(id)
                }

                if (productIds.isEmpty()) {
                    return
                }

                // Every requested id is seeded with an empty list. Response rows whose first
                // column is not one of these ids are then dropped by the null-safe add below.
                val priceMap = mutableMapOf<String, MutableList<List<String>>>()
                for (key in productIds) {
                    priceMap[key] = mutableListOf()
                }

                // The rows are written back only inside this callback, after the price rows have
                // loaded.
                loadCustomPriceWithExtendField(extendField, address, isCustomerAddress, customId, productIds) {
                    val priceFieldName = customPriceData.parseString("priceField")

                    if (LoginHelper.getAccountModel().isCustomerPriceAdvance) {
                        for (detailData in it) {
                            val dStrings = detailData.toStringList()
                            if (dStrings.size < 4) continue
                            // Row layout: column 0 is the product id, 1 the price, and 2 and 3 the
                            // quantity range.
                            priceMap[dStrings[0]]?.add(dStrings)
                        }

                        for (product in products) {
                            val productId = product.parseJSONObject("productFieldFirst").parseString("id")
                            val quantity = product.parseDouble("num")

                            priceMap[productId]?.also {
                                // Every matching row is visited. When several rows fit, the last
                                // one wins, for both the price and the extend fields.
                                for (map in it) {
                                    // Extend fields are taken from the price row starting at column 6
                                    if (!extendField.isNullOrEmpty()) {
                                        // extendField has the form "a:x;b:y". Entry i is read from
                                        // column i+6, so "a" comes from column 6 and "b" from
                                        // column 7. An entry without exactly one colon is skipped
                                        // but still uses up its column.
                                        val fields = extendField.split(";")
                                        for (i in fields.indices) {
                                            val originField = fields[i].split(":")
                                            if (originField.size == 2) {
                                                val field = originField[0]
                                                val index = i+6
                                                if(map.size>index) {
                                                    product.putAny(field, map[index])
                                                }
                                            }
                                        }
                                    }

                                    if (map.size < 4) continue
                                    val priceValue = map[1]
                                    val upper = map[2].toDouble()
                                    val lower = map[3].toDouble()
                                    // The range includes map[2] and excludes map[3]. For the row
                                    // ["12","9.5","10","50"], a num of 20 sets the price "9.5",
                                    // and a num of 50 leaves the price unchanged.
                                    if (quantity >= upper && quantity < lower) {
                                        product.putAny(priceFieldName, priceValue)
                                    }
                                }
                            }
                        }

                    } else {
                        // Prices are applied by position. The i-th row with at least two values
                        // prices the i-th product, so the response order must follow productIds.
                        val productData = mutableListOf<Double>()
                        for (detailData in it) {
                            val dStrings = detailData.toDoubleList()
                            if (dStrings.size < 2) continue
                            productData.add(dStrings[1])
                        }

                        for (i in productData.indices) {
                            products[i].putAny(priceFieldName, productData[i])
                        }
                    }
                    // The whole list is written back so that the detail field picks up the changed
                    // rows.
                    setFieldValue(detailField, products.toJSONArray())
                }
            }
        }
    }

    /**
     * Reprices the detail rows when the customer, or the field "customerAddress.name", changes. A
     * missing address id is sent as an empty string.
     */
    private fun customPriceOfCustomerChange(model: FormFieldViewModel) {
        model.customPriceData?.also { customPriceData ->
            val realEstateAddress = getRealTimeFormValues().parseOptString("customerAddress.id")?:""
            val customer = model.value as? JSONObject
            customer?.also { c ->
                var customId = c.parseString("id")
                // For this field, model.value holds the address, so the customer id comes from the
                // current form values instead.
                if(model.fieldModel.name == "customerAddress.name") {
                    customId = getRealTimeFormValues().parseString("customer.id")
                }

                if (customId.isEmpty()) {
                    return
                }

                val extendField = customPriceData.parseString("extendField")
                val productField = customPriceData.parseString("productField").split(".").first()
                val detailField = customPriceData.parseString("detailField")
                val detailFieldModel = getFieldViewModel(detailField)

                val productsJSONArray = detailFieldModel?.value as? JSONArray
                productsJSONArray?.also { jArray ->
                    var isCustomerAddress = getFieldViewModel(detailField)?.fieldModel?.isCustomerAddress ?: false

                    var products = jArray.toJSONList()
                    var productIds = mutableListOf<String>()

                    for(product in products) {
                        // For this account the product id is suffixed with the delivery date
                        val id = if(LoginHelper.getAccountModel().userId == "ZJKN") {
                            var innerId = product.parseString("${productField}.id")
                            // For this account the lookup is always made per customer address,
                            // whatever the field model says.
                            isCustomerAddress = true
                            product.parseString("deliveryTime").toDateOfServiceFormat()?.toStringOfDefaultPattern()
                                ?.also { date ->
                                    if (date.isNotEmpty()) {
                                        innerId += "_$date"
                                    }
                                }
                            innerId
                        } else {
                            product.parseString("${productField}.id")
                        }
                        productIds.add(id)
                    }

                    if (productIds.isEmpty()) {
                        return
                    }

                    val priceMap = mutableMapOf<String, MutableList<List<String>>>()
                    for (key in productIds) {
                        priceMap[key] = mutableListOf()
                    }
                    loadCustomPriceWithExtendField(extendField, realEstateAddress, isCustomerAddress, customId, productIds) {
                        val priceFieldName = customPriceData.parseString("priceField")

                        if (LoginHelper.getAccountModel().isCustomerPriceAdvance) {
                            for (detailData in it) {
                                val dStrings = detailData.toStringList()
                                priceMap[dStrings[0]]?.add(dStrings)
                            }

                            for (product in products) {
                                var productId = product.parseJSONObject("productFieldFirst").parseString("id")
                                // Rows without productFieldFirst fall back to the id under
                                // "product".
                                if (productId.isNullOrEmpty()) {
                                    productId = product.parseJSONObject("product").parseString("id")
                                }

                                val quantity = product.parseDouble("num")
                                val priceData = priceMap[productId]
                                priceData?.also { maps ->
                                    for (map in maps) {
                                        // Extend fields are taken from the price row starting at column 6
                                        if (!extendField.isNullOrEmpty()) {
                                            val fields = extendField.split(";")
                                            for (i in fields.indices) {
                                                val originField = fields[i].split(":")
                                                if (originField.size == 2) {
                                                    val field = originField[0]
                                                    val index = i+6
                                                    if(map.size>index) {
                                                        product.putAny(field, map[index])
                                                    }
                                                }
                                            }
                                        }
                                        // Extend fields are copied before this length check, so a
                                        // short row can still set them.
                                        if (map.size < 4) continue
                                        val priceValue = map[1]
                                        val upper = map[2].toDouble()
                                        val lower = map[3].toDouble()
                                        if (quantity >= upper && quantity < lower) {
                                            product.putAny(priceFieldName, priceValue)
                                        }
                                    }
                                }
                            }

                        } else {
                            // Here rows are matched by id instead of by position. Only rows with
                            // exactly two values count, and the id is truncated to an integer
                            // string, so [1023.0, 8.5] prices product "1023".
                            val productFinal = mutableListOf<JSONObject>()
                            for (product in products) {
                                var productId = product.parseString("${productField}.id")

                                // The same date suffix as above is rebuilt here, because
                                // productIds is not reused in this mode.
                                if(LoginHelper.getAccountModel().userId == "ZJKN") {
                                    isCustomerAddress = true
                                    product.parseString("deliveryTime").toDateOfServiceFormat()?.toStringOfDefaultPattern()
                                        ?.also { date ->
                                            if (date.isNotEmpty()) {
                                                productId += "_$date"
                                            }
                                        }
                                }

                                for (detailData in it) {
                                    val dDoubles = detailData.toDoubleList()
                                    if (dDoubles.size != 2) continue
                                    var pidInner = dDoubles[0].toInt().toString()
                                    val priceFloat = dDoubles[1]
                                    if (pidInner == productId) {
                                        product.putAny(priceFieldName, priceFloat)
                                    }
                                }
                                // Every product is kept, whether or not a price row matched it, so
                                // the row count and order stay the same.
                                productFinal.add(product)
                            }
                            products = productFinal
                        }

                        setFieldValue(detailField, products.toJSONArray())
                    }

                }

            }
        }
    }

    // Price-update logic that runs when a product, a detail row or a sales org changes,
    // and the builders that collect the real-time and temporary-save form values.
    /**
     * 详细信息客户价格刷新
     */
    private fun customPriceOfProductChange(productFieldModel: FormFieldViewModel){

        // Without custom price settings on this field there is nothing to look up, so no price is
        // changed.
        var customPriceData = productFieldModel.customPriceData?:return

        val isCustomerAddress = detailFieldModel?.isCustomerAddress?:false

        val customerAddressId = enterSuperFormValues?.let {
            it.parseOptString("customerAddress.id")
        }?:""

        val extendField = customPriceData.parseString("extendField")

        // Only the first path segment names the customer, e.g. "customer.name" gives "customer",
        // so the id is read from "customer.id" in the parent form values.
        val customerField = customPriceData.parseString("customerField").split(".").first()
        val customer = enterSuperFormValues?.parseString("$customerField.id") ?: return

        if (customer.isEmpty())return

        val productField = customPriceData.parseString("productField").split(".").first()

        var product = getRealTimeFormValues().parseJSONObject(productField)
        product?: return

        var productNum = getRealTimeFormValues().parseDouble("num")

        var productId = product.parseString("id")
        if (productId.isEmpty())return

        var isCustomerAddressFinal = isCustomerAddress
        // For this account the product id sent for lookup becomes "<id>_<delivery date>" when a
        // delivery date is set, and address-based pricing is always on.
        if (LoginHelper.accountModel.userId=="ZJKN"){
            // For this account the delivery date is appended to the product id
            val deliveryDate = getRealTimeFormValues().parseString("deliveryTime").toDateOfServiceFormat()?.toStringOfDefaultPattern()
            if (!deliveryDate.isNullOrEmpty()){
                productId += "_"+deliveryDate
            }

            isCustomerAddressFinal = true
        }


        loadCustomPriceWithExtendField(extendField,customerAddressId, isCustomerAddressFinal,customer, listOf(productId)){

            val priceField = customPriceData!!.parseString("priceField")

            if (LoginHelper.accountModel.isCustomerPriceAdvance){

                it.forEach{

                    val customFieldValues = it.toStringList()
                    // A price row is [product id, price, min qty, max qty, ...]; columns from
                    // index 6 hold extend field values.
                    if (customFieldValues.size < 4)return@forEach

                    //设置自定义字段
                    if (!extendField.isNullOrEmpty()){
                        // extendField is "key:value" pairs joined by ";". The pair at position idx
                        // takes column idx + 6, so "a:x;b:y" sets a from column 6 and b from
                        // column 7. A pair without exactly one ":" is skipped but still uses up
                        // its column.
                        var fs = extendField.split(";")
                        for (idx in 0..fs.size - 1) {
                            var kv = fs[idx].split(":")
                            if (kv.size != 2)continue
                            var key = kv[0]
                            if (customFieldValues.size > idx + 6){
                                setFieldValue(key, customFieldValues[idx+6])
                            }
                        }
                    }

                    if (customFieldValues.size < 4)return@forEach

                    val price = customFieldValues[1]
                    if (customFieldValues[2]=="null"||customFieldValues[3]=="null")return@forEach

                    val minNum = customFieldValues[2].toDouble()
                    val maxNum = customFieldValues[3].toDouble()

                    // The range is half-open: with min 0 and max 10, a quantity of 10 does not
                    // match, but it does match min 10, max 20. When several rows match, the last
                    // one sets the price.
                    if (productNum >= minNum && productNum < maxNum){
                        setFieldValue(priceField,price)
                    }
                }

            }else{

                // Without advanced pricing a price is set only when exactly one row comes back.
                if(it.size != 1)return@loadCustomPriceWithExtendField

                val prices = mutableListOf<Any>()
                it.forEach {
                    val priceFieldValues = it.toDoubleList()
                    if (priceFieldValues.size < 1)return@forEach

                    prices.add(priceFieldValues[1])
                }

                //设置价格
                setFieldValue(priceField, prices[0])

            }
        }
    }


    private fun customPriceOfDetailChange(detailFieldModel: FormFieldViewModel) {


        if (detailFieldModel.fieldModel.customPrice == null)return
        val customPriceObj = detailFieldModel.fieldModel.customPrice?.toJSONObject()?:return

        val isCustomerAddress = detailFieldModel?.isCustomerAddress ?: false
        // This uses the address in this form's own values, while a product change reads it from
        // the parent form values.
        val customerAddressId = getRealTimeFormValues().parseOptString("customerAddress.id")?:""

        val extendField = customPriceObj.parseString("extendField")

        var customerObj = getFieldViewModel("${customPriceObj.parseString("customerField")}.name")?.value as? JSONObject

        customerObj?:return

        val customer = customerObj.parseString("id")

        if (customer.isEmpty())return

        val productField = customPriceObj.parseString("productField").split(".").first()

        var products = (detailFieldModel.value as? JSONArray)?.run { toJSONList() }
        var productIds = products?.map { it.parseString("$productField.id") } ?: return

        if (productIds.isEmpty())return

        // Price rows returned by the server, grouped by product id
        val dicId = mutableMapOf<String,MutableList<List<String>>>()
        for (productId in productIds){
            dicId[productId] = mutableListOf()
        }

        //根据客户与产品拿价格
        loadCustomPriceWithExtendField(extendField,customerAddressId, isCustomerAddress, customer, productIds){

            val priceField = customPriceObj.parseString("priceField")

            if (LoginHelper.accountModel.isCustomerPriceAdvance){

                it.forEach{

                    val customFieldValues = it.toStringList()
                    if (customFieldValues.size < 4)return@forEach

                    dicId[customFieldValues[0]]?.add(customFieldValues)
                }

                product@for (d in products!!){

                    var productId = d.parseJSONObject("productFieldFirst").parseString("id")
                    var productNum = d.parseDouble("num")

                    // Detail rows with no matching price rows keep their current values.
                    val classPrices = dicId[productId]?.takeIf { !it.isNullOrEmpty() }?:continue


                    classPrice@for (classPrice in classPrices!!){

                        //设置自定义字段
                        if (!extendField.isNullOrEmpty()){
                            var fs = extendField.split(";")
                            for (idx in 0..fs.size - 1) {
                                var kv = fs[idx].split(":")
                                if (kv.size != 2)continue
                                var key = kv[0]
                                if (classPrice.size > idx + 6){
                                    d.putAny(key, classPrice[idx+6])
                                }
                            }
                        }

                        if (classPrice.size < 4)continue@classPrice

                        val price = classPrice[1]
                        val minNum = classPrice[2].toDouble()
                        val maxNum = classPrice[3].toDouble()

                        // Same half-open range as above; a later matching row overwrites an
                        // earlier price.
                        if (productNum >= minNum && productNum < maxNum){
                            d.putAny(priceField,price)
                        }

                    }

                }

            }else{

                val prices = mutableListOf<Any>()
                it.forEach {
                    val priceFieldValues = it.toDoubleList()
                    if (priceFieldValues.size < 1)return@forEach

                    prices.add(priceFieldValues[1])
                }

                //设置价格
                prices.forEachIndexed { index, price ->
                    products!![index].putAny(priceField, price)
                }

            }

            // The whole detail array is written back, even when no row was changed.
            setFieldValue(detailFieldModel, products?.toJSONArray())

        }

    }


    /**
     * salesOrgPriceLock is cleared on each early return and in the callback, so every path that
     * ends here releases it.
     */
    private fun salesOrgPriceOfSalesOrgChange(detailFieldModel: FormFieldViewModel){

        val salesOrgPriceData = detailFieldModel.salesOrgPriceData
        if (salesOrgPriceData == null){

            detailFieldModel.salesOrgPriceLock = false
            return
        }

        val detailField = getFieldViewModel(salesOrgPriceData.parseString("detailField"))

        val details = detailField?.value?.let { (it as? JSONArray)?.run { it.toJSONList() } }
        if (details.isNullOrEmpty()){

            detailFieldModel.salesOrgPriceLock = false
            return
        }

        FieldHelper.getDetailSalesOrgPrice(salesOrgPriceData, details,getRealTimeFormValues()){

            setFieldValue(detailField, it.toJSONArray())

            detailFieldModel.salesOrgPriceLock = false
        }
    }

    private fun salesOrgPriceOfProductChange(detailFieldModel: FormFieldViewModel){

        val salesOrgPriceData = detailFieldModel.salesOrgPriceData
        val entrySuperFormValues = enterSuperFormValues

        if (salesOrgPriceData == null||entrySuperFormValues == null){

            detailFieldModel.salesOrgPriceLock = false
            return
        }

        val productField = salesOrgPriceData.parseString("productField")

        // The current form values go in as the single detail, with the parent form values as
        // context; the productField object of the first returned row becomes this field's value.
        FieldHelper.getDetailSalesOrgPrice(salesOrgPriceData, listOf(getRealTimeFormValues()),entrySuperFormValues){

            val product = it.first().parseJSONObject(productField)

            detailFieldModel.salesOrgPriceLock = true // setting the product must not ask again
            setFieldValue(detailFieldModel, product)

            detailFieldModel.salesOrgPriceLock = false
        }
    }

    /**
     * Form values merged with the current values of all fields.
     */
    private fun getRealTimeFormValues(): JSONObject {

        val values = formValues.clone()

        for (field in fieldList){

            if (field.fieldModel.label == "单价"){
                print(field.value)
            }

            if (field.fieldModel.xtype == FieldModel.FieldType.SPLITTER)continue

            if (field.fieldModel.xtype == FieldModel.FieldType.SELECT_LIST_FIELD
                    || field.fieldModel.xtype == FieldModel.FieldType.SELECT_LIST_TREE_FIELD){

                // A select field is stored under its first name segment as the whole selected
                // object, e.g. "customer.name" fills "customer"; no selection stores null.
                val name = field.fieldModel.name.split(".").first()
                val selected = field.value as? JSONObject
                values.putAnyOfCrude(name, selected?.clone())
                continue
            }

            if (field.fieldModel.xtype == FieldModel.FieldType.LOCATION_FIELD){

                (field.value as? JSONObject)?.let {
                    // A location value is flattened, so each of its keys becomes a top-level
                    // entry.
                    for ((key, value) in it.toMap()){
                        values.putAnyOfCrude(key, value)
                    }
                }
                continue
            }

            // A field with no value is stored as "". A later field with the same name overwrites
            // an earlier one.
            values.putAny(field.fieldModel.name, field.value ?: "")
        }

        return values
    }

    /**
     * Non-empty field values that differ from their defaults, or null when there are none.
     */
    private fun getTempSaveFormValues(): JSONObject? {

        val values = JSONObject()

        for (field in fieldList){

            if (field.fieldModel.xtype == FieldModel.FieldType.SPLITTER)continue

            if (field.fieldModel.xtype == FieldModel.FieldType.SELECT_LIST_FIELD
                    || field.fieldModel.xtype == FieldModel.FieldType.SELECT_LIST_TREE_FIELD){

                val name = field.fieldModel.name.split(".").first()
                val selected = field.value as? JSONObject
                // Empty selection objects are left out, so they do not count as entered data.
                if (selected != null && selected.keys().hasNext()){
                    values.putAnyOfCrude(name, selected.clone())
                }
                continue
            }

            if (field.fieldModel.xtype == FieldModel.FieldType.LOCATION_FIELD){

                (field.value as? JSONObject)?.let {
                    for ((key, value) in it.toMap()){
                        // Location parts whose text is empty are left out.
                        if (value.toString().isNotEmpty()){
                            values.putAnyOfCrude(key, value)
                        }
                    }
                }
                continue
            }

            val value = field.value ?: continue
            // The value and the default are compared as strings, so 0 and "0" count as equal and
            // the value is skipped.
            if (value.toString().isNotEmpty() && value.toString() != field.fieldModel.defValue.toString()){
                values.putAny(field.fieldModel.name, value)
            }
        }

        // This returns null rather than an empty object when nothing was entered.
        return if (!values.keys().hasNext()) null else values
    }

    /**
     * Runs the same base field validation as submit before looking up the repair task. Any failing
     * field stops the print flow.
     */
    private fun goDayin() {
        endFieldQuickEdit()
        for (field in fieldList) {
            val fieldModel = field.fieldModel
            if (field.index >= currentValidateIndex) {
                if (fieldModel.xtype == FieldType.SPLITTER) continue
                if (!fieldModel.submitValue) continue
                if (field.maskFieldJSON != null) continue
                if (field.isHiddenOfLinkage) continue

                if (field.fieldModel.initHidden) continue

                val realTimeFormValues = getRealTimeFormValues()
                val value = field.value
                if (!field.isHiddenOfLinkage) {
                    val linkageRegexList = FieldHelper.filterLinkageRegexList(
                        field.linkageRegexList,
                        realTimeFormValues
                    )
                    if (!FieldHelper.validateFieldValueOfBase(fieldModel, value, linkageRegexList)) {
                        return
                    }
                }
            }
        }
        currentValidateIndex = 0
        val decode = getFieldViewModel("repairTasks.decode")
        val decodeValue = decode?.value ?: ""
        val url = UrlHelper.getRecordUrl("repair_task")
        val params =mutableMapOf<String, Any>()
        params["limit"] = -1
        params["dir"] = "DESC"
        params["module_id"] = "repair_task"
        params["moduleId"] = "repair_task"

        // JSONObject.quote escapes the decode value into a JSON string literal, so quotes in it
        // cannot break the condition array. A missing decode field searches for an empty string.
        val searchCondition = "[{\"searchFieldName\":\"decode\", \"searchFieldOperation\":\"eq\", \"searchFieldValue\":" + JSONObject.quote(decodeValue.toString()) + ",\"dbType\":\"java.lang.String\"}]"
        params["searchCondition"] = searchCondition
        val waitDialog = WaitDialog.showProgressDialog(this, "")

        HttpRequestHelper.requestOfPost(url, params) { _, data ->
            waitDialog.dismiss()
            if (data.parseBoolean("success")) {
                val list = data.parseJSONArray("data").toJSONList().toMutableList()
                // Only the first matching repair task is printed. An empty result means the
                // work-order number was not found.
                if (list.size>0){
                    operationPrint(list.get(0))
                }else{
                    Global.showMessage("未查询到此工单号")
                }
            } else {
                Global.showMessage("请求异常")
            }
        }

    }

    /**
     * Type 1 reads extendDocFile2 and any other type reads extendDocFile3. Only the first file in
     * the list is used.
     */
    fun initSingPhoto(type: Int, record: JSONObject, response:(Bitmap?)->Unit) {
        var signUrlJsonList: List<JSONObject> = emptyList()
        if (type==1){
            signUrlJsonList = record.parseString("extendDocFile2").toJSONArray()
                .toJSONList()
        }else{
            signUrlJsonList = record.parseString("extendDocFile3").toJSONArray()
                .toJSONList()
        }
        if (signUrlJsonList.size>0){
            val url = UrlHelper.fileAddress + signUrlJsonList.get(0).parseString("name")
            // The image is loaded off the main thread. When there is no file, the response gets
            // null right away.
            thread (block = FormActivityInitSingPhoto1(url, response))
        }else{
            response(null)
        }
    }


    private fun printOver(record: JSONObject, signRecord: JSONObject) {
        val customerSignUrl = signRecord.parseString("extendDocFile2")
        // Both the customer signature (extendDocFile2) and the service signature (extendDocFile3)
        // must be present before any image is loaded.
        if (customerSignUrl.isNullOrEmpty()){
            Global.showMessage("未获取到客户签名")
            return
        }
        val serviceSignUrl = signRecord.parseString("extendDocFile3")
        if (serviceSignUrl.isNullOrEmpty()){
            Global.showMessage("未获取到服务人员签名")
            return
        }
        initSingPhoto(1, signRecord, PrintOverCustomerSign(this, signRecord, record))


    }

    private fun operationPrint(record: JSONObject) {
        // The task is printable only when extend66 equals 1. Any other value, including a missing
        // one, is rejected.
        if (record.parseInt("extend66")!=1){
            Global.showMessage("您输入的工单号无效,请输入正确的工单号")
            return
        }
        //查询当前单据的签名记录
        val url = UrlHelper.getRecordUrl("remaintain_order")
        val params:  MutableMap<String,Any?> = LinkedHashMap()
        // Signatures are looked up by the id of the current form, not of the repair task found
        // above.
        params["id"] = formValues.parseString("id")
        HttpRequestHelper.requestOfPost(url, params) { succeed, response ->
            if (succeed&&response.parseBoolean("success")) {
                val list = response.parseJSONArray("data").toJSONList().toMutableList()
                if (list.size>0){
                    val signRecord = list.get(0)
                    printOver(record, signRecord)
                }else{
                    Global.showMessage("无法获取签名信息")
                }
            }else{
                Global.showMessage("无法获取签名信息")
            }
        }
    }

    fun submitFormOfValidate(isChaiFen: Boolean = false) {
        var realTimeFormValues = getRealTimeFormValues()
        val list = viewModel?.associatedRequired ?: emptyList()
        // Associated-required fields are checked locally first, so the server uniqueness call is
        // never made for an incomplete form.
        val pair = FieldHelper.validateAssociateRequiredOfRequired(list, realTimeFormValues)
        if (pair.first.not()) {
            Global.showMessage(LanguagesHelper.hintAssociateRequiredOfRequired(pair.second.map {
                getFieldViewModel(it)?.fieldModel?.label ?: ""
            }))
            return
        }
        // The server-side uniqueness check of the associated fields runs once. After it passes,
        // the flag stays true and the re-entered call goes straight to the per-field loop.
        if (!isPassAssociateRequiredOfUnique && list.isNotEmpty()) {
            val waitDialog = WaitDialog.showProgressDialog(this, "")
            FieldHelper.validateAssociateRequiredOfUnique(list,
                realTimeFormValues,
                moduleId) { pass, names ->
                waitDialog.dismiss()
                if (pass) {
                    isPassAssociateRequiredOfUnique = true
                    submitFormOfValidate(isChaiFen)
                } else {
                    Global.showMessage(
                        LanguagesHelper.hintAssociateRequiredOfUnique(
                            names.map {
                                getFieldViewModel(it)?.fieldModel?.label ?: ""
                            }
                        )
                    )
                }
            }
            return
        }
        // Splitters, fields not submitted, masked fields and hidden fields are never validated.
        for (field in fieldList) {
            val fieldModel = field.fieldModel
            if (field.index >= currentValidateIndex) {
                if (fieldModel.xtype == FieldType.SPLITTER) continue
                if (!fieldModel.submitValue) continue
                if (field.maskFieldJSON != null) continue
                if (field.isHiddenOfLinkage) continue
                if (field.fieldModel.initHidden) continue
                var realTimeFormValues = getRealTimeFormValues()
                val value = field.value
                if (field.fieldModel.label=="设备图片"){
                    System.out.print("dfgdfg")
                }
                if (!field.isHiddenOfLinkage) {
                    val linkageRegexList = FieldHelper.filterLinkageRegexList(
                        field.linkageRegexList,
                        realTimeFormValues
                    )
                    if (!FieldHelper.validateFieldValueOfBase(fieldModel, value, linkageRegexList)) {
                        return
                    }
                }

                //特殊处理详情必填没填的情况
                if (fieldModel.xtype == FieldType.DETAIL_FIELD&&fieldModel.required&&fieldModel.xtype != FieldType.HIDDEN_FIELD
                    &&!fieldModel.initHidden&&!field.isHiddenOfLinkage&&!field.isHiddenOfSplitter) {
                     var array = (value as? JSONArray)
                    if (array==null||array.length()==0){
                        Global.showMessage(LanguagesHelper.hintFieldIsRequired(fieldModel.label))
                        return
                    }
                }
                if (fieldModel.xtype == FieldType.DETAIL_FIELD) {
                    val uniqueIndex = fieldModel.uniqueField
                    if (!uniqueIndex.isNullOrEmpty()) {
                        if (FieldHelper.validateDetailFieldValueOfUnique(field).not()) {
                            return
                        }
                    }
                } //开始结束日期验证
                if (field.fieldModel.xtype == FieldType.DATE_FIELD) {
                    if (!field.fieldModel.range.isEmpty()) {
                        // The date range is checked only when the field defines a range and has a
                        // non-empty value.
                        if (value != null && value.toString().isNotEmpty())
                            if (!FieldHelper.validateFieldValueOfDateRange(fieldModel,
                                    value,
                                    realTimeFormValues)
                            ) {
                                return
                            }
                    }
                }
                if ((fieldModel.unique || field.isUniqueOfLinkage) &&
                    !field.isPassUniqueVerify &&
                    value != null
                ) {
                    //判断值是否为空，为空的话跳过验证
                    if (!value.toString().isEmpty()) {
                        val id = realTimeFormValues.parseString("id")
                        isChaiFenOfValidate = isChaiFen
                        FieldHelper.validateFieldValueOfUnique(this,
                            fieldModel,
                            value,
                            moduleId,
                            id) { pass: Boolean, data: JSONObject ->
                            uniqueVerifyResultEvent(field, pass, data)
                        }
                        // The callback re-enters validation, and this index makes it resume at
                        // this field. Empty values skip the server check.
                        currentValidateIndex = field.index
                        return
                    }
                }
                if (fieldModel.xtype == FieldType.DETAIL_FIELD && !field.isPassDetailVerify) {
                    // Detail rows are verified once. The flag set in the callback stops the
                    // re-entered pass from repeating the check.
                    if (value != null && value.toString().toJSONArray().length() > 0) {
                        val currentModuleId = moduleId
                        val offlineModule = SharedPreferencesHelper.getOfflineModule(this)
                        val modules = offlineModule?.toJSONArray()?.toStringList() ?: emptyList()
                        if (modules.contains(currentModuleId)) {
                            if (HttpRequestHelper.checkConnectOfNetwork()||!LoginHelper.getAccountModel().isOffline){
                                FieldHelper.validateFieldValueOfDetail(this, fieldModel, value) {
                                    if (it) {
                                        field.isPassDetailVerify = true
                                        submitFormOfValidate(isChaiFen)
                                    }
                                }
                                // This only applies when an offline-listed module is online or the
                                // account isn't in offline mode. Otherwise the detail check is
                                // skipped and the loop moves on.
                                currentValidateIndex = field.index
                                return
                            }
                        }else{
                            FieldHelper.validateFieldValueOfDetail(this, fieldModel, value) {
                                if (it) {
                                    field.isPassDetailVerify = true
                                    submitFormOfValidate(isChaiFen)
                                }
                            }
                            currentValidateIndex = field.index
                            return
                        }

                    }
                }
            }
        }//END_FOR
        // All fields passed, so the next submit starts validation from the first field.
        currentValidateIndex = 0
        if (formOperationType == FormOperationType.SAVE_FORM) {//暂存操作
            submitFormOfSaveValues(isChaiFen)
        } else if (formOperationType == FormOperationType.DATA_MODIFY) {//数据修改
            submitFormOfDataModify()
        } else {

            //当前模块是否断网模块
            val underLineModuleId = ModuleHelper.getUnderLineModuleId(moduleId)
            val offlineModule = SharedPreferencesHelper.getOfflineModule(this)
            val modules = offlineModule?.toJSONArray()?.toStringList() ?: emptyList()
            // Only an offline account, in an offline-listed module, with no network, stores the
            // values locally instead of submitting.
            if (LoginHelper.getAccountModel().isOffline &&
                modules.contains(underLineModuleId) &&
                !HttpRequestHelper.checkConnectOfNetwork()
            ) {
                submitFormOfSaveValues(false)
            } else {
                //判断是否有预警消息
                 val messageWarnInfo = viewModel?.warnInfoJudge(getRealTimeFormValues())
                // With a warning, submission waits for the user to confirm in the dialog. Cancel
                // leaves the form unsubmitted.
                if (!messageWarnInfo.isNullOrEmpty()){
                    Global.showMessage(messageWarnInfo)
                    val alertDialog = AlertDialog(this@FormActivity)
                        .builder()
                        .setTitle("提示")
                        .setMsg(messageWarnInfo)
                    alertDialog.setNegativeButton("取消", SubmitFormOfValidateClickListener)
                    alertDialog.setPositiveButton("确定", View.OnClickListener {
                        submitFormValues()
                    })
                    alertDialog.show()
                }else{
                    submitFormValues()
                }

            }
        }

    }


    /**
     * The serial-number record gets the form's decode (extend7), the current time (extend41) and
     * the account name (extend8). The form is submitted once the request finishes, whatever its
     * result.
     */
    private fun updateSN() {
        if (snJson!=null){
            val waitDialog = WaitDialog.showProgressDialog(this, "")
            val url = UrlHelper.updateRecordUrl(ModuleHelper.getSmallHumpModuleId("serial_no"))
            val params = LinkedHashMap<String, Any?>()
            params["id"] = snJson!!.parseString("id")
            params["extend7"] = formValues.parseString("decode")
            params["extend41"] = Date().toStringOfServicePattern()
            params["extend8"] = LoginHelper.getAccountModel().name

            HttpRequestHelper.requestOfBgThreadPost(url, params) { _,  _ ->
                waitDialog.dismiss()
                // The flag is cleared on both paths before submitting.
                isSNJiaoYan = false
                submitFormValues()
            }
        }else{
            isSNJiaoYan = false
            submitFormValues()
        }


    }


    fun submitFormValues() {
        if (isSNJiaoYan) {
            updateSN()
            return
        }
        // A pending repeat-update URL takes precedence over the entry URL. A URL is derived from
        // the operation type only when the chosen one is empty, and other types give "".
        val url = (repeatUpdateUrl ?: enterUrl).ifEmpty {
            when (formOperationType) {
                FormOperationType.INSERT -> {
                    UrlHelper.insertRecordUrl(moduleId)
                }
                FormOperationType.UPDATE -> {
                    UrlHelper.updateRecordUrl(moduleId)
                }
                else -> {
                    ""
                }
            }
        }
        // With no URL nothing is sent, and no progress dialog is shown.
        if (url.isEmpty()) return
        val parameters = mutableListOf<Pair<String, Any>>()
        for (model in fieldList) {
            val field = model.fieldModel
            // Skips splitters, no-submit fields and masked fields. "id" is also skipped here
            // because it is added once later from formValues, so it is never sent twice.
            if (field.xtype == FieldModel.FieldType.SPLITTER || field.noSubmit || !field.submitValue || model.maskFieldJSON != null || field.name == "id") {
                continue
            }
            if (field.xtype == FieldModel.FieldType.SELECT_LIST_FIELD || field.xtype == FieldModel.FieldType.SELECT_LIST_TREE_FIELD) {
                // Only the part of the name before the first "." is used as the key. The selected
                // object's id is sent, and no selection sends "".
                val name = field.name.split(".").first()
                val selectObj = model.value as? JSONObject ?: JSONObject()
                parameters.add(name.to(selectObj.parseString("id")))
            } else if (field.xtype == FieldModel.FieldType.SELECT_LIST_MULTI_FIELD) {
                if (field.isLink) {
                    val name = field.name.split("_").first()
                    val submitKey = if (field.preservebField.isNotEmpty()) field.preservebField else "id"
                    val list = (model.value as? JSONArray)?.toJSONList()
                    // Joins the bracketed keys with commas. For example, items with keys 4 and 7
                    // give "[4],[7]", and an empty or missing list gives "".
                    val submitStr = list?.fold("", operation = { total, next ->
                        var rs = if (total.isEmpty()) total else {
                            "$total,"
                        }
                        rs+="[${next.parseString(submitKey)}]"
                        rs
                    } ) ?: ""
                    parameters.add(name.to(submitStr))
                } else {
                    val name = field.name.split(".").first()
                    val list = (model.value as? JSONArray)?.toJSONList()
                    // An unlinked multi-select repeats the same key once per item. This is why
                    // parameters is a list of pairs rather than a map.
                    list?.forEach {
                        parameters.add(name.to(it.parseString("id")))
                    }
                }
            } else if (field.xtype == FieldModel.FieldType.LOCATION_FIELD) {
                val value = model.value as? JSONObject ?: JSONObject()
                // Each key of the location object becomes its own top-level parameter.
                value.toMap().forEach {
                    parameters.add(it.toPair())
                }
            } else if (field.xtype == FieldModel.FieldType.PHOTO_FIELD || field.xtype == FieldModel.FieldType.SIGN_FIELD  || field.xtype == FieldModel.FieldType.CARD_FIELD  || field.xtype == FieldModel.FieldType.OCR_FIELD) {
                val name = field.name
                parameters.add(name.to(model.value?.toString() ?: ""))
            } else if (field.xtype == FieldModel.FieldType.DETAIL_FIELD) {
                model.value?.apply {
                    parameters.add(field.name.to(FieldHelper.makeSubmitDetailsData(this)))
                } ?: run {
                    parameters.add(field.name.to("[]"))
                }
                if (model.deleteDetailSet.isNotEmpty()) {
                    // Deleted detail rows go under "dels" for the field named "detail", and under
                    // "<name>_dels" otherwise, for example "items_dels".
                    val key = if (field.name == "detail") {
                        "dels"
                    } else {
                        field.name+"_dels"
                    }
                    val value = model.deleteDetailSet.toList().toJSONArray().toString()
                    parameters.add(key.to(value))
                }

            } else if (field.xtype == FieldModel.FieldType.DATE_FIELD) {
                val value = model.value?.toString()?.toDateOfServiceFormat()?.toStringOfDefaultPattern() ?: ""
                parameters.add(field.name.to(value))
            } else if (field.xtype == FieldModel.FieldType.YEAR || field.xtype == FieldModel.FieldType.YEARMONTH) {
                parameters.add(field.name.to(model.showString))
            } else if (field.xtype == FieldModel.FieldType.MULTI_SELECT_FIELD) {
                var value = model.value?.toString() ?: ""
                if (field.isSubmitItemArray) {
                    // For example, "a,b" becomes "[a,b]".
                    value = "[$value]"
                }
                parameters.add(field.name.to(value))
            } else {
                var value: Any = model.value ?: ""
                // An object value that carries an id is submitted as that id alone.
                if (model.value is JSONObject && (model.value as JSONObject).has("id")) {
                    value = (model.value as JSONObject).parseString("id").ifEmpty { "" }
                }
                val fieldModel = model.fieldModel
                val key = fieldModel.name
                // A matching key in viewModelParameters overrides the field value. If several
                // entries match, the last one wins.
                viewModelParameters?.forEach { (paramKey, paramValue) ->
                    if (paramKey == key) {
                        value = paramValue ?: ""
                    }
                }
                parameters.add(field.name.to(value))
            }
        }

        parameters.add("moduleId".to(moduleId))
        parameters.add("menuText".to(enterMenuText))
        parameters.add("operationId".to(enterOperationId))

        // Only outsite_record submissions carry the device identifier, the model with the app
        // version, and the battery level.
        if (moduleId == "outsite_record") {

            val mac = DeviceHelper.getUniqueIndication(contentResolver)
            parameters.add("mac".to(mac))

            val model = DeviceHelper.getDeviceModel()+"-v"+DeviceHelper.getAppVersion(this)
            parameters.add("model".to(model))

            val ele = DeviceHelper.batteryPercent ?: ""
            parameters.add("eleQuantity".to(ele))
        }

        if (formValues.has("id")) {
            val id = formValues.parseString("id")
            parameters.add("id".to(id))
        }

        // Extra parameter maps are appended after the field values, in this order. Duplicate keys
        // are all sent, not merged.
        selectListTextHiddenParameters?.forEach {
            parameters.add(it.toPair())
        }


        enterSubmitParameters?.forEach {
            parameters.add(it.toPair())
        }

        repeatUpdateParameters?.forEach {
            parameters.add(it.toPair())
        }
        businessInfoSubmitParameters?.forEach {
            parameters.add(it.toPair())
        }
        // Null leaves auditState out of the request. True sends 10 and false sends 0.
        isTempSaveSubmit?.apply {
            parameters.add("auditState".to(if (this) 10 else 0))
        }
        // A record already in auditState 10 is flagged for re-audit.
        if (formValues.parseInt("auditState") == 10) {
            parameters.add("isReAudit".to(true))
        }

        val progressDialog = WaitDialog.showProgressDialog(this, "")
        HttpRequestHelper.requestOfBgThreadPostAndRepeatParameters(url, parameters) { success, jsonObject ->
            progressDialog.dismiss()
            // Repeat-update state is cleared on success and on failure, so the next submit falls
            // back to the entry URL.
            repeatUpdateUrl = null
            repeatUpdateParameters = null
            if (success && jsonObject.parseBoolean("success")) {
                Global.showMessage(LanguagesHelper.hintSubmitSuccess)
                // Calendar sync reads the form's current values, so it runs before finish().
                synchronousCancler()
                sendBroadcast(Intent().apply {
                    action = "SCHUDE_CHANGE"
                })
                setResult(Activity.RESULT_OK)
                this@FormActivity.finish()
                // The flag is changed only when it was set; null stays null.
                isNeedTempSaveFormValues?.apply {
                    isNeedTempSaveFormValues = false
                }
            } else {
                // The server's message is preferred, and the generic failure text is shown only
                // when it is empty.
                val msg = jsonObject.parseString("msg")
                Global.showMessage(
                    if (msg.isEmpty()) {
                        LanguagesHelper.errorSubmitFailure
                    } else msg
                )
            }
        }
    }

    /**
     * Mirrors a saved schedule into the device calendar. It does nothing without calendar
     * permission or for other modules.
     */
    private fun synchronousCancler() {
        if (!PermissionHelper.checkPerissionCalendar(this)) return
        val menuUrl = moduleId
        val viewId = viewModel?.viewId ?: ""
        if (menuUrl != "schedule") {
            return
        }
        val oldFormValues = formValues
        val newFormValues = getRealTimeFormValues()
        val oldSubject = oldFormValues.parseString("subject")
        val subject = newFormValues.parseString("subject")

        val oldstartTime = oldFormValues.parseString("planStartDate")
        val startTime = newFormValues.parseString("planStartDate") ?: return
        val endTime = newFormValues.parseString("planEndDate")
        val remarks = newFormValues.parseString("taskDesc")
        val startTimeMill = startTime.toDateOfServiceFormat()!!.time
        // When there is no parsable end time, the end is the start time plus a fixed offset.
        val endTimeMill = endTime.toDateOfServiceFormat()?.time ?: (startTime.toDateOfServiceFormat()!!.time + 1576800000)
        val event = CalenderEvent(subject, remarks, "", startTimeMill, endTimeMill,15,null)
        // The add view creates a new event. The edit view syncs only when the old start time
        // parses.
        if (viewId.equals("ScheduleMadd", true)) {
            CalendarUtil.addCalendarEvent(this, event)
        } else if (viewId.equals("ScheduleMedit", true) && oldstartTime.toDateOfServiceFormat() != null) {
            // Replace the calendar events stored under the old subject and start time
            var events = oldstartTime.toDateOfServiceFormat() ?.let { CalendarUtil.queryAccountEvent(this, oldSubject, it.time) }
            if (events != null && events.isNotEmpty()) {
                for (e in events) {
                    CalendarUtil.deleteCalendarEvent(this , e.id)
                }
            }
            CalendarUtil.addCalendarEvent(this, event)
        }
    }

    /**
     * 保存表单数据并返回给调用页面，离线时存入上传记录表
     * @param isChaiFen 是否需要进行 相拆操作
     */
    private fun submitFormOfSaveValues(isChaiFen: Boolean) {
        // From here on, writes go to this local, which shadows the class property.
        val formValues = this.formValues.clone()
        fieldList.forEach { model ->
            val field = model.fieldModel

            //不用提交的字段跳出本次循环
            if (field.xtype == FieldModel.FieldType.SPLITTER || !field.submitValue) return@forEach

            // A null value leaves the key untouched, so any prior value in formValues is kept.
            val value = model.value ?: return@forEach

            when {
                field.xtype == FieldModel.FieldType.SELECT_LIST_FIELD
                        || field.xtype == FieldModel.FieldType.SELECT_LIST_TREE_FIELD
                -> {
                    //单选类型以字段名第一段为key
                    val fieldName = field.name.split(".").first()
                    formValues.putAnyOfCrude(fieldName, value)
                }

                field.xtype == FieldModel.FieldType.DATE_FIELD -> {

                    // A value containing "T" is reformatted. If it cannot be parsed, an empty
                    // string is stored.
                    if ((model.value?.toString() ?: "").contains("T")) {
                        formValues.putAnyOfCrude(
                            field.name,
                            model.value?.toString()?.toDateOfServiceFormat()
                                ?.toStringOfDefaultPattern() ?: ""
                        )
                    } else {
                        formValues.putAnyOfCrude(field.name, value)
                    }
                }

                else -> {
                    // Objects with an id are reduced to that id string.
                    val storedValue = if (value is JSONObject && value.has("id")) {
                        value.parseString("id") ?: ""
                    } else {
                        value
                    }

                    if (field.name.contains(".")) {
                        val fields = field.name.split(".")
                        // Two segments nest the value. Example: "contact.phone" becomes
                        // formValues["contact"]["phone"] and is merged into an existing "contact"
                        // object. Three or more segments stay under the full dotted key.
                        if (fields.size == 2) {
                            val fieldName = fields[0]
                            if (formValues.has(fieldName)) {
                                val newValue = formValues.parseJSONObject(fieldName)
                                newValue.putAnyOfCrude(fields[1], storedValue)
                                formValues.putAnyOfCrude(fieldName, newValue)
                            } else {
                                val valueJSON = JSONObject()
                                valueJSON.put(fields[1], storedValue)

                                formValues.putAnyOfCrude(fields[0], valueJSON)
                            }
                        } else {
                            formValues.putAnyOfCrude(field.name, storedValue)
                        }
                    } else {
                        formValues.putAnyOfCrude(field.name, storedValue)
                    }
                }
            }
        }

        // These are applied after the fields, so they overwrite any field with the same key. They
        // are also merged before "num" is read for splitting.
        selectListTextHiddenParameters?.forEach { entry ->
            formValues.putAnyOfCrude(entry.key, entry.value)
        }

        if (isChaiFen) {
            val list = mutableListOf<String>()
            val num = formValues.parseInt("num")

            //如果相拆数量不大于1不进行相拆操作
            if (num <= 1) {
                // Finishing without setResult hands the caller RESULT_CANCELED, so nothing is
                // split when num is 0 or 1.
                finish()
                return
            }

            (1..num).forEach { _ ->
                formValues.put("num", "1")
                list.add(formValues.toString())
            }

            val intent = Intent().apply {
                // The Kotlin list text "[{...}, {...}]" is a valid JSON array because every
                // element is already JSON text.
                putExtra(KEY_FORM_VALUES_1, list.toString())
            }

            setResult(Activity.RESULT_OK, intent)
            finish()
            return
        }

        //region 离线操作
        val underLineModuleId = ModuleHelper.getUnderLineModuleId(moduleId)

        val modules = SharedPreferencesHelper.getOfflineModule(this)?.toJSONArray()?.toStringList() ?: emptyList()
        // SAVE_FORM never takes the offline path. It always falls through to return the values
        // directly.
        if (LoginHelper.getAccountModel().isOffline // 离线版
            && modules.contains(underLineModuleId) // 支持离线的模块
            && !HttpRequestHelper.checkConnectOfNetwork() // 没有网络
            && formOperationType != FormOperationType.SAVE_FORM
        ) {

            SQLManger.initCreateTable(this@FormActivity)
            val creatTable =
                SQLManger.creatTable("CREATE TABLE IF NOT EXISTS upload_record (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,moduleId TEXT,viewId TEXT,parameter TEXT,code TEXT,url TEXT,title TEXT NOT NULL)")
            if (!creatTable) {
                // A failed table creation returns without finishing, so the form stays open.
                Global.showMessage("创表失败")
                return
            }
            // This is the title suffix and also the lookup code for rows added without an id.
            val submitTime = Date().toStringOfDefaultPattern()
            val submitUrl = repeatUpdateUrl ?: enterUrl
            // This local shadows the field. The URL is taken from the field first, then enterUrl,
            // then one built from the operation type. It is empty for any type other than INSERT
            // or UPDATE.
            val repeatUpdateUrl = if (submitUrl.isNotEmpty()) {
                submitUrl
            } else {
                when (formOperationType) {
                    FormOperationType.INSERT -> UrlHelper.insertRecordUrl(moduleId)
                    FormOperationType.UPDATE -> UrlHelper.updateRecordUrl(moduleId)
                    else -> ""
                }
            }

            // An "id" means an edit of an existing record. Without one the record was created
            // offline.
            val uuid = formValues.parseString("id")

            //判断是离线编辑还是离线新增
            if (uuid.isNullOrEmpty()) {//如果没有找到uuid

                //判断是新增还是重复新增
                val location_code = formValues.parseString("location_code")
                if (location_code.isNullOrEmpty()) {//如果没有location_code代表是 新增
                    // With no URL the record is not stored and the activity stays open with no
                    // message.
                    if (repeatUpdateUrl.isEmpty()) {
                        return
                    }
                    //添加离线数据
                    val json = formValues.toString()
                    val title = (viewModel?.title ?: enterTitle) + " " + submitTime

                    val addSuccess = SQLManger.insertUploadRecord(
                        "upload_record", arrayOf(
                            "moduleId", "viewId",
                            "parameter", "code", "url", "title"
                        ), arrayOf(moduleId, viewId, json, submitTime, repeatUpdateUrl, title)
                    )
                    // The returned record carries submitTime as location_code. Submitting it again
                    // takes the repeat branch and updates this row instead of adding one.
                    formValues.put("location_code", submitTime)
                    if (addSuccess) {
                        Global.showMessage("保存成功")
                    }

                } else {//如果有location_code代表是重复新增
                    //找到离线数据对应的条目
                    val sql =
                        "select * from upload_record where code like '" + location_code.replace("'", "''") + "';"
                    val uploadRecords: List<Map<String, String?>> = SQLManger.readRecords(
                        this, sql
                    )
                    // Only the first matching row is updated.
                    if (uploadRecords.size > 0) {
                        //更新离线数据
                        val upSuccess = SQLManger.updateUploadRecord(
                            "upload_record",
                            arrayOf(uploadRecords.get(0).get("id") ?: ""),
                            formValues.toString()
                        )
                        if (!upSuccess) {
                            Global.showMessage("缓存失败")
                        }
                    } else {
                        if (repeatUpdateUrl.isEmpty()) {
                            return
                        }
                        //添加离线数据
                        val json = formValues.toString()
                        val title = (viewModel?.title ?: enterTitle) + " " + submitTime

                        val addSuccess = SQLManger.insertUploadRecord(
                            "upload_record", arrayOf(
                                "moduleId", "viewId",
                                "parameter", "code", "url", "title"
                            ), arrayOf(moduleId, viewId, json, submitTime, repeatUpdateUrl, title)
                        )
                        formValues.put("location_code", submitTime)
                        if (addSuccess) {
                            Global.showMessage("保存成功")
                        }
                    }
                }

            } else {//如果有uuid代表是编辑

                // The parts are joined with no separator. Example: moduleId "m1", viewId "v2",
                // operationId "op" and id "42" give "m1v2op42". The same code is stored on insert
                // and searched on later edits.
                val code = moduleId + viewId + enterOperationId +
                        // 离线编辑标识
                        formValues.parseString("id")
                //找到离线数据对应的条目
                val sql = "select * from upload_record where code like '" + code.replace("'", "''") + "';"
                val uploadRecords: List<Map<String, String?>> = SQLManger.readRecords(
                    this, sql
                )
                print(uploadRecords)

                if (uploadRecords.size == 0) {
                    //离线编辑新增的
                    if (repeatUpdateUrl.isEmpty()) {
                        return
                    }

                    //添加离线数据
                    val json = formValues.toString()
                    val title = (viewModel?.title ?: enterTitle) + " " + submitTime

                    val addSuccess = SQLManger.insertUploadRecord(
                        "upload_record", arrayOf(
                            "moduleId", "viewId",
                            "parameter", "code", "url", "title"
                        ), arrayOf(moduleId, viewId, json, code, repeatUpdateUrl, title)
                    )
                    formValues.put("location_code", code)
                    if (addSuccess) {
                        Global.showMessage("保存成功")
                    } else {
                        Global.showMessage("缓存失败")
                    }
                } else {

                    //更新离线数据
                    val upSuccess = SQLManger.updateUploadRecord(
                        "upload_record",
                        arrayOf(uploadRecords.get(0).get("id") ?: ""),
                        formValues.toString()
                    )
                    if (!upSuccess) {
                        Global.showMessage("缓存失败")
                    } else {
                        Global.showMessage("保存成功")
                    }
                }
            }
            //将数据返回
            val intent = Intent().apply {
                // New offline records come back under KEY_RECORD_DATA only when the form itself
                // carries location_offline_insert. Everything else comes back under
                // KEY_OFFLINE_INSTER.
                if (formOperationType == FormOperationType.INSERT && formValues.parseBoolean("location_offline_insert")) {//离线新增时需要什么数据
                    putExtra(KEY_RECORD_DATA, formValues.toString())

                } else {//离线编辑时需要什么数据
                    putExtra(KEY_OFFLINE_INSTER, formValues.toString())
                }
            }
            setResult(Activity.RESULT_OK, intent)
            finish()
            // 离线存储一条编辑后值，并返回编辑后值
            return
        }
        //endregion
        val dateFieldList = mutableListOf<String?>()
        // This throws if viewModel is null. It matches the raw xtype string "timeField", not a
        // FieldType.
        viewModel!!.fieldSet.forEach {
            if (it.parseString("xtype") == "timeField") {
                dateFieldList.add(it.parseString("name"))
            }
        }

        val intent = Intent().apply {
            putExtra(KEY_FORM_VALUES, formValues.toString())
            // This is sent as "[a, b]" text. A missing name appears as "null".
            putExtra(KEY_DATE_VALUES, dateFieldList.toString())
        }
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    /**
     * 批量修改效验提交的数据
     */
    fun submitFormOfBatchUpdate() {

        val modifyFieldList = mutableListOf<JSONObject>()
        fieldList.forEach { model ->
            val field = model.fieldModel

            //不用提交的字段跳出本次循环
            if (field.xtype == FieldModel.FieldType.SPLITTER
                || field.xtype == FieldModel.FieldType.PHOTO_FIELD
                || field.xtype == FieldModel.FieldType.SIGN_FIELD
                || field.xtype == FieldModel.FieldType.CARD_FIELD
                || field.xtype == FieldModel.FieldType.OCR_FIELD
                || !field.submitValue
                || model.maskFieldJSON != null
            ) {
                return@forEach
            }

            // Fields marked empty skip validation and send the string "null", not a JSON null.
            if (model.isBatchEmpty) { //置空字段获取字段的名字
                modifyFieldList.add(("{\n" +
                        "      \"fieldName\": \"${field.name}\",\n" +
                        "      \"fieldValue\": \"null\"\n" +
                        "    }").toJSONObject())
            } else {
                // This is rebuilt for every non-empty field before its linkage rules are filtered.
                val formValues = getRealTimeFormValues()
                val value = model.value
                val filterLinkageRegexList =  //获取符合预设条件的效验规则列表
                    FieldHelper.filterLinkageRegexList(model.linkageRegexList, formValues)
                //前置校验
                if (!FieldHelper.validateFieldValueOfBase(field, value, filterLinkageRegexList)) {
                    // A plain return leaves submitFormOfBatchUpdate itself, unlike return@forEach.
                    // One failed check stops the whole batch, so no request is sent.
                    return
                }

                when {
                    //不用提交的字段跳出本次循环
                    value == null -> return@forEach

                    field.xtype == FieldModel.FieldType.SELECT_LIST_FIELD ||
                            field.xtype == FieldModel.FieldType.SELECT_LIST_TREE_FIELD
                    -> {
                        //单选类型取出id
                        val fieldName = field.name.split(".").first()
                        // A value that is not a JSONObject sends an empty id.
                        val id = (value as? JSONObject)?.parseString("id") ?: ""

                        modifyFieldList.add(
                            ("{\n" +
                                    "      \"fieldName\": \"$fieldName\",\n" +
                                    "      \"fieldValue\": \"$id\"\n" +
                                    "    }").toJSONObject()
                        )
                    }

                    // Each selected item becomes its own entry under the same fieldName.
                    field.xtype == FieldModel.FieldType.SELECT_LIST_MULTI_FIELD -> {//多选类型

                        val fieldName = field.name.split(".").first()

                        (value as? JSONArray)?.toJSONList()?.forEach {
                            modifyFieldList.add(
                                ("{\n" +
                                        "      \"fieldName\": \"$fieldName\",\n" +
                                        "      \"fieldValue\": \"" + it.parseString("id") + "\"\n" +
                                        "    }").toJSONObject()
                            )
                        }
                    }

                    field.xtype == FieldModel.FieldType.DATE_FIELD -> {
                        val fieldValue =
                            value.toString().toDateOfServiceFormat()?.toStringOfDefaultPattern()
                                ?: ""

                        modifyFieldList.add(
                            ("{\n" +
                                    "      \"fieldName\": \"${field.name}\",\n" +
                                    "      \"fieldValue\": \"$fieldValue\"\n" +
                                    "    }").toJSONObject()
                        )
                    }

                    else -> modifyFieldList.add(
                        ("{\n" +
                                "      \"fieldName\": \"${field.name}\",\n" +
                                "      \"fieldValue\": " + JSONObject.quote(value.toString()) + "\n" +
                                "    }").toJSONObject()
                    )
                }
            }
        }

        //提交数据
        val url = if (enterUrl.isEmpty()) UrlHelper.submitBatchModifyUrl else enterUrl
        val parameters = mutableMapOf<String, Any?>()
        parameters["data"] = modifyFieldList.toJSONArray().toString()
        parameters["moduleId"] = moduleId
        parameters["menuText"] = enterMenuText
        parameters["operationId"] = enterOperationId
        // These are applied last, so they can override data, moduleId, menuText or operationId.
        enterSubmitParameters?.forEach { entry ->
            parameters[entry.key] = entry.value
        }

        val dialog = WaitDialog.showProgressDialog(this, "")
        HttpRequestHelper.requestOfBgThreadPost(url, parameters) { success, data ->
            dialog.dismiss()
            // The server's "success" flag must be true as well as the request. On failure the
            // activity stays open for another try.
            if (success && data.parseBoolean("success")) {
                Global.showMessage(LanguagesHelper.hintSubmitSuccess)
                setResult(Activity.RESULT_OK)//触发记录页面刷新
                finish()
            } else {
                // An empty or missing msg falls back to the generic failure text.
                data.parseString("msg").let {
                    Global.showMessage(
                        if (it.isNullOrEmpty()) LanguagesHelper.errorSubmitFailure else it
                    )
                }
            }
        }
    }

    /**
     * Collects the changed form values and detail rows and submits them as a data-modify request.
     */
    private fun submitFormOfDataModify() {
        // An empty entry URL falls back to the generic dataModify insert endpoint.
        var url = enterUrl
        if (url.isEmpty()) {
            url = UrlHelper.insertRecordUrl("dataModify")
        }

        val params = LinkedHashMap<String, Any>()

        val conditions: MutableList<JSONObject> = ArrayList()
        val detailConditions: MutableList<JSONObject> = ArrayList()
        for (field in fieldList) {
            val fieldModel: FieldModel = field.fieldModel
            val fieldType = fieldModel.xtype
            if (fieldType == FieldModel.FieldType.SPLITTER) {
                continue
            }

            // 是否允许提交该字段值
            if (!fieldModel.submitValue) {
                continue
            }

            // Fields that carry a mask definition are never submitted, whatever their value.
            if (field.maskFieldJSON != null) {
                continue
            }

            // In add mode each value goes straight into the request parameters; otherwise only
            // changed fields are sent, as condition objects with old and new values.
            if (fieldModel.isAddDataModify) {
                var targetValue: Any = ""
                if (fieldModel.xtype == FieldModel.FieldType.SELECT_LIST_FIELD
                    || fieldModel.xtype == FieldModel.FieldType.SELECT_LIST_TREE_FIELD) {

                    // 有对应关系的选择列表字段（用类似Account.id来表示）
                    // 被编辑的对象信息(类似Account.XXXXX)
                    val name = fieldModel.name.split(".").first()

                    val targetObject: JSONObject = (field.value as? JSONObject) ?: JSONObject()

                    targetValue = targetObject.parseString("id")

                    params.put(name, targetValue)
                } else if (fieldModel.xtype == FieldModel.FieldType.DATE_FIELD) {
                    targetValue = ""
                    val value = field.value
                    if (value != null) {
                        // If the date cannot be parsed into the service format, an empty string is
                        // sent.
                        targetValue = value.toString().toDateOfServiceFormat()?.toStringOfDefaultPattern() ?: targetValue
                    }
                    params.put(fieldModel.name, targetValue)
                } else {
                    targetValue = ""
                    val value = field.value
                    if (value != null) {
                        targetValue = value
                    }
                    params.put(fieldModel.name, targetValue)
                }
            } else {
                var targetEditName: String = fieldModel.name
                var targetText = ""
                var targetValue = ""
                var sourceText: String? = ""
                var sourceValue: String? = ""
                if (fieldModel.xtype == FieldModel.FieldType.SELECT_LIST_FIELD || fieldModel.xtype == FieldModel.FieldType.SELECT_LIST_TREE_FIELD) {
                    // 有对应关系的选择列表字段（用类似Account.id来表示）
                    // 被编辑的对象信息(类似Account.XXXXX)
                    val name = fieldModel.name.split(".").first()
                    targetEditName = name

                    // With "Account.name", targetEditName becomes "Account" and the display text
                    // is read from the selected object's "name" property.
                    val propertyName = fieldModel.name.split(".").last()

                    val sourceObj = field.value as? JSONObject ?: JSONObject()

                    targetText = sourceObj.parseString(propertyName)
                    targetValue = sourceObj.parseString("id")
                    sourceText = formValues.parseString(fieldModel.name)
                    sourceValue = formValues.parseString("$name.id")
                } else if (fieldModel.xtype == FieldModel.FieldType.SELECT_FIELD) {
                    // A null value becomes the string "null" here and is turned back into ""
                    // before the comparison below.
                    targetValue = field.value.toString()
                    targetText = FieldHelper.getOptionOfText(fieldModel.fieldJson, targetValue)

                    sourceValue = formValues.parseString(fieldModel.name)
                    sourceText = FieldHelper.getOptionOfText(fieldModel.fieldJson, sourceValue!!)
                } else if (fieldModel.xtype == FieldModel.FieldType.MULTI_SELECT_FIELD) {
                    targetValue = field.value.toString()
                    targetText = FieldHelper.getItemOfText(fieldModel.fieldJson, targetValue)

                    sourceValue = formValues.parseString(fieldModel.name)
                    sourceText = FieldHelper.getItemOfText(fieldModel.fieldJson, sourceValue!!)
                } else if (fieldModel.xtype == FieldModel.FieldType.DATE_FIELD) {
                    // If parsing fails, the date is sent as an empty value and text.
                    targetText = field.value.toString().toDateOfServiceFormat()?.toStringOfDefaultPattern() ?: ""
                    targetValue = targetText

                    sourceText = formValues.parseString(fieldModel.name)
                    sourceValue = sourceText
                } else if (fieldModel.xtype == FieldModel.FieldType.DETAIL_FIELD) {
// 明细字段
                    val moduleId: String = fieldModel.moduleId ?: ""

                    val detailParameters: MutableMap<String, Any?> = LinkedHashMap()

                    detailParameters.put("name", fieldModel.name)
                    detailParameters.put("title", fieldModel.label)
                    detailParameters.put("moduleId", ModuleHelper.getUnderLineModuleId(fieldModel.moduleId))
                    detailParameters.put("store", fieldModel.store)


                    // The main record's id and module come from the caller's submit parameters, or
                    // "" when absent.
                    detailParameters.put("mainObjectId", enterSubmitParameters.get("objectId") ?: "")
                    detailParameters.put("mainModuleId", enterSubmitParameters.get("dataModifyModuleId") ?: "")
                    detailParameters.put("viewId", fieldModel.pcViewId)
                    detailParameters.put("relatedFieldName", fieldModel.relatedFieldName)

                    val detailFieldName: String = fieldModel.name

// 源数据
                    val sourceData: JSONArray = formValues.optJSONArray(detailFieldName) ?: JSONArray()
                    val sourceJSONObjects: List<JSONObject> = sourceData.toJSONList()
// 现在的数据
                    val detailData = field.value as? JSONArray
                    var detailJSONObjects: MutableList<JSONObject> = ArrayList()
                    if (detailData != null) {
                        detailJSONObjects = detailData.toJSONList().toMutableList()
                    }
// 获取移除的无效ID数据
                    detailParameters.put("deletes", field.deleteDetailSet.toMutableList().toJSONArray())
// 新增的明细数据
                    val addList = detailJSONObjects.filter {
                        val id: String? = it.parseString("id")
                        id == null || id.isEmpty()
                    }

                    val editList = detailJSONObjects.filter {
                        val id: String? = it.parseString("id")
                        !(id == null || id.isEmpty())
                    }

                    // View lookup order: the field's editViewId, else "<module>MEdit", and an
                    // editViewId in detailPopCondition overrides both.
                    var gridViewId: String? = fieldModel.editViewId
                    if (gridViewId.isNullOrEmpty()) {
                        gridViewId = "${ModuleHelper.getSmallHumpModuleId(moduleId)}MEdit"
                    }

                    val detailPopCondition = fieldModel.detailPopCondition
                    if (detailPopCondition != null) {
                        val editViewId = detailPopCondition.parseOptString("editViewId")
                        if (!editViewId.isNullOrEmpty()) {
                            gridViewId = editViewId
                        }
                    }


                    val updateList = mutableListOf<JSONObject>() // 变化了的数据
                    val originalList = mutableListOf<JSONObject>()// 原始的数据

                    // If the module or its view model is missing, only the header and "deletes"
                    // are sent, with no adds, updates or previousValues.
                    val module = ModuleHelper.getModule(moduleId)
                    if (module != null) {
                        val vm = module.getViewModel(gridViewId!!)
                        if (vm != null) {
                            val viewFields = vm.fieldSet

                            val adds = mutableListOf<JSONObject>()
                            addList.forEach { rowObj ->
                                val mapFields = mutableMapOf<String, Any?>()

                                for (f in viewFields) {
                                    // The xtype is lower-cased, so "selectListField" in any case
                                    // matches this branch.
                                    val xtype = f.parseString("xtype")!!.lowercase()
                                    if (xtype == "selectlistfield"
                                    ) {
                                        // 有对应关系的选择列表字段（用类似Account.id来表示）
                                        // 被编辑的对象信息(类似Account.XXXXX)
                                        val editFieldId = f.parseString("name")!!.split(".").first()
                                        // New rows send both the related id under the bare key,
                                        // for example "Account", and the display text under the
                                        // full key, for example "Account.name".
                                        mapFields.put(editFieldId, rowObj.parseString("$editFieldId.id"))

                                        val targetTextValue = rowObj.parseAny(f.parseString("name"))
                                        mapFields.put(f.parseString("name"), targetTextValue)
                                    } else {
                                        val value = rowObj.parseAny(f.parseString("name"))
                                        mapFields.put(f.parseString("name"), value)
                                    }
                                }
                                adds.add(mapFields.toJSONObject())
                            }

                            detailParameters.put("adds", adds.toJSONArray())

                            editList.forEach { editedRow ->
                                val id = editedRow.parseString("id")
                                // Each edited row is matched to its source row by id, and only the
                                // first match is used. An edited row whose id is not in the source
                                // data produces nothing.
                                for (rowObj in sourceJSONObjects) {
                                    if (id != rowObj.parseString("id")) continue
                                    val updateMapSingleRow = mutableMapOf<String, Any?>()
                                    val originalMapSingleRow = mutableMapOf<String, Any?>()

                                    for (f in viewFields) {
                                        val fName = f.parseString("name")
                                        // The id is the match key, not a changed field. It is
                                        // added to a row only once some other field differs.
                                        if (fName!!.lowercase() == "id") continue

                                        val xtype = f.parseString("xtype")!!.lowercase()
                                        if (xtype == "selectlistfield"
                                        ) {
                                            // 有对应关系的选择列表字段（用类似Account.id来表示）
                                            // 被编辑的对象信息(类似Account.XXXXX)
                                            val editFieldId = f.parseString("name")!!.split(".").first()

                                            val originalValue =
                                                rowObj.parseString(f.parseString("name"))
                                            val originalTextValue =
                                                rowObj.parseString("$editFieldId.id")

                                            val targetValue =
                                                editedRow.parseString(f.parseString("name"))
                                            val targetTextValue = editedRow.parseString("$editFieldId.id")

                                            // Select-list cells are compared on their
                                            // "$editFieldId.id" values, so a row counts as updated
                                            // only when the referenced id changes. The text
                                            // travels with it.
                                            if (originalTextValue != targetTextValue) {
                                                updateMapSingleRow.put(editFieldId, targetTextValue)
                                                originalMapSingleRow.put(editFieldId, originalTextValue)

                                                updateMapSingleRow.put(f.parseString("name"), targetValue)
                                                originalMapSingleRow.put(f.parseString("name"), originalValue)

                                                updateMapSingleRow.put("id", id)
                                                originalMapSingleRow.put("id", id)
                                            }
                                        } else {

                                            val originalValue =
                                                rowObj.parseString(f.parseString("name"))
                                            val targetValue =
                                                editedRow.parseString(f.parseString("name"))

                                            if (originalValue != targetValue) {
                                                updateMapSingleRow.put(f.parseString("name"), targetValue)
                                                originalMapSingleRow.put(
                                                    f.parseString("name"),
                                                    originalValue
                                                )

                                                updateMapSingleRow.put("id", id)
                                                originalMapSingleRow.put("id", id)
                                            }
                                        }
                                    }

                                    // updates and previousValues are appended together, so index i
                                    // in both lists describes the same row.
                                    if (updateMapSingleRow.size > 0) {
                                        updateList.add(updateMapSingleRow.toJSONObject())
                                        originalList.add(originalMapSingleRow.toJSONObject())
                                    }
                                    break
                                }
                            }
                            detailParameters.put("updates", updateList.toJSONArray())
                            detailParameters.put("previousValues", originalList.toJSONArray())
                        }
                    }

                    // Detail fields are reported here and skip the single-field diff below through
                    // the continue.
                    detailConditions.add(detailParameters.toJSONObject())

                    continue
                } else {
                    targetValue = field.value.toString()
                    targetText = targetValue

                    sourceValue = formValues.parseString(fieldModel.name)
                    sourceText = sourceValue
                }
                // This normalises "null" so that a null on one side and an empty value on the
                // other do not count as a change.
                if (targetValue == "null") {
                    targetValue = ""
                }
                if (sourceValue == "null") {
                    sourceValue = ""
                }

                // Values are compared as strings. For example, an original "" and a current ""
                // produce no condition, while "1" against "2" does.
                if (targetValue != sourceValue) {
                    val condition = JSONObject()
                    condition.putAnyOfCrude("fieldName", targetEditName)
                    condition.putAnyOfCrude("fieldText", fieldModel.label)

                    condition.putAnyOfCrude("currentValue", targetValue)
                    condition.putAnyOfCrude("currentText", targetText)


                    condition.putAnyOfCrude("originalValue", sourceValue)
                    condition.putAnyOfCrude("originalText", sourceText)

                    conditions.add(condition)
                }
            }
        }

        detailConditions.toJSONArray().toString()
        // Both condition lists are sent as JSON text inside ordinary form parameters, not as
        // nested objects.
        params.put("detailConditions", detailConditions.toJSONArray().toString())

        params.put("conditions", conditions.toJSONArray().toString())

        params.put("moduleId", moduleId)
        params.put("menuText", enterMenuText)
        params.put("operationId", enterOperationId)

        // Caller parameters are applied last, so they replace same-named keys such as moduleId,
        // menuText or operationId.
        for ((key, value) in enterSubmitParameters) {
            params.put(key, value)
        }
        val dialog = WaitDialog.showProgressDialog(this, "")

        // The progress dialog is dismissed before either outcome is handled. Success needs both a
        // completed request and "success": true in the response.
        HttpRequestHelper.requestOfBgThreadPost(url, params) { success, jsonResult ->
            dialog.dismiss()
            if (success && jsonResult.parseBoolean("success")) {
                Global.showMessage(LanguagesHelper.hintSubmitSuccess)
                setResult(RESULT_OK)
                finish()
            } else {
                // An empty or missing server message is replaced by the generic submit-failure
                // text.
                var msg = jsonResult.parseString("msg")
                if (msg?.isNotEmpty() == true) {
                }else{
                    msg = LanguagesHelper.errorSubmitFailure
                }
                Global.showMessage(msg)
            }
        }
    }

    private fun uniqueVerifyResultEvent(
        model: FormFieldViewModel,
        isPass: Boolean,
        data: JSONObject
    ) {
        if (isPass) {
            model.isPassUniqueVerify = true
            submitFormOfValidate(isChaiFenOfValidate)
        } else {
            val hint = LanguagesHelper.hintFieldMustBeUnique(model.fieldModel.label)
            Global.showMessage(hint)
            // A repeat update is offered only if the field allows it, has an update URL and the
            // server returned the existing record's id. Otherwise the message is shown and
            // submission stops here.
            if (!model.fieldModel.repeatUpdate || model.fieldModel.updateUrl.isEmpty() || !data.has(
                    "id"
                )
            ) {
                return
            }
            val msg = LanguagesHelper.remindRepeatUpdateMessage(model.fieldModel.label, model.showString)
            AlertDialog(this).builder()
                .setTitle(LanguagesHelper.remindAlert)
                .setMsg(msg)
                .setPositiveButton(LanguagesHelper.remindConfirm,
                    View.OnClickListener {
                        // Keeps the URL and id of the existing record for the submit that follows.
                        // The field is marked verified before resubmitting so the unique check
                        // passes.
                        repeatUpdateUrl = model.fieldModel.updateUrl
                        val id = data.parseString("id")
                        repeatUpdateParameters = mapOf("id" to id)
                        model.isPassUniqueVerify = true
                        submitFormOfValidate(isChaiFenOfValidate)
                    }
                )
                .setNegativeButton(LanguagesHelper.remindCancel, View.OnClickListener { })
                .show()
        }
    }

    //加载表单初始化值
    fun loadFormValues() {
        // Only an existing record, one with an id, is reloaded. Otherwise nothing loads and
        // isUpdatedFormValues stays false.
        if (!formValues.has("id")) {
            return
        }
        val id = formValues.parseString("id")
        val dialog = WaitDialog.showProgressDialog(this, "")
        val url = UrlHelper.getModulePath(moduleId)
        StoreHelper.loadDataById(url, id) { isSuccess, data ->
            dialog.dismiss()
            if (isSuccess) {
                // formValues is replaced before the title, operations and fields are redrawn,
                // since they read it. The flag is set only on success.
                formValues = data
                repeatTitleView()
                initOperationView()
                setFieldValues()
                isUpdatedFormValues = true
            }
        }
    }

    //附营业务条数
    private fun loadPerigonItemsRecordNumber() {
        if (perigonItemList.isEmpty()) {
            return
        }
        // Counts outstanding requests so the dialog is dismissed and the view refreshed only once,
        // after the last response. The success flag is ignored, so every response, failed or not,
        // counts down; otherwise the dialog would never close.
        var asyncCount = perigonItemList.size
        val dialog = WaitDialog.showProgressDialog(this, "")
        perigonItemList.forEach { item ->
            val url = if (item.recordsUrl.isEmpty()) {
                UrlHelper.getRecordUrl(item.moduleId)
            } else {
                UrlHelper.getNormalUrl(item.recordsUrl)
            }
            val map = item.parseExtraParameters(formValues).toMutableMap()
            map["mainModuleId"] = moduleId
            map["module_id"] = item.moduleId
            map["moduleId"] = item.moduleId
            map["getTotalCount"] = true
            if (item.rule.isNotEmpty()) {
                map["searchCondition"] = item.rule
            }
            HttpRequestHelper.requestOfBgThreadPost(url, map) { _, data ->
                val total = data.parseInt("total")
                item.recordNumber = total
                --asyncCount
                if (asyncCount == 0) {
                    dialog.dismiss()
                    perigonView?.setModelList(perigonItemList)
                }
            }
        }
    }

    //加载实时选择框数据
    private fun loadRealTimeSelectData(model: FormFieldViewModel) {
        val loadUrl = model.fieldModel.loadUrl
        if (loadUrl.isEmpty()) {
            Global.showMessage(LanguagesHelper.hintURLNotConfigure)
            return
        }
        val valueParam = model.fieldModel.valueParam
        // valueParam must be "valueKey;textKey". For example, "id;name" turns
        // {"id":"7","name":"A"} into {"value":"7","text":"A"}.
        val valueParamList = valueParam.split(";")
        if (valueParamList.size != 2) {
            Global.showMessage(LanguagesHelper.hintValueParamNotConfigure)
            return
        }
        val url = UrlHelper.getNormalUrl(loadUrl)
        val params = ParametersHelper.parseDynamicParameters(model.fieldModel.loadParam, getRealTimeFormValues())
        val dialog = WaitDialog.showProgressDialog(this, "")
        HttpRequestHelper.requestOfBgThreadPost(url, params) requestFunction@{ isSuccess, data ->
            dialog.dismiss()
            if (!isSuccess || !data.parseBoolean("success")) {
                Global.showMessage(LanguagesHelper.errorGetDataDictFailure)
                return@requestFunction
            }
            val list = data.parseJSONArray("data").toJSONList().map {
                val value = it.parseString(valueParamList[0])
                val text = it.parseString(valueParamList[1])
                "{\"value\":\"$value\",\"text\":\"$text\"}".toJSONObject()
            }

            val intent = Intent(this, FieldEditActivity::class.java)
            intent.putExtra("FIELD_MODEL", model.fieldModel.fieldJson.toString())
            intent.putExtra("OPTION_LIST", list.toJSONArray().toString())
            startActivityForResult(intent, REQUEST_CODE_FIELD_EDIT_STRING)
        }
    }


    //加载自定义价格
    private fun loadCustomPrice(address:String? , isAdd:Boolean, customer:String?,products:List<String> ,response:(List<Double>)-> Unit){

       var url = UrlHelper.getCustomPriceUrl
       val map: MutableMap<String,Any?> = LinkedHashMap()
         map["customer"] =  customer

         // Products are sent as one JSON array string, e.g. ["p1","p2"].
         map["product"] = products.toJSONArray().toString()

        // isAdd switches to the address endpoint and adds the customer address.
        if (isAdd){
            url = UrlHelper.getCustomPriceUrlofAddress
            map["customerAddress"] = address
        }

        val dialog = WaitDialog.showProgressDialog(this, "")
        // The request is sent 500 ms later, via a Handler bound to the calling thread's looper.
        Handler().postDelayed({
            HttpRequestHelper.requestOfBgThreadPost(url, map) { isSuccess, data ->
                dialog.dismiss()
                // On failure the callback gets an empty list rather than an error. A missing or
                // non-numeric entry becomes 0.0, so each index still matches the data array.
                val prices = ArrayList<Double>()
                if (isSuccess && data.parseBoolean("success")) {
                    val array = data.parseJSONArray("data")
                    for (i in 0 until array.length()) {
                        prices.add(array.optDouble(i, 0.0))
                    }
                }
                response(prices)
            }
        }, 500)

    }

    //加载自定义价格, 可附带extendField
    private fun loadCustomPriceWithExtendField(extendField:String?,address:String? , isAdd:Boolean, customer:String?,products:List<String> ,response:(List<JSONArray>)-> Unit){

        var url = UrlHelper.getCustomPriceUrl
        val map: MutableMap<String,Any?> = LinkedHashMap()
        map["customer"] =  customer

        map["product"] = products.toJSONArray().toString()

        if (isAdd){
            url = UrlHelper.getCustomPriceUrlofAddress
            map["customerAddress"] = address
        }
        if(!extendField.isNullOrEmpty()){
            map["extendField"] = extendField
        }
        val dialog = WaitDialog.showProgressDialog(this, "")
        Handler().postDelayed({
            HttpRequestHelper.requestOfBgThreadPost(url, map) { isSuccess, data ->
                dialog.dismiss()
                val priceList = ArrayList<JSONArray>()
                if (isSuccess && data.parseBoolean("success")) {
                    val array = data.parseJSONArray("data")
                    for (i in 0 until array.length()) {
                        // A non-array entry becomes an empty JSONArray, so positions still match
                        // the request.
                        priceList.add(array.optJSONArray(i) ?: JSONArray())
                    }
                }
                response(priceList)
            }
        }, 500)

    }

    //拨打电话, 支持虚拟号码
    private  fun callTelephone(field:FormFieldViewModel){

        val phoneNumber = field.value?.toString()?: ""
        // Empty or malformed numbers are rejected before any permission check.
        if ( phoneNumber.isEmpty() || !PatternMatchHelper.matchPhoneNumber(phoneNumber) ){
            Global.showMessage(LanguagesHelper.hintPhoneNumberFormatError)

            return
        }

        if ( !PermissionHelper.checkCallPhonePermission(this, 0) ) {
            return
        }

        // 如果不启用虚拟回拨号码，则直接使用系统拨打电话
        if ( !LoginHelper.accountModel.enableVirtualNumber || !field.fieldModel.enableVirtualNumber) {
            val intent = Intent(Intent.ACTION_CALL, Uri.parse("tel:$phoneNumber"))
            startActivity(intent)
            return
        }

        // 虚拟回拨号码
        val url = UrlHelper.getVirtualNumberUrl
        val params = HashMap<String, Any?>()
        params["telB"] = phoneNumber
        val dialog = WaitDialog.showProgressDialog(this, "")
        HttpRequestHelper.requestOfBgThreadPost(url, params) { isSuccess, data ->
            dialog.dismiss()
            if ( !isSuccess || !JSONHelper.parseBoolean(data, "success")) {
                // The server's msg is preferred; the localized hint is used only when it is empty.
                var hint = JSONHelper.parseString(data, "msg")
                if (hint.isEmpty()) {
                    hint = LanguagesHelper.hintFailedToGetVirtualTrumpet
                }
                Global.showMessage(hint)
                return@requestOfBgThreadPost
            }
            val virtualPhone = JSONHelper.parseString(data, "telX")
            val optType = JSONHelper.parseInt(data, "optType")
            // Dials only when optType is 1 and telX is a valid number. Any other reply does
            // nothing.
            if ( optType == 1 && PatternMatchHelper.matchPhoneNumber(virtualPhone)) {
                val intent = Intent(Intent.ACTION_CALL, Uri.parse("tel:$virtualPhone"))
                startActivity(intent)
            }
        }
    }

    /*
     * 判断是否包含某字段
     * isSelectListField 是否选择列表类型
     */
    private fun containsCorrespondField(fieldName: String, isSelectListField: Boolean = false
                                        ): FormFieldViewModel? {

        // The map is filled only on the first call that finds it empty; later changes to fieldList
        // are not picked up while it holds entries.
        if ( fieldMap.isEmpty() ) {
            fieldList.forEach {
                fieldMap[it.fieldModel.name] = it
            }
        }

        if ( fieldMap.containsKey(fieldName) ) {
            return fieldMap[fieldName]
        }

        // Falls back to a prefix match, e.g. "customer" finds "customer.name". Entries are scanned
        // in fieldList order, so the first match wins. With isSelectListField, only
        // SELECT_LIST_FIELD entries may match and the scan goes on past the others.
        fieldMap.forEach {
            if ( it.key.contains("$fieldName.") ) {
                if ( !isSelectListField ) {
                    return it.value
                } else if ( it.value.fieldModel.xtype == FieldModel.FieldType.SELECT_LIST_FIELD ) {
                    return it.value
                }
            }
        }
        return null
    }


    /*
     * businessInfo方法
     */

    private fun setBusinessInfo(data: JSONObject) {
        // type == 1 时弹框提醒, 有salesLead.name时可绑定线索
        val type = data.parseInt("type")

        // Type 1 only alerts and returns without filling any field. The bind button appears only
        // when the salesLead field holds a non-empty id.
        if ( type == 1 ) {

            val customerId : String = data.parseString("customerId")

            var dialog :AlertDialog = AlertDialog(this).builder().setTitle(LanguagesHelper.remindRemind)
                .setMsg(LanguagesHelper.remindBusinessInfoContainCustomerMessage)
                dialog.setNegativeButton(LanguagesHelper.remindConfirm, View.OnClickListener { })

            var currentSalesLeadField = getFieldViewModel("salesLead.name")
            val salesLeadID = (currentSalesLeadField?.value as? JSONObject)?.parseString("id")
            if (!salesLeadID.isNullOrEmpty()){
                dialog.setPositiveButton(LanguagesHelper.remindBindClue, View.OnClickListener {

                    businessInfoOfBindCustomerClue(customerId,salesLeadID)

                })
            }

            dialog.show()
            return

        } else if ( type == 2 ) {
            //回填集团客户
            val groupCustomer = data.parseString("groupCustomerId")
            val groupCustomerField = getFieldViewModel("groupCustomer.name")
            if (groupCustomerField != null) {
                val name = data.parseString("name")
                val obj = "{\"name\":\"$name\",\"id\":\"$groupCustomer\"}".toJSONObject()
                setFieldValue(groupCustomerField, obj)
            } else {
                // With no groupCustomer field on the form, the id is kept for the submit
                // parameters.
                businessInfoSubmitParameters = mapOf("groupCustomer" to groupCustomer)
            }
        }

        currentEditField?.apply {
            setFieldValue(this, data.parseString("name"))
            val fillCfg = fieldModel.fillCfg.toJSONArray()
            fillCfg.toJSONList().forEach { jsonObject ->
                val fieldName = jsonObject.parseString("fieldName")
                var target = jsonObject.parseString("target")

                // A "$" prefix means the value is read from the businessInfo response. Only the
                // key before the first comma is used, e.g. "$creditCode,x" reads
                // data["creditCode"]. Without the prefix, the target is a literal value.
                if ( target.startsWith("$") ) {
                    target = target.removePrefix("$")
                    if ( target.contains(",")) {
                        target = target.split(",")[0]
                    }
                    target = data.parseString(target)
                }

                val fieldViewModel = getFieldViewModel(fieldName)
                // Select fields take the value matched through
                // getValueOfSelectFieldAndByThreePartCode, not the raw text.
                if ( fieldViewModel != null && fieldViewModel.fieldModel.xtype == FieldModel.FieldType.SELECT_FIELD ) {
                    target = fieldViewModel.getValueOfSelectFieldAndByThreePartCode(target)
                }

                // An empty result is skipped, so an existing value is never cleared.
                if (target.isNotEmpty()) {
                    setFieldValue(fieldName, target)
                }
            }
        }
    }

    private fun businessInfoOfBindCustomerClue(customer: String, salesLead: String) {
        val url = UrlHelper.qiXinBaoBindSaleLeadUrl
        val params = mutableMapOf<String, Any?>("customer" to customer, "salesLead" to salesLead)
        val dialog = WaitDialog.showProgressDialog(this, "")
        HttpRequestHelper.requestOfBgThreadPost(url, params) { isSuccess, response ->
            dialog.dismiss()
            // Falls back to the generic failure text when the server gives no message.
            if (!isSuccess || !response.parseBoolean("success")) {
                val msg = response.parseString("msg")
                Global.showMessage(
                    if (msg.isEmpty()) LanguagesHelper.errorSubmitFailure else msg)
                return@requestOfBgThreadPost
            }

            Global.showMessage(LanguagesHelper.hintSubmitSuccess)
            setResult(Activity.RESULT_OK)
            finish()
            // Left null when the form never tracked temporary saving.
            if (isNeedTempSaveFormValues != null)
                isNeedTempSaveFormValues = false
        }
    }

    private fun ocrUnloadPicture(filePath: String) {
        // A missing or empty path is ignored without a message.
        if (filePath.isEmpty()) return;
        if (!File(filePath).exists()) return;
        val dialog = WaitDialog.showProgressDialog(this, "")
        HttpRequestHelper.uploadImage(this, filePath) { isSuccess, response ->
            dialog.dismiss()
            if (isSuccess && response.parseBoolean("success")) {
                val item = JSONObject()
                // Id is account id, upload time in milliseconds and "01", e.g.
                // "7-1234567890123-01".
                item.putAnyOfCrude("id", "${LoginHelper.accountModel.id}-${Date().time}-01")
                item.putAnyOfCrude("name", response.parseString("serverFile"))
                item.putAnyOfCrude("orgName", response.parseString("orgName"))
                ocrParsePicture(item)
            } else {
                Global.showMessage(LanguagesHelper.errorFileUploadFailure)
                currentOperation = null
            }
        }
    }

    private fun ocrParsePicture(fileData: JSONObject) {
        // The operation is captured once, so clearing currentOperation below does not affect this
        // request; with none pending nothing is sent.
        val operation = currentOperation ?: return
        val url = UrlHelper.ocrParseUrl
        val params = mutableMapOf<String, Any?>()
        params["ocrType"] = operation.ocrType
        // A one-element JSON array holding the uploaded file item.
        params["ocrFile"] = listOf(fileData).toString()
        val dialog = WaitDialog.showProgressDialog(this, "")
        HttpRequestHelper.requestOfBgThreadPost(url, params) { isSuccess, response ->
            dialog.dismiss()
            if (!isSuccess || !response.parseBoolean("success")) {
                Global.showMessage(LanguagesHelper.errorParsePictureFailure)
                currentOperation = null
                return@requestOfBgThreadPost
            }

            var ocrData = response.parseJSONObject("data").clone()!!
            // "ocrFieldEdit" fills the edited field and its fill rules; any other operation turns
            // the OCR data into initial values for insert or copy.
            if (operation.operationId == "ocrFieldEdit") {
                ocrParseFillRulesOfField(fileData, ocrData)
            } else {
                val conditionsValues = operation.parseInitConditionsToInitValues(formValues, ocrData)
                if (conditionsValues != null) {
                    ocrData.addAll(conditionsValues)
                }
                // Set before operationInsertAndCopyMethod is called.
                ocrInitValues = ocrData
                this.operationInsertAndCopyMethod(operation)
            }
            // Every finished OCR round, success or failure, leaves no pending operation.
            currentOperation = null
        }
    }

    /**
     * Stores the file list as the field value, then copies each rule's OCR "target" value into
     * form field "fieldName"; rules with a blank name or a target absent from the OCR data are
     * skipped.
     */
    private fun ocrParseFillRulesOfField(fileData: JSONObject, ocrData: JSONObject) {
        currentEditField ?: return
        val fieldViewModel = currentEditField!!
        setFieldValue(fieldViewModel, listOf(fileData).toJSONArray().toString())
        val rules = fieldViewModel.fieldModel.fillCfg.toJSONArray().toJSONList()
        for (rule in rules) {
            val fillField = rule.parseString("fieldName")
            val ocrFillField = rule.parseString("target")
            if (fillField.isEmpty() || ocrFillField.isEmpty() || !ocrData.has(ocrFillField)) continue
            setFieldValue(fillField, ocrData.parseAny(ocrFillField))
        }
    }

    /**
     * One request per condition item; responses may arrive in any order and each writes only its
     * returned fields, while failed requests are ignored silently.
     */
    private fun viewStatisticsValueCond() {
        val viewModel = viewModel ?: return
        val cond = viewModel.statisticsValueCond ?: return
        if (cond.isEmpty()) return

        val conds = cond.toJSONArray().toJSONList()
        for (condItem in conds) {
            val conditions = condItem.parseString("conditions")
            val searchParams = ParametersHelper.parseSearchConditions(conditions, getRealTimeFormValues().clone())

            val url = UrlHelper.getFormStatisticsValueUrl
            val params = mutableMapOf<String, Any?>()
            params["statisticsFields"] = condItem.parseString("statisticsFields")
            params["moduleId"] = condItem.parseString("moduleId")
            params["isIncludeUnderling"] = condItem.parseBoolean("isIncludeUnderling")
            // An unparseable condition is sent as an empty string.
            params["searchCondition"] = searchParams?.toString() ?: ""

            HttpRequestHelper.requestOfBgThreadPost(url, params) { isSuccess, response ->
                if (!isSuccess || !response.parseBoolean("success")) return@requestOfBgThreadPost
                val statisticsValues = response.parseJSONObject("data").toMap()
                statisticsValues.forEach { statisticsValue ->
                    setFieldValue(statisticsValue.key, statisticsValue.value)
                }
            }
        }
    }

    /**
     * Applies a field update from the event bus and, for detail fields, rebroadcasts the whole
     * form.
     */
    private fun eventUpdateFieldValue(message: EventBusMessage) {
        val fieldName = message.content.parseString("fieldName")
        val fieldValue = message.content.parseAny("fieldValue")
        this.setFieldValue(fieldName, fieldValue)
        val fieldViewModel = this.getFieldViewModel(fieldName)
        if (fieldViewModel?.fieldModel?.xtype == FieldModel.FieldType.DETAIL_FIELD) {
            //真明细字段需要通知子表
            val realTimeFormValues = this.getRealTimeFormValues()
            val eventMessage = EventBusMessage(EventBusMessageType.UPDATE_MAIN_FORM_VALUES, realTimeFormValues)
            EventBusService.post(eventMessage)
        }
    }

    /**
     * Keeps the parent form's values as last posted.
     */
    private fun eventUpdateMainFormValues(message: EventBusMessage) {
        this.enterSuperFormValues = message.content
    }

    /**
     * The view id is chosen in rising priority: "<module>medit" by default, the operation's own
     * view when enableMobile is set, "<module>mcomplete" for "complete", and a non-empty row-edit
     * conditional view overrides all of them.
     */
    private fun operationUpdateMethod(operation: OperationModel) {
        var viewId: String =
            ModuleHelper.getSmallHumpModuleId(this@FormActivity.moduleId) + "medit"
        if (operation.enableMobile) {
            viewId = operation.viewViewId
        } else if (operation.operationId == "complete") {
            viewId =
                ModuleHelper.getSmallHumpModuleId(this@FormActivity.moduleId) + "mcomplete"
        }
        val condViewId = operation.calculateRowEditViewId(formValues)
        if (!condViewId.isNullOrEmpty()) {
            viewId = condViewId
        }
        // With no moduleModel only the empty check applies; otherwise the chosen view must exist
        // in the module or the form is not opened.
        if (viewId.isEmpty() ||
            (moduleModel != null && !moduleModel!!.containsView(viewId))) {
            Global.showMessage(LanguagesHelper.hintViewNotConfigure)
            return
        }

        // Stays empty when there is no submit URL and the operation is not "complete".
        var updateUrl = ""
        if (operation.submitUrl.isNotEmpty()) {
            updateUrl = UrlHelper.getNormalUrl(operation.submitUrl)
        } else if (operation.operationId == "complete") {
            updateUrl = UrlHelper.completeUrl(moduleId)
        }

        val parameters = mutableMapOf<String, Any>()
        var operationType: Int
        // MANY sends the current id as a one-element JSON array of strings (id 42 gives ["42"])
        // with form type 4; single-record operations use type 2.
        if (operation.optRecordType == OperationModel.OperationRecordType.MANY) {
            parameters["ids"] = "[\"${formValues.parseString("id")}\"]"
            operationType = 4
        } else {
            operationType = 2
            val operationId = operation.operationId.lowercase(Locale.getDefault())
            // The lowercased operation id is matched, so "reAudit" does not match but
            // "xx-Re-Audit" does.
            if (operationId.endsWith("re-audit")) {
                parameters["isReAudit"] = true
            }
        }
        val intent = Intent(this@FormActivity, FormActivity::class.java)
        intent.putExtra("MODULE_ID", this.moduleId)
        intent.putExtra("VIEW_ID", viewId)
        intent.putExtra("FORM_VALUES", formValues.toString())
        intent.putExtra("ENTER_URL", updateUrl)
        intent.putExtra("ENTER_SUBMIT_PARAMETERS", parameters.toJSONObject().toString())
        intent.putExtra("FORM_OPERATION_TYPE", operationType)
        intent.putExtra("ENTER_MENU_TEXT", enterMenuText)
        intent.putExtra("ENTER_OPERATION_ID", operation.id)
        // 2007 is also used by the customer transfer form; pickers use 2008.
        startActivityForResult(intent, REQUEST_CODE_UPDATE_FORM_VALUES)
    }

    /**
     * Uses the operation's confirm text, or a message built from its label; cancel does nothing.
     */
    private fun operationConfirmUpdateMethod(operation: OperationModel) {
        val text = operation.confirmText
        val message = if (text.isEmpty()) LanguagesHelper.remindCustomConfirmMessage(operation.text) else text
        val dialog = AlertDialog(this@FormActivity).builder()
            .setTitle(LanguagesHelper.remindRemind)
            .setMsg(message)
        dialog.setNegativeButton(LanguagesHelper.remindCancel, View.OnClickListener { })
        dialog.setPositiveButton(LanguagesHelper.remindConfirm, View.OnClickListener { operationUpdateMethod(operation) })
        dialog.show()
    }

    private fun operationSelectRecordMethod(operation: OperationModel) {
        this.currentOperation = operation
        val parameters = mutableMapOf<String, Any>()
        // Single selection by default; jointCheckupTask allows picking several.
        var selectType: Int = 1
        if (operation.operationId == "allocate") {
            parameters["isServiceMan"] = true
        } else if (operation.operationId == "jointCheckupTask" || operation.operationId == "transferHandleTask") {
            parameters["isExcludeEmp"] = true
            if (operation.operationId == "jointCheckupTask") {
                selectType = 2
            }
        }
        val intent = Intent(this@FormActivity,
            ListActivity2::class.java)
        intent.putExtra("MODULE_ID", "employee")
        intent.putExtra("VIEW_ID", "employeeMList")
        intent.putExtra("ENTER_SEARCH_PARAMETERS", parameters.toJSONObject().toString())
        intent.putExtra("SELECT_TYPE", selectType)
        startActivityForResult(intent, REQUEST_CODE_OPERATION_SELECT_RECORD)
    }

    private fun operationTransferMethod(operation: OperationModel) {
        if (this.moduleId == "dept_customer") {
            val customerState = formValues.parseInt("customerState")
            val deptAllocateState = formValues.parseInt("deptAllocateState")
            // Transfer is allowed only for customerState 1 or 4, or deptAllocateState 3.
            if (customerState != 1 && customerState != 4 && deptAllocateState != 3) {
                Global.showMessage(LanguagesHelper.hintCustomerDoNotMeetTransferRequirements)
                return
            }
        } else if (this.moduleId == "customer") {
            val dialog = WaitDialog.showProgressDialog(this@FormActivity, "")
            val url = UrlHelper.customerTransferObjectUrl
            val activity = this
            HttpRequestHelper.requestOfBgThreadPost(url, null) { _, response ->
                dialog.dismiss()
                activity.moduleModel?.setViewOfCustomerTransferObject(response)
                val action = UrlHelper.transferUrl(activity.moduleId)
                // The id is not quoted here, so id 42 gives [42], unlike the quoted "ids" in
                // operationUpdateMethod.
                val parameters = mapOf("customerIds" to "[${formValues.parseString("id")}]")
                val intent = Intent(this@FormActivity, FormActivity::class.java)
                intent.putExtra("MODULE_ID", activity.moduleId)
                intent.putExtra("VIEW_ID", "customerMTransferObject")
                intent.putExtra("ENTER_URL", action)
                intent.putExtra("ENTER_SUBMIT_PARAMETERS", parameters.toJSONObject().toString())
                intent.putExtra("FORM_OPERATION_TYPE", 2)
                intent.putExtra("ENTER_MENU_TEXT", activity.enterMenuText)
                intent.putExtra("ENTER_OPERATION_ID", operation.id)
                startActivityForResult(intent, REQUEST_CODE_UPDATE_FORM_VALUES)
            }
            // The form is opened from the request callback, so this return must stay or the list
            // picker below would also open.
            return
        }

        // Kept so the picker's result can be tied to this operation; the target list is dept for
        // dept_customer, team members when remaintainTeam.id is set, otherwise employees.
        this.currentOperation = operation
        val parameters = mutableMapOf<String, Any?>()
        var transferModuleId = ""
        var transferViewId = ""
        if (this.moduleId == "dept_customer") {
            transferModuleId = "dept"
            transferViewId = "deptMList"
        } else if (formValues.has("remaintainTeam")
            && formValues.parseString("remaintainTeam.id").isNotEmpty()) {
            transferModuleId = "remaintainTeamMember"
            transferViewId = "remaintainTeamMemberMList"
            parameters["id"] = formValues.parseString("remaintainTeam.id")
        } else {
            transferModuleId = "employee"
            transferViewId = "employeeMList"
        }
        val intent = Intent(this@FormActivity, ListActivity2::class.java)
        intent.putExtra("MODULE_ID", transferModuleId)
        intent.putExtra("VIEW_ID", transferViewId)
        intent.putExtra("ENTER_SEARCH_PARAMETERS", parameters.toJSONObject().toString())
        intent.putExtra("SELECT_TYPE", 1)
        startActivityForResult(intent, REQUEST_CODE_OPERATION_SELECT_RECORD)
    }

    private fun operationApplyAndApplyAuditMethod(operation: OperationModel) {
        val customerState = formValues.parseInt("customerState")
        val deptAllocateState = formValues.parseInt("deptAllocateState")
        // Apply is refused in every module unless customerState is 1 or 4.
        if (operation.operationId == "apply" && (customerState != 1 && customerState != 4)) {
            Global.showMessage(LanguagesHelper.hintCustomerIsNotInIdleStateAndCannotApply)
            return
        }
        if (moduleId == "public_customer") {
            if (operation.operationId == "apply" && ModuleHelper.existDeptCustomer && deptAllocateState != 1 && deptAllocateState != 3) {
                Global.showMessage(LanguagesHelper.hintDeptAllocationIsNotInIdleStateAndCannotApply)
                return
            }
            // For public_customer, applyaudit passes if either state is 2. The dept_customer
            // branch below needs deptAllocateState 3 and customerState 2 together.
            if (operation.operationId == "applyaudit" && deptAllocateState != 2 && customerState != 2) {
                Global.showMessage(LanguagesHelper.hintCustomerIsNotApplyingAndCannotApplyForAudit)
                return
            }
        } else if (moduleId == "dept_customer") {
            if (operation.operationId == "apply" && deptAllocateState != 3) {
                Global.showMessage(LanguagesHelper.hintCustomerIsNotAllocatedToTheDeptAndCannotApply)
                return
            }
            if (operation.operationId == "applyaudit" && (deptAllocateState != 3 || customerState != 2)) {
                Global.showMessage(LanguagesHelper.hintCustomerIsNotApplyingAndCannotApplyForAudit)
                return
            }
        }
        // Reached only after the checks above. With dept customers enabled and dept allocation at
        // 1, the apply goes through the allocation flow instead of the request below.
        if (operation.operationId == "apply" && ModuleHelper.existDeptCustomer && deptAllocateState == 1) {
            operationCustomerApplyAndAllocationMethod(operation)
            return
        }
        if (operation.operationId == "applyaudit") {
            // An applyaudit on a record with no owner takes its own path, so the ownerId sent
            // below is never "[]".
            val ownerId = formValues.parseString("owner.id")
            if (ownerId.isEmpty()) {
                operationCustomerApplyAuditMethod(operation)
                return
            }
        }
        val normalUrl = UrlHelper.publicCustomerValidateRecoverUrl
        val map = mutableMapOf<String, Any> ()
        if (operation.operationId == "apply") {
            map["ownerId"] = LoginHelper.getAccountModel().id
        } else {
            // Apply sends the logged-in account id as is, while applyaudit wraps the record owner
            // id as a one-element list text, e.g. "7" becomes "[7]".
            map["ownerId"] = "[" + formValues.parseString("owner.id") + "]"
        }
        // Sends the current record as a one-element list text, e.g. id "42" becomes "[42]".
        map["customers"] = "[" + formValues.parseString("id") + "]"
        val dialog = WaitDialog.showProgressDialog(this, "")
        HttpRequestHelper.requestOfBgThreadPost(normalUrl, map) { success, data ->
            dialog.dismiss()
            if (success && data.parseBoolean("success")) {
                Global.showMessage(LanguagesHelper.hintOperationSuccess)
                loadFormValues()
            } else {
                val msg = data.parseString("msg")
                // Uses the server message when there is one, otherwise the generic failure text.
                Global.showMessage(if (msg.isEmpty()) LanguagesHelper.errorOperationFailure else msg)
            }
        }
    }

    private fun operationAllocationMethod(operation: OperationModel) {
        val customerState = formValues.parseInt("customerState")
        val deptAllocateState = formValues.parseInt("deptAllocateState")
        if (customerState != 1 && customerState != 4) {
            Global.showMessage(LanguagesHelper.hintCustomerIsNotInIdleStateAndCannotApply)
            return
        }
        if (moduleId == "public_customer") {
            if (ModuleHelper.existDeptCustomer && deptAllocateState != 1) {
                Global.showMessage(LanguagesHelper.hintDeptAllocationIsNotInIdleStateAndCannotApply)
                return
            }
        } else if (moduleId == "dept_customer") {
            if (deptAllocateState != 3) {
                Global.showMessage(LanguagesHelper.hintCustomerIsNotAllocatedToTheDeptAndCannotApply)
                return
            }
        }
        // Stored before the picker opens. The request code 2008 is the only other value that comes
        // back with the result.
        currentOperation = operation
        // From here on moduleId is this local target module for the picker, not the property. The
        // state checks above still read the property.
        val moduleId: String
        val viewId: String
        if (ModuleHelper.existDeptCustomer && deptAllocateState == 1) {
            moduleId = "dept"
            viewId = "deptMList"
        } else {
            moduleId = "employee"
            viewId = "employeeMList"
        }
        val intent = Intent(this, ListActivity2::class.java)
        intent.putExtra("MODULE_ID", moduleId)
        intent.putExtra("VIEW_ID", viewId)
        intent.putExtra("SELECT_TYPE", 1)

        startActivityForResult(intent, REQUEST_CODE_OPERATION_SELECT_RECORD)
    }

    private fun operationRecoverMethod(operation: OperationModel) {
        val customerState = formValues.parseInt("customerState")
        val deptAllocateState = formValues.parseInt("deptAllocateState")
        // Recovery is refused when the customer and the dept allocation are both idle, or when
        // either one is in state 2.
        if ((customerState == 1 || customerState == 4) && deptAllocateState == 1) {
            Global.showMessage(LanguagesHelper.hintCustomerIsInIdleStateAndCannotRecover)
            return
        }
        if (customerState == 2 || deptAllocateState == 2) {
            Global.showMessage(LanguagesHelper.hintCustomerIsApplyingAndCannotRecover)
            return
        }
        // 收回
        val normalUrl = UrlHelper.publicCustomerRecoverUrl
        val map = mutableMapOf<String, Any> ()
        map["customers"] = "[" + formValues.parseString("id") + "]"
        map["moduleId"] = ModuleHelper.getUnderLineModuleId(moduleId)
        if (enterMenuText.isNotEmpty())
            map["menuText"] = enterMenuText
        map["operationId"] = operation.id
        val dialog = WaitDialog.showProgressDialog(this, "")
        HttpRequestHelper.requestOfBgThreadPost(normalUrl, map) { success, data ->
            dialog.dismiss()
            if (success && data.parseBoolean("success")) {
                Global.showMessage(LanguagesHelper.hintOperationSuccess)
                loadFormValues()
            } else {
                val msg = data.parseString("msg")
                Global.showMessage(if (msg.isEmpty()) LanguagesHelper.errorOperationFailure else msg)
            }
        }
    }

    private fun operationDataModifyMethod(operation: OperationModel) {
        // 检查该模块的数据变更视图是否配置了
        val addViewModel = moduleModel?.getViewModel(operation.viewViewId)
        if (addViewModel == null) {
            Global.showMessage(LanguagesHelper.hintViewNotConfigure)
            return
        }
        // 获取完数据变更模块后,再获取此模块的新增视图,用于动态添加字段到数据变更模块
        val context: Context = this
        val dialog = WaitDialog.showProgressDialog(context, "")
        ModuleHelper.getModule(context, "data_modify") { model ->
            dialog.dismiss()
            val dataModifyViewModel = model?.getViewModel("dataModifyMAdd")
            val originalFieldSet = dataModifyViewModel?.fieldSet ?: emptyList()
            // addViewModel was captured before the async fetch. If data_modify or its
            // dataModifyMAdd view is missing, the original field set is empty.
            moduleModel?.setViewOfDataModify(addViewModel.title, addViewModel.fieldSet, originalFieldSet)
            val viewId = ModuleHelper.getSmallHumpModuleId(moduleId) + "MCDataModify"
            val enterUrl = UrlHelper.insertRecordUrl("dataModify")
            val params = mutableMapOf<String, Any> ()
            params["objectId"] = formValues.parseString("id")
            // this.moduleId is the property here, since this method declares no local of the same
            // name.
            params["dataModifyModuleId"] = this.moduleId
            params["moduleId"] = "data_modify"
            val intent = Intent(this, FormActivity::class.java)
            intent.putExtra("MODULE_ID", this.moduleId)
            intent.putExtra("VIEW_ID", viewId)
            intent.putExtra("FORM_VALUES", formValues.toString())
            intent.putExtra("ENTER_URL", enterUrl)
            intent.putExtra("ENTER_SUBMIT_PARAMETERS", params.toJSONObject().toString())
            intent.putExtra("FORM_OPERATION_TYPE", 5)
            intent.putExtra("ENTER_MENU_TEXT", enterMenuText)
            intent.putExtra("ENTER_OPERATION_ID", operation.id)
            startActivityForResult(intent, REQUEST_CODE_UPDATE_FORM_VALUES)
        }
    }

    private fun operationEditDataModifyMethod(operation: OperationModel) {
        val addViewModel = moduleModel?.getViewModel("dataModifyMAdd")
        val originalFieldSet = addViewModel?.fieldSet ?: emptyList()
        // This local moduleId is the source module stored on the record and shadows the property.
        // An empty value stops the flow before any module is fetched.
        val moduleId = formValues.parseString("module.moduleId")
        if (moduleId.isEmpty()) {
            Global.showMessage(LanguagesHelper.hintMissingConfigurationParameters)
            return
        }
        val context: Context = this
        val dialog = WaitDialog.showProgressDialog(context, "")
        ModuleHelper.getModule(context, moduleId) { model ->
            dialog.dismiss()
            if (model == null) {
                Global.showMessage(LanguagesHelper.hintModuleNotConfigured)
                return@getModule
            }
            val sourceViewModel = model.getViewModel(ModuleHelper.getSmallHumpModuleId(moduleId) + "MAdd")
            if (sourceViewModel == null) {
                Global.showMessage(LanguagesHelper.hintViewNotConfigure)
                return@getModule
            }
            val viewId = ModuleHelper.getSmallHumpModuleId(moduleId) + "MCDataModify"
            model.setViewOfDataModify(sourceViewModel.title, sourceViewModel.fieldSet, originalFieldSet)
            val enterUrl = UrlHelper.insertRecordUrl("dataModify")
            val intent = Intent(this, FormActivity::class.java)
            intent.putExtra("MODULE_ID", moduleId)
            intent.putExtra("VIEW_ID", viewId)
            intent.putExtra("FORM_VALUES", formValues.toString())
            intent.putExtra("ENTER_URL", enterUrl)
            intent.putExtra("FORM_OPERATION_TYPE", 1)
            intent.putExtra("ENTER_OPERATION_ID", operation.id)
            startActivity(intent)
        }
    }

    private fun operationInsertAndCopyMethod(operation: OperationModel) {
        var moduleId = ""
        var viewId = ""
        // An operation configured for mobile uses its own view target, which overrides the
        // operationId defaults below.
        if (operation.enableMobile) {
            moduleId = operation.viewModuleId
            viewId = operation.viewViewId
        } else if (operation.operationId == "follow") {
            moduleId = this.moduleId + "_follow"
            viewId = ModuleHelper.getSmallHumpModuleId(moduleId) + "MAdd"
        } else if (operation.operationId == "revisit") {
            moduleId = this.moduleId + "_revisit"
            viewId = ModuleHelper.getSmallHumpModuleId(moduleId) + "MAdd"
        } else if (operation.operationId == "feedback") {
            moduleId = this.moduleId + "_feed_back"
            viewId = ModuleHelper.getSmallHumpModuleId(moduleId) + "MAdd"
        } else if (operation.operationId == "financeincome") {
            moduleId = this.moduleId + "_income"
            viewId = ModuleHelper.getSmallHumpModuleId(moduleId) + "MAdd"
        } else if (operation.operationId == "createfareclaims") {
            moduleId = "fare_claims"
            viewId = "fareClaimsMAdd"
        }
        // Any operationId not listed above leaves both ids empty and ends in the not-configured
        // hint.
        if (moduleId.isNotEmpty() && viewId.isNotEmpty()) {
            val context: Context = this
            val dialog = WaitDialog.showProgressDialog(context, "")
            ModuleHelper.getModule(context, moduleId) { model ->
                dialog.dismiss()
                if (model == null) {
                    Global.showMessage(LanguagesHelper.hintModuleNotConfigured)
                    return@getModule
                }
                if (!model.containsView(viewId)) {
                    Global.showMessage(LanguagesHelper.hintViewNotConfigure)
                    return@getModule
                }
                var initValues: JSONObject
                if (operation.optType == OperationModel.OperationType.COPY) {
                    // Copy starts from a clone of the current record without its id, so the target
                    // form gets no id from it.
                    initValues = formValues.clone()
                    initValues.remove("id") // 复制时移除id字段
                } else {
                    initValues = JSONObject()
                    // 新建时以小驼峰的当前模块Id放入当前记录的值
                    initValues.putAnyOfCrude(ModuleHelper.getSmallHumpModuleId(this.moduleId), formValues)
                    val moduleIdInitValues = moduleModel?.parseInitConditionsToInitValues(formValues)
                    moduleIdInitValues?.let { initValues.addAll(it) }
                    val initConditionsValues = operation.parseInitConditionsToInitValues(formValues)
                    initConditionsValues?.let {
                        initValues.addAll(initConditionsValues)
                    }
                    // 拜访时指定拜访类型
                    if (operation.operationId == "revisit")
                        initValues.putAnyOfCrude("revisitType", 6)
                    // 新建发票报销
                    if (operation.operationId == "createfareclaims") {
                        // Wraps the current record as a one-element JSON array, e.g. {"id":1}
                        // becomes [{"id":1}].
                        val list = listOf(formValues).toString().toJSONArray()
                        initValues.putAnyOfCrude("detail", list)
                    }
                    // OCR values are merged after all other init values and then cleared, so they
                    // apply to a single new form only.
                    if (ocrInitValues != null) {
                        initValues.addAll(ocrInitValues!!.clone())
                        ocrInitValues = null // 用后清空
                    }
                }
                var submitUrl = ""
                if (operation.submitUrl.isNotEmpty())
                    submitUrl = UrlHelper.getNormalUrl(operation.submitUrl)
                val intent = Intent(this, FormActivity::class.java)
                intent.putExtra("MODULE_ID", moduleId)
                intent.putExtra("VIEW_ID", viewId)
                intent.putExtra("FORM_VALUES", initValues.toString())
                intent.putExtra("ENTER_URL", submitUrl)
                intent.putExtra("FORM_OPERATION_TYPE", 1)
                intent.putExtra("ENTER_MENU_TEXT", enterMenuText)
                intent.putExtra("ENTER_OPERATION_ID", operation.id)
                startActivity(intent)
            }
        } else Global.showMessage(LanguagesHelper.hintViewNotConfigure)
    }

    private fun operationOCRMethod(operation: OperationModel) {
        val dialog = ActionSheetDialog2(this)
        dialog.addAction(LanguagesHelper.sheetCamera) {
            val file = ExternalStorageHelper.createPhotoPath(this)
            // The target file is kept on the activity, because only request code 2012 and the
            // result intent come back.
            ocrFilePath = file
            val intent = PhotoHelper.goCamera(this, file)
            // When no camera intent is available, nothing is launched and currentOperation is left
            // unchanged.
            if (intent != null) {
                currentOperation = operation
                startActivityForResult(intent, REQUEST_CODE_OCR_ACTION_IMAGE_CAPTURE)
            }
        }
        dialog.addAction(LanguagesHelper.sheetPhotoLibrary) {
            var intent = PhotoHelper.goAlbum(this)
            if (intent != null) {
                currentOperation = operation
                startActivityForResult(intent, REQUEST_CODE_OCR_ACTION_GET_CONTENT)
            }
        }
        dialog.show()
    }

    private fun operationOutPageMethod(operation: OperationModel) {
        val normalUrl = operation.submitUrl
        // Unlike the insert flow, this URL is used exactly as configured and is not passed through
        // UrlHelper.
        if (normalUrl.isEmpty()) {
            Global.showMessage(LanguagesHelper.hintURLNotConfigure)
            return
        }
        var fullUrl = normalUrl
        val params = operation.parseInitConditionsToParameters(formValues)
        // Picks the joiner from whether the URL already has a query. Example: "a/b" with {x: 1, y:
        // 2} becomes "a/b?x=1&y=2". With no parameters, the trailing "?" or "&" is stripped again
        // below.
        fullUrl += if (normalUrl.contains("?")) "&" else "?"
        params.forEach { (key, value) ->
            fullUrl += key + "=" + Uri.encode("$value") + "&"
        }
        if (fullUrl.endsWith("&")) {
            fullUrl = fullUrl.removeSuffix("&")
        } else if (fullUrl.endsWith("?")) {
            fullUrl = fullUrl.removeSuffix("?")
        }
        val intent = Intent(this, WebViewActivity::class.java)
        intent.putExtra("ENTER_URL", fullUrl)
        startActivity(intent)
    }
    // ============================= Operations ==================================================//
    //外勤打卡之外勤操作方法
    private fun operationOutsideRecordMethod(operation: OperationModel) {
        // The action string is also the view id that must exist in "outsite_record". Any
        // operationId not listed falls back to sign-on.
        val action = when (operation.operationId) {
            "reach" -> "outsiteRecordReach" //到达
            "depart" -> "outsiteRecordDepart" //离开
            "signout" -> "outsiteRecordSignout" //签退
            else -> "outsiteRecordSignOn" //签到
        }
        //去外勤打卡模块中查找，对应视图是否有配置
        val progressDialog = WaitDialog.showProgressDialog(this, "")
        ModuleHelper.getModule(this, "outsite_record") {
            // The dialog is closed before any check so every early return leaves the screen
            // usable.
            progressDialog.dismiss()
            it ?: return@getModule Global.showMessage(LanguagesHelper.hintModuleNotConfigured)
            if (!it.containsView(action)) return@getModule Global.showMessage(LanguagesHelper.hintViewNotConfigure)
            val enterUrl = when (operation.operationId) {
                "reach" -> UrlHelper.insertReachRecordUrl(moduleId)
                "depart" -> UrlHelper.insertDepartRecordUrl(moduleId)
                "signout" -> UrlHelper.insertSignOutRecordUrl(moduleId)
                else -> UrlHelper.insertSignOnRecordUrl(moduleId)
            }
            val intent = Intent(this, FormActivity::class.java)
            intent.putExtra("MODULE_ID", "outsite_record")
            intent.putExtra("VIEW_ID", action)
            intent.putExtra("ENTER_URL", enterUrl)
            // Links the new check-in record to this one: the key is the small-hump form of this
            // module id and the value is this record's id.
            intent.putExtra("ENTER_SUBMIT_PARAMETERS", mapOf(ModuleHelper.getSmallHumpModuleId(moduleId) to formValues.parseString("id")).toJSONObject().toString())
            intent.putExtra("FORM_OPERATION_TYPE", 1)
            intent.putExtra("ENTER_MENU_TEXT", enterMenuText) //菜单名
            intent.putExtra("ENTER_OPERATION_ID", operation.id) //操作ID
            // Request code 2007 lets the result of this child form be told apart when it returns.
            startActivityForResult(intent, REQUEST_CODE_UPDATE_FORM_VALUES)
        }
    }

    //任务操作方法
    private fun operationTaskMethod(operation: OperationModel) {
        val targetModuleId = operation.viewModuleId
        val targetViewId = operation.viewViewId
        // Both target ids must be configured; this is checked before the progress dialog appears.
        if (targetModuleId.isEmpty() || targetViewId.isEmpty()) return Global.showMessage(LanguagesHelper.hintViewNotConfigure)
        var num = formValues.parseInt("num")
        val yzazrwnum =
            formValues.parseInt("yzazrwnum")
        // Only the quantity not yet built can go into a new task: num 5 with yzazrwnum 3 leaves 2,
        // and that 2 is what is sent as the task's "num".
        num -= yzazrwnum
        // Zero or a negative remainder stops here, before any dialog or module load.
        if (num < 1) return Global.showMessage(LanguagesHelper.hintAlreadyBuiltInstallOrderAndCannotBuild)
        val progressDialog = WaitDialog.showProgressDialog(this, "")
        ModuleHelper.getModule(this, targetModuleId) {
            progressDialog.dismiss()
            it ?: return@getModule Global.showMessage(LanguagesHelper.hintModuleNotConfigured)
            if (!it.containsView(targetViewId)) return@getModule Global.showMessage(LanguagesHelper.hintViewNotConfigure)
            val taskFormValues = JSONObject()
            // The whole source record is nested under its module's small-hump key, so the task
            // form can read parent fields.
            taskFormValues.putAnyOfCrude(
                ModuleHelper.getSmallHumpModuleId(moduleId),
                formValues
            )
            moduleModel?.parseInitConditionsToInitValues(formValues)?.let { taskFormValues.addAll(it) } //模块的初始化值
            // Operation init values are added after the module's, each computed from the source
            // record.
            operation.parseInitConditionsToInitValues(formValues)?.let { taskFormValues.addAll(it) } //操作的初始化值

            // Set after the init values so the remaining quantity is the last value written to
            // "num".
            taskFormValues.putAnyOfCrude("num", num)

            val action = UrlHelper.operationDetailToTaskUrl

            val submits = mapOf("installOrderDetail.id" to formValues.parseString("id"))

            val intent = Intent(this, FormActivity::class.java)
            intent.putExtra("MODULE_ID", targetModuleId)
            intent.putExtra("VIEW_ID", targetViewId)
            intent.putExtra("FORM_VALUES", taskFormValues.toString())
            intent.putExtra("ENTER_URL", action)
            intent.putExtra("ENTER_SUBMIT_PARAMETERS", submits.toJSONObject().toString())
            intent.putExtra("FORM_OPERATION_TYPE", 1)
            intent.putExtra("ENTER_MENU_TEXT", enterMenuText) //菜单名
            intent.putExtra("ENTER_OPERATION_ID", operation.id) //操作ID
            startActivity(intent)

        }
    }

    //评审操作方法
    private fun operationReviewMethod(operation: OperationModel) {
        var targetModuleId = operation.viewModuleId
        var targetViewId = operation.viewViewId
        // If either id is missing, both fall back to the built-in review add view, so this
        // operation never stops for lack of configuration.
        if (targetModuleId.isEmpty() || targetViewId.isEmpty()) {
            targetModuleId = "review"
            targetViewId = "reviewMAdd"
        }
        val progressDialog = WaitDialog.showProgressDialog(this, "")
        ModuleHelper.getModule(this, targetModuleId) {
            progressDialog.dismiss()
            it ?: return@getModule Global.showMessage(LanguagesHelper.hintModuleNotConfigured)
            if (!it.containsView(targetViewId)) return@getModule Global.showMessage(LanguagesHelper.hintViewNotConfigure)
            // This local shadows the activity's formValues; the source record is always read
            // through this.formValues, and this object becomes the new form's initial values.
            val formValues = JSONObject()
            formValues.putAnyOfCrude(
                ModuleHelper.getSmallHumpModuleId(this.moduleId),
                this.formValues
            )
            moduleModel?.parseInitConditionsToInitValues(this.formValues)?.let { formValues.addAll(it) } //模块的初始化值
            operation.parseInitConditionsToInitValues(this.formValues)?.let { formValues.addAll(it) } //操作的初始化值

            // An empty submitUrl passes an empty ENTER_URL instead of building a URL from nothing.
            val action = if (operation.submitUrl.isEmpty()) "" else UrlHelper.getNormalUrl(operation.submitUrl)
            // moduleId here is the activity's own module, so the review is linked to this record's
            // module and id.
            val submits = mapOf("module.moduleId" to moduleId, "linkId" to this.formValues.parseString("id"))

            val intent = Intent(this, FormActivity::class.java)
            intent.putExtra("MODULE_ID", targetModuleId)
            intent.putExtra("VIEW_ID", targetViewId)
            intent.putExtra("FORM_VALUES", formValues.toString())
            intent.putExtra("ENTER_URL", action)
            intent.putExtra("ENTER_SUBMIT_PARAMETERS", submits.toJSONObject().toString())
            intent.putExtra("FORM_OPERATION_TYPE", 1)
            intent.putExtra("ENTER_MENU_TEXT", enterMenuText) //菜单名
            intent.putExtra("ENTER_OPERATION_ID", operation.id) //操作ID
            startActivity(intent)
        }
    }

    //删除操作方法
    private fun operationDeleteMethod(operation: OperationModel) {
        val dialog = AlertDialog(this).builder()
            .setTitle(LanguagesHelper.remindRemind)
            .setMsg(LanguagesHelper.remindDeleteMessage)

        dialog.setNegativeButton(LanguagesHelper.remindCancel, operationDeleteCancelListener)
        // Deletion runs only from the confirm listener; cancel leaves the record untouched.
        dialog.setPositiveButton(LanguagesHelper.remindConfirm, operationDeleteConfirmListener(this, operation))
        dialog.show()
    }


    //删除日历事件
    internal fun deleteCalender() {
        if (!PermissionHelper.checkPerissionCalendar(this)) return //无权限或拒绝
        // Only the schedule module keeps its records in the calendar; other modules return here.
        if (moduleId != "schedule") return
        val title = formValues.parseString(
            "subject",
        )
        val startDate =
            formValues.parseString("planStartDate") ?: return
        val endDate = formValues.parseString("planEndDate")
        val desc = formValues.parseString("taskDesc")
        CalendarUtil.deleteCalendarEvent(
            this,
            title,
            startDate.toDateOfServiceFormat()?.time ?: return,
            endDate.toDateOfServiceFormat()?.time,
                    desc
        )
    }

    //拍照操作方法
    private fun operationPhotographMethod(operation: OperationModel) {
        val intent = Intent(this, OutsideRecordPhotoListActivity::class.java)
        intent.putExtra("HOST_MODULE_ID", moduleId)
        intent.putExtra(
            "HOST_OBJECT_ID",
            formValues.parseString("id")
        )
        startActivity(intent)
    }

    //审批完成任务
    private fun operationCompleteTaskMethod(operation: OperationModel) {
        val dialog = WaitDialog.showProgressDialog(this, "")
        ModuleHelper.getModule(
            this,
            "my_task_wf",
            operationCompleteTaskCallback(
                this,
                dialog,
                "my_task_wf",
                "myTaskWFMCompleteTask",
                operation
            )
        )
    }

    //查看对象数据打卡操作方法
    private fun operationLookObjectDataMethod(operation: OperationModel) {
        // This local shadows the activity's moduleId: it is the module named inside the record,
        // not the module of this screen.
        val moduleId = formValues.parseString("module.moduleId")
        if (moduleId.isEmpty()) return Global.showMessage(LanguagesHelper.hintMissingConfigurationParameters)
        val progressDialog = WaitDialog.showProgressDialog(this, "")
        ModuleHelper.getModule(this, moduleId, operationLookObjectDataCallback(this, progressDialog, moduleId))
    }

    //审批流程图形化查看
    private fun operationAuditProcessChartMethod(operationModel: OperationModel) {
        val action = UrlHelper.myTaskWFSearchProcessInstanceInfo

        val submits = mutableMapOf<String, Any?>(
            "id" to formValues.parseString(
                "id"
            ),
            "moduleId" to ModuleHelper.getUnderLineModuleId(moduleId),
        )
        val progressDialog = WaitDialog.showProgressDialog(this, "")
        HttpRequestHelper.requestOfBgThreadPost(
            action,
            submits
        ) { success, data ->
            progressDialog.dismiss()
            // Both the request and the "success" flag in the response must be true before the
            // chart opens.
            if (!success || !data.parseBoolean("success")) return@requestOfBgThreadPost Global.showMessage(
                LanguagesHelper.hintFailedToGetAuditParam
            )
            val intent = Intent(
                this,
                ShowAuditProcessActivity::class.java,
            )
            intent.putExtra("PROCESS_DATA", data.toString())
            startActivity(intent)
        }
    }

    //查看位置
    private fun operationLocationMethod(operation: OperationModel) {
        // Kept on the activity because the map's result arrives later under request code 2009,
        // after this method has returned.
        currentOperation = operation
        val intent = Intent(this, BaiduMapActivity::class.java)
        intent.putExtra("ENTER_WORK_TYPE", 3)
        startActivityForResult(intent, REQUEST_CODE_OPERATION_LOCATION)
    }

    //查看运输轨迹
    private fun operationTransportLocusMethod(operation: OperationModel) {
        //加载运输轨迹数据
        val submits = mutableMapOf<String, Any>().apply {
            put("isPaging", false)
            put("mainModuleId", moduleId)
            put("order", "DESC")
            put("sort", "dateCreated")
            put("isExcludeEmp", true)
        }
        // Outbound storage records are matched by "outStorage"; every other module uses
        // "object_id".
        if (moduleId == "out_storage") submits["outStorage"] = formValues.parseString("id")
        else submits["object_id"] = formValues.parseString("id")
        val progressDialog = WaitDialog.showProgressDialog(this, "")
        StoreHelper.loadData(
            "transportState",
            submits
        ) { success, data ->
            progressDialog.dismiss()
            val jsonArray = data.parseJSONArray("data")
            // An empty track list is reported as a load failure and the map is not opened.
            if (jsonArray.length() == 0) return@loadData Global.showMessage(
                LanguagesHelper.errorLoadTransportLocusFailure
            )
            val intent = Intent(this, BaiduMapActivity::class.java)
            intent.putExtra(
                "ENTER_WORK_TYPE",
                2
            )
            intent.putExtra(
                "TRANSPORT_LOCUS_DATA",
                jsonArray.toString()
            )
            startActivity(intent)
        }
    }

    //查看关联视图
    private fun operationLinkViewMethod(operation: OperationModel) {
        val linkId = formValues.parseString("linkId")
        val linkModuleId = formValues.parseString("module.moduleId")
        // Both the linked id and its module are required; nothing is loaded if either is empty.
        if (linkId.isEmpty() || linkModuleId.isEmpty()) return Global.showMessage(LanguagesHelper.hintMissingConfigurationParameters)
        val progressDialog = WaitDialog.showProgressDialog(this, "")
        ModuleHelper.getModule(this, linkModuleId, operationLinkViewCallback(this, progressDialog, linkModuleId, linkId))
    }

    //打印这一条之打印单
    private fun operationPrintModelMethod(operation: OperationModel) {
        //打印表单数据
        val name = formValues.parseString(
            "name",
        ).let {
            // Records without a name use their subject as the printed title.
            if (it.isEmpty()) formValues.parseString("subject") else it
        }
        val id = formValues.parseString(
            "id",
        )
        val intent = Intent(this, PrintModelActivity::class.java)
        intent.putExtra("MODULE_ID", moduleId)
        intent.putExtra("OBJECT_ID", id)
        intent.putExtra("OBJECT_NAME", name)
        startActivity(intent)
    }
    /* ----------------------------------------子方法------------------------------------------ */
    /**
     * 推荐人或转交人dialog选择sheet中选择人回调后的操作
     * @param operation 选择推荐人或转交人的 操作对象
     * @param records 选择的人员 数据
     */
    private fun operationSelectedRecordMethod1(
        operation: OperationModel,
        records: List<JSONObject>
    ) {
        val url = UrlHelper.myTaskWFDelegateTasksUrl //请求url
        var delegateEmployee = "" //请求参数 delegateEmployee
        // Each selected id is wrapped in brackets and the pieces are joined with commas, e.g. ids
        // 5 and 7 give "[5],[7]". An empty list sends an empty string.
        for (item in records) {
            if (delegateEmployee.isNotEmpty()) {
                delegateEmployee = "$delegateEmployee,"
            }
            delegateEmployee = delegateEmployee + "[" + item.parseString("id") + "]"
        }
        val params: MutableMap<String, Any> = mutableMapOf()
        params["moduleId"] = ModuleHelper.getUnderLineModuleId(moduleId)
        if (enterMenuText.isNotEmpty()) {
            params["menuText"] = enterMenuText
        }
        params["operationId"] = operation.id
        // The single task id is sent as a bracketed list. An empty myTaskWFTaskId gives "[]".
        params["taskIds"] = "[$myTaskWFTaskId]"
        params["delegateEmployee"] = delegateEmployee
        // Type 1 is the value that operationSelectedRecordMethod sends for jointCheckupTask.
        params["type"] = 1

        //请求
        val progressDialog = WaitDialog.showProgressDialog((this), "")
        // The wait dialog is dismissed before either outcome is handled, so it never stays open
        // after a reply.
        HttpRequestHelper.requestOfBgThreadPost(url, params) { success, jsonObj ->
            progressDialog.dismiss()
            if (success && jsonObj.parseBoolean("success")) {
                Global.showMessage(LanguagesHelper.hintOperationSuccess)
                // On success the screen returns RESULT_OK and closes, while the single-record
                // methods reload the form instead.
                setResult(Activity.RESULT_OK)
                finish()
            } else {
                val msg = jsonObj.parseString("msg")
                // Falls back to the generic failure text when the server gives no message.
                Global.showMessage(if (msg.isEmpty()) LanguagesHelper.errorOperationFailure else msg)
            }
        }
    }

    /**
     * 推荐人或转交人dialog 选择sheet中选择人后的回调操作
     * @param operation 选择推荐人或转交人的 操作对象
     * @param record 当前选择的 数据
     */
    private fun operationSelectedRecordMethod(
        operation: OperationModel,
        record: JSONObject
    ) {
        val url: String = when {
            operation.operationId == "transfer" -> {
                UrlHelper.transferUrl(moduleId) //“转交”按钮请求的url
            }
            operation.operationId == "allocate" -> {
                UrlHelper.allocateUrl(moduleId) //“分配”按钮请求的url
            }
            operation.operationId == "jointCheckupTask" || operation.operationId == "transferHandleTask" -> {
                //审批流的联审和转交 的url与推荐人一样
                UrlHelper.myTaskWFDelegateTasksUrl
            }
            else -> ""
        }
        // An operationId outside the three branches returns without a request or a wait dialog.
        if (url.isEmpty()) {
            return
        }
        //请求参数
        val params: MutableMap<String, Any> = mutableMapOf()
        params["moduleId"] = ModuleHelper.getUnderLineModuleId(moduleId)
        if (enterMenuText.isNotEmpty()) {
            params["menuText"] = enterMenuText
        }
        params["operationId"] = operation.id
        if (operation.operationId == "transfer") { //转交
            // The dept_customer module expects a bracketed customers list and deptId, where other
            // modules expect id and owner.
            if (moduleId == "dept_customer") {
                //公海
                params["customers"] = "[" + formValues.parseString("id") + "]"
                params["deptId"] = record.parseString("id")
            } else {
                params["id"] = formValues.parseString("id")
                params["owner"] = record.parseString("id")
            }
        } else if (operation.operationId == "allocate") { //分配
            params["id"] = formValues.parseString("id")
            params["owner"] = record.parseString("id")
        } else if (operation.operationId == "jointCheckupTask"
            || operation.operationId == "transferHandleTask"
        ) { //审批流的联审和转交
            params["taskIds"] = "[$myTaskWFTaskId]"
            params["delegateEmployee"] = record.parseString("id")
            // jointCheckupTask sends type 1 and transferHandleTask sends type 2, on the same URL.
            params["type"] = if (operation.operationId == "jointCheckupTask") 1 else 2
        }

        //请求
        val progressDialog = WaitDialog.showProgressDialog((this), "")
        HttpRequestHelper.requestOfBgThreadPost(url, params) { success, jsonObj ->
            progressDialog.dismiss()
            if (success && jsonObj.parseBoolean("success")) {
                Global.showMessage(LanguagesHelper.hintOperationSuccess)
                // The form is reloaded rather than closed, so the page shows the new owner or
                // state.
                loadFormValues()
            } else {
                val msg = jsonObj.parseString("msg")
                Global.showMessage(if (msg.isEmpty()) LanguagesHelper.errorOperationFailure else msg)
            }
        }
    }

    /**
     * 分配dialog选择sheet中选择人回调 后的操作
     * @param operation 选择推荐人或者转交人的 操作对象
     * @param record 当前选择的 数据
     */
    private fun operationSelectedRecordAllocationMethod(
        operation: OperationModel,
        record: JSONObject
    ) {
        // When deptAllocateState is 1, a claim request already exists, so the validation call is
        // skipped and the claim or allocation request is sent directly.
        if (formValues.parseInt("deptAllocateState") == 1) {
            //操作之前存在申领申请
            operationCustomerApplyAndAllocationMethod(operation, record)
            return
        }
        //先调校验的接口，是否可以分配
        val url = UrlHelper.publicCustomerValidateRecoverUrl //“分配验证”url
        val params: MutableMap<String, Any> = mutableMapOf()
        params["ownerId"] = record.parseString("id")
        params["customers"] = "[" + formValues.parseString("id") + "]"
        val progressDialog = WaitDialog.showProgressDialog((this), "")
        // The callback gets operation and record so it can continue the allocation once validation
        // passes.
        HttpRequestHelper.requestOfBgThreadPost(
            url,
            params,
            operationSelectedRecordAllocationCallback(this, progressDialog, operation, record)
        )
    }

    /**
     * 客户申领 或 分配
     * @param operation 客户申领 或 分配 的操作对象
     * @param record 分配时选择的人员数据
     */
    internal fun operationCustomerApplyAndAllocationMethod(
        operation: OperationModel,
        record: JSONObject? = null
    ) {
        //请求
        val url =
            if (operation.operationId == "apply") {
                UrlHelper.publicCustomerApplyUrl
            } else {
                // Any operationId other than "apply" uses the allocation URL.
                UrlHelper.publicCustomerAllocationUrl
            }
        val params: MutableMap<String, Any> = mutableMapOf()
        // ownerId is sent only for "allocation". A null record sends an empty ownerId.
        if (operation.operationId == "allocation") {
            val ownerId = record?.parseString("id") ?: ""
            params["ownerId"] = ownerId
        }
        // The current record id is sent as a one-item bracketed list, e.g. "[12]".
        params["customers"] = "[" + formValues.parseString("id") + "]"
        params["moduleId"] = ModuleHelper.getUnderLineModuleId(moduleId)
        if (enterMenuText.isNotEmpty()) {
            params["menuText"] = enterMenuText
        }
        params["operationId"] = operation.id
        val progressDialog = WaitDialog.showProgressDialog((this), "")
        HttpRequestHelper.requestOfBgThreadPost(url, params) { success, jsonObj ->
            progressDialog.dismiss()
            if (success && jsonObj.parseBoolean("success")) {
                Global.showMessage(LanguagesHelper.hintOperationSuccess)
                // Reloading refreshes state fields such as deptAllocateState that the next action
                // reads.
                loadFormValues()
            } else {
                val msg = jsonObj.parseString("msg")
                Global.showMessage(if (msg.isEmpty()) LanguagesHelper.errorOperationFailure else msg)
            }
        }
    }

    /**
     * 申领审核：弹出“通过”、“不通过”选项
     * @param operation 审核申领 的操作对象
     */
    internal fun operationCustomerApplyAuditMethod(operation: OperationModel) {
        // Both choices carry the same operation, so pass and fail differ only in their callback.
        val dialog = ActionSheetDialog2(this)
        dialog.addAction(
            LanguagesHelper.sheetAdopt,
            operationCustomerApplyAuditAdoptCallback(this, operation)
        )
        dialog.addAction(
            LanguagesHelper.sheetNotAdopt,
            operationCustomerApplyAuditNotAdoptCallback(this, operation)
        )
        dialog.show()
    }

    /**
     * 提交发起位置
     * @param operation 操作对象
     * @param geoInfo 位置信息
     */
    private fun operationSubmitLocationMethod(
        operation: OperationModel,
        geoInfo: JSONObject
    ) {
        val completeDialog = AlertDialog(this).builder()
            .setTitle(LanguagesHelper.remindRemind)
            .setMsg(LanguagesHelper.remindSubmitLocationMessage)
        // The cancel callback takes no arguments and does not depend on geoInfo. Only the confirm
        // callback receives geoInfo.
        completeDialog.setNegativeButton(
            LanguagesHelper.remindCancel,
            operationSubmitLocationCancelCallback
        )
        completeDialog.setPositiveButton(
            LanguagesHelper.remindConfirm,
            operationSubmitLocationConfirmCallback(this, geoInfo)
        )
        completeDialog.show()
    }


    /**
     * 设置子listView(如 日志、话题等列表)
     */
    private fun initListView() {
    }


    /**
     * 推荐列表
     * @param operation 推荐列表 对应的操作
     */
    private fun operationCommentListMethod(operation: OperationModel) {
    }

    override fun onPrintCallback(code: Int) {
        print(code)
    }

    override fun onVersion(version: String?) {
        print(version)
    }

    /**
     * 分享
     * @param operation 分享 对应的操作
     */
    private fun operationShareMethod(operation: OperationModel) {
    }

    /* ---------------------------------------- 操作回调 ---------------------------------------- */
    private val operationDeleteCancelListener = View.OnClickListener { }

    /** 删除确认: base/baseDelete for this record; on success the calendar event goes too and the form closes. */
    private fun operationDeleteConfirmListener(activity: FormActivity, operation: OperationModel) = View.OnClickListener {
        val params = mutableMapOf<String, Any?>("ids" to "[\"${formValues.parseString("id")}\"]",
            "moduleId" to ModuleHelper.getUnderLineModuleId(moduleId), "operationId" to operation.id)
        if (enterMenuText.isNotEmpty()) params["menuText"] = enterMenuText
        val waitDialog = WaitDialog.showProgressDialog(activity, "")
        HttpRequestHelper.requestOfBgThreadPost(UrlHelper.baseDeleteUrl, params) { success, response ->
            waitDialog.dismiss()
            if (!success || !response.parseBoolean("success")) return@requestOfBgThreadPost Global.showMessage(LanguagesHelper.errorDeleteFailure)
            deleteCalender()
            Global.showMessage(LanguagesHelper.hintOperationSuccess)
            activity.setResult(Activity.RESULT_OK)
            activity.finish()
        }
    }

    /** 完成任务: opens the task module's complete view for this task, posting to myTaskWF/completeTask. */
    private fun operationCompleteTaskCallback(activity: FormActivity, waitDialog: WaitDialog, taskModuleId: String, taskViewId: String, operation: OperationModel) = { module: ModuleModel? ->
        waitDialog.dismiss()
        if (module == null) Global.showMessage(LanguagesHelper.hintModuleNotConfigured)
        else if (!module.containsView(taskViewId)) Global.showMessage(LanguagesHelper.hintViewNotConfigure)
        else {
            val intent = Intent(activity, FormActivity::class.java)
            intent.putExtra("MODULE_ID", taskModuleId)
            intent.putExtra("VIEW_ID", taskViewId)
            intent.putExtra("ENTER_URL", UrlHelper.myTaskWFCompleteTaskUrl)
            intent.putExtra("ENTER_SUBMIT_PARAMETERS", mapOf("taskIds" to "[$myTaskWFTaskId]").toJSONObject().toString())
            intent.putExtra("FORM_OPERATION_TYPE", 2)
            intent.putExtra("ENTER_MENU_TEXT", enterMenuText)
            intent.putExtra("ENTER_OPERATION_ID", operation.id)
            activity.startActivityForResult(intent, REQUEST_CODE_UPDATE_FORM_VALUES)
        }
    }

    /** Loads record id of module recordModuleId and shows it on the record screen. */
    private fun showRecordOfModule(activity: FormActivity, waitDialog: WaitDialog, module: ModuleModel?, recordModuleId: String, id: String) {
        val smallHumpModuleId = ModuleHelper.getSmallHumpModuleId(recordModuleId)
        val recordViewId = smallHumpModuleId + "Mview"
        if (module == null || !module.containsView(recordViewId)) {
            waitDialog.dismiss()
            return Global.showMessage(if (module == null) LanguagesHelper.hintModuleNotConfigured else LanguagesHelper.hintViewNotConfigure)
        }
        StoreHelper.loadDataById(recordModuleId, id) { success, data ->
            waitDialog.dismiss()
            if (!success) return@loadDataById Global.showMessage(LanguagesHelper.errorRequestDataFailure)
            val intent = Intent(activity, ShowRecordActivity::class.java)
            intent.putExtra(ShowRecordActivity.INTENT_EXTRA_MODULE_ID, recordModuleId)
            intent.putExtra(ShowRecordActivity.INTENT_EXTRA_VIEW_ID, recordViewId)
            intent.putExtra(ShowRecordActivity.INTENT_EXTRA_LIST_VIEW_ID, smallHumpModuleId + "Mlist")
            intent.putExtra(ShowRecordActivity.INTENT_EXTRA_PERIGON_VIEW_ID, smallHumpModuleId + "mperigonview")
            intent.putExtra(ShowRecordActivity.INTENT_EXTRA_RECORD_DATA, data.toString())
            activity.startActivity(intent)
        }
    }

    /** 查看对象: the record this one is about (module.moduleId + objectId). */
    private fun operationLookObjectDataCallback(activity: FormActivity, waitDialog: WaitDialog, objectModuleId: String) = { module: ModuleModel? ->
        showRecordOfModule(activity, waitDialog, module, objectModuleId, formValues.parseString("objectId"))
    }

    /** 来源数据: the record this one was made from (module.moduleId + linkId). */
    private fun operationLinkViewCallback(activity: FormActivity, waitDialog: WaitDialog, linkModuleId: String, linkId: String) = { module: ModuleModel? ->
        showRecordOfModule(activity, waitDialog, module, linkModuleId, linkId)
    }

    /** 分配校验: customers recovered lately ("data") need a confirmation before the allocation goes on. */
    private fun operationSelectedRecordAllocationCallback(activity: FormActivity, waitDialog: WaitDialog, operation: OperationModel, record: JSONObject) = { success: Boolean, result: JSONObject ->
        waitDialog.dismiss()
        val names = result.parseString("data")
        if (!success || !result.parseBoolean("success")) {
            val msg = result.parseString("msg")
            Global.showMessage(if (msg.isEmpty()) LanguagesHelper.errorOperationFailure else msg)
        } else if (names.isEmpty()) {
            operationCustomerApplyAndAllocationMethod(operation, record)
        } else {
            val alertDialog = AlertDialog(activity).builder().setTitle(LanguagesHelper.remindRemind)
                .setMsg(names + "距离上次回收时间不超过" + result.parseString("recoverDays") + "天，确认继续吗？")
            alertDialog.setNegativeButton(LanguagesHelper.remindCancel, View.OnClickListener { })
            alertDialog.setPositiveButton(LanguagesHelper.remindConfirm, View.OnClickListener { operationCustomerApplyAndAllocationMethod(operation, record) })
            alertDialog.show()
        }
    }

    /** Posts an operation of this record; on success the form reloads, else the server's message (or the generic one) shows. */
    private fun postOperationAndReload(activity: FormActivity, url: String, params: Map<String, Any?>) {
        val waitDialog = WaitDialog.showProgressDialog(activity, "")
        HttpRequestHelper.requestOfBgThreadPost(url, params) { success, response ->
            waitDialog.dismiss()
            if (success && response.parseBoolean("success")) {
                Global.showMessage(LanguagesHelper.hintOperationSuccess)
                loadFormValues()
            } else {
                val msg = response.parseString("msg")
                Global.showMessage(if (msg.isEmpty()) LanguagesHelper.errorOperationFailure else msg)
            }
        }
    }

    /** 申领审核 publicCustomer/applyAudit: isPass 1 adopts, 2 rejects; the form reloads on success. */
    private fun operationCustomerApplyAudit(activity: FormActivity, operation: OperationModel, isPass: Int) {
        val params = mutableMapOf<String, Any?>("customers" to "[" + formValues.parseString("id") + "]",
            "moduleId" to ModuleHelper.getUnderLineModuleId(moduleId), "operationId" to operation.id, "isPass" to isPass)
        if (enterMenuText.isNotEmpty()) params["menuText"] = enterMenuText
        postOperationAndReload(activity, UrlHelper.publicCustomerApplyAuditUrl, params)
    }

    private fun operationCustomerApplyAuditAdoptCallback(activity: FormActivity, operation: OperationModel) = { operationCustomerApplyAudit(activity, operation, 1) }

    private fun operationCustomerApplyAuditNotAdoptCallback(activity: FormActivity, operation: OperationModel) = { operationCustomerApplyAudit(activity, operation, 2) }

    private val operationSubmitLocationCancelCallback = View.OnClickListener { }

    /** 提交位置: posts the picked location (each key of GEO_INFO a parameter) with the current operation. */
    private fun operationSubmitLocationConfirmCallback(activity: FormActivity, geoInfo: JSONObject) = View.OnClickListener {
        val operation = currentOperation ?: return@OnClickListener
        val url = if (operation.submitUrl.isEmpty()) UrlHelper.updateRecordUrl(moduleId) else UrlHelper.getNormalUrl(operation.submitUrl)
        val params = mutableMapOf<String, Any?>("id" to formValues.parseString("id"),
            "moduleId" to ModuleHelper.getUnderLineModuleId(moduleId), "operationId" to operation.id)
        if (enterMenuText.isNotEmpty()) params["menuText"] = enterMenuText
        params.putAll(geoInfo.toMap())
        postOperationAndReload(activity, url, params)
    }


}

/**
 * When no module model is given, one is built from data.
 */
data class FormResult(val data: JSONObject, val showId: String, val moduleModel: ModuleModel = createModuleModel(data))

/** The module model of a record: its "moduleId", with the record as data. */
private fun createModuleModel(data: JSONObject) = ModuleModel(data.parseString("moduleId"), data)

/**
 * relaModule is the related module's JSON and relaModuleMode its model; refField is the form field
 * that refers to it, if any.
 */
class ShowDetailRef(val relaModule: JSONObject,
                    val relaModuleMode: ModuleModel,
                    val refField: FormFieldViewModel? = null)
