/*
 * Receives an isForbidden flag and runs the follow-up of one left-swipe operation. A forbidden
 * result opens a reminder dialog offering cancel or refresh. Otherwise the record goes to a
 * ListActivity2 handler, picked by optType when the operation is enabled for mobile, or else by
 * operation id. Deletes in offline modules run directly on local SQLite tables, and the server
 * delete request is written as a row of upload_record.
 */
package com.talvidor.crmv.activity

import com.talvidor.crmv.Global
import com.talvidor.crmv.dataModels.OperationModel
import com.talvidor.crmv.extents.parseBoolean
import com.talvidor.crmv.extents.parseString
import com.talvidor.crmv.extents.toJSONArray
import com.talvidor.crmv.extents.toStringOfDefaultPattern
import com.talvidor.crmv.helper.LanguagesHelper
import com.talvidor.crmv.helper.ModuleHelper
import com.talvidor.crmv.helper.OffLineHelper
import com.talvidor.crmv.helper.SQLManger
import com.talvidor.crmv.helper.UrlHelper
import com.talvidor.crmv.widget.WaitDialog
import com.talvidor.crmv.widget.view.AlertDialog
import org.json.JSONObject
import java.util.Date

/**
 * 左滑动单个操作回调
 */
class LeftSwipeOperationCallback(val listActivity: ListActivity2, private val waitDialog: WaitDialog, private val record: JSONObject, private val operation: OperationModel, private val row : Int) : (Boolean) -> Unit {
    /**
     * When isForbidden is true, the user is told the operation is disabled and offered a refresh.
     * Otherwise the operation runs.
     */
    override fun invoke(isForbidden: Boolean) {
        // The dialog is closed first so it never stays open on any branch below.
        waitDialog.dismiss()
        if (isForbidden) {
            val dialog = AlertDialog(listActivity).builder()
                    .setTitle(LanguagesHelper.remindRemind)
                    .setMsg(LanguagesHelper.remindOperationIsDisabledMessage)
            dialog.setNegativeButton(LanguagesHelper.remindCancel, LeftSwipeNoOpClickListener)
            dialog.setPositiveButton(LanguagesHelper.remindRefresh, LeftSwipeRefreshClickListener(this))
            dialog.show()
        } else {
            // Records inserted while offline in an offline module allow only update and delete;
            // any other operation stops here with a message.
            if(OffLineHelper.isOffLineMoudel(listActivity, listActivity.moduleId) && record.parseBoolean("location_offline_insert") && operation.operationId != "update" && operation.operationId != "delete" ){
                Global.showMessage("缓存数据不支持此操作")
                return
            }
            // Mobile-enabled operations are dispatched by optType and return early, skipping the
            // id switch below; optTypes outside these five do nothing.
            if(operation.enableMobile){
                when(operation.optType){
                    OperationModel.OperationType.UPDATE -> {
                        listActivity.leftSwipeOperationUpdateMethod(operation, record)
                    }
                    OperationModel.OperationType.CONFIRM ->{
                        listActivity.leftSwipeOperationConfirmUpdateMethod(operation, record)
                    }
                    OperationModel.OperationType.ADD , OperationModel.OperationType.COPY->{
                        listActivity.leftSwipeOperationInsertAndCopyMethod(operation, record)
                    }
                    OperationModel.OperationType.OCR ->{
                        listActivity.leftSwipeOperationOCRMethod(operation, record)
                    }
                    OperationModel.OperationType.OUT_PAGE ->{
                        listActivity.leftSwipeOperationOutPageMethod(operation, record)
                    }
                    else -> {}
                }
                return
            }
            // Without enableMobile the id decides; batch handlers get the record wrapped in a
            // one-element list, and unknown ids do nothing.
            when (operation.operationId) {
                "depart","signout", "sign", "reach" -> {
                    listActivity.batchOperationOutsideRecordMethod(operation, listOf(record))
                }
                "financeincomekn" -> {
                    listActivity.batchOperationSKMethod(operation, listOf(record))
                }
                "delete" -> {
                    // For offline modules the delete happens locally instead of calling
                    // batchOperationDeleteMethod.
                    if (OffLineHelper.isOffLineMoudel(listActivity, listActivity.moduleModel!!.moduleId)) {
                        val code = record.parseString("location_code")
                        val sqlId = record.parseString("sql_id")
                        val moduleId = ModuleHelper.getSmallHumpModuleId(ModuleHelper.getUnderLineModuleId(listActivity.moduleId))
                        val moduleSQLKey = ""+moduleId+"mlist"
                        // Single quotes in sql_id are doubled so the value stays one SQL string
                        // literal.
                        val deleteSql = "DELETE FROM ${moduleSQLKey} WHERE id = '${sqlId.replace("'", "''")}'"
                        val isSuccess = SQLManger.goExecSQL(deleteSql)
                        if (isSuccess) {
                            // The stored total is rewritten from the in-memory total minus one,
                            // e.g. 20 becomes 19; this only runs after the row delete succeeded
                            // and its result is not checked.
                            val totalOfSql = "update ${moduleSQLKey} set total = ${listActivity.storeModel.total - 1};"
                            SQLManger.goExecSQL(totalOfSql)
                            // Removal is by the row index given at construction, so that index
                            // must still point at this record.
                            listActivity.storeModel.deleteData(row)
                            listActivity.refreshList()

                            // With a location_code, the first upload_record row matched by LIKE is
                            // also deleted; % or _ inside the code act as wildcards there.
                            if (!code.isNullOrEmpty() )  {
                                // Quotes are doubled so the code stays a literal inside the SQL string
                                val selectSql = "select * from upload_record where code like '${code.replace("'", "''")}';"
                                val selectData = SQLManger.readRecords(listActivity,selectSql)
                                if (selectData.size > 0) {
                                    // The matched row's id is read from its map, cast to String
                                    // and placed in the statement without quotes.
                                    val deleteSql = "DELETE FROM upload_record WHERE id = ${(selectData[0] as Map<*, *>)["id"] as String}"
                                    SQLManger.goExecSQL(deleteSql)
                                }
                            }
                        }else{
                            Global.showMessage("删除失败")
                        }
                        // This runs whether or not the local delete succeeded; only records with a
                        // server id get a queued delete request.
                        val id = record.parseString("id")
                        if (!id.isNullOrEmpty()) {
                            val url = UrlHelper.baseDeleteUrl
                            val ids = listOf(id)
                            val parameters = linkedMapOf<String, Any?>()
                            parameters.put("ids", ids.toJSONArray().toString())
                            parameters.put("moduleId", ModuleHelper.getUnderLineModuleId(listActivity.moduleId))
                            if (listActivity.menuModel != null) {
                                parameters.put("menuText", listActivity.menuModel?.title ?: "")
                            }
                            parameters.put("operationId", operation.id)

                            // The upload table is created if missing; on failure a message is
                            // shown but the insert is still attempted.
                            SQLManger.initCreateTable(listActivity)
                            val sqlSuccess = SQLManger.creatTable("CREATE TABLE IF NOT EXISTS upload_record (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,moduleId TEXT,viewId TEXT,parameter TEXT,code TEXT,url TEXT,title TEXT NOT NULL)")

                            if (!sqlSuccess) {
                                Global.showMessage("创表失败")
                            }

                            // Parameters are stored as the map's toString text in {key=value, ...}
                            // form, not as JSON.
                            val parameter = parameters.toString()
                            val date = Date().toStringOfDefaultPattern()
                            // The title joins the view title (or enterTitle when there is no
                            // view), the operation text and the current date with spaces.
                            val title = "${listActivity.viewModel?.title ?: listActivity.enterTitle } ${operation.text} ${date}"
                            val insertSuccess = SQLManger.insertUploadRecord("upload_record",
                                    arrayOf("moduleId", "viewId", "parameter", "url", "title"),
                                    arrayOf(listActivity.moduleId, listActivity.viewId, parameter, url, title))
                            if (insertSuccess) {
                                Global.showMessage("删除操作已经缓存")
                            }
                        }
                        // The list is refreshed again here, even when nothing was queued.
                        listActivity.refreshList()
                    } else {
                        // Online modules use the normal batch delete with a one-element list.
                        listActivity.batchOperationDeleteMethod(operation, listOf(record))
                    }
                }
                "update", "complete" -> {
                    listActivity.leftSwipeOperationUpdateMethod(operation, record)
                }
                "feedback", "createfareclaims", "financeincome", "revisit", "follow" -> {
                    listActivity.leftSwipeOperationInsertAndCopyMethod(operation, record)
                }
                "completeTask" -> {
                    listActivity.batchOperationCompleteTaskMethod(operation, listOf(record))
                }
                "receiveTask", "refuseTask", "claimTask", "fetch", "cancleClaimTask" -> {
                    listActivity.leftSwipeOperationConfirmUpdateMethod(operation, record)
                }
            }
        }
    }
}
