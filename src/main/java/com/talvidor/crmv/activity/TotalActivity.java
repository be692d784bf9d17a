/*
 * Shows a translucent grid of count tiles for one record and opens a filtered list when a tile is
 * tapped. onCreate reads the intent extras "module", "viewId" and "data", the last being the
 * record as JSON text. initData turns each entry of the view's field set into a TotalBean and
 * starts one GET per bean against the related module's store URL. initViews then hands the same
 * list to the adapter. Responses arrive later, write the bean's total and refresh the adapter, so
 * the list and the adapter are shared by the request callbacks and the grid. onItemClick rebuilds
 * filter JSON from the tapped bean's pair strings and the record, then passes it to ListActivity
 * as extras.
 */
package com.talvidor.crmv.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;

import com.talvidor.crmv.Global;
import com.talvidor.crmv.R;
import com.talvidor.crmv.adapter.TotalGridAdapter;
import com.talvidor.crmv.bean.TotalBean;
import com.talvidor.crmv.common.CommonHttpCallback;
import com.talvidor.crmv.common.CommonRequestParams;
import com.talvidor.crmv.listener.HttpCallbackListener;
import com.talvidor.crmv.model.ModuleModel;
import com.talvidor.crmv.model.ViewModel;
import com.talvidor.crmv.store.BaseStore;
import com.talvidor.crmv.util.ModuleUtil;
import com.talvidor.crmv.util.StoreUtil;
import com.talvidor.crmv.util.ValueUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.x;

/**
 * Acts as its own listener for the back image and for grid taps, as registered in initListeners.
 */
public class TotalActivity extends Activity implements View.OnClickListener,AdapterView.OnItemClickListener {

    private ImageView mImageView;
    private GridView mGridView;
    private TotalGridAdapter totalGridAdapter;
    private ModuleModel moduleSet;
    private ViewModel viewSet;
    /**
     * One bean per field-set entry that parsed without a JSONException, in field-set order; grid
     * positions index it directly in onItemClick.
     */
    private List<TotalBean> data = new ArrayList<TotalBean>();
    private String moduleName;
    /**
     * Record JSON text from the "data" extra; loadData and onItemClick reparse it each time they
     * resolve a field path.
     */
    private String formData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //窗口半透明，保持屏幕常亮
        Window window = getWindow();
        WindowManager.LayoutParams wl = window.getAttributes();
        // Assigning flags replaces every flag already in the attributes, leaving only
        // FLAG_KEEP_SCREEN_ON.
        wl.flags = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        wl.alpha = 0.8f;
        window.setAttributes(wl);

