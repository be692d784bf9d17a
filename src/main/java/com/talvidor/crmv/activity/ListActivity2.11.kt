package com.talvidor.crmv.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.talvidor.crmv.Global
import com.talvidor.crmv.adapter.ListListAdapter
import com.talvidor.crmv.dataModels.MenuModel
import com.talvidor.crmv.dataModels.ModuleModel
import com.talvidor.crmv.dataModels.StoreModel
import com.talvidor.crmv.dataModels.ViewModel
import com.talvidor.crmv.extents.parseBoolean
import com.talvidor.crmv.extents.parseInt
import com.talvidor.crmv.extents.parseJSONObject
import com.talvidor.crmv.extents.parseString
import com.talvidor.crmv.extents.toJSONArray
import com.talvidor.crmv.extents.toJSONObject
import com.talvidor.crmv.helper.BadgerManager
import com.talvidor.crmv.helper.HttpRequestHelper
import com.talvidor.crmv.helper.LanguagesHelper
import com.talvidor.crmv.helper.ModuleHelper
import com.talvidor.crmv.helper.NotifyHelper
import com.talvidor.crmv.helper.OffLineHelper
import com.talvidor.crmv.helper.SQLManger
import com.talvidor.crmv.helper.SharedPreferencesHelper
import com.talvidor.crmv.helper.StoreHelper
import com.talvidor.crmv.helper.UrlHelper
import com.talvidor.crmv.viewModels.ListListItemModel
import com.talvidor.crmv.views.ListQuickSwitchView
import com.talvidor.crmv.widget.WaitDialog
import com.talvidor.crmv.widget.view.AlertDialog
import org.json.JSONObject

class ListActivity2 : Activity() {

    internal var moduleId: String = ""
    internal var viewId: String = ""
    internal var menuModel: MenuModel? = null
    internal var moduleModel: ModuleModel? = null
    internal var viewModel: ViewModel? = null
    internal val storeModel = StoreModel()

    internal var listRefreshLayout: SmartRefreshLayout? = null
    private var quickSwitchView: ListQuickSwitchView? = null
    private var listAdapter: ListListAdapter? = null

    private var showRowIndex: Int? = null

    private var filterOperationIds: List<String> = listOf()

    private fun updateRowData(recordData: JSONObject) {

        // Cleared before any work so a single edit result updates the tapped row once; later
        // results with no pending row are ignored.
        this.showRowIndex?.let { rowIndex ->
            this.showRowIndex = null

            // Offline modules keep a local copy of the list, so the cached row is rewritten too;
            // the table name is the view id in lower case.
            if (OffLineHelper.isOffLineMoudel(this, this.moduleModel!!.moduleId)) {

                // A row with no "id" is looked up with an empty id rather than failing.
                val recordID: String = (storeModel.dicData[rowIndex] as MutableMap<String, Any>).get("id") as String? ?: ""

                val rst: Boolean = SQLManger.updateListRecord(this.viewModel!!.viewId.toLowerCase(),
                    arrayOf(recordID), recordData.toString());

                if (!rst) {
                    Global.showMessage("更新缓存数据失败");
                }
            }

            // The store is updated before the adapter so both hold the same record for this row.
            storeModel.updateItemData(rowIndex, recordData)

            val fieldSet = this.viewModel?.fieldSet ?: listOf()
            val itemModel = ListListItemModel(moduleId, fieldSet, recordData)

            // An empty color map leaves the item's default color and image in place.
            this.viewModel?.calculateRowColor(recordData)?.takeIf { it.isNotEmpty() }?.let { rowColor ->
                itemModel.rowColor = rowColor["color"] as Int
                itemModel.imageUrl = rowColor["url"] as String
            }
            itemModel.logoHidden = this.viewModel?.isLogoHidden ?: false

            this.listAdapter?.updateModel(itemModel, rowIndex)
        }
    }

    private fun resetPassword() {
        val loginParam = SharedPreferencesHelper.getLoginParam(this)?.toMutableMap() ?: mutableMapOf()
        // The password is cleared before the dialog shows, so it stays cleared even if the dialog
        // is dismissed.
        loginParam["password"] = ""
        SharedPreferencesHelper.putLoginParam(this, loginParam)

        AlertDialog(this).builder().setTitle(LanguagesHelper.remindRemind).setMsg(LanguagesHelper.remindResetPasswordMessage)
            .setPositiveButton(LanguagesHelper.remindConfirm, View.OnClickListener {
                val intent = Intent(this, ModifyPasswordActivity::class.java)
                intent.putExtra("IS_RESET_PASSWORD", true)
                startActivity(intent)
            }).show()
    }

