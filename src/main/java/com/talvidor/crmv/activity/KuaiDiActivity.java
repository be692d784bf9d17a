/*
 * Looks up and lists the delivery tracking records for a courier number by calling the server's
 * base/callKuaiDi100 endpoint with the number and the express company code. Both values come from
 * intent extras, and the number can be edited and searched again by keyboard action or by tapping
 * searchClose. The JSON "data" array is mapped to KuaiDiBean objects with Gson and replaces the
 * list's contents. Leaving by back or home asks whether to save the number, unless the screen is
 * read-only; on confirm it returns the number as an OK result under the CourierNumber key.
 */
package com.talvidor.crmv.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.talvidor.crmv.Global;
import com.talvidor.crmv.R;
import com.talvidor.crmv.adapter.KuaiDiAdapter;
import com.talvidor.crmv.bean.KuaiDiBean;
import com.talvidor.crmv.common.CommonRequestParams;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.x;

import zhangphil.iosdialog.widget.AlertDialog;

public class KuaiDiActivity extends BaseActivity {

    private ListView listView;
    private KuaiDiAdapter adapter;
    /**
     * The adapter holds this same list, so onSuccess changes it in place and then notifies the
     * adapter.
     */
    private List<KuaiDiBean> data = new ArrayList<>(); // 数据
    private TextView searchClose;
    private static final String submitUrl = Global.BASEURL + "base/callKuaiDi100";
    private String courierNumber;
    /**
     * Intent extra key for the courier number, used both for the number passed in and the number
     * handed back.
     */
    public static final String CourierNumber = "CourierNumber";
    public static final String expressCompanyField = "expressCompanyField";
    private String companyField;
    private boolean readOnly;
    private EditText searchText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_kuaidi);
        listView = (ListView) findViewById(R.id.lv_kuaidi);
        initView();
        // Must follow initView, which reads courierNumber and companyField from the intent; called
        // earlier, both would still be null.
        initData(courierNumber);
        initListeners();
    }

    private void initView() {
        searchText = (EditText) findViewById(R.id.edit_content);
        searchClose = (TextView) findViewById(R.id.search_close);
        if (getActionBar() != null)
            getActionBar().setTitle("快递信息");
        adapter = new KuaiDiAdapter(this, data);
        listView.setAdapter(adapter);
        View view = LayoutInflater.from(this).inflate(R.layout.empty_view, null);
        // The empty view is added to the ListView's parent, since a ListView can't hold it as a
        // child, and is shown while the list has no rows.
        view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        ((ViewGroup) listView.getParent()).addView(view);
        listView.setEmptyView(view);
        courierNumber = getIntent().getStringExtra(CourierNumber);
        searchText.setText(courierNumber);
        companyField = getIntent().getStringExtra(expressCompanyField);
        // When true, leaving the screen skips the save prompt and sets no result.
        readOnly = getIntent().getBooleanExtra("readOnly", false);
    }

    private void initData(String courierNumber) {
        CommonRequestParams params = new CommonRequestParams(submitUrl);
        params.addQueryStringParameter("courierNumber", courierNumber);
        // The company code stays the one from the intent, so a new search changes only the number.
        params.addQueryStringParameter("expressCompanyCode", companyField);
        x.http().get(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                JSONObject jo = null;
                try {
                    jo = new JSONObject(result);
                    // A reply without "data" leaves the current list as it is; a reply that isn't
                    // valid JSON is printed and also leaves it.
                    if (jo.has("data")) {
                        String response = jo.getJSONArray("data").toString();
                        List<KuaiDiBean> list = new Gson().fromJson(response, new TypeToken<List<KuaiDiBean>>() {
                        }.getType());
                        data.clear();
                        data.addAll(list);
                        adapter.notifyDataSetChanged();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Errors and cancellations are ignored, so the last shown records stay on screen.
            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
            }

            @Override
            public void onCancelled(CancelledException cex) {
            }

            @Override
            public void onFinished() {
            }
        });
    }

    private void initListeners() {
        searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override//输入法回车Enter键点击搜索或者点击键盘的搜索点击搜索
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // IME_NULL with a key event covers the hardware Enter key; a null event with
                // IME_NULL starts no search.
                if (actionId == EditorInfo.IME_NULL || actionId == EditorInfo.IME_ACTION_SEARCH) {
                    // A search happens when a key event is attached or the keyboard's search
                    // action is pressed. Returning false lets default handling continue.
                    if (event != null || actionId == EditorInfo.IME_ACTION_SEARCH) {
                        // 隐藏软键盘
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        boolean isOpen = imm.isActive();
                        if (isOpen) {
                            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                        }
                        // The search uses whatever is in the box now, not the number the screen
                        // was opened with.
                        String content = searchText.getText().toString();
                        initData(content);
                    }
                }
                return false;
            }

        });

        searchText.setOnTouchListener(new View.OnTouchListener() {//设置右边的X点击事件
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Index 2 of the compound drawables is the right-hand clear icon; with no such
                // icon, touches are left alone.
                Drawable drawable = searchText.getCompoundDrawables()[2];
                if (drawable != null && event.getAction() == MotionEvent.ACTION_UP) {
                    // The tap counts as on the icon when it lands past width minus right padding
                    // minus icon width; with width 600, padding 20 and icon 40, any x above 540
                    // clears the text.
                    if (event.getX() > searchText.getWidth() - searchText.getPaddingRight() - drawable.getIntrinsicWidth())
                        searchText.setText("");
                }
                // Returning false lets the field still handle the touch, so focus and cursor
                // placement work as usual.
                return false;
            }
        });
        searchClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {// 搜索文字点击事件
                // 隐藏软键盘
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                boolean isOpen = imm.isActive();
                if (isOpen) {
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
                String content = searchText.getText().toString();
                initData(content);
            }
        });

    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        // The home button goes through the same save prompt as Back and is reported as handled.
        switch (item.getItemId()) {
            case android.R.id.home:
                beforefinish();
                return true;
        }
        return super.onMenuItemSelected(featureId, item);
    }

    @Override
    public void onBackPressed() {
        beforefinish();
    }

    private void beforefinish() {
        if (!readOnly) {
            // Cancel only closes the dialog, leaving the screen open; Confirm returns the current
            // text of the search box, which may differ from the number passed in.
            new AlertDialog(this).builder().setMsg("是否保存单号？").setNegativeButton("取消", new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            }).setPositiveButton("确定", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent();
                    i.putExtra(CourierNumber, searchText.getText().toString());
                    setResult(RESULT_OK, i);
                    finish();
                }
            }).show();
        } else {
            finish();
        }
    }
}
