/*
 * Shows the support menu as a grid of icon tiles and turns a tap on a tile into the screen for
 * that menu entry. The menu is a JSON array held in Global.MenuData_support. The fragment points
 * its own menu field at that array, the adapter draws from the field, and the click handler reads
 * the global directly, so both must refer to the same array. onResume fetches the menu from the
 * server only while the global array is empty. The scan tile starts a barcode capture, and its
 * result is looked up in three stores in turn.
 */
package com.talvidor.crmv.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.activity.CaptureActivity;
import com.intsig.openapilib.OpenApi;
import com.intsig.openapilib.OpenApiParams;
import com.talvidor.crmv.Global;
import com.talvidor.crmv.R;
import com.talvidor.crmv.common.CommonRequestParams;
import com.talvidor.crmv.listener.OnStoreLoadListener;
import com.talvidor.crmv.store.BaseStore;
import com.talvidor.crmv.util.ModuleUtil;
import com.talvidor.crmv.util.StoreUtil;
import com.talvidor.crmv.util.UrlUtil;
import com.talvidor.crmv.widget.WaitDialog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.fragment_suppurt)
public class SupportFragment extends Fragment {
	public String TAG = "SupportFragment";
	/**
	 * Filled by the xUtils view injection done in onCreateView, so it is null until that call
	 * returns.
	 */
	@ViewInject(R.id.myGridView)
	private GridView gridView;
	/**
	 * Created in initViews. refreshData calls notifyDataSetChanged on it, so it must exist before
	 * any fetch completes.
	 */
	private MenuAdapter adapter;

