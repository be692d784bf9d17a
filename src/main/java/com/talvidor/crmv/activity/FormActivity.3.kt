package com.talvidor.crmv.activity

import android.app.Activity
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import com.example.lc_print_sdk.PrintUtil
import com.talvidor.crmv.Global
import com.talvidor.crmv.R
import com.talvidor.crmv.adapter.FormRecylerAdapter
import com.talvidor.crmv.dataModels.FieldModel
import com.talvidor.crmv.dataModels.OperationModel
import com.talvidor.crmv.dataModels.PerigonItemModel
import com.talvidor.crmv.extents.toJSONArray
import com.talvidor.crmv.extents.toJSONList
import com.talvidor.crmv.extents.toJSONObject
import com.talvidor.crmv.extents.toMap
import com.talvidor.crmv.extents.toStringList
import com.talvidor.crmv.helper.SoftKeyBoardListener
import com.talvidor.crmv.helper.StoreHelper
import com.talvidor.crmv.service.EventBusMessage
import com.talvidor.crmv.util.KeyboardKtUtils
import com.talvidor.crmv.viewModels.FormFieldViewModel
import com.talvidor.crmv.views.CustomDatePickerView
import com.talvidor.crmv.views.CustomSignatureView
import com.talvidor.crmv.views.CustomTitleView
import com.talvidor.crmv.views.FormPerigonView
import com.talvidor.crmv.views.OperationView
import com.talvidor.crmv.views.ShowBigPictureView
import com.talvidor.crmv.views.SpeechBlendInputTextView
import java.io.File
import org.json.JSONObject

/**
 * Form screen whose mode, module and data come entirely from intent extras. It also receives
 * printer events.
 */
class FormActivity : Activity(), PrintUtil.PrinterBinderListener {
    enum class FormOperationType {
        LOOK_FORM,
        INSERT,
        UPDATE,
        SAVE_FORM,
        BATCH_UPDATE,
        DATA_MODIFY
    }

    companion object

    val lock = Any()
    var isDidShow = false//界面是否可见
    var isOver = false
    /**
     * Counts how many times onResume has been called, including the first time the screen shows.
     */
    var num = 0// 用来记录onResume的调用次数
    var taskNum = 0

    private var fieldList = listOf<FormFieldViewModel>()
    private var perigonItemList = listOf<PerigonItemModel>()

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
                fieldViewModel.isFormulaLock = false
                fieldViewModel.isCustomPriceLock = false
                fieldViewModel.isSalesOrgPriceLock = false
                fieldViewModel.isGuanlianLock = false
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
        if (viewId.toLowerCase() == "remaintainordermdshk") {
            try {
                PrintUtil.getInstance(this)
                val instance1 = PrintUtil.getInstance(this)
                instance1.setLineSpacing(1.5f)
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

    private var currentOperation: OperationModel? = null

    // UI
    private var titleView: CustomTitleView? = null
    private var operationView: OperationView? = null
    private var listAdapter: FormRecylerAdapter? = null
    // 业务

    private var datePickerView: CustomDatePickerView? = null
    private var signatureView: CustomSignatureView? = null
    private var perigonView: FormPerigonView? = null
    private var showBigPictureView: ShowBigPictureView? = null
    private var speechInputView: SpeechBlendInputTextView? = null

    private fun initInjectViews() {
        dayinBtnF = findViewById<RelativeLayout>(R.id.dayinBtnF)
        dayinBtn = findViewById<TextView>(R.id.dayinBtn)
        this.dayinBtn?.setOnClickListener { this.goDayin() }
        titleView = findViewById(R.id.title_view) as? CustomTitleView
        listView = findViewById(R.id.list_view) as? RecyclerView
        listView?.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView?, newState: Int) {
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




    private var listView: RecyclerView? = null

    private var isHideCF = false
    private var dayinBtnF: RelativeLayout? = null
    // 进入数据
    private var dayinBtn: TextView? = null
    private var isHomeSchude = false //从schudule来的
    private var moduleId = ""
    private var viewId = ""
    private var perigonViewId = ""
    private var formOperationType = FormOperationType.LOOK_FORM
    private var formValues = JSONObject()
    private var enterTitle = ""
    private var enterUrl = ""
    private var enterSubmitParameters = mapOf<String, Any?>()
    private var enterMenuText = ""
    private var enterOperationId = ""
    private var enterFilterOperationIds = listOf<String>()
    private var detailFieldModel: FieldModel? = null

    private var myTaskWFTaskType = 0
    private var myTaskWFTaskId = ""
    private var myTaskWFAllowModify = false
    private var isBan = false

    private var isDisableOperation = false


    private var enterDetailList: List<JSONObject>? = null
    private var enterDetailEditRow: Int? = null
    private var enterSuperFormValues: JSONObject? = null

    private var snJson: JSONObject? = null
    private var isSNJiaoYan = false
    private var isTempSaveSubmit: Boolean? = null
    private var isUpdatedFormValues = false
    private var ocrFilePath: File? = null
    private var repeatUpdateUrl: String? = null
    private var repeatUpdateParameters: Map<String, Any?>? = null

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

    private val titleViewBackHandle = fun() {
        finish()
    }
    /**
     * In SAVE_FORM mode this rebuilds the module. Otherwise it triggers the first operation
     * button, and does nothing when there are none.
     */
    private val titleViewQuickHandle = fun() {
        if (formOperationType == FormOperationType.SAVE_FORM) {
            initModule()
        } else {
            if (operationView?.operations?.firstOrNull() != null) {
                operationView?.buttonAction(operationView!!.operations.first())
            }
        }
    }
    /**
     * Rewrites this activity's own intent and then re-reads it, so VIEW_ID and ChaiFen_MODEL
     * change while every other extra keeps its original value. Nothing happens when no stored view
     * id is found.
     */
    private val titViewRightChaiFenHandle = fun() {
        val instance = SharedPreferenceUtils.getSP()
        val SNDetailViewID = instance.get(SharedPreferenceBean.FormActivity, "")
        if (SNDetailViewID == null) {
            return
        }else{
            intent.putExtra("VIEW_ID",   SNDetailViewID)
            intent.putExtra("ChaiFen_MODEL",true)
            // initEnterData must run before initModule so that the module is rebuilt with the new
            // viewId and isHideCF.
            initEnterData()
            this.initModule()
        }
    }


    // 提交按钮
    private val titleViewRightHandle = fun() {

        // When currentOperation is null, the else branch runs.
        when (currentOperation?.onFormValuesSubmit) {
            // 直接提交
            OperationSubmitType.GOTOACTION,
            OperationSubmitType.GOTOACTIONNOFORMVALUES -> {
                currentOperation?.doAction()
            }
            // 完成自助任务
            OperationSubmitType.DOMYWORKFLOWTASKNOUPDATE -> {

                Toast.makeText(this, "是否完成自助任务", Toast.LENGTH_SHORT).show()
            }

            // 更新数据
            OperationSubmitType.UPDATE -> {

                // formValues must hold an "id" key, because org.json getString throws when the key
                // is absent. The screen closes only after a successful update.
                StoreHelper.updateDataById(moduleId, formValues.getString("id"), formValues) { success, content ->
                    if (success == true) {
                        Global.showMessage("编辑成功")
                        finish()
                    } else {
                        Global.showMessage(content)
                    }
                }
            }
            // 文件上传
            OperationSubmitType.FILEUPLOAD -> {
                Global.showMessage("文件上传")
            }
            else -> {
                Global.showMessage("无事件")
            }
        }
    }

    private var eventHandler: ((EventBusMessage) -> Unit)? = null
}
