package com.talvidor.crmv.activity

import android.app.Activity
import android.content.Intent
import android.view.View
import com.talvidor.crmv.Global
import com.talvidor.crmv.adapter.ListListAdapter
import com.talvidor.crmv.dataModels.MenuModel
import com.talvidor.crmv.dataModels.ModuleModel
import com.talvidor.crmv.dataModels.OperationModel
import com.talvidor.crmv.dialogs.ActionSheetDialog2
import com.talvidor.crmv.extents.addAll
import com.talvidor.crmv.extents.clone
import com.talvidor.crmv.extents.parseBoolean
import com.talvidor.crmv.extents.parseString
import com.talvidor.crmv.extents.putAnyOfCrude
import com.talvidor.crmv.extents.toJSONArray
import com.talvidor.crmv.extents.toJSONObject
import com.talvidor.crmv.helper.ExternalStorageHelper
import com.talvidor.crmv.helper.HttpRequestHelper
import com.talvidor.crmv.helper.LanguagesHelper
import com.talvidor.crmv.helper.ModuleHelper
import com.talvidor.crmv.helper.OffLineHelper
import com.talvidor.crmv.helper.PhotoHelper
import com.talvidor.crmv.helper.UrlHelper
import com.talvidor.crmv.views.BatchOperationView
import com.talvidor.crmv.views.CustomTitleView
import com.talvidor.crmv.views.ListSearchOperationBar
import com.talvidor.crmv.views.PayMoneyCodeView
import com.talvidor.crmv.widget.WaitDialog
import com.talvidor.crmv.widget.view.AlertDialog
import java.io.File
import org.json.JSONObject

/**
 * List screen that runs left-swipe row operations and hosts the batch operation view; row
 * positions and the pending operation are kept as state here.
 */
class ListActivity2 : Activity() {
    private var batchOperationView: BatchOperationView? = null
    private var codeBarView: PayMoneyCodeView? = null
    private var currentOperation: OperationModel? = null
    private var leftSwipeRecord: JSONObject? = null
    private var listAdapter: ListListAdapter? = null
    private var menuModel: MenuModel? = null
    private var moduleModel: ModuleModel? = null
    private var ocrFilePath: File? = null
    private var ocrInitValues: JSONObject? = null
    private var searchOperationBar: ListSearchOperationBar? = null
    /**
     * Zero is the value restored when the batch operation view closes.
     */
    private var selectType = 0
    private var titleView: CustomTitleView? = null
    private var moduleId = ""
    /**
     * Linked sets keep row positions in the order they were added, with no duplicates.
     */
    private val selectedRowsSet: MutableSet<Int> = LinkedHashSet()
    private val qualifiedRowsSet: MutableSet<Int> = LinkedHashSet()

    /**
     * Delete is matched by operation id before the operation type is looked at, so a "delete"
     * operation always takes the delete path. When the service check reports the operation as
     * forbidden, nothing further runs.
     */
    private fun leftSwipeOperationMethod(operationModel: OperationModel, record: JSONObject, position: Int) {
        val dialog = WaitDialog.showProgressDialog(this, "")
        operationModel.isForbiddenOfService(record) { isForbiddenOfService: Boolean ->
            dialog.dismiss()
            if (isForbiddenOfService) {
                return@isForbiddenOfService
            }
            if (operationModel.operationId != "delete") {
                when (operationModel.optType) {
                    OperationModel.OperationType.BATCH_OPERATION -> leftSwipeOperationOperateMethod(position, record, operationModel)
                    OperationModel.OperationType.UPDATE -> leftSwipeOperationUpdateMethod(operationModel, record)
                    OperationModel.OperationType.INSERT, OperationModel.OperationType.COPY -> leftSwipeOperationInsertAndCopyMethod(operationModel, record)
                    OperationModel.OperationType.OUT_PAGE -> leftSwipeOperationOutPageMethod(operationModel, record)
                    OperationModel.OperationType.OCR -> leftSwipeOperationOCRMethod(operationModel, record)
                    OperationModel.OperationType.CONFIRM_MENU -> leftSwipeOperationConfirmUpdateMethod(operationModel, record)
                    else -> {
                    }
                }
            } else {
                leftSwipeOperationDeleteMethod(position, record)
            }
        }
    }

