/*
 * Lets the user enter a new password twice and posts it to the "reseted" endpoint. Both fields are
 * masked. The screen closes only after a successful response, and a request error leaves it open
 * with both inputs kept. Input checks happen before any request is built, so invalid input never
 * reaches the network.
 */
package com.talvidor.crmv.activity;

import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;

import com.talvidor.crmv.Global;
import com.talvidor.crmv.R;
import com.talvidor.crmv.common.CommonRequestParams;
import com.talvidor.crmv.helper.LanguagesHelper;
import com.talvidor.crmv.util.UrlUtil;

import org.xutils.common.Callback;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * 重置密码
 */
@ContentView(R.layout.activity_resetpassword)
public class ResetPasswordActivity extends BaseActivity {

    // ===========================================================
    //Fields
    // ===========================================================
    @ViewInject(R.id.newpassword)
    private EditText newpassword;
    @ViewInject(R.id.submitnewpassword)
    private EditText submitnewpassword;

    // ===========================================================
    //Methods for/from SuperClass/Interfaces
    // ===========================================================

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 编号为129,输入不可见
        newpassword.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        submitnewpassword.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_PASSWORD);
    }

    @Override
    public boolean haActionBar() {
        return true;
    }

    // ===========================================================
    //Methods
    // ===========================================================
    public void onButtonClick(View v) {
        // Handles two buttons: okbtn validates and submits, and backbtn leaves without sending
        // anything.
        if (v.getId() == R.id.okbtn) {
            String newpasswordS = newpassword.getText().toString();
            String submitnewpasswordS = submitnewpassword.getText().toString();
            // The empty check runs first, so two empty fields report an empty password, not a
            // mismatch. An empty confirmation alone falls through to the mismatch message.
            if ("".equals(newpasswordS)) {
                Global.showMessage(getString(R.string.passwordisempty));
            } else if (!newpasswordS.equals(submitnewpasswordS)) {
                // The comparison is exact and case-sensitive, so "Abc" and "abc" are rejected as
                // different.
                Global.showMessage(getString(R.string.passwordsdifferent));
            } else {
                // The password goes in the request body, while the isPhone flag travels in the
                // query string.
                CommonRequestParams rp = new CommonRequestParams(
                        UrlUtil.getUrl("reseted"));
                rp.addBodyParameter("password", newpasswordS);
                rp.addQueryStringParameter("isPhone", "true");
                // Only onSuccess closes the screen. onError shows the generic failure text, and
                // cancellation and completion do nothing.
                x.http().post(rp, new Callback.CommonCallback<String>() {

                    @Override
                    public void onCancelled(Callback.CancelledException cex) {
                    }

                    @Override
                    public void onError(Throwable ex, boolean isOnCallback) {
                        Global.showMessage(LanguagesHelper.INSTANCE.getErrorOperationFailure());
                    }

                    @Override
                    public void onFinished() {
                    }

                    @Override
                    public void onSuccess(String result) {
                        // The qualified this is needed because the code runs inside the anonymous
                        // callback, not the activity.
                        ResetPasswordActivity.this.finish();
                    }
                });
            }
        } else if (v.getId() == R.id.backbtn) {
            finish();
        }
    }

}
