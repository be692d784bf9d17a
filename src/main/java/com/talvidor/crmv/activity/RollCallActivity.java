/*
 * Shows the attendance list for one course session and submits it. initView reads the "data",
 * "module" and "viewId" intent extras, builds the store and view config, and binds the adapter to
 * the list and optionsData. initData loads the session's records and turns each into a row,
 * translating its attendState value into option text. Submit merges per-row edits from the
 * Global.ROLLCALL_COMMENT and ROLLCALL_STATE maps, keyed by row index, with the loaded values and
 * posts them. Rows and dataTotal entries must stay aligned by index, and the global maps are
 * cleared on back, on the back button and on a successful submit.
 */
package com.talvidor.crmv.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.talvidor.crmv.Global;
import com.talvidor.crmv.R;
import com.talvidor.crmv.adapter.RollCallAdapter;
import com.talvidor.crmv.bean.RollCallBean;
import com.talvidor.crmv.common.CommonHttpCallback;
import com.talvidor.crmv.common.CommonRequestParams;
import com.talvidor.crmv.listener.HttpCallbackListener;
import com.talvidor.crmv.listener.OnStoreLoadListener;
import com.talvidor.crmv.model.ModuleModel;
import com.talvidor.crmv.model.ViewModel;
import com.talvidor.crmv.store.BaseStore;
import com.talvidor.crmv.util.ModuleUtil;
import com.talvidor.crmv.util.NetworkUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * 学员点名
 */
@ContentView(R.layout.activity_rollcall)
public class RollCallActivity extends BaseActivity implements HttpCallbackListener {

    //=========================================================
    // Field
    //=========================================================

    @ViewInject(R.id.rollcall_listview)
    protected ListView mListView;
    @ViewInject(R.id.backbtn)
    protected Button backButton;
    @ViewInject(R.id.okbtn)
    protected Button okButton;
    @ViewInject(R.id.rollcall_name)
    protected TextView rollCallName;
    @ViewInject(R.id.rollcall_state)
    protected TextView rollCallState;
    private RollCallAdapter mAdapter;
    /**
     * Holds one bean per loaded record, in the same order as dataTotal, so row i and record i
     * always match.
     */
    private List<RollCallBean> list = new ArrayList<>();
    /**
     * Holds the distinct option texts of the attendState field. It is the same instance the
     * adapter receives, so filling it later is visible there.
     */
    private List<String> optionsData = new ArrayList<>();
    private BaseStore store;
    private ModuleModel moduleSet;
    /**
     * Holds the parsed "data" extra. Its courseDetail object supplies the session id and
     * callState.
     */
    private JSONObject data;
    private ViewModel viewSet;
    private String viewId;
    private String id;
    private String module;

    private String submitUrl;
    /**
     * Holds the raw records returned by the store, replaced on a successful load. Submit reads
     * record ids and fallback values from it by row index.
     */
    private JSONArray dataTotal = new JSONArray();

