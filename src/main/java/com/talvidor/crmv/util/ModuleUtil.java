/*
 * Downloads and caches the module configuration, the data dictionary and the courier company list,
 * and turns each module's JSON into a ModuleModel kept in the static moduleMap. initModules fires
 * three independent requests: a dictionary version check that calls downloadOptions when needed,
 * the courier list, and the module version list. getModulesVersion parses a version list and also
 * grows Global.MODULESSERVICE, MODULESLOCAL and MODULESCONTRAL, which transformModule then uses to
 * map ids between the service and local naming forms. Changed or uncached modules are fetched by
 * getModuleSet, parsed by initModuleSet on one single-thread executor, and written through one
 * editor that is applied when moduleDone reaches moduleTotal.
 */
package com.talvidor.crmv.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.talvidor.crmv.Global;
import com.talvidor.crmv.common.CommonHttpCallback;
import com.talvidor.crmv.common.CommonRequestParams;
import com.talvidor.crmv.listener.HttpCallbackListener;
import com.talvidor.crmv.model.MenuModel;
import com.talvidor.crmv.model.ModuleModel;
import com.talvidor.crmv.model.OperationModel;
import com.talvidor.crmv.model.SelectionModel;
import com.talvidor.crmv.model.ViewModel;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.common.task.Priority;
import org.xutils.x;

public class ModuleUtil {

	/**
	 * Filled by initModuleSet, keyed by the local-form module id; initModules replaces the whole
	 * map before it queues new downloads.
	 */
	public static HashMap<String, ModuleModel> moduleMap = new HashMap<String, ModuleModel>();
	public static final String MODULEKEY = "WCB_MODULE_";
	private static final String OPTIONSVERSIONKEY = "WCB_OPTIONS_VERSION";
	private static final String MODULEVERSIONKEY = "WCB_MODULE_VERSION";
	private static final String OPTIONSDATA = "OPTIONS_DATA";

	/**
	 * moduleTotal is the number of service modules, and moduleDone counts those that are cached,
	 * have no server version, or have had their download answered; the shared editor is applied
	 * only when the two are equal.
	 */
	private static int moduleTotal;
	private static int moduleDone;
	/**
	 * Server dictionary version remembered by the version check, so that downloadOptions can store
	 * it next to the data it fetches.
	 */
	private static int optionsVersion;

