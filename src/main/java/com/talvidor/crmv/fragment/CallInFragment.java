package com.talvidor.crmv.fragment;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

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
import com.talvidor.crmv.model.ViewModel;
import com.talvidor.crmv.store.BaseStore;
import com.talvidor.crmv.util.ModuleUtil;
import com.talvidor.crmv.util.StoreUtil;
import com.talvidor.crmv.util.UrlUtil;
import com.talvidor.crmv.util.ValueUtil;
import com.talvidor.crmv.widget.RefreshLayout;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.x;

public class CallInFragment extends Fragment implements OnListLoadListener, SwipeRefreshLayout.OnRefreshListener, OnStoreLoadListener, AdapterView.OnItemClickListener {
    private RefreshLayout mRefreshLayout;
    private RefreshLayout mEmptyView;
    private ListView mListView;
    private ListAdapter adapter;
    private BaseStore store;
    private int currentPage = 1;
    private boolean loadingMore;
    private JSONObject tabSearchValues = new JSONObject();
    private ModuleModel moduleSet;
    private ViewModel viewSet;
    private int currentPosition, currentPositionTop;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View  view= inflater.inflate(R.layout.activity_centercall_callin,null);
        mListView=(ListView)view.findViewById(R.id.centercall_listview);
        mRefreshLayout = (RefreshLayout) view.findViewById(R.id.centercall_refreshlayout);
        mEmptyView = (RefreshLayout) view.findViewById(R.id.centercall_emptyview);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initViews();
    }


    private void initViews(){
        if (ModuleUtil.getModuleMap().containsKey("callIn")) {
            moduleSet = ModuleUtil.getModuleMap().get("callIn");
            viewSet = moduleSet.getView().get("callinmlist");
            initSet();
        } else {
            String locModuleSet = Global.getSettingString("WCB_MODULE_callIn");
            if (!ValueUtil.isEmpty(locModuleSet)) {
                JSONObject data = null;
                try {
                    data = new JSONObject(locModuleSet);
                    Global.initModuleSet(data, "callIn");
                    moduleSet = ModuleUtil.getModuleMap().get("callIn");
                    viewSet = moduleSet.getView().get("callinmlist");
                    initSet();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                //接口请求，获取字段，
                getModuleSet("callIn");
            }
        }
    }
    public void initSet() {
        adapter = new ListAdapter(new JSONArray(), viewSet, moduleSet, getActivity(), R.layout.centercall_listitem, new ListAdapter.SetListItem() {
            @Override
            public void setListItem(Context context, View view, JSONObject json, ViewModel mViewModel, ModuleModel mModuleModel) {
                TextView title = (TextView) view.findViewById(R.id.listitem_title),
                        date = (TextView) view.findViewById(R.id.listitem_date),
                        name = (TextView) view.findViewById(R.id.listitem_name);
                if (mViewModel != null) {
                    if (mViewModel.getTitleField() != null) {

                        String text = ValueUtil.dataTransformToString(json, mModuleModel.getFields().get(mViewModel.getTitleField().toLowerCase()));
                        if (ValueUtil.isEmpty(text)) {
                            title.setVisibility(View.INVISIBLE);
                        } else {
                            title.setText(text);
                        }
                    } else {
                        title.setVisibility(View.GONE);
                    }
                    if (mViewModel.getDateField() != null) {
                        String text = ValueUtil.dataTransformToString(json, mModuleModel.getFields().get(mViewModel.getDateField().toLowerCase()));
                        if (ValueUtil.isEmpty(text)) {
                            date.setVisibility(View.GONE);
                        } else {
                            date.setText(text);
                        }
                    } else {
                        date.setVisibility(View.GONE);
                    }

                    if (mViewModel.getNameField() != null) {
                        String text = ValueUtil.dataTransformToString(json, mModuleModel.getFields().get(mViewModel.getNameField().toLowerCase()));
                        if (ValueUtil.isEmpty(text)) {
                            name.setVisibility(View.GONE);
                        } else {
                            if (text.toCharArray().length > 6) {
                                StringBuffer buffer = new StringBuffer();
                                for (int i = 0; i < 6; i++) {
                                    buffer.append(text.charAt(i));
                                }
                                name.setText(buffer.toString().trim() + "...");
                            } else {
                                name.setText(text);
                            }
                        }
                    } else {
                        name.setVisibility(View.GONE);
                    }
                }
            }

        });
        store = StoreUtil.getStore("callIn");
//       用宿主注册刷新加载
        mRefreshLayout.setListView(mListView);
        mRefreshLayout.setOnListLoadListener(this);
        mRefreshLayout.setOnRefreshListener(this);
        mEmptyView.setOnListLoadListener(this);
        mEmptyView.setOnRefreshListener(this);
        mListView.setAdapter(adapter);
        mRefreshLayout.setLoading(false);
        mRefreshLayout.setRefreshing(false);
        mEmptyView.setLoading(false);
        mListView.setOnItemClickListener(this);
    }


    @Override
    public void onLoad() {
        if (store.pageSize() * currentPage < store.total && !mRefreshLayout.isRefreshing() && !mEmptyView.isRefreshing()) {
            currentPage++;
            loadingMore = true;
            store.load(currentPage, tabSearchValues, true, this);
        } else {
            mRefreshLayout.setLoading(false);
            mEmptyView.setLoading(false);
        }
    }

    @Override
    public void onRefresh() {
        currentPosition = 0;
        currentPositionTop = 0;
        currentPage = 1;
        mRefreshLayout.setLoading(true);
        mRefreshLayout.setRefreshing(true);
        mEmptyView.setRefreshing(true);
        mEmptyView.setLoading(true);
        refresh();
    }

    private void refresh() {
        if (store == null) {
            return;
        }
        store.load(currentPage, tabSearchValues, false, this);
    }

    @Override
    public void onLoaded(boolean success) {
        if (!success && loadingMore) {
            currentPage -= 1;
        }
        loadingMore = false;
        if (success) {
            if (adapter == null) {
                adapter = new ListAdapter(store.datas, viewSet, moduleSet, getActivity());
                mListView.setAdapter(adapter);
            } else {
                adapter.list = store.datas;
                adapter.notifyDataSetChanged();
            }
        }
        if (mListView.getEmptyView() == null) {
            mEmptyView.setVisibility(View.VISIBLE);
            mListView.setEmptyView(mEmptyView);
        } else {
            mEmptyView.setVisibility(adapter.isEmpty() ? View.VISIBLE : View.GONE);
        }
        mRefreshLayout.setLoading(false);
        mRefreshLayout.setRefreshing(false);
        mEmptyView.setLoading(false);
        mEmptyView.setRefreshing(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (currentPage == 1) {
            refresh();
        }
    }
    @Override
    public void onPause() {
        currentPosition = mListView.getFirstVisiblePosition();
        View v = mListView.getChildAt(0);
        currentPositionTop = v == null ? 0 : v.getTop();
        super.onPause();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent i = Global.createIntent("callIn", "callInMView", FormActivity.class, getActivity());
        try {
            i.putExtra("data", adapter.list.getString(position));
            i.putExtra("initSearchValues", "");
            startActivity(i);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    //获取字段信息
    public void getModuleSet(final String modulelocal) {
        String url = UrlUtil.getUrl("initModule");
        CommonRequestParams requestParams = new CommonRequestParams(url);
        requestParams.addQueryStringParameter("moduleId", "call_in");
        x.http().get(requestParams, new CommonHttpCallback(new HttpCallbackListener() {
            @Override
            public void onSuccess(final JSONObject json, int resultCode, String result) {
                int availableProcessors = Runtime.getRuntime().availableProcessors();
                //按CPU核数创建线程池
                ExecutorService fixedThreadPool = Executors.newFixedThreadPool(availableProcessors * 2 + 1);
                fixedThreadPool.execute(
                        new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    JSONObject data = json.getJSONObject("data");

                                    Global.setSettingString("WCB_MODULE_" + modulelocal, data.toString());
                                    Global.initModuleSet(data, modulelocal);
                                    mListView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            moduleSet = ModuleUtil.getModuleMap().get(modulelocal);
                                            viewSet = moduleSet.getView().get("callinmlist");
                                            initSet();
                                            adapter.setmView(viewSet, moduleSet);
                                            refresh();
                                        }
                                    });

                                } catch (
                                        JSONException e
                                        ) {
                                    e.printStackTrace();
                                }
                            }
                        }
                );
                fixedThreadPool.shutdown();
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