    private fun showNotify(recordData: JSONObject) {
        var moduleId = recordData.parseString("module.moduleId")

        // Checked before the empty-field test, so a password-change notification never opens a
        // form.
        if (moduleId.toLowerCase() == "employee_modify_pwd") {
            this.resetPassword()
            return
        }

        val objectId = recordData.parseString("objectId")
        val id: String = recordData.parseString("id")

        // Without a source module or object id, the notification itself is opened in the
        // notifyMView form.
        if (moduleId.isEmpty() || objectId.isEmpty()) {
            //编辑自定义消息
            val intent = Intent(this, FormActivity::class.java)
            intent.putExtra("MODULE_ID", this.moduleId)
            intent.putExtra("VIEW_ID", "notifyMView")
            intent.putExtra("FORM_VALUES", recordData.toString())
            intent.putExtra("ENTER_MENU_TEXT", this.menuModel?.title)
            intent.putExtra("ENTER_FILTER_OPERATION_IDS", this.filterOperationIds.toJSONArray().toString())
            startActivityForResult(intent, 1001)
        } else {
            //编辑来源数据
            if (moduleId == "my_task_wf") {
                //待办任务待办数据页面
                showMyTaskWFOfLoadSourceData("{\"id\": \"$objectId\"}".toJSONObject(), true)
            } else {
                val progressDialog = WaitDialog.showProgressDialog(this, "")
                ModuleHelper.getModule(this, moduleId) { sourceModule ->
                    progressDialog.dismiss()
                    if (sourceModule == null) {
                        Global.showMessage(LanguagesHelper.hintModuleNotConfigured)
                        return@getModule
                    }
                    val intent = Intent(this, FormActivity::class.java)
                    intent.putExtra("MODULE_ID", moduleId)
                    intent.putExtra("VIEW_ID", ModuleHelper.getSmallHumpModuleId(moduleId) + "mview")
                    intent.putExtra("FORM_VALUES", "{\"id\": \"$objectId\"}")
                    startActivityForResult(intent, 1001)
                }
            }
        }

        // Runs right after the form is launched, not after it closes, so the notification is
        // marked read even if the user backs out.
        NotifyHelper.notifyToRead(listOf(id)) {

            // Only the first tab is reloaded; other tabs keep their rows.
            if (this.quickSwitchView?.curSelectedIndex == 0) {
                this.listRefreshLayout?.autoRefresh()
            }

            // Each read notification lowers the stored badge count by one; commit writes it
            // synchronously before the launcher badge is set.
            val number = getSharedPreferences("GG_BadgerNum", Context.MODE_PRIVATE).getInt("BagerNum", 0)
            val newnumber = number - 1
            val editor = this.getSharedPreferences("GG_BadgerNum", Context.MODE_PRIVATE).edit()
            editor.putInt("BagerNum", newnumber)
            editor.commit()
            BadgerManager.setBadgeNum1(this, newnumber)
        }
    }

    private fun showBulletin(recordData: JSONObject) {
        // A null module skips this check and opens the form anyway.
        if (this.moduleModel != null && !this.moduleModel!!.containsView("bulletinReadersMView")) {
            Global.showMessage(LanguagesHelper.hintViewNotConfigure)
            return
        } else {
            //公告
            val intent = Intent(this, FormActivity::class.java)
            intent.putExtra("MODULE_ID", this.moduleId)
            intent.putExtra("VIEW_ID", "bulletinReadersMView")
            intent.putExtra("FORM_VALUES", recordData.toString())
            startActivityForResult(intent, 1001)
        }

        // Reached only when the form was opened; the early return above leaves the bulletin
        // unread.
        val notifyId = recordData.parseString("id")
        NotifyHelper.bulletinToRead(notifyId) {
            if (this.quickSwitchView?.curSelectedIndex == 0) {
                this.listRefreshLayout?.autoRefresh()
            }
        }
    }

    private fun showMyTaskWFOfLoadSourceData(recordData: JSONObject, isNotify: Boolean = false) {
        val id = recordData.parseString("id")
        // An empty id does nothing, with no dialog or message.
        if (id.isEmpty()) {
            return
        }

        val dataUrl = UrlHelper.getMyTaskWFGetModuleIdAndDataUrl()
        val parameters = mutableMapOf<String, Any>()
        parameters["taskId"] = id
        parameters["isMobile"] = true

        if (isNotify) {
            // Sent only on the notification route.
            parameters["searchTaskType"] = true
        }

        val progressDialog = WaitDialog.showProgressDialog(this, "")
        HttpRequestHelper.requestOfBgThreadPost(dataUrl, parameters) { success, data ->
            progressDialog.dismiss()
            // Both keys are required; anything else, including a failed request, is treated as a
            // task that may already be handled.
            if (success && data.has("moduleId") && data.has("viewData")) {
                showMyTaskWFOfEnterForm(id, data)
            } else {
                Global.showMessage(LanguagesHelper.hintTaskMayHaveBeenAudited)
            }
        }
    }

