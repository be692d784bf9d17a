package com.talvidor.crmv;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.view.WindowManager;
import android.widget.Toast;

import com.github.mikephil.charting.data.BarEntry;
import com.hyphenate.easeui.domain.EaseUser;
import com.readystatesoftware.systembartint.SystemBarTintManager;
import com.talvidor.crmv.common.CommonHttpCallback;
import com.talvidor.crmv.common.CommonRequestParams;
import com.talvidor.crmv.listener.HttpCallbackListener;
import com.talvidor.crmv.model.ActionBarBtnModel;
import com.talvidor.crmv.model.ModuleModel;
import com.talvidor.crmv.model.SelectionModel;
import com.talvidor.crmv.model.ViewModel;
import com.talvidor.crmv.util.ModuleUtil;
import com.talvidor.crmv.util.UrlUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.x;

/**
 * State shared by the whole app (server address, the logged-in employee, module settings, menus)
 * and small helpers: messages, settings kept in the "WBWY" preferences, and intents for module
 * screens.
 */
public class Global {
    public static final String APP_PACKAGE = "com.talvidor.crmv";
    /** Key of the business-card scanning app's open API. */
    public static final String CAMCARDAPIKEY = "CAMCARD_API_KEY_PLACEHOLDER";
    public static final String ROOTDIRETORY = Environment.getExternalStorageDirectory().getPath();
    public static final String PHONE_MODEL = Build.MODEL;
    public static String MAC_ADDRESS = "";

    /** Server root ending in "/", kept under the setting "wbwy_service". */
    public static String BASEURL = "";
    /** Prefix of every stored file name. */
    public static String FILEURL = "";
    public static String TOKEN;
    /** 0 sends the password as typed; read from login/test. */
    public static int EncryptionScheme;
    public static boolean isLoginFirst = true;
    public static boolean isOutLogin;

    public static JSONObject EMPLOYEE;
    public static long EMPLOYEE_ID;
    public static String EMPLOYEE_ENCODE;
    public static String EMPLOYEE_DEPTENCODE;
    public static String CALLPREFIX;
    public static boolean SIPFlAG;
    public static String SIPADDRESS;
    public static String EXTEN;
    public static String EXTENPWD;
    public static Map<String, EaseUser> USER = new HashMap<>();

    /** Local (camelCase) and server (snake_case) module ids; equal indexes name the same module. */
    public static List<String> MODULESLOCAL = new ArrayList<>();
    public static List<String> MODULESSERVICE = new ArrayList<>();
    /** Local module id to the controller name used in its URLs, where it differs. */
    public static Map<String, String> MODULESCONTRAL = new HashMap<>();
    /** Views defined in the app, by lower-case view id. */
    public static Map<String, ViewModel> LOCVIEWSETS = new HashMap<>();
    public static Map<String, ActionBarBtnModel> ACTIONBARBTNS = new HashMap<>();
    /** Module-setting downloads still running, cancelled at logout. */
    public static List<Callback.Cancelable> moudleHttp = new ArrayList<>();

    public static JSONArray MenuData_work = new JSONArray();
    public static JSONArray MenuData_support = new JSONArray();
    public static JSONObject WorkImage = new JSONObject();
    public static JSONArray OPTIONS = new JSONArray();
    public static List<SelectionModel> ExpressCompany = new ArrayList<>();
    public static List<String> CHARTDATA_X = new ArrayList<>();
    public static List<BarEntry> CHARTDATA_Y = new ArrayList<>();
    /** Roll-call state and comment by row position. */
    public static Map<Integer, String> ROLLCALL_STATE = new HashMap<>();
    public static Map<Integer, String> ROLLCALL_COMMENT = new HashMap<>();
    /** View and add-form suffixes of the plan summary (day, week or month). */
    public static String SUFFIX_WORKVIEW = "MViewday";
    public static String SUFFIX_WORKADD = "MAddday";

