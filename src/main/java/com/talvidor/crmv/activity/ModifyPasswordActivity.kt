package com.talvidor.crmv.activity

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.EditText
import com.talvidor.crmv.Global
import com.talvidor.crmv.R
import com.talvidor.crmv.extents.parseBoolean
import com.talvidor.crmv.extents.parseString
import com.talvidor.crmv.helper.HttpRequestHelper
import com.talvidor.crmv.helper.LanguagesHelper
import com.talvidor.crmv.helper.LoginHelper
import com.talvidor.crmv.helper.UrlHelper
import com.talvidor.crmv.views.CustomTitleView
import com.talvidor.crmv.widget.WaitDialog

/**
 * Changes the password of the logged-in employee (employee/modifyPassword). With IS_RESET_PASSWORD
 * (the server asked for a new password) the user logs in again afterwards.
 */
class ModifyPasswordActivity : Activity() {

    private var oldPasswordEditText: EditText? = null
    private var newPasswordEditText: EditText? = null
    private var confirmPasswordEditText: EditText? = null
    private var isResetPassword = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_modify_password)
        isResetPassword = intent.getBooleanExtra("IS_RESET_PASSWORD", false)
        oldPasswordEditText = findViewById<View>(R.id.old_password_edit_text) as? EditText
        newPasswordEditText = findViewById<View>(R.id.new_password_edit_text) as? EditText
        confirmPasswordEditText = findViewById<View>(R.id.confirm_password_edit_text) as? EditText
        val titleView = findViewById<View>(R.id.title_view) as? CustomTitleView
        titleView?.setTitle("修改密码")
        titleView?.bindBack { onBackPressed() }
        findViewById<View>(R.id.submit_text_view)?.setOnClickListener { submit() }
    }

    private fun submit() {
        val oldPassword = oldPasswordEditText?.text?.toString() ?: ""
        val newPassword = newPasswordEditText?.text?.toString() ?: ""
        val confirmPassword = confirmPasswordEditText?.text?.toString() ?: ""
        when {
            oldPassword.isEmpty() -> return Global.showMessage("请输入原密码")
            newPassword.isEmpty() -> return Global.showMessage("请输入新密码")
            newPassword != confirmPassword -> return Global.showMessage("密码设置不一致")
        }
        val params = mapOf("id" to LoginHelper.accountModel.id, "moduleId" to "employee", "oldPassword" to oldPassword,
                "newPassword" to newPassword, "confirmNewPassword" to confirmPassword)
        val waitDialog = WaitDialog.showProgressDialog(this, "")
        HttpRequestHelper.requestOfPost(UrlHelper.modifyPasswordUrl, params) { success, data ->
            waitDialog.dismiss()
            if (!success || !data.parseBoolean("success")) {
                Global.showMessage(data.parseString("msg").ifEmpty { LanguagesHelper.errorSubmitFailure })
                return@requestOfPost
            }
            Global.showMessage(LanguagesHelper.hintOperationSuccess)
            if (isResetPassword) LoginHelper.logout(this) else finish()
        }
    }
}