    /**
     * This request code is passed to CommonHttpCallback and compared again in onSuccess.
     */
    private int SUBMIT_ROLLCALL = 0;
    //=========================================================
    // Methods
    //=========================================================
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
        initData();
    }

    private void initView() {
        try {
            if (getIntent().getStringExtra("data") != null) {
                data = new JSONObject(getIntent().getStringExtra("data"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.e("data", data.toString());
        try {
            // This id serves both as the key for loading records and as the id query parameter on
            // submit.
            id = data.getJSONObject("courseDetail").getString("id");
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        module = getIntent().getStringExtra("module");

        submitUrl = Global.BASEURL + "courseDetail/update";

        viewId = getIntent().getStringExtra("viewId");
        store = new BaseStore(module);
        moduleSet = ModuleUtil.getModuleMap().get(module);
        // View configs are looked up by the lower-cased viewId.
        viewSet = moduleSet.getView().get(viewId.toLowerCase());
        getActionBar().setTitle("课程点名");
        // The adapter shares the list and optionsData instances, so rows added in initData appear
        // after notifyDataSetChanged.
        mAdapter = new RollCallAdapter(this, list, viewSet, optionsData);
        mListView.setAdapter(mAdapter);
    }

    private void initData() {
        // Results arrive through the listener. On failure nothing is changed and the list stays
        // empty.
        store.loadById(id, new OnStoreLoadListener() {

            @Override
            public void onLoaded(boolean success) {
                if (success) {
                    dataTotal = store.datas;
                    try {
                        // The header name comes from the first record's course. With no records,
                        // getJSONObject(0) throws, and the header and state are left unset.
                        String name = dataTotal.getJSONObject(0).getJSONObject("course").getString("name");
                        rollCallName.setText(name);
                        // A callState of 2 shows the called label with the alternate background.
                        // Any other value shows the not-called label.
                        if (data.getJSONObject("courseDetail").getInt("callState") == 2) {
                            rollCallState.setText("已点名");
                            rollCallState.setBackgroundDrawable(getResources().getDrawable(R.drawable.listitem_type_bg_2));
                        } else rollCallState.setText("未点名");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    for (int i = 0; i < dataTotal.length(); i++) {
                        RollCallBean bean = new RollCallBean();
                        try {
                            String name = dataTotal.getJSONObject(i).getJSONObject("customer").getString("name");
                            bean.setLabel(name);
                            // The remark is copied only when the key exists and is not JSON null.
                            if (!dataTotal.getJSONObject(i).isNull("remark")) {
                                String remark = dataTotal.getJSONObject(i).getString("remark");
                                bean.setCommentName("" + remark);
                            }

                            String stateId = dataTotal.getJSONObject(i).getString("attendState");
                            JSONArray fieldset = viewSet.getFieldset();
                            JSONArray options = new JSONArray();
                            // Scans every field for the one named attendState. If none matches,
                            // options stays empty and the row gets no state text.
                            for (int m = 0; m < fieldset.length(); m++) {
                                if (fieldset.getJSONObject(m).getString("name").equals("attendState")) {

                                    options = fieldset.getJSONObject(m).getJSONArray("options");

                                }
                            }
                            for (int n = 0; n < options.length(); n++) {
                                String optionText = options.getJSONObject(n).getString("text");
                                // The empty if adds a text only when it is new. Three records
                                // sharing the same two options therefore leave two entries.
                                if (optionsData.contains(optionText)) ;
                                else optionsData.add(optionText);
                            }

                            for (int j = 0; j < options.length(); j++) {

                                JSONObject obj = options.getJSONObject(j);
                                // Values are compared as strings, so a numeric value 1 matches an
                                // attendState of "1".
                                if (obj.get("value").toString().equals(stateId)) {
                                    bean.setLableStateName(obj.getString("text"));
                                }
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // The bean is added even when a lookup above threw, keeping row indexes
                        // aligned with dataTotal.
                        list.add(bean);
                    }
                    mAdapter.notifyDataSetChanged();
                }
            }


        });
    }

    public void onButtonClick(View v) {
        if (v.getId() == R.id.okbtn) {
            submit();
        } else if (v.getId() == R.id.backbtn) {
            // finish() does not stop this method, so the global edit maps are still cleared right
            // after.
            finish();
            beforeFinish();
        }
    }

    private void submit() {
        // The dialog is shown first and dismissed on each early exit, or later in onSuccess or
        // onError.
        progressDialog = Global.showProgress(this, getString(R.string.submiting));

        if (submitUrl == null || "".equals(submitUrl)) {
            progressDialog.dismiss();
        } else {
            if (!NetworkUtil.isNetworkConnected(x.app())) {
                Global.showMessage(x.app().getString(R.string.nonetwork));
                progressDialog.dismiss();
            } else {
                CommonRequestParams rp = new CommonRequestParams(submitUrl);
                rp.addQueryStringParameter("moduleId", "course_detail");
                rp.addQueryStringParameter("id", id);
                JSONArray submitArray = new JSONArray();
                // The loop runs over the rows but reads dataTotal at the same index, relying on
                // the alignment kept in initData.
                for (int i = 0; i < list.size(); i++) {
                    try {
                        JSONObject obj = new JSONObject();
                        String id = dataTotal.getJSONObject(i).getString("id");

                        String note = "";
                        try {
                            // A comment edited for row i wins. Otherwise the loaded remark is
                            // used, and if that key is missing the throw is caught and note stays
                            // "".
                            if (Global.ROLLCALL_COMMENT.containsKey(i)) {
                                note = Global.ROLLCALL_COMMENT.get(i);
                            } else {
                                note = dataTotal.getJSONObject(i).getString("remark");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        int stateId = 0;
                        try {
                            // Edited states are stored as option text and mapped back to a value
                            // by matching text. For example, {2:"X"} with option {text:"X",
                            // value:3} sends attendState 3 for row 2, and with no match it stays
                            // 0.
                            if (Global.ROLLCALL_STATE.containsKey(i)) {
                                String stateName = Global.ROLLCALL_STATE.get(i);
                                JSONArray fieldset = viewSet.getFieldset();
                                for (int j = 0; j < fieldset.length(); j++) {
                                    if (fieldset.getJSONObject(j).getString("name").equals("attendState")) {
                                        JSONArray options = fieldset.getJSONObject(j).getJSONArray("options");
                                        for (int n = 0; n < options.length(); n++) {
                                            if (options.getJSONObject(n).getString("text").equals(stateName)) {
                                                stateId = options.getJSONObject(n).getInt("value");
                                            }
                                        }
                                    }
                                }
                            } else {
                                stateId = dataTotal.getJSONObject(i).getInt("attendState");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        obj.put("id", id);
                        obj.put("remark", note);
                        obj.put("attendState", stateId);
                        submitArray.put(obj);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // The whole array is sent as a single query-string parameter, serialized to JSON
                // text.
                rp.addQueryStringParameter("traineeDetail", submitArray.toString());
                x.http().post(rp, new CommonHttpCallback(this,
                        SUBMIT_ROLLCALL));
            }
        }

    }

    /**
     * The edit maps are global, so clearing them stops stale row edits from carrying into the next
     * roll call.
     */
    private void beforeFinish() {
        Global.ROLLCALL_COMMENT.clear();
        Global.ROLLCALL_STATE.clear();
    }


    @Override
    public void onBackPressed() {
        finish();
        beforeFinish();
    }

    @Override
    public void onSuccess(JSONObject jsonObj, int resultCode, String resultMessage) {
        progressDialog.dismiss();
        // The screen closes only for the submit request code. The maps are cleared before
        // finishing.
        if (resultCode == SUBMIT_ROLLCALL) {
            beforeFinish();
            finish();
        }
    }

    @Override
    public void onError(int resultCode, String resultMessage) {
        // On error the screen and the unsent edits are kept, so the user can submit again.
        progressDialog.dismiss();
    }

    @Override
    public void onCancelled(Callback.CancelledException cex) {

    }

    @Override
    public void onFinished() {

    }

}
