package com.talvidor.crmv.fragment

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.talvidor.crmv.Global
import com.talvidor.crmv.R
import com.talvidor.crmv.activity.FormActivity
import com.talvidor.crmv.activity.ShowRecordActivity
import com.talvidor.crmv.adapter.ListListAdapter
import com.talvidor.crmv.dataModels.ModuleModel
import com.talvidor.crmv.dataModels.OperationModel
import com.talvidor.crmv.dataModels.PerigonItemModel
import com.talvidor.crmv.dataModels.ViewModel
import com.talvidor.crmv.extents.parseBoolean
import com.talvidor.crmv.extents.parseInt
import com.talvidor.crmv.extents.parseJSONArray
import com.talvidor.crmv.extents.parseString
import com.talvidor.crmv.extents.toJSONArray
import com.talvidor.crmv.extents.toJSONList
import com.talvidor.crmv.helper.HttpRequestHelper
import com.talvidor.crmv.helper.LanguagesHelper
import com.talvidor.crmv.helper.ModuleHelper
import com.talvidor.crmv.helper.OperationHelper
import com.talvidor.crmv.helper.UrlHelper
import com.talvidor.crmv.viewModels.ListListItemModel
import com.talvidor.crmv.widget.WaitDialog
import com.talvidor.crmv.widget.view.AlertDialog
import org.json.JSONObject

/**
 * 关联事项列表: the records of one related item of the shown record, from `<rel>/list` (or the
 * item's recordsUrl) with mainModuleId, the item's extra parameters and its rule, ten a page. A row
 * opens its record; a long press offers the item's operations for that row.
 */
