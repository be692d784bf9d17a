/*
 * Shows a paged, pull-to-refresh list of records for one module, lets the user open a record in
 * FormActivity, and offers a multi-select mode for batch edit or delete. onCreate reads the Intent
 * into module, view and store settings, then wires listeners and the adapter. Loads go through
 * store.load with a copy of initSearchValues and come back through onLoaded, which rebinds
 * store.datas and keeps per-row checkbox flags in line with the new rows. When the first load
 * finishes, an install or repair tab is checked, and that tab swaps module, adapter and store and
 * reloads from page 1. The isManyClick flag is shared by the menu, item clicks, back handling and
 * onResume to tell normal mode from multi-select mode.
 */
package com.talvidor.crmv.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talvidor.crmv.Global;
import com.talvidor.crmv.R;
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
import com.talvidor.crmv.store.TreeStore;
import com.talvidor.crmv.util.ExitAppUtils;
import com.talvidor.crmv.util.ModuleUtil;
import com.talvidor.crmv.util.StoreUtil;
import com.talvidor.crmv.util.UrlUtil;
import com.talvidor.crmv.util.ValueUtil;
import com.talvidor.crmv.widget.MyRadioButton;
import com.talvidor.crmv.widget.RefreshLayout;

import java.lang.reflect.Method;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

import zhangphil.iosdialog.widget.AlertDialog;

/**
 * Acts as its own callback for paging (onLoad), pull-to-refresh (onRefresh), store results
 * (onLoaded), row clicks and the two tab radio buttons, so each of these flows ends in a method of
 * this class.
 */
