/*
 * Shows a list for picking one record and returns it to the caller as an activity result. It
 * inherits the list machinery (module, store, moduleSet, adapter, toolbar title) from ListActivity
 * and adjusts three things. The first is the customer list: when the user has the customer_share
 * work module, a popup under the toolbar title switches between the normal list and a
 * shared-customer list, and resetList rebuilds the store, view settings, adapter, search bar and
 * menu for the chosen module. The second is the options menu built in initOperation. The third is
 * onItemClick, which packs the tapped row into the result Intent and finishes.
 */
package com.talvidor.crmv.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.talvidor.crmv.Global;
import com.talvidor.crmv.R;
import com.talvidor.crmv.adapter.ListAdapter;
import com.talvidor.crmv.bean.MenuBean;
import com.talvidor.crmv.common.CommonHttpCallback;
import com.talvidor.crmv.common.CommonRequestParams;
import com.talvidor.crmv.listener.HttpCallbackListener;
import com.talvidor.crmv.model.OperationModel;
import com.talvidor.crmv.store.BaseStore;
import com.talvidor.crmv.store.TreeStore;
import com.talvidor.crmv.util.ModuleUtil;
import com.talvidor.crmv.util.UrlUtil;
import com.talvidor.crmv.util.ValueUtil;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.x;

/**
 * Fields such as module, store, moduleSet, viewSet, adapter, mListView, searchValue and
 * toolbarTitle are not declared here, so they come from ListActivity; resetList reassigns several
 * of them in place.
 */
