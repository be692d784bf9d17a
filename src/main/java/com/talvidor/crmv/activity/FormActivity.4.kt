package com.talvidor.crmv.activity

import android.app.Activity
import android.view.View
import android.widget.TextView
import com.example.lc_print_sdk.PrintUtil
import com.talvidor.crmv.Global
import com.talvidor.crmv.dataModels.FieldModel
import com.talvidor.crmv.dataModels.ModuleModel
import com.talvidor.crmv.dataModels.OperationModel
import com.talvidor.crmv.dataModels.PerigonItemModel
import com.talvidor.crmv.dataModels.ViewModel
import com.talvidor.crmv.helper.LanguagesHelper
import com.talvidor.crmv.helper.ModuleHelper
import com.talvidor.crmv.service.EventBusMessage
import com.talvidor.crmv.service.EventBusService
import com.talvidor.crmv.viewModels.FormFieldViewModel
import com.talvidor.crmv.views.CustomDatePickerView
import com.talvidor.crmv.views.CustomSignatureView
import com.talvidor.crmv.views.CustomTitleView
import com.talvidor.crmv.views.FormPerigonView
import com.talvidor.crmv.views.OperationView
import com.talvidor.crmv.views.SpeechBlendInputTextView
import java.util.Date
import org.json.JSONObject

/**
 * This screen shows the fields of one view of a module. formOperationType switches it between look
 * mode with an operation menu and the edit modes with a save or submit action.
 */
class FormActivity : Activity(), PrintUtil.PrinterBinderListener {

    /**
     * LOOK_FORM is the default. BATCH_UPDATE marks every field as batch update, and INSERT is the
     * only type that loads values through setFieldValues.
     */
    enum class FormOperationType {
        LOOK_FORM,
        INSERT,
        UPDATE,
        SAVE_FORM,
        BATCH_UPDATE,
        DATA_MODIFY
    }

    // Views

    private var titleView: CustomTitleView? = null
    private var dayinBtn: TextView? = null
    private var operationView: OperationView? = null
    private var datePickerView: CustomDatePickerView? = null
    private var signatureView: CustomSignatureView? = null
    private var speechInputView: SpeechBlendInputTextView? = null
    private var perigonView: FormPerigonView? = null

    // Data

    private var moduleId = ""
    private var viewId = ""
    private var perigonViewId = ""
    private var formOperationType = FormOperationType.LOOK_FORM
    private var formValues = JSONObject()

    /**
     * When this is empty, the view's title is used.
     */
    private var enterTitle = "" // 进入FormActivity，设置的标题
    private var operationList = listOf<OperationModel>() // 操作列表
    private var fieldList = listOf<FormFieldViewModel>() // ListView列表

    private var perigonItemList = listOf<PerigonItemModel>() // 周边视图列表

    private var moduleModel: ModuleModel? = null
    private var viewModel: ViewModel? = null

    private var isHideCF = false

    private var eventService: EventBusService? = null
    private var eventHandler: (EventBusMessage) -> Unit

    // 字段处理闭包

    private val fieldFormulaCalculateHandle: (FormFieldViewModel) -> Unit
    private val fieldFormulaCalculateOfUpdateDetailHandle: (FormFieldViewModel) -> Unit
    private val fieldSelectLinkageHandle: (FormFieldViewModel) -> Unit
    private val fieldFindOwnerBlock: (FormFieldViewModel) -> Unit
    private val fieldSelectLinkageHandle1: (FormFieldViewModel) -> Unit
    private val fieldSelectRangeLinkageHandle: (FormFieldViewModel) -> Unit
    private val fieldDecode: (FormFieldViewModel, Any) -> Unit
    private val fieldSelectCacheRangeLinkageHandle: (FormFieldViewModel) -> Unit
    private val fieldSelectListSetValueToRelevanceHandle: (FormFieldViewModel) -> Unit
    private val copyTo: (FormFieldViewModel) -> Unit
    private val fieldSelectListSetValueToLinkageConditionHandle: (FormFieldViewModel) -> Unit
    private val fieldSelectListPullDetailHandle: (FormFieldViewModel) -> Unit
    private val refListHandle: (FormFieldViewModel) -> Unit
    private val fieldClearLinkageClearFieldsHandle: (FormFieldViewModel) -> Unit
    private val fieldCustomPriceHandle: (FormFieldViewModel) -> Unit
    private val fieldSalesOrgPriceHandler: (FormFieldViewModel) -> Unit
    private val fieldShouldSetFieldValueHandle: (FormFieldViewModel) -> Unit
    private val fieldIsNeedQueryBusinessInfoHandler: (FormFieldViewModel) -> Boolean
    private val fieldRequiredConditionValidateHandler: (FormFieldViewModel) -> Unit
    private val fieldStatisticsValueCondHandler: (FormFieldViewModel) -> Unit
    private val fieldLinkagePullDetailHandler: (FormFieldViewModel) -> Unit

