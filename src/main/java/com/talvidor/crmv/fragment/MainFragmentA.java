/*
 * Shows a list with pull-to-refresh and load-more wiring, where each row opens the installTask
 * form. initViews builds an adapter over an empty JSONArray and passes viewSet and module as they
 * stand, which is null because the class never sets them. onRefresh, onLoad and initData have
 * empty bodies, so this code loads no rows.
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
import com.talvidor.crmv.widget.RefreshLayout;

import org.json.JSONArray;
import org.json.JSONException;

public class MainFragmentA extends Fragment implements SwipeRefreshLayout.OnRefreshListener, OnListLoadListener {

    private ModuleModel module;
    private ViewModel viewSet;

    private ListAdapter adapter;
    private RefreshLayout mRefreshLayout;
    private RefreshLayout mEmptyView;
    private ListView mListView;
    protected View listFooter;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflated with a null parent, so the root's XML layout params are not resolved against
        // the container.
        View view = inflater.inflate(R.layout.main_newlist, null);
        mRefreshLayout = (RefreshLayout) view.findViewById(R.id.main_refreshlayout);
        mEmptyView = (RefreshLayout) view.findViewById(R.id.list_emptyview);
        mListView = (ListView) view.findViewById(R.id.main_list);
        // setListView runs here and again in initViews, both times with the same list.
        mRefreshLayout.setListView(mListView);

        return view;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        initViews();
        initData();

    }


    public void initViews() {
        // 列表
        mRefreshLayout.setListView(mListView);
        // 加载以及更新事件
        mRefreshLayout.setOnListLoadListener(this);
        mRefreshLayout.setOnRefreshListener(this);

        // The empty view is a RefreshLayout too, so pull and load on an empty list reach the same
        // handlers.
        mEmptyView.setOnListLoadListener(this);
        mEmptyView.setOnRefreshListener(this);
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

    public void initData(){

    }


    @Override
    public void onRefresh() {

    }


    @Override
    public void onLoad() {

    }

}
