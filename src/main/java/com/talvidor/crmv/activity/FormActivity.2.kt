package com.talvidor.crmv.activity

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import com.example.lc_print_sdk.PrintUtil
import com.google.zxing.activity.CaptureActivity
import com.talvidor.crmv.Global
import com.talvidor.crmv.dataModels.FieldModel
import com.talvidor.crmv.dataModels.OperationModel
import com.talvidor.crmv.dataModels.PerigonItemModel
import com.talvidor.crmv.dataModels.ViewModel
import com.talvidor.crmv.extents.parseString
import com.talvidor.crmv.extents.toJSONObject
import com.talvidor.crmv.extents.toStringOfServicePattern
import com.talvidor.crmv.helper.FieldHelper
import com.talvidor.crmv.helper.LanguagesHelper
import com.talvidor.crmv.helper.ParametersHelper
import com.talvidor.crmv.service.EventBusMessage
import com.talvidor.crmv.service.EventBusMessageType
import com.talvidor.crmv.viewModels.FormFieldViewModel
import com.talvidor.crmv.views.FormPerigonView
import com.talvidor.crmv.views.ShowBigPictureView
import java.util.Date

class FormActivity : Activity(), PrintUtil.PrinterBinderListener {

    internal var currentEditField: FormFieldViewModel? = null

    var viewModel: ViewModel? = null

    /**
     * 关联唯一性验证是否通过
     * */
    private var isPassAssociateRequiredOfUnique = false

    internal var isTempSaveSubmit: Boolean? = null

    private var fieldList: List<FormFieldViewModel> = emptyList()

    internal var perigonView: FormPerigonView?=null

    private var showBigPictureView: ShowBigPictureView? = null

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
        submitFormOfValidate()
    }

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
        val baseURL = ParametersHelper.getURLOfURLAndCfg(url, cfg, realTimeFormValues)
        // Shows a hint instead of opening an empty page when the URL cannot be built.
        if (baseURL.isEmpty()) {
            Global.showMessage(LanguagesHelper.getHintURLNotConfigure())
            return
        }
        startActivity(Intent(this@FormActivity, WebViewActivity::class.java).also { it.putExtra("ENTER_URL", baseURL) })
    }

    private val fieldSplitterOpenHandle = fun(field: FormFieldViewModel) {     //展开或收起分组

        for (index in fieldList.indices) {

            val item = fieldList[index]

            // Walks fieldList in list order, skipping rows up to the clicked splitter. The first
            // splitter after it ends the group, so this relies on fieldList being sorted by
            // ascending index.
            if (item.index <= field.index) continue

            if (item.fieldModel.xtype == FieldModel.FieldType.SPLITTER && item.index > field.index) break

            // Rows are shown when the splitter is open and hidden when it is closed.
            item.hiddenOfSplitter = !field.splitterIsOpen

        }
        refreshListView()
    }

    private val fieldClearHandle = fun(field: FormFieldViewModel) {     //控件清除值事件
        // Only cached select fields clear their child fields; the list is refreshed in every case.
        if (field.fieldModel.xtype == FieldModel.FieldType.SELECT_FIELD
                && field.fieldModel.isCacheClient)
            clearChildFields(field)
        refreshListView()
    }

    private val fieldScanHandle = fun(field: FormFieldViewModel) {     //扫码事件

        // This must be set before launching, so the scan result can be written into this field.
        currentEditField = field

        // onActivityResult has to check this same request code to pick up the scan.
        startActivityForResult(Intent(this@FormActivity, CaptureActivity::class.java), 2010)

    }

    private val fieldCallHandle = fun(field: FormFieldViewModel) {    //打电话事件
        // Dialing is offered only on read-only phone or fixed-phone fields.
        if (!(field.readOnly && (field.fieldModel.isPhone || field.fieldModel.isFixedPhone))) return

        callTelephone(field)
    }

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

    private var fieldCompleteEditingHandler = fun(field: FormFieldViewModel, value: String) {     //编辑完成事件

        val realTimeFormValues = realTimeFormValues
        // Linkage regexes are filtered against the current form values, so which rules apply
        // depends on the other fields.
        val linkageRegexList = FieldHelper.filterLinkageRegexList(field.linkageRegexList, realTimeFormValues)
        // Invalid input is still stored. It is only flagged as unqualified so the form can mark
        // it.
        field.unqualified = !FieldHelper.validateFieldValueOfBase(field.fieldModel, value, linkageRegexList)
        setFieldValue(field, value)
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

    private val fieldDecode = fun(field: FormFieldViewModel, value: Any) {
        setFieldValue(field, value)
    }

    private val fieldSelectCacheRangeLinkageHandle = fun(field: FormFieldViewModel) {  //缓存联动

        fieldSelectCacheRangeLinkage(field)
    }

    private val fieldSelectListSetValueToRelevanceHandle = fun(field: FormFieldViewModel) {  //关联

        fieldSelectListSetValueToRelevance(field)
    }

    private val copyTo = fun(field: FormFieldViewModel) {  //复制到

        fieldCopyTo(field)
    }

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
            val required = FieldHelper.validateFieldValueOfRequiredCondition(fieldViewModel.fieldModel, null, realTimeFormValues, true)
            fieldViewModel.requiredOfRequiredCondition = required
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
            val operationId = operationModel.operationId.toLowerCase()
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

    private val datePickerViewSelectedDateHandle = fun(date: Date) {
        val formatDate = date.toStringOfServicePattern()
        // If no field is being edited, the picked date is dropped.
        setFieldValue(currentEditField ?: return, formatDate)
    }

    private val signatureViewSubmitSignatureHandle = fun(signature: String) {
        setFieldValue(currentEditField ?: return, signature)
    }

    private val speechInputViewEndEditingHandle = fun(value: String) {

        // Without a field being edited, spoken input is dropped.
        val editField = currentEditField ?: return

        // Same validation as manual editing, so spoken input is checked the same way.
        val realTimeFormValues = realTimeFormValues
        val linkageRegexList = FieldHelper.filterLinkageRegexList(editField.linkageRegexList, realTimeFormValues)
        editField.unqualified = !FieldHelper.validateFieldValueOfBase(editField.fieldModel, value, linkageRegexList)
        setFieldValue(editField, value)
    }

    private val perigonViewSelectItemHandle = fun(item: PerigonItemModel) {
        // Picking an item only hides the panel.
        perigonView?.visibility = View.GONE
    }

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

}
