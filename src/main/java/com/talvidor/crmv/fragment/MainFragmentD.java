/*
 * Lists repair-task records with paging and pull-to-refresh, backed by a BaseStore filtered with
 * dcl set to true. Module settings come from getModuleSet, which uses the server response or falls
 * back to the cached copy, and go through initModuleSet into a ModuleModel; initSet then creates
 * the store and a new adapter. While store is null, refreshes finish at once and scroll loads do
 * nothing. Both refreshes and next-page loads end in onLoaded, which binds the store's rows, sets
 * the empty view and turns off the indicators on both layouts. Tapping a row opens FormActivity
 * with that row's JSON.
 */
package com.talvidor.crmv.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.talvidor.crmv.Global;
import com.talvidor.crmv.R;
import com.talvidor.crmv.activity.FormActivity;
import com.talvidor.crmv.adapter.ListAdapter;
import com.talvidor.crmv.common.CommonHttpCallback;
import com.talvidor.crmv.common.CommonRequestParams;
import com.talvidor.crmv.listener.HttpCallbackListener;
import com.talvidor.crmv.listener.OnListLoadListener;
import com.talvidor.crmv.listener.OnStoreLoadListener;
import com.talvidor.crmv.model.ModuleModel;
import com.talvidor.crmv.model.OperationModel;
import com.talvidor.crmv.model.ViewModel;
import com.talvidor.crmv.store.BaseStore;
import com.talvidor.crmv.util.JsonUtil;
import com.talvidor.crmv.util.StoreUtil;
import com.talvidor.crmv.util.UrlUtil;
import com.talvidor.crmv.widget.RefreshLayout;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.x;

/**
 * Repair-task list fragment using the pending layout, with its store filtered by dcl=true. It
 * pages on scroll and reloads on every resume once the store is set.
 */
public class MainFragmentD extends Fragment implements OnListLoadListener, SwipeRefreshLayout.OnRefreshListener, OnStoreLoadListener, AdapterView.OnItemClickListener {

