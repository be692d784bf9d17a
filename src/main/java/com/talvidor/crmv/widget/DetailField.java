/*
 * Manages a list of child detail rows for a parent form: each row is a JSONObject in details and
 * is drawn as a DetailItem inside detailList. New, viewed and edited rows open FormActivity, or
 * SelectListActivity for pick-to-add, and the activity gets this field through activity.toSetField
 * with request codes 4, 5 or 25. init reads the configuration from params, including an optional
 * formulaList. In formulaList, tokens with $ name fields of the parent form and tokens with + name
 * row fields that are summed over the rows. Rows arrive from a store (selectDetails then
 * onLoaded), from setValue or one by one through addDetail. Index lookups assume row n of details
 * is child n of detailList.
 */
package com.talvidor.crmv.widget;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.talvidor.crmv.Global;
import com.talvidor.crmv.R;
import com.talvidor.crmv.activity.FormActivity;
import com.talvidor.crmv.activity.SelectListActivity;
import com.talvidor.crmv.bean.SumTargetBean;
import com.talvidor.crmv.common.CommonHttpCallback;
import com.talvidor.crmv.common.CommonRequestParams;
import com.talvidor.crmv.listener.HttpCallbackListener;
import com.talvidor.crmv.listener.OnStoreLoadListener;
import com.talvidor.crmv.model.ModuleModel;
import com.talvidor.crmv.model.ViewModel;
import com.talvidor.crmv.store.BaseStore;
import com.talvidor.crmv.util.ArabToChinese;
import com.talvidor.crmv.util.JsonUtil;
import com.talvidor.crmv.util.ModuleUtil;
import com.talvidor.crmv.util.StoreUtil;
import com.talvidor.crmv.util.UrlUtil;
import com.talvidor.crmv.util.ValueUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.x;

