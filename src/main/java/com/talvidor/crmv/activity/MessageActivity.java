/*
 * Shows the notification list for the "notify" module. A BaseStore loads pages of rows, which are
 * parsed with Gson into MessageModel rows in messageData and drawn by MessageListAdapter under a
 * header ViewPager of summary figures. Three toolbar radio buttons open popups for a tab choice, a
 * multi-select filter and a text search. Each popup writes into the shared tabSearchValues object
 * and reloads through store.load, whose onLoaded callback replaces or appends rows depending on
 * isResume. Tapping a row opens the linked record in FormActivity and posts a toRead request for
 * that message.
 */
package com.talvidor.crmv.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.talvidor.crmv.Global;
import com.talvidor.crmv.R;
import com.talvidor.crmv.adapter.ListPopGridAdapter;
import com.talvidor.crmv.adapter.MessageListAdapter;
import com.talvidor.crmv.common.CommonHttpCallback;
import com.talvidor.crmv.common.CommonRequestParams;
import com.talvidor.crmv.listener.HttpCallbackListener;
import com.talvidor.crmv.listener.OnJSONArrayEachListener;
import com.talvidor.crmv.listener.OnListLoadListener;
import com.talvidor.crmv.listener.OnStoreLoadListener;
import com.talvidor.crmv.model.MessageModel;
import com.talvidor.crmv.model.ModuleModel;
import com.talvidor.crmv.model.ViewModel;
import com.talvidor.crmv.store.BaseStore;
import com.talvidor.crmv.util.JsonUtil;
import com.talvidor.crmv.util.ModuleUtil;
import com.talvidor.crmv.util.StoreUtil;
import com.talvidor.crmv.util.UrlUtil;
import com.talvidor.crmv.util.ValueUtil;
import com.talvidor.crmv.widget.CirclePageIndicator;
import com.talvidor.crmv.widget.MyGridView;
import com.talvidor.crmv.widget.MyRadioButton;
import com.talvidor.crmv.widget.MyViewPager;
import com.talvidor.crmv.widget.RefreshLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * The injected view fields must already be filled when onCreate runs, because initListener sets
 * listeners on btnAll, btnFilter and btnSearch straight away.
 */
@ContentView(R.layout.activity_message)
public class MessageActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener, OnListLoadListener, RadioGroup.OnCheckedChangeListener, OnStoreLoadListener, CompoundButton.OnCheckedChangeListener {
    /**
     * The summary header is added to this list, so adapter positions are shifted by one header
     * row.
     */
    @ViewInject(R.id.list_listview)
    private ListView mListView;
    /**
     * Pulling down calls onRefresh and reaching the end calls onLoad; emptyView gets the same two
     * listeners so both gestures still work while no rows are shown.
     */
    @ViewInject(R.id.list_refreshlayout)
    private RefreshLayout mRefreshLayout;
    /**
     * The tab bar; initView hides it when the view defines no tab items or the intent turns tabs
     * off.
     */
    @ViewInject(R.id.list_all)
    private RelativeLayout listAll;
    @ViewInject(R.id.radiobtn_all)
    protected MyRadioButton btnAll;
    @ViewInject(R.id.radiobtn_filter)
    private MyRadioButton btnFilter;
    @ViewInject(R.id.radiobtn_search)
    private MyRadioButton btnSearch;
    /**
     * Tab popup, shown below the divider and holding listPopGroup.
     */
    private PopupWindow mPopupWindow;
    /**
     * Filter popup, holding one option grid per dictionary field in popWindowLinear.
     */
    private PopupWindow mPopupWindowGrid;
    /**
     * Search popup, shown at the top of the window and holding searchText.
     */
    private PopupWindow mPopupWindowSearch;
    private LinearLayout popWindowLinear;
    private EditText searchText;
    private BaseStore store;
    private MessageListAdapter adapter;
    /**
     * One-based page number passed to store.load; onLoad advances it and onRefresh resets it to 1.
     */
    private int currentPage = 1;
    /**
     * A single query object shared by all three popups: a tab choice replaces it whole, the filter
     * sets searchCondition, and the search sets searchValue. Every store.load receives it.
     */
    private JSONObject tabSearchValues = new JSONObject();
    /**
     * Set in onPause together with currentPositionTop, and zeroed by onRefresh.
     */
    private int currentPosition;
    @ViewInject(R.id.list_emptyview)
    protected RefreshLayout emptyView;
    /**
     * Rebuilt for each field every time the filter OK button runs, then stored in selectedMap
     * under that field's name.
     */
    private JSONArray selectArray;
    private RelativeLayout headViewPager;
    protected RadioGroup listPopGroup;

    /**
     * Becomes true once the summary header pages have been built, so initHeadViewPager skips that
     * work on later loads.
     */
    private boolean isAdd;
    private int currentPositionTop;
    @ViewInject(R.id.list_divider)
    protected View divider;
    private RelativeLayout mHeadViewSingle;

    private ViewModel viewSet;
    private ModuleModel moduleSet;

    private CirclePageIndicator mIndicatorView;
    private PagerAdapter pagerAdapter;
    /**
     * The same list instance is handed to the adapter, so it is only ever changed in place and
     * then followed by notifyDataSetChanged.
     */
    private List<MessageModel.DataBean> messageData = new ArrayList<>();
    private Gson gson = new Gson();
    /**
     * Maps a field name to the chosen options as {value, text} objects, filled by the filter OK
     * handler.
     */
    private Map<String, JSONArray> selectedMap = new HashMap<>();
    /**
     * Maps a field name to that field's grid adapter, whose selection map holds the tapped
     * positions.
     */
    private HashMap<String, ListPopGridAdapter> selectMap = new HashMap<>();
    /**
     * Pages of the summary pager; pagerAdapter reads this field directly, so pages are appended
     * here and then the adapter is notified.
     */
    private ArrayList<View> views = new ArrayList<View>();
    /**
     * Tells onLoaded what to do with the next page: true replaces the rows, false appends them.
     */
    private boolean isResume = false;

