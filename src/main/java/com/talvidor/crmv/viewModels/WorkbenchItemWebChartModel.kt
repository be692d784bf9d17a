package com.talvidor.crmv.viewModels

import com.talvidor.crmv.R
import com.talvidor.crmv.extents.parseString
import org.json.JSONObject

/** 工作台 内嵌网页(customUserPortalWebPage)：title and the page url. */
class WorkbenchItemWebChartModel(val record: JSONObject, override val index: Int) : WorkbenchItemBaseModel() {
    override val style = WorkbenchItemStyle.WEB_CHART
    val titleModel = WorkbenchItemTitleModel(record.parseString("title"), R.mipmap.workbench_custom_stat, false, false)
    val url: String = record.parseString("url")
}
