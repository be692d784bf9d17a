/*
 * Shows repair-task records in a paged, pull-to-refresh list backed by a BaseStore filtered with
 * myConfirm set to true. getModuleSet fetches the module settings from the server, or reads the
 * cached copy on error, and initModuleSet turns them into a ModuleModel before initSet creates the
 * store and a fresh adapter. Until then store is null, so refreshes end at once and scroll loads
 * do nothing. Every load, whether the first page or a later one, reports back through onLoaded,
 * which puts the store's rows into the adapter, sets the empty view and clears the indicators on
 * both layouts. Tapping a row opens FormActivity with that row's JSON.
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
 * Repair-task list fragment whose store is filtered with myConfirm=true. It pages through the
 * store on scroll and reloads the current page on every resume once the store is set.
 */
public class MainFragmentC extends Fragment implements OnListLoadListener, SwipeRefreshLayout.OnRefreshListener, OnStoreLoadListener, AdapterView.OnItemClickListener {

    /**
     * Main pull-to-refresh wrapper around the list; its loading and refreshing flags are cleared
     * together with mEmptyView's at the end of each load.
     */
    private RefreshLayout mRefreshLayout;
    private ListView mListView;
    /**
     * Second RefreshLayout used as the list's empty view. It gets the same listeners, so pulling
     * on the empty state also triggers onRefresh.
     */
    private RefreshLayout mEmptyView;
    private ListAdapter adapter;
    /**
     * Scroll position, the first visible row and its top offset in pixels, recorded in onPause and
     * reset to 0 in onRefresh.
     */
    private int currentPosition;
    private int currentPositionTop;
    /**
     * Pages are 1-based. onRefresh resets this to 1, and onLoad advances it one page at a time.
     * A failed page load moves it back.
     */
    private int currentPage = 1;
    /**
     * True only while a next-page load started by onLoad is in flight, so onLoaded can tell a
     * failed page load from a failed refresh.
     */
    private boolean loadingPage;
    private ModuleModel moduleSet;
    private ModuleModel module;
    /**
     * Search values passed to every store load; nothing in this class adds to it, so each load
     * sends an empty object.
     */
    private JSONObject tabSearchValues = new JSONObject();
    /**
     * Null until initSet runs; every load path checks it first.
     */
    private BaseStore store;
    /**
     * The "repairtaskmlist" view picked out of moduleSet, used to build each adapter.
     */
    private ViewModel viewSet;
    protected View listFooter;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null root, so container is not used for the root's layout parameters.
        View view = inflater.inflate(R.layout.main_repairtask_new, null);
        mRefreshLayout = (RefreshLayout) view.findViewById(R.id.main_refreshlayout);
        mEmptyView = (RefreshLayout) view.findViewById(R.id.list_emptyview);
        mListView = (ListView) view.findViewById(R.id.main_list);
		mRefreshLayout.setListView(mListView);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView, so all three views have already been found.
        initViews();
    }

    public void initViews() {
        mRefreshLayout.setListView(mListView);
        mRefreshLayout.setOnListLoadListener(this);
        mRefreshLayout.setOnRefreshListener(this);
        mEmptyView.setOnListLoadListener(this);
        mEmptyView.setOnRefreshListener(this);

        // Starts from an empty JSONArray so the list can bind before any store exists; initSet and
        // onLoaded later replace or refill it.
        adapter = new ListAdapter(new JSONArray(), viewSet, module, getContext());
        adapter.setHasCustom(false);
        // While the adapter has no rows, the ListView shows mEmptyView in its place.
        mListView.setEmptyView(mEmptyView);
        mListView.setAdapter(adapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {

                // createIntent may return null, in which case the tap is ignored.
                Intent i = Global.createIntent("repairTask", "repairTaskMView",
                        FormActivity.class, MainFragmentC.this.getActivity());
                if (i != null) {
                    try {
                        // Passes the tapped row as a JSON string; if reading it fails, the
                        // activity still starts, only without "data".
                        i.putExtra("data", MainFragmentC.this.adapter.list.getString(position));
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

    @Override
    public void onLoad() {
        // Asks for another page only when rows remain and no refresh is running. With pageSize 20,
        // currentPage 2 and total 45, 40 < 45 so page 3 is requested; with total 40 the test fails
        // and only the indicators are cleared.
        if (store != null && store.pageSize() * currentPage < store.total && !mRefreshLayout.isRefreshing() && !mEmptyView.isRefreshing()) {
            currentPage += 1;
            // Marks this as a page load so that a failure rolls currentPage back in onLoaded.
            loadingPage = true;
            // The third argument is true for page advances here and false for reloads in
            // refresh().
            store.load(currentPage, tabSearchValues, true, this);
        } else {
            // Both layouts are cleared because either one may have started the load.
            mRefreshLayout.setLoading(false);
            mEmptyView.setLoading(false);
        }
    }

    @Override
    public void onRefresh() {
        currentPosition = 0;
        currentPositionTop = 0;
        currentPage = 1;
        // Both layouts keep their indicators on until onLoaded clears them.
        mRefreshLayout.setLoading(true);
        mRefreshLayout.setRefreshing(true);
        mEmptyView.setRefreshing(true);
        mEmptyView.setLoading(true);
        refresh();
    }

    /**
     * Loads currentPage, which only onRefresh resets to 1. store is assigned only in initSet;
     * before initModuleSet runs, the refresh ends at once and onLoad fetches nothing.
     */
    private void refresh() {
        // Reporting failure stops the indicators when settings have not arrived yet; loadingPage
        // can't be true here, because onLoad also needs a store, so currentPage stays as it is.
        if (store == null) {
            onLoaded(false);
            return;
        }
        store.load(currentPage, tabSearchValues, false, this);

    }

    @Override
    public void onLoaded(boolean success) {
        // Only a failed next-page load undoes the increment from onLoad: if page 3 fails,
        // currentPage goes back to 2 and the next scroll asks for page 3 again.
        if (!success && loadingPage) {
            currentPage -= 1;
        }
        loadingPage = false;
        if (success) {
            // initViews and initSet both set adapter, so a new one is built here only if neither
            // has run.
            if (adapter == null) {
                adapter = new ListAdapter(store.datas, viewSet, moduleSet, getActivity());
                mListView.setAdapter(adapter);
            } else {
                // The adapter is pointed at the store's whole datas array rather than given only
                // the new rows, so the list shows whatever the store keeps in datas.
                adapter.list = store.datas;
                adapter.notifyDataSetChanged();
            }
        }
        // If the empty view was detached it is reattached and shown; otherwise it is visible only
        // when the adapter has no rows.
        if (mListView.getEmptyView() == null) {
            mEmptyView.setVisibility(View.VISIBLE);
            mListView.setEmptyView(mEmptyView);
        } else {
            mEmptyView.setVisibility(adapter.isEmpty() ? View.VISIBLE : View.GONE);
        }
        // Runs on success and failure alike, so every load ends with all four indicators off.
        mRefreshLayout.setLoading(false);
        mRefreshLayout.setRefreshing(false);
        mEmptyView.setLoading(false);
        mEmptyView.setRefreshing(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads currentPage, not page 1, each time the fragment comes back; before the store
        // exists nothing happens.
        if (store != null) {
            refresh();
        }
    }

    @Override
    public void onPause() {
        // Records the first visible row and how far its view sits from the top of the list, or 0
        // when no row is drawn.
        currentPosition = mListView.getFirstVisiblePosition();
        View v = mListView.getChildAt(0);
        currentPositionTop = (v == null) ? 0 : v.getTop();
        super.onPause();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        // Unlike the anonymous listener, builds the intent directly and marks the form readOnly;
        // if the row can't be read, no activity starts.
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
     * Builds a ModuleModel from the settings JSON, then selects viewSet and calls initSet. A
     * JSONException stops it before moduleSet is assigned, so moduleSet, viewSet and store stay as
     * they were.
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
                    // Field keys are lowercased names, so lookups must use lowercase.
                    fields.put(jsonArray.getJSONObject(i)
                            .getString("name").toLowerCase(), jsonArray
                            .getJSONObject(i));
                }
                module.setFields(fields);
            }
            if (data.has("dictFields")) {
                jsonArray = data.getJSONArray("dictFields");
                for (int i = 0; i < jsonArray.length(); i++) {
                    // Dictionary field names keep their case, unlike the keys in fields.
                    dictFields.put(
                            jsonArray.getJSONObject(i).getString("name"),
                            jsonArray.getJSONObject(i));
                }
                module.setDictFields(dictFields);
            }
            if (data.has("operation")) {
                jsonArray = data.getJSONArray("operation");
                for (int i = 0; i < jsonArray.length(); i++) {
                    // The key drops "repairTask" and every underscore, then is lowercased: an id
                    // "repairTask_Save" becomes "save".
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
                // locViews is a copy, so removing matched keys below leaves Global.LOCVIEWSETS
                // unchanged; view keys are lowercased viewIds.
                for (int i = 0; i < jsonArray.length(); i++) {
                    String key = jsonArray.getJSONObject(i).getString("viewId")
                            .toLowerCase();

                    // A local view with the same key is passed to fromJson along with the server
                    // JSON, then removed from locViews so the loop below does not add it again.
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
                // Leftover local views are kept only when their module matches moduleId ignoring
                // case, so "repairTask" matches "RepairTask".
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

            // The key is lowercase because view keys were lowercased above.
            viewSet = moduleSet.getView().get("repairtaskmlist");
            // initSet builds its adapter from moduleSet and viewSet, so both must be set first.
            initSet();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void getModuleSet(final String modulelocal) {

        String url = UrlUtil.getUrl("initModule");
        CommonRequestParams requestParams = new CommonRequestParams(url);
        // The server module id is fixed; modulelocal only names the cache key and the id passed to
        // initModuleSet.
        requestParams.addQueryStringParameter("moduleId", "repair_task");
        x.http().get(requestParams, new CommonHttpCallback(
                new HttpCallbackListener() {

                    @Override
                    public void onSuccess(final JSONObject json,
                                          int resultCode, String result) {
                        // The pool has twice the core count plus one threads (9 on 4 cores) and
                        // runs the single task submitted below.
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
                                    // Caches the data under "WCB_MODULE_" plus modulelocal;
                                    // onError reads the same key back.
                                    Global.setSettingString("WCB_MODULE_"
                                            + modulelocal, data.toString());
                                    // initModuleSet sets an adapter on the list, so it is posted
                                    // to the list's UI thread instead of running on the pool
                                    // thread.
                                    mListView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            initModuleSet(data, modulelocal);
                                            // adapter is now the new empty one created by initSet.
                                            adapter.notifyDataSetChanged();
                                        }
                                    });
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                            }
                        });
                        // shutdown lets the submitted task finish and then releases the pool's
                        // threads.
                        fixedThreadPool.shutdown();
                    }

                    @Override
                    public void onError(int resultCode, String result) {
                        // Fall back to the cached module settings
                        String locModuleSet = Global
                                .getSettingString("WCB_MODULE_" + modulelocal);
                        // Only a non-empty cached string is parsed; otherwise the list stays
                        // without a store.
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
     * Creates the store-backed state: a new empty adapter from viewSet and moduleSet, the
     * "repairTask" store with its filter, and binds the adapter to the list. It loads nothing, so
     * rows arrive on the next resume or refresh.
     */
    public void initSet() {


        adapter = new ListAdapter(new JSONArray(), viewSet, moduleSet, getActivity());
        store = StoreUtil.getStore("repairTask");
        try {
            // Gives the store its myConfirm filter; a JSONException leaves the store without
            // params.
            store.setParams(new JSONObject().put("myConfirm", true));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mListView.setAdapter(adapter);

    }


}