@ContentView(R.layout.activity_list)
public class GetOrderListHActivity extends AppCompatActivity implements OnListLoadListener, SwipeRefreshLayout.OnRefreshListener,
        OnStoreLoadListener, AdapterView.OnItemClickListener, CompoundButton.OnCheckedChangeListener {

    @ViewInject(R.id.mainlayout)
    protected RelativeLayout mainlayout;
    /**
     * Module key used to look up moduleSet and the store; it starts from the Intent and is
     * replaced when the install or repair tab is checked.
     */
    protected String module;
    /**
     * Base search filter for every load; getSearchValues hands the store a copy of it, never this
     * object itself.
     */
    protected JSONObject initSearchValues = new JSONObject();
    protected JSONObject tabSearchValues = new JSONObject();
    protected JSONObject scanSearchValues = new JSONObject();
    @ViewInject(R.id.list_emptyview)
    protected RefreshLayout emptyView;
    @ViewInject(R.id.list_listview)
    protected ListView mListView;
    @ViewInject(R.id.list_divider)
    protected View divider;
    @ViewInject(R.id.list_refreshlayout)
    protected RefreshLayout mRefreshLayout;
    @ViewInject(R.id.tabbar)
    protected LinearLayout tabBar;
    @ViewInject(R.id.tabbar_order)
    protected LinearLayout tabBarOrder;
    protected String viewId;
    protected ViewModel viewSet;
    protected ModuleModel moduleSet;
    protected BaseStore store;
    /**
     * Page numbers start at 1. A failed page load moves it back.
     */
    protected int currentPage = 1;
    /**
     * True only while a next-page load started by onLoad is in flight, so onLoaded knows whether a
     * failure should roll currentPage back.
     */
    private boolean loadingPage;
    protected JSONArray data = new JSONArray();
    @ViewInject(R.id.list_toolbar)
    protected Toolbar toolbar;
    @ViewInject(R.id.toolbar_title)
    protected TextView toolbarTitle;
    protected ListAdapter adapter;
    @ViewInject(R.id.form_tittle)
    protected TextView operationTittle;
    @ViewInject(R.id.backbtn)
    protected TextView backBtn;
    @ViewInject(R.id.okbtn)
    protected TextView okBtn;
    @ViewInject(R.id.formbar)
    protected RelativeLayout formBar;
    /**
     * Each View in this list is not used by the methods of this class.
     */
    protected ArrayList<View> views = new ArrayList<View>();
    /**
     * Time of the last accepted row click, in milliseconds; onItemClick ignores a second click
     * that comes within 1000 ms of it.
     */
    protected long backKeyDownTime = 0l;
    /**
     * Module that the batch-edit form opens for: the operation's own module when it names one,
     * otherwise the current module.
     */
    protected String opreationModule;
    protected boolean isManyEdit;
    protected String operationViewId;
    protected String operationUrl;
    /**
     * True in normal mode, false in multi-select mode; dealOperation and resetChevkBoxData each
     * flip it.
     */
    protected boolean isManyClick = true;
    /**
     * Row indexes into adapter.list that the user has ticked, in click order, with no duplicates
     * because onItemClick toggles entries.
     */
    protected List<Integer> selectCheckBox = new ArrayList<Integer>();
    /**
     * One flag per row of adapter.list, true where the row is ticked; it is rebuilt from
     * selectCheckBox on every click.
     */
    protected List<Boolean> checkBoxData = new ArrayList<Boolean>();
    /**
     * Conditions read by hasUserOption to decide whether a ticked record may be part of the batch
     * request.
     */
    protected JSONArray userOptConditions = new JSONArray();
    /**
     * Chooses what the ok button does: false opens the batch-edit form, true asks to delete the
     * ticked records.
     */
    protected boolean isManyConfirm = false;
    protected boolean isPickModule = false;
    @ViewInject(R.id.radiobtn_install)
    protected MyRadioButton radioButtonInstall;

    @ViewInject(R.id.radiobtn_repair)
    protected MyRadioButton radioButtonRepair;

    /**
     * 多选编辑
     */
    private boolean isSimpleManyEdit = false;
    /**
     * 首次加载完成后选中默认标签
     */
    private boolean isFirstLoaded = true;
    /**
     * Set from the HASONEPICK extra; when true, both tab bars stay hidden and no default tab is
     * chosen after the first load.
     */
    private boolean isPickOne = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before view injection, so it works on the window rather than on any injected view.
        Global.initSystemBar(this);
        // xUtils fills every @ViewInject field here from the @ContentView layout, so no view field
        // may be used before this line.
        x.view().inject(this);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolbar.setNavigationIcon(R.mipmap.arrow_left_blue);
        // The order matters: initSet must set viewSet and moduleSet before initView builds the
        // adapter, and initListener needs the injected buttons.
        initSet();
        initListener();
        initView();
        ExitAppUtils.getInstance().addActivity(this);
    }

    /**
     * Reads the launch Intent. The module and viewId extras must be present and must name a known
     * module and view, or the lookups below throw.
     */
    private void initSet() {

        module = getIntent().getStringExtra("module");
        viewId = getIntent().getStringExtra("viewId");
        isPickModule = getIntent().getBooleanExtra("ispick", false);
        isPickOne = getIntent().getBooleanExtra("HASONEPICK", false);
        // The view key is lowercased before lookup, so an extra of "InstallTaskMList" finds the
        // entry stored as "installtaskmlist".
        moduleSet = ModuleUtil.getModuleMap().get(module);
        viewSet = moduleSet.getView().get(viewId.toLowerCase());
        viewSet.setModule(module);
        // A title passed in the Intent wins over the view's own title; when neither is set, the
        // toolbar title stays as the layout defines it.
        if (getSupportActionBar() != null && getIntent().getStringExtra("title") != null) {
            toolbarTitle.setText(getIntent().getStringExtra("title"));
        } else if (getSupportActionBar() != null && viewSet.getTitle() != null && !"".equals(viewSet.getTitle())) {
            toolbarTitle.setText(viewSet.getTitle());
        }
        store = StoreUtil.getStore(module);
        // Bad JSON in the extra is only logged, and initSearchValues stays an empty object, so
        // loads run with no base filter.
        String searchValue = getIntent().getStringExtra("initSearchValues");
        if (!ValueUtil.isEmpty(searchValue)) {
            try {
                initSearchValues = new JSONObject(searchValue);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void initListener() {
        // The back button in the form bar leaves multi-select mode and clears every tick.
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetChevkBoxData();
            }
        });
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Batch edit collects the id of each ticked record that passes hasUserOption, then
                // opens FormActivity with the ids as a JSON array string under "ids" and the url
                // stored by dealOperation.
                if (!isManyConfirm) {//批量操作
                    Intent i = Global.createIntent(opreationModule, operationViewId, FormActivity.class, GetOrderListHActivity.this);
                    if (i != null) {
                        try {
                            JSONObject obj = new JSONObject();
                            JSONArray array = new JSONArray();
                            for (int m = 0; m < selectCheckBox.size(); ++m) {
                                Integer rowIndex = selectCheckBox.get(m);
                                JSONObject record = adapter.list.getJSONObject(rowIndex);
                                if (hasUserOption(userOptConditions, record)) {
                                    long id = record.getLong("id");
                                    array.put(id);
                                }
                            }
                            // When every ticked record fails hasUserOption, no form opens and a
                            // message is shown.
                            if (array.length() == 0) {
                                Global.showMessage("当前所选不能操作");
                                return;
                            }
                            obj.put("ids", array.toString());
                            JSONObject data = new JSONObject();
                            i.putExtra("submitValues", obj.toString());
                            i.putExtra("submiturl", operationUrl);
                            // The form receives an empty JSON object as its record data, because
                            // the edit applies to several records rather than one.
                            i.putExtra("data", data.toString());
                            if (isManyEdit) {
                                i.putExtra("readOnly", false);
                                i.putExtra("ismanyedit", true);
                            }
                            startActivity(i);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    // Deletion runs only after the user confirms in the dialog; cancel does
                    // nothing and leaves multi-select mode active.
                    new AlertDialog(GetOrderListHActivity.this).builder().setMsg(getString(R.string.delete_pop_content))
                            .setNegativeButton("取消", new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                }
                            }).setPositiveButton("确定", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String submitUrl;
                            // The customer module posts to a fixed customer/delete path under
                            // Global.BASEURL; every other module gets its delete url from UrlUtil.
                            if (!module.equals("customer")) {
                                submitUrl = UrlUtil.getDeleteSubmitUrl(module);
                            } else {
                                submitUrl = Global.BASEURL + "customer/delete";
                            }
                            JSONArray array = new JSONArray();
                            try {
                                for (int m = 0; m < selectCheckBox.size(); ++m) {
                                    Integer rowIndex = selectCheckBox.get(m);
                                    JSONObject record = adapter.list.getJSONObject(rowIndex);
                                    if (hasUserOption(userOptConditions, record)) {
                                        long id = record.getLong("id");
                                        array.put(id);
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            if (array.length() == 0) {
                                Global.showMessage("当前所选不能操作");
                            }
                            // The request is posted after the message above as well, with the ids
                            // array as built.
                            CommonRequestParams rp = new CommonRequestParams(submitUrl);
                            rp.addQueryStringParameter("ids", array.toString());
                            rp.addQueryStringParameter("moduleId", Global.transformModule(module));
                            // Success and error both leave multi-select mode and reload the
                            // current page, so the list shows the server's state either way.
                            x.http().post(rp, new CommonHttpCallback(new HttpCallbackListener() {
                                @Override
                                public void onSuccess(JSONObject json, int resultCode, String result) {
                                    resetChevkBoxData();
                                    refresh();
                                }

                                @Override
                                public void onError(int resultCode, String result) {
                                    resetChevkBoxData();
                                    refresh();
                                }

                                @Override
                                public void onCancelled(Callback.CancelledException cex) {
                                }

                                @Override
                                public void onFinished() {
                                }
                            }, 0));
                        }
                    }).show();
                }
            }
        });
        radioButtonInstall.setOnCheckedChangeListener(this);
        radioButtonRepair.setOnCheckedChangeListener(this);
    }

    /**
     * Builds the view layer. It needs viewSet and moduleSet from initSet, and the null check
     * rebuilds viewSet from moduleSet if it is missing.
     */
    private void initView() {
        if (viewSet == null) {
            viewSet = moduleSet.getView().get(viewId.toLowerCase());
            viewSet.setModule(module);
        }
        // The list's divider height is changed only when the view asks for something other than
        // the default.
        if (viewSet.getDividerHeight() != ViewModel.DEFAULT_DIVIDERHEIGHT) {
            mListView.setDividerHeight(viewSet.getDividerHeight());
        }

        // The main list and the empty view each report load and refresh gestures back to this
        // activity, so paging works from either one.
        mRefreshLayout.setListView(mListView);
        mRefreshLayout.setOnListLoadListener(this);
        mRefreshLayout.setOnRefreshListener(this);

        emptyView.setOnListLoadListener(this);
        emptyView.setOnRefreshListener(this);

        // Starts with an empty array; rows arrive later through onLoaded, which replaces
        // adapter.list with store.datas.
        adapter = new ListAdapter(new JSONArray(), viewSet, moduleSet, this, viewSet.getListItemRes(),
                viewSet.getSetListItem());
        mListView.setAdapter(adapter);

        mListView.setOnItemClickListener(this);

        // Pick-one mode removes both tab bars from the layout; otherwise the order tab bar is
        // shown and the plain tab bar keeps its space but stays hidden.
        if (isPickOne) {
            tabBar.setVisibility(View.GONE);
            tabBarOrder.setVisibility(View.GONE);
        } else {
            tabBar.setVisibility(View.INVISIBLE);
            tabBarOrder.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        initOrderMenu(menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * The menu is cleared and rebuilt every time it is prepared, so after invalidateOptionsMenu it
     * reflects the moduleSet of the tab now checked.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.clear();
        initOrderMenu(menu);
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The only menu entry comes from the module's "transfer" operation, and only when the module
     * defines one.
     */
    private void initOrderMenu(Menu menu) {
        if (moduleSet != null && moduleSet.getOperation() != null && moduleSet.getOperation().containsKey("transfer")) {
            OperationModel operationModel = moduleSet.getOperation().get("transfer");
            dealOperation(menu, operationModel);
        }
    }

    /**
     * Adds a menu item only for an operation that is custom, auto and show-window, and whose
     * optRecords is "many". Tapping the item switches the list into multi-select batch-edit mode.
     */
    private void dealOperation(Menu menu, final OperationModel operationModel) {
        if (operationModel != null && operationModel.isCustom() && operationModel.isAuto() && operationModel.isShowWin()
                && operationModel.getOptRecords().equals("many")) {
            MenuItem add = menu.add(operationModel.getText());
            add.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            add.setIcon(R.mipmap.form_operation_transfer);
            final String moduleId = operationModel.getModuleId();
            final String viewId = operationModel.getMobileVw();
            // Batch edit always submits to base/batchEdit under Global.BASEURL, whatever the
            // operation.
            final String url = Global.BASEURL + "base/batchEdit";
            add.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // Entering multi-select mode shows the row checkboxes, hides the tab bar in
                    // use and the action bar, and shows the form bar with the operation's title.
                    adapter.setVisisble(true);
                    // A toggle rather than a plain assignment: from normal mode (true) it becomes
                    // false, which onItemClick, onBackPressed and onResume read as multi-select
                    // mode.
                    isManyClick = !isManyClick;
                    isManyEdit = true;
                    operationTittle.setText(operationModel.getText());
                    if (!ValueUtil.isEmpty(moduleId)) {
                        opreationModule = ModuleUtil.transformModule(moduleId);
                    } else {
                        opreationModule = module;
                    }
                    operationViewId = viewId;
                    operationUrl = url;
                    if(!isPickOne) {
                        tabBarOrder.setVisibility(View.INVISIBLE);
                    }else{
                        tabBar.setVisibility(View.INVISIBLE);
                    }
                    ActionBar actionBar = getSupportActionBar();
                    if(actionBar!=null){
                        actionBar.hide();
                    }
                    formBar.setVisibility(View.VISIBLE);
                    mainlayout.setPadding(0, Global.dip2px(getApplicationContext(), 20), 0, 0);
                    adapter.notifyDataSetChanged();
                    return true;
                }
            });
        }
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        setOverflowIconVisible(menu);
        return super.onMenuOpened(featureId, menu);
    }

    /**
     * Makes icons show in the overflow menu by calling the hidden setOptionalIconsVisible(true) on
     * the support MenuBuilder through reflection. Any other Menu class is left as it is, and
     * reflection failures are swallowed.
     */
    public static void setOverflowIconVisible(Menu menu) {
        if (menu == null) {
            return;
        }
        try {
            // The class is matched by simple name, so any menu class called MenuBuilder qualifies,
            // whatever package it is in.
            if (!menu.getClass().getSimpleName().equals("MenuBuilder")) {
                return;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return;
        }
        try {
            Method m = menu.getClass().getDeclaredMethod("setOptionalIconsVisible", Boolean.TYPE);
            m.setAccessible(true);
            m.invoke(menu, true);
        } catch (Exception e) {

        }
    }


    /**
     * Reloads every time the activity comes back, for example after FormActivity closes, so edits
     * made there show in the list.
     */
    @Override
    protected void onResume() {
        super.onResume();
        refresh();
        // Coming back while in multi-select mode leaves that mode, which also clears the ticks
        // that were just submitted.
        if(!isManyClick){
            resetChevkBoxData();
        }
    }

    protected int currentPosition;
    protected int currentPositionTop;

    /**
     * Saves the first visible row and its pixel offset; onRefresh sets both back to 0.
     */
    @Override
    public void onPause() {
        currentPosition = mListView.getFirstVisiblePosition();
        View v = mListView.getChildAt(0);
        currentPositionTop = (v == null) ? 0 : v.getTop();
        super.onPause();
    }

    /**
     * Copies initSearchValues by serialising and reparsing it, so the store cannot change the
     * original filter. It returns null if the reparse fails.
     */
    private JSONObject getSearchValues() {
        JSONObject params = null;
        try {
            params = new JSONObject(initSearchValues.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return params;
    }

    /**
     * The item id is used directly as a row index into adapter.list and selectCheckBox; -1 means
     * the position has no row and is ignored.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        final int itemIdAtPosition = (int) parent.getItemIdAtPosition(position);
        if (itemIdAtPosition != -1) {
            // In multi-select mode a click toggles the row in selectCheckBox, then rebuilds
            // checkBoxData with one false per row and sets the selected indexes to true.
            if(!isManyClick){//批量操作
                int length = adapter.list.length();
                checkBoxData = new ArrayList<Boolean>();
                for(int i=0;i<length;++i){
                    checkBoxData.add(false);
                }
                // m counts the entries checked before a match. With selectCheckBox [2, 5],
                // clicking row 5 removes it at i=1 with m=1, not equal to size 2, so nothing is
                // added. Clicking row 3 finds no match, m ends at 2, and 3 is added.
                int m = 0;
                int size = selectCheckBox.size();
                for(int i=0;i<size;++i){
                    if(itemIdAtPosition==selectCheckBox.get(i)){
                        selectCheckBox.remove(i);
                        break;
                    }
                    ++m;
                }
                if(m==size){
                    selectCheckBox.add(itemIdAtPosition);
                }

                for(int n=0;n<selectCheckBox.size();++n){
                    Integer rowIndex = selectCheckBox.get(n);
                    checkBoxData.set(rowIndex,true);
                }
                adapter.setCheckBoxData(checkBoxData);
                adapter.notifyDataSetChanged();
            }else {
                // In normal mode a click opens the record in the module's "MView" form. Clicks
                // within 1000 ms of the last accepted one are dropped, so a double tap does not
                // open two forms.
                if (System.currentTimeMillis() - backKeyDownTime >= 1000) {
                    backKeyDownTime = System.currentTimeMillis();
                    try {
                        Intent i = Global.createIntent(module, module + "MView", FormActivity.class, this);
                        if (i != null) {
                            i.putExtra("data", adapter.list.getString(itemIdAtPosition));
                            i.putExtra("initSearchValues", initSearchValues.toString());
                            i.putExtra("ispick", isPickModule);
                            startActivity(i);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Called when the user scrolls to the end. The next page is requested only if the store
     * reports more pages and neither layout is refreshing. Otherwise both loading spinners are
     * stopped at once.
     */
    @Override
    public void onLoad() {
        if (store.hasNextPage(currentPage) && !mRefreshLayout.isRefreshing() && !emptyView.isRefreshing()) {
            // currentPage goes up before the load; if it fails, onLoaded moves it back. For
            // example, 2 becomes 3, the request fails, and it returns to 2.
            ++currentPage;
            loadingPage = true;
            store.load(currentPage, getSearchValues(), true, this);
        } else {
            mRefreshLayout.setLoading(false);
            emptyView.setLoading(false);
        }
    }

    /**
     * Store callback for every load. It binds the new rows, keeps the tick flags, attaches the
     * empty view, and stops all spinners whether the load succeeded or not.
     */
    @Override
    public void onLoaded(boolean success) {
        if (!success && loadingPage) {
            --currentPage;
        }
        loadingPage = false;
        if (success) {
            // adapter is null only when none has been built yet, so the first successful load
            // builds one bound to the view and module settings.
            if (adapter == null) {
                adapter = new ListAdapter(store.datas, viewSet, moduleSet, this);
                mListView.setAdapter(adapter);
            } else {
                // The store's array replaces the adapter's list, so the list shows store.datas
                // after each successful load.
                adapter.list = store.datas;
                int length = adapter.list.length();
                List<Boolean> boxData = new ArrayList<Boolean>();
                for (int i = 0; i < length; ++i) {
                    boxData.add(false);
                }
                // When a new page adds rows, the old flags are copied onto a longer all-false
                // list. With 20 flags and 40 rows, rows 0-19 keep their ticks and rows 20-39 start
                // unticked. If the rows did not grow, the existing checkBoxData is passed on as it
                // is.
                if (boxData.size() > checkBoxData.size()) {
                    for (int n = 0; n < checkBoxData.size(); ++n) {
                        boxData.set(n, checkBoxData.get(n));
                    }
                    adapter.setCheckBoxData(boxData);
                } else {
                    adapter.setCheckBoxData(checkBoxData);
                }
                adapter.notifyDataSetChanged();
            }
        }
        // The empty view is attached only after the first load, so it does not show while the
        // first page is still loading.
        if (mListView.getEmptyView() == null) {
            mListView.setEmptyView(emptyView);
        }

        mRefreshLayout.setLoading(false);
        mRefreshLayout.setRefreshing(false);
        emptyView.setLoading(false);
        emptyView.setRefreshing(false);
        // After the first load only, the repair tab is checked when the current store returned no
        // rows, and the install tab otherwise. Checking a tab fires onCheckedChanged, which
        // switches the module and reloads.
        if (isFirstLoaded&&!isPickOne) {
            int length = store.datas.length();
            if (length <= 0) {
                radioButtonRepair.setChecked(true);
            }else{
                radioButtonInstall.setChecked(true);
            }
            isFirstLoaded = false;
        }
    }


    public static void showMessage(String message) {
        Toast.makeText(x.app(), message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Pull-to-refresh and tab switches both come here. Page and scroll position go back to the
     * start, the spinners are shown, and page 1 is loaded.
     */
    @Override
    public void onRefresh() {
        currentPosition = 0;
        currentPositionTop = 0;
        currentPage = 1;
        mRefreshLayout.setLoading(true);
        mRefreshLayout.setRefreshing(true);
        emptyView.setLoading(true);
        scanSearchValues = new JSONObject();
        refresh();
    }

    /**
     * Loads currentPage, not always page 1, so onResume reloads whatever page was last requested.
     * The false argument differs from the true passed by onLoad for next pages.
     */
    public void refresh() {
        if (store instanceof TreeStore) {
            store.load(currentPage, getSearchValues(), false, this);
        } else {
            store.load(currentPage, getSearchValues(), false, this);
        }
    }

    /**
     * Returns true when every condition in userOptConditions has at least one complete detail
     * whose compare fails. Details missing fieldName, operator, value or dbType are skipped. With
     * two conditions where both fail, n is 2 and the result is true; if the second passes, n is 1
     * and the result is false. An empty array gives 0 >= 0, so true.
     */
    protected boolean hasUserOption(JSONArray userOptConditions, JSONObject data) {
        int n = 0;
        for (int i = 0; i < userOptConditions.length(); i++) {
            try {
                JSONObject jsonObject = userOptConditions.getJSONObject(i);
                if (jsonObject.has("userOptConditionDetail")) {
                    JSONArray userOptConditionDetail = jsonObject.getJSONArray("userOptConditionDetail");
                    for (int j = 0; j < userOptConditionDetail.length(); j++) {
                        JSONObject detail = userOptConditionDetail.getJSONObject(j);
                        if (detail.has("fieldName") && detail.has("operator") && detail.has("value")&&detail.has("dbType")) {
                            String fieldName = detail.getString("fieldName");
                            String operator = detail.getString("operator");
                            String value = detail.getString("value");
                            String dbType = detail.getString("dbType");
                            Object o = ValueUtil.dateFromJSON(data, fieldName);
                            boolean compare = compare(operator, value, o,dbType,detail);
                            // The first failing detail counts its condition once and stops
                            // checking that condition's other details.
                            if (compare == false) {
                                ++n;
                                break;
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return n >= userOptConditions.length();
    }

    /**
     * Checks one field value o against a condition value, choosing the rule by the type of o and
     * then by dbType. Paths that match no rule return false.
     */
    protected boolean compare(String operator, String value, Object o,String dbType,JSONObject jsonObject) {
        if (o instanceof JSONObject) {
            // A single related record is compared only against the value "me". Its id is parsed as
            // a long and compared with Global.EMPLOYEE_ID using the operator, and only when the
            // detail's toMany is false.
            if (value.equals("me")) {
                try {
                    boolean toMany = jsonObject.getBoolean("toMany");
                    long employeeId = Global.EMPLOYEE_ID;
                    if(!toMany) {
                        String id = ((JSONObject) o).getString("id");
                        long relatedId = Long.parseLong(id);
                        return ValueUtil.evalExpression(relatedId, employeeId, operator);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else if (o instanceof JSONArray) {
            // For a to-many relation with value "me", "in" or "==" is true if any related id
            // equals the employee id. "notin" or "!=" is true only if none does, which also holds
            // for an empty array.
            if (value.equals("me")) {
                try {
                    boolean toMany = jsonObject.getBoolean("toMany");
                    long employeeId = Global.EMPLOYEE_ID;
                    List<String> list = new ArrayList<String>();
                    if(toMany) {
                        JSONArray array = (JSONArray) o;
                        for (int i = 0; i < array.length(); ++i) {
                            JSONObject relatedObject = array.getJSONObject(i);
                            String id = relatedObject.getString("id");
                            list.add(id);
                        }
                        if (operator.equals("in") || operator.equals("==")) {
                            for (int i = 0; i < list.size(); ++i) {
                                if (list.get(i).equals(String.valueOf(employeeId))) {
                                    return true;
                                }
                            }
                        } else if (operator.equals("notin") || operator.equals("!=")) {
                            int j = 0;
                            for (int i = 0; i < list.size(); ++i) {
                                if (!list.get(i).equals(String.valueOf(employeeId))) {
                                    ++j;
                                }
                            }
                            if (j == list.size()) {
                                return true;
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else if(dbType.equals("java.util.Date")){
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
             try {
                 Date conditionDate = sdf.parse(value);
                 return ValueUtil.evalExpression(Global.UTCFORMAT.parse((String)o).getTime(), conditionDate.getTime(), operator);
             } catch (ParseException e) {
                 e.printStackTrace();
             }
         } else {
            // A comma-separated value is a list, so "1,3" with operator "in" and o equal to 3 is
            // true, while "notin" is true only when no piece matches String.valueOf(o).
            String[] split;
            if (value.contains(",")) {
                split = value.split(",");
            } else {
                split = new String[1];
                split[0] = value;
            }
            if (operator.equals("in")) {
                for (int i = 0; i < split.length; ++i) {
                    if (split[i].equals(String.valueOf(o))) {
                        return true;
                    }
                }
                return false;
            } else if (operator.equals("notin")) {
                int j = 0;
                for (int i = 0; i < split.length; ++i) {
                    if (!split[i].equals(String.valueOf(o))) {
                        ++j;
                    }
                }
                if (j == split.length) {
                    return true;
                }
                return false;
            }
            // Any other operator falls through to a string comparison, which is false when o is
            // null or value is empty.
            return (o != null && !TextUtils.isEmpty(value)) ? ValueUtil.compareString(o.toString(),value,operator) : false;
        }
        return false;
    }

    /**
     * Position passed in through setPosition; getPosition returns it unchanged.
     */
    protected int clickPosition;

    public void setPosition(int clickPosition) {
        this.clickPosition = clickPosition;
    }

    public int getPosition() {
        return clickPosition;
    }

    /**
     * Back leaves multi-select mode first; only in normal mode does it close the activity.
     */
    @Override
    public void onBackPressed() {
        if (!(isManyClick)) {
            resetChevkBoxData();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Leaves multi-select mode: the tab bar and action bar return, the form bar hides, every tick
     * is cleared and the checkboxes hide. It toggles isManyClick rather than setting it, so
     * callers reach it from multi-select mode.
     */
    protected void resetChevkBoxData(){
        if(!isPickOne) {
            tabBar.setVisibility(View.INVISIBLE);
            tabBarOrder.setVisibility(View.VISIBLE);
        }else{
            tabBar.setVisibility(View.GONE);
        }
        isManyConfirm = false;
        ActionBar actionBar = getSupportActionBar();
        if(actionBar!=null){
            actionBar.show();
        }
        formBar.setVisibility(View.GONE);
        selectCheckBox.clear();
        // Uses the same 20dp top padding that dealOperation sets when the mode is entered.
        mainlayout.setPadding(0, Global.dip2px(getApplicationContext(), 20), 0, 0);
        adapter.setVisisble(false);
        isManyClick = !isManyClick;
        // Flags are rebuilt as one false per current row, so later clicks and loads start from a
        // list the same length as adapter.list.
        int length = adapter.list.length();
        checkBoxData = new ArrayList<Boolean>();
        for(int i=0;i<length;++i){
            checkBoxData.add(false);
        }
        adapter.setCheckBoxData(checkBoxData);
        adapter.notifyDataSetChanged();
    }

    /**
     * Removes this activity from the ExitAppUtils list that onCreate added it to.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        ExitAppUtils.getInstance().delActivity(this);
    }

    /**
     * Each call resets the resources to a default Configuration, which sets font scale back to
     * 1.0, so text size does not follow the system font setting.
     */
    @Override
    public Resources getResources() {
        Resources res = super.getResources();
        Configuration config = new Configuration();
        config.setToDefaults();
        res.updateConfiguration(config, res.getDisplayMetrics());
        return res;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Only a check event acts. Unchecking both buttons fires unchecked events, which are
        // ignored here, and then the tapped button is checked again, which makes the two behave as
        // one radio group.
        if (isChecked) {
            radioButtonInstall.setChecked(false);
            radioButtonRepair.setChecked(false);
            ((RadioButton) buttonView).setChecked(true);
            switch (buttonView.getId()) {
                case R.id.radiobtn_install:
                    // A fresh empty adapter is bound for this module.
                    // invalidateOptionsMenu rebuilds the menu from the new moduleSet, and
                    // onRefresh reloads from page 1.
                    module = "installTask";
                    viewId = "installtaskmlist";
                    moduleSet = ModuleUtil.getModuleMap().get(module);
                    viewSet = moduleSet.getView().get("installTaskMList".toLowerCase());
                    viewSet.setModule(module);
                    adapter = new ListAdapter(new JSONArray(), viewSet, moduleSet, this);
                    mListView.setAdapter(adapter);
                    store = StoreUtil.getStore("installTask");
                    invalidateOptionsMenu();
                    onRefresh();
                    break;
                // Same switch as the install case, for the repair task module, its list view and
                // its store.
                case R.id.radiobtn_repair:
                    module = "repairTask";
                    viewId = "repairtaskmlist";
                    moduleSet = ModuleUtil.getModuleMap().get(module);
                    // The repair view key is already lowercase, so it matches the lowercased keys
                    // used by the other lookups.
                    viewSet = moduleSet.getView().get("repairtaskmlist");
                    viewSet.setModule(module);
                    adapter = new ListAdapter(new JSONArray(), viewSet, moduleSet, this);
                    mListView.setAdapter(adapter);
                    store = StoreUtil.getStore("repairTask");
                    invalidateOptionsMenu();
                    onRefresh();
                    break;
            }

        }
    }
}
