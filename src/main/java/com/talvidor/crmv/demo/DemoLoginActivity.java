/*
 * Lets the user pick a demo edition from a server-supplied list, fetches credentials for that
 * edition from the demo platform, then runs the app's regular login and stores the returned
 * employee data in Global. initData fills the spinner asynchronously, and each selection updates
 * userId. The button chains two POSTs: the second sets the file URL, SIP fields, token and push
 * settings, then calls loginEM. Both chat-login callbacks load contacts, and their callback runs
 * initMainViewData. That method opens MainActivity and finishes this screen, while its menu and
 * config requests fill Global later.
 */
package com.talvidor.crmv.demo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;

import com.hyphenate.EMCallBack;
import com.hyphenate.chat.EMClient;
import com.hyphenate.easeui.domain.EaseUser;
import com.talvidor.crmv.Global;
import com.talvidor.crmv.R;
import com.talvidor.crmv.WbwyApp;
import com.talvidor.crmv.activity.LoginActivity;
import com.talvidor.crmv.activity.MainActivity;
import com.talvidor.crmv.common.CommonHttpCallback;
import com.talvidor.crmv.common.CommonRequestParams;
import com.talvidor.crmv.listener.HttpCallbackListener;
import com.talvidor.crmv.listener.QXConnectionListener;
import com.talvidor.crmv.store.AddressBookStore;
import com.talvidor.crmv.util.ExitAppUtils;
import com.talvidor.crmv.util.ModuleUtil;
import com.talvidor.crmv.util.UrlUtil;
import com.talvidor.crmv.util.ValueUtil;
import com.talvidor.crmv.widget.niceSpinner.NiceSpinner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.common.task.Priority;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.activity_demologin)
public class DemoLoginActivity extends AppCompatActivity {

	@ViewInject(R.id.toolbar)
	private Toolbar toolBar;

	@ViewInject(R.id.demologin_loginbtn)
	private Button button;

	@ViewInject(R.id.demo_spinner)
	private NiceSpinner mSpinner;

	/**
	 * Passed as the code argument to CommonHttpCallback.getCallback for the platform login
	 * request.
	 */
	public static final int LoginCode = 111;

	/**
	 * Spinner labels in server order, so a spinner position indexes both data and list.
	 */
	public List<String> data = new ArrayList<String>();
	/**
	 * Only one map instance exists: each loop pass puts a pair into it and appends that same
	 * reference to list, so every entry of list holds every label-to-loginEdition pair, and a
	 * repeated label keeps the later value.
	 */
	private Map<String, String> map = new HashMap<String, String>();

	private List<Map<String, String>> list = new ArrayList<Map<String, String>>();
	/**
	 * Sent as loginEdition to loginTestPlatform; it starts as "kht2" and changes only when a
	 * spinner item is selected.
	 */
	private String userId = "kht2";

	/**
	 * Set when the login response carries fileUrl; initMainViewData then skips the config-param
	 * lookup.
	 */
	private boolean hasFileUrl = false;


	public static void getInstance(Activity activity) {
		Intent intent = new Intent(activity, DemoLoginActivity.class);
		activity.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DemoActivity.initSystemBar(this);
		x.view().inject(this);
		ExitAppUtils.getInstance().addActivity(this);

		initViews();
		initData();
		initListener();
	}

