/*
 * Handles the server reply for a record's edit view by closing the wait dialog and reporting a
 * failed request or an empty data array. Otherwise it takes the first element of data as the view
 * values and loads the module configuration for moduleIdNew. Both go to
 * ShowRecordActivityOperationViewModelCallback, which opens the form.
 */
package com.talvidor.crmv.activity

import com.talvidor.crmv.Global
import com.talvidor.crmv.extents.parseJSONArray
import com.talvidor.crmv.extents.toJSONList
import com.talvidor.crmv.helper.LanguagesHelper
import com.talvidor.crmv.helper.ModuleHelper
import com.talvidor.crmv.widget.WaitDialog
import org.json.JSONObject

/*表单操作编辑视图*/
internal class ShowRecordActivityOperationViewCallback(
        internal val activity: ShowRecordActivity,
        internal val waitDialog: WaitDialog,
        internal val moduleIdNew: String,
        internal val viewId: String,
        internal val isView: Boolean
) : (Boolean, JSONObject) -> Unit {

    override fun invoke(requestSuc: Boolean, msgBody: JSONObject) {

        waitDialog.dismiss()

        if (!requestSuc) {
            Global.showMessage(LanguagesHelper.errorRequestDataFailure)
            return
        }

        val data = msgBody.parseJSONArray("data").toJSONList()
        if (data.size == 0) {
            Global.showMessage("无法操作")
            return
        }
        val viewData = data[0]

        ModuleHelper.getModule(activity, moduleIdNew, ShowRecordActivityOperationViewModelCallback(this, viewData))
    }

}
