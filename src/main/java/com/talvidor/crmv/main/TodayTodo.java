/*
 * A home-screen card that shows a grid of today's to-do items fetched from the server and opens a
 * filtered list screen when one is tapped. The four-argument constructor inflates the layout,
 * binds an adapter to the grid, posts a request for "report/agency" and installs the click
 * listener, in that order. The response's "data" array is stored in todayTodoData, which both the
 * adapter and the click handler read, so a tapped position maps to the row the grid shows. After
 * the request, the caller's internetCallBack is notified on success, on a parse failure and on a
 * network error alike. Each row's "moduleId" picks the target screen and the search conditions,
 * which are packed as JSON strings into the launch Intent.
 */
package com.talvidor.crmv.main;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talvidor.crmv.Global;
import com.talvidor.crmv.R;
import com.talvidor.crmv.activity.ListActivity;
import com.talvidor.crmv.activity.MessageActivity;
import com.talvidor.crmv.adapter.GridAdapter;
import com.talvidor.crmv.common.CommonRequestParams;
import com.talvidor.crmv.util.ModuleUtil;
import com.talvidor.crmv.util.UrlUtil;
import com.talvidor.crmv.widget.MyGridView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.common.task.Priority;
import org.xutils.x;

/**
 * 今日待办
 */

public class TodayTodo extends RelativeLayout {

    /**
     * Used for inflating the layout and starting activities. It is set only by the four-argument
     * constructor, so the other constructors leave it null.
     */
    private Context mContext;
    /**
     * Built in initView while todayTodoData is still null; the response later hands it the real
     * list through setList.
     */
    private GridAdapter todayTodoAdapter;
    /**
     * Holds the server's "data" array. It stays null until the first response parses, and the
     * click handler indexes it by grid position.
     */
    private JSONArray todayTodoData;
    private MyGridView todayTodoGrid;
    /**
     * May be null; the response paths check it before calling success().
     */
    private internetCallBack callBack;

    /**
     * This constructor and the next two only call super, so no layout is inflated, no request is
     * sent and no listener is set; the view stays empty.
     */
    public TodayTodo(Context context) {
        super(context);
    }

