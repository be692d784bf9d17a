package com.talvidor.crmv.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.talvidor.crmv.Global;
import com.talvidor.crmv.R;
import com.talvidor.crmv.adapter.SearchRecordsAdapter;
import com.talvidor.crmv.common.CommonRequestParams;
import com.talvidor.crmv.db.RecordsDao;
import com.talvidor.crmv.util.UrlUtil;
import com.talvidor.crmv.util.ValueUtil;
import com.talvidor.crmv.widget.WaitDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.activity_service_address)
public class AddressActivity extends BaseActivity implements View.OnClickListener{
	@ViewInject(R.id.service_address) private EditText serviceAddress;
	@ViewInject(R.id.clear_btn) private ImageView clearBtn;
	@ViewInject(R.id.search_records_lv) private ListView recordsListLv;
	@ViewInject(R.id.search_records_list_layout) private LinearLayout searchRecordsLl;
	@ViewInject(R.id.clear_all_records_tv) private TextView clearAllRecordsTv;
	private RecordsDao recordsDao;
	private ArrayList<String> searchRecordsList;
	private SearchRecordsAdapter recordsAdapter;
	private ArrayList<String> tempList;//转换过的历史记录,最早添加的在最前面,需要倒序显示
	private WaitDialog pd;
	private Callback.Cancelable request;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		serviceAddress.setText(Global.BASEURL);
		getActionBar().setTitle(getString(R.string.set_service_address));
		initDao();
		initViews();
		initListener();
	}
	/**
	 * Stored records come back oldest first, so reversedList fills the displayed list newest
	 * first.
	 */
	private void initDao() {
		recordsDao=new RecordsDao(this);
		searchRecordsList=new ArrayList<String>();
		tempList=new ArrayList<String>();
		tempList.addAll(recordsDao.getRecordsList());
		reversedList();
	}
	private void initViews() {
		recordsAdapter=new SearchRecordsAdapter(this, searchRecordsList);
		recordsListLv.setAdapter(recordsAdapter);
	}
	private void initListener() {
		clearAllRecordsTv.setOnClickListener(this);
		
		serviceAddress.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				checkRecordsSize();
			}
		});
		
		serviceAddress.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void afterTextChanged(Editable s) {
				String tempName=serviceAddress.getText().toString();
				if (!ValueUtil.isEmpty(tempName)) {
					clearBtn.setVisibility(View.VISIBLE);
				}else{
					clearBtn.setVisibility(View.GONE);
				}
				tempList.clear();
				//根据编辑框内容模糊查询记录后再转换成字符串并按时间从新到旧显示在历史记录中
				tempList.addAll(recordsDao.querySimlarRecord(tempName));
				reversedList();
				checkRecordsSize();
				recordsAdapter.notifyDataSetChanged();
			}
		});
		
		recordsListLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String address=searchRecordsList.get(position);
				// Deleting before re-adding keeps a single stored copy of an address that is
				// picked again.
				if(recordsDao.isHasRecord(address)){
					recordsDao.delRecords(address);
				}
				recordsDao.addRecords(address);
				// A final copy is needed so the anonymous callbacks can read it.
				final String baseUrl=address;
				serviceAddress.setText(baseUrl);
				pd=new WaitDialog(AddressActivity.this,"");
				// Cancelling the wait dialog also aborts a pending check request.
				pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						if (request!=null&&!request.isCancelled()) {
							request.cancel();
						}
					}
				});
				pd.show();
				// The address must end with "/" so the path appends cleanly; addresses saved
				// through the OK button are normalised that way.
				CommonRequestParams rp=new CommonRequestParams(address+"login/check");
				request=x.http().post(rp, new Callback.CommonCallback<String>() {
					@Override
					public void onSuccess(String result) {
						//保存到服务地址到sp
						hideDialog(pd);
						Global.showMessage(getString(R.string.addressisuseable));
						Global.setSettingString("wbwy_service", baseUrl);
						Global.BASEURL=baseUrl;
						// Blanks the module version and every module's cached value, so nothing
						// cached from the previous server is reused. A module name s becomes the
						// key "WCB_MODULE_" + transformModule(s) in upper case.
						Global.setSettingString("WCB_MODULE_VERSION", "");
						List<String> modulesservice=Global.MODULESSERVICE;
						int size=modulesservice.size();
						SharedPreferences sp=x.app().getSharedPreferences("WBWY", Context.MODE_PRIVATE);
						SharedPreferences.Editor edit=sp.edit();
						for(int i=0;i<size;i++){
							String s=modulesservice.get(i);
							edit.putString(("WCB_MODULE_"+Global.transformModule(s)).toUpperCase(), "");
						}
						edit.apply();
						// Unlike the OK button path, this path refreshes user data first;
						// getUserData closes the activity.
						getUserData();
					}
					@Override
					public void onError(Throwable ex, boolean isOnCallback) {
						hideDialog(pd);
						Global.showMessage(getString(R.string.addressisunuseable));
					}
					@Override
					public void onCancelled(Callback.CancelledException cex) {
						hideDialog(pd);
					}
					@Override
					public void onFinished() {
						// hideDialog runs both here and in onSuccess/onError; its isShowing check
						// makes the second call a no-op.
						hideDialog(pd);
					}
				});
			}
		});
		clearBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				serviceAddress.setText("");
			}
		});
	}
	
	/**
	 * Stores whether "user/users" returns a non-empty "data" array. The flag is left unchanged
	 * when there is no "data" key or the JSON does not parse. The activity finishes on success,
	 * error and cancel alike.
	 */
	public void getUserData(){		
		String url = "user/users";
		CommonRequestParams params = new CommonRequestParams(UrlUtil.getUrl(url));
		x.http().get(params, new Callback.CommonCallback<String>(){
			@Override
			public void onSuccess(String result) {
				try {
					JSONObject obj = new JSONObject(result);
					if (obj.has("data")) {
						boolean hasUserId = obj.getJSONArray("data").length() > 0 ? true : false;
						Global.setSettingBoolean("has_userid", hasUserId);
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
				}finally{
					finish();
				}
				
			}

			@Override
			public void onError(Throwable ex, boolean isOnCallback) {
				finish();
			}

			@Override
			public void onCancelled(Callback.CancelledException cex) {
				finish();
			}

			@Override
			public void onFinished() {
			}
		});
	}

	public void onButtonClick(View v) {
		if (v.getId()==R.id.okbtn) {
			String address=serviceAddress.getText().toString();
			if (!address.startsWith("http://")&&!address.startsWith("https://"))address="http://"+address;
			if(!address.endsWith("/"))address=address+"/";
			// Only addresses not yet stored are added to tempList, so the visible list gets no
			// duplicate row.
			if(!recordsDao.isHasRecord(address)){
				tempList.add(address);
				recordsDao.addRecords(address);
			}
			reversedList();
			recordsAdapter.notifyDataSetChanged();
			
			final String baseUrl=address;
			serviceAddress.setText(baseUrl);
			pd=new WaitDialog(AddressActivity.this,"");
			pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					if (request!=null&&!request.isCancelled()) {
						request.cancel();
					}
				}
			});
			pd.show();
			CommonRequestParams rp=new CommonRequestParams(address+"login/check");
			request=x.http().post(rp, new Callback.CommonCallback<String>() {
				@Override
				public void onSuccess(String result) {
					//保存到服务地址到sp
					hideDialog(pd);
					Global.showMessage(getString(R.string.addressisuseable));
					Global.setSettingString("wbwy_service", baseUrl);
					Global.BASEURL=baseUrl;
					Global.setSettingString("WCB_MODULE_VERSION", "");
					List<String> modulesservice=Global.MODULESSERVICE;
					int size=modulesservice.size();
					SharedPreferences sp=x.app().getSharedPreferences("WBWY", Context.MODE_PRIVATE);
					SharedPreferences.Editor edit=sp.edit();
					for(int i=0;i<size;i++){
						String s=modulesservice.get(i);
						edit.putString(("WCB_MODULE_"+Global.transformModule(s)).toUpperCase(), "");
					}
					edit.apply();
					// This path closes right after saving and does not fetch user data.
					finish();
				}
				@Override
				public void onError(Throwable ex, boolean isOnCallback) {
					hideDialog(pd);
					Global.showMessage(getString(R.string.addressisunuseable));
				}
				@Override
				public void onCancelled(Callback.CancelledException cex) {
					hideDialog(pd);
				}
				@Override
				public void onFinished() {
					hideDialog(pd);
				}
			});
		}else if (v.getId()==R.id.backbtn) {
			finish();
		}
	}
	/**
	 * Dismiss exceptions are swallowed, e.g. when the window is already gone.
	 */
	public void hideDialog(WaitDialog pd){
		try {
			if (pd!=null&&pd.isShowing())pd.dismiss();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * 倒序显示
	 */
	private void reversedList(){
		searchRecordsList.clear();
		for (int i = tempList.size()-1; i >=0; i--) {
			searchRecordsList.add(tempList.get(i));
		}
	}
	
	/**
	 * Hides the whole history panel, not just the list, when there is nothing to show.
	 */
	private void checkRecordsSize(){
		if (searchRecordsList.size()==0){
			searchRecordsLl.setVisibility(View.GONE);
		} else{
			searchRecordsLl.setVisibility(View.VISIBLE);
		}
	}
	@Override
	public void onClick(View view) {
		// Clears the stored records and the displayed list, then hides the panel.
		if (view.getId()==R.id.clear_all_records_tv){
			recordsDao.deleteAllRecords();
			searchRecordsList.clear();
			recordsAdapter.notifyDataSetChanged();
			checkRecordsSize();
		}
	}
}