    /**
     * The view id is chosen in this order: the module's small-hump id plus "medit"; the
     * operation's own view when mobile is enabled, or small-hump id plus "mcomplete" for
     * "complete"; then a non-empty row-calculated view id overrides all of these.
     */
    private fun leftSwipeOperationUpdateMethod(operationModel: OperationModel, record: JSONObject) {
        var viewId = ModuleHelper.getSmallHumpModuleId(moduleId)
        viewId += "medit"
        if (operationModel.enableMobile) {
            viewId = operationModel.viewViewId
        } else if (operationModel.operationId == "complete") {
            viewId = ModuleHelper.getSmallHumpModuleId(moduleId)
            viewId += "mcomplete"
        }
        val calculateViewId = operationModel.calculateRowEditViewId(record)
        if (calculateViewId.isNotEmpty()) {
            viewId = calculateViewId
        }
        // Without a loaded module, only an empty view id is rejected.
        if (viewId.isEmpty() || moduleModel != null && !moduleModel!!.containsView(viewId)) {
            Global.showMessage(LanguagesHelper.hintViewNotConfigure)
            return
        }
        var enterUrl = ""
        if (operationModel.submitUrl.isNotEmpty()) {
            enterUrl = UrlHelper.getNormalUrl(operationModel.submitUrl)
        } else if (operationModel.operationId == "complete") {
            enterUrl = UrlHelper.completeUrl(moduleId)
        }
        val parameters = mutableMapOf<String, Any?>()
        // Form type 2 is the default and 4 is used for many-record operations. An offline-inserted
        // record forces 1 whatever was set before.
        var formOperationType = 2
        if (operationModel.optRecordType == OperationModel.OperationRecordType.MANY) {
            // A single id wrapped as a JSON array string, e.g. id 42 gives ["42"].
            parameters += "ids" to "[\"" + record.parseString("id") + "\"]"
            formOperationType = 4
        } else if (operationModel.operationId.toLowerCase().endsWith("re-audit")) {
            parameters += "isReAudit" to true
        }
        if (record.parseBoolean("location_offline_insert")) {
            //离线编辑
            formOperationType = 1
        }

        val intent = Intent(this, FormActivity::class.java).apply {
            putExtra("MODULE_ID", moduleId)
            putExtra("VIEW_ID", viewId)
            putExtra("FORM_VALUES", record.toString())
            putExtra("ENTER_URL", enterUrl)
            putExtra("ENTER_SUBMIT_PARAMETERS", parameters.toJSONObject().toString())
            putExtra("FORM_OPERATION_TYPE", formOperationType)
            putExtra("ENTER_MENU_TEXT", menuModel?.title)
            putExtra("ENTER_OPERATION_ID", operationModel.id)
        }
        // Request code 1001 marks offline-inserted records of an offline module. Every other edit
        // uses 1006.
        if (OffLineHelper.isOffLineMoudel(this, moduleModel!!.moduleId) && record.parseBoolean("location_offline_insert")) {
            startActivityForResult(intent, 1001)
        } else {
            startActivityForResult(intent, 1006)
        }
    }