    private fun showMyTaskWFOfEnterForm(taskId: String, sourceData: JSONObject) {
        val moduleId = sourceData.parseString("moduleId")
        if (moduleId.isEmpty()) {
            Global.showMessage(LanguagesHelper.hintModuleNotConfigured)
            return
        }

        val progressDialog = WaitDialog.showProgressDialog(this, "")
        ModuleHelper.getModule(this, moduleId) { moduleModel ->
            progressDialog.dismiss()
            if (moduleModel == null) {
                Global.showMessage(LanguagesHelper.hintModuleNotConfigured)
                return@getModule
            }

            var taskType = sourceData.parseInt("taskType")
            // Zero means the response gave no type, so it is taken from the selected tab: tab 0
            // gives 2, tab 1 gives 1, tab 2 gives 3, and anything else stays 0.
            if (taskType == 0) {
                taskType = when (this.quickSwitchView?.curSelectedIndex) {
                    0 -> 2
                    1 -> 1
                    2 -> 3
                    else -> 0
                }
            }

            val allowModify = sourceData.parseBoolean("processNodeSet.isAllowModifyForm")
            // True only when delegateTaskType is missing or empty.
            val allowBan = sourceData.parseString("delegateTaskType").isNullOrEmpty()

            val viewData = sourceData.parseJSONObject("viewData")

            var viewId = sourceData.parseString("viewId")
            // With no view id, the view is the module's getSmallHumpModuleId result plus "mview".
            if (viewId.isEmpty()) {
                viewId = ModuleHelper.getSmallHumpModuleId(moduleId) + "mview"
            }

            // Type 2, or either inquiry state, opens the audit screen; all other tasks open the
            // plain form.
            if (taskType == 2 || sourceData.parseString("inquiryState") == "询问中" || sourceData.parseString("inquiryState") == "询问完成") {
                //编辑-待办事宜
                val intent = Intent(this, AuditTaskActivity::class.java)
                intent.putExtra("MODULE_ID", moduleId)
                intent.putExtra("VIEW_ID", viewId)
                // True only for the first inquiry state, not the second.
                intent.putExtra("IS_QUESTION", sourceData.parseString("inquiryState") == "询问中")
                intent.putExtra("QUESTION_STRING", sourceData.parseString("inquiryComment"))
                intent.putExtra("FORM_VALUES", viewData.toString())
                intent.putExtra("MY_TASK_WF_TASK_TYPE", taskType)
                intent.putExtra("MY_TASK_WF_TASK_ID", taskId)
                intent.putExtra("MY_TASK_WF_ALLOW_MODIFY", allowModify)
                intent.putExtra("MY_TASK_WF_ALLOW_Ban", allowBan)
                startActivityForResult(intent, 1001)
            } else {
                //编辑-已办事宜
                val intent = Intent(this, FormActivity::class.java)
                intent.putExtra("MODULE_ID", moduleId)
                intent.putExtra("VIEW_ID", viewId)
                intent.putExtra("FORM_VALUES", viewData.toString())
                intent.putExtra("MY_TASK_WF_TASK_TYPE", taskType)
                intent.putExtra("MY_TASK_WF_TASK_ID", taskId)
                intent.putExtra("MY_TASK_WF_ALLOW_MODIFY", allowModify)
                intent.putExtra("MY_TASK_WF_ALLOW_Ban", allowBan)
                startActivityForResult(intent, 1001)
            }

        }
    }

    private fun viewAtdData(atdData: JSONObject) {
        val intent = Intent(this, OutworkerClockInActivity::class.java)
        intent.putExtra("ENTER_TITLE", LanguagesHelper.uiOutworkerClockInClockInView)
        intent.putExtra("VIEW_TYPE", 2)
        intent.putExtra("ATD_DATA", atdData.toString())
        startActivity(intent)
    }

    internal fun scanCardResultEvent(customerData: JSONObject) {
        val customerName: String = customerData.parseString("name")

        val parameters = mutableMapOf<String, Any>()
        parameters["searchValue"] = customerName
        parameters["isExcludeEmp"] = true

        val progressDialog = WaitDialog.showProgressDialog(this, "")
        StoreHelper.loadData("customer", parameters) { code, data ->
            progressDialog.dismiss()
            // The result code is ignored; only the total decides. Any match opens a selectable
            // list of similar customers with the same search, otherwise the card goes straight to
            // adding a customer.
            if (data.parseInt("total") > 0) {
                val intent = Intent(this, ListActivity2::class.java)
                intent.putExtra("MODULE_ID", "customer")
                intent.putExtra("VIEW_ID", "customermlist")
                intent.putExtra("ENTER_TITLE", LanguagesHelper.uiListSimilarCustomerList)
                intent.putExtra("ENTER_SEARCH_PARAMETERS", parameters.toJSONObject().toString())
                intent.putExtra("SELECT_TYPE", 1)
                // Uses its own request code, 1005, apart from the 1001 used by the form screens.
                startActivityForResult(intent, 1005)
            } else {
                this.scanCardAddCustomerEvent(customerData)
            }
        }
    }
}