	/**
	 * The three requests below are independent and may finish in any order; nothing here waits for
	 * another.
	 */
	public static void initModules() {
		// 下载选项数据
		CommonRequestParams p = new CommonRequestParams(
				UrlUtil.getUrl("base/getDataDictVersion"));
		p.setPriority(Priority.BG_TOP);
		x.http().get(
				p,
				new CommonHttpCallback(new HttpCallbackListener() {

					@Override
					public void onSuccess(JSONObject json, int requestCode,
							String result) {
						boolean verisionHas = json.has("version");
						try {
							// With no "version" in the reply, neither the cache nor the network is
							// used and Global.OPTIONS stays as it was.
							if (verisionHas) {
								int service_version = json.getInt("version");
								int local_version = Global
										.getSettingInt(OPTIONSVERSIONKEY);
								optionsVersion = service_version;
								// The dictionary is downloaded again when ValueUtil counts the
								// stored version as empty or it differs from the server's; only an
								// equal version reuses the cached array.
								if (ValueUtil.isEmpty(local_version)) {
									downloadOptions();
								} else if (service_version != local_version) {
									downloadOptions();
								} else {
									String options = Global
											.getSettingString(OPTIONSDATA);
									// Throws JSONException if the stored string is not a JSON
									// array; it is caught below and Global.OPTIONS is left unset.
									JSONArray array = new JSONArray(options);
									Global.OPTIONS = array;
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onError(int requestCode, String result) {

					}

					@Override
					public void onCancelled(Callback.CancelledException cex) {

					}

					@Override
					public void onFinished() {

					}

				}, 0));

		// 下载快递公司数据
		CommonRequestParams expressParams = new CommonRequestParams(
				UrlUtil.getUrl("userExpressCompany/listForUser"));
		expressParams.setPriority(Priority.BG_TOP);
		x.http().get(expressParams,
				new CommonHttpCallback(new HttpCallbackListener() {

					@Override
					public void onSuccess(JSONObject json, int requestCode,
							String result) {
						try {
							JSONArray data = json.getJSONArray("data");
							// Cleared before filling, so a repeated call replaces the list instead
							// of appending to it; a missing field stops the loop partway with the
							// entries parsed so far kept.
							Global.ExpressCompany.clear();
							for (int i = 0; i < data.length(); i++) {
								SelectionModel selectionModel = new SelectionModel();
								selectionModel.setValue(data.getJSONObject(i)
										.getString("companyCode"));
								selectionModel.setText(data.getJSONObject(i)
										.getString("companyName"));
								Global.ExpressCompany.add(selectionModel);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onError(int requestCode, String result) {

					}

					@Override
					public void onCancelled(Callback.CancelledException cex) {

					}

					@Override
					public void onFinished() {

					}

				}, 0));

		// 下载模块信息
		CommonRequestParams rp = new CommonRequestParams(
				UrlUtil.getUrl("moduleVersion"));
		x.http().get(
				rp,
				new CommonHttpCallback(new HttpCallbackListener() {

					@Override
					public void onSuccess(JSONObject json, int requestCode,
							String result) {
						try {
							// 服务器最新的模块版本(模块ID和版本号)
							Map<String, Integer> module_map = getModulesVersion(json
									.getString("data"));
							// 本地的模块版本(模块ID和版本号)
							String module_map_string = Global
									.getSettingString(MODULEVERSIONKEY);
							// The server list is parsed first, so that call has already appended
							// any new ids to Global.MODULESSERVICE before the local list is read.
							Map<String, Integer> module_map_local = null;
							if (!ValueUtil.isEmpty(module_map_string)) {
								module_map_local = getModulesVersion(module_map_string);
							} else {
								module_map_local = new HashMap<String, Integer>();
							}

							// One single-thread executor serves all downloads of this pass, so the
							// callbacks that touch moduleDone and the editor run one after
							// another.
							ExecutorService fixedThreadExecutor = Executors
									.newSingleThreadExecutor();
							moduleMap = new HashMap<String, ModuleModel>();

							moduleDone = 0;
							// Read after getModulesVersion has grown the list. For example, with 5
							// modules where 3 are cached and 2 downloaded, moduleDone reaches 3 in
							// this loop and 5 after both callbacks, and the editor is applied
							// once.
							moduleTotal = Global.MODULESSERVICE.size();

							SharedPreferences sharedPreferences = x.app()
									.getSharedPreferences("WBWY",
											Context.MODE_PRIVATE);
							final SharedPreferences.Editor editor = sharedPreferences
									.edit();

							for (int i = 0; i < Global.MODULESSERVICE.size(); i++) {
								String module = Global.MODULESSERVICE.get(i);
								// 判断是否为新的模块
								Log.e("版本号",
										"本地版本号："
												+ String.valueOf(module_map_local
														.get(module))
												+ "服务器版本号："
												+ String.valueOf(module_map
														.get(module)));
								// A module with no server version is counted as done without being
								// downloaded.
								if (!ValueUtil.isEmpty(module_map.get(module))) {
									try {
										// Equal versions are tested by subtracting them. An id
										// missing from the local map, or any version change, goes
										// to the download branch.
										if (module_map_local
												.containsKey(module)
												&& (module_map.get(module) - module_map_local
														.get(module)) == 0) {
											String modelLocal = Global
													.getSettingString(MODULEKEY
															+ transformModule(module));
											// The version matches, but the cached JSON is empty.
											// This happens after a reinstall or after a failed
											// download stored an empty string, so the module is
											// fetched again.
											if (ValueUtil.isEmpty(modelLocal)) {
												Log.e("11", "111");
												// 旧模块&&重装（缓存数据没有）
												getModuleSet(module,
														fixedThreadExecutor,
														editor);
											} else {
												// 缓存模块数据
												moduleDone++;
											}
										} else {
											// 新模块或版本更新
											getModuleSet(module,
													fixedThreadExecutor, editor);
										}
									} catch (Exception e) {
										e.printStackTrace();
									}
								} else {
									moduleDone++;
								}
							}
							// Saved as soon as the downloads are queued, not when they finish; a
							// module whose download fails keeps an empty cache, and the
							// empty-cache branch above fetches it on a later run.
							Global.setSettingString(MODULEVERSIONKEY,
									json.getString("data"));
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onError(int requestCode, String result) {

					}

					@Override
					public void onCancelled(Callback.CancelledException cex) {

					}

					@Override
					public void onFinished() {

					}
				}, 0));
	}

	/**
	 * 获取模块配置
	 */
	public static void getModuleSet(final String moduleinservice,
			final ExecutorService service, final SharedPreferences.Editor editor) {
		// Asks the server for one module's configuration by its service id. Both the success and
		// the error path count the module as done on the shared executor, so the moduleTotal check
		// can still be reached.
		String url = UrlUtil.getUrl("initModule");
		Map<String, String> map = new HashMap<String, String>();
		map.put("moduleId", moduleinservice);
		Xutils.getInstance().get(url, map, new Xutils.XCallBack() {

			@Override
			public void onResponse(String response) {
				try {
					JSONObject json = new JSONObject(response);
					final JSONObject data = json.getJSONObject("data");
					// The parse and the counter update run on the executor rather than in the
					// network callback, so they are serialised with the other modules' callbacks.
					service.execute(new Runnable() {

						@Override
						public void run() {
							initModuleSet(data,
									transformModule(moduleinservice));
							// The key is MODULEKEY plus the local-form id, upper-cased. For
							// example, sales_order with no list entry converts to salesOrder and
							// is stored as WCB_MODULE_SALESORDER.
							editor.putString(
									(MODULEKEY + transformModule(moduleinservice))
											.toUpperCase(), data.toString());
							moduleDone++;
							if (moduleTotal == moduleDone) {
								editor.apply();
							}
						}
					});

				} catch (JSONException e) {
					e.printStackTrace();
					// A reply that is not valid JSON, or has no "data" object, is handled like a
					// network error.
					onError();
				}
			}

			@Override
			public void onError() {
				service.execute(new Runnable() {

					@Override
					public void run() {
						// An empty string is stored in place of the configuration, which the
						// empty-cache check in initModules treats as not cached.
						editor.putString(
								(MODULEKEY + transformModule(moduleinservice))
										.toUpperCase(), "");
						moduleDone++;
						if (moduleTotal == moduleDone) {
							editor.apply();
						}
					}
				});
			}
		});
	}

	/**
	 * 初始化模块配置信息
	 */
	public static void initModuleSet(JSONObject data, String moduleId) {
		// Builds the lookup maps of one ModuleModel from its JSON. "fields", "dictFields",
		// "operation" and "view" are required: if any is missing, the JSONException skips the
		// final put, and the module is not registered.
		ModuleModel m = new ModuleModel();
		HashMap<String, JSONObject> fields = new HashMap<String, JSONObject>();
		HashMap<String, ViewModel> views = new HashMap<String, ViewModel>();
		HashMap<String, JSONObject> dictFields = new HashMap<String, JSONObject>();
		HashMap<String, OperationModel> operations = new HashMap<String, OperationModel>();
		HashMap<String, MenuModel> menu = new HashMap<String, MenuModel>();
		HashMap<String, JSONArray> mh = new HashMap<String, JSONArray>();
		m.setId(moduleId);
		m.setParams(data);
		try {
			JSONArray array = data.getJSONArray("fields");
			for (int i = 0; i < array.length(); i++) {
				// Fields are keyed by their lower-cased name, whereas dictFields below keep the
				// name as sent.
				fields.put(array.getJSONObject(i).getString("name")
						.toLowerCase(), array.getJSONObject(i));
			}
			m.setFields(fields);

			JSONArray dictFieldsArray = data.getJSONArray("dictFields");
			for (int i = 0; i < dictFieldsArray.length(); i++) {
				dictFields.put(dictFieldsArray.getJSONObject(i).getString(
						"name"), dictFieldsArray.getJSONObject(i));
			}
			m.setDictFields(dictFields);

			array = data.getJSONArray("operation");
			for (int i = 0; i < array.length(); i++) {
				// Operation keys drop the service-form module id and every underscore, then are
				// lower-cased. For example, "sales_order_add" for module salesOrder becomes
				// "_add", then "add".
				String id = array.getJSONObject(i).getString("id");
				id = id.replace(transformModule(moduleId), "");
				id = id.replace("_", "");
				operations
						.put(id.toLowerCase(), (OperationModel) JsonUtil
								.fromJson(array.getJSONObject(i),
										OperationModel.class));
			}
			m.setOperation(operations);

			array = data.getJSONArray("view");
			// The copy of the local view set lets matched entries be removed without touching
			// Global.LOCVIEWSETS.
			Map<String, ViewModel> viewTemp = new HashMap<String, ViewModel>(
					Global.LOCVIEWSETS);
			for (int i = 0; i < array.length(); i++) {
				String viewId = array.getJSONObject(i).getString("viewId");
				String id = viewId.toLowerCase();
				// A server view whose lower-cased id has a local definition is parsed with that
				// local view passed to JsonUtil.fromJson; the local entry is then removed so that
				// it is not added a second time below.
				if (viewTemp.containsKey(id)) {
					views.put(id,
							(ViewModel) JsonUtil.fromJson(
									array.getJSONObject(i), ViewModel.class,
									viewTemp.get(id)));
					viewTemp.remove(id);
				} else {
					views.put(id, (ViewModel) JsonUtil.fromJson(
							array.getJSONObject(i), ViewModel.class));
				}
			}

			// Local views left unmatched are added only when their module equals this module id,
			// ignoring case.
			Iterator<String> viewIterator = viewTemp.keySet().iterator();
			while (viewIterator.hasNext()) {
				String key = viewIterator.next();
				if (moduleId.toLowerCase().equals(
						viewTemp.get(key).getModule().toLowerCase()))
					views.put(key, viewTemp.get(key));
			}

			m.setView(views);
			JSONArray mohu;
			// The "mohu" array is wrapped in a map under the single key "mohu"; menu entries are
			// keyed by their lower-cased title.
			if (data.has("mohu")) {
				mohu = data.getJSONArray("mohu");
				mh.put("mohu", mohu);
				m.setMohu(mh);
			}
			if (data.has("menu")) {
				mohu = data.getJSONArray("menu");
				for (int i = 0; i < mohu.length(); i++) {
					String title = mohu.getJSONObject(i).getString("title");
					menu.put(title.toLowerCase(), (MenuModel) JsonUtil
							.fromJson(mohu.getJSONObject(i), MenuModel.class));
				}
				m.setMenu(menu);
			}
			if (data.has("initConditions")) {
				String initConditions = data.getString("initConditions");
				m.setInitConditions(initConditions);
			}

			// Each optional flag is set only when present and not empty per ValueUtil; otherwise
			// the model keeps its default.
			if (data.has("isExcludeEmp")) {
				Object isExcludeEmp = data.get("isExcludeEmp");
				if (!ValueUtil.isEmpty(isExcludeEmp)) {
					m.setIsExcludeEmp(isExcludeEmp);
				}
			}
			
			if (data.has("isViewAllDeptData")) {
				Object isViewAllDeptData = data.get("isViewAllDeptData");
				if (!ValueUtil.isEmpty(isViewAllDeptData)) {
					m.setIsViewAllDeptData(isViewAllDeptData);
				}
			}
			
			if (data.has("empUpperAndLowerFields")) {
				Object empUpperAndLowerFields = data.get("empUpperAndLowerFields");
				if (!ValueUtil.isEmpty(empUpperAndLowerFields)) {
					m.setEmpUpperAndLowerFields(empUpperAndLowerFields);
				}
			}
			
			if (data.has("onlySearchOwner")) {
				Object onlySearchOwner = data.get("onlySearchOwner");
				if (!ValueUtil.isEmpty(onlySearchOwner)) {
					m.setOnlySearchOwner(onlySearchOwner);
				}
			}

			if (data.has("isHistoryVerses")) {
				Object isHistoryVerses = data.get("isHistoryVerses");
				// isHistoryVerses is also required to be a JSON boolean; a string such as "true"
				// is ignored.
				if (!ValueUtil.isEmpty(isHistoryVerses) && isHistoryVerses instanceof Boolean) {
					m.setIsHistoryVerses(isHistoryVerses);
				}
			}
			
			// The put is the last step, so a module is registered only when every required array
			// has parsed.
			moduleMap.put(moduleId, m);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Fetches the whole dictionary and caches both the array and optionsVersion. It relies on the
	 * version check having set optionsVersion first.
	 */
	private static void downloadOptions() {
		CommonRequestParams rp = new CommonRequestParams(
				UrlUtil.getUrl("dataDict/cacheDataDict"));
		x.http().get(
				rp,
				new CommonHttpCallback(new HttpCallbackListener() {

					@Override
					public void onSuccess(JSONObject json, int requestCode,
							String result) {
						if (json.has("data")) {
							try {
								JSONArray array = json.getJSONArray("data");
								Global.OPTIONS = array;
								Global.setSettingString(OPTIONSDATA,
										array.toString());
								// The version is stored only after the data, so a failed download
								// leaves the old version, and the next check tries again.
								Global.setSettingInt(OPTIONSVERSIONKEY,
										optionsVersion);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}

					@Override
					public void onError(int requestCode, String result) {

					}

					@Override
					public void onCancelled(Callback.CancelledException cex) {

					}

					@Override
					public void onFinished() {

					}
				}, 0));
	}

	/**
	 * moduleId的转换：本地与服务器列表中有的互相转换，
	 * 没有的在下划线式与驼峰式之间转换
	 */
	public static String transformModule(String module) {
		// The local and service lists are paired by index: an id found at position i in one list
		// maps to position i in the other.
		List<String> modules = Global.MODULESLOCAL;
		List<String> modulesinservice = Global.MODULESSERVICE;
		for (int i = 0; i < modules.size(); i++) {
			String mModulesLocal = modules.get(i);
			if (mModulesLocal.equals(module)) {
				if (i < modulesinservice.size())
					return modulesinservice.get(i);
			}
		}

		for (int j = 0; j < modulesinservice.size(); j++) {
			String mModulesLocal = modulesinservice.get(j);
			if (mModulesLocal.equals(module)) {
				if (j < modules.size())
					return modules.get(j);
			}
		}

		// Ids not in either list fall back to a conversion. Underscore form becomes camel case,
		// e.g. "sales_order" to "salesOrder".
		if (module.contains("_")) {
			String[] split = module.split("_");
			StringBuilder buffer = new StringBuilder();
			for (int i = 0; i < split.length; i++) {
				String str = split[i];
				if (i > 0) {
					StringBuilder sb = new StringBuilder(str);
					sb.setCharAt(0, Character.toUpperCase(sb.charAt(0)));
					buffer.append(sb.toString());
				} else {
					buffer.append(str);
				}
			}
			// Four ids whose local names do not follow the plain rule. For example, "my_task_wf"
			// would otherwise give "myTaskWf".
			return ("my_task_wf".equals(module) ? "myTaskWF"
					: "goout_apply".equals(module) ? "goOutApply"
							: "chance_task_feedback".equals(module) ? "chanceTaskFeedBack"
									: "project_task_feedback".equals(module) ? "projectTaskFeedBack"
											: buffer.toString());
		}

		StringBuilder sb = new StringBuilder();
		if (module != null) {
			// The reverse special cases come first; other ids gain an underscore before each
			// capital, which is lower-cased, e.g. "salesOrder" to "sales_order".
			if ("myTaskWF".equals(module)) {
				return "my_task_wf";
			} else if ("goOutApply".equals(module)) {
				return "goout_apply";
			} else if ("chanceTaskFeedBack".equals(module)) {
				return "chance_task_feedback";
			} else if ("projectTaskFeedBack".equals(module)) {
				return "project_task_feedback";
			}
			for (int i = 0; i < module.length(); i++) {
				char c = module.charAt(i);
				if (Character.isUpperCase(c)) {
					sb.append("_" + Character.toLowerCase(c));
				} else {
					sb.append(c);
				}
			}
			return sb.toString();
		} else {
			return module;
		}
	}

	/**
	 * Rebuilds a module from its cached JSON into moduleMap. It returns false when nothing is
	 * cached or the cache does not parse.
	 */
	public static boolean hadModuleSet(String module) {
		String modelLocal = Global.getSettingString(ModuleUtil.MODULEKEY
				+ module);

		if (!ValueUtil.isEmpty(modelLocal)) {
			try {
				JSONObject jsonModel = new JSONObject(modelLocal);
				ModuleUtil.initModuleSet(jsonModel, module);
				return true;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return false;
	}

	/**
	 * Returns moduleId to version from a JSON array of {moduleId, version, ctrlName}. If the JSON
	 * breaks partway, it returns the entries parsed before the error.
	 */
	private static Map<String, Integer> getModulesVersion(String jsonstrings) {
		Map<String, Integer> map = new HashMap<String, Integer>();
		try {
			JSONArray array = new JSONArray(jsonstrings);
			HashMap<String, String> contral = new HashMap<String, String>();
			for (int i = 0; i < array.length(); i++) {
				JSONObject module = array.getJSONObject(i);
				map.put(module.getString("moduleId"), module.getInt("version"));
				// Side effect: ids not yet known are appended to Global.MODULESSERVICE. ctrlName
				// is only recorded for these newly added ids.
				if (!Global.MODULESSERVICE.contains(module.getString("moduleId"))) {
					Global.MODULESSERVICE.add(module.getString("moduleId"));
					if (module.has("ctrlName")) {
						contral.put(module.getString("moduleId"), module.getString("ctrlName"));
					}
				}
			}

			// Every service id, old or new, gets a local-form name in MODULESLOCAL; names already
			// present are left as they are, and so is their ctrlName.
			for (int i = 0; i < Global.MODULESSERVICE.size(); i++) {
				String moduleName = Global.MODULESSERVICE.get(i);
				String ctrlName = null;
				if (contral.containsKey(moduleName)) {
					ctrlName = contral.get(moduleName);
				}
				if (moduleName.contains("_")) {
					String[] split = moduleName.split("_");
					StringBuilder buffer = new StringBuilder();
					for (int j = 0; j < split.length; j++) {
						String str = split[j];
						if (j > 0) {
							StringBuilder sb = new StringBuilder(str);
							sb.setCharAt(0, Character.toUpperCase(sb.charAt(0)));
							buffer.append(sb.toString());
						} else {
							buffer.append(str);
						}
					}
					// The same four exceptions as in transformModule, so both methods give the
					// same local name.
					if ("my_task_wf".equals(moduleName)) {
						if (!Global.MODULESLOCAL.contains("myTaskWF")) {
							Global.MODULESLOCAL.add("myTaskWF");
							if (!ValueUtil.isEmpty(ctrlName)) {
								Global.MODULESCONTRAL.put("myTaskWF", ctrlName);
							}
						}
					} else if ("goout_apply".equals(moduleName)) {
						if (!Global.MODULESLOCAL.contains("goOutApply")) {
							Global.MODULESLOCAL.add("goOutApply");
							if (!ValueUtil.isEmpty(ctrlName)) {
								Global.MODULESCONTRAL.put("goOutApply", ctrlName);
							}
						}
					} else if ("chance_task_feedback".equals(moduleName)) {
						if (!Global.MODULESLOCAL.contains("chanceTaskFeedBack")) {
							Global.MODULESLOCAL.add("chanceTaskFeedBack");
							if (!ValueUtil.isEmpty(ctrlName)) {
								Global.MODULESCONTRAL.put("chanceTaskFeedBack", ctrlName);
							}
						}
						
					} else if ("project_task_feedback".equals(moduleName)) {
						if (!Global.MODULESLOCAL.contains("projectTaskFeedBack")) {
							Global.MODULESLOCAL.add("projectTaskFeedBack");
							if (!ValueUtil.isEmpty(ctrlName)) {
								Global.MODULESCONTRAL.put("projectTaskFeedBack", ctrlName);
							}
						}
					} else {
						if (!Global.MODULESLOCAL.contains(buffer.toString())) {
							Global.MODULESLOCAL.add(buffer.toString());
							if (!ValueUtil.isEmpty(ctrlName)) {
								Global.MODULESCONTRAL.put(buffer.toString(), ctrlName);
							}
						}
					}
				} else {
					if (!Global.MODULESLOCAL.contains(moduleName)) {
						Global.MODULESLOCAL.add(moduleName);
						if (!ValueUtil.isEmpty(ctrlName)) {
							Global.MODULESCONTRAL.put(moduleName, ctrlName);
						}
					}
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return map;
	}

	public static HashMap<String, ModuleModel> getModuleMap() {
		return moduleMap;
	}

	public static void setModuleMap(HashMap<String, ModuleModel> moduleMap) {
		ModuleUtil.moduleMap = moduleMap;
	}

	/**
	 * 判断是否存在对应模块
	 */
	public static boolean hasModule(String name) {
		// Exact, case-sensitive match against the local-form module ids; name must not be null.
		boolean flag = false;
		for (int i = 0; i < Global.MODULESLOCAL.size(); i++) {
			String s = Global.MODULESLOCAL.get(i);
			if (name.equals(s)) {
				flag = true;
				break;
			}
		}
		return flag;
	}

	public static boolean hasWorkModule(String name) {
		// Scans the work menu for an entry whose moduleId equals name. Entries with no moduleId
		// are logged and skipped.
		for (int i = 0; i < Global.MenuData_work.length(); i++) {
			try {
				String s = Global.MenuData_work.getJSONObject(i).getString("moduleId");
				if (name.equals(s)) {
					return true;
				} 
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return false;
	}
}
