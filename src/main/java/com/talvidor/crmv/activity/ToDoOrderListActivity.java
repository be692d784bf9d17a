/*
 * Reuses the list screen with a three-tab bar for install, repair and maintain tasks, where each
 * tab's tag names the module whose store and list view are shown. initView rebuilds the tab bar.
 * When a tab is checked, onCheckedChanged swaps store, module, moduleSet and viewSet, writes the
 * matching module and viewId extras back into the intent, and reloads through a fresh adapter.
 * Later reads of the intent therefore see the selected tab.
 */
package com.talvidor.crmv.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.talvidor.crmv.R;
import com.talvidor.crmv.adapter.ListAdapter;
import com.talvidor.crmv.model.ModuleModel;
import com.talvidor.crmv.model.ViewModel;
import com.talvidor.crmv.util.ModuleUtil;
import com.talvidor.crmv.util.StoreUtil;

import org.json.JSONArray;

public class ToDoOrderListActivity extends ListActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initView() {
        super.initView();
        // The listener is set before the tabs exist, so the check() calls below can trigger
        // onCheckedChanged while initView is still running.
        listPopGroup.setOnCheckedChangeListener(this);
        // Drops whatever tabs the base list screen put in the group before these three are added.
        listPopGroup.removeAllViews();
        RadioButton rb1 = (RadioButton) getLayoutInflater().inflate(
                R.layout.widget_list_tab, null);
        rb1.setText(getString(R.string.order_install_order));
        rb1.setTag("installTask");
        RadioGroup.LayoutParams lp1 = new RadioGroup.LayoutParams(
                RadioGroup.LayoutParams.MATCH_PARENT,
                RadioGroup.LayoutParams.MATCH_PARENT, 1f);
        // Each tab gets weight 1, so the tabs share the bar's width equally.
        listPopGroup.addView(rb1, lp1);
        listPopGroup.check(rb1.getId());
        // Each tab block overwrites store and the module and viewId extras. After all three, the
        // maintainTask values stand until the first-tab branch below resets them.
        store = StoreUtil.getStore("installTask");

        getIntent().putExtra("module", "installTask");
        getIntent().putExtra("viewId", "installTaskMList");
        RadioButton rb2 = (RadioButton) getLayoutInflater().inflate(
                R.layout.widget_list_tab, null);
        rb2.setText(getString(R.string.order_repair_task));
        rb2.setTag("repairTask");
        RadioGroup.LayoutParams lp2 = new RadioGroup.LayoutParams(
                RadioGroup.LayoutParams.MATCH_PARENT,
                RadioGroup.LayoutParams.MATCH_PARENT, 1f);
        listPopGroup.addView(rb2, lp2);
        store = StoreUtil.getStore("repairTask");

        getIntent().putExtra("module", "repairTask");
        getIntent().putExtra("viewId", "repairTaskMList");
        RadioButton rb3 = (RadioButton) getLayoutInflater().inflate(
                R.layout.widget_list_tab, null);
        rb3.setText(getString(R.string.order_maintain_task));
        rb3.setTag("maintainTask");
        RadioGroup.LayoutParams lp3 = new RadioGroup.LayoutParams(
                RadioGroup.LayoutParams.MATCH_PARENT,
                RadioGroup.LayoutParams.MATCH_PARENT, 1f);
        listPopGroup.addView(rb3, lp3);
        store = StoreUtil.getStore("maintainTask");

        getIntent().putExtra("module", "maintainTask");
        getIntent().putExtra("viewId", "maintainTaskMList");

        if (listPopGroup != null) {
            // A single tab hides the bar and only sets up the search bar. With several tabs, the
            // first one is checked and its store and extras are applied.
            if (listPopGroup.getChildCount() == 1) {
                listPopGroup.setVisibility(View.GONE);
                initSearchBar();
            } else {
                if (listPopGroup.getChildAt(0) == null) {
                    listPopGroup.setVisibility(View.GONE);
                } else {
                    listPopGroup
                            .check(listPopGroup.getChildAt(0).getId());
                    if (listPopGroup.getChildAt(0).getTag() instanceof String) {
                        String modules = (String) listPopGroup.getChildAt(0).getTag();
                        // Mirrors the tag mapping in onCheckedChanged but leaves module, moduleSet
                        // and viewSet untouched.
                        if ("installTask".equals(modules)) {
                            store = StoreUtil.getStore(modules);
                            getIntent().putExtra("module", "installTask");
                            getIntent().putExtra("viewId", "installTaskMList");
                        } else if ("repairTask".equals(modules)) {
                            store = StoreUtil.getStore(modules);
                            getIntent().putExtra("module", "repairTask");
                            getIntent().putExtra("viewId", "repairTaskMList");
                        } else if ("maintainTask".equals(modules)) {
                            store = StoreUtil.getStore(modules);
                            getIntent().putExtra("module", "maintainTask");
                            getIntent().putExtra("viewId", "maintainTaskMList");
                        }
                    }
                }
            }
        }

        mRefreshLayout.setListView(mListView);

        mRefreshLayout.setOnListLoadListener(this);
        mRefreshLayout.setOnRefreshListener(this);
        // Built from whatever viewSet is current at this point, with the view's own item layout
        // and item setter; it replaces any adapter set earlier.
        adapter = new ListAdapter(new JSONArray(), viewSet, moduleSet, this,
                viewSet.getListItemRes(), viewSet.getSetListItem());
        mListView.setAdapter(adapter);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Only String tags are handled. Each known tag switches store, module, moduleSet and
        // viewSet together, then records module and viewId in the intent.
        RadioButton rb = (RadioButton) group.findViewById(checkedId);
        if (rb.getTag() instanceof String) {
            String modules = (String) rb.getTag();
            if ("installTask".equals(modules)) {
                store = StoreUtil.getStore(modules);
                this.module = modules;
                moduleSet = ModuleUtil.getModuleMap().get(module);
                // The lookup key is the lowercased view id, for example "installtaskmlist".
                viewSet = moduleSet.getView().get(
                        ("installTaskMList").toLowerCase());
                getIntent().putExtra("module", "installTask");
                getIntent().putExtra("viewId", "installTaskMList");
            } else if ("repairTask".equals(modules)) {
                store = StoreUtil.getStore(modules);
                this.module = modules;
                moduleSet = ModuleUtil.getModuleMap().get(module);
                viewSet = moduleSet.getView().get(
                        ("repairTaskMList").toLowerCase());
                getIntent().putExtra("module", "repairTask");
                getIntent().putExtra("viewId", "repairTaskMList");
            } else if ("maintainTask".equals(modules)) {
                store = StoreUtil.getStore(modules);
                this.module = modules;
                moduleSet = ModuleUtil.getModuleMap().get(module);
                viewSet = moduleSet.getView().get(
                        ("maintainTaskMList").toLowerCase());
                getIntent().putExtra("module", "maintainTask");
                getIntent().putExtra("viewId", "maintainTaskMList");
            }
            // A fresh empty adapter is bound for the new view, so no adapter bound to the previous
            // tab's view remains. Rebuild the search bar for the new module before reloading, then
            // label the button with the tab text.
            adapter = new ListAdapter(new JSONArray(), viewSet, moduleSet, this);
            mListView.setAdapter(adapter);
            initSearchBar();
            refresh();
            btnAll.setText(rb.getText());
        }
    }

    @Override
    public ToDoOrderListActivity getInstance() {
        return this;
    }

}
