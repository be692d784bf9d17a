package com.talvidor.crmv.activity

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import com.talvidor.crmv.helper.LoginHelper
import com.talvidor.crmv.views.GesturePasswordView

/**
 * Unlocks the app with the account's gesture password. Forgetting the gesture or changing the
 * account logs out: the result carries IS_LOGOUT, or, when started only to unlock
 * (IS_ONLY_UNLOCK, nobody waits for a result), the logout happens here.
 */
class GesturePasswordActivity : Activity() {

    private var isOnlyUnlock = false
    private var gestureView: GesturePasswordView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        isOnlyUnlock = intent.getBooleanExtra("IS_ONLY_UNLOCK", false)
        gestureView = GesturePasswordView(this)
        setContentView(gestureView)
        gestureView?.isUnlock = true
        gestureView?.setTitle("请绘制手势密码")
        gestureView?.bindCompleteGesture { password ->
            if (password == LoginHelper.accountModel.gesturePaw) {
                setResult(Activity.RESULT_OK)
                finish()
            } else {
                gestureView?.setTitle("手势密码错误，请重新绘制", Color.RED)
            }
        }
        gestureView?.bindForgetGesture { logout() }
        gestureView?.bindChangeAccount { logout() }
    }

    private fun logout() {
        if (isOnlyUnlock) {
            LoginHelper.logout(this)
        } else {
            setResult(Activity.RESULT_OK, Intent().putExtra(MainActivity.INTENT_EXTRA_BACK_PASS_IS_LOGOUT, true))
            finish()
        }
    }

    // The lock cannot be skipped: back only sends the app to the background.
    override fun onBackPressed() {
        moveTaskToBack(true)
    }
}