    /**
     * Pull-to-refresh wrapper for the list; onLoaded turns off its flags along with mEmptyView's.
     */
    private RefreshLayout mRefreshLayout;
    private ListView mListView;
    /**
     * RefreshLayout shown as the list's empty view, with the same listeners, so a pull while
     * nothing is listed still calls onRefresh.
     */
    private RefreshLayout mEmptyView;
    private ListAdapter adapter;
    /**
     * First visible row and its top pixel offset, saved in onPause and zeroed in onRefresh.
     */
    private int currentPosition;
    private int currentPositionTop;
    /**
     * 1-based page counter. onRefresh resets it, and onLoad advances it by one. A failed page load
     * moves it back.
     */
    private int currentPage = 1;
    /**
     * Set only by onLoad, so onLoaded rolls currentPage back for failed page loads but not for
     * failed refreshes.
     */
    private boolean loadingPage;
    private ModuleModel moduleSet;
    private ModuleModel module;
    /**
     * Passed to every load; this class never adds values, so loads send an empty object.
     */
    private JSONObject tabSearchValues = new JSONObject();
    /**
     * Stays null until initSet; onLoad, refresh and onResume all check it.
     */
    private BaseStore store;
    /**
     * The "repairtaskmlist" view from moduleSet, handed to each adapter built here.
     */
    private ViewModel viewSet;
    protected View listFooter;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null root, so container does not supply the root's layout parameters.
        View view = inflater.inflate(R.layout.main_repairtask_pending, null);
        mRefreshLayout = (RefreshLayout) view.findViewById(R.id.main_refreshlayout);
        mEmptyView = (RefreshLayout) view.findViewById(R.id.list_emptyview);
        mListView = (ListView) view.findViewById(R.id.main_list);
        mRefreshLayout.setListView(mListView);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView, when the views are already found.
        initViews();
    }

    public void initViews() {
        mRefreshLayout.setListView(mListView);
        mRefreshLayout.setOnListLoadListener(this);
        mRefreshLayout.setOnRefreshListener(this);
        mEmptyView.setOnListLoadListener(this);
        mEmptyView.setOnRefreshListener(this);
        // An adapter over an empty JSONArray lets the list bind before the store exists; initSet
        // and onLoaded replace or refill it.
        adapter = new ListAdapter(new JSONArray(), viewSet, module, getContext());
        adapter.setHasCustom(false);
        mRefreshLayout.setOnRefreshListener(this);
        mRefreshLayout.setOnListLoadListener(this);
        mEmptyView.setOnRefreshListener(this);
        mEmptyView.setOnListLoadListener(this);
        // mEmptyView takes the list's place while the adapter is empty.
        mListView.setEmptyView(mEmptyView);

        mListView.setAdapter(adapter);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {

                // A null intent from createIntent means the tap does nothing.
                Intent i = Global.createIntent("repairTask", "repairTaskMView",
                        FormActivity.class, MainFragmentD.this.getActivity());
                if (i != null) {
                    try {
                        // The tapped row goes in as a JSON string; a failed read still starts the
                        // activity, without "data".
                        i.putExtra("data", MainFragmentD.this.adapter.list.getString(position));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    startActivity(i);
                }
            }
        });
    }

    @Override
    public void onLoad() {
        // A next page is requested only if rows remain and neither layout is refreshing: pageSize
        // 20, currentPage 2 and total 45 give 40 < 45, so page 3 loads; total 40 fails the test
        // and only the indicators are cleared.
        if (store != null && store.pageSize() * currentPage < store.total && !mRefreshLayout.isRefreshing() && !mEmptyView.isRefreshing()) {
            currentPage += 1;
            // Lets onLoaded undo the increment if this page fails.
            loadingPage = true;
            // true marks a page advance here; refresh() passes false.
            store.load(currentPage, tabSearchValues, true, this);
        } else {
            // Either layout may have started the scroll load, so both are cleared.
            mRefreshLayout.setLoading(false);
            mEmptyView.setLoading(false);
        }
    }

    @Override
    public void onRefresh() {
        currentPosition = 0;
        currentPositionTop = 0;
        currentPage = 1;
        // The indicators on both layouts stay on until onLoaded runs.
        mRefreshLayout.setLoading(true);
        mRefreshLayout.setRefreshing(true);
        mEmptyView.setRefreshing(true);
        mEmptyView.setLoading(true);
        refresh();
    }

    /**
     * Reloads currentPage, not necessarily page 1. store exists only after initSet, which
     * initModuleSet calls; before that the refresh ends at once.
     */
    private void refresh() {
        // Reporting failure ends the indicators while settings are missing; loadingPage is false
        // whenever store is null, so currentPage is left alone.
        if (store == null) {
            onLoaded(false);
            return;
        }
        store.load(currentPage, tabSearchValues, false, this);

    }

    @Override
    public void onLoaded(boolean success) {
        // Rolls back only the onLoad increment: a failed page 4 returns currentPage to 3, and the
        // next scroll retries page 4.
        if (!success && loadingPage) {
            currentPage -= 1;
        }
        loadingPage = false;
        if (success) {
            // A new adapter is built here only if neither initViews nor initSet has set one.
            if (adapter == null) {
                adapter = new ListAdapter(store.datas, viewSet, moduleSet, getActivity());
                mListView.setAdapter(adapter);
            } else {
                // The adapter takes the store's whole datas array, so the list shows exactly what
                // the store holds in datas.
                adapter.list = store.datas;
                adapter.notifyDataSetChanged();
            }
        }
        // A detached empty view is reattached and shown; an attached one shows only when the
        // adapter has no rows.
        if (mListView.getEmptyView() == null) {
            mEmptyView.setVisibility(View.VISIBLE);
            mListView.setEmptyView(mEmptyView);
        } else {
            mEmptyView.setVisibility(adapter.isEmpty() ? View.VISIBLE : View.GONE);
        }
        // Runs after success or failure, so no load leaves an indicator on.
        mRefreshLayout.setLoading(false);
        mRefreshLayout.setRefreshing(false);
        mEmptyView.setLoading(false);
        mEmptyView.setRefreshing(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each return to the fragment reloads currentPage, which is not necessarily page 1;
        // nothing happens until the store is set.
        if (store != null) {
            refresh();
        }
    }

    @Override
    public void onPause() {
        // Stores the first visible row and its view's distance from the list top, or 0 when no
        // child view exists.
        currentPosition = mListView.getFirstVisiblePosition();
        View v = mListView.getChildAt(0);
        currentPositionTop = (v == null) ? 0 : v.getTop();
        super.onPause();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        // Builds the intent directly and marks it readOnly; if the row can't be read,
        // startActivity is skipped.
        Intent i = new Intent(getActivity(), FormActivity.class);
        i.putExtra("module", "repairTask");
        i.putExtra("viewId", "repairTaskMView");
        i.putExtra("readOnly", true);
        try {
            i.putExtra("data", adapter.list.getString(position));
            i.putExtra("initSearchValues", "");
            startActivity(i);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns the settings JSON into a ModuleModel, picks viewSet and calls initSet. A JSONException
     * ends it before moduleSet is assigned, leaving moduleSet, viewSet and store unchanged.
     */
    public void initModuleSet(JSONObject data, String moduleId) {
        ModuleModel module = new ModuleModel();
        module.setId(moduleId);
        module.setParams(data);

        Map<String, JSONObject> fields = new HashMap<String, JSONObject>();
        Map<String, JSONObject> dictFields = new HashMap<String, JSONObject>();
        Map<String, OperationModel> operations = new HashMap<String, OperationModel>();
        Map<String, ViewModel> views = new HashMap<String, ViewModel>();
        Map<String, JSONArray> mohu = new HashMap<String, JSONArray>();
        JSONArray jsonArray = null;
        try {
            if (data.has("fields")) {
                jsonArray = data.getJSONArray("fields");
                for (int i = 0; i < jsonArray.length(); i++) {
                    // Keys are field names in lowercase, so callers must look them up in
                    // lowercase.
                    fields.put(jsonArray.getJSONObject(i)
                            .getString("name").toLowerCase(), jsonArray
                            .getJSONObject(i));
                }
                module.setFields(fields);
            }
            if (data.has("dictFields")) {
                jsonArray = data.getJSONArray("dictFields");
                for (int i = 0; i < jsonArray.length(); i++) {
                    // These keys keep the name's original case.
                    dictFields.put(
                            jsonArray.getJSONObject(i).getString("name"),
                            jsonArray.getJSONObject(i));
                }
                module.setDictFields(dictFields);
            }
            if (data.has("operation")) {
                jsonArray = data.getJSONArray("operation");
                for (int i = 0; i < jsonArray.length(); i++) {
                    // Removes "repairTask" and underscores, then lowercases, so "repairTask_Save"
                    // is stored as "save".
                    String key = jsonArray.getJSONObject(i).getString("id")
                            .replace("repairTask", "").replace("_", "");
                    operations
                            .put(key.toLowerCase(),
                                    (OperationModel) JsonUtil.fromJson(
                                            jsonArray.getJSONObject(i),
                                            OperationModel.class));
                }
                module.setOperation(operations);
            }
            if (data.has("view")) {
                jsonArray = data.getJSONArray("view");

                // Server views are merged over the locally defined view settings
                Map<String, ViewModel> locViews = new HashMap<String, ViewModel>(
                        Global.LOCVIEWSETS);
                // Matched keys are removed from locViews, a copy, not from Global.LOCVIEWSETS;
                // each key is the lowercased viewId.
                for (int i = 0; i < jsonArray.length(); i++) {
                    String key = jsonArray.getJSONObject(i).getString("viewId")
                            .toLowerCase();

                    // When a local view shares the key, fromJson gets the server JSON together
                    // with that local view, and the key is removed so it is not added again below.
                    if (locViews.containsKey(key)) {
                        views.put(key,
                                (ViewModel) JsonUtil.fromJson(
                                        jsonArray.getJSONObject(i),
                                        ViewModel.class, locViews.get(key)));
                        locViews.remove(key);
                    } else {
                        views.put(key, (ViewModel) JsonUtil.fromJson(
                                jsonArray.getJSONObject(i), ViewModel.class));
                    }
                }
                // Remaining local views are added only if their module equals moduleId ignoring
                // case.
                for (String key : locViews.keySet()) {
                    if (moduleId.toLowerCase().equals(locViews.get(key)
                            .getModule().toLowerCase())) {
                        views.put(key, locViews.get(key));
                    }
                }
                module.setView(views);
            }
            if (data.has("mohu")) {
                jsonArray = data.getJSONArray("mohu");
                mohu.put("mohu", jsonArray);
                module.setMohu(mohu);
            }
            moduleSet = module;

            // Lowercase key to match the lowercased view keys.
            viewSet = moduleSet.getView().get("repairtaskmlist");
            // Called last because the new adapter uses moduleSet and viewSet.
            initSet();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void getModuleSet(final String modulelocal) {

        String url = UrlUtil.getUrl("initModule");
        CommonRequestParams requestParams = new CommonRequestParams(url);
        // The requested module id is fixed; modulelocal only sets the cache key and the id given
        // to initModuleSet.
        requestParams.addQueryStringParameter("moduleId", "repair_task");
        x.http().get(requestParams, new CommonHttpCallback(
                new HttpCallbackListener() {

                    @Override
                    public void onSuccess(final JSONObject json,
                                          int resultCode, String result) {
                        // Sized at twice the cores plus one (9 with 4 cores) for the one task
                        // submitted below.
                        final int NUMBER_OF_CORES = Runtime.getRuntime()
                                .availableProcessors();
                        ExecutorService fixedThreadPool = Executors
                                .newFixedThreadPool(NUMBER_OF_CORES * 2 + 1);
                        fixedThreadPool.execute(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    final JSONObject data = json
                                            .getJSONObject("data");
                                    // The cache entry "WCB_MODULE_" plus modulelocal is what
                                    // onError falls back to.
                                    Global.setSettingString("WCB_MODULE_"
                                            + modulelocal, data.toString());
                                    // Posting moves initModuleSet, which sets the list's adapter,
                                    // onto the list's UI thread.
                                    mListView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            initModuleSet(data, modulelocal);
                                            // Refers to the empty adapter that initSet has just
                                            // created.
                                            adapter.notifyDataSetChanged();
                                        }
                                    });
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                            }
                        });
                        // The queued task still completes; shutdown only stops the pool from
                        // taking more work.
                        fixedThreadPool.shutdown();
                    }

                    @Override
                    public void onError(int resultCode, String result) {
                        // Fall back to the cached module settings
                        String locModuleSet = Global
                                .getSettingString("WCB_MODULE_" + modulelocal);
                        // An empty cached string is skipped, so the fragment stays without a
                        // store.
                        if (!"".equals(locModuleSet)) {
                            try {
                                initModuleSet(new JSONObject(locModuleSet),
                                        modulelocal);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                    }

                    @Override
                    public void onCancelled(Callback.CancelledException cex) {

                    }

                    @Override
                    public void onFinished() {

                    }
                }, 0));

    }

    /**
     * Sets up the store-backed state: an empty adapter from viewSet and moduleSet, the
     * "repairTask" store with its filter, and the adapter bound to the list. Nothing loads here;
     * rows appear on the next resume or refresh.
     */
    public void initSet() {
        adapter = new ListAdapter(new JSONArray(), viewSet, moduleSet, getActivity());
        store = StoreUtil.getStore("repairTask");
        try {
            // Gives the store its dcl filter; if building the JSON fails, the store gets no
            // params.
            store.setParams(new JSONObject().put("dcl", true));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mListView.setAdapter(adapter);

    }
}
