/*
 * Shows a pending list from main_pendinglist with the same setup as MainFragmentA: an empty
 * adapter, an empty view that is also a RefreshLayout, and rows that open the installTask form
 * with their JSON. onLoad and onRefresh have empty bodies and nothing here starts a load, so the
 * list stays on the empty array it was built with.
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
import com.talvidor.crmv.listener.OnListLoadListener;
import com.talvidor.crmv.model.ModuleModel;
import com.talvidor.crmv.model.ViewModel;
import com.talvidor.crmv.store.BaseStore;
import com.talvidor.crmv.widget.RefreshLayout;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainFragmentB extends Fragment implements OnListLoadListener,SwipeRefreshLayout.OnRefreshListener {

    private ModuleModel module;
    private ViewModel viewSet;

    private int currentPage=1;
    private int currentPosition;
    private int currentPositionTop;
    private ListAdapter adapter;
    private RefreshLayout mRefreshLayout;
    private RefreshLayout mEmptyView;
    private ListView mListView;
    protected View listFooter;
    private JSONObject tabSearchValues = new JSONObject();

    private ModuleModel moduleSet;
    private BaseStore store;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated with a null parent, so the root's XML layout params are not resolved against
        // the container.
        View view = inflater.inflate(R.layout.main_pendinglist, null);
        mRefreshLayout = (RefreshLayout) view.findViewById(R.id.main_refreshlayout);
        mEmptyView = (RefreshLayout) view.findViewById(R.id.list_emptyview);
        mListView = (ListView) view.findViewById(R.id.main_list);
        mRefreshLayout.setListView(mListView);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Only the view setup runs here; no data step follows.
        initViews();
    }

    public void initViews() {
        // 列表
        mRefreshLayout.setListView(mListView);
        // 加载以及更新事件
        mRefreshLayout.setOnListLoadListener(this);
        mRefreshLayout.setOnRefreshListener(this);

        mEmptyView.setOnListLoadListener(this);
        mEmptyView.setOnRefreshListener(this);
        // viewSet and module are passed as they stand; neither is assigned in this class, so the
        // adapter gets null for both.
        adapter = new ListAdapter(new JSONArray(),viewSet ,module,getContext());
        adapter.setHasCustom(false);
        // 空视图
        mListView.setEmptyView(mEmptyView);
        mListView.setAdapter(adapter);
        // 点击跳转
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent i = null;

                // Each row opens the installTask form, whatever its position.
                i = Global.createIntent("installTask", "installTaskMView", FormActivity.class, getActivity());


                // Guards against createIntent giving no intent, in which case the tap does
                // nothing.
                if (i != null) {
                    try {
                        // If the row can't be read, the exception is logged and the form still
                        // opens without "data".
                        i.putExtra("data", adapter.list.getString(position));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    startActivity(i);
                }
            }

        });
        //下拉刷新、加载更多
        mRefreshLayout.setOnRefreshListener(this);
        mRefreshLayout.setOnListLoadListener(this);

        mEmptyView.setOnRefreshListener(this);
        mEmptyView.setOnListLoadListener(this);
    }

    @Override
    public void onLoad() {

    }

    @Override
    public void onRefresh() {

    }

}
