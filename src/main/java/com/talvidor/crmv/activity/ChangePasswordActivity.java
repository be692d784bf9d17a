/*
 * Changes an employee's password. The employee id comes from the intent extra "data", and the
 * three text fields are checked in order before anything is sent. After the user confirms in a
 * dialog, the request is posted to employee/modifyPassword, and this activity receives the result
 * as the HttpCallbackListener. On success it closes the screen; on error it dismisses the wait
 * dialog and lets the user submit again.
 */
package com.talvidor.crmv.activity;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talvidor.crmv.Global;
import com.talvidor.crmv.R;
import com.talvidor.crmv.common.CommonHttpCallback;
import com.talvidor.crmv.common.CommonRequestParams;
import com.talvidor.crmv.listener.HttpCallbackListener;
import com.talvidor.crmv.util.NetworkUtil;
import com.talvidor.crmv.util.ValueUtil;
import com.talvidor.crmv.widget.WaitDialog;

import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.x;

import zhangphil.iosdialog.widget.AlertDialog;

/**
 * 更改密码的活动
 */
public class ChangePasswordActivity extends BaseActivity implements
		View.OnClickListener, HttpCallbackListener {

	private EditText passwordBefore;
	private EditText passwordUpdate;
	private EditText passwordConfirm;

	/**
	 * Created only after the user confirms, so it stays null until then; the callbacks check for
	 * null before dismissing it.
	 */
	private WaitDialog waitDialog;

	/**
	 * Made unclickable while a request is in flight and clickable again in onError, which blocks a
	 * second submit.
	 */
	private TextView okText;

	/**
	 * Defaults to -1 when the extra is missing, and that value is then sent as the string "-1".
	 */
	private int employeeId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_change_password);
		initViews();
	}

	private void initViews() {
		LinearLayout mainLayout = (LinearLayout) findViewById(R.id.edit_main);
		okText = (TextView) findViewById(R.id.okbtn);
		TextView backText = (TextView) findViewById(R.id.backbtn);
		passwordBefore = (EditText) findViewById(R.id.password_before);
		passwordUpdate = (EditText) findViewById(R.id.password_update);
		passwordConfirm = (EditText) findViewById(R.id.password_confirm);

		okText.setOnClickListener(this);
		backText.setOnClickListener(this);
		// On API 19 and above, a top padding of 19 dp is converted to pixels by Global.dip2px.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			mainLayout.setPadding(0, Global.dip2px(getApplicationContext(), 19),
					0, 0);
		}

		if (getActionBar() != null)
			getActionBar().hide();

		employeeId = getIntent().getIntExtra("data", -1);
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backbtn:// 返回
			finish();
			break;
		case R.id.okbtn:// 确定
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			// The keyboard is hidden before submit runs, so the validation toasts or the confirm
			// dialog are not covered.
			imm.hideSoftInputFromWindow(contentView.getWindowToken(), 0);
			submit();
			break;
		default:
			break;
		}
	}

	private void submit() {

		// http请求开头
		if (!NetworkUtil.isNetworkConnected(x.app())) {
			Global.showMessage(x.app().getString(R.string.nonetwork));
			return;
		}

		String submitUrl = Global.BASEURL + "employee/modifyPassword";

		// Parameters are added as each field passes its check; any early return simply drops the
		// partly filled object.
		CommonRequestParams requestParams = new CommonRequestParams(submitUrl);
		requestParams.addBodyParameter("moduleId", "employee");
		requestParams.addBodyParameter("id", employeeId + "");

		String oldPassword = passwordBefore.getText().toString();
		// The old password is checked first, so an empty old field is reported even when the new
		// fields are also wrong.
		if (!ValueUtil.isEmpty(oldPassword)) {
			requestParams.addBodyParameter("oldPassword", oldPassword);
		} else {
			Toast.makeText(this, "请输入原密码", Toast.LENGTH_SHORT).show();
			return;
		}

		String newPassword = passwordUpdate.getText().toString();
		String confirmPassword = passwordConfirm.getText().toString();

		// 当密码不为空且两次设置密码一致，可以直接修改提交
		if (!ValueUtil.isEmpty(newPassword) && !ValueUtil.isEmpty(confirmPassword) && newPassword.equals(confirmPassword)) {
			requestParams.addBodyParameter("newPassword", newPassword);
			requestParams.addBodyParameter("confirmNewPassword", confirmPassword);
		} else {
			if (ValueUtil.isEmpty(newPassword)) {
				Toast.makeText(this, "请输入密码", Toast.LENGTH_SHORT).show();
				return;
			}
			if (ValueUtil.isEmpty(confirmPassword)) {
				Toast.makeText(this, "请确认输入密码", Toast.LENGTH_SHORT).show();
				return;
			}
			if (!newPassword.equals(confirmPassword)) {
				Toast.makeText(this, "密码设置不一致", Toast.LENGTH_SHORT).show();
				return;
			}
		}

		// The request is sent only from the positive button; the negative button's handler is
		// empty.
		new AlertDialog(this)
				.builder()
				.setMsg(getString(R.string.form_submit))
				.setNegativeButton("取消", new View.OnClickListener() {
					@Override
					public void onClick(View v) {

					}
				})
				.setPositiveButton("确定", new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// 网络提示
						waitDialog = new WaitDialog(ChangePasswordActivity.this,
								"请稍后...");
						waitDialog.show();
						// This activity is passed as the listener with code 0, so onSuccess or
						// onError below receives the result.
						x.http().post(requestParams,
								new CommonHttpCallback(
										ChangePasswordActivity.this,
										0));
						okText.setClickable(false);
					}
				}).show();

	}

	@Override
	public void onSuccess(JSONObject json, int resultCode, String result) {
		if (waitDialog != null && waitDialog.isShowing()) {
			waitDialog.dismiss();
		}
		Toast.makeText(this, "操作成功", Toast.LENGTH_SHORT).show();
		// On success the screen closes with no result set.
		finish();
	}

	@Override
	public void onError(int resultCode, String result) {
		if (waitDialog != null && waitDialog.isShowing()) {
			waitDialog.dismiss();
		}
		okText.setClickable(true);
		// A generic failure message is shown only when the result text is empty.
		if (ValueUtil.isEmpty(result))
			Global.showMessage("网络请求失败");
	}

	@Override
	public void onCancelled(Callback.CancelledException cex) {
	}

	@Override
	public void onFinished() {
	}

}
