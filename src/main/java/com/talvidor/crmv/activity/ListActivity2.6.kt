package com.talvidor.crmv.activity

import android.app.Activity
import android.content.Intent
import android.database.DatabaseUtils
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.talvidor.crmv.Global
import com.talvidor.crmv.dataModels.MenuModel
import com.talvidor.crmv.dataModels.ModuleModel
import com.talvidor.crmv.dataModels.OperationModel
import com.talvidor.crmv.dataModels.StoreModel
import com.talvidor.crmv.dataModels.ViewModel
import com.talvidor.crmv.extents.parseString
import com.talvidor.crmv.extents.toJSONArray
import com.talvidor.crmv.extents.toJSONList
import com.talvidor.crmv.extents.toJSONObject
import com.talvidor.crmv.helper.CCOCRHelper
import com.talvidor.crmv.helper.FileHelper
import com.talvidor.crmv.helper.LanguagesHelper
import com.talvidor.crmv.helper.ModuleHelper
import com.talvidor.crmv.helper.OffLineHelper
import com.talvidor.crmv.helper.ParametersHelper
import com.talvidor.crmv.helper.PhotoHelper
import com.talvidor.crmv.helper.SQLManger
import com.talvidor.crmv.views.CustomDatePickerView
import com.talvidor.crmv.views.ListEmptyView
import com.talvidor.crmv.widget.WaitDialog
import java.io.File
import java.util.Date
import java.util.Locale
import org.json.JSONObject

class ListActivity2 : Activity() {
    
    private var operationList : List<OperationModel> = emptyList()

    private var enterSearchParameters: Map<String, Any> = emptyMap()

    private var enterSearchConditions: List<Any> = emptyList()

    private var switchModuleParameters: Map<String, Any> ?= null

    private var isMyPick: Boolean = false

    private var quickSwitchParameters: Map<String, Any>? = null

    private var scanParameters: Map<String, Any>? = null

    private var emptyView: ListEmptyView? = null

    private var datePickerView: CustomDatePickerView? = null

    private var ocrFilePath: File? = null

    private var cardFilePath: File? = null

    private var currentOperation: OperationModel? = null

    var listRefreshLayout: SmartRefreshLayout? = null

    var menuModel: MenuModel? = null

    var moduleModel: ModuleModel? = null

    var viewModel: ViewModel? = null

    var moduleId: String = ""

    var viewId: String = ""

    private var menuId: String = ""

    val storeModel = StoreModel()

    private var page = 1

    private val queryParameters: MutableMap<String, Any> = LinkedHashMap()

    private val queryConditions: MutableList<Any> = ArrayList()

    private var filterSearchConditions: List<Any> = emptyList()

    private var markFilterSearchConditions: MutableList<String> = ArrayList()

    ///region OperationViewDelegate
    private val operationViewDidSelectItemHandle: (OperationModel) -> Unit = Observers@{
        when(it.operationId) {
            "smsbatchsend", "wxbatchsend" -> {
            }
            "weburlbatchsend" -> {
            }
            "modifyownerbatch" -> {
            }
            "batchupdate" -> {
                OperationHelper.batchUpdate(this, )
            }
            "pickall" -> {
            }
            "advanceSearch" -> {
            }
            "fastRegister" -> {
            }
            "scanCard" -> {
                this.checkScanCardPermission {

                }
            }
            "precisescancard" -> {
                this.currentOperation = it

                this.checkScanCardPermission {

                }
            }
            "add" -> {
                // Each check that returns true takes over the add action, so a normal add record
                // runs only when none of them applies.
                if (OperationHelper.needFastRegister(this, this.moduleId)) {
                    OperationHelper.fastRegisterCallRouter(this, moduleId)
                    return@Observers
                }

                if (OperationHelper.nearbyOrRoadWorks(this)) {
                    return@Observers
                }

                if (OperationHelper.smartBatchRegister(this, moduleId, null)) {
                    return@Observers
                }

                this.toAddRecord()
                addActionLog(
                    "\u6A21\u5757\u6DFB\u52A0\u8017\u65F6: " + PerformanceCounter.instance.getPerformance(
                        "\u6A21\u5757\u6DFB\u52A0"
                    )
                )
            }
            OperationModel.WorkOrderOperationId -> {
            }
            else -> {
                // Operations with a non-zero showWindow go through btnEventClick with no record.
                if (it.showWindow != 0) {
                    this.btnEventClick(it, null)
                } else {
                    this.operationButtonDidClickHandle(it, )
                }
            }
        }
    }
    ///endregion

