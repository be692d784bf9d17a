/*
 * Base for list stores: it posts a request for a module's records, parses the reply into shared
 * fields and tells an OnStoreLoadListener. load builds paging, module, sort and filter parameters,
 * and loadById fetches a single id. Both save the listener and route replies through onSuccess,
 * which subclasses may override for other reply shapes. onSuccess replaces or appends datas and
 * updates summary and total; when groupBy() names a field, doGroup rewrites the rows into titled
 * groups. hasNextPage compares total with pageSize() to say whether another appending load is
 * worthwhile.
 */
package com.talvidor.crmv.store;

import com.talvidor.crmv.Global;
import com.talvidor.crmv.helper.HttpRequestHelper;
import com.talvidor.crmv.helper.JSONHelper;
import com.talvidor.crmv.helper.ModuleHelper;
import com.talvidor.crmv.helper.UrlHelper;
import com.talvidor.crmv.listener.OnStoreLoadListener;
import com.talvidor.crmv.util.NetworkUtil;
import com.talvidor.crmv.util.ValueUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.x;

/***
 *          列表数据加载与分组的基础 Store
 *
 */
public class BaseStore {

    /**
     * onSuccess reads the row array and the row count under the data and total keys through
     * getDataField and getTotalField.
     */
    public static final String totalField = "total";
    public static final String dataField = "data";
    public static final String successField = "success";
    public static final String errorField = "errors";
    public static final String messageField = "msg";

    public static String getDataField() {
        return dataField;
    }

    public static String getTotalField() {
        return totalField;
    }

    /**
     * Rows of the last load: a fresh load replaces them, a next-page load appends to them, and for
     * grouped stores they are interleaved with group header objects.
     */
    public JSONArray datas = new JSONArray();
    public JSONArray summary = new JSONArray();

    public List<String> groupList = new ArrayList<String>();

    protected Callback.Cancelable cancelable;
    protected boolean refreshing;
    protected JSONObject params;
    /** The listener of the load in progress, told by onSuccess. */
    protected OnStoreLoadListener listener;
    /**
     *  current pager size
    */
    protected int pageSize;
    /**
     * Row count reported by the server, which hasNextPage compares against pageSize() times the
     * page; json keeps the raw text of the last list reply.
     */
    public int total = 0;
    public String json;
    /**
     * Passing this as page, like a non-null groupBy(), makes load send isPaging=false instead of
     * page and limit.
     */
    public static final int NOPAGE = -1;

    protected String url;
    protected String module;
    private String defSortField;

    public BaseStore(String module) {
        this.module = module;
    }

    public BaseStore(String module, String url) {
        this.module = module;
        this.url = url;
    }

    /**
     * A subclass returns a field name here to have list replies grouped by it and paging switched
     * off; null keeps a plain paged list.
     */
    public String groupBy() {
        return null;
    }

    public int pageSize() {
        return 10;
    }

