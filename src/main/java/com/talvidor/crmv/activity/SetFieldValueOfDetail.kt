package com.talvidor.crmv.activity

import com.talvidor.crmv.dataModels.ModuleModel
import com.talvidor.crmv.helper.HttpRequestHelper
import com.talvidor.crmv.helper.UrlHelper
import com.talvidor.crmv.viewModels.FormFieldViewModel
import com.talvidor.crmv.widget.WaitDialog

/**
 * Once the detail module is loaded, asks for the detail rows of this record (payload) from the
 * module's list URL; SetFieldValueOfDetailResult puts them into the detail field.
 */
internal class SetFieldValueOfDetail(
    val activity: FormActivity,
    val waitDialog: WaitDialog,
    val model: FormFieldViewModel,
    private val payload: Map<String, Any?>) : (ModuleModel) -> Unit {

    override fun invoke(module: ModuleModel) {
        HttpRequestHelper.requestOfPost(UrlHelper.getRecordUrl(module.moduleId, activity.moduleId), payload, SetFieldValueOfDetailResult(this))
    }
}
