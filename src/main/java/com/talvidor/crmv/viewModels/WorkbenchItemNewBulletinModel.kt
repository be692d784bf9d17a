/*
 * Holds the newest-bulletin workbench item. The card title comes from the config at construction,
 * and time, title and content are filled later from the first record passed to
 * setNewBulletinItemData.
 */
package com.talvidor.crmv.viewModels

import com.talvidor.crmv.R
import com.talvidor.crmv.extents.parseJSONObject
import com.talvidor.crmv.extents.parseString
import com.talvidor.crmv.extents.toDateOfServiceFormat
import com.talvidor.crmv.extents.toStringOfYMDHMPattern
import org.json.JSONObject

class WorkbenchItemNewBulletinModel(data: JSONObject, override val index: Int) : WorkbenchItemBaseModel(){
    override val style: WorkbenchItemStyle = WorkbenchItemStyle.NEW_BULLETIN
    var time = ""
    var content = ""
    var title = ""
    val titleModel: WorkbenchItemTitleModel

    fun setNewBulletinItemData(dataList: List<JSONObject>) {
        // Only element 0 is read. An empty list leaves the fields at their previous values, which
        // start as empty strings.
        if (dataList.size >= 1) {
            dataList[0].let {
                // The time joins the formatted creation date, a space and the employee name. An
                // unparseable date gives just " name".
                time = (it.parseString("dateCreated").toDateOfServiceFormat()?.toStringOfYMDHMPattern()
                    ?: "") + " " + it.parseJSONObject("employee").parseString("name")

                title = it.parseString("subject")
                content = it.parseString("content")
            }
        }
    }



    init {
        titleModel = WorkbenchItemTitleModel(data.parseString("title"), R.mipmap.workbench_dotoday_title, true, false)
    }
}