class ShowRecordRelevantListFragment : Fragment() {
    // 在事项列表中的下标
    var index = 0
    private var itemModel: PerigonItemModel? = null
    private var mainModuleId = ""
    private var mainRecordData = JSONObject()
    private var moduleModel: ModuleModel? = null
    private var page = 1
    private val recordList = mutableListOf<JSONObject>()
    // 长按选中、待执行操作的记录
    private var operationRecord: JSONObject? = null
    private var refreshLayout: SmartRefreshLayout? = null
    private var listView: ListView? = null
    private var updateRecordNumHandler: ((Int, PerigonItemModel) -> Unit)? = null
    private var operationClickHandler: ((List<OperationModel>) -> Unit)? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_show_record_relevant_list, container, false)
        refreshLayout = view.findViewById(R.id.list_refresh_layout)
        listView = view.findViewById(R.id.list_view)
        refreshLayout?.setOnRefreshListener { refreshData() }
        refreshLayout?.setOnLoadMoreListener { loadData(page + 1) }
        listView?.setOnItemClickListener { _, _, position, _ -> showRecord(recordList[position]) }
        listView?.setOnItemLongClickListener { _, _, position, _ ->
            val record = recordList[position]
            val operationIds = itemModel?.operationIds ?: emptyList()
            // Only the operations the item names are offered.
            val operationList = if (operationIds.isEmpty()) emptyList()
                else OperationHelper.getFormOperations(moduleModel?.operationList ?: emptyList(), record, operationIds)
            if (operationList.isNotEmpty()) {
                operationRecord = record
                operationClickHandler?.invoke(operationList)
            }
            true
        }
        refreshList()
        return view
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            refreshData()
        }
    }

    fun bindUpdateRecordNum(handler: (Int, PerigonItemModel) -> Unit) {
        updateRecordNumHandler = handler
    }

    fun bindOperationClick(handler: (List<OperationModel>) -> Unit) {
        operationClickHandler = handler
    }

    /**
     * Called each time the page is selected; the item's module and first page load on the first
     * call only.
     */
    fun setRelevantItemModel(itemModel: PerigonItemModel, mainModuleId: String, mainRecordData: JSONObject) {
        if (this.itemModel != null) {
            return
        }
        this.itemModel = itemModel
        this.mainModuleId = mainModuleId
        this.mainRecordData = mainRecordData
        ModuleHelper.getModule(requireContext(), itemModel.moduleId) { moduleModel ->
            this.moduleModel = moduleModel
            refreshData()
        }
    }

    /** Reloads the first page. False when the page was never shown, so there is nothing to reload. */
    fun refreshData(): Boolean {
        if (itemModel == null) {
            return false
        }
        loadData(1)
        return true
    }

    // 关联事项记录的操作
    fun listOperationMethod(operationModel: OperationModel) {
        val record = operationRecord ?: return
        val moduleId = itemModel?.moduleId ?: return
        when (operationModel.operationId) {
            "update" -> {
                val viewId = if (operationModel.enableMobile) operationModel.viewViewId else ModuleHelper.getSmallHumpModuleId(moduleId) + "medit"
                val intent = Intent(activity, FormActivity::class.java)
                intent.putExtra("MODULE_ID", moduleId)
                intent.putExtra("VIEW_ID", viewId)
                intent.putExtra("FORM_VALUES", record.toString())
                intent.putExtra("ENTER_URL", if (operationModel.submitUrl.isEmpty()) "" else UrlHelper.getNormalUrl(operationModel.submitUrl))
                intent.putExtra("FORM_OPERATION_TYPE", 2)
                intent.putExtra("ENTER_OPERATION_ID", operationModel.id)
                startActivityForResult(intent, REQUEST_CODE_REFRESH)
            }
            "delete" -> {
                val alertDialog = AlertDialog(activity).builder().setTitle(LanguagesHelper.remindRemind).setMsg(LanguagesHelper.remindDeleteMessage)
                alertDialog.setNegativeButton(LanguagesHelper.remindCancel) {}
                alertDialog.setPositiveButton(LanguagesHelper.remindConfirm) {
                    val parameters = mapOf("ids" to "[\"" + record.parseString("id") + "\"]",
                            "moduleId" to ModuleHelper.getUnderLineModuleId(moduleId), "operationId" to operationModel.id)
                    val waitDialog = WaitDialog.showProgressDialog(activity, "")
                    HttpRequestHelper.requestOfBgThreadPost(UrlHelper.baseDeleteUrl, parameters) { isSuccess, result ->
                        waitDialog.dismiss()
                        if (isSuccess && result.parseBoolean("success")) {
                            Global.showMessage(LanguagesHelper.hintOperationSuccess)
                            refreshData()
                        } else {
                            Global.showMessage(LanguagesHelper.errorDeleteFailure)
                        }
                    }
                }
                alertDialog.show()
            }
            // Every other operation runs on the record's own screen.
            else -> showRecord(record)
        }
    }

    private fun loadData(page: Int) {
        val itemModel = itemModel ?: return
        val url = if (itemModel.recordsUrl.isEmpty()) UrlHelper.getRecordUrl(itemModel.moduleId) else UrlHelper.getNormalUrl(itemModel.recordsUrl)
        val parameters: MutableMap<String, Any?> = itemModel.parseExtraParameters(mainRecordData).toMutableMap()
        parameters["mainModuleId"] = mainModuleId
        parameters["module_id"] = itemModel.moduleId
        parameters["moduleId"] = itemModel.moduleId
        parameters["page"] = page
        parameters["start"] = (page - 1) * 10
        parameters["limit"] = 10
        parameters["sort"] = "dateCreated"
        if (itemModel.rule.isNotEmpty()) {
            parameters["searchCondition"] = itemModel.rule
        }
        HttpRequestHelper.requestOfBgThreadPost(url, parameters) { isSuccess, result ->
            if (page == 1) refreshLayout?.finishRefresh() else refreshLayout?.finishLoadMore()
            if (!isSuccess || !result.parseBoolean("success")) {
                Global.showMessage(LanguagesHelper.errorRequestDataFailure)
                return@requestOfBgThreadPost
            }
            this.page = page
            if (page == 1) {
                recordList.clear()
            }
            recordList.addAll(result.parseJSONArray("data").toJSONList())
            val total = result.parseInt("total")
            refreshLayout?.setEnableLoadMore(recordList.size < total)
            // 更新标题上的数量
            itemModel.recordNumber = total
            updateRecordNumHandler?.invoke(index, itemModel)
            refreshList()
        }
    }

    private fun refreshList() {
        val itemModel = itemModel ?: return
        val listView = listView ?: return
        val listViewModel = moduleModel?.getViewModel(ModuleHelper.getSmallHumpModuleId(itemModel.moduleId) + "mlist")
        val modelList = recordList.map { ListListItemModel(itemModel.moduleId, listViewModel?.fieldSet ?: emptyList(), it) }
        val adapter = listView.adapter as? ListListAdapter
        if (adapter == null) {
            listView.adapter = ListListAdapter(listView.context, listViewModel?.viewStyle ?: ViewModel.ListViewStyle.THREE_ITEM, modelList)
        } else {
            adapter.updateModelList(modelList)
        }
    }

    private fun showRecord(record: JSONObject) {
        val itemModel = itemModel ?: return
        val smallHumpModuleId = ModuleHelper.getSmallHumpModuleId(itemModel.moduleId)
        val intent = Intent(activity, ShowRecordActivity::class.java)
        intent.putExtra(ShowRecordActivity.INTENT_EXTRA_MODULE_ID, itemModel.moduleId)
        intent.putExtra(ShowRecordActivity.INTENT_EXTRA_VIEW_ID, itemModel.mobileViewId.ifEmpty { smallHumpModuleId + "mview" })
        intent.putExtra(ShowRecordActivity.INTENT_EXTRA_LIST_VIEW_ID, smallHumpModuleId + "mlist")
        intent.putExtra(ShowRecordActivity.INTENT_EXTRA_PERIGON_VIEW_ID, itemModel.childPerigonViewId.ifEmpty { smallHumpModuleId + "mperigonview" })
        intent.putExtra(ShowRecordActivity.INTENT_EXTRA_RECORD_DATA, record.toString())
        intent.putExtra(ShowRecordActivity.INTENT_EXTRA_ENTER_FILTER_OPERATION_IDS, itemModel.operationIds.toJSONArray().toString())
        startActivityForResult(intent, REQUEST_CODE_REFRESH)
    }

    companion object {
        private const val REQUEST_CODE_REFRESH = 3001
    }
}
