/*
 * Edits one value and returns it to the caller. Intent extras supply the initial text, the title
 * and flags that choose the input type, number formatting and masking. One watcher enables OK once
 * the text differs from the original. MyTextWatcher keeps the real text in unmaskedText while
 * showing the middle third as asterisks, and when a format is given it waits for 800 ms without
 * typing before reformatting. OK returns both the shown text and the unmasked text through
 * setResult.
 */
package com.talvidor.crmv.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talvidor.crmv.Global;
import com.talvidor.crmv.R;
import com.talvidor.crmv.util.ValueUtil;

import java.text.DecimalFormat;

/**
 * 编辑文本框的Activity
 */
public class EditActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Intent extra keys that the caller uses to pass the initial text and the title.
	 */
	public static final String EDITACTIVITY_CONTENT = "content";
	public static final String EDITACTIVITY_TITTLE = "tittle";
	private TextView tittle;
	private EditText mContent;
	private TextView okText;
	private TextView backText;
	private String contentName;

	public static final String TEXTFIELD_INPUTFORMAT = "inputFormat";
	public static final String TEXTFIELD_SHELD = "isSheld";
	/**
	 * The key's value is "isFillShield" even though the constant's name is spelled differently.
	 */
	public static final String TEXTFIELD_ISFILLShIELD = "isFillShield";
	public static final String NUMFIELD_FORMAT = "format";
	private String inputFormat;
	private boolean isShield;
	private boolean isFillShield;
	private String format;
	public static final String NUMFIELD = "number";
	private boolean isNum;

	private MyTextWatcher myTextWatcher;

	/**
	 * The latest text, captured by afterTextChanged and read later by delayRun.
	 */
	private String editString;
	/**
	 * The real typed text while masking is on; the field itself shows asterisks in place of the
	 * middle characters.
	 */
	private String unmaskedText;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_edit);
		// initData needs the views from initViews, and initListener reads the flags set by
		// initData. Because setText in initData runs before any watcher is attached, the initial
		// text neither enables OK nor gets masked.
		initViews();
		initData();
		initListener();
	}

	private void initListener() {
		mContent.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				String content = s.toString();
				// Once enabled, OK stays enabled even if the text is edited back to the original.
				if (!content.equals(contentName))
					okText.setEnabled(true);
			}
		});
		okText.setOnClickListener(this);
		backText.setOnClickListener(this);
		myTextWatcher = new MyTextWatcher();
		mContent.addTextChangedListener(myTextWatcher);
		if (isFillShield) {
			mContent.setInputType(InputType.TYPE_CLASS_NUMBER
					| InputType.TYPE_NUMBER_VARIATION_PASSWORD);
		}
		if (isFillShield && isShield) {
			mContent.setInputType(InputType.TYPE_CLASS_NUMBER
					| InputType.TYPE_NUMBER_VARIATION_PASSWORD);
		}
		// "isFax" leaves the default input type unchanged.
		if (inputFormat != null) {
			if (inputFormat.equals("isFax")) {
				// 传真保持默认输入类型
			} else if (inputFormat.equals("email")) {
				mContent.setInputType(InputType.TYPE_CLASS_TEXT
						+ InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
			} else if (inputFormat.equals("url")) {
				mContent.setInputType(InputType.TYPE_CLASS_TEXT
						+ InputType.TYPE_TEXT_VARIATION_URI);
			}
		}

		// This runs last, so it overrides any input type set above. The key listener accepts only
		// digits and '.'.
		if (isNum) {
			mContent.setInputType(InputType.TYPE_CLASS_PHONE);
			mContent.setKeyListener(DigitsKeyListener
					.getInstance("0123456789."));
		}
	}

	private void initData() {
		contentName = getIntent().getStringExtra(EDITACTIVITY_CONTENT);
		String tittle = getIntent().getStringExtra(EDITACTIVITY_TITTLE);
		isShield = getIntent().getBooleanExtra(TEXTFIELD_SHELD, false);
		isFillShield = getIntent()
				.getBooleanExtra(TEXTFIELD_ISFILLShIELD, false);
		inputFormat = getIntent().getStringExtra(TEXTFIELD_INPUTFORMAT);
		format = getIntent().getStringExtra(NUMFIELD_FORMAT);
		isNum = getIntent().getBooleanExtra(NUMFIELD, false);
		mContent.setText(contentName);
		this.tittle.setText(tittle);
	}

	private void initViews() {
		LinearLayout mainLayout = (LinearLayout) findViewById(R.id.edit_main);
		tittle = (TextView) findViewById(R.id.form_tittle);
		okText = (TextView) findViewById(R.id.okbtn);
		backText = (TextView) findViewById(R.id.backbtn);
		mContent = (EditText) findViewById(R.id.edit_content);
		okText.setEnabled(false);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			mainLayout.setPadding(0, Global.dip2px(getApplicationContext(), 19),
					0, 0);
		}
		if (getActionBar() != null)
			getActionBar().hide();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backbtn:// 返回
			finish();
			break;
		case R.id.okbtn:// 确定
			Intent intent = new Intent();
			intent.putExtra("content", mContent.getText().toString());
			// unmaskedText stays null unless isShield is set.
			intent.putExtra("isSheld", unmaskedText);
			setResult(RESULT_OK, intent);
			finish();
			break;
		default:
			break;
		}
	}

	private Handler handler = new Handler();
	private Runnable delayRun = new Runnable() {
		@Override
		public void run() {
			// An empty edit is never reformatted.
			if (TextUtils.isEmpty(editString))
				return;

			// Masked fields are never reformatted, so the asterisks are not fed to parseDouble.
			if (isShield)
				return;

			if (!TextUtils.isEmpty(format)) {
				try {

					// Example: format "0.00" with editString "12.5" gives "12.50". Input such as
					// "1.2.3" makes parseDouble throw, the exception is caught and the text is
					// left as typed.
					DecimalFormat dcmFmt = new DecimalFormat(format);
					double v = Double.parseDouble(editString);
					String format = dcmFmt.format(v);
					mContent.setText(format);
					if (!ValueUtil.isEmpty(mContent.getText().toString()))
						mContent.setSelection(mContent.getText().toString()
								.length());
					handler.removeCallbacks(this);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				mContent.setText(editString);
				if (!ValueUtil.isEmpty(mContent.getText().toString()))
					mContent.setSelection(mContent.getText().toString()
							.length());
				handler.removeCallbacks(this);
			}
		}
	};

	private class MyTextWatcher implements TextWatcher {

		@Override
		public void onTextChanged(CharSequence charSequence, int start, int before,
				int count) {
			// Splices the change into the real text at the same positions. Example: real text
			// "123456", typing "7" at the end gives start 6, before 0 and count 1, so the result
			// is "1234567". Positions line up because the masked text has the same length as the
			// real text.
			if (isShield)
				unmaskedText = unmaskedText.substring(0, start) + charSequence.subSequence(start, start + count)
						+ unmaskedText.substring(start + before);
		}

		@Override
		public void beforeTextChanged(CharSequence charSequence, int start, int count,
				int after) {
			// Seeds the real text from the field on the first edit, so the splice above never
			// starts from null.
			if (isShield && unmaskedText == null)
				unmaskedText = charSequence.toString();
		}

		@Override
		public void afterTextChanged(Editable editable) {

			// Each keystroke cancels the pending reformat, so it runs only after 800 ms without
			// typing.
			if (delayRun != null)
				handler.removeCallbacks(delayRun);

			editString = editable.toString();

			if (!TextUtils.isEmpty(format))
				handler.postDelayed(delayRun, 800L);

			if (isShield) {
				// Example: with 9 characters n is 3, indexes 0 to 3 and 7 to 8 are kept and 4 to 6
				// are masked, which gives "1234***89".
				char[] chars = unmaskedText.toCharArray();
				int n = chars.length / 3;
				StringBuffer buffer = new StringBuffer();
				for (int i = 0; i < chars.length; i++) {
					if (i <= n)
						buffer.append(chars[i]);
					else if (i > n * 2)
						buffer.append(chars[i]);
					else
						buffer.append("*");
				}
				// This watcher is removed so that setText does not re-enter the masking or splice
				// the asterisks into unmaskedText. The other watcher still fires.
				mContent.removeTextChangedListener(this);
				mContent.setText(buffer.toString());
				// Puts the cursor at the end, because setText would otherwise move it to the
				// start.
				mContent.setSelection(buffer.length());
				mContent.addTextChangedListener(myTextWatcher);
			}

		}
	}
}
