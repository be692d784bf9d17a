/*
 * Shows missed-call records from the callMiss module in a pull-to-refresh, paged list, and opens a
 * tapped row in FormActivity. initViews takes the module settings from ModuleUtil's map, from the
 * cached JSON, or from the initModule request, in that order, and then calls initSet. initSet
 * builds an adapter with a custom row binder and gets the store. store.load reports back through
 * onLoaded, which refreshes the rows, the empty view and the spinners.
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

public class MissCallFragment extends Fragment implements
		OnListLoadListener, SwipeRefreshLayout.OnRefreshListener,
		OnStoreLoadListener, AdapterView.OnItemClickListener{
	private ListView mListView;
	private ListAdapter adapter;
	private BaseStore store;
	private RefreshLayout mRefreshLayout, mEmptyView;

	private ViewModel viewSet;
	private ModuleModel moduleSet;

	/**
	 * A one-based page number. onLoaded lowers it again when a next-page load fails.
	 */
	private int currentPage = 1;
	/**
	 * True only while a request started by onLoad is in flight.
	 */
	private boolean loadingMore;
	private JSONObject tabSearchValues = new JSONObject();

	private int currentPosition, currentPositionTop;

	protected View listFooter;

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The layout is inflated without a parent.
		View view = inflater.inflate(R.layout.activity_centercall_misscall, null);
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

	/**
	 * Runs from onActivityCreated. It expects Global.initModuleSet to put the "callMiss" module
	 * into ModuleUtil's map, because the map is read again straight after that call.
	 */
	private void initViews() {
		mRefreshLayout.setListView(mListView);
		mRefreshLayout.setOnListLoadListener(this);
		mRefreshLayout.setOnRefreshListener(this);
		mEmptyView.setOnListLoadListener(this);
		mEmptyView.setOnRefreshListener(this);

		if (ModuleUtil.getModuleMap().containsKey("callMiss")) {
			moduleSet = ModuleUtil.getModuleMap().get("callMiss");
			viewSet = moduleSet.getView().get("callmissmlist");

			initSet();
		} else {
			// Use the cached module settings, otherwise fetch them from the server
			String locModuleSet = Global.getSettingString("WCB_MODULE_callMiss");
			// When nothing is cached, the settings are requested, and initSet runs later from that
			// request's callback.
			if (!"".equals(locModuleSet)) {
				try {
					Global.initModuleSet(new JSONObject(locModuleSet), "callMiss");
					moduleSet = ModuleUtil.getModuleMap().get("callMiss");
					viewSet = moduleSet.getView().get("callmissmlist");

					initSet();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				getModuleSet("callMiss");
			}
		}
	}

	@Override
	public void onLoad() {
		if (store.pageSize() * currentPage < store.total
				&& !mRefreshLayout.isRefreshing() && !mEmptyView.isRefreshing()) {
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
		store.load(currentPage, tabSearchValues, false, this);
	}

	@Override
	public void onLoaded(boolean success) {
		if (!success && loadingMore && currentPage > 1) {
			currentPage--;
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
		// The empty view is attached the first time it is found missing. After that it is shown
		// only while the list is empty.
		if (mListView.getEmptyView() == null) {
			mEmptyView.setVisibility(View.VISIBLE);
			mListView.setEmptyView(mEmptyView);
		} else {
			// Here visibility follows the adapter built by initSet. An empty list shows the empty
			// view.
			mEmptyView.setVisibility(adapter.isEmpty() ? View.VISIBLE : View.GONE);
		}
		// All four flags are cleared after every load, whether it succeeded or failed.
		mRefreshLayout.setLoading(false);
		mRefreshLayout.setRefreshing(false);
		mEmptyView.setLoading(false);
		mEmptyView.setRefreshing(false);
	}

	/**
	 * Unlike onRefresh, this restarts at page one without touching the scroll fields or the
	 * spinners. The first resume after initSet is what loads the first rows.
	 */
	public void onResume() {
		super.onResume();

		if (store != null) {
			currentPage = 1;
			refresh();
		}
	}

	@Override
	public void onPause() {
		// Keeps the first visible row and its offset.
		currentPosition = mListView.getFirstVisiblePosition();
		View v = mListView.getChildAt(0);
		currentPositionTop = (v == null) ? 0 : v.getTop();
		super.onPause();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
							long id) {
		Intent i = Global.createIntent("callMiss", "callMissMView", FormActivity.class, getActivity());
		try {
			i.putExtra("data", adapter.list.getString(position));
			i.putExtra("initSearchValues", "");
			startActivity(i);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Asks initModule for "call_miss", caches the result under the key made from modulelocal, and
	 * installs it. A failure leaves the list without settings or a store.
	 */
	public void getModuleSet(final String modulelocal) {
		String url = UrlUtil.getUrl("initModule");
		CommonRequestParams requestParams = new CommonRequestParams(url);
		requestParams.addQueryStringParameter("moduleId", "call_miss");
		x.http().get(requestParams, new CommonHttpCallback(new HttpCallbackListener() {
			@Override
			public void onSuccess(final JSONObject json, int resultCode, String result) {
				int cpuNums = Runtime.getRuntime().availableProcessors();
				ExecutorService fixedThreadPool = Executors.newFixedThreadPool(2 * cpuNums + 1);
				fixedThreadPool.execute(new Runnable() {
					@Override
					public void run() {
						try {
							JSONObject data = json.getJSONObject("data");
							Global.setSettingString("WCB_MODULE_" + modulelocal, data.toString());
							// Parsing and registering the module happen on the worker thread. Only
							// the view work is posted to the UI thread.
							Global.initModuleSet(data, modulelocal);
							mListView.post(new Runnable() {
								@Override
								public void run() {
									moduleSet = ModuleUtil.getModuleMap().get(modulelocal);
									viewSet = moduleSet.getView().get("callmissmlist");
									initSet();
									// Loads rows at once, because this path can finish after
									// onResume has already run with a null store.
									refresh();
								}
							});
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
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

	public void initSet() {
		// Binds each row from the view settings: title, date and name are each looked up by a
		// lowercased field name in the module's fields.
		adapter = new ListAdapter(new JSONArray(), viewSet, moduleSet, getActivity(), R.layout.centercall_listitem, new ListAdapter.SetListItem() {
			@Override
			public void setListItem(Context context, View view, JSONObject json, ViewModel mViewModel, ModuleModel mModuleModel) {
				TextView title = (TextView) view.findViewById(R.id.listitem_title);
				TextView date = (TextView) view.findViewById(R.id.listitem_date);
				TextView name = (TextView) view.findViewById(R.id.listitem_name);
				if (mViewModel != null) {
					if (mViewModel.getTitleField() != null) {
						String text = ValueUtil.dataTransformToString(json, mModuleModel.getFields().get(mViewModel.getTitleField().toLowerCase()));
						if (ValueUtil.isEmpty(text)) {
							// An empty title uses INVISIBLE, so the row keeps its space, while an
							// empty date or name uses GONE.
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
							// Names longer than 6 characters are cut and get an ellipsis
							if (text.toCharArray().length > 6) {
								StringBuffer buffer = new StringBuffer();
								for (int i = 0; i < 6; i++) {
									buffer.append(text.charAt(i));
								}
								name.setText(buffer.toString() + "...");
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
		// This is the first place store becomes non-null. onResume and refresh depend on it.
		store = StoreUtil.getStore("callMiss");

		// The listeners are registered again here for the layouts of the new adapter.
		mRefreshLayout.setListView(mListView);
		mRefreshLayout.setOnListLoadListener(this);
		mRefreshLayout.setOnRefreshListener(this);
		mEmptyView.setOnListLoadListener(this);
		mEmptyView.setOnRefreshListener(this);
		mListView.setAdapter(adapter);

		// Clears any loading state left over from before the settings arrived. mEmptyView is left
		// refreshing if it already was.
		mRefreshLayout.setLoading(false);
		mRefreshLayout.setRefreshing(false);
		mEmptyView.setLoading(false);
		mListView.setOnItemClickListener(this);
	}
}