public class DetailField extends BaseField implements OnStoreLoadListener {
    /**
     * The current rows, one JSONObject each; reset, onLoaded, both updateDetail methods,
     * deleteDetail and caculate reassign it, so an array obtained earlier from getDetails may no
     * longer be the one shown.
     */
    private JSONArray details;
    /**
     * Source of existing rows for selectDetails; stays null when StoreUtil has no store for the
     * module, and then selectDetails does nothing.
     */
    private BaseStore store;
    /**
     * Child module name, produced by ModuleUtil.transformModule from params moduleId; it builds
     * default view ids such as module + "MAdd" and the settings key "WCB_MODULE_" + module.
     */
    private String module;
    /**
     * View id handed to every DetailItem to lay out one row.
     */
    private String viewId;
    /**
     * editViewId, addViewId and viewViewId are optional; when one is null, jumpToDetail falls back
     * to module + "MEdit", "MAdd" or "MView".
     */
    private String editViewId;
    private String addViewId;
    private String viewViewId;
    private Button addBtn;
    private LinearLayout detailList, detailEmptyView;
    /**
     * Index passed to jumpToDetail to mean "add a new row" rather than open an existing one; it is
     * private and never reassigned in this class.
     */
    private static int ADDDETAILINDEX = -1;
    private String detailListUrl;
    /**
     * Ids of removed rows that carried an id, collected by deleteDetail and returned by getJson;
     * reset and resetData do not clear it.
     */
    private JSONArray delete = new JSONArray();
    // 明细汇总字段
    private List<SumTargetBean> targetField = new ArrayList<SumTargetBean>();
    /**
     * Sum targets per row, looked up by row index when a row is deleted so the parent totals can
     * be recalculated.
     */
    private List<List<SumTargetBean>> beanList = new ArrayList<>();
    // 表单中的来源字段
    private List<String> totalMoneyField = new ArrayList<>();
    /**
     * Parent-form values of the $ tokens, keyed with the $ kept, for example "$total";
     * jumpToDetail refreshes it and caculateJsonArrayDetail reads whatever it last held.
     */
    private HashMap<String,Double> dataFrom = new HashMap<>();
    /**
     * Pick-to-add configuration: moduleId, layoutDetail.listViewId, searchConditions, rule,
     * finalParams and isAddEmpty.
     */
    public JSONObject detailPopCondition;
    /**
     * Set when detailPopCondition has isAddEmpty false; the add button then opens a selection list
     * instead of an empty add form.
     */
    private boolean isSeleceAdd = false;
    // 占比来源字段
    public ArrayList<String> percentField = new ArrayList<>();
    /**
     * Sum of each + token over the rows, keyed with the + kept, as last computed by jumpToDetail
     * and sent to child forms as detailpercentvalue.
     */
    public HashMap<String,Double> dataPercent = new HashMap<>();
    /**
     * Module name of the parent form as given to the constructor, which differs from module, the
     * child module.
     */
    private String moduleId;
    public DetailField(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetailField(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * JsonUtil.fromJson copies the field configuration onto this object before the list URL is
     * chosen; init must run last because it reads params and binds the views.
     */
    public DetailField(FormActivity activity, JSONObject json, boolean isReadOnly, String module) {
        super(activity, json, isReadOnly);
        JsonUtil.fromJson(json, this);
        // Rows of a delivery form are listed through the outStorage detail list URL.
        if(module.equals("delivery")){
            detailListUrl = UrlUtil.getDetailListUrl("outStorage");
        }else{
            detailListUrl = UrlUtil.getDetailListUrl(module);
        }
        moduleId = module;
        init();
    }

    @Override
    public int getRes() {
        return R.layout.widget_detailfield;
    }

    /**
     * Reads the child-view configuration, prepares the store, binds the layout views and parses
     * formulaList. A JSONException in the first block ends that block early, but the views are
     * still bound below it.
     */
    private void init() {
        try {
            // A missing moduleId only shows a message; the getString on the next line then throws
            // and control jumps to the catch at the end of this block.
            if (!params.has("moduleId")) {
                Global.showMessage("明细模块视图模块未配置");
            }
            module = ModuleUtil.transformModule(params.getString("moduleId"));
            viewId = params.getString("viewId");
            Log.e("gg",module+"；；；"+this.moduleId);
            // Example: with module "orderDetail" and moduleId "order", the name contains the
            // parent id and the detail list URL is kept. With an unrelated child module, the plain
            // list URL of that module is used instead, unless the parent is outStorage or
            // inStorage.
            if(!module.contains(this.moduleId)&&!this.moduleId.equals("outStorage")&&!this.moduleId.equals("inStorage")){
                detailListUrl = UrlUtil.getListUrl(module);
            }
            // Cached module settings are loaded into Global before the store is created; text that
            // does not parse is only logged.
            String locModuleSet = Global.getSettingString("WCB_MODULE_" + module);
            if (!ValueUtil.isEmpty(locModuleSet)) {
                JSONObject moduleSetJ;
                try {
                    moduleSetJ = new JSONObject(locModuleSet);
                    Global.initModuleSet(moduleSetJ, module);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
            if (params.has("editViewId")) {
                editViewId = params.getString("editViewId");
            }
            if (params.has("addViewId")) {
                addViewId = params.getString("addViewId");
            }
            if (params.has("viewViewId")) {
                viewViewId = params.getString("viewViewId");
            }
            if (params.has("detailPopCondition")) {
                detailPopCondition = params.getJSONObject("detailPopCondition");
                // isAddEmpty must be present here, or getBoolean throws and the store setup below
                // is skipped.
                if (!detailPopCondition.getBoolean("isAddEmpty")) {
                    isSeleceAdd = true;
                }
            }
            // The store gets its URL here; fareShare rows come from BASEURL + "fareShare/list"
            // whatever detailListUrl holds.
            store = StoreUtil.getStore(module);
            if (store != null) {
                if(module.equals("fareShare")){
                    String url = Global.BASEURL + "fareShare/list";
                    store.setUrl(url);
                }else{
                    store.setUrl(detailListUrl);
                }
            }
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        // details starts empty. The three views come from the widget_detailfield layout that
        // getRes names.
        details = new JSONArray();
        addBtn = (Button) findViewById(R.id.detail_add);
        detailEmptyView = (LinearLayout) findViewById(R.id.detail_emptyview);
        detailList = (LinearLayout) findViewById(R.id.detail_list);
        // Each formulaParams is split on commas. Example: "$total,price,+ratio" adds "$total" to
        // totalMoneyField and maps "total" to this field's name in FieldInForm, and the parent
        // field total is told about this field through setDetailShareField. "+ratio" goes to
        // percentField, and price is left for per-row substitution.
        if (params.has("formulaList")) {
            try {
                JSONArray formulaList = params.getJSONArray("formulaList");
                HashMap<String,String> FieldInForm = new HashMap<>();
                for (int i = 0; i < formulaList.length(); i++) {
                    JSONObject jsonObject = formulaList.getJSONObject(i);
                    String formulaParams = jsonObject.getString("formulaParams");
                    String[] split = formulaParams.split(",");
                    for (int j = 0; j <split.length ; j++) {
                        if(split[j].contains("$")){
                            totalMoneyField.add(split[j]);
                            FieldInForm.put(split[j].replace("$",""),getName());
                            BaseField baseField = activity.getfield().get(split[j].replace("$", ""));
                            if(baseField!=null){
                                baseField.setDetailShareField(getName());
                            }
                        }else if(split[j].contains("+")){
                            percentField.add(split[j]);
                        }
                    }
                }
                // Hands the parent the map from its own field names to this detail field, built
                // from every $ token in every formula.
                activity.setFieldInFrom(FieldInForm);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        addBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // moduleId is checked again when the button is clicked, because init may have been
                // cut short without it.
                if (!DetailField.this.params.has("moduleId")) {
                    Global.showMessage("视图模块未配置");
                } else {
                    jumpToDetail(ADDDETAILINDEX);
                }
            }
        });
        if (readOnly) {
            addBtn.setVisibility(View.GONE);
        } else {
            addBtn.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void reset() {
        details = new JSONArray();

    }

    @Override
    public Object getValue(boolean isSubmit) {
        return isSubmit ? details.toString() : details;

    }

    @Override
    public void setValue(Object value) {
        if (value instanceof JSONArray) {
            JSONArray stdsJson = (JSONArray) value;
            for (int i = 0; i < stdsJson.length(); i++) {
                try {
                    addDetail(stdsJson.getJSONObject(i));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        } else if (value instanceof String) {
            selectDetails(value.toString());
        } else if (value instanceof JSONObject) {
            try {
                if (((JSONObject) value).has("id")) {
                    selectDetails(((JSONObject) value).getString("id"));
                } else {
                    //判断jsonobject中是否包含有fieldName字段
                    if(((JSONObject) value).has(getName())) {
                        JSONArray stdsJson = ((JSONObject) value).getJSONArray(getName());
                        for (int i = 0; i < stdsJson.length(); i++) {
                            try {
                                addDetail(stdsJson.getJSONObject(i));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        //代入公式计算
                        caculateJsonArrayDetail();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else {
            detailEmptyView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Asks the store for the rows belonging to parent record id, with the parent module as
     * main_module_id; the result arrives in onLoaded because this field is the listener.
     */
    private void selectDetails(String id) {
        if (store == null) {
            return;
        }
        try {
            JSONObject params = new JSONObject();
            params.put("object_id", id);
            params.put("main_module_id", ModuleUtil.transformModule(moduleId));
            store.load(-1, params, false, this);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onLoaded(boolean success) {
        if (success) {
            JSONArray jdatas = store.datas;
            detailList.removeAllViews();
            details = new JSONArray();
            for (int i = 0; i < jdatas.length(); i++) {
                try {
                    addDetail(jdatas.getJSONObject(i));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (jdatas.length() == 0) {
                detailEmptyView.setVisibility(View.VISIBLE);
            } else {
                detailEmptyView.setVisibility(View.GONE);
            }
            activity.scrollTo(activity.scrollY);
        }
    }

    @Override
    public int getValueType() {
        return 1;
    }

    @Override
    public void setReadOnly(boolean _readOnly) {
        // Only the add button follows the flag here; rows already drawn keep the readOnly value
        // they were built with.
        readOnly = _readOnly;
        if (_readOnly) {
            addBtn.setVisibility(View.GONE);
        } else {
            addBtn.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean validate() {
        boolean valid = true;
        if (isRequired()) {
            if (details != null) {
                if (details.length() == 0) {
                    Global.showMessage(getLabel() + "不能为空");
                    valid = false;
                }
            } else {
                Global.showMessage(getLabel() + "不能为空");
                valid = false;
            }
        }
        return valid;
    }

    /**
     * Before opening a child form, takes a snapshot of the parent $ values into dataFrom and of
     * the + sums into dataPercent. The + sums skip the row being edited, so its own value is left
     * out. Example: ratios 30, 20 and 50 with index 1 give 80; an add (index -1) skips nothing and
     * gives 100.
     */
    private void jumpToDetail(int index) {
        //得到表单中来源字段名称和值
        if(totalMoneyField.size() > 0){
            for (int i = 0; i < totalMoneyField.size(); i++) {
                String totalMoneyFieldName = totalMoneyField.get(i);
                BaseField baseField = activity.getfield().get(totalMoneyFieldName.replace("$", ""));
                if(baseField != null){
                    Object value = baseField.getValue(false);
                    // An empty parent value counts as 0.00; a parent field that does not exist
                    // adds no entry.
                    if(ValueUtil.isEmpty(value)){
                        dataFrom.put(totalMoneyFieldName,0.00);
                    }else{
                        // A non-empty source value that is not a number counts as 0.
                        dataFrom.put(totalMoneyFieldName,Double.valueOf(toFormulaNumber(value.toString().trim())));
                    }
                }
            }
        }
        //当存在比例来源字段的时候
        if(percentField.size() > 0){
            try {
                for (int i = 0; i < percentField.size(); i++) {
                    double itemPercent = 0.00;
                    String percentFieldName = percentField.get(i);
                    for (int j = 0; j < details.length(); j++) {
                        if(index!=j) {
                            JSONObject object = details.getJSONObject(j);
                            // get throws when a row lacks the field, and Double.valueOf throws on
                            // non-numeric text; either ends the loop at the catch below, so later
                            // + tokens get no new sum.
                            Object objectValue = object.get(percentFieldName.replace("+", ""));
                            if (ValueUtil.isEmpty(objectValue)) {
                                continue;
                            } else {
                                itemPercent += Double.valueOf(objectValue.toString());
                            }
                        }
                    }
                    dataPercent.put(percentFieldName, itemPercent);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Intent i;
        if (index == ADDDETAILINDEX) {
            // Pick-to-add: a SelectListActivity for the configured module and list view, with
            // initial search values from searchConditions and extra conditions from rule, both
            // resolved against the activity. finalParams like "a:1;b:2" adds a="1" and b="2"; a
            // pair without a colon throws and is only logged.
            if (isSeleceAdd) {
                try {
                    String moduleId = detailPopCondition.getString("moduleId");
                    JSONObject layoutDetail = detailPopCondition.getJSONObject("layoutDetail");
                    String listViewId = layoutDetail.getString("listViewId");
                    i = Global.createIntent(ModuleUtil.transformModule(moduleId), listViewId, SelectListActivity.class, activity);
                    if (i != null) {
                        String searchConditions = detailPopCondition.getString("searchConditions");
                        String rule = detailPopCondition.getString("rule");
                        String finalParams = detailPopCondition.getString("finalParams");
                        JSONObject object = JsonUtil.transJsonToValues(searchConditions, activity);
                        JSONArray object1 = JsonUtil.transJsonToCondition(rule, activity);
                        if(!ValueUtil.isEmpty(finalParams)) {
                            String[] split = finalParams.split(";");
                            for (int j = 0; j < split.length; j++) {
                                String[] split1 = split[j].split(":");
                                object.put(split1[0], split1[1]);
                            }
                        }
                        i.putExtra("initSearchValues", object.toString());
                        i.putExtra("searchConditionExtra", object1.toString());
                        activity.toSetField = DetailField.this;
                        // Request code 25 marks a pick-to-add result; activity.toSetField points
                        // the result at this field.
                        activity.startActivityForResult(i, 25);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // Empty add form: the current rows go with it as detaildata, together with both
                // snapshots and the owner when the parent has an owner.name field; request code 4.
                if (addViewId != null)
                    i = Global.createIntent(module, addViewId, FormActivity.class, activity);
                else
                    i = Global.createIntent(module, module + "MAdd",
                            FormActivity.class, activity);
                if (i != null) {
                    i.putExtra("isdetail", true);
                    i.putExtra("isadd",true);
                    i.putExtra("detailNumberMap", dataFrom);
                    i.putExtra("detaildata",details.toString());
                    i.putExtra("detailpercentvalue",dataPercent);
                    if (activity.getfield().containsKey("owner.name")) {
                        String owner = activity.getfield().get("owner.name").getValue(true).toString();//获取owner
                        i.putExtra("owner", owner);
                    }

                    i.putExtra("data", new JSONObject().toString());
                    activity.toSetField = DetailField.this;
                    activity.startActivityForResult(i, 4);
                }
            }
        } else {
            // Read-only view of an existing row: started with startActivity, so no result comes
            // back.
            if (readOnly) {
                if (viewViewId != null)
                    i = Global.createIntent(module, viewViewId,
                            FormActivity.class, activity);
                else
                    i = Global.createIntent(module, module + "MView",
                            FormActivity.class, activity);
                if (i != null) {
                    try {
                        i.putExtra("data", details.getString(index));
                        i.putExtra("readOnly", true);
                        i.putExtra("isdetail", true);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    activity.startActivity(i);
                }
            } else {
                // Edit form for the row at index: it carries the row as data, its position as
                // detailindex and the same snapshots as an add; request code 5.
                if (!readOnly) {
                    if (editViewId != null)
                        i = Global.createIntent(module, editViewId,
                                FormActivity.class, activity);
                    else
                        i = Global.createIntent(module, module + "MEdit",
                                FormActivity.class, activity);
                    if (i != null) {
                        try {
                            i.putExtra("detailNumberMap", dataFrom);
                            i.putExtra("detaildata",details.toString());
                            i.putExtra("detailpercentvalue",dataPercent);
                            i.putExtra("data", details.getString(index));
                            i.putExtra("detailindex",index);
                            if (activity.getfield().containsKey("owner.name")) {
                                String owner = activity.getfield().get("owner.name").getValue(true).toString();//获取owner
                                i.putExtra("owner",owner);
                            }
                            i.putExtra("isdetail", true);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        activity.toSetField = DetailField.this;
                        activity.startActivityForResult(i, 5);
                    }
                }
            }
        }
    }

    // 添加一条明细数据
    public DetailItem addDetail(JSONObject jobj) {
        final DetailItem item = new DetailItem(activity, module, viewId, readOnly);

        details.put(jobj);
        // 初始化子表的汇总字段
        if (getTargetField().size() == 0) {
            initBeanList();
        } else {
            beanList.add(getTargetField());
        }

        item.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The index is read from the view's position when clicked, so it stays right after
                // earlier rows are deleted.
                int index = detailList.indexOfChild(v);
                jumpToDetail(index);
            }
        });
        item.deleteBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The row is removed first, then the parent sums are recalculated through
                // activity.calculate for each sum target stored at that index, and the entry is
                // dropped so beanList stays in step with the rows.
                int index = detailList.indexOfChild(item);
                deleteDetail(index);
                if (beanList.size() > index) {
                    // 删除明细后重新计算汇总字段
                    List<SumTargetBean> formula = beanList.get(index);
                    for (int j = 0; j < formula.size(); j++) {
                        SumTargetBean bean = formula.get(j);

                        String afterSumTargetField = bean.getAfterSumTargetField();
                        String formulaTargetField = bean.getFormulaTargetField();
                        boolean isCapital = bean.isCapital();

                        activity.calculate(DetailField.this, afterSumTargetField, formulaTargetField, isCapital);
                    }
                    beanList.remove(index);
                }

            }
        });
        // The row is filled before it is added to the list, then the empty view is hidden.
        item.setValue(jobj);
        detailList.addView(item);
        if (detailEmptyView.getVisibility() == View.VISIBLE) {
            detailEmptyView.setVisibility(View.GONE);
        }
        return item;// 返回item用于修改明细后的更改
    }


    // index 对应修改明细的index
    public DetailItem updateDetail(int index, JSONObject data) { // 修改了某一条明细数据后更新明细栏
        DetailItem item = (DetailItem) detailList.getChildAt(index);
       try {
           details = JsonUtil.updateArrayItem(details, index, data);
           item.setValue(details.getJSONObject(index));
       }catch (Exception e){
           e.printStackTrace();
       }
        return item;
    }

    //修改明细数据
    public void updateDetail(JSONArray detailArray) {
        if(detailArray != null){
            DetailItem item = null;
            try {
                details = detailArray;
                for (int i = 0; i < detailArray.length(); i++) {
                     item = (DetailItem) detailList.getChildAt(i);
                    item.setValue(detailArray.getJSONObject(i));
                }
            }catch (Exception e){
                e.printStackTrace();
            }

        }
    }

    // 初始化beanList列表
    private void initBeanList() {

        JSONObject moduleSetJ;
        String locModuleSet = Global.getSettingString("WCB_MODULE_" + module);
        try {
            if (!ValueUtil.isEmpty(locModuleSet)) {
                moduleSetJ = new JSONObject(locModuleSet);
                Global.initModuleSet(moduleSetJ, module);

            }
        } catch (JSONException e) {

            e.printStackTrace();
        }
        if (!ModuleUtil.getModuleMap().containsKey(module)) {
            String url = UrlUtil.getUrl("initModule");
            CommonRequestParams params = new CommonRequestParams(url);
            params.addQueryStringParameter("moduleId", Global.transformModule(module));
            CommonHttpCallback httpCallback = new CommonHttpCallback(new HttpCallbackListener() {
                @Override
                public void onSuccess(final JSONObject json, int resultCode, String resultMsg) {

                    // The pool is sized at twice the processor count plus one but runs a single
                    // task; shutdown right after execute lets that task finish, and then the
                    // threads end.
                    int CPU_COUNT = Runtime.getRuntime().availableProcessors();
                    ExecutorService threadPool = Executors.newFixedThreadPool(CPU_COUNT * 2 + 1);

                    threadPool.execute(new Runnable() {

                        @Override
                        public void run() {
                            try {
                                JSONObject data = json.getJSONObject("data");
                                Global.setSettingString("WCB_MODULE_" + module, data.toString());
                                Global.initModuleSet(data, module);
                                ModuleModel moduleSet;
                                ViewModel viewSet;
                                moduleSet = ModuleUtil.getModuleMap().get(module);
                                viewSet = moduleSet.getView().get((module + "MAdd").toLowerCase());
                                final ViewModel readyViewSet = viewSet;
                                // initFieldSet changes the activity's formula list, so it is
                                // posted back to the UI thread.
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        initFieldSet(readyViewSet);
                                    }
                                });

                            } catch (JSONException e) {

                                e.printStackTrace();

                            }
                        }

                    });
                    threadPool.shutdown();

                }

                @Override
                public void onError(int resultCode, String resultMsg) {

                }

                @Override
                public void onCancelled(Callback.CancelledException cex) {

                }

                @Override
                public void onFinished() {

                }
            }, 0);
            x.http().get(params, httpCallback);
        }

        ModuleModel moduleSet;
        ViewModel viewSet;
        // Without a cached module, the fields are set up later, once initModule answers.
        if (ModuleUtil.getModuleMap().get(module) != null) {
            // The module definition is already known, so the sum targets are built at once.
            moduleSet = ModuleUtil.getModuleMap().get(module);
            viewSet = moduleSet.getView().get((module + "MAdd").toLowerCase());
            initFieldSet(viewSet);
        } else {
            String url = UrlUtil.getUrl("initModule");
            CommonRequestParams params = new CommonRequestParams(url);
            params.addQueryStringParameter("moduleId", Global.transformModule(module));
            CommonHttpCallback httpCallback = new CommonHttpCallback(new HttpCallbackListener() {

                @Override
                public void onSuccess(final JSONObject json, int resultCode, String resultMsg) {

                    int CPU_COUNT = Runtime.getRuntime().availableProcessors();
                    ExecutorService threadPool = Executors.newFixedThreadPool(CPU_COUNT * 2 + 1);

                    threadPool.execute(new Runnable() {

                        @Override
                        public void run() {
                            try {
                                JSONObject data = json.getJSONObject("data");
                                Global.setSettingString("WCB_MODULE_" + module, data.toString());
                                Global.initModuleSet(data, module);
                                ModuleModel moduleSet;
                                ViewModel viewSet;
                                moduleSet = ModuleUtil.getModuleMap().get(module);
                                viewSet = moduleSet.getView().get((module + "MAdd").toLowerCase());
                                final ViewModel readyViewSet = viewSet;
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        initFieldSet(readyViewSet);
                                    }
                                });
                            } catch (JSONException e) {

                                e.printStackTrace();

                            }
                        }

                    });
                    threadPool.shutdown();

                }

                @Override
                public void onError(int resultCode, String resultMsg) {

                }

                @Override
                public void onCancelled(Callback.CancelledException cex) {

                }

                @Override
                public void onFinished() {

                }
            }, 0);
            x.http().get(params, httpCallback);
        }
    }

    /**
     * Walks the child view's fieldset. For each numberfield with a formula array,
     * formulaTargetField holds a JSON array in text form. Each target in it with isSum true
     * becomes a SumTargetBean, is registered with activity.setFormula, and the activity's whole
     * formula list is appended to beanList.
     */
    private void initFieldSet(ViewModel viewSet) {
        if (viewSet != null) {
            JSONArray fieldSets = viewSet.getFieldset();

            for (int i = 0; i < fieldSets.length(); i++) {
                JSONObject param = null;

                try {
                    param = fieldSets.getJSONObject(i);
                    String xtype = param.getString("xtype");
                    if ("numberfield".toLowerCase().equals(xtype.toLowerCase())) {
                        // 说明有公式 需要计算汇总
                        if (param.has("formula")) {
                            try {
                                JSONArray array = param.getJSONArray("formula");
                                if (array.length() > 0) {
                                    for (int j = 0; j < array.length(); j++) {
                                        JSONObject jsonObject = array.getJSONObject(j);
                                        String formulaTargetField = jsonObject.getString("formulaTargetField");

                                        JSONArray fieldArray = new JSONArray(formulaTargetField);
                                        for (int k = 0; k < fieldArray.length(); k++) {
                                            JSONObject field = fieldArray.getJSONObject(k);
                                            String targetFieldName = field.getString("formulaTargetField");
                                            // A target without isCapital throws here, and the
                                            // catch below skips the rest of this field's formulas.
                                            boolean isCapital = field.getBoolean("isCapital");
                                            boolean isSum = false;
                                            if (field.has("isSum")) {
                                                isSum = field.getBoolean("isSum");
                                            }
                                            if (isSum) {
                                                SumTargetBean bean = new SumTargetBean();
                                                bean.setCapital(isCapital);
                                                bean.setFormulaTargetField(targetFieldName);
                                                bean.setAfterSumTargetField(field.getString("afterSumTargetField"));
                                                activity.setFormula(bean);
                                                List<SumTargetBean> formula = activity.getFormula();
                                                beanList.add(formula);

                                            }
                                        }
                                    }

                                }
                            } catch (JSONException e) {

                                e.printStackTrace();
                            }
                        }
                    }
                } catch (JSONException e1) {

                    e1.printStackTrace();
                }

            }
        }
    }

    /**
     * A removed row with an id has that id recorded for getJson; an id that is not numeric makes
     * getLong throw, and then the id is not recorded. The row data and its view are then removed,
     * the formulas are rerun on the remaining rows, and the empty view returns when none are left.
     */
    public void deleteDetail(int index) {
        try {
            JSONObject jsonObject = (JSONObject) details.get(index);
            if (jsonObject.has("id")) {
                long deleteid = jsonObject.getLong("id");
                delete.put(deleteid);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        details = JsonUtil.deleteArrayItem(details, index);
        detailList.removeView(detailList.getChildAt(index));
        caculate();
        if (details.length() == 0&&detailEmptyView.getVisibility()==View.GONE) {
            detailEmptyView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reruns every formula on every remaining row and writes the results into the rows. The two
     * local maps are computed fresh from the current parent values and from all rows, with none
     * left out, and they hide the fields of the same names.
     */
    private void caculate() {
        //得到表单中来源字段名称和值
        HashMap<String,Double> dataFrom = new HashMap<>();
        HashMap<String,Double> dataPercent = new HashMap<>();
        if(totalMoneyField.size() > 0){
            for (int i = 0; i < totalMoneyField.size(); i++) {
                String totalMoneyFieldName = totalMoneyField.get(i);
                BaseField baseField = activity.getfield().get(totalMoneyFieldName.replace("$", ""));
                if(baseField != null){
                    Object value = baseField.getValue(false);
                    if(ValueUtil.isEmpty(value)){
                        dataFrom.put(totalMoneyFieldName,0.00);
                    }else{
                        dataFrom.put(totalMoneyFieldName,Double.valueOf(toFormulaNumber(value.toString().trim())));
                    }
                }
            }
        }
        //当存在比例来源字段的时候
        if(percentField.size() > 0){
            try {
                for (int i = 0; i < percentField.size(); i++) {
                    double itemNumber = 0.00;
                    String percentFieldName = percentField.get(i);
                    for (int j = 0; j < details.length(); j++) {
                        JSONObject object = details.getJSONObject(j);
                        Object objectValue = object.get(percentFieldName.replace("+", ""));
                        if (ValueUtil.isEmpty(objectValue)) {
                            continue;
                        } else {
                            itemNumber += Double.valueOf(objectValue.toString());
                        }
                    }
                    dataPercent.put(percentFieldName, itemNumber);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (params.has("formulaList")) {
            try {
                JSONArray formulaList = params.getJSONArray("formulaList");
                JSONArray arrayDetailShare = new JSONArray();
                ScriptEngineManager factory = new ScriptEngineManager();
                ScriptEngine engine = factory.getEngineByName("rhino");
                for (int i = 0; i < details.length(); i++) {
                    JSONObject row = details.getJSONObject(i);
                    // Tokens are substituted as plain text with String.replace, so a token that is
                    // part of another token or of other formula text is replaced there too.
                    // Example: "price*qty*$rate" with price 2, qty 3 and $rate 1.5 becomes
                    // "2*3*1.5", which evaluates to 9.
                    for (int j = 0; j < formulaList.length(); j++) {
                        JSONObject jsonObject = formulaList.getJSONObject(j);
                        String formulaParams = jsonObject.getString("formulaParams");
                        String formula = jsonObject.getString("formula");
                        //formulaTargetField是一个json数组
                        String formulaTargetField = jsonObject.getString("formulaTargetField");
                        JSONArray array = new JSONArray(formulaTargetField);
                        String[] split = formulaParams.split(",");
                        for (int k = 0; k < split.length; k++) {
                            String s = split[k];
                            if(s.contains("$")){
                                if(dataFrom.containsKey(s)){
                                    double dataFromValue = dataFrom.get(s);
                                    formula = formula.replace(s,String.valueOf(dataFromValue));
                                }else{
                                    formula = formula.replace(s,"0");
                                }
                            }else if(s.contains("+")){
                                double percentValue = 0;
                                if(dataPercent.containsKey(s)){
                                    percentValue = dataPercent.get(s);
                                }
                                // A + sum that is 0 or missing is substituted as 1, so a formula
                                // dividing by it never divides by zero.
                                if(percentValue!=0) {
                                    formula = formula.replace(s, String.valueOf(percentValue));
                                }else{
                                    formula = formula.replace(s, "1");
                                }

                            }else {
                                Object fieldObject = row.opt(s);
                                // Row values go through toFormulaNumber, so text that is not a
                                // number is substituted as 0.
                                if (!ValueUtil.isEmpty(String.valueOf(fieldObject))) {
                                    formula = formula.replace(s, toFormulaNumber(String.valueOf(fieldObject).trim()));
                                } else {
                                    formula = formula.replace(s, "0");
                                    continue;
                                }
                            }
                        }
                        try {
                            // An empty formula is skipped. A failed evaluation is only logged, and
                            // that row's targets keep their old values.
                            if (formula.equals("")) continue;
                            Object result = engine.eval(formula);
                            String toString = String.valueOf(result).trim();
                            for (int k = 0; k < array.length(); k++) {
                                JSONObject target = array.getJSONObject(k);
                                String targetFieldName = target.getString("formulaTargetField");
                                // The result is stored as text in every target field of the row;
                                // row is the same object held in details, so it is changed in
                                // place.
                                row.put(targetFieldName, toString);
                            }
                        }catch (Exception e){
                            e.printStackTrace();
                        }

                    }
                    arrayDetailShare.put(row);
                }
                details = arrayDetailShare;
                // Redraws each row, which needs one child view per row in detailList.
                for (int w = 0; w < arrayDetailShare.length(); w++) {
                    DetailItem item = null;
                    item = (DetailItem) detailList.getChildAt(w);
                    item.setValue(arrayDetailShare.getJSONObject(w));
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }
    //添加明细后按公式计算汇总 Json版的
    private void caculateJsonArrayDetail() {
         if (params.has("formulaList")) {
            try {
                JSONArray formulaList = params.getJSONArray("formulaList");
                HashMap<String,Double> sumByTarget = new HashMap<>();
                ScriptEngineManager factory = new ScriptEngineManager();
                ScriptEngine engine = factory.getEngineByName("rhino");
                for (int i = 0; i < details.length(); i++) {
                    JSONObject row = details.getJSONObject(i);
                    for (int j = 0; j < formulaList.length(); j++) {
                        JSONObject jsonObject = formulaList.getJSONObject(j);
                        String formulaParams = jsonObject.getString("formulaParams");
                        String formula = jsonObject.getString("formula");
                        // 公式只是参数本身时跳过
                        try {
                            // Skips a formula that is only its parameter, such as "(price)" with
                            // params "price", since that would just add up a raw row value.
                            if(formula.replace("(","").replace(")","").equals(formulaParams)) continue;
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                        //formulaTargetField是一个json数组
                        String formulaTargetField = jsonObject.getString("formulaTargetField");
                        JSONArray array = new JSONArray(formulaTargetField);
                        String[] split = formulaParams.split(",");
                        for (int k = 0; k < split.length; k++) {
                            String s = split[k];
                            if(s.contains("$")){
                                if(dataFrom.containsKey(s)){
                                    double dataFromValue = dataFrom.get(s);
                                    formula = formula.replace(s,String.valueOf(dataFromValue));
                                }else{
                                    formula = formula.replace(s,"0");
                                }
                            }else if(s.contains("+")){
                                double percentValue = 0;
                                if(dataPercent.containsKey(s)){
                                    percentValue = dataPercent.get(s);
                                }
                                if(percentValue!=0) {
                                    formula = formula.replace(s, String.valueOf(percentValue));
                                }else{
                                    formula = formula.replace(s, "1");
                                }

                            }else {
                                Object fieldObject = row.opt(s);
                                if (!ValueUtil.isEmpty(String.valueOf(fieldObject))) {
                                    formula = formula.replace(s, toFormulaNumber(String.valueOf(fieldObject).trim()));
                                } else {
                                    formula = formula.replace(s, "0");
                                }
                            }
                        }
                        try {
                            if (formula.equals("")) continue;
                            Object result = engine.eval(formula);
                            for (int k = 0; k < array.length(); k++) {
                                JSONObject target = array.getJSONObject(k);
                                // A target without isSum or isCapital throws here, and that row
                                // and formula are skipped by the catch below.
                                boolean isSum = target.getBoolean("isSum");
                                boolean isCapital = target.getBoolean("isCapital");
                                String afterSumTargetField = target.getString("afterSumTargetField");
                                if (isSum) {
                                    BaseField field = activity.getfield().get(afterSumTargetField);
                                    if(field!=null){
                                        // number is a running total over every row for this sum
                                        // target. Each sum target is overwritten with its total
                                        // so far, so rows of 10 and 15 set it to 10 and then 25.
                                        // With isCapital the target gets the ArabToChinese text of
                                        // that total instead of the number.
                                        Double previous = sumByTarget.get(afterSumTargetField);
                                        double number = (previous == null ? 0 : previous) + Double.valueOf(result.toString());
                                        sumByTarget.put(afterSumTargetField, number);
                                        if (isCapital) {
                                            field.setValue(ArabToChinese.transArab2Chinese(number));
                                        } else {
                                            field.setValue(number);
                                        }
                                    }
                                }
                            }
                        }catch (Exception e){
                            e.printStackTrace();
                        }

                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    // 公式中代入的字段值只接受数字
    private static String toFormulaNumber(String text) {
        try {
            Double.parseDouble(text);
            return text;
        } catch (NumberFormatException e) {
            return "0";
        }
    }

    /**
     * addDetail checks this list: when it is non-empty, each new row shares it as its sum targets
     * instead of running initBeanList.
     */
    public void setTargetField(List<SumTargetBean> targetField) {
        this.targetField = targetField;
    }

    public List<SumTargetBean> getTargetField() {
        return targetField;
    }

    /**
     * Returns the live row array, not a copy.
     */
    public JSONArray getDetails() {
        return details;
    }

    /**
     * Clears rows and views but leaves the delete ids and the empty view as they are.
     */
    public void resetData() {
        details = new JSONArray();
        detailList.removeAllViews();

    }

    public JSONArray getJson() {
        // The same array object is returned each time, with every id removed since this field was
        // built.
        return delete;

    }

    /**
     * Lets the form hide or show the add button apart from the readOnly setting.
     */
    public void setAddButton(boolean isHideAddBtn) {
        if (isHideAddBtn) {
            addBtn.setVisibility(View.GONE);
        } else {
            addBtn.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Gives the + sums from the last jumpToDetail, not the ones caculate computes for itself.
     */
    public HashMap<String,Double> getDataPercent() {
        return dataPercent;
    }
}