    public TodayTodo(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TodayTodo(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The only constructor that builds content. initView must run before initListener because the
     * listener is attached to todayTodoGrid, which initView assigns; initData's handlers also use
     * the adapter and grid created there.
     */
    public TodayTodo(Context context, String tittle, internetCallBack callBack) {
        super(context);
        this.mContext = context;
        this.callBack = callBack;
        initView(tittle);
        initData();
        initListener();
    }

    private void initView(String tittle) {
        // Passing this as the root attaches the inflated layout to this view, so the returned view
        // is this and the lookups below search its children.
        View view = LayoutInflater.from(mContext).inflate(R.layout.fragment_main_todaytodo, this);
        TextView todayTodoTittle = (TextView) view.findViewById(R.id.tittle);
        todayTodoTittle.setText(tittle);
        todayTodoGrid = (MyGridView) view.findViewById(R.id.main_grid);
        // todayTodoData is still null here because initData has not run yet, so the adapter starts
        // without the fetched rows.
        todayTodoAdapter = new GridAdapter(mContext, todayTodoData);
        todayTodoGrid.setAdapter(todayTodoAdapter);
    }

    /**
     * When called from the constructor, todayTodoData is always still null, so the request branch
     * is the one taken. The else branch reports success at once without a request.
     */
    private void initData() {
        if (todayTodoData == null || todayTodoData.length() == 0) {
            CommonRequestParams requestParams = new CommonRequestParams(UrlUtil.getUrl
                    ("report/agency"));
            // Places the request at xUtils' top background priority level.
            requestParams.setPriority(Priority.BG_TOP);
            // All list updates happen in these callbacks, so the grid stays as initialized until
            // the server answers.
            x.http().post(requestParams, new Callback.CommonCallback<String>() {
                @Override
                public void onSuccess(String result) {
                    JSONObject json = null;
                    try {
                        // A body that is not a JSON object throws here and goes to the same catch
                        // as a missing "data" key.
                        json = new JSONObject(result);
                        // getJSONArray throws when "data" is missing or not an array; the handler
                        // below then logs it and still notifies callBack, and the grid and
                        // todayTodoData keep their previous state.
                        todayTodoData = json.getJSONArray("data");
                        // The adapter is given the new array and told to refresh, then the grid is
                        // redrawn; without notifyDataSetChanged the grid would keep showing the
                        // old rows.
                        todayTodoAdapter.setList(todayTodoData);
                        todayTodoAdapter.notifyDataSetChanged();
                        todayTodoGrid.invalidate();
                        // Tells the caller that loading has ended; this runs only after the grid
                        // has been updated.
                        if (callBack != null) {
                            callBack.success();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        if (callBack != null) {
                            callBack.success();
                        }
                    }
                }

                @Override
                public void onError(Throwable ex, boolean isOnCallback) {
                    // A failed request still reports success, so the caller is told either way. A
                    // cancelled request never reaches callBack.
                    if (callBack != null) {
                        callBack.success();
                    }
                }

                @Override
                public void onCancelled(CancelledException cex) {

                }

                @Override
                public void onFinished() {

                }
            });
        } else {
            callBack.success();
        }

    }

    private void initListener() {
        // Each case below maps one moduleId to a module and view id and a set of search
        // conditions. Most cases get their Intent from Global.createIntent and do nothing when it
        // returns null.
        todayTodoGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // These locals are shared by every case; jsonParams is created anew on each tap,
                // so conditions from an earlier tap never carry over.
                JSONArray conditionArray;
                JSONObject conditionWrapper, jobject;
                Intent intent;
                JSONObject jsonParams = new JSONObject();
                try {
                    // position indexes todayTodoData directly, so the grid and this array must
                    // stay the same list. A row without "moduleId" throws and is swallowed below,
                    // so the tap does nothing.
                    String module = todayTodoData.getJSONObject(position).getString("moduleId");
                    switch (module) {
                        case "customer":
                            // For customers the filter is two conditions: next follow date equal
                            // to TODAY and customerType equal to 2, both joined in one array.
                            intent = Global.createIntent("customer",
                                    "customermlist",
                                    ListActivity.class, mContext);

                            if (intent != null) {
                                jsonParams.put("searchFieldName", "nextFollowDate");
                                jsonParams.put("searchFieldOperation", "eq");
                                jsonParams.put("searchFieldValue", "TODAY");
                                jsonParams.put("dbType", "java.util.Date");

                                conditionWrapper = new JSONObject();
                                JSONObject paramsCustomerType = new JSONObject();
                                conditionArray = new JSONArray();

                                paramsCustomerType.put("searchFieldName", "customerType");
                                paramsCustomerType.put("searchFieldOperation", "eq");
                                paramsCustomerType.put("searchFieldValue", "2");
                                paramsCustomerType.put("dbType", "java.lang.Integer");

                                conditionArray.put(jsonParams);
                                conditionArray.put(paramsCustomerType);

                                // The extra holds the wrapped form, e.g.
                                // {"searchCondition":[{...nextFollowDate...},{...customerType...}]},
                                // while single-condition cases below put one bare condition object
                                // under the same key.
                                conditionWrapper.put("searchCondition", conditionArray);
                                intent.putExtra("searchCondition", conditionWrapper.toString());
                                // Every launch in this listener sets mainFragment and NOTAB to
                                // true.
                                intent.putExtra("mainFragment", true);
                                intent.putExtra("NOTAB", true);
                                mContext.startActivity(intent);
                            }
                            break;
                        case "sale_chance_follow":
                        // Both sale-chance ids fall into one branch. The module name comes from
                        // ModuleUtil.transformModule, and the view id is that name plus "mlist".
                        case "sale_chance":
                            intent = Global.createIntent(ModuleUtil.transformModule(module),
                            ModuleUtil.transformModule(module) + "mlist",
                            ListActivity.class, mContext);
                            if (intent != null) {
                                jsonParams.put("searchFieldName", "nextFollowDate");
                                jsonParams.put("searchFieldOperation", "eq");
                                jsonParams.put("searchFieldValue", "TODAY");
                                jsonParams.put("dbType", "java.util.Date");

                                // Only one condition here, so the bare object string, e.g.
                                // {"searchFieldName":"nextFollowDate",...}, is sent without a
                                // wrapper array.
                                intent.putExtra("searchCondition", jsonParams.toString());
                                intent.putExtra("mainFragment", true);
                                intent.putExtra("NOTAB", true);
                                mContext.startActivity(intent);
                            }
                            break;
                        // Orders of this kind are filtered by endDate equal to TODAY instead of a
                        // follow-up date.
                        case "remaintain_order":
                            intent = Global.createIntent("remaintainOrder",
                                    "remaintainordermlist",
                                    ListActivity.class, mContext);
                            if (intent != null) {

                                jsonParams.put("searchFieldName", "endDate");
                                jsonParams.put("searchFieldOperation", "eq");
                                jsonParams.put("searchFieldValue", "TODAY");
                                jsonParams.put("dbType", "java.util.Date");

                                intent.putExtra("searchCondition", jsonParams.toString());
                                intent.putExtra("mainFragment", true);
                                intent.putExtra("NOTAB", true);
                                mContext.startActivity(intent);
                            }
                            break;
                        // This filter does not depend on the date: it keeps contract orders whose
                        // paidState is not equal to 3.
                        case "contract_order":
                            intent = Global.createIntent("contractOrder",
                                    "contractordermlist",
                                    ListActivity.class, mContext);
                            if (intent != null) {
                                jsonParams.put("searchFieldName", "paidState");
                                jsonParams.put("searchFieldOperation", "ne");
                                jsonParams.put("searchFieldValue", "3");
                                jsonParams.put("dbType", "java.lang.Integer");

                                intent.putExtra("searchCondition", jsonParams.toString());
                                intent.putExtra("mainFragment", true);
                                intent.putExtra("NOTAB", true);
                                mContext.startActivity(intent);
                            }
                            break;
                        // Two conditions are sent as a wrapped array, and a separate
                        // initSearchValues extra carries {"byself":true}.
                        case "call_miss":
                            intent = Global.createIntent("callMiss", "callmissmlist", ListActivity
                                    .class, mContext);
                            if (intent != null) {
                                conditionWrapper = new JSONObject();
                                conditionArray = new JSONArray();
                                jobject = new JSONObject();
                                jobject.put("searchFieldName", "processResult");
                                jobject.put("searchFieldOperation", "ne");
                                jobject.put("searchFieldValue", "2");
                                jobject.put("dbType", "java.lang.Integer");

                                JSONObject jobject2 = new JSONObject();
                                jobject2.put("searchFieldName", "callResult");
                                jobject2.put("searchFieldOperation", "ilike");
                                jobject2.put("searchFieldValue", "2");
                                jobject2.put("dbType", "java.lang.Integer");

                                conditionArray.put(jobject);
                                conditionArray.put(jobject2);
                                conditionWrapper.put("searchCondition", conditionArray);

                                JSONObject initCondition = new JSONObject();
                                initCondition.put("byself", true);

                                intent.putExtra("searchCondition", conditionWrapper.toString());
                                intent.putExtra("initSearchValues", initCondition.toString());
                                intent.putExtra("mainFragment", true);
                                intent.putExtra("NOTAB", true);
                                mContext.startActivity(intent);
                            }
                            break;
                        // Unlike the other cases, this one opens MessageActivity, filtered to rows
                        // whose isRead matches "false".
                        case "notify":
                            intent = Global.createIntent("notify", "notifymlist", MessageActivity
                                    .class, mContext);
                            if (intent != null) {
                                jsonParams.put("searchFieldName", "isRead");
                                jsonParams.put("searchFieldOperation", "ilike");
                                jsonParams.put("searchFieldValue", "false");
                                jsonParams.put("dbType", "java.lang.Boolean");
                                intent.putExtra("searchCondition", jsonParams.toString());
                                intent.putExtra("mainFragment", true);
                                intent.putExtra("NOTAB", true);
                                mContext.startActivity(intent);
                            }
                            break;
                        // This case builds its Intent directly instead of through
                        // Global.createIntent, and passes module and view id as extras itself.
                        case "my_task":
                            String moduleWF = "myTaskWF";
                            String viewIdMap = "myTaskWfMlist";
                            // The stored setting key is "WCB_MODULE_" plus the module name, here
                            // "WCB_MODULE_myTaskWF".
                            String mlistKey = "WCB_MODULE_" + moduleWF;
                            Intent mlistIntent = new Intent(mContext, ListActivity.class);
                            mlistIntent.putExtra("module", moduleWF);
                            mlistIntent.putExtra("viewId", viewIdMap);
                            JSONObject moduleSetting;

                            String moduleSet = Global.getSettingString(mlistKey);
                            // The stored setting is parsed and registered under moduleWF before
                            // the map check below; a parse failure is only logged and the check
                            // still runs.
                            try {
                                moduleSetting = new JSONObject(moduleSet);
                                Global.initModuleSet(moduleSetting, moduleWF);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // The list is opened only when the module map has an entry for
                            // moduleWF, which initModuleSet above may have just added.
                            if (ModuleUtil.getModuleMap().containsKey(moduleWF)) { //服务器提供了对应Module
                                // viewIdMap is the constant "myTaskWfMlist", which does not end
                                // with "MView", so readOnly is always false on this path.
                                if (viewIdMap.endsWith("MView")) {
                                    mlistIntent.putExtra("readOnly", true);
                                } else {
                                    mlistIntent.putExtra("readOnly", false);
                                }
                                //添加条件
                                conditionWrapper = new JSONObject();
                                conditionArray = new JSONArray();
                                // Keeps tasks whose state matches 1; initSearchValues adds
                                // taskType 1 as a number, not a string.
                                jsonParams.put("searchFieldName", "state");
                                jsonParams.put("searchFieldOperation", "ilike");
                                jsonParams.put("searchFieldValue", "1");
                                jsonParams.put("dbType", "java.lang.Integer");

                                conditionArray.put(jsonParams);
                                conditionWrapper.put("searchCondition", conditionArray);
                                JSONObject initCondition = new JSONObject();
                                initCondition.put("taskType", 1);
                                mlistIntent.putExtra("searchCondition", conditionWrapper.toString());
                                mlistIntent.putExtra("initSearchValues", initCondition.toString());
                                mlistIntent.putExtra("mainFragment", true);
                                mlistIntent.putExtra("NOTAB", true);
                                mContext.startActivity(mlistIntent);
                            } else {
                                // With no module entry, Global.getModuleSet is called for moduleWF
                                // and a message is shown; no screen is started on this tap.
                                Global.getModuleSet(moduleWF);
                                Global.showMessage(x.app().getString(R.string.unknowmodule));  //未知模块
                            }
                            break;
                        // jsonParams is never filled in this case, so searchCondition is sent as
                        // "{}"; the only filter is initSearchValues {"agency":true}.
                        case "bulletin":
                            intent = Global.createIntent("bulletin",
                                    "bulletinmlist",
                                    ListActivity.class, mContext);
                            if (intent != null) {
                                JSONObject initCondition = new JSONObject();
                                initCondition.put("agency", true);

                                intent.putExtra("searchCondition", jsonParams.toString());
                                intent.putExtra("initSearchValues", initCondition.toString());
                                intent.putExtra("mainFragment", true);
                                intent.putExtra("NOTAB", true);
                                mContext.startActivity(intent);
                            }
                            break;
                        // Keeps audits whose auditState matches 1, sent as one bare condition.
                        case "work_audit":
                            intent = Global.createIntent("workAudit", "workAuditmlist",
                                    ListActivity.class, mContext);
                            if (intent != null) {
                                jsonParams.put("searchFieldName", "auditState");
                                jsonParams.put("searchFieldOperation", "ilike");
                                jsonParams.put("searchFieldValue", "1");
                                jsonParams.put("dbType", "java.lang.Integer");
                                intent.putExtra("searchCondition", jsonParams.toString());
                                intent.putExtra("mainFragment", true);
                                intent.putExtra("NOTAB", true);
                                mContext.startActivity(intent);
                            }
                            break;
                        // The values here are a real boolean false and the number 1, so the JSON
                        // reads "searchFieldValue":false and 1 rather than the quoted "false" and
                        // "1" used by the repair and project cases.
                        case "install_task":
                            intent = Global.createIntent("installTask", "installTaskmlist", ListActivity
                                    .class, mContext);

                            if (intent != null) {
                                conditionWrapper = new JSONObject();
                                conditionArray = new JSONArray();
                                jobject = new JSONObject();
                                jobject.put("searchFieldName", "deleteFlag");
                                jobject.put("searchFieldOperation", "ilike");
                                jobject.put("searchFieldValue", false);
                                jobject.put("dbType", "java.lang.Boolean");

                                JSONObject jobject2 = new JSONObject();
                                jobject2.put("searchFieldName", "taskState");
                                jobject2.put("searchFieldOperation", "ilike");
                                jobject2.put("searchFieldValue", 1);
                                jobject2.put("dbType", "java.lang.Integer");

                                conditionArray.put(jobject);
                                conditionArray.put(jobject2);
                                conditionWrapper.put("searchCondition", conditionArray);

                                JSONObject initCondition = new JSONObject();
                                initCondition.put("agency", true);

                                intent.putExtra("searchCondition", conditionWrapper.toString());
                                intent.putExtra("initSearchValues", initCondition.toString());
                                intent.putExtra("mainFragment", true);
                                intent.putExtra("NOTAB", true);
                                mContext.startActivity(intent);
                            }
                            break;
                        // Three conditions are combined: expectDate matching TODAY, deleteFlag
                        // matching "false" and taskState matching "1".
                        case "maintain_task":
                            intent = Global.createIntent("maintainTask", "maintainTaskmlist",
                                    ListActivity.class, mContext);
                            if (intent != null) {
                                conditionWrapper = new JSONObject();
                                conditionArray = new JSONArray();
                                jobject = new JSONObject();
                                jobject.put("searchFieldName", "expectDate");
                                jobject.put("searchFieldOperation", "ilike");
                                jobject.put("searchFieldValue", "TODAY");
                                jobject.put("dbType", "java.util.Date");

                                JSONObject jobject2 = new JSONObject();
                                jobject2.put("searchFieldName", "deleteFlag");
                                jobject2.put("searchFieldOperation", "ilike");
                                jobject2.put("searchFieldValue", "false");
                                jobject2.put("dbType", "java.lang.Boolean");

                                JSONObject jobject3 = new JSONObject();
                                jobject3.put("searchFieldName", "taskState");
                                jobject3.put("searchFieldOperation", "ilike");
                                jobject3.put("searchFieldValue", "1");
                                jobject3.put("dbType", "java.lang.Integer");

                                conditionArray.put(jobject);
                                conditionArray.put(jobject2);
                                conditionArray.put(jobject3);

                                JSONObject initCondition = new JSONObject();
                                initCondition.put("agency", true);

                                conditionWrapper.put("searchCondition", conditionArray);
                                intent.putExtra("searchCondition", conditionWrapper.toString());
                                intent.putExtra("initSearchValues", initCondition.toString());
                                intent.putExtra("mainFragment", true);
                                intent.putExtra("NOTAB", true);
                                mContext.startActivity(intent);
                            }
                            break;
                        // Same conditions as install_task but with string values, and agency is
                        // put as the string "true", so it serializes as "agency":"true" instead of
                        // "agency":true.
                        case "repair_task":
                            intent = Global.createIntent("repairTask", "repairTaskmlist", ListActivity
                                    .class, mContext);

                            if (intent != null) {
                                conditionWrapper = new JSONObject();
                                conditionArray = new JSONArray();
                                jobject = new JSONObject();
                                jobject.put("searchFieldName", "deleteFlag");
                                jobject.put("searchFieldOperation", "ilike");
                                jobject.put("searchFieldValue", "false");
                                jobject.put("dbType", "java.lang.Boolean");

                                JSONObject jobject2 = new JSONObject();
                                jobject2.put("searchFieldName", "taskState");
                                jobject2.put("searchFieldOperation", "ilike");
                                jobject2.put("searchFieldValue", "1");
                                jobject2.put("dbType", "java.lang.Integer");

                                conditionArray.put(jobject);
                                conditionArray.put(jobject2);
                                conditionWrapper.put("searchCondition", conditionArray);

                                JSONObject initCondition = new JSONObject();
                                initCondition.put("agency", "true");

                                intent.putExtra("searchCondition", conditionWrapper.toString());
                                intent.putExtra("initSearchValues", initCondition.toString());
                                intent.putExtra("mainFragment", true);
                                intent.putExtra("NOTAB", true);
                                mContext.startActivity(intent);
                            }
                            break;
                        // Filters on state rather than taskState, otherwise built the same way as
                        // repair_task.
                        case "project_task":
                            intent = Global.createIntent("projectTask", "projectTaskmlist", ListActivity
                                    .class, mContext);

                            if (intent != null) {
                                conditionWrapper = new JSONObject();
                                conditionArray = new JSONArray();
                                jobject = new JSONObject();
                                jobject.put("searchFieldName", "deleteFlag");
                                jobject.put("searchFieldOperation", "ilike");
                                jobject.put("searchFieldValue", "false");
                                jobject.put("dbType", "java.lang.Boolean");

                                JSONObject jobject2 = new JSONObject();
                                jobject2.put("searchFieldName", "state");
                                jobject2.put("searchFieldOperation", "ilike");
                                jobject2.put("searchFieldValue", "1");
                                jobject2.put("dbType", "java.lang.Integer");

                                conditionArray.put(jobject);
                                conditionArray.put(jobject2);
                                conditionWrapper.put("searchCondition", conditionArray);

                                JSONObject initCondition = new JSONObject();
                                initCondition.put("agency", "true");

                                intent.putExtra("searchCondition", conditionWrapper.toString());
                                intent.putExtra("initSearchValues", initCondition.toString());
                                intent.putExtra("mainFragment", true);
                                intent.putExtra("NOTAB", true);
                                mContext.startActivity(intent);
                            }
                            break;
                        // Any other moduleId is mapped with Global.transformModule and opened with
                        // no filter: jsonParams is empty, so searchCondition is "{}". For example,
                        // an id turned into "abc" opens view "abcmlist".
                        default:
                            intent = Global.createIntent(Global.transformModule(module),
                                    Global.transformModule(module) + "mlist",
                                    ListActivity.class, mContext);
                            if (intent != null) {
                                intent.putExtra("searchCondition", jsonParams.toString());
                                intent.putExtra("mainFragment", true);
                                intent.putExtra("NOTAB", true);
                                mContext.startActivity(intent);
                            }


                    }
                } catch (JSONException e) {
                    // A JSONException from reading the row or from any put ends the tap here after
                    // logging, and no screen is started.
                    e.printStackTrace();
                }
            }
        });
    }
}