    /**
     * Mobile-enabled operations name their own target module and view. Otherwise the known
     * operation ids map to a suffixed child module, e.g. "follow" on module m gives m + "_follow",
     * with a view of its small-hump id plus "MAdd". Any other id leaves both empty and stops with
     * a message.
     */
    private fun leftSwipeOperationInsertAndCopyMethod(operationModel: OperationModel, record: JSONObject) {
        var moduleId2 = ""
        var viewId2 = ""
        if (operationModel.enableMobile) {
            moduleId2 = operationModel.viewModuleId
            viewId2 = operationModel.viewViewId
        } else if (operationModel.operationId == "follow") {
            moduleId2 = moduleId + "_follow"
            viewId2 = ModuleHelper.getSmallHumpModuleId(moduleId2)
            viewId2 += "MAdd"
        } else if (operationModel.operationId == "revisit") {
            moduleId2 = moduleId + "_revisit"
            viewId2 = ModuleHelper.getSmallHumpModuleId(moduleId2)
            viewId2 += "MAdd"
        } else if (operationModel.operationId == "feedback") {
            moduleId2 = moduleId + "_feed_back"
            viewId2 = ModuleHelper.getSmallHumpModuleId(moduleId2)
            viewId2 += "MAdd"
        } else if (operationModel.operationId == "financeincome") {
            moduleId2 = moduleId + "_income"
            viewId2 = ModuleHelper.getSmallHumpModuleId(moduleId2)
            viewId2 += "MAdd"
        } else if (operationModel.operationId == "createfareclaims") {
            moduleId2 = "fare_claims"
            viewId2 = "fareClaimsMAdd"
        }
        if (moduleId2.isEmpty() || viewId2.isEmpty()) {
            Global.showMessage(LanguagesHelper.hintViewNotConfigure)
            return
        }
        val dialog = WaitDialog.showProgressDialog(this, "")
        val finalMoudeExist = moduleId2
        val finalViewId2 = viewId2
        // Module lookup is asynchronous, so the wait dialog is closed first thing in the callback.
        ModuleHelper.getModule(this, moduleId2) { findedModule: ModuleModel? ->
            dialog.dismiss()
            if (findedModule == null) {
                //查找不到子模块
                Global.showMessage(LanguagesHelper.hintModuleNotConfigured)
                return@getModule
            }
            //查找不到视图
            if (!findedModule.containsView(finalViewId2)) {
                Global.showMessage(LanguagesHelper.hintViewNotConfigure)
                return@getModule
            }

            //初始过滤条件
            val initValues: JSONObject
            // A copy starts from a clone of the row with its id removed, so the source record is
            // not referenced.
            if (operationModel.optType == OperationModel.OperationType.COPY) {
                val oldValues = record.clone()
                oldValues.remove("id")
                initValues = oldValues
            } else {
                // For insert, the initial values are built in this order: the row under the
                // current module's small-hump key, then the parent module's conditions, then the
                // operation's conditions.
                initValues = JSONObject()

                //将当前数据作为新建数据初始值
                initValues.putAnyOfCrude(ModuleHelper.getSmallHumpModuleId(this@ListActivity2.moduleId), record)

                //获取从父模块过滤条件得到的子模块过滤条件
                val mapFromCurrentModuleConditions = moduleModel?.parseInitConditionsToInitValues(record)
                if (mapFromCurrentModuleConditions != null) {

                    initValues.addAll(mapFromCurrentModuleConditions)
                }

                var mapFromCurrentConditions: JSONObject? = operationModel.parseInitConditionsToInitValues(record)
                if (mapFromCurrentConditions == null) mapFromCurrentConditions = JSONObject()
                initValues.addAll(mapFromCurrentConditions)
                if (operationModel.operationId == "revisit") {
                    //标识回访类型
                    initValues.putAnyOfCrude("revisitType", 6)
                }
                // Fare claims get a one-element "detail" array built from the operation's
                // condition values.
                if (operationModel.operationId == "createfareclaims" || operationModel.operationId == "fare") {
                    if (mapFromCurrentConditions != null) {
                        initValues.putAnyOfCrude("detail", listOf(mapFromCurrentConditions).toJSONArray())
                    } else {
                        initValues.putAnyOfCrude("detail", listOf(record).toJSONArray())
                    }
                }

                //OCR带回的数据
                if (ocrInitValues != null) {
                    //将ocr初始值添加到初始条件
                    initValues.addAll(this@ListActivity2.ocrInitValues!!.clone())
                    //清空缓存
                    ocrInitValues = null
                    leftSwipeRecord = null
                }
            }
            val url = if (operationModel.submitUrl.isEmpty()) "" else UrlHelper.getNormalUrl(operationModel.submitUrl)
            val intent = Intent(this@ListActivity2, FormActivity::class.java)
            intent.putExtra("MODULE_ID", finalMoudeExist)
            intent.putExtra("VIEW_ID", finalViewId2)
            intent.putExtra("FORM_VALUES", initValues.toString())
            intent.putExtra("ENTER_URL", url)
            intent.putExtra("FORM_OPERATION_TYPE", 1)
            intent.putExtra("ENTER_MENU_TEXT", menuModel?.title)
            intent.putExtra("ENTER_OPERATION_ID", operationModel.id)
            // A result is requested only when copying inside the same module. Forms for other
            // modules are started without one.
            if (operationModel.optType == OperationModel.OperationType.COPY && finalMoudeExist == moduleId)
                startActivityForResult(intent, 1002)
            else
                startActivity(intent)
        }
    }

