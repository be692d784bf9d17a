/*
 * Shows a pull-to-refresh, paged list of maintain-task records and opens a tapped record in
 * FormActivity. The module settings come from the initModule request (getModuleSet), or from the
 * cached copy when that request fails. initModuleSet turns them into a ModuleModel, and initSet
 * then creates the store and a fresh adapter. Loads go through store.load and always end in
 * onLoaded, which swaps the store's data into the adapter and clears the spinners. Until initSet
 * has run, store is null, so onLoad, refresh and onResume do not load anything.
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
 * 维护任务
 *
 */

public class MainFragmentE extends Fragment implements
        OnListLoadListener, SwipeRefreshLayout.OnRefreshListener,
        OnStoreLoadListener, AdapterView.OnItemClickListener {
    private ListView mListView;
    /**
     * Both layouts get the same refresh and load-more listeners, so a pull on the empty view
     * reloads the list exactly as a pull on the list does.
     */
    private RefreshLayout mRefreshLayout, mEmptyView;

    private ListAdapter adapter;
    /**
     * Stays null until initSet runs. Every loading path checks it before calling store.load.
     */
    private BaseStore store;

    private ViewModel viewSet;
    private ModuleModel moduleSet;

    /**
     * A one-based page number that is increased before a next-page request. onLoaded undoes the
     * increase when that request fails.
     */
    private int currentPage = 1;
    /**
     * Set only by onLoad, so onLoaded can tell a failed next-page request from a failed refresh.
     */
    private boolean loadingNextPage;
    /**
     * Sent unchanged with every load. No shown code adds keys to it.
     */
    private JSONObject tabSearchValues = new JSONObject();
    private ModuleModel module;

    /**
     * Saved from the list in onPause and set to zero by onRefresh.
     */
    private int currentPosition, currentPositionTop;
    protected View listFooter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The view is inflated without a parent, so its root layout parameters come from whatever
        // view the framework attaches it to.
        View view = inflater.inflate(R.layout.main_maintaintask, null);
        mRefreshLayout = (RefreshLayout) view
                .findViewById(R.id.main_refreshlayout);
        mEmptyView = (RefreshLayout) view.findViewById(R.id.list_emptyview);
        mListView = (ListView) view.findViewById(R.id.main_list);
        mRefreshLayout.setListView(mListView);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initViews();
    }

    /**
     * Runs once from onActivityCreated, after onCreateView has found the views. The adapter and
     * listeners it sets up are replaced later when initSet creates a new adapter.
     */
    public void initViews() {
        mRefreshLayout.setListView(mListView);
        mRefreshLayout.setOnListLoadListener(this);
        mRefreshLayout.setOnRefreshListener(this);
        mEmptyView.setOnListLoadListener(this);
        mEmptyView.setOnRefreshListener(this);

        // viewSet is filled in only by initModuleSet, so this first adapter normally starts with
        // no view settings and no rows.
        adapter = new ListAdapter(new JSONArray(), viewSet, module, getContext());
        adapter.setHasCustom(false);
        mListView.setEmptyView(mEmptyView);
        mListView.setAdapter(adapter);
        // This anonymous listener is the one the list uses. It builds the intent with
        // Global.createIntent and does nothing when that returns null.
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                Intent i = Global.createIntent("maintainTask", "maintainTaskMView", FormActivity.class, getActivity());
                if (i != null) {
                    try {
                        // position indexes adapter.list directly, and getString gives the row's
                        // JSON text for FormActivity to parse.
                        i.putExtra("data", adapter.list.getString(position));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    startActivity(i);
                }
            }
        });

        mRefreshLayout.setOnRefreshListener(this);
        mRefreshLayout.setOnListLoadListener(this);
        mEmptyView.setOnRefreshListener(this);
        mEmptyView.setOnListLoadListener(this);
    }

    /**
     * Called when the list is scrolled to its end. For example, with pageSize 20, currentPage 2
     * and total 45, the check 40 < 45 passes and page 3 is requested. With total 40 the check
     * fails and only the loading flags are cleared.
     */
    @Override
    public void onLoad() {
        // A next page is refused while either layout is refreshing, so a pull-to-refresh and a
        // page load never run at once.
        if (store != null && store.pageSize() * currentPage < store.total
                && !mRefreshLayout.isRefreshing() && !mEmptyView.isRefreshing()) {
            currentPage++;
            loadingNextPage = true;
            store.load(currentPage, tabSearchValues, true, this);
        } else {
            mRefreshLayout.setLoading(false);
            mEmptyView.setLoading(false);
        }
    }

    /**
     * Starts again from page one. Because both layouts are set to refreshing before the load,
     * onLoad refuses new pages until onLoaded clears them.
     */
    @Override
    public void onRefresh() {
        currentPosition = 0;
        currentPositionTop = 0;
        currentPage = 1;
        loadingNextPage = false;
        mRefreshLayout.setLoading(true);
        mRefreshLayout.setRefreshing(true);
        mEmptyView.setRefreshing(true);
        mEmptyView.setLoading(true);
        refresh();
    }

    private void refresh() {
        // Reloads currentPage, passing false where onLoad passes true. onResume calls this without
        // resetting the page. Before initSet there is no store, so the refresh ends at once.
        if (store == null) {
            onLoaded(false);
            return;
        }
        store.load(currentPage, tabSearchValues, false, this);
    }

    /**
     * Called by the store after each load. On success the adapter takes the store's whole datas
     * array, so the store, not this method, is what collects the pages.
     */
    @Override
    public void onLoaded(boolean success) {
        if (success) {
            if (adapter == null) {
                adapter = new ListAdapter(store.datas, viewSet, moduleSet, getActivity());
                mListView.setAdapter(adapter);
            } else {
                adapter.list = store.datas;
                adapter.notifyDataSetChanged();
            }
        } else if (loadingNextPage) {
            // For example, if a scroll moved the page from 2 to 3 and the load failed, the page
            // goes back to 2 so the next scroll asks for page 3 again.
            currentPage--;
        }
        loadingNextPage = false;
        // The first time through, the empty view is attached and shown. After that it is visible
        // only while there is no adapter or the adapter has no rows.
        if (mListView.getEmptyView() == null) {
            mEmptyView.setVisibility(View.VISIBLE);
            mListView.setEmptyView(mEmptyView);
        } else {
            mEmptyView.setVisibility(mListView.getAdapter() == null || mListView.getAdapter().isEmpty()
                    ? View.VISIBLE : View.GONE);
        }
        // The spinners are cleared whether or not the load succeeded, so a failed request never
        // leaves the list stuck in a loading state.
        mRefreshLayout.setLoading(false);
        mRefreshLayout.setRefreshing(false);
        mEmptyView.setLoading(false);
        mEmptyView.setRefreshing(false);
    }

    /**
     * Reloads the current page without resetting it. Before the module settings have arrived there
     * is nothing to reload.
     */
    public void onResume() {
        super.onResume();

        if (store != null) {
            refresh();
        }
    }

    @Override
    public void onPause() {
        // Keeps the first visible row and its pixel offset.
        currentPosition = mListView.getFirstVisiblePosition();
        View v = mListView.getChildAt(0);
        currentPositionTop = (v == null) ? 0 : v.getTop();
        super.onPause();
    }

    /**
     * Builds a read-only form intent from fixed extras, with an empty initSearchValues. The
     * listener set in initViews, not this method, is the one registered on the list.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        Intent i = new Intent(getActivity(), FormActivity.class);
        i.putExtra("module", "maintainTask");
        i.putExtra("viewId", "maintainTaskMView");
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
     * Builds a ModuleModel from the module JSON, installs it and calls initSet. A JSONException in
     * any section stops everything, including the assignments at the end, so a malformed payload
     * leaves the previous settings in place.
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
        try {
            if (data.has("fields")) {
                JSONArray jsonArray = data.getJSONArray("fields");
                for (int i = 0; i < jsonArray.length(); i++) {
                    // Field names are lowercased so that lookups by lowercased names find them.
                    // dictFields below keep their original case.
                    fields.put(jsonArray.getJSONObject(i).getString("name").toLowerCase(), jsonArray.getJSONObject(i));
                }
                module.setFields(fields);
            }

            if (data.has("dictFields")) {
                JSONArray jsonArray = data.getJSONArray("dictFields");
                for (int i = 0; i < jsonArray.length(); i++) {
                    dictFields.put(jsonArray.getJSONObject(i).getString("name"), jsonArray.getJSONObject(i));
                }
                module.setDictFields(dictFields);
            }

            if (data.has("operation")) {
                JSONArray jsonArray = data.getJSONArray("operation");
                for (int i = 0; i < jsonArray.length(); i++) {
                    // For example, an id of "maintainTask_add" becomes "add", and
                    // "maintainTask_Edit_Item" becomes "edititem".
                    String key = jsonArray.getJSONObject(i).getString("id").replace("maintainTask", "").replace("_", "");
                    operations.put(key.toLowerCase(), (OperationModel) JsonUtil.fromJson(jsonArray.getJSONObject(i), OperationModel.class));
                }
                module.setOperation(operations);
            }

            if (data.has("view")) {
                JSONArray jsonArray = data.getJSONArray("view");
                // Local view settings override server ones; the rest are added if they belong to this module
                Map<String, ViewModel> locViews = new HashMap<>(Global.LOCVIEWSETS);
                for (int i = 0; i < jsonArray.length(); i++) {
                    String key = jsonArray.getJSONObject(i).getString("viewId").toLowerCase();
                    if (locViews.containsKey(key)) {
                        views.put(key, (ViewModel) JsonUtil
                                .fromJson(jsonArray.getJSONObject(i), ViewModel.class,
                                        locViews.get(key)));
                        locViews.remove(key);
                    } else {
                        views.put(key, (ViewModel) JsonUtil.fromJson(jsonArray.getJSONObject(i), ViewModel.class));
                    }
                }
                // Local views with no server counterpart are kept only when their module matches
                // moduleId, ignoring case.
                for (String key : locViews.keySet()) {
                    if (moduleId.toLowerCase().equals(locViews.get(key).getModule().toLowerCase())) {
                        views.put(key, locViews.get(key));
                    }
                }
                module.setView(views);
            }

            if (data.has("mohu")) {
                JSONArray jsonArray = data.getJSONArray("mohu");
                // The whole array is stored under the single key "mohu".
                mohu.put("mohu", jsonArray);
                module.setMohu(mohu);
            }

            moduleSet = module;
            // The lookup key is lowercase because view keys are lowercased above.
            viewSet = module.getView().get("maintaintasklist");
            initSet();


        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Requests the module definition for "maintain_task". The cache key uses the modulelocal
     * argument, so onError can read only the copy that an earlier success saved under that same
     * argument.
     */
    public void getModuleSet(final String modulelocal) {
        String url = UrlUtil.getUrl("initModule");
        CommonRequestParams requestParams = new CommonRequestParams(url);
        requestParams.addQueryStringParameter("moduleId", "maintain_task");
        x.http().get(requestParams, new CommonHttpCallback(new HttpCallbackListener() {
            @Override
            public void onSuccess(final JSONObject json, int resultCode, String result) {
                int cpuNums = Runtime.getRuntime().availableProcessors();
                // A new pool is created for each response, and it runs the single parsing task.
                ExecutorService fixedThreadPool = Executors.newFixedThreadPool(2 * cpuNums + 1);
                fixedThreadPool.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            final JSONObject data = json.getJSONObject("data");
                            // The raw data is cached before it is parsed, so onError can fall back
                            // to it later.
                            Global.setSettingString("WCB_MODULE_" + modulelocal, data.toString());
                            // initModuleSet creates an adapter and sets it on the list, so it has
                            // to run on the UI thread. Posting through mListView needs
                            // onCreateView to have run.
                            mListView.post(new Runnable() {
                                @Override
                                public void run() {
                                    initModuleSet(data, modulelocal);
                                    adapter.notifyDataSetChanged();
                                }
                            });
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
                // shutdown only stops new tasks from being accepted, so the task already submitted
                // still runs to completion.
                fixedThreadPool.shutdown();
            }

            @Override
            public void onError(int resultCode, String result) {
                // Fall back to the cached module settings
                String locModuleSet = Global.getSettingString("WCB_MODULE_" + modulelocal);
                if (!"".equals(locModuleSet)) {
                    try {
                        initModuleSet(new JSONObject(locModuleSet), modulelocal);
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
     * Replaces the adapter with an empty one built from the new settings and gets the maintainTask
     * store. It does not load anything. Rows appear only on the next onResume or pull-to-refresh.
     */
    public void initSet() {
        adapter = new ListAdapter(new JSONArray(), viewSet, moduleSet, getActivity());
        store = StoreUtil.getStore("maintainTask");
        try {
            // The store's parameters are replaced with a single myConfirm flag set to true.
            store.setParams(new JSONObject().put("myConfirm", true));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mListView.setAdapter(adapter);
    }
}
