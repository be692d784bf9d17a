/*
 * Builds a titled grid of menu entries from a JSON array and turns a tap on an entry into the
 * launch of a screen chosen by that entry's moduleId. initView inflates the layout and reads a
 * stored shrink flag to decide whether to show only the first four entries. It also wires a toggle
 * icon that swaps the adapter's data between that short list and the full array, with the clicked
 * field remembering which one is shown. onItemClick reads moduleId, title and id from whatever
 * data the grid's adapter holds at that moment. Most branches build an intent through
 * Global.createIntent, add the title, menuId and an empty search filter, and start it from the
 * host Activity; the scan branches start for a result instead, so the result returns to that
 * Activity.
 */
package com.talvidor.crmv.widget.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.activity.CaptureActivity;
import com.intsig.openapilib.OpenApi;
import com.intsig.openapilib.OpenApiParams;
import com.talvidor.crmv.Global;
import com.talvidor.crmv.R;
import com.talvidor.crmv.activity.AttendenceActivity;
import com.talvidor.crmv.activity.CenterCallActivity;
import com.talvidor.crmv.activity.GetOrderListHActivity;
import com.talvidor.crmv.activity.ListActivity;
import com.talvidor.crmv.activity.OutsideRecordActivity;
import com.talvidor.crmv.activity.ScheduleActivity;
import com.talvidor.crmv.adapter.OrderMenuAdapter;
import com.talvidor.crmv.util.ClickTools;
import com.talvidor.crmv.util.ModuleUtil;
import com.talvidor.crmv.widget.MyGridView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.x;

public class OrderLinear extends LinearLayout implements AdapterView.OnItemClickListener {

    /**
     * Request code given to startActivityForResult for the barcode scan, so the host Activity can
     * tell this result apart from others it receives.
     */
    public static final int RC_SCAN = 1;
    /**
     * Request code for the card scan; onItemClick passes the literal 2 to the card API, which is
     * the same value.
     */
    public static final int RC_SCANCARD = 2;
    /**
     * Host Activity, kept because startActivity and startActivityForResult are called on it rather
     * than on the view's own context.
     */
    private Activity context;
    /**
     * Full menu list; each element must carry moduleId, title and id for onItemClick to launch
     * anything.
     */
    private JSONArray array;

    /**
     * Public handle to the grid's adapter; onItemClick reads the adapter back from the clicked
     * grid rather than through this field.
     */
    public OrderMenuAdapter adapter;


    /**
     * array is assigned before initView because initView slices it; a null title leaves the header
     * text as the layout defines it.
     */
    public OrderLinear(Activity context, JSONArray array, String title) {
        super(context);
        this.context = context;


        this.array = array;
        initView(title);
    }

