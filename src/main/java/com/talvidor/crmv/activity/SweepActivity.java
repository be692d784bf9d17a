/*
 * Shows a pageable list of records from the "customer" store, filtered by the JSON search
 * condition passed in the intent, and turns a tapped row into a form launch. onCreate reads the
 * extras and wires the views in initSet, and onResume then triggers the first load through
 * refresh. onLoaded rebinds the rows and clears the spinners after a load. onLoad and onRefresh
 * share currentPage and loadingMore to page forward or restart at page 1. With the isCustomer
 * extra set, taps offer a two-choice popup and the action bar gets an add button; otherwise a tap
 * opens a new contact form directly.
 */
package com.talvidor.crmv.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.talvidor.crmv.Global;
import com.talvidor.crmv.R;
import com.talvidor.crmv.adapter.ListAdapter;
import com.talvidor.crmv.listener.OnListLoadListener;
import com.talvidor.crmv.listener.OnStoreLoadListener;
import com.talvidor.crmv.model.ModuleModel;
import com.talvidor.crmv.model.ViewModel;
import com.talvidor.crmv.store.BaseStore;
import com.talvidor.crmv.util.ModuleUtil;
import com.talvidor.crmv.util.PopupUtil;
import com.talvidor.crmv.util.StoreUtil;
import com.talvidor.crmv.widget.RefreshLayout;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_sweep)
public class SweepActivity extends BaseActivity implements
		OnListLoadListener, SwipeRefreshLayout.OnRefreshListener, OnStoreLoadListener, AdapterView.OnItemClickListener {
	@ViewInject(R.id.list_refreshlayout)
	protected RefreshLayout mRefreshLayout;

	@ViewInject(R.id.list_emptyview)
	protected RefreshLayout mEmptyView;

	@ViewInject(R.id.list_listview)
	protected ListView mListView;

	/**
	 * Always the "customer" store, whatever module the intent names; only the row layout comes
	 * from module and viewId.
	 */
	private BaseStore store;
	private ListAdapter adapter;
	private int currentPosition = 0;
	private int currentPositionTop = 0;
	/**
	 * Raw strings from intent extras; data and initValues are JSON texts that seed the forms
	 * opened from this screen.
	 */
	private String module, viewId, data, initValues;
	private ViewModel viewSet;
	private ModuleModel moduleSet;
	/**
	 * 1-based page index. loadingMore marks that the load in flight is a next-page load, so a
	 * failure can roll the index back.
	 */
	private int currentPage = 1;
	private boolean loadingMore;
	private JSONObject tabSearchValues;
	private boolean isCustomer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initSet();
	}

	@Override
	public void onLoad() {
		// Pages only while rows remain and no refresh is running on either layout. Example:
		// pageSize 20, currentPage 2 and total 45 give 40 < 45, so page 3 is requested; with total
		// 40 the spinners are just stopped.
		if (store.pageSize() * currentPage < store.total
				&& !mRefreshLayout.isRefreshing() && !mEmptyView.isRefreshing()) {
			currentPage++;
			loadingMore = true;
			// The true flag is passed only here, for next-page loads; refresh passes false.
			store.load(currentPage, tabSearchValues, true, this);

		} else {
			mRefreshLayout.setLoading(false);
			mEmptyView.setLoading(false);
		}
	}

	@Override
	public void onRefresh() {
		currentPosition = 0;
		// 初始化ListView当前第一item距离顶部的距离
		currentPositionTop = 0;
		currentPage = 1;
		// Both layouts are marked loading and refreshing, so onLoad's guard refuses paging until
		// onLoaded clears them.
		mRefreshLayout.setLoading(true);
		mRefreshLayout.setRefreshing(true);
		mEmptyView.setRefreshing(true);
		mEmptyView.setLoading(true);

		refresh();
	}

	private void refresh() {
		// Always reloads from page 1, whatever page was reached by paging.
		currentPage = 1;
		store.load(currentPage, tabSearchValues, false, this);
	}

	@Override
	public void onLoaded(boolean success) {
		// A failed next-page load undoes the increment from onLoad, so the next scroll to the end
		// asks for the same page again.
		if (!success && loadingMore) {
			currentPage--;
		}
		loadingMore = false;
		if (success) {
			// initSet already binds an adapter, so the existing adapter is normally handed the
			// store's latest rows.
			if (adapter == null) {
				adapter = new ListAdapter(store.datas, viewSet,
						moduleSet, this);
				mListView.setAdapter(adapter);
			} else {
				adapter.list = store.datas;
				adapter.notifyDataSetChanged();
			}
		}

		// The first completed load registers mEmptyView as the list's empty view; after that, its
		// visibility follows whether the adapter has rows.
		if (mListView.getEmptyView() == null) {
			mEmptyView.setVisibility(View.VISIBLE);
			mListView.setEmptyView(mEmptyView);
		} else {
			mEmptyView.setVisibility(adapter.isEmpty() ? View.VISIBLE : View.GONE);
		}

		// Every spinner is cleared whether or not the load succeeded.
		mRefreshLayout.setLoading(false);
		mRefreshLayout.setRefreshing(false);
		mEmptyView.setLoading(false);
		mEmptyView.setRefreshing(false);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Also runs on first show, right after onCreate, so the initial load happens here; each
		// return to this screen reloads page 1.
		refresh();
	}

	@Override
	public void onPause() {
		// 记录第一个可见item的位置及其距离顶部的距离
		currentPosition = mListView.getFirstVisiblePosition();
		View view = mListView.getChildAt(0);
		currentPositionTop = (view != null ? view.getTop() : 0);

		super.onPause();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view,final int position,
			long id) {
		if (isCustomer) {
			PopupWindow pop = PopupUtil.createSelectionPopup(
					SweepActivity.this,
					new String[] { "更新客户", "新增联系人" },
					new PopupUtil.OnSelectionPopListener() {

						@Override
						public void onSelected(int choose) {
							// Choice 0 opens the module's edit form prefilled with the tapped row;
							// choice 1 opens a new contact form linked to the row.
							switch (choose) {
							case 0:
								Intent i = Global.createIntent(module,(module+"MEdit"),
										FormActivity.class, SweepActivity.this);
								if (i != null) {
									try {
										// The row is re-parsed from its string form, and each key
										// of the data extra then replaces the row's value.
										// Example: row {"id":"7","phone":"1"} with data
										// {"phone":"2"} sends {"id":"7","phone":"2"}.
										JSONObject item = new JSONObject(adapter.list.getString(position));
										JSONObject initData = new JSONObject(data);
										Iterator<String> keys = initData.keys();
										while(keys.hasNext()){
											String key = keys.next();
											Object value = initData.get(key);
											item.remove(key);
											item.put(key,value);
										}
										i.putExtra("data",
												item.toString());
										// isCard is set on every form launched from this screen.
										i.putExtra("isCard", true);
										startActivity(i);
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
								break;
							case 1:
								Intent contactIntent = Global.createIntent("contact","contactMAdd",
										FormActivity.class, SweepActivity.this);
								if (contactIntent != null) {
									try {
										JSONObject jsonObject = new JSONObject(adapter.list.getString(position));
										JSONObject customer = new JSONObject();
										// getString throws JSONException when the row lacks id or
										// name, which lands in the catch and skips the launch.
										String id = jsonObject.getString("id");
										String name = jsonObject.getString("name");
										customer.put("id", id);
										customer.put("name", name);
										// initValues comes from the "initValues" extra; its "customer"
										// key is replaced with the tapped row's id and name.
										JSONObject json = new JSONObject(initValues);
										json.put("customer", customer);
										contactIntent.putExtra("data", json.toString());
										contactIntent.putExtra("isCard", true);
										startActivity(contactIntent);
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
								break;
							default:
								break;
							}
						}
					});
			pop.showAtLocation(getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
		} else {
			// Without isCustomer, a tap skips the popup and does what choice 1 does.
			Intent contactIntent = Global.createIntent("contact","contactMAdd",
					FormActivity.class, this);
			if (contactIntent != null) {
				try {
					JSONObject jsonObject = new JSONObject(adapter.list.getString(position));
					JSONObject customer = new JSONObject();
					String customerId = jsonObject.getString("id");
					String name = jsonObject.getString("name");
					customer.put("id", customerId);
					customer.put("name", name);
					JSONObject json = new JSONObject(initValues);
					json.put("customer", customer);
					contactIntent.putExtra("data", json.toString());
					contactIntent.putExtra("isCard", true);
					startActivity(contactIntent);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The add button exists only in customer mode; it opens the module's add form with the
		// data extra passed on unchanged.
		if (isCustomer) {
			MenuItem add = menu.add(getString(R.string.add));
			add.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			add.setIcon(R.mipmap.list_operation_add);
			final SweepActivity activity = this;
			add.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

				@Override
				public boolean onMenuItemClick(MenuItem item) {
					Intent i = Global.createIntent(module,
							(module + "MAdd"), FormActivity.class,
							activity);
					if (i != null) {
						i.putExtra("data", data);
						i.putExtra("isCard", true);
						startActivity(i);
					}
					// Returning false leaves the click unconsumed, so it still goes on to the
					// activity's onOptionsItemSelected.
					return false;
				}
			});
		}
		return super.onCreateOptionsMenu(menu);
	}

	public void initSet() {

		module = getIntent().getStringExtra("module");
		viewId = getIntent().getStringExtra("viewId");
		String searchCondition = getIntent().getStringExtra("searchCondition");
		initValues = getIntent().getStringExtra("initValues");
		data = getIntent().getStringExtra("data");
		isCustomer = getIntent().getBooleanExtra("isCustomer", false);
		// If searchCondition is not valid JSON, the exception is printed and tabSearchValues stays
		// null for every load.
		try {
			tabSearchValues = new JSONObject(searchCondition);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (getActionBar() != null) {
			getActionBar().setTitle("相似客户");
		}
		moduleSet = ModuleUtil.getModuleMap().get(module);
		// The view is looked up by the lowercased viewId, so the viewId extra must be present or
		// toLowerCase throws.
		viewSet = moduleSet.getView().get(viewId.toLowerCase());
		adapter = new ListAdapter(new JSONArray(), viewSet, moduleSet,
				this, viewSet.getListItemRes(),
				viewSet.getSetListItem());
		store = StoreUtil.getStore("customer");

		// Both layouts report pull and end-of-list events back to onRefresh and onLoad.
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
}