	private void initViews() {
		//设置标题栏
		setSupportActionBar(toolBar);
		//去掉自带的标题
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		//显示返回按钮
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);


	}

	private void initData() {

		// Expects a JSON array of objects with label and loginEdition. For
		// [{"label":"A","loginEdition":"x"},{"label":"B","loginEdition":"y"}], data becomes [A,
		// B], map becomes {A=x, B=y}, and list holds that map twice. A missing key or a non-array
		// body throws, which stops the loop and skips attachDataSource.
		CommonRequestParams rp = new CommonRequestParams("http://demo-platform.example/loginMatch/phoneList");
		x.http().get(rp, new Callback.CommonCallback<String>() {
			@Override
			public void onSuccess(String result) {

				try {
					JSONArray array = new JSONArray(result);
					for (int i = 0; i < array.length(); i++) {
						JSONObject jsonObject = array.getJSONObject(i);
						String label = jsonObject.getString("label");
						String loginEdition = jsonObject.getString("loginEdition");
						map.put(label, loginEdition);
						list.add(map);
						data.add(label);
					}

					mSpinner.attachDataSource(data);

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onError(Throwable ex, boolean isOnCallback) {

			}

			@Override
			public void onCancelled(CancelledException cex) {

			}

			@Override
			public void onFinished() {

			}
		});


		mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				String label = data.get(position);
				// The label is taken from data at the selected position and used as the key into
				// the map at that same position.
				chooseUserId(label, position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

	}

	/**
	 * In the example above, selecting position 1 gives label B, so userId becomes y; if the map
	 * has no such label, userId becomes null.
	 */
	private void chooseUserId(String label, int position) {
		Map<String, String> item = list.get(position);
		userId = item.get(label);
	}

	private void initListener() {
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// The first request asks the demo platform for manager credentials for the chosen
				// edition.
				CommonRequestParams rp1 = new CommonRequestParams("http://demo-platform.example/user/loginTestPlatform");
				rp1.addQueryStringParameter("loginRole", "manager");
				rp1.addQueryStringParameter("loginEdition", userId);

				x.http().post(rp1, new CommonHttpCallback(new HttpCallbackListener() {
					@Override
					public void onSuccess(JSONObject json, int resultCode, String result) {
						String user = null, name = null, password = null;
						try {
							// data is an ampersand-joined string such as
							// "userId=7&account=demo&password=p", which yields user 7, name demo
							// and password p. Unknown keys are ignored. A known key with no "="
							// throws and is caught per pair, so the other pairs are still read. A
							// value containing "=" keeps only the part before it. If the outer
							// JSON fails, all three stay null and the login below still runs.
							String[] split = new JSONObject(result).getString("data").split("&");

							for (int i = 0; i < split.length; i++) {
								String[] keyValue = split[i].split("=");
								try {
									String key = keyValue[0];

									if (key.equals("userId")) {
										user = keyValue[1];
									} else if (key.equals("account")) {
										name = keyValue[1];
									} else if (key.equals("password")) {
										password = keyValue[1];
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}

						CommonRequestParams rp = new CommonRequestParams(UrlUtil.getUrl("login"));
						rp.addQueryStringParameter("userId", user);
						rp.addQueryStringParameter("account", name);
						rp.addBodyParameter("password", password);
						rp.addQueryStringParameter("loginKind", "2");
						rp.addQueryStringParameter("clentType", "android");
						rp.addQueryStringParameter("macAddress",Global.MAC_ADDRESS);
						rp.addQueryStringParameter("phoneModel",Global.PHONE_MODEL);

						x.http().post(rp, CommonHttpCallback.getCallback(new HttpCallbackListener() {
							@Override
							public void onSuccess(JSONObject json, int resultCode, String result) {

								try {
									//region 更新文件地址
									if (json.getJSONObject("data").has("fileUrl")) {
										hasFileUrl = true;
										JSONObject fileUrl = json.getJSONObject("data").getJSONObject("fileUrl");
										String http_file_url = fileUrl.getString("HTTP_FILE_URL");
										String local_http_file_url = fileUrl.getString("LOCAL_HTTP_FILE_URL");

										if (!ValueUtil.isEmpty(local_http_file_url)) {
											if (!local_http_file_url.startsWith("http://"))
												local_http_file_url = "http://" + local_http_file_url;
											if (!local_http_file_url.endsWith("/"))
												local_http_file_url += "/";
											if (local_http_file_url.contains(Global.BASEURL))
												Global.FILEURL = local_http_file_url;
											else {
												Global.FILEURL = http_file_url;
												if (!Global.FILEURL.endsWith("/"))
													Global.FILEURL += "/";
											}
										} else {
											Global.FILEURL = http_file_url;
											if (!Global.FILEURL.endsWith("/"))
												Global.FILEURL += "/";
										}
									}
									//endregion
									//region 极光推送初始化
									String jpushAlias = json.getJSONObject("data").getString("jpushAlias");
									// The alias, these fields and id are required: a missing one
									// throws, which skips initJpush and loginEM, so the screen
									// never moves on.
									JSONArray jpushTag = json.getJSONObject("data").getJSONArray("jpushTag");
									Global.SIPADDRESS = json.getJSONObject("data").getString("sipAddress");
									Global.EXTEN = json.getJSONObject("data").getString("exten");
									Global.EXTENPWD = json.getJSONObject("data").getString("extenPwd");
									Global.SIPFlAG = json.getJSONObject("data").getBoolean("sipFlag");
									Global.CALLPREFIX = json.getJSONObject("data").getString("callprefix");
									Global.EMPLOYEE_ID = json.getJSONObject("data").getLong("id");
									Global.EMPLOYEE = json.getJSONObject("data");
									if (json.getJSONObject("data").has("employeeEncode"))
										Global.EMPLOYEE_ENCODE = json.getJSONObject("data").getString("employeeEncode");
									if (json.getJSONObject("data").has("deptEncode"))
										Global.EMPLOYEE_DEPTENCODE = json.getJSONObject("data").getString("deptEncode");
									// timeDelay is server time minus device time in milliseconds:
									// serverTime 1000500 read at local 1000000 stores 500. It is
									// added before the save, so the stored EMPLOYEE includes it.
									Global.EMPLOYEE.put("timeDelay", Global.EMPLOYEE.getLong("serverTime") - System.currentTimeMillis());
									Global.setSettingString("EMPLOYEE", Global.EMPLOYEE.toString());

									// authToken is optional; when it is absent, Global.TOKEN keeps
									// its previous value.
									if (json.getJSONObject("data").has("authToken"))
										Global.TOKEN = json.getJSONObject("data").getString("authToken");

									LoginActivity.initJpush(jpushAlias, jpushTag, getApplicationContext());

									// The chat login comes last; navigation to MainActivity
									// happens only from its callbacks.
									loginEM("123", "456");
									//endregion

								} catch (JSONException e) {
									e.printStackTrace();
								}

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
						}, LoginCode));


					}

					// Failures of the credential request are not handled, so nothing further runs
					// and userId stays as it is.
					@Override
					public void onError(int resultCode, String result) {

					}

					@Override
					public void onCancelled(Callback.CancelledException cex) {

					}

					@Override
					public void onFinished() {

					}
				}, 112));
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Success and error run the same steps: load local groups and conversations, fetch contacts,
	 * and register a new connection listener. A chat login failure therefore still leads to
	 * MainActivity.
	 */
	public void loginEM(String userName, String password) {
		EMClient.getInstance().login(userName, password, new EMCallBack() {
			@Override
			public void onSuccess() {

				Log.d("main", "登陆聊天服务器成功！");

				EMClient.getInstance().groupManager().loadAllGroups();
				EMClient.getInstance().chatManager().loadAllConversations();

				AddressBookStore store = new AddressBookStore();
				store.getContacts(new AddressBookStore.OnContactCallback() {

					@Override
					public void callback(Map<String, EaseUser> friendsMap) {
						// The contact map replaces Global.USER before navigation starts.
						Global.USER = friendsMap;
						initMainViewData();
						//完成初始化数据，跳转Main
					}
				});
				// A new listener is created on each call and stored in the static WbwyApp field
				// before it is registered.
				WbwyApp.mQXConnectionListener = new QXConnectionListener(getApplicationContext());
				EMClient.getInstance().addConnectionListener(WbwyApp.mQXConnectionListener);
			}

			@Override
			public void onProgress(int progress, String status) {

			}

			@Override
			public void onError(int code, String message) {

				Log.d("main", "登陆聊天服务器失败！");

				EMClient.getInstance().groupManager().loadAllGroups();
				EMClient.getInstance().chatManager().loadAllConversations();

				AddressBookStore store = new AddressBookStore();
				store.getContacts(new AddressBookStore.OnContactCallback() {

					@Override
					public void callback(Map<String, EaseUser> friendsMap) {
						Global.USER = friendsMap;
						initMainViewData();
						//完成初始化数据，跳转Main
					}
				});
				WbwyApp.mQXConnectionListener = new QXConnectionListener(getApplicationContext());
				EMClient.getInstance().addConnectionListener(WbwyApp.mQXConnectionListener);
			}
		});
	}

	/**
	 * toMain runs first and finishes this activity; the queued requests, at BG_TOP priority, write
	 * Global.MenuData_work, MenuData_support and FILEURL only when they complete, which can be
	 * after MainActivity has started.
	 */
	private void initMainViewData() {
		toMain();

		CommonRequestParams rp = new CommonRequestParams(UrlUtil.getUrl("menuWork"));
		rp.setPriority(Priority.BG_TOP);
		x.http().post(rp, new Callback.CommonCallback<String>() {
			@Override
			public void onSuccess(String result) {
				try {
					Global.MenuData_work = new JSONArray(result);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onError(Throwable ex, boolean isOnCallback) {

			}

			@Override
			public void onCancelled(CancelledException cex) {

			}

			@Override
			public void onFinished() {

			}
		});

		CommonRequestParams rp1 = new CommonRequestParams(UrlUtil.getUrl("menuSupport"));
		rp1.setPriority(Priority.BG_TOP);
		x.http().post(rp1, new Callback.CommonCallback<String>() {
			@Override
			public void onSuccess(String result) {
				try {
					Global.MenuData_support = new JSONArray(result);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onError(Throwable ex, boolean isOnCallback) {

			}

			@Override
			public void onCancelled(CancelledException cex) {

			}

			@Override
			public void onFinished() {

			}
		});

		ModuleUtil.initModules();

		//region 获取文件服务器的地址
		if (!hasFileUrl) {
			// Runs only when the login response had no fileUrl. Each HTTP_FILE_URL entry sets
			// FILEURL with "/" always appended, so the last match wins; with no match, FILEURL is
			// unchanged.
			CommonRequestParams rp2 = new CommonRequestParams(UrlUtil.getUrl("base/getConfigParams"));
			x.http().post(rp2, new Callback.CommonCallback<String>() {
				@Override
				public void onSuccess(String result) {

					try {
						JSONArray jsonArray = new JSONArray(result);
						for (int i = 0; i < jsonArray.length(); i++) {
							if ("HTTP_FILE_URL".equals(jsonArray.getJSONObject(i).getString("paramName"))) {
								String paramValue = jsonArray.getJSONObject(i).getString("paramValue");
								Global.FILEURL = paramValue + "/";
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}

				}

				@Override
				public void onError(Throwable ex, boolean isOnCallback) {

				}

				@Override
				public void onCancelled(CancelledException cex) {

				}

				@Override
				public void onFinished() {

				}
			});
		}
		//endregion
	}

	/**
	 * Finishing here removes this screen from the back stack, so Back from MainActivity leads to
	 * DemoActivity.
	 */
	private void toMain() {
		Intent i = new Intent(this, MainActivity.class);
		startActivity(i);
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Undoes the ExitAppUtils registration made in onCreate.
		ExitAppUtils.getInstance().delActivity(this);
	}
}
