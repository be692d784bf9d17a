/*
 * Collects user feedback. Labels are set through LanguagesHelper, and the entered text is POSTed
 * as "content" to UrlHelper's feedback URL on a background-thread request while a WaitDialog is
 * shown. On success, the screen toasts and closes; on failure, it shows an error and keeps the
 * text.
 */
package com.talvidor.crmv.activity;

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
import com.talvidor.crmv.helper.HttpRequestHelper;
import com.talvidor.crmv.helper.LanguagesHelper;
import com.talvidor.crmv.helper.UrlHelper;
import com.talvidor.crmv.util.NetworkUtil;
import com.talvidor.crmv.util.ValueUtil;
import com.talvidor.crmv.widget.WaitDialog;

import java.util.HashMap;
import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

import org.json.JSONObject;
import org.xutils.x;

/**
 * Extends BaseActivity and handles the clicks of both title-bar buttons itself. contentView, used
 * in onClick, comes from BaseActivity.
 */
public class FeedbackActivity extends BaseActivity implements
		View.OnClickListener {

	private EditText feedBack;

	private WaitDialog waitDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_feedback);
		initViews();
	}

	private void initViews() {
		LinearLayout edit_main = (LinearLayout) findViewById(R.id.edit_main);
		TextView okBtn = (TextView) findViewById(R.id.okbtn);
		// All visible text comes from LanguagesHelper, so it follows the language chosen in the
		// app; the input hint reuses the title string.
		okBtn.setText(LanguagesHelper.INSTANCE.getOperationConfirm());
		TextView cancelBtn = (TextView) findViewById(R.id.backbtn);
		cancelBtn.setText(LanguagesHelper.INSTANCE.getOperationCancel());

		TextView tv_title = (TextView) findViewById(R.id.title_text_view);
		tv_title.setText(LanguagesHelper.INSTANCE.getUiMineFeedback());
		feedBack = (EditText) findViewById(R.id.feedback);
		feedBack.setHint(LanguagesHelper.INSTANCE.getUiMineFeedback());
		okBtn.setOnClickListener(this);
		cancelBtn.setOnClickListener(this);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
			edit_main.setPadding(0, Global.dip2px(getApplicationContext(), 19), 0, 0);

		// The action bar is hidden only when one exists.
		if (getActionBar() != null)
			getActionBar().hide();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backbtn:
			finish();
			break;
		case R.id.okbtn:
			// The soft keyboard is hidden using the window token of contentView before the request
			// starts.
			InputMethodManager manager = (InputMethodManager) this
					.getSystemService(INPUT_METHOD_SERVICE);
			manager.hideSoftInputFromWindow(contentView
					.getWindowToken(), 0);
			submit();
			break;
		default:
			break;
		}
	}

	private void submit() {
		// The network is checked first, so no dialog appears when offline.
		if (!NetworkUtil.isNetworkConnected(x.app())) {
			Global.showMessage(LanguagesHelper.INSTANCE.getErrorNetworkIsNotAvailable());
			return;
		}

		String feedback = feedBack.getText().toString();
		// Empty feedback returns silently, with no message and no request.
		if (ValueUtil.isEmpty(feedback)) {
			return;
		}

		String url = UrlHelper.INSTANCE.getUserFeedbackUrl();

		Map<String, String> params = new HashMap<String, String>();
		params.put("content", feedback);

		// The wait dialog has an empty message and is closed in the callback on both outcomes.
		waitDialog = new WaitDialog(this, "");
		waitDialog.show();

		HttpRequestHelper.INSTANCE.requestOfBgThreadPost(url, params, new Function2<Boolean, JSONObject, Unit>() {
			@Override
			public Unit invoke(Boolean isSuccess, JSONObject response) {
				waitDialog.dismiss();
				// On success, the toast shows and then the screen closes. On failure, the screen
				// stays open so the same text can be sent again.
				if (isSuccess) {
					Toast.makeText(FeedbackActivity.this,LanguagesHelper.INSTANCE.getHintOperationSuccess(),Toast.LENGTH_SHORT).show();
					finish();
				}else{
					Global.showMessage(LanguagesHelper.INSTANCE.getErrorRequestDataFailure());
				}
				// null is returned as the Unit value the Kotlin callback type requires.
				return null;
			}
		});
	}

}