    ///region DatePickerViewDelegate
    private val datePickerViewSelectedDateHandle: (Date) -> Unit = {

    }

    private fun initDatePickerView () {
        this.datePickerView?.bindSelectedDate(this.datePickerViewSelectedDateHandle)
    }
    ///endregion
    
    private fun initEmptyView() {
        this.emptyView?.bindOperation(this.operationViewDidSelectItemHandle)
        val operationList = this
            .getOperationList()
            .filter {
                // && binds tighter than ||, so the listed ids always show on the empty view. Any
                // other operation must be enabled, allowed on mobile and of type ADD.
                listOf(
                    "add", "dayadd", "weekadd",
                    "monthadd", "scanCard", "addPhoto"
                ).contains(it.operationId) ||
                !it.autoDisabled &&
                        it.enableMobile &&
                        it.optType == OperationModel.OperationType.ADD
            }

        this.emptyView?.setOperationList(operationList)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Cancelled or failed results are ignored for every request code.
        if (resultCode != RESULT_OK) {
            return
        }

        when(requestCode) {
            1001 -> {
                val recordData = data?.getStringExtra("RECORD_DATA")?.toJSONObject()

                // -1 means no row was edited, and it is also the value when the extra is absent.
                val editRow = data?.getIntExtra("EDIT_ROW", -1)

                // For offline modules the edited row is removed from the local list table and from
                // the in-memory store before the returned data is applied.
                if (OffLineHelper.isOffLineMoudel(this, moduleModel!!.moduleId)) {

                    if (editRow != null && editRow != -1) {
                        // editRow is taken as an index into storeModel.dataList, and that entry
                        // must be a JSONObject.
                        val recordModel = storeModel.dataList[editRow] as JSONObject
                        val locationCode = recordModel.parseString("location_code")
                        val sqlId = recordModel.parseString("sql_id")

                        val moduleName = ModuleHelper.getUnderLineModuleId(moduleId)

                        val tableName = ModuleHelper.getSmallHumpModuleId(moduleName)

                        val insterListTableName = "${tableName}mlist"
                        // Only the id value is escaped; the table name is built from moduleId.
                        var sql = "DELETE FROM $insterListTableName WHERE id = ${DatabaseUtils.sqlEscapeString(sqlId)}"
                        val isOK = SQLManger.goExecSQL(sql)
                        if (isOK) {
                            // The stored total is computed from storeModel.total before deleteData
                            // runs.
                            sql = "update $insterListTableName set total = ${storeModel.total - 1};"
                            SQLManger.goExecSQL(sql)
                            storeModel.deleteData(editRow)
                            refreshList()

                            if (!locationCode.isNullOrEmpty()) {
                                // The escaped code is used as a LIKE pattern, so % or _ in it act
                                // as wildcards, and only the first matching upload record is
                                // deleted.
                                var uploadapterSql = "select * from upload_record where code like ${DatabaseUtils.sqlEscapeString(locationCode)};"
                                val uploadRecordM = SQLManger.readRecords(this, uploadapterSql)
                                if (uploadRecordM.size > 0) {
                                    val id = (uploadRecordM[0] as MutableMap<*, *>)["id"] as String?
                                    if (id != null) {
                                        uploadapterSql = "DELETE FROM upload_record WHERE id = ${DatabaseUtils.sqlEscapeString(id)}"
                                        SQLManger.goExecSQL(uploadapterSql)
                                    }
                                }
                            }

                        } else {
                            Global.showMessage("删除失败")
                        }
                    }
                }

                // With returned data the row is updated in place, otherwise the whole list
                // reloads.
                if (recordData != null) {
                    this.updateRowData(recordData)
                } else {
                    this.listRefreshLayout?.autoRefresh()
                }
            }
            1002, 1006 -> {
                val extras = data?.extras
                val offlineinster = extras?.getString("offlineinster")?.toJSONObject()

                if (offlineinster == null) {
                    this.listRefreshLayout?.autoRefresh()
                    return
                }

                // Online modules only reload; the local insert below is for offline modules.
                if (!OffLineHelper.isOffLineMoudel(this, moduleModel!!.moduleId)) {
                    this.listRefreshLayout?.autoRefresh()
                    return
                }

                offlineinster.put("location_offline_insert", true)
                SQLManger.initCreateTable(this)
                val saveFieldNames = arrayOf("key", "data", "total", "summary", "recordId")
                // The record key is the value of the view's first field, so fieldSet must not be
                // empty.
                val key = offlineinster.parseString((viewModel!!.fieldSet[0] as JSONObject).parseString("name"))
                // The saved total counts the new offline record, e.g. 14 loaded rows store 15.
                val total = (storeModel.total + 1).toString()
                val summary = storeModel.summaryList.toString()
                val datas = arrayOf(key, offlineinster.toString(), total, summary, "")
                // The local table is named after the view id in lower case, using the default
                // locale.
                val tbName = viewModel!!.viewId!!.toLowerCase(Locale.getDefault())

                val isOK = SQLManger.insertUploadRecord(tbName, saveFieldNames, datas)

                if (isOK) {
                    this.listRefreshLayout?.autoRefresh()
                } else {
                    Global.showMessage("插入本地数据失败")
                }
            }
            1003 -> {
                val recordCode = data?.extras?.getString("result")
                if (recordCode != null) {

                    this.scanParameters = mapOf("encyDeviceNo" to recordCode)

                    this.listRefreshLayout?.autoRefresh()
                }
            }
            1004 -> {
                val dialog: WaitDialog = WaitDialog
                    .showProgressDialog(this, "")


                // A missing card file leaves an empty path, which the exists() check below reports
                // as a failed scan.
                var filePath = this.cardFilePath?.absolutePath ?: ""
                filePath = FileHelper
                    .compressImage(this, filePath)
                val ocrFile = File(filePath)

                if (!ocrFile.exists()) {
                    dialog.dismiss()
                    Global.showMessage(LanguagesHelper.getHintScanCardFailed())
                    return
                }


                CCOCRHelper.parseVisitingCard(ocrFile) { _, _, _ ->
                    dialog.dismiss()
                }
            }
            1005 -> {
                val recordData = data
                    ?.getStringExtra("RECORD_DATA")
                    ?.toJSONObject()

                if (recordData != null) {
                    // currentOperation is set only when precisescancard is chosen. It is cleared
                    // after use so a later 1005 result goes to the customer search path.
                    if (this.currentOperation?.operationId == "precisescancard") {
                        this.preciseScanCardOfValidateContact(recordData)
                        this.currentOperation = null

                    } else {
                        this.scanCardSearchCustomerResultEvent(recordData)
                    }
                }
            }
            1007 -> {
                this.ocrFilePath?.absolutePath?.let { this.ocrUnloadPicture(it) }
            }
            1008 -> {
                val imageUri = data?.data
                val path = imageUri?.let { PhotoHelper.saveImage(this, it) }
                if (null != path) {
                   this.ocrUnloadPicture(path)
                }
            }
        }
    }
    
