package com.talvidor.crmv.viewModels

import com.talvidor.crmv.extents.parseInt
import com.talvidor.crmv.extents.parseString
import org.json.JSONObject

/** One item of menu/wbwywork or menu/work. recordsNum is the pending count shown as a badge. */
class WorkMenuModel(val record: JSONObject) {
    val id: String = record.parseString("id")
    val moduleId: String = record.parseString("moduleId")
    val title: String = record.parseString("title")
    // 分组编号、分组标题（0 为其它）
    val groudNumber: Int = record.parseInt("groudNumber")
    val groudTitle: String = record.parseString("groudTitle")
    // 1 快捷操作，2 外部链接
    val fastMenuType: Int = record.parseInt("fastMenuType")
    val operationId: String = record.parseString("operationId")
    val mobileSkipUrl: String = record.parseString("mobileSkipUrl")
    var recordsNum: Int = 0
}
