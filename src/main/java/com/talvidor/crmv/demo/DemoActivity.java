/*
 * Shows a demo sign-in screen: it fills the account fields from DES-encrypted saved settings,
 * dials a fixed number on request, and posts the typed credentials to the demo login endpoint.
 * onCreate tints the system bars, injects the annotated views through xUtils, registers with
 * ExitAppUtils, then sets up the toolbar and click listeners; onDestroy unregisters. A login tap
 * checks both fields, shows a progress dialog, saves the encrypted credentials and sends the
 * request. On success it switches Global.BASEURL and opens DemoLoginActivity.
 */
package com.talvidor.crmv.demo;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.readystatesoftware.systembartint.SystemBarTintManager;
import com.talvidor.crmv.Global;
import com.talvidor.crmv.R;
import com.talvidor.crmv.common.CommonHttpCallback;
import com.talvidor.crmv.common.CommonRequestParams;
import com.talvidor.crmv.listener.HttpCallbackListener;
import com.talvidor.crmv.util.Des;
import com.talvidor.crmv.util.ExitAppUtils;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.layout_demo)
public class DemoActivity extends AppCompatActivity {

	@ViewInject(R.id.demo_toolbar)
	private Toolbar toolBar;

	@ViewInject(R.id.demo_login_username)
	private EditText userName;

	@ViewInject(R.id.demo_login_password)
	private EditText passWord;

	@ViewInject(R.id.login_loginbtn)
	private Button loginBtn;

	@ViewInject(R.id.test_tv)
	private TextView call;

	/**
	 * A new dialog is created on each login tap and dismissed by either callback; the null and
	 * isShowing checks cover a callback that arrives when no dialog is visible.
	 */
	private ProgressDialog progressDialog;

	public final static String phoneNumber = "4000000000";

	/**
	 * Despite the name, this returns nothing: it starts this activity from the given one with an
	 * explicit intent.
	 */
	public static void getInstance(Activity activity) {
		Intent intent = new Intent(activity, DemoActivity.class);
		activity.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initSystemBar(this);
		// Injection must come before initViews and initListener, because both use the @ViewInject
		// fields, which stay null until this call.
		x.view().inject(this);
		ExitAppUtils.getInstance().addActivity(this);
		initViews();
		initListener();
	}

	/**
	 * Static so DemoLoginActivity can reuse it. On KitKat and later it sets the translucent status
	 * flag so content draws under the status bar; the tint manager then paints that area
	 * gray_bg_primary.
	 */
	public static void initSystemBar(Activity demoActivity) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			Window window = demoActivity.getWindow();
			WindowManager.LayoutParams winParams = window.getAttributes();
			winParams.flags |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
			window.setAttributes(winParams);
		}
		SystemBarTintManager tintManager = new SystemBarTintManager(demoActivity);
		// enable status bar tint
		tintManager.setStatusBarTintEnabled(true);
		// enable navigation bar tint
		tintManager.setNavigationBarTintEnabled(true);
		tintManager.setStatusBarTintResource(R.color.gray_bg_primary);
	}

	private void initViews() {
		setSupportActionBar(toolBar);
		//去掉自带的标题
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		//显示返回按钮
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		try {
			String settingString = Global.getSettingString("wbwy_demo_username");

			Log.e("settingString", settingString);

			// Only the saved username decides whether to prefill; the password is read and
			// decrypted with the same key used when saving, so both values round-trip. Any
			// exception is printed and leaves the fields unchanged.
			if (!TextUtils.isEmpty(settingString)) {
				userName.setText(Des.deCrypto(Global.getSettingString("wbwy_demo_username"), "DES_KEY_PLACEHOLDER"));
				passWord.setText(Des.deCrypto(Global.getSettingString("wbwy_demo_password"), "DES_KEY_PLACEHOLDER"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The toolbar's up arrow closes this screen, and the event is still passed to super for
		// its return value.
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	private void initListener() {
		call.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_CALL);
				// ACTION_CALL places the call directly instead of opening the dialer, which
				// Android allows only with the CALL_PHONE permission.
				intent.setData(Uri.parse("tel:" + phoneNumber));
				startActivity(intent);
			}
		});

		loginBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				String userId = userName.getText().toString();
				String pwd = passWord.getText().toString();

				// The account is checked first, so with both fields empty only the account prompt
				// appears; each check returns before any dialog or request.
				if (TextUtils.isEmpty(userId)) {
					Global.showMessage("请输入账号");
					return;
				}

				if (TextUtils.isEmpty(pwd)) {
					Global.showMessage("请输入密码");
					return;
				}

				progressDialog = new ProgressDialog(DemoActivity.this);
				progressDialog.setMessage("正在登陆...");
				progressDialog.show();

				CommonRequestParams rp = new CommonRequestParams("http://demo-platform.example/user/login");
				rp.addQueryStringParameter("userId", userId);
				// The password goes in the request body, while the other fields go in the query
				// string.
				rp.addBodyParameter("password", pwd);
				rp.addQueryStringParameter("loginKind", "2");
				rp.addQueryStringParameter("clentType", "android");
				rp.addQueryStringParameter("macAddress",Global.MAC_ADDRESS);
				rp.addQueryStringParameter("phoneModel",Global.PHONE_MODEL);

				// Credentials are saved before the response arrives, so the next visit prefills
				// them whatever the outcome; an encryption error is printed and the request is
				// still sent.
				try {
					Global.setSettingString("wbwy_demo_username", Des.enCrypto(userId, "DES_KEY_PLACEHOLDER"));
					Global.setSettingString("wbwy_demo_password", Des.enCrypto(pwd, "DES_KEY_PLACEHOLDER"));
				} catch (Exception e) {
					e.printStackTrace();
				}

				x.http().post(rp,new CommonHttpCallback(new HttpCallbackListener() {
					@Override
					public void onSuccess(JSONObject json, int resultCode, String result) {

						if (progressDialog != null && progressDialog.isShowing()) {
							progressDialog.dismiss();
						}

						// Later requests use the cloud base URL. This activity is not finished, so
						// it stays below DemoLoginActivity on the back stack.
						Global.BASEURL = "http://crm-cloud.example/";
						DemoLoginActivity.getInstance(DemoActivity.this);
					}

					@Override
					public void onError(int resultCode, String result) {
						if (progressDialog != null && progressDialog.isShowing()) {
							progressDialog.dismiss();
						}

						try {
							// The error body must be JSON with an errMsg key; if it is not, the
							// JSONException is printed and no message is shown.
							String errMsg = new JSONObject(result).getString("errMsg");
							Global.showMessage(errMsg);
						} catch (JSONException e) {
							e.printStackTrace();
						}

					}

					@Override
					public void onCancelled(Callback.CancelledException cex) {

					}

					@Override
					public void onFinished() {

					}
				},0));
			}
		});


	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Undoes the ExitAppUtils registration made in onCreate.
		ExitAppUtils.getInstance().delActivity(this);
	}
}