    private fun getSearchParameters() : MutableMap<String, Any?> {
        val dictionaryParameters : MutableMap<String, Any?> = mutableMapOf()
        val searchCondition: MutableList<Any> = mutableListOf()
        if (this.viewModel!!.data.parseString("materialApplyState") == "true") { // "物料申请"表单按状态过滤
            val jsonString = """{"searchFieldName":"materialApplyState","dbType":"java.lang.Integer","searchFieldOperation":"eq","searchFieldValue":"2"}""".trimIndent()
            searchCondition.add(jsonString.toJSONObject())
        }
        if (this.viewModel!!.data.parseString("state") == "true") { // "有效状态过滤"
            // A Kotlin list prints as [2, 3] without quotes, so searchFieldValue goes out as a
            // JSON number array.
            searchCondition.add("""{"searchFieldName":"state","dbType":"java.lang.Integer","searchFieldOperation":"in","searchFieldValue":${listOf("2", "3")}}""".trimIndent().toJSONObject())
        }

        dictionaryParameters["page"] = this.page
        // Pages are 1-based with a fixed size of 10, e.g. page 3 gives start 20 and limit 10.
        dictionaryParameters["start"] = (this.page - 1) * 10
        dictionaryParameters["limit"] = 10
        dictionaryParameters["sort"] = "dateCreated"

        dictionaryParameters["module_id"] = ModuleHelper.getUnderLineModuleId(this.moduleId)
        dictionaryParameters["moduleId"] = ModuleHelper.getUnderLineModuleId(this.moduleId)

        val view = this.viewModel
        val menu = this.menuModel

        // Sort precedence: customer_owner_history sends no sort, my_task_wf uses createTime,
        // otherwise the view's default field replaces dateCreated when set.
        if (this.moduleId == "customer_owner_history") {
            dictionaryParameters.remove("sort")
        } else if (this.moduleId == "my_task_wf") {
            dictionaryParameters["sort"] = "createTime"
        } else if (view != null && view.defSortField.isNotEmpty()) {
            dictionaryParameters["sort"] = view.defSortField
        }

        //排序方式 asc 升序 desc降序
        if (view != null && view.defSortDir.length > 0) {
            dictionaryParameters["dir"] = view.defSortDir
        }



        //如果有菜单
        if (this.menuId.isNotEmpty() && menu != null) {
            if (menu.isExcludeEmp) {
                dictionaryParameters["isExcludeEmp"] = true
            }
            if (menu.isViewAllDeptData) {
                dictionaryParameters["isViewAllDeptData"] = true
            }
            if (menu.onlySearchOwner) {
                dictionaryParameters["onlySearchOwner"] = true
            }
            if (menu.empUpperAndLowerFields.isNotEmpty()) {
                dictionaryParameters["empUpperAndLowerFields"] = menu.empUpperAndLowerFields
            }
            if (menu.relEmpRangeSearchFieldName.isNotEmpty()) {
                dictionaryParameters["relEmpRangeSearchFieldName"] = menu.relEmpRangeSearchFieldName
            }
            if (menu.empRangeFieldName.isNotEmpty()) {
                dictionaryParameters["empRangeFieldName"] = menu.empRangeFieldName
            }
            if (menu.branchRangeType.length > 0) {
                dictionaryParameters["branchRangeType"] = menu.branchRangeType
            }
            //设置固定搜索条件
            val paramsMap = ParametersHelper.parseFixedParameters(menu.fixedParams)
            if (paramsMap != null) {
                for ((key, value) in paramsMap) {
                    dictionaryParameters[key] = value
                }
            }

            //rule 字段为json数组形式的搜索条件
            if (menu.rule.isNotEmpty()) {
                val searchCondition2 = menu.rule.toJSONArray().toJSONList()
                for (condition in searchCondition2) {
                    searchCondition.add(condition)
                }
            }

        }

        // Merge order matters: each later map overwrites keys set before it, so fixed menu params
        // beat the menu flags and paging, and enterSearchParameters, applied last, beat
        // everything. Conditions are only appended, never replaced.
        for ((key, value) in queryParameters) {
            dictionaryParameters[key] = value
        }

        for ((key, value) in quickSwitchParameters ?: mapOf()) {
            dictionaryParameters[key] = value
        }

        for (condition in queryConditions) {
            searchCondition.add(condition)
        }

        for (condition in filterSearchConditions) {
            searchCondition.add(condition)
        }

        for ((key, value) in scanParameters ?: mutableMapOf()) {
            dictionaryParameters[key] = value
        }
        // Scan parameters apply to one request only. Request 1003 sets them and triggers a
        // refresh, and the next query runs without them.
        this.scanParameters = null


        for ((key, value) in switchModuleParameters ?: mutableMapOf()) {
            dictionaryParameters[key] = value
        }

        if (this.isMyPick) {
            dictionaryParameters["myConfirm"] = true
        }

        for ((key, value) in enterSearchParameters) {
            dictionaryParameters[key] = value
        }

        for (condition in enterSearchConditions) {
            searchCondition.add(condition)
        }

        if (searchCondition.isNotEmpty()) {
            // The conditions are sent as the list's toString(), giving a bracketed,
            // comma-separated array of the JSON objects.
            dictionaryParameters["searchCondition"] = searchCondition.toString()
        }

        if (markFilterSearchConditions.isNotEmpty()) {
            dictionaryParameters["searchLabelCondition"] = markFilterSearchConditions.toString()
        }

        // The Elvis chain is non-null as soon as any one of these scope keys holds a value, so any
        // menu scope flag or "myConfirm" drops "myAll", whichever earlier map supplied it.
        if ((dictionaryParameters["isExcludeEmp"] ?: dictionaryParameters["isViewAllDeptData"] ?: dictionaryParameters["onlySearchOwner"] ?: dictionaryParameters["empUpperAndLowerFields"] ?: dictionaryParameters["relEmpRangeSearchFieldName"] ?: dictionaryParameters["empRangeFieldName"] ?: dictionaryParameters["myConfirm"]) != null) {
            dictionaryParameters.remove("myAll")
        }
        return dictionaryParameters
    }

}