        setContentView(R.layout.layout_totalactivity);
        // initData must run before initViews because the adapter wraps the already-filled list and
        // the column choice depends on its size.
        initData();
        initViews();
        initListeners();
    }

    private void initData() {
        moduleName = getIntent().getStringExtra("module");
        String viewId = getIntent().getStringExtra("viewId");
        formData = getIntent().getStringExtra("data");
        moduleSet = ModuleUtil.getModuleMap().get(moduleName);
        // The view key is lower-cased before lookup; a missing viewId extra, module or view throws
        // NullPointerException here.
        viewSet = moduleSet.getView().get(viewId.toLowerCase());
        JSONArray initFieldset = viewSet.getFieldset();
        for (int i = 0; i < initFieldset.length(); i++) {
            try {
                JSONObject jsonObject  = initFieldset.getJSONObject(i);
                TotalBean bean = new TotalBean();
                // Defaults to an empty string so loadData can still run for entries without
                // extraParams; the bean's own extraParams then stays unset.
                String extraParams = "";
                if (jsonObject.has("extraParams")) {
                    extraParams = jsonObject.getString("extraParams");
                    bean.setExtraParams(extraParams);
                }
                if (jsonObject.has("initValues")) {
                    String initValues = jsonObject.getString("initValues");
                    bean.setInitValues(initValues);
                }
                if (jsonObject.has("title")) {
                    String title = jsonObject.getString("title");
                    bean.setTitle(title);
                }
                if (jsonObject.has("moduleId")) {
                    String moduleId = jsonObject.getString("moduleId");
                    bean.setModuleId(moduleId);
                }
                if (jsonObject.has("rule")) {
                    String rule = jsonObject.getString("rule");
                    bean.setRule(rule);
                }
                if (jsonObject.has("listViewId")) {
                    String listViewId = jsonObject.getString("listViewId");
                    bean.setListViewId(listViewId);
                }
                if (jsonObject.has("mobileViewId")) {
                    String mobileViewId = jsonObject.getString("mobileViewId");
                    bean.setMobileViewId(mobileViewId);
                }
                if (jsonObject.has("childPerigonViewId")) {
                    String childPerigonViewId = jsonObject.getString("childPerigonViewId");
                    bean.setChildPerigonViewId(childPerigonViewId);
                }
                //操作权限
                if (jsonObject.has("operationIds")){
                    JSONArray operationIds = jsonObject.getJSONArray("operationIds");
                    bean.setOperationIds(operationIds);
                }
                // The request is issued before the bean joins the list; its response only arrives
                // asynchronously, after initViews has built the adapter.
                loadData(extraParams,bean);
                data.add(bean);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void initViews() {
        mImageView = (ImageView)findViewById(R.id.totalview_back);
        mGridView = (GridView)findViewById(R.id.total_gridview);
        totalGridAdapter = new TotalGridAdapter(this, data);
        mGridView.setAlpha(1.0f);
        // Two or four tiles give two 240dp-wide columns (four form a 2x2 block), one tile gives a
        // single 120dp column; any other count, such as 3, keeps the columns and width from the
        // layout file.
        if (data.size() == 2 || data.size() == 4) {
            mGridView.setNumColumns(2);
            ViewGroup.LayoutParams layoutParams = mGridView.getLayoutParams();
            layoutParams.width = Global.dip2px(TotalActivity.this,240);
            mGridView.setLayoutParams(layoutParams);
            totalGridAdapter.notifyDataSetChanged();
        } else if (data.size() == 1) {
            mGridView.setNumColumns(1);
            ViewGroup.LayoutParams layoutParams = mGridView.getLayoutParams();
            layoutParams.width = Global.dip2px(TotalActivity.this,120);
            mGridView.setLayoutParams(layoutParams);
            totalGridAdapter.notifyDataSetChanged();
        }

        View view = findViewById(R.id.total_emptyview);
        // With an empty list the grid shows this view instead.
        mGridView.setEmptyView(view);
        mGridView.setAdapter(totalGridAdapter);
    }



    private void initListeners() {
        mImageView.setOnClickListener(this);
        mGridView.setOnItemClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.totalview_back:
                finish();
                break;
        }
    }

    /**
     * Builds and sends the count query for one tile. If the bean's transformed module id has no
     * store, it returns with no request, and the tile's number is never set.
     */
    private void loadData(String extraParams,final TotalBean bean) {
        BaseStore store = StoreUtil.getStore(Global.transformModule(bean.getModuleId()));
        if (store == null) {
            return;
        }
        final String url = store.getUrl();
        org.xutils.http.RequestParams requestParams = new CommonRequestParams(url);
        Log.e("请求的url",url);
        // Pairs are split on ';' and each pair on ':'; a pair repeated exactly is added only once,
        // so "a:x;a:x" sends one a parameter.
        String[] split = extraParams.split("\\;");
        List<String> list = new ArrayList<>();
        for (int i=0;i<split.length;i++) {
            //格式: 参数名:字段路径;
            String params = split[i];
            if (!list.contains(params)) {
                String[] split1 = params.split("\\:");
                try {
                    JSONObject obj = new JSONObject(formData);
                    if (!ValueUtil.isEmpty(split1[0])
                            && !ValueUtil.isEmpty(split1[0])){
                        // The right-hand field path is resolved in the record; a non-null result
                        // is sent as text, and a null result sends the right-hand text itself as
                        // the value.
                        Object o = ValueUtil.dateFromJSON(obj, split1[1]);
                        if (o != null) {
                            requestParams.addQueryStringParameter(split1[0],String.valueOf(o));
                        } else {
                            requestParams.addQueryStringParameter(split1[0],split1[1]);
                        }

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                list.add(params);
            }
        }
        String rule = bean.getRule();
        if (!ValueUtil.isEmpty(rule)) {
            // The rule string is forwarded unchanged as the searchCondition query parameter.
            requestParams.addQueryStringParameter("searchCondition",rule);
        }
        x.http().get(requestParams, new CommonHttpCallback(new HttpCallbackListener() {
            @Override
            public void onSuccess(JSONObject json, int resultCode, String result) {
                try {
                    // Only "total" is read from the response; if it is missing, the JSONException
                    // is printed and the tile keeps its previous number.
                    int total = json.getInt("total");
                    bean.setNum(total);
                    totalGridAdapter.notifyDataSetChanged();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(int resultCode, String result) {

            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {

            }

            @Override
            public void onFinished() {

            }
        }, 1));
    }

    /**
     * Builds three payloads for the list screen: initValues, initSearchValues and the parsed
     * searchCondition rule.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        TotalBean totalBean = data.get(position);
        String title = totalBean.getTitle();
        String module = totalBean.getModuleId();
        //关联字段，条件
        String initValues = totalBean.getInitValues();
        //初始检索数据
        String extraParams = totalBean.getExtraParams();
        //检索条件
        String rule = totalBean.getRule();
        JSONObject jsonValue = new JSONObject();
        // The literal text "null" is treated like an empty string, so no initial values are built.
        if (!"null".equals(initValues) && !TextUtils.isEmpty(initValues)){
            // Each pair is "target:path". A dotted target such as "customer.name" fills a nested
            // object keyed by "customer". A plain target whose path is "id" or contains ".id"
            // becomes {target:{"id":value}}. Any other plain target is stored flat.
            String[] split = initValues.split("\\;");
            Log.e("initValues",initValues);

            Map<String ,JSONObject> map = new HashMap<>();
            for (int n=0;n<split.length;n++) {
                String params = split[n];
                String[] split1 = params.split("\\:");
                if (!ValueUtil.isEmpty(split1[0]) && !ValueUtil.isEmpty(split1[1])) {
                    try {
                        JSONObject formObject = new JSONObject(formData);
                        Log.e("object",formObject.toString());
                        Object o = ValueUtil.dateFromJSON(formObject, split1[1]);
                        String[] split2 = split1[0].split("\\.");
                        if (split2.length > 1) {
                            JSONObject objectget;
                            // Objects are cached per prefix so "customer.name:name;customer.id:id"
                            // merges into one {"customer":{"name":...,"id":...}} rather than the
                            // second pair overwriting the first.
                            if (map.containsKey(split2[0])) {
                                objectget = map.get(split2[0]);
                            } else {
                               objectget = new JSONObject();
                                map.put(split2[0],objectget);
                            }

                            // String.valueOf on a null lookup stores the text "null" in the nested
                            // object; in that case jsonValue instead gets the whole dotted target
                            // mapped to the raw path text.
                            objectget.put(split2[1],String.valueOf(o));

                            if (o != null) {
                                jsonValue.put(split2[0],objectget);
                            } else {
                                jsonValue.put(split1[0],split1[1]);
                            }
                        } else {
                            // split2 holds only the undotted target here, so
                            // "customer:customer.id" yields {"customer":{"id":"<value>"}}. A
                            // target named "id" is skipped, and a null lookup adds nothing to
                            // jsonValue.
                            if (split1[1].contains(".id") || split1[1].equals("id")) {
                                if (!split1[0].equals("id")) {
                                    JSONObject objectget;
                                    if (map.containsKey(split2[0])) {
                                        objectget = map.get(split2[0]);
                                    } else {
                                        objectget = new JSONObject();
                                        map.put(split2[0],objectget);
                                    }

                                    objectget.put("id",String.valueOf(o));
                                    if (o != null) {
                                        jsonValue.put(split2[0],objectget);
                                    }
                                }
                            } else {
                                if (o != null) {
                                    jsonValue.put(split1[0], String.valueOf(o));
                                } else {
                                    jsonValue.put(split1[0], split1[1]);
                                }
                            }
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            }
        }

        JSONObject initSearchValues = new JSONObject();
        // Same pair parsing and duplicate skipping as loadData, but the values go into JSON; only
        // pairs with both sides non-empty are recorded as seen.
        if (!"null".equals(extraParams) && !TextUtils.isEmpty(extraParams)){



            String[] split = extraParams.split("\\;");
            List<String> list = new ArrayList<>();
            for (int n=0;n<split.length;n++) {
                //格式: 参数名:字段路径;
                String params = split[n];
                if (!list.contains(params)) {
                    String[] split1 = params.split("\\:");
                    if (!ValueUtil.isEmpty(split1[0])
                            && !ValueUtil.isEmpty(split1[1])) {
                        try {
                            JSONObject formObject = new JSONObject(formData);
                            Object o = ValueUtil.dateFromJSON(formObject, split1[1]);
                            if (o != null) {
                                initSearchValues.put(split1[0], String.valueOf(o));
                            } else {
                                initSearchValues.put(split1[0], split1[1]);
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        list.add(params);
                    }
                }
            }
        }
        String listViewId = totalBean.getListViewId();
        String childPerigonViewId = totalBean.getChildPerigonViewId();
        String mobileViewId = totalBean.getMobileViewId();
        JSONArray operationIds = totalBean.getOperationIds();
        ArrayList<String> totalViewOperations = new ArrayList<>();
        //操作权限
        if (operationIds != null){
            try {
                for (int m=0;m<operationIds.length();m++) {
                    // Each operation id has every occurrence of the module id and every underscore
                    // removed; with module "Order", "Order_edit" becomes "edit".
                    String key = operationIds.getString(m).replace(module, "").replace("_", "");
                    totalViewOperations.add(key);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Intent intent ;
        Log.e("view",listViewId + ";;;" +module);
        // The bean's list view id is lower-cased. Without one, the fallback id is the lower-cased
        // transformed module name plus "mlist", so "Contact" gives "contactmlist".
        if (!ValueUtil.isEmpty(listViewId)) {
            intent = Global.createIntent(Global.transformModule(module),listViewId.toLowerCase(),ListActivity.class,this);
        } else {
            intent = Global.createIntent(Global.transformModule(module),Global.transformModule(module).toLowerCase() + "mlist",ListActivity.class,this);
        }
        // If createIntent returns null, the tap does nothing.
        if (intent != null) {
            intent.putExtra("title", title);
            intent.putExtra("TOTALVIEW",true);
            if (!ValueUtil.isEmpty(childPerigonViewId)) {
                intent.putExtra("childPerigonViewId",childPerigonViewId);
            }
            if (!ValueUtil.isEmpty(totalViewOperations)) {
                intent.putExtra("totalViewOperations",totalViewOperations);
            }

            if (!ValueUtil.isEmpty(mobileViewId)) {
                intent.putExtra("childMobileViewId",mobileViewId);
                Log.e("mmp1",mobileViewId);
            }

            intent.putExtra("initValues",jsonValue.toString());
            intent.putExtra("initSearchValues",initSearchValues.toString());
            if (!ValueUtil.isEmpty(rule)) {
                JSONObject object = new JSONObject();
                try {
                    // The rule must be a JSON array, sent as {"searchCondition":[...]}. If it does
                    // not parse, the printed exception leaves the object empty and the extra is
                    // "{}".
                    JSONArray jsonArray = new JSONArray(rule);
                    object.put("searchCondition",jsonArray);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                intent.putExtra("searchCondition",object.toString());
            }

            try {
                JSONObject formObject = new JSONObject(formData);
                // The record's own id, when present, travels as TOTALVIEWID.
                if (formObject.has("id")) {
                    intent.putExtra("TOTALVIEWID",formObject.getString("id"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            startActivity(intent);
        }
    }
}