    public void load(
            int page,
            JSONObject params,
            final boolean isAdd,
            final OnStoreLoadListener listener) {

        // As in the address-book store, a missing network shows a message and returns without
        // telling the listener.
        if (!NetworkUtil.isNetworkConnected(x.app())) {
            Global.showMessage(x.app().getString(com.talvidor.crmv.R.string.nonetwork));
            return;
        }

        if (refreshing) {
            if (cancelable != null) {
                cancelable.cancel();
                cancelable = null;
            }
        }

        refreshing = true;

        Map<String, String> postParams = new HashMap<String, String>();
        String url;
        url = this.getUrl();
        // 任务类型为4（已审）时，请求审批历史记录
        if (params != null && params.has("taskType") && "4".equals(JSONHelper.INSTANCE.parseString(params, "taskType"))) {
            // Removing taskType changes the caller's own params object, so the key is gone from it
            // after the call.
            url = UrlHelper.INSTANCE.getMyTaskWFAuditHistoryData();
            params.remove("taskType");// 请求审批历史记录，不需要进行任务类型条件筛选
        }
        // An appending load sends the requested page with one page of rows. A reload sends page 1
        // with pageSize() times page rows, so every page shown so far comes back in one reply;
        // e.g. page 4 with pageSize 10 gives limit 40.
        if (groupBy() == null && page != NOPAGE && isAdd) {
            postParams.put("page", "" + page);
            postParams.put("limit", "" + pageSize());
        } else if (groupBy() == null && page != NOPAGE) {
            postParams.put("page", "1");
            postParams.put("limit", "" + pageSize() * page);
        } else {
            postParams.put("isPaging", "false");
        }
        // comment 模块传带尾部空格的 moduleId
        if("comment".equals(module)) {
            postParams.put("moduleId", "comment ");
        } else {
            postParams.put("moduleId", ModuleHelper.INSTANCE.getUnderLineModuleId(getModule()));
        }
        postParams.put("order", "DESC");
        // 我的任务、客户转移--转移历史 不按默认字段排序
        if (!"myTaskWF".equals(module) && !"customerOwnerHistory".equals(module)) {
            // An unset or empty defSortField falls back to dateCreated. customerOwnerHistory
            // matches neither branch and gets no sort key at all.
            if (ValueUtil.isEmpty(defSortField)) {
                postParams.put("sort", "dateCreated");
            } else {
                postParams.put("sort", defSortField);
            }
        } else if ("myTaskWF".equals(module)) { // "我的任务"按照 createTime 排序
            postParams.put("sort", "createTime");
        }
        // Stored params from setParams are merged first and call params second, so a key present
        // in both is sent with the call's value.
        if (this.params != null) {
            Iterator<String> keys = this.params.keys();
            while (keys.hasNext()) {
                try {
                    String key = keys.next();
                    postParams.put(key, this.params.getString(key));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        boolean myAll = false;
        boolean isSkipRange = false;
        if (params != null) {
            Iterator<String> keys = params.keys();
            while (keys.hasNext()) {
                try {
                    String key = keys.next();
                    if(key.equals("myAll")) myAll = true;
                    // If any of these keys holds the string true, myAll is removed below whatever
                    // its own value is; the range key itself is still sent.
                    if (key.equals("isExcludeEmp")
                            || key.equals("isViewAllDeptData")
                            || key.equals("onlySearchOwner")
                            || key.equals("empUpperAndLowerFields")
                            || key.equals("relEmpRangeSearchFieldName")
                            || key.equals("empRangeFieldName")
                            || key.equals("myConfirm")) {
                        if ("true".equals(JSONHelper.INSTANCE.parseString(params, key)))
                            isSkipRange = true;
                    }
                    postParams.put(key, params.getString(key));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        // 设置排除员工范围 为true ，和 myAll 的筛选条件的时候，去掉myAll 参数
        if(myAll && isSkipRange){
            postParams.remove("myAll");
        }
        // Saved before the request because onSuccess reports to this field, not to the argument,
        // and a later load or loadById replaces it.
        this.listener = listener;
        HttpRequestHelper.INSTANCE.requestOfBgThreadPost(url, postParams, new Function2<Boolean, JSONObject, Unit>() {

            @Override
            public Unit invoke(Boolean isSuccess, JSONObject jsonObject) {
                // Failure goes straight to the listener; on success isAdd becomes request code 2
                // (append) or 1 (replace).
                if (!isSuccess) {
                    listener.onLoaded(false);
                    return null;
                }
                onSuccess(jsonObject, isAdd ? 2 : 1, getUrl());
                return null;
            }
        });

    }

    public void loadById(String id, OnStoreLoadListener listener){
        loadById(id, null, null, listener);
    }

    public void loadById(String id, JSONObject params, OnStoreLoadListener listener){
        loadById(id, null, params, listener);
    }

    /**
     * Unlike load, this makes no network check and sends no paging, sort or stored params.
     */
    public void loadById(String id, String dataCode, JSONObject params, final OnStoreLoadListener listener) {

        if (refreshing) {
            if (cancelable != null) {
                cancelable.cancel();
                cancelable = null;
            }
        }

        refreshing = true;

        Map<String, String> postParams = new HashMap<String, String>();
        postParams.put("moduleId", ModuleHelper.INSTANCE.getUnderLineModuleId(getModule()));
        // The courseDetailTrainee module takes the id under courseDetail instead of id.
        if(this.getModule().equals("courseDetailTrainee")){
            postParams.put("courseDetail", id);
        }else {
            postParams.put("id", id);
        }

        // dataCode is sent only when it is non-null and is neither empty nor the text null.
        if(dataCode != null && !"".equals(dataCode) && !"null".equals(dataCode))
            postParams.put("dataCode", dataCode);

        if (params != null) {
            Iterator<String> keys = params.keys();
            while (keys.hasNext()) {
                try {
                    String key = keys.next();
                    postParams.put(key, params.getString(key));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        this.listener = listener;
        HttpRequestHelper.INSTANCE.requestOfBgThreadPost(getUrl(), postParams, new Function2<Boolean, JSONObject, Unit>() {

            @Override
            public Unit invoke(Boolean isSuccess, JSONObject jsonObject) {
                if (!isSuccess) {
                    listener.onLoaded(false);
                    return null;
                }
                onSuccess(jsonObject, 3, getUrl());
                return null;
            }
        });
    }

    /** Reads a response: requestCode 1 for a load, 2 for the next page, 3 for loadById; stores with another shape override it. */
    public void onSuccess(JSONObject jsonObject, int requestCode, String url) {
        // Both data and total are required here, because a missing key throws and reports false;
        // json is not updated on this path.
        if (requestCode == 3) {
            try {
                datas = jsonObject.getJSONArray("data");
                total = jsonObject.getInt(getTotalField());
                listener.onLoaded(true);
            } catch (JSONException e) {
                e.printStackTrace();
                listener.onLoaded(false);
            }
            return;
        }
        json = "" + jsonObject;

        if (requestCode == 2) {
            try {
                if (jsonObject.has("summary")) {
                    summary = jsonObject.getJSONArray("summary");
                }
                // The reply's rows are added after the current ones in order, so a page with no
                // rows changes only summary and total. Grouping is not applied on this path.
                JSONArray ary = jsonObject.getJSONArray(getDataField());
                if (BaseStore.this.datas == null)
                    BaseStore.this.datas = new JSONArray();
                if (ary.length() > 0) {

                    for (int i = 0; i < ary.length(); i++) {
                        datas.put(BaseStore.this.datas.length(),
                                ary.get(i));
                    }

                }
                // total keeps its previous value when the reply has none.
                if (jsonObject.has(getTotalField())) {
                    BaseStore.this.total = jsonObject.getInt(getTotalField());
                }
                listener.onLoaded(true);
            } catch (JSONException e) {
                e.printStackTrace();
                listener.onLoaded(false);
            }

        } else {
            try {
                // A fresh load replaces the rows; when groupBy() names a field, they are then
                // rebuilt as group headers followed by their rows.
                BaseStore.this.datas = jsonObject.getJSONArray(getDataField());
                if (jsonObject.has("summary")) {
                    BaseStore.this.summary = jsonObject.getJSONArray("summary");
                }
                if (groupBy() != null) {

                    BaseStore.this.datas = doGroup(BaseStore.this.datas, groupBy());
                }

                if (jsonObject.has(getTotalField())) {
                    BaseStore.this.total = jsonObject.getInt(getTotalField());
                }
                listener.onLoaded(true);
            } catch (JSONException e) {
                e.printStackTrace();
                listener.onLoaded(false);
            }

        }
    }

    /**
     * Stored params are sent with every load, under the call's params; loadById does not send
     * them.
     */
    public void setParams(JSONObject params) {
        this.params = params;
    }

    /**
     * 返回配置的url，未配置时按module生成
     */
    public String getUrl() {
        // A null or empty url falls back to the module's record URL built by UrlHelper.
        if (this.url == null || "".equals(url)) {
            return UrlHelper.INSTANCE.getRecordUrl(getModule(), "");
        }
        return this.url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getModule() {
        return module;
    }


    /**
     * Rows are bucketed by the string form of ValueUtil.dateFromJSON for groupField. Rows without
     * a value go to a bucket titled by a single space, which sorts before titles that start with a
     * digit or letter. Each bucket, in sorted key order, yields a header {title, isGroupData:true}
     * followed by its rows in input order. For example, values A, B, A and none give: space
     * header, row 4, A header, row 1, row 3, B header, row 2.
     */
    public JSONArray doGroup(JSONArray datas, String groupField) {
        // The guard tests groupBy(), not groupField, so a store whose groupBy() is null gets null
        // even when a field is passed.
        if (datas == null || groupBy() == null)
            return null;

        JSONArray ary = new JSONArray();
        Map<String, List<JSONObject>> group_map = new HashMap<String, List<JSONObject>>();


        this.groupList = new ArrayList<String>();

        if (datas.length() > 0) {

            for (int i = 0; i < datas.length(); i++) {

                try {
                    JSONObject jsonObject = datas.getJSONObject(i);
                    Object date = ValueUtil.dateFromJSON(jsonObject, groupField);

                    if (date == null) {
                        if (group_map.containsKey(" ")) {
                            group_map.get(" ").add(jsonObject);
                        } else {
                            List<JSONObject> subGroup = new ArrayList<JSONObject>();
                            subGroup.add(jsonObject);
                            group_map.put(" ", subGroup);
                        }

                        continue;
                    }
                    if (group_map.containsKey(date.toString())) {
                        group_map.get(date.toString()).add(jsonObject);
                    } else {
                        List<JSONObject> subGroup = new ArrayList<JSONObject>();
                        subGroup.add(jsonObject);
                        group_map.put(date.toString(), subGroup);
                    }


                } catch (JSONException e) {
                    // A row that is not an object is logged and left out of every group.
                    e.printStackTrace();
                }
            }

        }

        Object[] keys = group_map.keySet().toArray();
        Arrays.sort(keys);


        for (Object key : keys) {
            List<JSONObject> g_datas = group_map.get(key.toString());

            JSONObject obj = new JSONObject();

            try {
                obj.put("title", key);
                obj.put("isGroupData", true);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            ary.put(obj);

            for (JSONObject g_obj : g_datas) {
                ary.put(g_obj);
            }
        }

        return ary;
    }

    /**
     * Grouped stores load everything at once, so they never have a next page. Otherwise, with
     * pageSize 10 and total 25, page 2 gives 20 < 25 (true) and page 3 gives 30 (false).
     */
    public boolean hasNextPage(int currentPage) {
        if (groupBy() != null) return false;

        return (pageSize() * currentPage) < total;
    }



    /**
     * load uses this as the sort key in place of dateCreated for modules other than myTaskWF and
     * customerOwnerHistory.
     */
    public void setDefSortField(String defSortField) {
        this.defSortField = defSortField;
    }


}