    /** The server's date-time form. */
    public static final SimpleDateFormat UTCFORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
    public static final SimpleDateFormat DATEFORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
    public static final SimpleDateFormat DATEFORMATDAY = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
    public static final SimpleDateFormat DATEFORMATINDAY = new SimpleDateFormat("HH:mm", Locale.getDefault());
    public static final SimpleDateFormat TIMEFORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());

    public static void showMessage(String message) {
        Toast.makeText(x.app(), message, Toast.LENGTH_SHORT).show();
    }

    public static ProgressDialog showProgress(Activity activity) {
        return showProgress(activity, "加载中...");
    }

    public static ProgressDialog showProgress(Activity activity, String message) {
        return ProgressDialog.show(activity, null, message);
    }

    public static int dip2px(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Great-circle distance in kilometres.
     */
    public static double getDistance(double lat1, double lng1, double lat2, double lng2) {
        double radLat1 = Math.toRadians(lat1), radLat2 = Math.toRadians(lat2);
        double a = Math.sin((radLat1 - radLat2) / 2), b = Math.sin(Math.toRadians(lng1 - lng2) / 2);
        return 2 * 6378.137 * Math.asin(Math.sqrt(a * a + Math.cos(radLat1) * Math.cos(radLat2) * b * b));
    }

    /**
     * A translucent status bar tinted in the light grey background colour.
     */
    public static void initSystemBar(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        SystemBarTintManager tintManager = new SystemBarTintManager(activity);
        tintManager.setStatusBarTintEnabled(true);
        tintManager.setNavigationBarTintEnabled(true);
        tintManager.setStatusBarTintResource(R.color.gray_bg_primary);
    }

    /**
     * The contact's initial for sorting: the first letter of its nick, or "#".
     */
    public static void setUserHearder(String username, EaseUser user) {
        String name = user.getNick() != null ? user.getNick() : username;
        char first = name.isEmpty() ? '#' : Character.toUpperCase(name.charAt(0));
        user.setInitialLetter(first >= 'A' && first <= 'Z' ? String.valueOf(first) : "#");
    }

    /**
     * Deletes the compressed copies of pictures left in the cache (cacheDir/tempFile).
     */
    public static void clearCacheImages() {
        File[] files = new File(x.app().getCacheDir(), "tempFile").listFiles();
        if (files != null) {
            for (File file : files) file.delete();
        }
    }

    public static String getSettingString(String key) {
        return x.app().getSharedPreferences("WBWY", Context.MODE_PRIVATE).getString(key, "");
    }

    public static void setSettingString(String key, String value) {
        x.app().getSharedPreferences("WBWY", Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }

    public static int getSettingInt(String key) {
        return x.app().getSharedPreferences("WBWY", Context.MODE_PRIVATE).getInt(key, 0);
    }

    public static void setSettingInt(String key, int value) {
        x.app().getSharedPreferences("WBWY", Context.MODE_PRIVATE).edit().putInt(key, value).apply();
    }

    public static void setSettingBoolean(String key, boolean value) {
        x.app().getSharedPreferences("WBWY", Context.MODE_PRIVATE).edit().putBoolean(key, value).apply();
    }

    public static String transformModule(String module) {
        return ModuleUtil.transformModule(module);
    }

    public static void initModuleSet(JSONObject data, String module) {
        ModuleUtil.initModuleSet(data, module);
    }

    /**
     * Downloads the settings of a module (local id), stores them under "WCB_MODULE_" + module and
     * registers the module, so that a later tap finds it.
     */
    public static void getModuleSet(final String module) {
        CommonRequestParams params = new CommonRequestParams(UrlUtil.getUrl("initModule"));
        params.addQueryStringParameter("moduleId", transformModule(module));
        moudleHttp.add(x.http().get(params, new CommonHttpCallback(new HttpCallbackListener() {
            @Override
            public void onSuccess(JSONObject json, int id, String str) {
                try {
                    JSONObject data = json.getJSONObject("data");
                    setSettingString(ModuleUtil.MODULEKEY + module, data.toString());
                    initModuleSet(data, module);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(int id, String string) {
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {
            }

            @Override
            public void onFinished() {
            }
        }, 0)));
    }

    /**
     * An intent opening cls for a view of a module, with the extras "module" and "viewId". A module
     * neither registered nor stored starts its download and gives null, as does a view the module
     * lacks; both show a message.
     */
    public static Intent createIntent(String module, String viewId, Class<?> cls, Context context) {
        if (!ModuleUtil.getModuleMap().containsKey(module) && !ModuleUtil.hadModuleSet(module)) {
            getModuleSet(module);
            showMessage(x.app().getString(R.string.unknowmodule));
            return null;
        }
        ModuleModel moduleModel = ModuleUtil.getModuleMap().get(module);
        if (!moduleModel.getView().containsKey(viewId.toLowerCase())) {
            showMessage(x.app().getString(R.string.unknowview));
            return null;
        }
        Intent intent = new Intent(context, cls);
        intent.putExtra("module", module);
        intent.putExtra("viewId", viewId);
        return intent;
    }
}
