package com.talvidor.crmv.fragment

import com.talvidor.crmv.Global
import com.talvidor.crmv.dataModels.ModuleModel
import com.talvidor.crmv.extents.parseJSONArray
import com.talvidor.crmv.extents.toJSONList
import com.talvidor.crmv.helper.HttpRequestHelper
import com.talvidor.crmv.helper.LanguagesHelper
import com.talvidor.crmv.helper.UrlHelper
import com.talvidor.crmv.viewModels.FilterItemChooseModel
import com.talvidor.crmv.viewModels.WorkbenchDeptModel
import com.talvidor.crmv.viewModels.WorkbenchItemFunnelChartModel
import com.talvidor.crmv.viewModels.WorkbenchItemLineChartModel
import com.talvidor.crmv.viewModels.WorkbenchItemPlainModel
import com.talvidor.crmv.viewModels.WorkbenchItemProportionModel
import com.talvidor.crmv.widget.WaitDialog
import org.json.JSONArray
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** 今日日程: loads today's schedules (schedule list, start today, end tomorrow) into the region, then redraws. */
internal fun todaySchudeHandler(owner: WorkbenchFragment, dialog: WaitDialog, model: WorkbenchItemPlainModel): (ModuleModel) -> Unit = { module ->
    val format = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA)
    val params = mapOf("moduleId" to "schedule", "isExcludeEmp" to module.isExcludeEmp.toString(),
            "start" to format.format(Date()), "end" to format.format(Date(System.currentTimeMillis() + 24 * 3600 * 1000L)))
    HttpRequestHelper.requestOfBgThreadPost(UrlHelper.getRecordUrl("schedule"), params) { isSuccess, dataDic ->
        dialog.dismiss()
        if (!isSuccess) {
            Global.showMessage(LanguagesHelper.hintSomethingLoadFailure(model.titleModel.title))
        } else {
            model.todaySchudeItemData = dataDic.parseJSONArray("data").toJSONList()
            owner.refreshListView()
        }
    }
}

/** 本月统计 / 自定义统计: the departments complete the region's filter conditions. */
internal fun proportionFilterHandler(model: WorkbenchItemProportionModel): (List<WorkbenchDeptModel>) -> Unit = { deptList ->
    if (model.dataType == WorkbenchItemProportionModel.DataType.MONTH_STAT) model.setMonthStatFilterCondition(deptList)
    else model.setCustomStatFilterCondition(deptList)
}

/** 销售趋势: a year choice (this year preselected, as searchParameters start) and the departments. */
internal fun lineChartFilterHandler(model: WorkbenchItemLineChartModel): (List<WorkbenchDeptModel>) -> Unit = { deptList ->
    val years = JSONArray().put(JSONObject().put("text", LanguagesHelper.searchThisYear).put("value", "THIS_YEAR"))
            .put(JSONObject().put("text", LanguagesHelper.searchLastYear).put("value", "LAST_YEAR"))
    val depts = JSONArray(deptList.map { JSONObject().put("text", it.name).put("value", it.id) })
    model.filterConditionList = listOf(
            FilterItemChooseModel(JSONObject().put("label", LanguagesHelper.searchTimeRange).put("name", "statDate").put("options", years), true).apply { selectOption(0, true) },
            FilterItemChooseModel(JSONObject().put("label", LanguagesHelper.searchDept).put("name", "deptId").put("xtype", "selectField").put("options", depts), true))
}

/** 销售漏斗(金额): the money fields of sale_chance become the statField choice. */
internal fun funnelChanceFilterHandler(model: WorkbenchItemFunnelChartModel): (List<JSONObject>) -> Unit = { fields ->
    model.chanceStatFilterConditions = fields
}