    private val operationViewDidSelectItemHandle: (OperationModel) -> Unit
    private val datePickerViewSelectedDateHandle: (Date) -> Unit
    private val signatureViewSubmitSignatureHandle: (String) -> Unit
    private val speechInputViewEndEditingHandle: (String) -> Unit
    private val perigonViewSelectItemHandle: (PerigonItemModel) -> Unit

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
            titleView?.title = viewModel.title
        }
        // The view id is compared case-insensitively. The work-order detail view shows the print
        // button and returns early, so it skips the operation menu, the submit title and hiddenCha
        // below.
        when (viewId.toLowerCase()) {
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
        titleView?.hiddenCha(isHideCF)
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
        signatureView?.bindSubmitSignature(signatureViewSubmitSignatureHandle)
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
        perigonView?.modelList = perigonItemList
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
            val viewModel = FormFieldViewModel(fieldModel, formOperationType == FormOperationType.LOOK_FORM, index)

            if (fieldModel.label == "商机明细") {
                System.out.print("ggg")
            }
            // 工单
            if (fieldModel.name == "repairTasks.decode") {
                // 工单明细
                when (viewId.toLowerCase()) {
                    "remaintainordermdshk" -> {
                        viewModel.dayin = true
                    }
                    else -> {
                    }
                }
            }

            viewModel.isFormulaLock = true

            // Every field gets the same handler set. Only this flag and the one above depend on
            // the operation type.
            viewModel.isBatchUpdate = this.formOperationType == FormOperationType.BATCH_UPDATE
            viewModel.bindFindOwnerBlock(fieldFindOwnerBlock)
            viewModel.bindFormulaCalculate(fieldFormulaCalculateHandle)
            viewModel.bindFormulaCalculateOfUpdateDetail(fieldFormulaCalculateOfUpdateDetailHandle)
            viewModel.bindSelectLinkage(fieldSelectLinkageHandle)
            viewModel.bindSelectLinkage1(fieldSelectLinkageHandle1)
            viewModel.bindSelectRangeLinkage(fieldSelectRangeLinkageHandle)
            viewModel.bindDecodeBlock(fieldDecode)
            viewModel.bindSelectCacheRangeLinkage(fieldSelectCacheRangeLinkageHandle)
            viewModel.bindSelectListSetValueToRelevance(fieldSelectListSetValueToRelevanceHandle)
            viewModel.bindCopyToBlock(copyTo)
            viewModel.bindSelectListSetValueToLinkageCondition(fieldSelectListSetValueToLinkageConditionHandle)
            viewModel.bindSelectListPullDetail(fieldSelectListPullDetailHandle)
            viewModel.bindLoadRecordBlock(refListHandle)
            viewModel.bindClearLinkageClearFields(fieldClearLinkageClearFieldsHandle)
            viewModel.bindCustomPrice(fieldCustomPriceHandle)
            viewModel.bindSalesOrgPrice(fieldSalesOrgPriceHandler)
            viewModel.bindShouldSetFieldValue(fieldShouldSetFieldValueHandle)
            viewModel.bindIsNeedQueryBusinessInfo(fieldIsNeedQueryBusinessInfoHandler)
            viewModel.bindRequiredConditionValidate(fieldRequiredConditionValidateHandler)
            viewModel.bindStatisticsValueCond(fieldStatisticsValueCondHandler)
            viewModel.bindLinkagePullDetail(fieldLinkagePullDetailHandler)

            viewModel
        }

        // 设置字段的隐藏和显示
        isStart = false
        for (viewModel in fieldList) {

            if (viewModel.fieldModel.xtype == FieldModel.FieldType.SPLITTER) {

                if (viewModel.fieldModel.name == "start") {
                    // Fields after a "start" splitter are hidden unless the group is expanded by
                    // default. A second "start" with no "end" between them overwrites this state
                    // rather than nesting.
                    isStart = !viewModel.fieldModel.defExpanded
                    viewModel.hiddenOfSplitter = false

                    // 显示分割开关
                    val nextViewModel = fieldList.getOrNull(viewModel.index + 1)
                    // The expand toggle is disabled when the very next field is the matching "end"
                    // splitter, since that group has nothing to show. The lookup uses index + 1,
                    // which matches list position because the list comes from mapIndexed.
                    viewModel.isSplitterOpenEnable = !(nextViewModel != null && nextViewModel.fieldModel.xtype == FieldModel.FieldType.SPLITTER && nextViewModel.fieldModel.name == "end")

                    // 分割开关状态
                    viewModel.isSplitterIsOpen = viewModel.fieldModel.defExpanded
                } else if (viewModel.fieldModel.name == "end") {
                    // 分割的结束使用
                    viewModel.hiddenOfSplitter = true
                    // The "end" row itself is always hidden. Resetting here makes the fields after
                    // it visible again, even when no "start" came before it.
                    isStart = false
                }

                continue
            }

            // Fields outside any start/end pair take false here and stay visible. Splitter rows
            // skip this line and keep the flags set above.
            viewModel.hiddenOfSplitter = isStart
        }

        // Refresh runs after the visibility pass, so the list is first drawn with the splitter
        // state applied.
        refreshListView()

    }

}