public class SelectListActivity extends ListActivity {
    /**
     * When true, onItemClick returns only the row's serialNo under "content" instead of the row
     * JSON.
     */
    private boolean textSelect;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing "text_select" extra yields false, so returning the whole row is the default
        // mode.
        textSelect = getIntent().getBooleanExtra("text_select", false);
    }

    /**
     * Set only by resetList: true after switching to the shared-customer tab, false after
     * switching back. It makes onItemClick return the row's nested "customer" object.
     */
    private boolean isCustomerShare;
    @Override
    protected void initListener() {
        // The popup is built only when the list opened on the "customer" module; for every other
        // module only clickListener() runs.
        if (module.equals("customer") && ModuleUtil.hasWorkModule("customer_share")) {//有权限才显示
            View view = getLayoutInflater().inflate(R.layout.layout_list_pop, null);
            RadioGroup listPopGroup = view.findViewById(R.id.list_pop);
            // Passing focusable=true to the constructor, together with outside-touchable and a
            // background drawable, lets a tap outside the popup or the back key dismiss it.
            mPopupWindowToolBar = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);

            mPopupWindowToolBar.setTouchable(true);
            mPopupWindowToolBar.setFocusable(true);
            mPopupWindowToolBar.setOutsideTouchable(true);
            // A background drawable is needed for outside taps to dismiss the popup; transparent
            // keeps the inflated layout's own look.
            ColorDrawable dw = new ColorDrawable(Color.TRANSPARENT);
            mPopupWindowToolBar.setBackgroundDrawable(dw);
            mPopupWindowToolBar.setOnDismissListener(new PopupWindow.OnDismissListener() {

                @Override
                public void onDismiss() {
                    // Runs on every dismissal, by selection or by an outside tap: it resets window
                    // opacity to 1.0 and puts the downward arrow back on the title.
                    WindowManager.LayoutParams lp = getWindow().getAttributes();
                    lp.alpha = 1.0f;
                    getWindow().setAttributes(lp);
                    Drawable drawable = getResources().getDrawable(R.mipmap.main_arrow_bottom_gray);
                    drawable.setBounds(0, 0, 40, 40);//第一0是距左右边距离，第二0是距上下边距离，第三长度,第四宽度
                    toolbarTitle.setCompoundDrawables(null, null, drawable, null);
                    toolbarTitle.setCompoundDrawablePadding(4);
                }
            });
            // The first option is the title text read now, so its label is whatever the list was
            // titled at setup. Each button's tag equals its text, so the change listener can read
            // the label back from the tag.
            String[] menu = new String[]{toolbarTitle.getText().toString(), "共享客户"};

            for (String item : menu) {
                RadioButton radioButton = (RadioButton) getLayoutInflater().inflate(R.layout.widget_list_tab, null);
                radioButton.setText(item);
                radioButton.setTag(item);
                RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT, 1);
                listPopGroup.addView(radioButton, params);
                // Pre-checks the button matching the current title so the open list shows as
                // selected.
                if (item.equals(toolbarTitle.getText())) {
                    listPopGroup.check(radioButton.getId());
                }
            }

            // Attached only after the initial check() calls, so pre-selecting a button during
            // setup does not trigger resetList.
            listPopGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    // The tag is the label, so resetList receives either "共享客户", which selects the
                    // shared list, or the original title, which falls into its default branch.
                    RadioButton child = group.findViewById(checkedId);
                    String tag = child.getTag().toString();
                    toolbarTitle.setText(tag);
                    disMissPopUpWindow(mPopupWindowToolBar);
                    resetList(tag);
                }
            });
            // Adds the initial 40x40 arrow beside the title; onDismiss re-applies the same
            // drawable.
            Drawable drawable = getResources().getDrawable(R.mipmap.main_arrow_bottom_gray);
            drawable.setBounds(0, 0, 40, 40);//第一0是距左右边距离，第二0是距上下边距离，第三长度,第四宽度
            toolbarTitle.setCompoundDrawables(null, null, drawable, null);
            toolbarTitle.setCompoundDrawablePadding(4);
        }
        // Runs for every module, with or without the popup.
        clickListener();
    }

    /**
     * Switches the list between module "customer" and "customerShare". It picks the module and
     * view id, replaces the store, and looks up the module settings in ModuleUtil's map. When they
     * are cached it rebinds at once; otherwise it fetches them from "initModule", caches and
     * parses them on a worker thread, then rebinds on the UI thread. Example: tag "共享客户" gives
     * module customerShare, view "customersharemlist" and initSearchValues {"shareType":"3"}. Any
     * other tag gives module customer with the activity's viewId.
     */
    private void resetList(String tag) {
        String mobileViewId = "";
        String viewId = this.viewId;
        // Re-parses the original searchValue so the default branch starts from the original search
        // conditions. A parse failure is only printed and leaves initSearchValues unchanged.
        if (!ValueUtil.isEmpty(searchValue)) {
            try {
                initSearchValues = new JSONObject(searchValue);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        switch (tag) {
            case "共享客户":
                module = "customerShare";
                mobileViewId = "customersharemlist";
                try {
                    isCustomerShare = true;
                    // The share branch discards any existing conditions and filters only on
                    // shareType "3".
                    initSearchValues = new JSONObject();
                    initSearchValues.put("shareType", "3");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            default:
                module = "customer";
                // Uses the activity's own viewId field, the view the list was opened with.
                mobileViewId = this.viewId;
                isCustomerShare = false;
                break;
        }
        // A new BaseStore for the selected module replaces the previous store before any settings
        // are loaded.
        store = new BaseStore(module);
        moduleSet = ModuleUtil.getModuleMap().get(module);
        // Null means the module's settings are not yet registered. The request sends the module id
        // converted by Global.transformModule.
        if (moduleSet == null) {
            String url = UrlUtil.getUrl("initModule");
            CommonRequestParams requestParams = new CommonRequestParams(url);
            requestParams.addQueryStringParameter("moduleId", Global.transformModule(module));
            // Effectively final copy so the anonymous callbacks below can read the chosen view id.
            String finalMobileViewId = mobileViewId;
            x.http().get(requestParams, new CommonHttpCallback(new HttpCallbackListener() {

                @Override
                public void onSuccess(final JSONObject json, int resultCode, String result) {
                    // JSON parsing and Global.initModuleSet run off the main thread. Calling
                    // shutdown() right after execute lets the one submitted task finish, after
                    // which the pool's threads end.
                    int cpuNums = Runtime.getRuntime().availableProcessors();
                    ExecutorService executor = Executors.newFixedThreadPool(cpuNums * 2 + 1);
                    executor.execute(new Runnable() {

                        @Override
                        public void run() {
                            try {
                                // This local JSONObject shadows the module field, so the field is
                                // reached as SelectListActivity.this.module.
                                JSONObject module = json.getJSONObject("data");
                                // Stores the raw module JSON as a setting keyed by module name,
                                // e.g. "WCB_MODULE_customerShare".
                                Global.setSettingString("WCB_MODULE_" + SelectListActivity.this.module, module.toString());
                                Global.initModuleSet(module, SelectListActivity.this.module);
                                moduleSet = ModuleUtil.getModuleMap().get(SelectListActivity.this.module);
                                // If initModuleSet did not register the module, nothing is rebound
                                // and the previous adapter stays on screen.
                                if (moduleSet != null) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // View ids are looked up in lower case;
                                            // "customersharemlist" is already lower case.
                                            viewSet = moduleSet.getView().get(finalMobileViewId.toLowerCase());
                                            // A fresh empty adapter is bound for the new view.
                                            adapter = new ListAdapter(new JSONArray(), viewSet, moduleSet, SelectListActivity.this);
                                            mListView.setAdapter(adapter);
                                            // Rebuilds the search bar for the new view, then the
                                            // menu for the new moduleSet, then reloads data. These
                                            // are the same steps as the cached branch below.
                                            initSearchBar();
                                            invalidateOptionsMenu();//重新调用onCreateOptionsMenu
                                            onRefresh();
                                        }
                                    });
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    executor.shutdown();
                }

                // Error, cancellation and finish do nothing; the adapter and menu are rebound only
                // from onSuccess.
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
        } else {
            // Cached path: the same rebinding runs synchronously, because the RadioGroup listener
            // calling resetList runs on the UI thread.
            viewSet = moduleSet.getView().get(mobileViewId.toLowerCase());
            adapter = new ListAdapter(new JSONArray(), viewSet, moduleSet, this);
            mListView.setAdapter(adapter);
            initSearchBar();
            invalidateOptionsMenu();//重新调用onCreateOptionsMenu
            onRefresh();
        }
    }

    /**
     * Builds the list of entries behind a single menu action. When manyViewOperations is
     * non-empty, only custom, not auto-disabled operations with optType "add" become entries.
     * Otherwise the entries are the module's standard "add" operation and an extra add for
     * planSummary, plus a separate photo action when isPhoto is set. In both modes the menu action
     * appears only when at least one entry exists.
     */
    @Override
    protected void initOperation(Menu menu) {
        if (manyViewOperations.size() > 0) {
            // Recreated here, so each rebuild, e.g. after invalidateOptionsMenu in resetList,
            // starts from an empty list.
            menuItem = new ArrayList<>();
            for (int i = 0; i < manyViewOperations.size(); i++) {
                // Each key is looked up in the module's operation map; keys with no matching
                // operation are skipped.
                String key = manyViewOperations.get(i);
                Map<String, OperationModel> operations = moduleSet.getOperation();
                if (operations != null) {
                    final OperationModel operation = operations.get(key);
                    if (operation != null) {
                        if (operation.isCustom()) {//自定义按钮
                            if (operation.isAutodisabled() == false) {
                                if (operation.getOptType().equals("add")) {
                                    MenuBean bean = new MenuBean();
                                    bean.setTitle(operation.getText());
                                    bean.setIconRes(R.mipmap.list_operation_add);

                                    final String moduleId = operation.getModuleId();
                                    final String viewId = operation.getMobileVw();
                                    final String url = operation.getSubmitUrl();
                                    // If moduleId, view id or submit URL is empty, the entry opens
                                    // the module's own "<module>MAdd" form. Otherwise it opens the
                                    // operation's target module and view and posts to its URL.
                                    if (ValueUtil.isEmpty(moduleId) || ValueUtil.isEmpty(viewId) || ValueUtil.isEmpty(url)) {
                                        final SelectListActivity activity = this;
                                        bean.setOnItemClickListener(new MenuBean.OnItemClickListener() {
                                            @Override
                                            public void onItemClick() {
                                                // The module is read at click time, so after
                                                // resetList the form belongs to the current module,
                                                // e.g. view "customerMAdd".
                                                Intent i = Global.createIntent(module, module + "MAdd", FormActivity.class, activity);
                                                try {

                                                    JSONObject data;
                                                    // The initial form data is the parsed initValues
                                                    // when non-empty, else manyViewInitData.
                                                    if (TextUtils.isEmpty(initValues) == false) {
                                                        data = new JSONObject(initValues);
                                                    } else {
                                                        data = manyViewInitData;
                                                    }
                                                    // jsonObjectInitData is a pair: index 0 is a field
                                                    // key and index 1 its JSON object value. Example:
                                                    // ["customer", {...}] sets data.customer to that
                                                    // object. A malformed pair is only printed and the
                                                    // rest of the data is kept.
                                                    if (isSelectListField && jsonObjectInitData != null) {
                                                        try {
                                                            String key = jsonObjectInitData.getString(0);
                                                            JSONObject value = jsonObjectInitData.getJSONObject(1);
                                                            data.put(key, value);
                                                        } catch (JSONException e) {
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                    // createIntent may return null; the entry then
                                                    // returns without starting anything.
                                                    if (i == null) {
                                                        return;
                                                    }
                                                    i.putExtra("isadd", true);
                                                    i.putExtra("data", data.toString());
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
                                                startActivity(i);
                                            }
                                        });
                                    } else {
                                        final SelectListActivity activity = this;
                                        bean.setOnItemClickListener(new MenuBean.OnItemClickListener() {
                                            @Override
                                            public void onItemClick() {
                                                // The operation's module id goes through
                                                // ModuleUtil.transformModule before the intent is
                                                // built.
                                                Intent i = Global.createIntent(ModuleUtil.transformModule(moduleId), viewId, FormActivity.class, activity);
                                                if (i != null) {
                                                    // A URL whose text ends in "null" is replaced with
                                                    // BASEURL + module + "/insert", e.g. BASEURL +
                                                    // "customer/insert".
                                                    if (url.endsWith("null") == false) {
                                                        i.putExtra("submiturl", url);
                                                    } else {
                                                        String defaultUrl = Global.BASEURL + module + "/insert";
                                                        i.putExtra("submiturl", defaultUrl);
                                                    }

                                                    JSONObject data;
                                                    try {
                                                        if (TextUtils.isEmpty(initValues) == false) {
                                                            data = new JSONObject(initValues);
                                                        } else {
                                                            data = manyViewInitData;
                                                        }
                                                        if (isSelectListField && jsonObjectInitData != null) {
                                                            try {
                                                                String key = jsonObjectInitData.getString(0);
                                                                JSONObject value = jsonObjectInitData.getJSONObject(1);
                                                                data.put(key, value);
                                                            } catch (JSONException e) {
                                                                e.printStackTrace();
                                                            }
                                                        }
                                                        i.putExtra("isadd", true);
                                                        i.putExtra("data", data.toString());
                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                    }
                                                    startActivity(i);
                                                }

                                            }
                                        });
                                    }
                                    // Records the key of the matching add operation; with several
                                    // matches the last one wins.
                                    manyviewAdd = key;
                                    menuItem.add(bean);
                                }
                            }
                        }
                    }
                }
            }
            // A single always-visible action groups all entries; tapping it calls showMenu.
            if (menuItem != null && menuItem.size() > 0) {
                MenuItem search = menu.add(getString(R.string.menu));
                search.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                search.setIcon(R.drawable.message_add);
                search.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        showMenu();
                        return true;
                    }
                });
            }
        } else {
            // Standard mode adds an entry only when the operation map has an "add" key. Its data
            // starts as an empty object when initValues is empty, unlike manyView mode, which
            // starts from manyViewInitData.
            if (moduleSet != null) {
                if (moduleSet.getOperation() != null) {
                    menuItem = new ArrayList<>();
                    if (moduleSet.getOperation().containsKey("add")) {//新增
                        MenuBean bean = new MenuBean();
                        bean.setTitle(getString(R.string.add));
                        bean.setIconRes(R.mipmap.list_operation_add);
                        final SelectListActivity activity = this;
                        bean.setOnItemClickListener(new MenuBean.OnItemClickListener() {
                            @Override
                            public void onItemClick() {
                                Intent i = Global.createIntent(module, module + "MAdd", FormActivity.class, activity);

                                try {
                                    JSONObject data;
                                    if (TextUtils.isEmpty(initValues) == false) {
                                        data = new JSONObject(initValues);
                                    } else {
                                        data = new JSONObject();
                                    }

                                    if (isSelectListField && jsonObjectInitData != null) {
                                        try {
                                            String key = jsonObjectInitData.getString(0);
                                            JSONObject value = jsonObjectInitData.getJSONObject(1);
                                            data.put(key, value);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }

                                    if (i == null) {
                                        return;
                                    }
                                    i.putExtra("isadd", true);
                                    i.putExtra("data", data.toString());
                                    Log.e("data", data.toString());
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                startActivity(i);
                            }
                        });
                        menuItem.add(bean);
                    }
                }
            }
            // planSummary gets one more add entry that opens module + Global.SUFFIX_WORKADD with
            // no data. menuItem is created here if the block above left it null, e.g. when
            // moduleSet has no operation map.
            if ("planSummary".equals(module)) {
                MenuBean bean = new MenuBean();
                bean.setTitle(getString(R.string.add));
                bean.setIconRes(R.mipmap.list_operation_add);
                final SelectListActivity activity = this;
                bean.setOnItemClickListener(new MenuBean.OnItemClickListener() {
                    @Override
                    public void onItemClick() {
                        Intent i = Global.createIntent(module, module + Global.SUFFIX_WORKADD, FormActivity.class, activity);
                        if (i != null) {
                            i.putExtra("isadd", true);
                            startActivity(i);
                        }
                    }
                });
                if (menuItem == null) {
                    menuItem = new ArrayList<>();
                    menuItem.add(bean);
                } else {
                    menuItem.add(bean);
                }
            }

            // The photo action passes submitValues as a string and derives the submit URL from its
            // first key. submitValues must hold at least one key, otherwise keys().next() throws.
            if (isPhoto) {
                MenuItem search = menu.add(getString(R.string.takephoto));
                search.setIcon(R.mipmap.list_operation_add_photo);
                search.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                search.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        Intent i = Global.createIntent(module, module + "Photo", FormActivity.class, SelectListActivity.this);
                        if (i == null) {
                            return false;
                        }
                        i.putExtra("submitValues", submitValues.toString());
                        i.putExtra("submiturl", UrlUtil.getPhotoSubmitUrl(submitValues.keys().next()));
                        if (i != null) {
                            startActivity(i);
                        }
                        // Returns false on both paths, after starting the form or after a null
                        // intent.
                        return false;
                    }
                });
            }

            if (menuItem != null && menuItem.size() > 0) {
                MenuItem search = menu.add(getString(R.string.menu));
                search.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                search.setIcon(R.drawable.message_add);
                search.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        showMenu();
                        return true;
                    }
                });
            }
        }
    }


    /**
     * Uses the tapped row's adapter id, cast to int, as the index into the row array. The result
     * is set and the activity finished only when no JSONException escapes; on a JSONException the
     * activity stays open.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent();
        long itemIdAtPosition = parent.getItemIdAtPosition(position);
        try {
            int intId = (int) itemIdAtPosition;
            // For a TreeStore, the entry is read from the inherited data array. Every other store
            // also gets initSearchValues {"isServiceMan":"true"}.
            if (store instanceof TreeStore) {
                intent.putExtra("data", data.getString(intId));
            } else {
                JSONObject jo = new JSONObject();
                jo.put("isServiceMan", "true");
                intent.putExtra("initSearchValues", jo.toString());
                // Text mode returns the row's serialNo, or "" when the row has none. A parse error
                // here is only printed, and the result is still returned without "content".
                if (textSelect) {
                    try {
                        JSONObject jsonObject = new JSONObject(adapter.list.getString(intId));
                        if (jsonObject.has("serialNo")) {
                            intent.putExtra("content", jsonObject.getString("serialNo"));
                        } else {
                            intent.putExtra("content", "");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // Shared-customer mode returns the nested "customer" object as "data". A row
                    // without that key returns no "data" extra at all.
                    if (isCustomerShare) {
                        JSONObject jsonObject = new JSONObject(adapter.list.getString(intId));
                        if (jsonObject.has("customer")) {
                            intent.putExtra("data", jsonObject.get("customer").toString());
                        }
                    } else {
                        intent.putExtra("data", adapter.list.getString(intId));
                    }
                }
            }
            setResult(RESULT_OK, intent);
            finish();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