    /**
     * The photo path is stored before the camera opens. The operation and the row are stored only
     * when an intent could be created: 1007 for camera, 1008 for album.
     */
    private fun leftSwipeOperationOCRMethod(operationModel: OperationModel, record: JSONObject) {
        val sheetDialog = ActionSheetDialog2(this)
        sheetDialog.addAction(LanguagesHelper.sheetCamera) {
            val ocrFile = ExternalStorageHelper.createPhotoPath(this@ListActivity2)
            this@ListActivity2.ocrFilePath = ocrFile
            val cameraIntent = PhotoHelper.goCamera(this@ListActivity2, ocrFile)
            if (cameraIntent != null) {
                this@ListActivity2.currentOperation = operationModel
                this@ListActivity2.leftSwipeRecord = record
                startActivityForResult(cameraIntent, 1007)
            }
        }
        //读取相册
        sheetDialog.addAction(LanguagesHelper.sheetPhotoLibrary) {
            val albumIntent = PhotoHelper.goAlbum(this)
            if (albumIntent != null) {
                this@ListActivity2.currentOperation = operationModel
                this@ListActivity2.leftSwipeRecord = record
                startActivityForResult(albumIntent, 1008)
            }
        }
        sheetDialog.show()
    }

    private fun leftSwipeOperationOutPageMethod(operationModel: OperationModel, record: JSONObject) {
        val submitUrl = operationModel.submitUrl

        //跳转页面地址
        var url = submitUrl
        // An operation with no configured address stops here with a message.
        if (url.isEmpty()) {
            Global.showMessage(LanguagesHelper.hintURLNotConfigure)
            return
        }
        val parameters = operationModel.parseInitConditionsToParameters(record)

        //添加参数
        url += if (submitUrl.contains("?"))"&" else "?"
        for ((key, value) in parameters) {
            url += key + "=" + value + "&"
        }
        if (url.endsWith("&")) {
            url = url.removeSuffix("&")
        } else if (url.endsWith("?")) {
            url = url.removeSuffix("?")
        }
        val intent = Intent(this, WebViewActivity::class.java)
        intent.putExtra("ENTER_URL", url)
        startActivity(intent)
    }

    private fun leftSwipeOperationConfirmUpdateMethod(operationModel: OperationModel, record: JSONObject) {
        // The "ysb" operation posts the row id to the service address plus the submit path and
        // shows the returned image URL in the code view. Any other operation asks for confirmation
        // first.
        val isApplePayOperation = operationModel.operationId == "ysb"
        if (isApplePayOperation) {
            val verify = UrlHelper.getServiceAddress() + operationModel.submitUrl
            if (operationModel.submitUrl.isEmpty()) {
                Global.showMessage("未配置收款码地址")
                return
            }
            //获取二维码
            val dialog = WaitDialog.showProgressDialog(this, "")
            HttpRequestHelper.requestOfBgThreadPost(verify, mapOf("id" to record.parseString("id")), { isSuccess: Boolean, jo: JSONObject ->
                dialog.dismiss()
                // A transport failure and a false "success" flag are both reported: the server's
                // "msg" when present, otherwise the generic failure text.
                if (!isSuccess || !jo.parseBoolean("success")) {
                    val msg = jo.parseString("msg")
                    Global.showMessage(if (msg.isEmpty()) LanguagesHelper.errorOperationFailure else msg)
                } else {
                    val httpFileUrl = jo.parseString("httpFileUrl")
                    this.codeBarView?.visibility = View.VISIBLE
                    this.codeBarView?.setImage(httpFileUrl)
                    print(httpFileUrl)
                }

            })
        } else {
            var message = operationModel.confirmText
            // Without configured confirm text, a message built from the operation's label is used.
            if (message.isEmpty()) {
                message = LanguagesHelper.remindCustomConfirmMessage(operationModel.text)
            }
            val alertDialog = AlertDialog(this).builder()
                    .setTitle(LanguagesHelper.remindRemind).setMsg(message)
            // Cancel only closes the dialog. Confirm submits the operation for this row.
            alertDialog.setNegativeButton(LanguagesHelper.remindCancel, View.OnClickListener { })
            alertDialog.setPositiveButton(LanguagesHelper.remindConfirm, View.OnClickListener {
                leftSwipeOperationConfirmSubmit(operationModel, record)
            })
            alertDialog.show()
        }
    }

    /**
     * 关闭批量操作界面
     */
    private fun closeBatchOperationView() {
        //重置选择类型
        selectType = 0
        //重置当前操作
        currentOperation = null
        //重置选择行号
        selectedRowsSet.clear()
        qualifiedRowsSet.clear()

        //隐藏批量操作视图
        batchOperationView?.visibility = View.GONE
        //显示标题视图
        titleView?.visibility = View.VISIBLE
        //显示搜索视图
        searchOperationBar?.visibility = View.VISIBLE

        // The adapter's check marks are cleared after the row sets so the list matches the emptied
        // selection.
        listAdapter?.resetCheck()
    }

}