    /**
     * Only calls super, so context, array and the grid are never set up on this path; menu
     * building and launching need the Activity constructor.
     */
    public OrderLinear(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public OrderLinear(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * False while the short list is shown; it flips after every toggle click so the next click
     * takes the other branch.
     */
    private boolean clicked = false;
    /**
     * Public reference to a header view from the inflated layout, looked up here and left for
     * callers to use.
     */
    public View rvHead;

    /**
     * List shown when shrunk: the first four entries of array, or array itself when shrinking does
     * not apply.
     */
    private JSONArray hideArray;

    private void initView(String title) {
        // Inflates with this view as the parent, so the findViewById calls below search the
        // children that were just added.
        LayoutInflater.from(getContext()).inflate(R.layout.layout_order_linear, this);
        final ImageView click = (ImageView) findViewById(R.id.click);

        final MyGridView grid = (MyGridView) findViewById(R.id.gridview);
        TextView head = (TextView) findViewById(R.id.name);
        rvHead = findViewById(R.id.rv_order_before);


        // The shrink flag defaults to true, so shrinking applies unless a false value was stored;
        // the key is upper-cased before the lookup.
        SharedPreferences prefs = x.app().getSharedPreferences("WBWY", Context.MODE_PRIVATE);
        boolean isShinkWork = prefs.getBoolean("isShinkWork".toUpperCase(), true);

        hideArray = new JSONArray();
        // Show only the first four entries while the work menu is shrunk
        if ((array == null || array.length() > 4) && isShinkWork) {
            // With 7 entries and the flag true, indices 0 to 3 are copied and the toggle stays
            // visible; any exception while copying is caught, leaving hideArray with only the
            // entries added so far.
            try {
                hideArray.put(array.getJSONObject(0));
                hideArray.put(array.getJSONObject(1));
                hideArray.put(array.getJSONObject(2));
                hideArray.put(array.getJSONObject(3));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // With 4 or fewer entries, or the flag false, hideArray is the same object as array,
            // and the toggle is hidden because both states would show the same list.
            hideArray = array;
            click.setVisibility(GONE);
        }
        if (title != null)
            head.setText(title);


        // The grid starts on the short list, which matches clicked being false.
        adapter = new OrderMenuAdapter(getContext(), hideArray);
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(this);

        // First click shows the full array with the delete icon; the second click restores the
        // short list with the add icon, and so on alternately.
        click.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!clicked) {
                    click.setImageResource(R.mipmap.order_menu_delete);
                    adapter.setData(array);
                    // Requests a redraw of the grid after its adapter receives the new data.
                    grid.invalidate();
                } else {
                    click.setImageResource(R.mipmap.order_menu_add);
                    adapter.setData(hideArray);
                    grid.invalidate();
                }
                clicked = !clicked;
            }
        });
    }


    /**
     * Reads the entry from the adapter's current data rather than from array, so position indexes
     * the list actually on screen, whether short or full.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = null;
        JSONObject initSearchValues = new JSONObject();
        MyGridView grid = (MyGridView) parent;
        OrderMenuAdapter adapter = (OrderMenuAdapter) grid.getAdapter();
        JSONArray data = adapter.getData();

        try {
            // A missing moduleId, title or id throws JSONException, which skips every branch and
            // is only logged at the bottom.
            String module = data.getJSONObject(position).getString("moduleId");
            String title = data.getJSONObject(position).getString("title");
            long menuId = data.getJSONObject(position).getLong("id");
            // When isFastDoubleClick returns true, the tap is dropped and nothing starts.
            if (!ClickTools.isFastDoubleClick()) {

                if ("device_archive".equals(module)) {
                    // Pattern shared by most branches: the module name and list view id go to
                    // Global.createIntent, and the launch is skipped when it returns null.
                    intent = Global.createIntent("deviceArchive", "devicearchivemlist", ListActivity.class, context);
                    if (intent != null) {
                        intent.putExtra("initSearchValues", initSearchValues.toString());
                        intent.putExtra("title", title);
                        intent.putExtra("menuId", menuId);
                        context.startActivity(intent);
                    }
                } else if ("my_pick".equals(module)) {
                    // my_pick sends myConfirm=true as its search filter, then chooses the list by
                    // scanning Global.MenuData_work for install_task and repair_task entries.
                    initSearchValues.put("myConfirm", true);
                    int length = Global.MenuData_work.length();
                    boolean isHasInstall = false;
                    boolean isHasRepair = false;
                    for (int i = 0; i < length; i++) {
                        JSONObject jsonObject = Global.MenuData_work.getJSONObject(i);
                        String moduleId = jsonObject.getString("moduleId");
                        // getString throws if an entry in MenuData_work lacks moduleId, which
                        // aborts this tap through the outer catch.
                        if (moduleId.equals("install_task")) {
                            isHasInstall = true;
                        } else if (moduleId.equals("repair_task")) {
                            isHasRepair = true;
                        }
                    }
                    // With both modules present, the repair intent is only checked for null before
                    // the install intent replaces it, so the install list starts without
                    // HASONEPICK. With one present, that list starts with HASONEPICK true. With
                    // neither present, intent stays null and nothing starts.
                    if (isHasInstall && isHasRepair) {
                        intent = Global.createIntent("repairTask", "repairTaskmlist", GetOrderListHActivity.class, context);
                        if (intent == null) return;
                        intent = Global.createIntent("installTask", "installTaskmlist", GetOrderListHActivity.class, context);
                        if (intent == null) return;
                    } else if (isHasRepair) {
                        intent = Global.createIntent("repairTask", "repairTaskmlist", GetOrderListHActivity.class, context);
                        if (intent == null) return;
                        intent.putExtra("HASONEPICK", true);
                    } else if (isHasInstall) {
                        intent = Global.createIntent("installTask", "installTaskmlist", GetOrderListHActivity.class, context);
                        if (intent == null) return;
                        intent.putExtra("HASONEPICK", true);
                    }
                    // my_pick intents carry ispick instead of menuId.
                    if (intent != null) {
                        intent.putExtra("initSearchValues", initSearchValues.toString());
                        intent.putExtra("title", title);
                        intent.putExtra("ispick", true);
                        context.startActivity(intent);
                    }
                } else if ("install_task".equals(module)) {
                    intent = Global.createIntent("installTask", "installtaskmlist", ListActivity.class, context);
                    if (intent != null) {
                        intent.putExtra("initSearchValues", initSearchValues.toString());
                        intent.putExtra("title", title);
                        intent.putExtra("menuId", menuId);
                        context.startActivity(intent);
                    }
                } else if ("repair_task".equals(module)) {
                    intent = Global.createIntent("repairTask", "repairtaskmlist", ListActivity.class, context);
                    if (intent != null) {
                        intent.putExtra("initSearchValues", initSearchValues.toString());
                        intent.putExtra("title", title);
                        intent.putExtra("menuId", menuId);
                        context.startActivity(intent);
                    }
                } else if ("maintain_task".equals(module)) {
                    intent = Global.createIntent("maintainTask", "maintaintaskmlist", ListActivity.class, context);
                    if (intent != null) {
                        intent.putExtra("initSearchValues", initSearchValues.toString());
                        intent.putExtra("title", title);
                        intent.putExtra("menuId", menuId);
                        context.startActivity(intent);
                    }
                } else if ("outsite_record".equals(module)) {
                    // Opens the screen directly, with no title, menuId or filter.
                    Intent intent1 = new Intent(getContext(), OutsideRecordActivity.class);
                    context.startActivity(intent1);
                } else if ("customer_appraise".equals(module)) {
                    intent = Global.createIntent("customerAppraise", "customerappraisemlist", ListActivity.class, context);
                    if (intent != null) {
                        intent.putExtra("initSearchValues", initSearchValues.toString());
                        intent.putExtra("title", title);
                        intent.putExtra("menuId", menuId);
                        context.startActivity(intent);
                    }
                } else if ("scan".equals(module)) {
                    Intent intent1 = new Intent(context, CaptureActivity.class);
                    // Started for a result on the host Activity with RC_SCAN, so the scanned value
                    // is delivered there and not to this view.
                    context.startActivityForResult(intent1, RC_SCAN);
                } else if ("customer".equals(module)) {
                    intent = Global.createIntent("customer", "customermlist", ListActivity.class, context);
                    if (intent != null) {
                        intent.putExtra("initSearchValues", initSearchValues.toString());
                        intent.putExtra("title", title);
                        intent.putExtra("menuId", menuId);
                        context.startActivity(intent);
                    }
                } else if ("contact".equals(module)) {
                    intent = Global.createIntent("contact", "contactmlist", ListActivity.class, context);
                    if (intent != null) {
                        intent.putExtra("initSearchValues", initSearchValues.toString());
                        intent.putExtra("title", title);
                        intent.putExtra("menuId", menuId);
                        context.startActivity(intent);
                    }
                } else if ("customer_follow".equals(module)) {
                    intent = Global.createIntent("customerFollow", "customerfollowmlist", ListActivity.class, context);
                    if (intent != null) {
                        intent.putExtra("initSearchValues", initSearchValues.toString());
                        intent.putExtra("title", title);
                        intent.putExtra("menuId", menuId);
                        context.startActivity(intent);
                    }
                } else if ("install_order".equals(module)) {
                    intent = Global.createIntent("installOrder", "installordermlist", ListActivity.class, context);
                    if (intent != null) {
                        intent.putExtra("initSearchValues", initSearchValues.toString());
                        intent.putExtra("title", title);
                        intent.putExtra("menuId", menuId);
                        context.startActivity(intent);
                    }
                } else if ("remaintain_order".equals(module)) {
                    intent = Global.createIntent("remaintainOrder", "remaintainordermlist", ListActivity.class, context);
                    if (intent != null) {
                        intent.putExtra("initSearchValues", initSearchValues.toString());
                        intent.putExtra("title", title);
                        intent.putExtra("menuId", menuId);
                        context.startActivity(intent);
                    }
                } else if ("finance_income".equals(module)) {
                    intent = Global.createIntent("financeIncome", "financeincomemlist", ListActivity.class, context);
                    if (intent != null) {
                        intent.putExtra("initSearchValues", initSearchValues.toString());
                        intent.putExtra("title", title);
                        intent.putExtra("menuId", menuId);
                        context.startActivity(intent);
                    }
                } else if ("contract_order".equals(module)) {
                    intent = Global.createIntent("contractOrder", "contractordermlist", ListActivity.class, context);
                    if (intent != null) {
                        intent.putExtra("initSearchValues", initSearchValues.toString());
                        intent.putExtra("title", title);
                        intent.putExtra("menuId", menuId);
                        context.startActivity(intent);
                    }
                } else if ("sale_chance".equals(module)) {
                    intent = Global.createIntent("saleChance", "saleChancemlist", ListActivity.class, context);
                    if (intent != null) {
                        intent.putExtra("initSearchValues", initSearchValues.toString());
                        intent.putExtra("title", title);
                        intent.putExtra("menuId", menuId);
                        context.startActivity(intent);
                    }
                } else if ("sale_chance_follow".equals(module)) {
                    intent = Global.createIntent("saleChanceFollow", "saleChanceFollowmlist", ListActivity.class, context);
                    if (intent != null) {
                        intent.putExtra("initSearchValues", initSearchValues.toString());
                        intent.putExtra("title", title);
                        intent.putExtra("menuId", menuId);
                        context.startActivity(intent);
                    }
                } else if ("customer_check".equals(module)) {
                    intent = Global.createIntent("customerCheck", "customerCheckMlist", ListActivity.class, context);
                    if (intent != null) {
                        intent.putExtra("initSearchValues", initSearchValues.toString());
                        intent.putExtra("title", title);
                        intent.putExtra("menuId", menuId);
                        context.startActivity(intent);
                    }
                } else if ("call".equals(module)) {

                    // Opens the call screen directly, without going through createIntent.
                    Intent intent2 = new Intent(context, CenterCallActivity.class);
                    context.startActivity(intent2);
                } else if ("my_task_wf".equals(module)) {

                    // my_task_wf builds its intent by hand; module is renamed to myTaskWF, so the
                    // settings key becomes WCB_MODULE_myTaskWF.
                    Intent intent2 = new Intent(context, ListActivity.class);
                    intent2.putExtra("module", "myTaskWF");
                    intent2.putExtra("viewId", "myTaskWfMlist");
                    module = "myTaskWF";
                    String key = "WCB_MODULE_" + module;
                    // Stored module settings are parsed and registered before the check below; a
                    // malformed string throws JSONException, which is caught so the check still
                    // runs.
                    String locModuleSet = Global.getSettingString(key);

                    try {
                        Global.initModuleSet(new JSONObject(locModuleSet), module);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // If the module is still not in ModuleUtil's map, Global.getModuleSet is
                    // called for it and the unknown-module message is shown instead of starting
                    // the list.
                    if (!ModuleUtil.getModuleMap().containsKey(module)) {
                        Global.getModuleSet(module);
                        Global.showMessage(x.app().getString(R.string.unknowmodule));
                    } else {
                        // This list is opened with readOnly false and no menuId.
                        intent2.putExtra("readOnly", false);
                        intent2.putExtra("initSearchValues", initSearchValues.toString());
                        intent2.putExtra("title", title);
                        context.startActivity(intent2);
                    }

                } else if ("customer_serve".equals(module)) {

                    // customer_serve and customer_revisit follow the common pattern, with search
                    // filter, title and menuId.
                    intent = Global.createIntent("customerServe", "customerServeMlist", ListActivity.class, context);
                    if (intent != null) {
                        intent.putExtra("initSearchValues", initSearchValues.toString());
                        intent.putExtra("title", title);
                        intent.putExtra("menuId", menuId);
                        context.startActivity(intent);
                    }
                } else if ("customer_revisit".equals(module)) {

                    intent = Global.createIntent("customerRevisit", "customerRevisitMlist", ListActivity.class, context);
                    if (intent != null) {
                        intent.putExtra("initSearchValues", initSearchValues.toString());
                        intent.putExtra("title", title);
                        intent.putExtra("menuId", menuId);
                        context.startActivity(intent);
                    }
                } else if ("scan_card".equals(module)) {
                    // Card recognition needs the external card app to be installed and to support
                    // the open API; otherwise only a message is shown.
                    OpenApi openApi = OpenApi.instance(Global.CAMCARDAPIKEY);
                    // Anonymous subclass whose instance initializer sets the options when the
                    // params object is built: empty recognize language, cropped image returned,
                    // trim enhancement on, card not saved.
                    final OpenApiParams params = new OpenApiParams() {
                        {
                            setRecognizeLanguage("");
                            setReturnCropImage(true);
                            setTrimeEnhanceOption(true);
                            setSaveCard(false);
                        }
                    };
                    boolean camCardInstalled = openApi.isCamCardInstalled(getContext());
                    boolean existAppSupportOpenApi = openApi.isExistAppSupportOpenApi(getContext());
                    Log.e("名片扫描", camCardInstalled + "::" + existAppSupportOpenApi);
                    if (camCardInstalled) {
                        if (existAppSupportOpenApi) {
                            // Request code 2 equals RC_SCANCARD, and the result returns to the
                            // host Activity.
                            openApi.recognizeCardByCapture(context, 2, params);
                        } else {
                            Global.showMessage("请打开名片全能王");
                        }
                    } else {
                        Global.showMessage("未下载名片全能王，请下载。。");
                    }
                } else if ("knowledge".equals(module)) {
                    // knowledge through plan_summary send title and menuId but no initSearchValues
                    // extra.
                    intent = Global.createIntent("knowledge", "knowledgemlist", ListActivity.class, context);
                    if (intent != null) {
                        intent.putExtra("title", title);
                        intent.putExtra("menuId", menuId);
                        context.startActivity(intent);
                    }
                } else if ("bulletin".equals(module)) {
                    intent = Global.createIntent("bulletin", "bulletinmlist", ListActivity.class, context);
                    if (intent != null) {
                        intent.putExtra("title", title);
                        intent.putExtra("menuId", menuId);
                        context.startActivity(intent);
                    }
                } else if ("employee".equals(module)) {
                    intent = Global.createIntent("employee", "employeemlist", ListActivity.class, context);
                    if (intent != null) {
                        intent.putExtra("title", title);
                        intent.putExtra("menuId", menuId);
                        context.startActivity(intent);
                    }
                } else if ("leave_apply".equals(module)) {
                    intent = Global.createIntent("leaveApply", "leaveApplymlist", ListActivity.class, context);
                    if (intent != null) {
                        intent.putExtra("title", title);
                        intent.putExtra("menuId", menuId);
                        context.startActivity(intent);
                    }
                } else if ("goout_apply".equals(module)) {
                    intent = Global.createIntent("goOutApply", "goOutApplymlist", ListActivity.class, context);
                    if (intent != null) {
                        intent.putExtra("title", title);
                        intent.putExtra("menuId", menuId);
                        context.startActivity(intent);
                    }
                } else if ("business_trip_apply".equals(module)) {
                    intent = Global.createIntent("businessTripApply", "businessTripApplymlist", ListActivity.class, context);
                    if (intent != null) {
                        intent.putExtra("title", title);
                        intent.putExtra("menuId", menuId);
                        context.startActivity(intent);
                    }
                } else if ("overtime_apply".equals(module)) {
                    intent = Global.createIntent("overtimeApply", "overtimeApplymlist", ListActivity.class, context);
                    if (intent != null) {
                        intent.putExtra("title", title);
                        intent.putExtra("menuId", menuId);
                        context.startActivity(intent);
                    }
                } else if ("fare_claims".equals(module)) {
                    intent = Global.createIntent("fareClaims", "fareclaimsmlist", ListActivity.class, context);
                    if (intent != null) {
                        intent.putExtra("title", title);
                        intent.putExtra("menuId", menuId);
                        context.startActivity(intent);
                    }
                } else if ("plan_summary".equals(module)) {
                    intent = Global.createIntent("planSummary", "plansummarymlistday", ListActivity.class, context);
                    if (intent != null) {
                        intent.putExtra("title", title);
                        intent.putExtra("menuId", menuId);
                        context.startActivity(intent);
                    }
                } else if ("attendance_data".equals(module)) {
                    // attendance_data and schedule open their own activities directly, passing
                    // title and menuId.
                    Intent intent3 = new Intent(context, AttendenceActivity.class);
                    intent3.putExtra("title", title);
                    intent3.putExtra("menuId", menuId);
                    context.startActivity(intent3);
                } else if ("schedule".equals(module)) {
                    Intent intent3 = new Intent(context, ScheduleActivity.class);
                    intent3.putExtra("title", title);
                    intent3.putExtra("menuId", menuId);
                    context.startActivity(intent3);
                } else {
                    // Fallback for any other moduleId: ModuleUtil.transformModule gives the module
                    // name t, and the view id is t + "Mlist"; for example, t of "abc" gives
                    // "abcMlist".
                    intent = Global.createIntent(ModuleUtil.transformModule(module), ModuleUtil.transformModule(module) + "Mlist", ListActivity.class, context);
                    if (intent != null) {
                        intent.putExtra("initSearchValues", initSearchValues.toString());
                        intent.putExtra("title", title);
                        intent.putExtra("menuId", menuId);
                        context.startActivity(intent);
                    }
                }
            }
        } catch (JSONException e) {
            // JSON errors end the handler after printing a stack trace; no screen is started.
            e.printStackTrace();
        }

    }
}
