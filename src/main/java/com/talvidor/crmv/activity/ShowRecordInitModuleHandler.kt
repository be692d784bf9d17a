/*
 * Receives the loaded module configuration and builds ShowRecordActivity's screen from it. A null
 * module, or a module with no view for viewId, only shows a hint and leaves the screen unbuilt.
 * Otherwise it stores the module and view models on the activity, then runs the header, title,
 * form, operation and related-list setup in order.
 */
package com.talvidor.crmv.activity

import com.talvidor.crmv.Global
import com.talvidor.crmv.dataModels.ModuleModel
import com.talvidor.crmv.helper.LanguagesHelper
import com.talvidor.crmv.helper.StoreHelper

class ShowRecordInitModuleHandler(val activity: ShowRecordActivity) : (ModuleModel?) -> Unit {

    override fun invoke(module: ModuleModel?) {
        if (module == null) {
            Global.showMessage(LanguagesHelper.hintModuleNotConfigured)
        } else {//模块信息加载成功
            activity.moduleModel = module
            activity.viewModel = module.getViewModel(activity.viewId)
            if (activity.viewModel == null) {
                Global.showMessage(LanguagesHelper.hintViewNotConfigure)
            } else {
                activity.repeatHeaderView()
                activity.initRelevantTitleView()
                activity.initViewPage()//初始化表单视图
                activity.initOperationView()//操作列表
                activity.initRelevantListOperationView()//关联列表操作
                val editRecord=activity.intent.getStringExtra("RECORD_ID")?:""
                val fromOther=activity.intent.getStringExtra("xiaosan")?:""
                // Missing extras default to empty, so only a xiaosan extra of exactly "true"
                // triggers a load by RECORD_ID.
                if(fromOther=="true"){
                    StoreHelper.loadDataById(activity.moduleId,editRecord,ShowRecordInitModuleLoadCallback(activity))
                    Global.showMessage("从其他app进来")
                }
            }
        }
    }
}
