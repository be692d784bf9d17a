/*
 * Shows the call-out records as a paged, pull-to-refresh list and opens a form for a tapped row.
 * Module and view settings come from the in-memory module map, then from a cached settings string,
 * and otherwise from the server. A load can run only after initSet has built the adapter and
 * fetched the store. Each load goes through the shared store with this fragment as listener, and
 * onLoaded copies store.datas into the adapter and resets both refresh layouts. currentPage and
 * loadingMore tie onLoad's page advance to onLoaded's rollback when a page fails.
 */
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

/**
 * 外呼记录
 */
public class CallOutFragment extends Fragment implements OnListLoadListener, SwipeRefreshLayout.OnRefreshListener, OnStoreLoadListener, AdapterView.OnItemClickListener {

    private ModuleModel moduleSet;
    private ViewModel viewSet;

    /**
     * Set from StoreUtil in initSet and null until then, which turns refresh into a no-op.
     */
    private BaseStore store;
    /**
     * Last page requested; 1 means only the first page is shown, which onResume uses to decide
     * whether to reload.
     */
    private int currentPage = 1;
    /**
     * True only while a load-more request is pending, so onLoaded knows that a failure must undo
     * the page advance.
     */
    private boolean loadingMore;
    private ListAdapter adapter;
    private RefreshLayout mRefreshLayout;
    /**
     * Second refresh layout used as the list's empty view; it gets the same listeners and state
     * changes as mRefreshLayout, so pulling on an empty list still refreshes.
     */
    private RefreshLayout mEmptyView;
    private ListView mListView;
    
	/**
	 * Filled in onPause from the first visible row and its top offset; onRefresh sets both back to
	 * 0.
	 */
	private int currentPosition; // 当前下拉位置
	private int currentPositionTop;
	/**
	 * Passed as the filter to every store.load call; it starts as an empty object.
	 */
	private JSONObject tabSearchValues = new JSONObject(); // 筛选中的值
	