    @Override
    @Nullable
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Order matters: initListener creates listPopGroup, searchText and popWindowLinear;
        // initView fills listPopGroup with tabs; initSearchBar then needs moduleSet from initView
        // and the popup views from initListener.
        initListener();        // 设置监听事件
        initView();
        initSearchBar();
    }

    /**
     * 初始化组件
     */
    private void initView() {
        this.getActionBar().setTitle(this.getString(R.string.message_title));
        // The module map must already hold the notify module and its notifymlist view, since both
        // are dereferenced here and moduleSet is reused later by the filter and header code.
        moduleSet = ModuleUtil.getModuleMap().get("notify");
        viewSet = moduleSet.getView().get("notifymlist");
        /**
         * 适配器设置
         */
        adapter = new MessageListAdapter(this, messageData);
        // The store is created before any tab is checked below, because checking a tab starts a
        // load through it.
        store = StoreUtil.getStore("notify");
        mRefreshLayout.setListView(mListView);
        mRefreshLayout.setOnListLoadListener(this);
        mRefreshLayout.setOnRefreshListener(this);
        emptyView.setOnListLoadListener(this);
        emptyView.setOnRefreshListener(this);
        /**
         * 添加列表头
         */
        View listHeadView = LayoutInflater.from(this).inflate(R.layout.layout_headview, null);
        headViewPager = (RelativeLayout) listHeadView.findViewById(R.id.headview_relative);
        mHeadViewSingle = (RelativeLayout) listHeadView.findViewById(R.id.headview);
        initheadView(headViewPager);

        // The header is added before setAdapter, which some platform versions require for list
        // headers.
        mListView.addHeaderView(listHeadView);
        /**
         * 绑定适配器
         */
        mListView.setAdapter(adapter);
        // Both refresh layouts start with their loading and refreshing indicators off; onRefresh
        // and onLoaded turn them on and off later.
        mRefreshLayout.setLoading(false);
        mRefreshLayout.setRefreshing(false);
        emptyView.setLoading(false);
        emptyView.setRefreshing(false);
        /**
         * 条目点击事件
         */
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // For the header row, HeaderViewListAdapter reports id -1, so taps on the
                    // summary are ignored; every other id is used as an index into messageData.
                    int itemIdAtPosition = (int) parent.getItemIdAtPosition(position);
                    if (itemIdAtPosition != -1) {
                        MessageModel.DataBean messageBean = messageData.get(itemIdAtPosition);
                        // The bean is turned back into JSON so jumpToMessage can read keys such as
                        // module, objectId and id by their serialized names.
                        JSONObject object = new JSONObject(gson.toJson(messageBean));
                        jumpToMessage(object);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        /**
         * 初始化 Tab 组件
         */
        if (viewSet.getTabItems() != null && viewSet.getTabItems().length() != 0 && getIntent().getBooleanExtra("showlisttab", true)) {
            // The listener is attached before the buttons are added, so the initial check below
            // already fires onCheckedChanged, which applies that tab's searchValues and starts a
            // load.
            listPopGroup.setOnCheckedChangeListener(this);
            for (int i = 0; i < viewSet.getTabItems().length(); i++) {
                try {
                    RadioButton rb;
                    // A tab entry is either an object with text and searchValues or a plain
                    // string; only object tags change the query in onCheckedChanged.
                    if (viewSet.getTabItems().get(i) instanceof JSONObject) {
                        JSONObject obj = viewSet.getTabItems().getJSONObject(i);
                        rb = (RadioButton) getLayoutInflater().inflate(R.layout.widget_list_tab, null);
                        rb.setText(obj.getString("text"));
                        rb.setTag(obj);
                        RadioGroup.LayoutParams lp = new RadioGroup.LayoutParams(
                                RadioGroup.LayoutParams.MATCH_PARENT,
                                RadioGroup.LayoutParams.MATCH_PARENT, 1);
                        listPopGroup.addView(rb, lp);
                        // For object tabs the entry at index 1 is checked first; for example, with
                        // tabs [A, B] the tab B is checked and btnAll shows B's text.
                        if (i == 1) {
                            listPopGroup.check(rb.getId());
                        }
                    } else if (viewSet.getTabItems().get(i) instanceof String) {
                        String str = (String) viewSet.getTabItems().get(i);
                        rb = (RadioButton) getLayoutInflater().inflate(R.layout.widget_list_tab, null);
                        rb.setText(str);
                        rb.setTag(str);
                        RadioGroup.LayoutParams lp = new RadioGroup.LayoutParams(
                                RadioGroup.LayoutParams.MATCH_PARENT,
                                RadioGroup.LayoutParams.MATCH_PARENT, 1);
                        listPopGroup.addView(rb, lp);
                        // For string tabs the first entry is checked; its String tag makes
                        // onCheckedChanged leave the query as it is.
                        if (i == 0) {
                            listPopGroup.check(rb.getId());
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else {
            listAll.setVisibility(View.GONE);
        }
    }

    //页面跳转
    private void jumpToMessage(final JSONObject obj) {
        // Decides which screen to open for a message, then posts toRead for that message id. Any
        // missing key makes a JSON call throw, which ends in the outer catch with nothing opened.
        try {
            Log.e("object", obj.toString());
            // A message without a nested module.moduleId is treated as belonging to the notify
            // module.
            String module = "notify";
            if (obj.has("module") && obj.getJSONObject("module").has("moduleId")) {
                module = ModuleUtil.transformModule(obj.getJSONObject("module").getString("moduleId"));
            }
            // For workflow tasks the target module and record are not in the message, so the
            // server resolves them from the task id.
            if (module.equals("myTaskWF")) {   //工作流
                final Intent i = new Intent(this, FormActivity.class);
                if (obj.has("objectId")) {
                    final int id = obj.getInt("objectId");
                    CommonRequestParams rp = new CommonRequestParams(UrlUtil.getUrl("myTaskWF/getViewIdAndViewDataByTaskId"));
                    // The message's objectId is sent as the taskId; for example, objectId 17
                    // becomes the query value "17".
                    rp.addQueryStringParameter("taskId", id + "");
                    x.http().post(rp, new Callback.CommonCallback<String>() {

                        @Override
                        public void onSuccess(String result) {
                            try {
                                JSONObject response = new JSONObject(result);
                                // A response without moduleId or viewData is taken to mean the
                                // task is already handled, which leads to the else branch further
                                // down.
                                if (response.has("moduleId") && response.has("viewData")) {
                                    String moduleId = response.getString("moduleId");
                                    JSONObject viewData = response.getJSONObject("viewData");
                                    // auditState is read with getInt, so a response without it
                                    // throws into the catch below and no screen opens.
                                    int auditState = response.getInt("auditState");
                                    String module = ModuleUtil.transformModule(moduleId);
                                    // For an unknown module the module set is requested through
                                    // Global.getModuleSet and the user is told the module is
                                    // unknown; nothing opens on this tap.
                                    if (!ModuleUtil.hadModuleSet(module)) {
                                        Global.getModuleSet(module);
                                        Global.showMessage(x.app().getString(R.string.unknowmodule));
                                    } else {
                                        // Views are stored under lower-cased keys; for example,
                                        // module "task" needs the key "taskmview" while the viewId
                                        // extra keeps "taskMView".
                                        if (!ModuleUtil.getModuleMap().get(module).getView().containsKey((module + "MView").toLowerCase())) {
                                            Global.showMessage(x.app().getString(R.string.unknowview));
                                        } else {
                                            // The form opens read-only and carries the task id and
                                            // its audit state as taskType.
                                            i.putExtra("module", module);
                                            i.putExtra("viewId", module + "MView");
                                            i.putExtra("data", viewData.toString());
                                            i.putExtra("readOnly", true);
                                            i.putExtra("id", id);
                                            i.putExtra("taskType", auditState);
                                            startActivity(i);
                                            // The message is marked read only after the form
                                            // starts; ids is a JSON array in text form, so id 42
                                            // is sent as "[42]", and the empty callbacks ignore
                                            // the result.
                                            CommonRequestParams rp = new CommonRequestParams(UrlUtil.getUrl("toRead"));
                                            rp.addQueryStringParameter("ids", "[" + obj.getString("id") + "]");
                                            x.http().post(rp, new CommonHttpCallback(new HttpCallbackListener() {
                                                @Override
                                                public void onSuccess(JSONObject json, int resultCode, String result) {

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
                                            }, 0));
                                        }
                                    }
                                } else {
                                    // Tells the user the message has already been handled, then
                                    // marks it read so it stops appearing as unread.
                                    Global.showMessage("该消息已被处理");
                                    // 如果发现消息已被处理则为其设置已读
                                    CommonRequestParams rp = new CommonRequestParams(UrlUtil.getUrl("toRead"));
                                    rp.addQueryStringParameter("ids", "[" + obj.getString("id") + "]");
                                    x.http().post(rp, new CommonHttpCallback(new HttpCallbackListener() {
                                        @Override
                                        public void onSuccess(JSONObject json, int resultCode, String result) {
                                            // After the read mark succeeds, the current page is
                                            // reloaded with isResume set, so the rows are replaced
                                            // and show the new read state.
                                            isResume = true;
                                            store.load(currentPage, tabSearchValues, false, MessageActivity.this);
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
                                    }, 0));
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onError(Throwable ex, boolean isOnCallback) {
                            // A failed task lookup only shows a failure notice; no screen opens
                            // and the message stays unread.
                            Global.showMessage("数据请求失败");
                        }

                        @Override
                        public void onCancelled(Callback.CancelledException cex) {
                        }

                        @Override
                        public void onFinished() {
                        }
                    });
                } else {
                    // A workflow message without objectId has no task to look up, so only a
                    // load-failure notice is shown.
                    Global.showMessage("数据加载失败");
                }
            } else {
                // For other modules Global.createIntent builds the form intent; a null result, or
                // a module with no store, means the tap does nothing.
                final Intent i = Global.createIntent(module, module + "MView", FormActivity.class, this);
                if (i != null) {
                    final BaseStore moduleStore = StoreUtil.getStore(module);
                    if (moduleStore != null) {
                        if (obj.has("objectId")) {
                            // The linked record is fetched by id, and the first entry of the
                            // store's datas becomes the form data; if datas is empty, nothing
                            // opens and no read mark is sent.
                            moduleStore.loadById(obj.getString("objectId"), new OnStoreLoadListener() {
                                @Override
                                public void onLoaded(boolean succ) {
                                    try {
                                        if (moduleStore.datas.length() > 0) {
                                            i.putExtra("data", moduleStore.datas.get(0).toString());
                                            i.putExtra("refresh", true);
                                            startActivity(i);
                                            CommonRequestParams rp = new CommonRequestParams(UrlUtil.getUrl("toRead"));
                                            rp.addQueryStringParameter("ids", "[" + obj.getString("id") + "]");
                                            x.http().post(rp, new CommonHttpCallback(new HttpCallbackListener() {
                                                @Override
                                                public void onSuccess(JSONObject json, int resultCode, String result) {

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
                                            }, 0));
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        } else {
                            // Without objectId, the message JSON itself is passed to the form as
                            // its data.
                            i.putExtra("data", obj.toString());
                            i.putExtra("refresh", true);
                            startActivity(i);
                            CommonRequestParams rp = new CommonRequestParams(UrlUtil.getUrl("toRead"));
                            rp.addQueryStringParameter("ids", "[" + obj.getString("id") + "]");
                            x.http().post(rp, new CommonHttpCallback(new HttpCallbackListener() {
                                @Override
                                public void onSuccess(JSONObject json, int resultCode, String result) {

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
                            }, 0));
                        }
                    }
                }
            }
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
    }

    /**===========刷新功能==========*/
    @Override
    public void onRefresh() {
        // Pull-down starts over: the page goes back to 1 and the remembered scroll position is
        // cleared before reloading.
        currentPosition = 0;
        currentPositionTop = 0;
        currentPage = 1;
        // The indicators turned on here are turned off again in onLoaded, whether or not the load
        // succeeds.
        mRefreshLayout.setLoading(true);
        mRefreshLayout.setRefreshing(true);
        emptyView.setLoading(true);
        refresh();
    }

    //加载数据
    public void refresh() {
        // The rows up to currentPage are requested with isResume set, so onLoaded replaces the
        // list only when they arrive, and a failed load leaves the current rows in place. refresh
        // keeps currentPage as it is; only onRefresh resets it to 1.
        isResume = true;
        store.load(currentPage, tabSearchValues, false, MessageActivity.this);
    }

    //加载完成
    @Override
    public void onLoaded(boolean succ) {
        if (succ) {
            // store.json holds the raw response text, which is parsed in full into MessageModel to
            // get the rows.
            String json = store.json;
            MessageModel messageModel = gson.fromJson(json, MessageModel.class);
            List<MessageModel.DataBean> data = messageModel.getData();
            // When isResume is set, the contents are replaced with this page. Otherwise the page
            // is appended, as for paging.
            if (isResume) {
                messageData.clear();
                messageData.addAll(data);
            } else {
                messageData.addAll(data);
            }
            // Called after every successful load, but it builds the summary pages only on the
            // first load that has summary data.
            initHeadViewPager();
            adapter.notifyDataSetChanged();
        }
        // The empty view is attached only once the first load has finished, so the empty state
        // does not flash before any response arrives.
        if (mListView.getEmptyView() == null) {
            mListView.setEmptyView(emptyView);
        }
        // The indicators of both layouts are cleared on success and on failure alike, so a failed
        // load never leaves a spinner running.
        mRefreshLayout.setLoading(false);
        mRefreshLayout.setRefreshing(false);
        emptyView.setLoading(false);
        emptyView.setRefreshing(false);
    }

    @Override
    public void onLoad() {
        // More pages are requested only while rows remain and no pull-down is in progress; for
        // example, with page size 20, page 2 and total 45, 40 < 45 loads page 3, but with total 40
        // nothing more loads.
        if (store.pageSize() * currentPage < store.total && !mRefreshLayout.isRefreshing() && !emptyView.isRefreshing()) {
            ++currentPage;

            // Paging appends, so the flag is cleared before the request; onLoaded then adds page 3
            // after the rows already shown.
            isResume = false;
            store.load(currentPage, tabSearchValues, true, MessageActivity.this);
        } else {
            mRefreshLayout.setLoading(false);
            emptyView.setLoading(false);
        }
    }

    /**
     * 返回页面时重新加载数据
     */
    @Override
    public void onResume() {
        super.onResume();
        // This runs after onCreate and on every return to the screen, reloading currentPage with
        // replacement so rows changed while another screen was in front are shown.
        isResume = true;
        store.load(currentPage, tabSearchValues, false, this);
    }

    /**
     * 离开页面时记录当前位置
     */
    @Override
    public void onPause() {
        // Remembers the first visible adapter position and the pixel offset of the top child; the
        // offset is 0 when the list has no children.
        currentPosition = mListView.getFirstVisiblePosition();
        View v = mListView.getChildAt(0);
        currentPositionTop = v == null ? 0 : v.getTop();
        super.onPause();
    }

    /**
     * TabClick
     */
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Only tabs tagged with a JSONObject act; plain string tabs leave the query and the list
        // as they are.
        RadioButton rb = (RadioButton) group.findViewById(checkedId);
        if (rb.getTag() instanceof JSONObject) {
            JSONObject obj = (JSONObject) rb.getTag();
            try {
                JSONObject searchValues = obj.getJSONObject("searchValues");
                Iterator<String> it = searchValues.keys();
                String text = obj.getString("text");
                btnAll.setText(text);
                // The query is replaced rather than merged, so any earlier searchCondition or
                // searchValue is dropped. Values are copied with getString, so {"state":1} becomes
                // {"state":"1"}.
                tabSearchValues = new JSONObject();
                while (it.hasNext()) {
                    String key = it.next();
                    tabSearchValues.put(key, searchValues.getString(key));
                }
                // onRefresh reloads from page 1 with the new tab query, then the tab popup closes.
                onRefresh();
                disMissPopUpWindow(mPopupWindow);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**===========设置监听事件==========*/
    private void initListener() {
        /*** 二级 PopWindow*/
        View popView = getLayoutInflater().inflate(R.layout.layout_list_pop, null);
        // listPopGroup lives inside the tab popup and is filled with tab buttons later, by
        // initView.
        listPopGroup = (RadioGroup) popView.findViewById(R.id.list_pop);
        // A focusable popup with outside touch enabled closes on a tap outside it, which runs the
        // dismiss listener below.
        mPopupWindow = new PopupWindow(popView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        mPopupWindow.setTouchable(true);
        mPopupWindow.setFocusable(true);
        mPopupWindow.setOutsideTouchable(true);
        // Each show dims the window to alpha 0.7, and this listener sets it back to 1 however the
        // popup is closed.
        mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                WindowManager.LayoutParams lp = getWindow().getAttributes();
                lp.alpha = 1f;
                getWindow().setAttributes(lp);
            }
        });
        // Checking the button opens the popup through onCheckedChanged; the click listener covers
        // taps on a button that is already checked, and its isShowing test avoids a second show.
        btnAll.setOnCheckedChangeListener(this);
        btnAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mPopupWindow != null && !mPopupWindow.isShowing()) {
                    mPopupWindow.showAsDropDown(divider);
                    WindowManager.LayoutParams lp = getWindow().getAttributes();
                    lp.alpha = 0.7f;
                    getWindow().setAttributes(lp);
                }
            }
        });
        /*** 筛选 PopWindow*/
        popView = getLayoutInflater().inflate(R.layout.layout_list_grid, null);
        popWindowLinear = (LinearLayout) popView.findViewById(R.id.list_linear);
        Button btnOk = (Button) popView.findViewById(R.id.manager_ok);
        Button btnCancle = (Button) popView.findViewById(R.id.manager_cancle);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Turns every field's tapped grid positions into option values. The grid lists
                // option texts, so values are found again by comparing texts.
                for (Map.Entry<String, ListPopGridAdapter> fieldEntry : selectMap.entrySet()) {
                    ListPopGridAdapter value = fieldEntry.getValue();
                    String key = fieldEntry.getKey();
                    List<String> list = value.getList();
                    Map<Integer, Integer> selectList = value.getSelectList();
                    // For example, options [{text:"Open",value:1},{text:"Closed",value:2}] with
                    // selection {1:1} pick "Closed" and give [{value:2,text:"Closed"}]; every
                    // option whose text matches is added.
                    selectArray = new JSONArray();
                    for (Map.Entry<Integer, Integer> entry : selectList.entrySet()) {
                        JSONObject object = new JSONObject();
                        Integer position = entry.getValue();
                        String pickedText = list.get(position);
                        JSONObject field = moduleSet.getDictFields().get(key);
                        try {
                            JSONArray options = field.getJSONArray("options");
                            for (int i = 0; i < options.length(); i++) {
                                JSONObject jsonObject = options.getJSONObject(i);
                                String text = jsonObject.getString("text");
                                if (text.equals(pickedText)) {
                                    object.put("value", jsonObject.get("value"));
                                    object.put("text", pickedText);
                                    selectArray.put(object);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    // Every field in selectMap gets an entry here, with an empty array when
                    // nothing was picked.
                    selectedMap.put(key, selectArray);
                }

                JSONArray searchCondition = new JSONArray();
                if (selectedMap != null) {
                    for (String name : selectedMap.keySet()) {
                        JSONObject item = new JSONObject();
                        try {
                            item.put("searchFieldName", name);
                            // Each field becomes one "in" condition on integer values, for example
                            // {searchFieldName:"state", dbType:"java.lang.Integer",
                            // searchFieldOperation:"in", searchFieldValue:[2]}.
                            item.put("dbType", "java.lang.Integer");
                            item.put("searchFieldOperation", "in");
                            final JSONArray searchFieldValue = new JSONArray();
                            JsonUtil.eachJSONArray(selectedMap.get(name), new OnJSONArrayEachListener() {
                                @Override
                                public boolean onEach(JSONObject item, int i) {
                                    try {
                                        // Values are read with getInt, so an option value that
                                        // cannot be read as an int is logged and left out.
                                        searchFieldValue.put(item.getInt("value"));
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    return false;
                                }
                            });
                            item.put("searchFieldValue", searchFieldValue);
                            // Fields with no picked values add no condition.
                            if (searchFieldValue.length() != 0) {
                                searchCondition.put(item);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                try {
                    if (searchCondition.length() > 0) {
                        tabSearchValues.put("searchCondition", searchCondition);
                    } else {
                        // With no conditions, searchCondition is set to an empty string, which
                        // overwrites any filter applied before.
                        tabSearchValues.put("searchCondition", "");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Log.e("tabSearchValues", tabSearchValues.toString());
                // The reload keeps the tab's keys and any searchValue in tabSearchValues next to
                // the new searchCondition.
                refresh();
                disMissPopUpWindow(mPopupWindowGrid);
            }
        });
        btnCancle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                disMissPopUpWindow(mPopupWindowGrid);
            }
        });
        mPopupWindowGrid = new PopupWindow(popView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        mPopupWindowGrid.setTouchable(true);
        mPopupWindowGrid.setFocusable(true);
        mPopupWindowGrid.setOutsideTouchable(true);
        mPopupWindowGrid.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                WindowManager.LayoutParams lp = getWindow().getAttributes();
                lp.alpha = 1f;
                getWindow().setAttributes(lp);
            }
        });
        btnFilter.setOnCheckedChangeListener(this);
        btnFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mPopupWindowGrid != null && !mPopupWindowGrid.isShowing()) {
                    mPopupWindowGrid.showAsDropDown(divider);
                    WindowManager.LayoutParams lp = getWindow().getAttributes();
                    lp.alpha = 0.7f;
                    getWindow().setAttributes(lp);
                }
            }
        });
        /*** 检索 PopWindow*/
        popView = getLayoutInflater().inflate(R.layout.layout_list_search, null);
        searchText = (EditText) popView.findViewById(R.id.searchView);
        TextView btnQuick = (TextView) popView.findViewById(R.id.btn_quick);
        mPopupWindowSearch = new PopupWindow(popView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        mPopupWindowSearch.setTouchable(true);
        mPopupWindowSearch.setFocusable(true);
        mPopupWindowSearch.setOutsideTouchable(true);
        mPopupWindowSearch.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                WindowManager.LayoutParams lp = getWindow().getAttributes();
                lp.alpha = 1f;
                getWindow().setAttributes(lp);
            }
        });
        btnSearch.setOnCheckedChangeListener(this);
        btnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mPopupWindowSearch != null && !mPopupWindowSearch.isShowing()) {
                    searchText.requestFocus();
                    // Unlike the other two popups, the search popup is anchored to the top of the
                    // window instead of dropping below the divider.
                    mPopupWindowSearch.showAtLocation(getWindow().getDecorView(), Gravity.TOP, 0, 0);
                    WindowManager.LayoutParams lp = getWindow().getAttributes();
                    lp.alpha = 0.7f;
                    getWindow().setAttributes(lp);
                }
            }
        });
        // This button closes the search popup without changing the query.
        btnQuick.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                disMissPopUpWindow(mPopupWindowSearch);
            }
        });
        searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's search action applies the text, storing it under searchValue
                // before reloading; returning false leaves the action unconsumed.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    try {
                        tabSearchValues.put("searchValue",searchText.getText());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    refresh();
                    disMissPopUpWindow(mPopupWindowSearch);
                }
                return false;
            }
        });
    }
    // 重置按钮
    private void resetRadio() {
        // Clears all three toolbar buttons so that onCheckedChanged can leave exactly one checked;
        // the uncheck events arrive with isChecked false and do nothing.
        btnAll.setChecked(false);
        btnFilter.setChecked(false);
        btnSearch.setChecked(false);
    }

    /**
     * 初始化搜索栏 (查询 PopWindow)
     */
    protected void initSearchBar() {
            // 有下拉列表数据
            Map<String, JSONArray> mohu = moduleSet.getMohu();
            // With dictionary fields, this sets the search hint and builds one filter grid per
            // field; otherwise only the hint is set, from the fuzzy-search field list.
            if (moduleSet.getFields()!=null && moduleSet.getDictFields().size()>0) {
                if (moduleSet.getMohu() != null) {
                    JSONArray mohuFields = mohu.get("mohu");
                    StringBuilder buffer = new StringBuilder();
                    // The field names are joined with commas and no trailing comma; for example,
                    // ["name","phone"] gives the hint "name,phone".
                    for (int i = 0; i < mohuFields.length(); i++) {
                        try {
                            String str = (String) mohuFields.get(i);
                            if (i < mohuFields.length() - 1) {
                                buffer.append(str).append(",");
                            } else {
                                buffer.append(str);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    // An empty join, such as from an empty mohu list, falls back to a generic
                    // input prompt as the hint.
                    if (!ValueUtil.isEmpty(buffer.toString())) {
                        searchText.setHint(buffer.toString());
                    } else {
                        searchText.setHint("请输入...");
                    }
                }

                // Fresh maps mean the filter OK handler only sees the fields built in this call.
                selectedMap = new HashMap<>();
                selectMap = new HashMap<>();
                for (final String key : moduleSet.getDictFields().keySet()) {
                    View inflate = getLayoutInflater().inflate(R.layout.list_popupwindow, null);
                    TextView title = (TextView) inflate.findViewById(R.id.list_tittle);
                    MyGridView gridView = (MyGridView) inflate.findViewById(R.id.list_pop_grids);
                    try {
                        JSONObject field = moduleSet.getDictFields().get(key);
                        List<String> list = new ArrayList<>();
                        // A field without options gets an empty grid. Blank option texts are
                        // skipped, so grid positions index this list and not the options array.
                        if (field.has("options")) {
                            JSONArray options = field.getJSONArray("options");
                            for (int i = 0; i < options.length(); i++) {
                                JSONObject jsonObject = options.getJSONObject(i);
                                String text = jsonObject.getString("text");
                                if (!ValueUtil.isEmpty(text)) {
                                    list.add(text);
                                }
                            }
                        }
                        final ListPopGridAdapter gridAdapter = new ListPopGridAdapter(this, list);
                        gridView.setAdapter(gridAdapter);
                        gridAdapter.setSelection(-1);
                        selectMap.put(key, gridAdapter);
                        // A per-field selection map that uses the position as both key and value;
                        // setSelectList shares it with the adapter, where the OK handler reads it.
                        final Map<Integer, Integer> data = new HashMap<>();
                        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                // Tapping toggles a position; for example, {0:0, 2:2} with a tap
                                // on 2 becomes {0:0}, and a tap on 1 then gives {0:0, 1:1}.
                                if (data.containsValue(position)) {
                                    Map<Integer, Integer> map = new HashMap<>();
                                    for (Map.Entry<Integer, Integer> entry : data.entrySet()) {
                                        Integer integer = entry.getValue();
                                        if (integer != position) {
                                            map.put(integer, integer);
                                        }
                                    }
                                    data.clear();
                                    data.putAll(map);
                                } else {
                                    data.put(position, position);
                                }
                                gridAdapter.setSelectList(data);
                                gridAdapter.notifyDataSetChanged();
                            }
                        });
                        // The field label heads each grid section, and each section is added to
                        // the filter popup with weight 1.
                        title.setText(field.getString("label"));
                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
                        popWindowLinear.addView(inflate, lp);
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                }
            }else if (mohu!=null){
                // No dictionary fields: only the search hint is built, the same way as above.
                JSONArray mohuFields = mohu.get("mohu");
                StringBuilder buffer = new StringBuilder();
                for (int i=0;i<mohuFields.length();i++){
                    try {
                        String str = (String) mohuFields.get(i);
                        if (i<mohuFields.length()-1){
                            buffer.append(str).append(",");
                        }else {
                            buffer.append(str);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                if (!ValueUtil.isEmpty(buffer.toString())){
                    searchText.setHint(buffer.toString());
                }else {
                    searchText.setHint("请输入...");
                }
            }
    }

    /*** 按钮 选择状态改变 事件 */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Only check events act; the uncheck events caused by resetRadio fall through here.
        if (isChecked) {
            resetRadio();                                               // 重置状态
            ((RadioButton) buttonView).setChecked(true);
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            // Opens the popup matching the button and dims the window; the popup's dismiss
            // listener removes the dimming.
            switch (buttonView.getId()) {
                case R.id.radiobtn_all:
                    mPopupWindow.showAsDropDown(divider);
                    lp.alpha = 0.7f;
                    getWindow().setAttributes(lp);
                    break;
                case R.id.radiobtn_filter:
                    mPopupWindowGrid.showAsDropDown(divider);
                    lp.alpha = 0.7f;
                    getWindow().setAttributes(lp);
                    break;
                case R.id.radiobtn_search:
                    mPopupWindowSearch.showAtLocation(getWindow().getDecorView(), Gravity.TOP, 0, 0);
                    lp.alpha = 0.7f;
                    getWindow().setAttributes(lp);
                    searchText.requestFocus();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Looks up a summary field's display text by lower-cased name, and returns "" when the map,
     * the name or the field is missing.
     */
    private String summaryFieldText(Map<String, JSONObject> fields, String fieldName) throws JSONException {
        JSONObject field = fields == null || fieldName == null ? null : fields.get(fieldName.toLowerCase());
        return field == null ? "" : field.getString("text");
    }

    /**
     * The parameter shadows the field of the same name, so any of the three popups can be passed;
     * it closes only if showing, which also runs that popup's alpha reset.
     */
    public void disMissPopUpWindow(PopupWindow mPopupWindow) {
        if (mPopupWindow != null && mPopupWindow.isShowing()) {
            mPopupWindow.dismiss();
        }
    }

    /**
     * 初始化列表头汇总
     */
    public void initHeadViewPager() {
        // Summary items are laid out two to a page, plus the total record count on the first page;
        // isAdd keeps this block from running again on later loads.
        if (store.summary != null && store.summary.length() != 0 && !isAdd) {
            // With an odd count such as 5, num is 2 and n is 1, so three pages are built: page 0
            // shows item 0, page 1 shows items 1 and 2, and page 2 shows items 3 and 4.
            int num = store.summary.length() / 2;
            int n = store.summary.length() % 2;
            if (num > 0) {
                for (int i = 0; i < num + 1; i++) {
                    View view = getLayoutInflater().inflate(R.layout.layout_headview_item, null);
                    TextView totalMoney = (TextView) view.findViewById(R.id.headview_text_total);
                    ImageView logo = (ImageView) view.findViewById(R.id.headview_should);
                    TextView totalNam = (TextView) view.findViewById(R.id.headview_totalname);
                    TextView name1 = (TextView) view.findViewById(R.id.headview_shouldname);
                    TextView money1 = (TextView) view.findViewById(R.id.headview_text_should);
                    RelativeLayout rv = (RelativeLayout) view.findViewById(R.id.headview_right);
                    // The first page always pairs the total record count on the left with summary
                    // item 0 on the right.
                    if (i == 0) {
                        totalMoney.setText(String.valueOf(store.total));
                        totalNam.setText("总记录");
                        logo.setImageResource(R.mipmap.list_summary_total);
                        try {
                            Map<String, JSONObject> fields = moduleSet.getFields();
                            JSONObject obj = (JSONObject) store.summary.get(0);
                            String fieldName = obj.getString("fieldName");
                            // A field missing from the module's field map leaves the right-hand
                            // label empty.
                            if (fields!=null && fieldName!=null){
                                JSONObject object = fields.get(fieldName.toLowerCase());
                                if (object!=null){
                                    String text = object.getString("text");
                                    name1.setText(text);
                                }
                            }
                            double summary = obj.getDouble("summary");
                            money1.setText(String.valueOf(summary));
                            views.add(view);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        //                      单数
                        if (n != 0) {
                            JSONArray summary = store.summary;
                            Map<String, JSONObject> fields = moduleSet.getFields();

                            JSONObject obj;
                            try {
                                // With an odd count, page i shows items 2i-1 and 2i; for example,
                                // page 2 shows items 3 and 4.
                                obj = (JSONObject) summary.get(i * 2 - 1);
                                String fieldName = obj.getString("fieldName");
                                String text = summaryFieldText(fields, fieldName);
                                double moneyNum = obj.getDouble("summary");
                                totalMoney.setText(String.valueOf(moneyNum));
                                totalNam.setText(text);
                                JSONObject secondItem = (JSONObject) summary.get(i * 2);
                                String secondFieldName = secondItem.getString("fieldName");
                                String secondText = summaryFieldText(fields, secondFieldName);
                                double secondAmount = secondItem.getDouble("summary");
                                money1.setText(String.valueOf(secondAmount));
                                name1.setText(secondText);
                                views.add(view);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {//              双数
                            // With an even count, page i shows items 2i-1 and 2i; the last page
                            // shows only item 2i-1, and its right half is hidden.
                            JSONArray summary = store.summary;
                            Map<String, JSONObject> fields = moduleSet.getFields();
                            JSONObject obj;
                            try {
                                obj = (JSONObject) summary.get(i * 2 - 1);
                                String fieldName = obj.getString("fieldName");
                                String text = summaryFieldText(fields, fieldName);
                                double moneyNum = obj.getDouble("summary");
                                totalMoney.setText(String.valueOf(moneyNum));
                                totalNam.setText(text);
                                if (i < num) {
                                    JSONObject secondItem = (JSONObject) summary.get(i * 2);
                                    money1.setText(String.valueOf(secondItem.getDouble("summary")));
                                    name1.setText(summaryFieldText(fields, secondItem.getString("fieldName")));
                                } else {
                                    rv.setVisibility(View.INVISIBLE);
                                }
                                views.add(view);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }

                // The page indicator is hidden when only one page was built.
                if (views.size() == 1) {
                    mIndicatorView.setVisibility(View.GONE);
                }

                // The pager header is shown and both adapters are refreshed, so the appended pages
                // appear.
                headViewPager.setVisibility(View.VISIBLE);
                pagerAdapter.notifyDataSetChanged();
                mIndicatorView.notifyDataSetChanged();
            } else if (num == 0 && n > 0) {
                View view = getLayoutInflater().inflate(R.layout.layout_headview_item, null);
                TextView totalMoney = (TextView) view.findViewById(R.id.headview_text_total);
                ImageView logo = (ImageView) view.findViewById(R.id.headview_should);
                TextView totalNam = (TextView) view.findViewById(R.id.headview_totalname);
                TextView name1 = (TextView) view.findViewById(R.id.headview_shouldname);
                TextView money1 = (TextView) view.findViewById(R.id.headview_text_should);
                totalMoney.setText(String.valueOf(store.total));
                totalNam.setText("总记录");
                logo.setImageResource(R.mipmap.list_summary_total);
                try {
                    Map<String, JSONObject> fields = moduleSet.getFields();
                    JSONObject obj = (JSONObject) store.summary.get(0);
                    String fieldName = obj.getString("fieldName");
                    if (fields!=null && fieldName!=null){
                        JSONObject object = fields.get(fieldName.toLowerCase());
                        if (object!=null){
                            String text = object.getString("text");
                            name1.setText(text);
                        }
                    }
                    double summary = obj.getDouble("summary");
                    money1.setText(String.valueOf(summary));
                    views.add(view);
                    mIndicatorView.setVisibility(View.GONE);

                    headViewPager.setVisibility(View.VISIBLE);
                    pagerAdapter.notifyDataSetChanged();
                    mIndicatorView.notifyDataSetChanged();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                mHeadViewSingle.setVisibility(View.VISIBLE);
                TextView total = (TextView) mHeadViewSingle.findViewById(R.id.headview_text_total);
                total.setText(String.valueOf(store.total));
            }
            // Set at the end of the build, so a later load with a summary leaves the pages as they
            // are.
            isAdd = true;
        // 无汇总数据时只显示总记录数
        } else if (store.summary == null || store.summary.length() == 0) {

            mHeadViewSingle.setVisibility(View.VISIBLE);
            TextView total = (TextView) mHeadViewSingle.findViewById(R.id.headview_text_total);
            total.setText(String.valueOf(store.total));
        }

    }

    private void initheadView(RelativeLayout inflate) {
        // A fresh list is assigned before the adapter is made, because the adapter reads the field
        // and initHeadViewPager appends pages to this same list.
        views = new ArrayList<>();
        MyViewPager mViewPager = (MyViewPager) inflate.findViewById(R.id.listhead_viewpager);
        mIndicatorView = (CirclePageIndicator) inflate.findViewById(R.id.listhead_indicatorview);
        pagerAdapter = new PagerAdapter() {
            @Override
            public int getCount() {
                // The page count always equals the number of stored pages, 0 when there are none.
                return views.size() == 0 ? 0 : views.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // Adds the stored page view and returns that same view as its key, which is the
                // identity isViewFromObject compares.
                ViewPager pager = (ViewPager) container;
                pager.addView(views.get(position));
                return views.get(position);
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                ViewPager pager = (ViewPager) container;
                // Removes the page view from the pager but keeps it in views, so it can be added
                // again later.
                pager.removeView(views.get(position));
            }

        };

        mViewPager.setAdapter(pagerAdapter);
        // The indicator follows the pager's position and is refreshed with the pager after pages
        // are added.
        mIndicatorView.setViewPager(mViewPager);
    }

}