	/**
	 * Rows drawn by MenuAdapter. The empty default keeps getCount at zero until initViews replaces
	 * it with the global menu array. From then on it is the same object as
	 * Global.MenuData_support, not a copy.
	 */
	private JSONArray menu = new JSONArray();
	/**
	 * Holds the wait dialog of the latest refreshData call. The request callbacks dismiss their
	 * own final reference instead of reading this field.
	 */
	private WaitDialog dialog;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		// xUtils inflates the layout named in @ContentView and fills the @ViewInject fields, which
		// initViews and initListeners rely on.
		return x.view().inject(this, inflater, container);
	}

	/**
	 * Runs after onCreateView, so gridView is already injected when views and listeners are set up
	 * here.
	 */
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Log.i(TAG, "创建support");
		// On a restore, the entry under this key is dropped from the bundle before the views are
		// built. A fresh launch passes null and skips this step.
		if (savedInstanceState != null) {
			String FRAGMENTS_TAG = "Android:support:fragments";
			savedInstanceState.remove(FRAGMENTS_TAG);
		}
		// The adapter has to exist before onResume, which follows this callback, may call
		// refreshData and notify it.
		initViews();
		initListeners();
	}

	private void initViews() {
		// Takes whatever menu the global already holds, possibly an empty one. onResume fills it
		// later when it is empty.
		menu = Global.MenuData_support;
		adapter = new MenuAdapter();
		gridView.setAdapter(adapter);
	}

	/**
	 * Fetches the support menu by POST to the URL resolved for menuSupport. When the body parses
	 * as a JSON array, it replaces the global menu and redraws the grid. The wait dialog is shown
	 * before the request and dismissed on success, on a parse failure and on a network error.
	 */
	private void refreshData() {
		// Kept in a final local so each callback dismisses the dialog of its own request, even if
		// a later refresh overwrites the dialog field.
		final WaitDialog waitDialog = new WaitDialog(getActivity(), "正在加载...");
		dialog = waitDialog;
		waitDialog.show();
		CommonRequestParams rp = new CommonRequestParams(
				UrlUtil.getUrl("menuSupport"));
		x.http().post(rp, new Callback.CommonCallback<String>() {
			public void onCancelled(CancelledException cex) {
			}


			@Override
			public void onSuccess(String result) {
				try {
					// The global is set first and menu is then pointed at it, which keeps the
					// adapter and the click handler on one array. A body that is not a JSON array
					// throws before either is changed, so the old menu stays.
					Global.MenuData_support = new JSONArray(result);
					menu = Global.MenuData_support;
					adapter.notifyDataSetChanged();
					gridView.invalidate();
					waitDialog.dismiss();
				} catch (JSONException e) {
					e.printStackTrace();
					waitDialog.dismiss();
				}
			}

			@Override
			public void onError(Throwable ex, boolean isOnCallback) {
				// A network failure leaves the menu as it was. While it stays empty, the next
				// onResume requests it again.
				waitDialog.dismiss();
			}

			@Override
			public void onFinished() {
			}
		});
	}

	/**
	 * Routes each tap by the tapped entry's moduleId, where position i indexes
	 * Global.MenuData_support. Most branches ask Global.createIntent for a ListActivity intent
	 * built from a module name and a view id, add title and menuId, and start it only when the
	 * intent is not null. A few branches open dedicated activities or the card scanner instead.
	 */
	public void initListeners() {
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
									int i, long l) {
				Intent intent = null;
				try {
					// Starts empty, so list branches pass the string {} as initSearchValues. Only
					// my_pick adds a key to it.
					JSONObject initSearchValues = new JSONObject();
					// Each entry must carry moduleId, title and id. id is read with getLong, so it
					// must be numeric. A missing or bad value throws JSONException before any
					// intent is built.
					JSONObject item = Global.MenuData_support.getJSONObject(i);
					String module = item.getString("moduleId");
					String title = item.getString("title");
					long id = item.getLong("id");
					// Each list branch maps the menu's snake_case moduleId to a module name and a
					// view id that are written out in that branch. They are not computed from the
					// moduleId.
					if ("knowledge".equals(module)) {
						intent = Global.createIntent("knowledge",
								"knowledgemlist", ListActivity.class,
								getActivity());
						// createIntent may return null, in which case the tap does nothing. Every
						// list branch guards startActivity with this check.
						if (intent != null) {
							intent.putExtra("title", title);
							intent.putExtra("menuId", id);
							startActivity(intent);
						}
					} else if ("bulletin".equals(module)) {
						intent = Global.createIntent("bulletin", "bulletinmlist",
								ListActivity.class, getActivity());
						if (intent != null) {
							intent.putExtra("title", title);
							intent.putExtra("menuId", id);
							startActivity(intent);
						}
					} else if ("employee".equals(module)) {
						intent = Global.createIntent("employee", "employeemlist",
								ListActivity.class, getActivity());
						if (intent != null) {
							intent.putExtra("title", title);
							intent.putExtra("menuId", id);
							startActivity(intent);
						}
					}else if ("leave_apply".equals(module)) {
						intent = Global.createIntent("leaveApply", "leaveApplymlist",
								ListActivity.class, getActivity());
						if (intent != null) {
							intent.putExtra("title", title);
							intent.putExtra("menuId", id);
							startActivity(intent);
						}
					}
					else if ("goout_apply".equals(module)) {
						intent = Global.createIntent("goOutApply", "goOutApplymlist",
								ListActivity.class, getActivity());
						if (intent != null) {
							intent.putExtra("title", title);
							intent.putExtra("menuId", id);
							startActivity(intent);
						}
					}
					else if ("business_trip_apply".equals(module)) {
						intent = Global.createIntent("businessTripApply", "businessTripApplymlist",
								ListActivity.class, getActivity());
						if (intent != null) {
							intent.putExtra("title", title);
							intent.putExtra("menuId", id);
							startActivity(intent);
						}
					}
					else if ("overtime_apply".equals(module)) {
						intent = Global.createIntent("overtimeApply", "overtimeApplymlist",
								ListActivity.class, getActivity());
						if (intent != null) {
							intent.putExtra("title", title);
							intent.putExtra("menuId", id);
							startActivity(intent);
						}
					}
					else if ("fare_claims".equals(module)) {
						intent = Global.createIntent("fareClaims", "fareclaimsmlist",
								ListActivity.class, getActivity());
						if (intent != null) {
							intent.putExtra("title", title);
							intent.putExtra("menuId", id);
							startActivity(intent);
						}
					}
					else if ("plan_summary".equals(module)) {
						intent = Global.createIntent("planSummary", "plansummarymlistday",
								ListActivity.class, getActivity());
						if (intent != null) {
							intent.putExtra("title", title);
							intent.putExtra("menuId", id);
							startActivity(intent);
						}
					}

					else if ("attendance_data".equals(module)) {
						// Attendance and schedule build their intent directly rather than through
						// Global.createIntent, so they start without a null check, carrying title
						// and menuId.
						Intent intent1 = new Intent(getActivity(),
								AttendenceActivity.class);
						intent1.putExtra("title", title);
						intent1.putExtra("menuId", id);

						startActivity(intent1);
					} else if ("schedule".equals(module)) {
						Intent intent1 = new Intent(getActivity(),
								ScheduleActivity.class);
						intent1.putExtra("title", title);
						intent1.putExtra("menuId", id);

						startActivity(intent1);
					} else if ("device_archive".equals(module)) {
						intent = Global.createIntent("deviceArchive",
								"devicearchivemlist", ListActivity.class,
								getActivity());
						if (intent != null) {
							// From this branch onward, list intents also carry initSearchValues,
							// which is {} here.
							intent.putExtra("initSearchValues",initSearchValues.toString());
							intent.putExtra("title", title);
							intent.putExtra("menuId", id);
							startActivity(intent);
						}

					} else if ("my_pick".equals(module)) {
						// Restricts the pick list with myConfirm set to true, so initSearchValues
						// becomes {"myConfirm":true}.
						initSearchValues.put("myConfirm", true);
						// Pick the task list depending on which task modules the menu offers
						int length = Global.MenuData_support.length();
						boolean isHasRepair = false;
						boolean isHasInstall = false;
						// Scans every menu entry, not just the tapped one. Example: moduleIds
						// [repair_task, my_pick] set only isHasRepair, so the repairTask list
						// opens with HASONEPICK true. With both install_task and repair_task
						// present, the installTask list opens without HASONEPICK.
						for (int n = 0; n < length; n++) {
							JSONObject jsonObject = Global.MenuData_support
									.getJSONObject(n);
							String moduleId = jsonObject.getString("moduleId");
							if (moduleId.equals("install_task")){
								isHasInstall = true;
							}else if (moduleId.equals("repair_task")){
								isHasRepair = true;
							}
						}
						if (isHasInstall && isHasRepair){
							intent = Global.createIntent("installTask",
									"installTaskmlist", GetOrderListHActivity.class,
									getActivity());
							// return leaves onItemClick entirely when createIntent gives null, so
							// no extras are put and nothing starts.
							if (intent == null) return;
						}else if (isHasRepair){
							intent = Global.createIntent("repairTask",
									"repairTaskmlist", GetOrderListHActivity.class,
									getActivity());
							if (intent == null) return;
							intent.putExtra("HASONEPICK", true);
						}else if (isHasInstall){
							intent = Global.createIntent("installTask",
									"installTaskmlist", GetOrderListHActivity.class,
									getActivity());
							if (intent == null) return;
							intent.putExtra("HASONEPICK", true);
						}
						// If neither task module is in the menu, intent is still null and nothing
						// starts. This branch puts ispick but no menuId.
						if (intent != null) {
							intent.putExtra("initSearchValues",initSearchValues.toString());
							intent.putExtra("title", title);
							intent.putExtra("ispick", true);
							startActivity(intent);
						}
					} else if ("install_task".equals(module)) {
						intent = Global.createIntent("installTask",
								"installtaskmlist", ListActivity.class,
								getActivity());
						if (intent != null) {
							intent.putExtra("initSearchValues",initSearchValues.toString());
							intent.putExtra("title", title);
							intent.putExtra("menuId", id);
							startActivity(intent);
						}

					} else if ("repair_task".equals(module)) {
						intent = Global.createIntent("repairTask",
								"repairtaskmlist", ListActivity.class,
								getActivity());
						if (intent != null) {
							intent.putExtra("initSearchValues",
									initSearchValues.toString());
							intent.putExtra("title", title);
							intent.putExtra("menuId", id);
							startActivity(intent);
						}
					} else if ("maintain_task".equals(module)) {
						intent = Global.createIntent("maintainTask",
								"maintaintaskmlist", ListActivity.class,
								getActivity());
						if (intent != null) {
							intent.putExtra("initSearchValues",
									initSearchValues.toString());
							intent.putExtra("title", title);
							intent.putExtra("menuId", id);
							startActivity(intent);
						}
					} else if ("outsite_record".equals(module)) {
						// Opened with no extras, unlike attendance and schedule, which receive
						// title and menuId.
						Intent intent1 = new Intent(getContext(),
								OutsideRecordActivity.class);
						startActivity(intent1);
					}else if ("customer_appraise".equals(module)) {
						Intent intent1 = Global.createIntent("customerAppraise", "customerappraisemlist",
								ListActivity.class,
								getActivity());
						if (intent1 != null) {
							intent1.putExtra("initSearchValues",
									initSearchValues.toString());
							intent1.putExtra("title", title);
							intent1.putExtra("menuId", id);
							startActivity(intent1);
						}
					} else if ("scan".equals(module)) {
						// Request code 1 is the value onActivityResult checks before treating the
						// returned extras as a scanned code.
						Intent intent1 = new Intent(getActivity(),
								CaptureActivity.class);
						startActivityForResult(intent1, 1);
					} else if ("customer".equals(module)) {
						Intent intent1 = Global.createIntent("customer",
								"customermlist", ListActivity.class,
								getActivity());
						if (intent1 != null) {
							intent1.putExtra("initSearchValues",
									initSearchValues.toString());
							intent1.putExtra("title", title);
							intent1.putExtra("menuId", id);
							startActivity(intent1);
						}
					} else if ("contact".equals(module)) {
						Intent intent1 = Global.createIntent("contact",
								"contactmlist", ListActivity.class,
								getActivity());
						if (intent1 != null) {
							intent1.putExtra("initSearchValues",
									initSearchValues.toString());
							intent1.putExtra("title", title);
							intent1.putExtra("menuId", id);
							startActivity(intent1);
						}
					} else if ("customer_follow".equals(module)) {
						Intent intent1 = Global.createIntent("customerFollow",
								"customerfollowmlist", ListActivity.class,
								getActivity());
						if (intent1 != null) {
							intent1.putExtra("initSearchValues",
									initSearchValues.toString());
							intent1.putExtra("title", title);
							intent1.putExtra("menuId", id);
							startActivity(intent1);
						}
					}

					else if ("install_order".equals(module)) {
						Intent intent1 = Global.createIntent("installOrder",
								"installordermlist", ListActivity.class,
								getActivity());
						if (intent1 != null) {
							intent1.putExtra("initSearchValues",
									initSearchValues.toString());
							intent1.putExtra("title", title);
							intent1.putExtra("menuId", id);
							startActivity(intent1);
						}
					} else if ("remaintain_order".equals(module)) {
						Intent intent1 = Global.createIntent("remaintainOrder",
								"remaintainordermlist", ListActivity.class,
								getActivity());
						if (intent1 != null) {
							intent1.putExtra("initSearchValues",
									initSearchValues.toString());
							intent1.putExtra("title", title);
							intent1.putExtra("menuId", id);
							startActivity(intent1);
						}
					} else if ("finance_income".equals(module)) {
						Intent intent1 = Global.createIntent("financeIncome",
								"financeincomemlist", ListActivity.class,
								getActivity());
						if (intent1 != null) {
							intent1.putExtra("initSearchValues",
									initSearchValues.toString());
							intent1.putExtra("title", title);
							intent1.putExtra("menuId", id);
							startActivity(intent1);
						}
					}

					else if ("contract_order".equals(module)) {
						Intent intent1 = Global.createIntent("contractOrder",
								"contractordermlist", ListActivity.class,
								getActivity());
						if (intent1 != null) {
							intent1.putExtra("initSearchValues",
									initSearchValues.toString());
							intent1.putExtra("title", title);
							intent1.putExtra("menuId", id);
							startActivity(intent1);
						}
					} else if ("sale_chance".equals(module)) {
						Intent intent1 = Global.createIntent("saleChance",
								"saleChancemlist", ListActivity.class,
								getActivity());
						if (intent1 != null) {
							intent1.putExtra("initSearchValues",
									initSearchValues.toString());
							intent1.putExtra("title", title);
							intent1.putExtra("menuId", id);
							startActivity(intent1);
						}
					} else if ("sale_chance_follow".equals(module)) {
						Intent intent1 = Global.createIntent("saleChanceFollow",
								"saleChanceFollowmlist", ListActivity.class,
								getActivity());
						if (intent1 != null) {
							intent1.putExtra("initSearchValues",
									initSearchValues.toString());
							intent1.putExtra("title", title);
							intent1.putExtra("menuId", id);
							startActivity(intent1);
						}
					} else if ("customer_check".equals(module)) {
						Intent intent1 = Global.createIntent("customerCheck",
								"customerCheckMlist", ListActivity.class,
								getActivity());
						if (intent1 != null) {
							intent1.putExtra("initSearchValues",
									initSearchValues.toString());
							intent1.putExtra("title", title);
							intent1.putExtra("menuId", id);
							startActivity(intent1);
						}
					} else if ("call".equals(module)) {
						Intent intent2 = new Intent(getActivity(),
								CenterCallActivity.class);
						startActivity(intent2);
					} else if ("my_task_wf".equals(module)) {
						// Builds the ListActivity intent by hand instead of through
						// Global.createIntent. It sets the module and viewId extras itself and
						// loads the module settings first.
						Intent intent2 = new Intent(getActivity(),
								ListActivity.class);
						intent2.putExtra("module", "myTaskWF");
						intent2.putExtra("viewId", "myTaskWfMlist");
						String module1 = "myTaskWF";
						// Reads the saved settings string for myTaskWF. When it does not parse as
						// JSON, the exception is printed, and the module-map check below decides
						// what happens.
						String locModuleSet = Global
								.getSettingString("WCB_MODULE_" + module1);
						try {
							Global.initModuleSet(new JSONObject(locModuleSet),
									module1);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						// If myTaskWF is still not in the module map, getModuleSet is called and
						// an unknown-module message is shown. The list does not open on this tap.
						if (!ModuleUtil.getModuleMap()
								.containsKey(module1)) {
							Global.getModuleSet(module1);
							Global.showMessage(x.app().getString(R.string.unknowmodule));
						} else {
							// The literal view id ends in Mlist, not MView, so readOnly is put as
							// false.
							if ("myTaskWfMlist".endsWith("MView")) {
								intent2.putExtra("readOnly", true);
							} else {
								intent2.putExtra("readOnly", false);
							}
							intent2.putExtra("initSearchValues",
									initSearchValues.toString());
							intent2.putExtra("title", title);
							startActivity(intent2);
						}
					} else if ("customer_serve".equals(module)) {
						Intent intent2 = Global.createIntent("customerServe",
								"customerServeMlist", ListActivity.class,
								getActivity());
						if (intent2 != null) {
							intent2.putExtra("initSearchValues",
									initSearchValues.toString());
							intent2.putExtra("title", title);
							intent2.putExtra("menuId", id);
							startActivity(intent2);
						}
					} else if ("customer_revisit".equals(module)) {
						Intent intent2 = Global.createIntent("customerRevisit",
								"customerRevisitMlist", ListActivity.class,
								getActivity());
						if (intent2 != null) {
							intent2.putExtra("initSearchValues",
									initSearchValues.toString());
							intent2.putExtra("title", title);
							intent2.putExtra("menuId", id);
							startActivity(intent2);
						}
					}else if ("scan_card".equals(module)) {
						// Card scanning goes through the OpenApi library. It needs the host app
						// installed and that app's OpenApi support, and it shows a separate
						// message for each missing condition.
						OpenApi openApi = OpenApi.instance(Global.CAMCARDAPIKEY);
						boolean camCardInstalled = openApi.isCamCardInstalled(getActivity()
								.getApplicationContext());
						boolean openApiSupported = openApi.isExistAppSupportOpenApi(getActivity()
								.getApplicationContext());
						Log.e("名片扫描",camCardInstalled+"::"+openApiSupported);
						if (camCardInstalled){
							if (openApiSupported){
								// Double-brace initialisation creates an anonymous OpenApiParams
								// subclass. Its initializer sets an empty recognize language and
								// asks for the cropped image to be returned.
								OpenApiParams params = new OpenApiParams(){{
									setRecognizeLanguage("");
									setReturnCropImage(true);
								}};
								// Request code 2 is passed together with the activity. This
								// fragment's onActivityResult acts only on code 1.
								openApi.recognizeCardByCapture(getActivity(),2,params);
							}else {
								Global.showMessage("请打开名片全能王");
							}
						}else {
							Global.showMessage("未下载名片全能王，请下载。。");
						}
					}

					else {
						// A moduleId with no branch of its own is converted by
						// Global.transformModule, and the view id is that result plus Mlist. If
						// createIntent returns null, the tap has no effect.
						Intent intent2 = Global.createIntent(Global.transformModule(module),
								Global.transformModule(module) + "Mlist",
								ListActivity.class, getActivity());
						if (intent2 != null) {
							intent2.putExtra("initSearchValues",
									initSearchValues.toString());
							intent2.putExtra("title", title);
							intent2.putExtra("menuId", id);
							startActivity(intent2);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Acts only on RESULT_OK with request code 1, the code the scan tile uses. Every result,
	 * handled or not, is still passed to super afterwards. The scanned text arrives in the result
	 * extra.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == getActivity().RESULT_OK && requestCode == 1) {
			Bundle bundle = data.getExtras();
			final String result = bundle.getString("result");
			Log.e("result", result);
			// Look the scanned device number up in repair tasks, then maintain tasks, then device archives
			try {
				// The same filter is sent to a store and, when that store returns rows, passed on
				// as initSearchValues. The opened list therefore shows the rows just found.
				JSONObject params = new JSONObject();
				params.put("encyDeviceNo", result);
				params.put("myAll", true);
				// If a store is null, the chain stops silently at that step and no message is
				// shown.
				BaseStore scanStore = StoreUtil.getStore("repairTask");
				if (null != scanStore) {
					scanStore.load(1, params, false,
							new OnStoreLoadListener() {
								@Override
								public void onLoaded(boolean success) {
									// Only the row count is checked, not the success flag. Zero
									// rows, whether from no match or a failed load, moves the
									// lookup on to the next store.
									if (scanStore.datas.length() > 0) {
										try {
											Intent i = Global.createIntent(
													"repairTask",
													"repairTaskMList",
													ListActivity.class,
													getContext());
											if (null != i) {
												i.putExtra(
														"initSearchValues",
														params.toString());
												startActivity(i);
											}

										} catch (Exception e) {
											e.printStackTrace();
										}
									} else {
										try {
											// Each nested listener declares its own params and
											// scanStore, shadowing the outer ones. Each level
											// therefore reads its own store's rows and passes its
											// own filter.
											JSONObject params = new JSONObject();
											params.put("encyDeviceNo", result);
											params.put("myAll", true);
											BaseStore scanStore = StoreUtil
													.getStore("maintainTask");
											if (null != scanStore) {
												scanStore
														.load(1,
																params,
																false,
																new OnStoreLoadListener() {
																	@Override
																	public void onLoaded(
																			boolean success) {
																		if (scanStore.datas
																				.length() > 0) {
																			try {
																				Intent i = Global
																						.createIntent(
																								"maintainTask",
																								"maintainTaskMList",
																								ListActivity.class,
																								getContext());
																				if (null != i) {
																					i.putExtra(
																							"initSearchValues",
																							params.toString());
																					startActivity(i);
																				}

																			} catch (Exception e) {
																				e.printStackTrace();
																			}
																		} else {
																			try {
																				JSONObject params = new JSONObject();
																				params.put(
																						"encyDeviceNo",
																						result);
																				params.put(
																						"myAll",
																						true);
																				BaseStore scanStore = StoreUtil
																						.getStore("deviceArchive");
																				if (null != scanStore) {
																					scanStore
																							.load(1,
																									params,
																									false,
																									new OnStoreLoadListener() {
																										@Override
																										public void onLoaded(
																												boolean success) {
																											// Last step of the chain. With rows, the device
																											// archive list opens. With none, the norecord string
																											// is shown, which is the only feedback for a code
																											// found nowhere.
																											if (scanStore.datas
																													.length() > 0) {
																												try {
																													Intent i = Global
																															.createIntent(
																																	"deviceArchive",
																																	"deviceArchiveMList",
																																	ListActivity.class,
																																	getContext());
																													if (null != i) {
																														i.putExtra(
																																"initSearchValues",
																																params.toString());
																														startActivity(i);
																													}

																												} catch (Exception e) {
																													e.printStackTrace();
																												}
																											} else
																											Global
																													.showMessage(getString(R.string.norecord));
																										}
																									});
																				}
																			} catch (JSONException e) {
																				e.printStackTrace();
																			}

																		}
																	}
																});
											}
										} catch (JSONException e) {
											e.printStackTrace();
										}

									}
								}
							});
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// The lookups run asynchronously, so super is called before any store has answered.
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Refetches only while the global menu has no entries. Example: a server reply of [] parses
	 * fine but leaves the length at 0, so every later resume requests the menu again. A reply with
	 * entries stops further fetches, because the array lives in Global.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (Global.MenuData_support.length() == 0)
			refreshData();

	}

	/**
	 * Draws the menu field as grid tiles. Each position's title becomes the label and its moduleId
	 * picks the icon. It reads menu, not the global, so a new array shows only after menu is
	 * reassigned and notifyDataSetChanged is called.
	 */
	private class MenuAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return menu.length();
		}

		@Override
		public Object getItem(int i) {
			// Returns null when menu.get throws, for example for a position past the end.
			try {
				return menu.get(i);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		public long getItemId(int i) {
			// Uses the position as the id. The click handler looks entries up by position and
			// ignores this value.
			return i;
		}

		@Override
		public View getView(int i, View view, ViewGroup viewGroup) {
            // A new ninebox_item is inflated on each call, and the passed-in view is not used.
            View tmpView = getActivity().getLayoutInflater().inflate(
                    R.layout.ninebox_item, null);
            TextView textView = (TextView) tmpView
                    .findViewById(R.id.itemTextView);
			ImageView imageView = (ImageView) tmpView
					.findViewById(R.id.ItemImageView);
            try {
                // The title is set before moduleId is read. An entry missing moduleId still shows
                // its label but keeps the layout's own icon, because the exception skips every
                // image branch.
                JSONObject obj = menu.getJSONObject(i);
                textView.setText(obj.getString("title"));
                String module = obj.getString("moduleId");
                // Icons are matched by exact moduleId. The list names more modules than the click
                // handler does. Any moduleId not listed falls through to order_default_module.
                if ("knowledge".equals(module)) {
					imageView.setBackgroundResource(R.mipmap.support_knowledge);
				} else if ("bulletin".equals(module)) {
					imageView.setBackgroundResource(R.mipmap.support_bulletin);
				}else if ("employee".equals(module)) {
					imageView.setBackgroundResource(R.mipmap.support_employee);
				}else if ("leave_apply".equals(module)) {
					imageView.setBackgroundResource(R.mipmap.support_leave_apply);
				}else if ("goout_apply".equals(module)) {
					imageView.setBackgroundResource(R.mipmap.support_goout_apply);
				}else if ("business_trip_apply".equals(module)) {
					imageView.setBackgroundResource(R.mipmap.support_business_trip_apply);
				}
				else if ("overtime_apply".equals(module)) {
					imageView.setBackgroundResource(R.mipmap.support_overtime_apply);
				}
				else if ("fare_claims".equals(module)) {
					imageView.setBackgroundResource(R.mipmap.support_fare_claims);
				}
				else if ("attendance_data".equals(module)) {
					imageView.setBackgroundResource(R.mipmap.support_attendance_data);
				}
				else if ("plan_summary".equals(module)) {
					imageView.setBackgroundResource(R.mipmap.support_plan_summary);
				}else if ("phone_book".equals(module)) {
					imageView.setBackgroundResource(R.mipmap.support_phone_book);
				}else if ("schedule".equals(module)) {
					imageView.setBackgroundResource(R.mipmap.support_schedule);
				} else if ("device_archive".equals(module)) {
					imageView.setBackgroundResource(R.mipmap.order_device_archive);
				} else if ("my_pick".equals(module)) {
					imageView.setBackgroundResource(R.mipmap.order_my_pick);
				}else if ("install_task".equals(module)) {
					imageView.setBackgroundResource(R.mipmap.order_install_task);
				} else if ("repair_task".equals(module)) {
					imageView.setBackgroundResource(R.mipmap.order_repair_task);
				}else if ("maintain_task".equals(module)) {
					imageView.setBackgroundResource(R.mipmap.order_maintain_task);
				}
				else if ("outsite_record".equals(module)) {
					imageView.setBackgroundResource(R.mipmap.order_outside_record);
				}else if ("customer_appraise".equals(module)) {
					imageView.setBackgroundResource(R.mipmap.order_customer_appraise);
				}
				else if ("scan".equals(module)) {
					imageView.setBackgroundResource(R.mipmap.order_scan);
				}
				else if ("customer".equals(module)) {
					imageView.setBackgroundResource(R.mipmap.order_customer);
				} else if ("customer_follow".equals(module)) {
					imageView.setBackgroundResource(R.mipmap.order_customer_follow);
				}else if ("contact".equals(module)) {
					imageView.setBackgroundResource(R.mipmap.order_contact);
				}
				else if ("install_order".equals(module)) {
					imageView.setBackgroundResource(R.mipmap.order_install_order);
				}else if ("remaintain_order".equals(module)) {
					imageView.setBackgroundResource(R.mipmap.order_remaintain_order);
				}
				else if ("finance_income".equals(module)) {
					imageView.setBackgroundResource(R.mipmap.order_finance_income);
				}
				else if ("contract_order".equals(module)) {
					imageView.setBackgroundResource(R.mipmap.order_contract_order);
				}
				else if ("sale_chance".equals(module)) {
					imageView.setBackgroundResource(R.mipmap.order_sale_chance);
				}
				else if ("sale_chance_follow".equals(module)) {
					imageView.setBackgroundResource(R.mipmap.order_sale_chance_follow);
				}else if ("scan_card".equals(module)) {
					imageView.setBackgroundResource(R.mipmap.order_scan_card);
				}
				else if ("customer_check".equals(module)) {
					imageView.setBackgroundResource(R.mipmap.order_customer_check);
				}
				else if ("call".equals(module)) {
					imageView.setBackgroundResource(R.mipmap.order_call);
				}
				else if ("my_task_wf".equals(module)) {
					imageView.setBackgroundResource(R.mipmap.order_my_task_wf);
				}
				else if ("customer_serve".equals(module)) {
					imageView.setBackgroundResource(R.mipmap.order_customer_serve);
				}else if ("customer_revisit".equals(module)) {
					imageView.setBackgroundResource(R.mipmap.order_customer_revisit);
				}else if ("chance_task".equals(module)) {
					imageView.setBackgroundResource(R.mipmap.order_chance_task);
				}else if ("chance_task_feedback".equals(module)) {
					imageView.setBackgroundResource(R.mipmap.order_chance_task_feedback);
				}
				else if ("out_storage".equals(module)) {
					imageView.setBackgroundResource(R.mipmap.order_out_storage);
				}
				else if ("project".equals(module)) {
					imageView.setBackgroundResource(R.mipmap.order_project);
				}
				else if ("project_follow".equals(module)) {
					imageView.setBackgroundResource(R.mipmap.order_project_follow);
				}else if ("project_task".equals(module)) {
					imageView.setBackgroundResource(R.mipmap.order_project_task);
				}else if ("project_task_feedback".equals(module)) {
					imageView.setBackgroundResource(R.mipmap.order_project_task_feedback);
				}
				else if ("course_detail".equals(module)) {
					imageView.setBackgroundResource(R.mipmap.order_course_detail);
				}
				else if ("contract_order_follow".equals(module)) {
					imageView.setBackgroundResource(R.mipmap.order_contract_order_follow);
				}
				else if ("sale_chance_share".equals(module)) {
					imageView.setBackgroundResource(R.mipmap.order_sale_chance_share);
				}
				else if ("customer_share".equals(module)) {
					imageView.setBackgroundResource(R.mipmap.order_customer_share);
				}
				else if ("product".equals(module)) {
					imageView.setBackgroundResource(R.mipmap.order_work_product);
				}
				else if ("customer_complaints".equals(module)) {
					imageView.setBackgroundResource(R.mipmap.order_customer_complian);
				}
				else if ("customer_serve_feed_back".equals(module)) {
					imageView.setBackgroundResource(R.mipmap.order_server_feedback);
				}
				else if ("delivery".equals(module)) {
					imageView.setBackgroundResource(R.mipmap.order_delivery);
				}
				else if ("invoice".equals(module)) {
					imageView.setBackgroundResource(R.mipmap.order_invoice);
				}
				else if ("contract_order_income".equals(module)) {
					imageView.setBackgroundResource(R.mipmap.order_contract_order_income);
				}
				else if ("agree_ment".equals(module)) {
					imageView.setBackgroundResource(R.mipmap.order_agree_ment);
				}
				else if ("purchase_order_pay".equals(module)) {
					imageView.setBackgroundResource(R.mipmap.order_purchase_order_pay);
				}
				else if ("purchase_order".equals(module)) {
					imageView.setBackgroundResource(R.mipmap.order_purchase_order);
				}
				 else {
					imageView.setBackgroundResource(R.mipmap.order_default_module);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
            return tmpView;
		}

		/**
		 * Returns the live array the adapter draws from, not a copy, so changes to it affect the
		 * grid after the next notify.
		 */
		public JSONArray getData() {
			return menu;
		}
	}
}