	@Nullable
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so the root's XML layout params are not resolved against
        // the container.
        View view = inflater.inflate(R.layout.activity_centercall_callout ,null);
        mListView = (ListView) view.findViewById(R.id.centercall_listview);
        mRefreshLayout = (RefreshLayout) view.findViewById(R.id.centercall_refreshlayout);
        mEmptyView = (RefreshLayout) view.findViewById(R.id.centercall_emptyview);
        return view;
    }
	
	 @Override
	    public void onActivityCreated(Bundle savedInstanceState) {
	        super.onActivityCreated(savedInstanceState);

	        initViews();
	    }
	 private void initViews() {
	    	// Prefers the module map already in memory; the cached-string path fills that map
	    	// before reading it back, so moduleSet and viewSet are read the same way either way.
	    	if (ModuleUtil.getModuleMap().containsKey("callOut")) {
	    		moduleSet = ModuleUtil.getModuleMap().get("callOut");
	            viewSet = moduleSet.getView().get("calloutmlist");
	            initSet();
	        } else {
	            // Cached JSON that getModuleSet writes after a server fetch; a parse failure is
	            // only logged and leaves the list with no settings and no store.
	            String locModuleSet = Global.getSettingString("WCB_MODULE_callOut");
	            if (!ValueUtil.isEmpty(locModuleSet)) {
	                try {
	                    Global.initModuleSet(new JSONObject(locModuleSet), "callOut");
	                    moduleSet = ModuleUtil.getModuleMap().get("callOut");
	                    viewSet = moduleSet.getView().get("calloutmlist");
		                initSet();
	                } catch (JSONException e) {
	                    e.printStackTrace();
	                }
	            } else {
	                // Neither source has settings, so they are fetched asynchronously and initSet
	                // runs later on the UI thread.
	                getModuleSet("callOut");
	            }
	    	}
	    }
	 //加载更多数据
	@Override
	public void onLoad() {
		// Stops when the loaded pages already cover the total or a refresh is running. Example:
		// pageSize 20, currentPage 2, total 35 gives 40 < 35, false, so no request; with total 45,
		// page 3 is requested.
		if (!(store.pageSize() * currentPage < store.total)
                || mRefreshLayout.isRefreshing()
                || mEmptyView.isRefreshing()) {
			// Resets the loading state on both layouts, since no request will follow.
			mRefreshLayout.setLoading(false);
			mEmptyView.setLoading(false);
           return;
       }
       // The page is advanced before the request; onLoaded subtracts it again if this load fails.
       currentPage += 1;
       loadingMore = true;
       store.load(currentPage, tabSearchValues, true, this);
	}

	//下拉刷新
	@Override
	public void onRefresh() {
		// Pull-to-refresh restarts from page 1 and drops the saved scroll position.
		currentPosition = 0;
		currentPositionTop = 0;
		currentPage = 1;
		mRefreshLayout.setLoading(true);
		// Marking both layouts as refreshing makes onLoad return early until onLoaded clears them.
		mRefreshLayout.setRefreshing(true);
		mEmptyView.setRefreshing(true);
		mEmptyView.setLoading(true);
		refresh();
	}
	// 刷新
    private void refresh() {
        // Before initSet has run there is no store, so the call is skipped; getModuleSet calls
        // refresh again once the settings are ready.
        if (store == null) {
            return;
        }
        // Passes false here and true in onLoad, which separates a first-page reload from an
        // appended page.
        store.load(currentPage, tabSearchValues, false, this);
    }
	@Override
	public void onLoaded(boolean success) {
		// Example: on page 2, onLoad moved to page 3; if that load fails, currentPage returns to
		// 2, so the next scroll asks for page 3 again.
		if (!success && loadingMore) {
			currentPage -= 1;
		}
		loadingMore = false;
		if (success) {
            if (adapter == null) {
                // Taken only if no adapter exists yet; otherwise the existing adapter is pointed
                // at the store's array and redrawn.
                adapter = new ListAdapter(store.datas, viewSet, moduleSet,getActivity());
                mListView.setAdapter(adapter);
            } else {
                adapter.list = store.datas;
                adapter.notifyDataSetChanged();
            }
        }

        // The empty view is attached to the list on the first completed load. Later loads show it
        // only when the list has no rows.
        if (mListView.getEmptyView() == null) {
            mEmptyView.setVisibility(View.VISIBLE);
            mListView.setEmptyView(mEmptyView);
        } else {
            mEmptyView.setVisibility(adapter.isEmpty() ? View.VISIBLE : View.GONE);
        }

        // All four flags are cleared whether or not the load succeeded.
        mRefreshLayout.setLoading(false);
        mRefreshLayout.setRefreshing(false);
        mEmptyView.setLoading(false);
        mEmptyView.setRefreshing(false);
	}
	@Override
    public void onResume() {
        super.onResume();

        // Reloads on resume while only the first page is shown, including the first resume after
        // onActivityCreated, so this is where the list first gets data.
        if (currentPage == 1) {
            refresh();
        }
    }
	@Override
    public void onPause() {
        // Records the index of the first visible row and that row's pixel offset, using 0 when the
        // list has no children.
        currentPosition = mListView.getFirstVisiblePosition();
        View v = mListView.getChildAt(0);
        currentPositionTop = (v == null) ? 0 : v.getTop();
        super.onPause();

    }
	@Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Opens the callOutMView form with the row's JSON as a string under "data" and an empty
		// initSearchValues; if the row can't be read, the exception is only logged and no activity
		// starts.
		Intent i = Global.createIntent("callOut", "callOutMView", FormActivity.class, getActivity());
		try {
			i.putExtra("data", adapter.list.getString(position));
			 i.putExtra("initSearchValues", "");
			 startActivity(i);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}
	  /**
	   * Fetches the settings from the initModule URL with moduleId call_out. Errors and
	   * cancellation are ignored and a JSON failure is only logged, so in those cases the fragment
	   * keeps no settings and no store.
	   */
	  public void getModuleSet(final String modulelocal) {
	        String url = UrlUtil.getUrl("initModule");

	        final CommonRequestParams requestParams = new CommonRequestParams(url);
	        requestParams.addQueryStringParameter("moduleId", "call_out");

	        x.http().get(requestParams, new CommonHttpCallback(new HttpCallbackListener() {
	            @Override
	            public void onSuccess(final JSONObject json, int resultCode, String result) {
	                // Pool size is twice the core count plus one, e.g. 9 threads on 4 cores; one
	                // task is submitted to it.
	                int cpuNums = Runtime.getRuntime().availableProcessors();
	                ExecutorService executor = Executors.newFixedThreadPool(cpuNums * 2 + 1); // 线程池
	                executor.execute(new Runnable() {       // 提交任务并执行
	                    @Override
	                    public void run() {
	                        try {
	                            JSONObject data = json.getJSONObject("data");
	                            // Caching first means the next initViews takes the settings-string
	                            // path instead of fetching again.
	                            Global.setSettingString("WCB_MODULE_" + modulelocal, data.toString());
	                            Global.initModuleSet(data, modulelocal);
	                            // Posting moves the view work back to the UI thread, since views
	                            // must not be touched from the pool thread.
	                            mListView.post(new Runnable() {
	                                @Override
	                                public void run() {
	                                    moduleSet = ModuleUtil.getModuleMap().get(modulelocal);
	                                    viewSet = moduleSet.getView().get("calloutmlist");
	                                    initSet();
	                                    adapter.setmView(viewSet, moduleSet);
	                                    refresh();
	                                }
	                            });
	                        } catch (JSONException e) {
	                            e.printStackTrace();
	                        }
	                    }
	                });
	                // shutdown lets the submitted task finish and then ends the pool's threads; it
	                // does not wait for them.
	                executor.shutdown();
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

	public void initSet() {
		// Starts with an empty array that onLoaded later replaces with store.datas; the binder
		// below fills title, date and name from the fields the view names.
		adapter = new ListAdapter(new JSONArray(), viewSet, moduleSet,
                getActivity(),
                R.layout.centercall_listitem,
                new ListAdapter.SetListItem() {
            @Override
            public void setListItem(Context context, View view, JSONObject json, ViewModel mViewModel, ModuleModel mModuleModel) {
            	TextView title = (TextView) view.findViewById(R.id.listitem_title);
                TextView date = (TextView) view.findViewById(R.id.listitem_date);
                TextView name = (TextView) view.findViewById(R.id.listitem_name);
                // With no view model, rows keep the layout's default text and visibility.
                if (mViewModel != null) {
	                if (mViewModel.getTitleField()!=null) {
	                    // The view's field name is lowercased to look up the module's field
	                    // definition.
	                    String text =ValueUtil.dataTransformToString(json,mModuleModel.getFields().get(mViewModel.getTitleField().toLowerCase()));
	                    if(ValueUtil.isEmpty(text)){
	                    	// An empty title becomes INVISIBLE and keeps its space, while an empty
	                    	// date or name becomes GONE.
	                    	title.setVisibility(View.INVISIBLE);
	                    }else{
	                    	title.setText(text);
	                    }
	                } else {
	                	title.setVisibility(View.GONE);
	                }
	                if (mViewModel.getDateField() != null) {
	                	String text =ValueUtil.dataTransformToString(json,mModuleModel.getFields().get(mViewModel.getDateField().toLowerCase()));
	                	if(ValueUtil.isEmpty(text)){
	                		date.setVisibility(View.GONE);
	                	}else{
	                		date.setText(text);
	                	}
	                	
	                } else {
	                	date.setVisibility(View.GONE);
	                }
	                if (mViewModel.getNameField() != null) {
	                	String text =ValueUtil.dataTransformToString(json,mModuleModel.getFields().get(mViewModel.getNameField().toLowerCase()));
		                  if(ValueUtil.isEmpty(text)){
		                	  name.setVisibility(View.GONE);
		                  }else if(text.toCharArray().length>6){
	                      StringBuffer buffer=new StringBuffer();
	                      for(int i=0;i<6;i++){
	                      	buffer.append(text.charAt(i));
	                      }
	                      name.setText(buffer.toString()+"...");
	                      }else{
	                      	name.setText(text);
	                      }
	                } else {
	                	name.setVisibility(View.GONE);
	                }
                }
            }
        });
		
		// From here on refresh can load; before this line store is null.
		store = StoreUtil.getStore("callOut");
		mRefreshLayout.setListView(mListView);
        // 加载以及更新事件
	    mRefreshLayout.setOnListLoadListener(this);
        mRefreshLayout.setOnRefreshListener(this);
        
	    mEmptyView.setOnListLoadListener(this);
        mEmptyView.setOnRefreshListener(this);
		mListView.setAdapter(adapter);
        // No load starts here. The first load comes from onResume, which runs after
        // onActivityCreated, or from getModuleSet when the settings come from the server.
        mRefreshLayout.setLoading(false);
        mRefreshLayout.setRefreshing(false);
        mEmptyView.setLoading(false);
		mListView.setOnItemClickListener(this);
	}
}
