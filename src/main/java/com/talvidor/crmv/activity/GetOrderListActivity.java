/*
 * Lists the signed-in user's install or repair tasks, with radio buttons to switch between them,
 * and an optional batch "transfer" action in the options menu. Choosing a radio button swaps the
 * module name, data store, module and view definitions, and list adapter, then redraws the menu
 * and refreshes the list. After the first load, the screen jumps to whichever task list the store
 * shows as non-empty. The transfer menu item turns on multi-select mode with checkboxes and a form
 * bar, and resetChevkBoxData turns it off again and restores the bars.
 */
package com.talvidor.crmv.activity;

import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import com.talvidor.crmv.Global;
import com.talvidor.crmv.R;
import com.talvidor.crmv.adapter.ListAdapter;
import com.talvidor.crmv.model.ModuleModel;
import com.talvidor.crmv.model.OperationModel;
import com.talvidor.crmv.model.ViewModel;
import com.talvidor.crmv.util.ModuleUtil;
import com.talvidor.crmv.util.StoreUtil;
import com.talvidor.crmv.util.ValueUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class GetOrderListActivity extends ListActivity {


    /**
     * Stays true until the first load has been handled, so the automatic tab choice in onLoaded is
     * made only once.
     */
    private boolean isFirstLoaded = true;

    @Override
    protected void initView() {
        // Three tab entries are given, each filtered to items the user has confirmed; a
        // JSONException is only printed and the tab items stay unset.
        try {
            viewSet
                    .setTabItems(new JSONArray(
                            "[{text:'安装任务',searchValues:{myConfirm:true},module:'install_task'},{text:'维修任务',searchValues:{myConfirm:true},module:'repair_task'}," +
                                    "{text:'保养任务',searchValues:{myConfirm:true},module:'maintain_task'}]"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        super.initView();
        // 一开始让顶部消失
        tabBar.setVisibility(View.INVISIBLE);
        tabBarOrder.setVisibility(View.VISIBLE);
    }

    @Override
    protected void initListener() {
        super.initListener();
        radioButtonInstall.setOnCheckedChangeListener(this);
        radioButtonRepair.setOnCheckedChangeListener(this);
    }

    /**
     * radioButton点击事件的切换
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        super.onCheckedChanged(buttonView, isChecked);
        // Unchecking is ignored. Clearing both buttons and then re-checking the tapped one leaves
        // only that one selected.
        if (isChecked) {
            radioButtonInstall.setChecked(false);
            radioButtonRepair.setChecked(false);
            ((RadioButton) buttonView).setChecked(true);
            switch (buttonView.getId()) {
                case R.id.radiobtn_install:
                    // The module name is the key for everything below; its view definition is
                    // looked up as module + "MList" lowercased, so "installTask" finds
                    // "installtaskmlist".
                    module = "installTask";
                    store = StoreUtil.getStore(module);
                    moduleSet = ModuleUtil.getModuleMap().get(module);
                    viewSet = moduleSet.getView().get((module + "MList").toLowerCase());
                    // The new adapter starts empty, and onRefresh fills it for the new module;
                    // invalidateOptionsMenu rebuilds the transfer item from the new moduleSet.
                    adapter = new ListAdapter(new JSONArray(), viewSet, moduleSet, this);
                    mListView.setAdapter(adapter);
                    invalidateOptionsMenu();
                    onRefresh();
                    break;
                case R.id.radiobtn_repair:
                    module = "repairTask";
                    store = StoreUtil.getStore(module);
                    moduleSet = ModuleUtil.getModuleMap().get(module);
                    viewSet = moduleSet.getView().get((module + "MList").toLowerCase());
                    adapter = new ListAdapter(new JSONArray(), viewSet, moduleSet, this);
                    mListView.setAdapter(adapter);
                    invalidateOptionsMenu();
                    onRefresh();
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public GetOrderListActivity getInstance() {
        return this;
    }

    /**
     * 用于快速切换到有任务的列表
     */
    @Override
    public void onLoaded(boolean isRefresh) {
        // The first time, an empty store (length 0 or less) selects repair and any rows select
        // install. The checked-change handler then reloads that module.
        super.onLoaded(isRefresh);
        if (isFirstLoaded) {
            int length = store.datas.length();
            if (length <= 0) {
                radioButtonRepair.setChecked(true);
            } else {
                radioButtonInstall.setChecked(true);
            }
            isFirstLoaded = false;
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The transfer item is built from the module's operations; if it isn't added, the menu is
        // still shown, just empty.
        initOrderMenu(menu);
        return true;
    }

    private void initOrderMenu(Menu menu) {
        // The item is added only if a "transfer" operation exists and is custom, auto and showWin,
        // and its optRecords is "many"; any failed check returns without adding it.
        if (moduleSet != null && moduleSet.getOperation() != null && moduleSet.getOperation().containsKey("transfer")) {
            final OperationModel operationModel = moduleSet.getOperation().get("transfer");
            if (operationModel != null) {
                if (!operationModel.isCustom())
                    return;// 非用户自定义
                if (!operationModel.isAuto())
                    return;
                if (!operationModel.isShowWin())
                    return;
                if (operationModel.getOptRecords().equals("many")) {//为多条
                    MenuItem item = menu.add(operationModel.getText());
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
                    item.setIcon(R.mipmap.form_operation_transfer);
                    final String moduleId = operationModel.getModuleId();
                    final String viewId = operationModel.getMobileVw();
                    final String url = Global.BASEURL + "base/" + "batchEdit";

                    item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            // Turns on multi-select: row checkboxes appear, the tab bar and action
                            // bar hide, and the form bar shows with the operation's title.
                            adapter.setVisisble(true);
                            isManyClick = !isManyClick;
                            isManyEdit = true;
                            operationTittle.setText(operationModel.getText());
                            // The batch edit targets the operation's own module when a moduleId is
                            // set, otherwise the module now shown.
                            if (!ValueUtil.isEmpty(moduleId)) {
                                opreationModule = ModuleUtil.transformModule(moduleId);
                            } else
                                opreationModule = module;
                            operationViewId = viewId;
                            operationUrl = url;

                            tabBarOrder.setVisibility(View.INVISIBLE);
                            ActionBar actionBar = getSupportActionBar();
                            if (actionBar != null) actionBar.hide();
                            formBar.setVisibility(View.VISIBLE);

                            mainlayout.setPadding(0, Global.dip2px(getApplicationContext(), 20), 0, 0);
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    });
                }
            }
        }
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Clearing first stops the transfer item from being added a second time on top of the one
        // from onCreateOptionsMenu.
        menu.clear();
        initOrderMenu(menu);
        return true;
    }

    @Override
    protected void resetChevkBoxData() {            //重置复选框及显示数据
        // Undoes the multi-select screen: the order tab bar and action bar come back, the form bar
        // is removed, and the selection is emptied.
        tabBar.setVisibility(View.INVISIBLE);
        tabBarOrder.setVisibility(View.VISIBLE);

        isManyConfirm = false;//是否多条确认；
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) actionBar.show();
        formBar.setVisibility(View.GONE);
        selectCheckBox.clear();

        mainlayout.setPadding(0, Global.dip2px(getApplicationContext(), 20), 0, 0);
        adapter.setVisisble(false);
        isManyClick = !isManyClick;
        // A new flag list with one false per adapter row is built, so three rows give [false,
        // false, false] and every checkbox starts unchecked.
        int length = adapter.list.length();
        checkBoxData = new ArrayList<>();
        for (int i = 0; i < length; i++) {
            checkBoxData.add(false);
        }
        adapter.setCheckBoxData(checkBoxData);
        adapter.notifyDataSetChanged();
    }
}
