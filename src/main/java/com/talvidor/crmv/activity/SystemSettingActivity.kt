package com.talvidor.crmv.activity

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.widget.ListView
import com.talvidor.crmv.Global
import com.talvidor.crmv.R
import com.talvidor.crmv.adapter.SystemSettingAdapter
import com.talvidor.crmv.extents.parseBoolean
import com.talvidor.crmv.extents.parseString
import com.talvidor.crmv.helper.HttpRequestHelper
import com.talvidor.crmv.helper.InternalStorageHelper
import com.talvidor.crmv.helper.LanguagesHelper
import com.talvidor.crmv.helper.LoginHelper
import com.talvidor.crmv.helper.ModuleHelper
import com.talvidor.crmv.helper.SharedPreferencesHelper
import com.talvidor.crmv.helper.UrlHelper
import com.talvidor.crmv.viewModels.SystemSettingModel
import com.talvidor.crmv.viewModels.SystemSettingModel.OperationType
import com.talvidor.crmv.viewModels.SystemSettingModel.SplitLineStyle
import com.talvidor.crmv.views.CustomTitleView
import com.talvidor.crmv.views.GesturePasswordView
import com.talvidor.crmv.widget.WaitDialog

/**
 * SETTING_TYPE 1: 系统设置 (the local switches of SharedPreferencesHelper, clearing the module cache);
 * SETTING_TYPE 2: 安全中心 (change password, gesture password on/off). A tap on a switch flips it.
 */
class SystemSettingActivity : Activity() {
    private var settingType = 1
    private var listAdapter: SystemSettingAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_system_setting)
        settingType = intent.getIntExtra("SETTING_TYPE", 1)
        val titleView = findViewById<CustomTitleView>(R.id.title_view)
        titleView?.setTitle(if (settingType == 2) LanguagesHelper.uiMineSecureCenter else LanguagesHelper.uiMineSystemSetting)
        titleView?.bindBack { onBackPressed() }
        listAdapter = SystemSettingAdapter(this, getItemList())
        val listView = findViewById<ListView>(R.id.list_view)
        listView?.adapter = listAdapter
        listView?.setOnItemClickListener { _, _, position, _ -> listAdapter?.getItem(position)?.let { settingEvent(it.operationType) } }
    }

    private fun switchText(isOn: Boolean) = if (isOn) "已开启" else "已关闭"

    private fun getItemList(): List<SystemSettingModel> = if (settingType == 2) listOf(
            SystemSettingModel("修改密码", SplitLineStyle.TOP, OperationType.MODIFY_PASSWORD),
            SystemSettingModel("手势密码", SplitLineStyle.BOTTOM, OperationType.GESTURE, switchText(LoginHelper.accountModel.isGesture)))
    else listOf(
            SystemSettingModel("展开工作菜单", SplitLineStyle.TOP, OperationType.OPEN_WORK_MENU, switchText(SharedPreferencesHelper.getOpenWorkMenu(this))),
            SystemSettingModel("保持表单视图", SplitLineStyle.MIDDLE, OperationType.KEEP_FORM_VIEW, switchText(SharedPreferencesHelper.getKeepFormView(this))),
            SystemSettingModel("保持360视图", SplitLineStyle.MIDDLE, OperationType.KEEP_360_VIEW, switchText(SharedPreferencesHelper.getKeep360View(this))),
            SystemSettingModel("强制通知提醒", SplitLineStyle.MIDDLE, OperationType.FORCE_NOTICE, switchText(SharedPreferencesHelper.getForceNotice(this))),
            SystemSettingModel("清除缓存", SplitLineStyle.BOTTOM, OperationType.CLEAR_CACHE, "%.1fKB".format(InternalStorageHelper.getModuleCacheSize(this) / 1024.0)))

    private fun settingEvent(type: OperationType) {
        when (type) {
            OperationType.MODIFY_PASSWORD -> startActivity(Intent(this, ModifyPasswordActivity::class.java))
            OperationType.GESTURE -> if (LoginHelper.accountModel.isGesture) saveGesture(false, LoginHelper.accountModel.gesturePaw) else setGesture()
            OperationType.OPEN_WORK_MENU -> SharedPreferencesHelper.putOpenWorkMenu(this, !SharedPreferencesHelper.getOpenWorkMenu(this))
            OperationType.KEEP_FORM_VIEW -> SharedPreferencesHelper.putKeepFormView(this, !SharedPreferencesHelper.getKeepFormView(this))
            OperationType.KEEP_360_VIEW -> SharedPreferencesHelper.putKeep360View(this, !SharedPreferencesHelper.getKeep360View(this))
            OperationType.FORCE_NOTICE -> SharedPreferencesHelper.putForceNotice(this, !SharedPreferencesHelper.getForceNotice(this))
            OperationType.CLEAR_CACHE -> ModuleHelper.clearModules(this)
            else -> {}
        }
        listAdapter?.setModelList(getItemList())
    }

    /** The new gesture is drawn twice; the second drawing must match the first. */
    private fun setGesture() {
        val gestureView = GesturePasswordView(this)
        val dialog = Dialog(this, android.R.style.Theme_Light_NoTitleBar_Fullscreen)
        dialog.setContentView(gestureView)
        var firstPassword = ""
        gestureView.setTitle("请绘制手势密码")
        gestureView.bindCompleteGesture { password ->
            if (firstPassword.isEmpty()) {
                firstPassword = password
                gestureView.setTitle("请再次绘制手势密码")
            } else if (password != firstPassword) {
                firstPassword = ""
                gestureView.setTitle("两次绘制不一致，请重新绘制", Color.RED)
            } else {
                dialog.dismiss()
                saveGesture(true, password)
            }
        }
        dialog.show()
    }

    /** Kept on the employee record (isGesture, gesture), from which the login reads them back. */
    private fun saveGesture(isGesture: Boolean, password: String) {
        val params = mapOf("id" to LoginHelper.accountModel.id, "moduleId" to "employee", "isGesture" to isGesture, "gesture" to password)
        val waitDialog = WaitDialog.showProgressDialog(this, "")
        HttpRequestHelper.requestOfBgThreadPost(UrlHelper.updateRecordUrl("employee"), params) { success, result ->
            waitDialog.dismiss()
            if (success && result.parseBoolean("success")) {
                LoginHelper.accountModel.updateIsGesture(isGesture)
                LoginHelper.accountModel.updateGesturePaw(password)
                listAdapter?.setModelList(getItemList())
            } else {
                Global.showMessage(result.parseString("msg").ifEmpty { LanguagesHelper.errorRequestDataFailure })
            }
        }
    }
}
