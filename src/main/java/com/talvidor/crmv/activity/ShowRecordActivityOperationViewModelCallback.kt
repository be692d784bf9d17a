/*
 * Opens FormActivity with the values of a share record's edit view once the module configuration
 * has loaded, taking the module id, view id and isView from the parent callback. A null module
 * shows a not-configured message instead, and the form is started for result with request code
 * 1001.
 */
package com.talvidor.crmv.activity

import android.content.Intent
import com.talvidor.crmv.Global
import com.talvidor.crmv.dataModels.ModuleModel
import com.talvidor.crmv.helper.LanguagesHelper
import org.json.JSONObject

/*表单操作编辑视图*/
internal class ShowRecordActivityOperationViewModelCallback(
        private val parent: ShowRecordActivityOperationViewCallback,
        private val viewData: JSONObject
) : (ModuleModel?) -> Unit {

    override fun invoke(moduleModel: ModuleModel?) {
        if (moduleModel == null) {
            parent.waitDialog.dismiss()
            Global.showMessage(LanguagesHelper.hintModuleNotConfigured)
            return
        }
        val intent = Intent(parent.activity, FormActivity::class.java)
        intent.putExtra("MODULE_ID", parent.moduleIdNew)
        intent.putExtra("VIEW_ID", parent.viewId)
        //操作类型为更新
        if (parent.isView == false) {
            // Set only when isView is false; with isView true the form receives no operation type
            // extra at all.
            intent.putExtra("FORM_OPERATION_TYPE", 2)
        }
        intent.putExtra("FORM_VALUES", viewData.toString())
        parent.activity.startActivityForResult(intent, 1001)
    }

}
