/*
 * Shows a paged, searchable list of records for one module, using a ModuleModel and ViewModel
 * looked up from intent extras. onCreate reads the extras in initSet, builds the pop-ups in
 * initListener and clickListener, the list and tabs in initView, and the filter grids in
 * initSearchBar. Each refresh sends getSearchValues to the store, and onLoaded copies the store's
 * rows and summary into ListAdapter and the header pager. Tab values, filter picks, typed search
 * text and intent conditions live in fields that getSearchValues merges on every load. The options
 * menu is rebuilt on each prepare, and batch operations switch into a multi-select mode
 * (isManyClick false) that resetChevkBoxData leaves.
 */
package com.talvidor.crmv.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.intsig.openapilib.OpenApi;
import com.intsig.openapilib.OpenApiParams;
import com.talvidor.crmv.Global;
import com.talvidor.crmv.R;
import com.talvidor.crmv.adapter.CheckAdapter;
import com.talvidor.crmv.adapter.ListAdapter;
import com.talvidor.crmv.adapter.ListPopDateGridAdapter;
import com.talvidor.crmv.adapter.ListPopGridAdapter;
import com.talvidor.crmv.bean.MenuBean;
import com.talvidor.crmv.common.CommonHttpCallback;
import com.talvidor.crmv.common.CommonRequestParams;
import com.talvidor.crmv.listener.HttpCallbackListener;
import com.talvidor.crmv.listener.OnDatePickerOkListener;
import com.talvidor.crmv.listener.OnJSONArrayEachListener;
import com.talvidor.crmv.listener.OnListLoadListener;
import com.talvidor.crmv.listener.OnStoreLoadListener;
import com.talvidor.crmv.model.ActionBarBtnModel;
import com.talvidor.crmv.model.MenuModel;
import com.talvidor.crmv.model.ModuleModel;
import com.talvidor.crmv.model.OperationModel;
import com.talvidor.crmv.model.ViewModel;
import com.talvidor.crmv.store.BaseStore;
import com.talvidor.crmv.store.TreeStore;
import com.talvidor.crmv.util.ExitAppUtils;
import com.talvidor.crmv.util.JsonUtil;
import com.talvidor.crmv.util.ModuleUtil;
import com.talvidor.crmv.util.StoreUtil;
import com.talvidor.crmv.util.UrlUtil;
import com.talvidor.crmv.util.ValueUtil;
import com.talvidor.crmv.util.VcfReader;
import com.talvidor.crmv.widget.CirclePageIndicator;
import com.talvidor.crmv.widget.DatePicker;
import com.talvidor.crmv.widget.DrawClickEditText;
import com.talvidor.crmv.widget.MyGridView;
import com.talvidor.crmv.widget.MyRadioButton;
import com.talvidor.crmv.widget.MyViewPager;
import com.talvidor.crmv.widget.RefreshLayout;
import com.talvidor.crmv.widget.view.PopupMenu;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

import zhangphil.iosdialog.widget.AlertDialog;

@ContentView(R.layout.activity_list)
public class ListActivity extends AppCompatActivity implements OnListLoadListener, SwipeRefreshLayout.OnRefreshListener, OnStoreLoadListener, RadioGroup.OnCheckedChangeListener, View.OnClickListener, AdapterView.OnItemClickListener, HttpCallbackListener, CompoundButton.OnCheckedChangeListener {
    /**
     * Wraps mListView. onRefresh turns its loading and refreshing flags on and onLoaded turns them
     * off, and onLoad reads isRefreshing so it does not page while a full reload is in flight.
     */
    @ViewInject(R.id.list_refreshlayout)
    protected RefreshLayout mRefreshLayout;
    /**
     * A second RefreshLayout that becomes mListView's empty view after the first onLoaded. It gets
     * the same two listeners so that refresh and paging still reach this activity when no rows
     * show.
     */
    @ViewInject(R.id.list_emptyview)
    protected RefreshLayout emptyView;

    /**
     * Has one header view (layout_headview) added in initView, so the positions given to
     * onItemClick are offset by it. onItemClick therefore uses getItemIdAtPosition, and that value
     * is used as an index into adapter.list.
     */
    @ViewInject(R.id.list_listview)
    protected ListView mListView;

    /**
     * Opens mPopupWindow, which holds the tab choices. onCheckedChanged(RadioGroup, int) sets its
     * text to the chosen tab's label.
     */
    @ViewInject(R.id.radiobtn_all)
    protected MyRadioButton btnAll;

    /**
     * Opens mPopupWindowSearch at the top of the window; the text typed there is read by
     * getSearchValues.
     */
    @ViewInject(R.id.radiobtn_search)
    protected MyRadioButton btnSearch;

    /**
     * Opens mPopupWindowGrid, whose grids initSearchBar builds from the module's select and time
     * fields.
     */
    @ViewInject(R.id.radiobtn_filter)
    protected MyRadioButton btnFilter;

    @ViewInject(R.id.radiobtn_repair)
    protected MyRadioButton radioButtonRepair;

    @ViewInject(R.id.radiobtn_install)
    protected MyRadioButton radioButtonInstall;

    /**
     * Anchor below which mPopupWindow and mPopupWindowGrid drop down.
     */
    @ViewInject(R.id.list_divider)
    protected View divider;

    @ViewInject(R.id.list_toolbar)
    protected Toolbar toolbar;

    /**
     * Set INVISIBLE while a batch operation's multi-select mode is on and VISIBLE again by
     * resetChevkBoxData.
     */
    @ViewInject(R.id.tabbar)
    protected LinearLayout tabBar;

    /**
     * Holds the tab button; initView hides it when the view has no tab items or NOTAB was passed.
     */
    @ViewInject(R.id.list_all)
    protected RelativeLayout listAll;

    /**
     * Shown in multi-select mode instead of the action bar. It holds backBtn, operationTittle and
     * okBtn.
     */
    @ViewInject(R.id.formbar)
    protected RelativeLayout formBar;
    @ViewInject(R.id.tabbar_order)
    protected LinearLayout tabBarOrder;

    /**
     * Leaves multi-select mode through resetChevkBoxData without submitting anything.
     */
    @ViewInject(R.id.backbtn)
    protected TextView backBtn;

    /**
     * Shows the text of the batch operation that started multi-select mode.
     */
    @ViewInject(R.id.form_tittle)
    protected TextView operationTittle;

    /**
     * Confirms the picked rows: in delete mode it posts a delete, otherwise it opens the batch
     * form (see clickListener).
     */
    @ViewInject(R.id.okbtn)
    protected TextView okBtn;

    /**
     * Its top padding is set to 20 dp both when multi-select starts and when it ends, so the
     * layout does not shift between the two modes.
     */
    @ViewInject(R.id.mainlayout)
    protected RelativeLayout mainlayout;


    /**
     * Replaced by resetListAndForm; otherwise onLoaded swaps its public list field for the store's
     * rows. selectCheckBox and checkBoxData hold indexes into this list, so they are valid only
     * for the list currently shown.
     */
    protected ListAdapter adapter;

    /**
     * Dots under the summary pager; initHeadViewPager hides them when only one page is built.
     */
    protected CirclePageIndicator mIndicatorView;
    /**
     * Pages come from the views field; created once in initheadView and notified after each
     * rebuild.
     */
    protected PagerAdapter pagerAdapter;

    /**
     * Request code whose result carries a "result" string, used as encyDeviceNo in a one-off store
     * load in onActivityResult.
     */
    public static final int RC_SCAN = 1;

    /**
     * Request code for card scans started from the customer list; the result is matched against
     * existing customers before a form opens.
     */
    public static final int RC_SCANCARD_CUSTOMER = 3;
    //名片全能王回掉id
    public static final int RC_SCANCARD_CONTACT = 4;

    /**
     * Request code for card scans started when TOTALVIEW is set; the result opens a contact add
     * form directly with no lookup.
     */
    public static final int RC_SCANCARD_TOTALVIEW = 5;

    /**
     * Key into ModuleUtil's module map. initSet ends the activity when it is missing from that
     * map.
     */
    protected String module;
    /**
     * Defaults to module + "MList" and is always looked up lowercased in the module's view map.
     */
    protected String viewId;
    protected ModuleModel moduleSet;
    protected ViewModel viewSet;
    /**
     * Base of every request. It is filled from the initSearchValues extra and then from module or
     * menu flags, and getSearchValues copies it through its text before adding anything, so
     * request building never changes it.
     */
    protected JSONObject initSearchValues = new JSONObject();
    /**
     * From the searchCondition extra. It is either an object with a "searchCondition" array, whose
     * items are appended, or is itself appended as one condition.
     */
    protected JSONObject initSearchCondition = new JSONObject();
    //查询条件
    protected JSONArray initSearchConditionExtra = new JSONArray();
    @ViewInject(R.id.toolbar_title)
    protected TextView toolbarTitle;
    /**
     * JSON object text used to prefill add forms. When empty, menu-driven add items use
     * manyViewInitData and the plain add item uses an empty object.
     */
    protected String initValues;
    /**
     * Expected as a two-item array, [field name, object]; add items put the object under that
     * field name when isSelectListField is set.
     */
    protected JSONArray jsonObjectInitData;
    /**
     * With TOTALVIEW set and this non-empty, row taps open this view instead of the module's
     * MView.
     */
    private String childMobileViewId;
    private String childPerigonViewId;

    /**
     * Raw text of the initSearchValues extra, kept so resetListAndForm can rebuild the base search
     * values for each menu entry.
     */
    protected String searchValue;

    /**
     * Passed to photo forms; its first key is given to UrlUtil.getPhotoSubmitUrl, so photo actions
     * need at least one key here.
     */
    public JSONObject submitValues = new JSONObject();

    /**
     * Replaced on each tab choice by onCheckedChanged(RadioGroup, int). getSearchValues copies its
     * values in as strings after initSearchValues, so tab keys override base keys.
     */
    protected JSONObject tabSearchValues = new JSONObject();

    /**
     * Merged after tab values, so its keys win over both earlier sources; onRefresh resets it to
     * an empty object.
     */
    protected JSONObject scanSearchValues = new JSONObject();

    /**
     * From the customPortal extra: points the store at customUserPortal/commonList and skips the
     * permission flags added to initSearchValues.
     */
    private boolean isCustomPortal;

    /**
     * Source of rows, summary and total; onLoaded and initHeadViewPager read its datas, summary
     * and total fields after each load.
     */
    protected BaseStore store;

    /**
     * Rows shown on the tree-store path and after a tree row is expanded in onClick.
     */
    protected JSONArray data = new JSONArray();

    /**
     * Header pager layout, shown when the store returns summary items.
     */
    protected RelativeLayout headViewPager;

    /**
     * Header layout showing only the record total, used when there are no summary items.
     */
    protected RelativeLayout mHeadViewSingle;

    protected boolean noTab;

    public JSONObject operationWithData = new JSONObject();

    protected boolean isPhoto;

    /**
     * Makes sure the photo form opens by itself at most once for each instance of this activity.
     */
    protected boolean notFirst;

    private String storeKey;

    /**
     * From the TOTALVIEW extra. It skips the menu switcher and the view's item callback, and
     * changes which view a row tap opens.
     */
    protected boolean totalViewFlag;


    /**
     * Built in clickListener. getSearchValues reads its text on every load, so typed text also
     * applies to paging and tab changes, not only to the search action.
     */
    protected EditText searchText;
    /**
     * The field-choice list in the customerCheck search pop-up; hidden again whenever that pop-up
     * closes.
     */
    protected LinearLayout searchRecordsLl;
    //检测查询的label
    protected Map<String, String> checkDate;

    /**
     * Field name to the formatted start date picked for a custom range. It is set to "" when a
     * preset range is picked.
     */
    protected HashMap<String, String> startTimeSubmit = new HashMap<String, String>();

    protected HashMap<String, String> endTimeSubmit = new HashMap<String, String>();

    protected View listFooter;

    /**
     * Time of the last row tap that was accepted; taps within 1000 ms of it are ignored.
     */
    protected long backKeyDownTime = 0;

    protected boolean isSelectListField;

    /**
     * Label picked in the customerCheck field list; getSearchValues looks it up in checkDate.
     */
    protected String searchLabel;

    /**
     * True in normal mode and false in multi-select mode. Entering and leaving both flip it rather
     * than set it, so every entry must be paired with exactly one call to resetChevkBoxData.
     */
    protected boolean isManyClick = true;

    /**
     * Row indexes into adapter.list in the order they were picked; checkBoxData below holds one
     * flag per row for the adapter.
     */
    protected List<Integer> selectCheckBox = new ArrayList<>();
    protected List<Boolean> checkBoxData = new ArrayList<>();

    /**
     * A view can supply one; onItemClick then passes it the tapped row's JSON and this activity
     * instead of opening a form, unless TOTALVIEW is set.
     */
    public static interface OnListItemClick {
        public void onItemClick(View view, JSONObject item, ListActivity mod);
    }

    /**
     * Set by the createfareclaims operation; okBtn then sends whole records under "detail" instead
     * of ids.
     */
    private boolean isSpecialFareClaims;

    /**
     * Conditions of the running batch operation; hasUserOption checks each picked row against
     * them.
     */
    protected JSONArray userOptConditions = new JSONArray();

    /**
     * -1 when the extra is absent, which selects the module-flag path in initSet.
     */
    private long menuId;

    private boolean isMainFragment;

    /**
     * True once a menu entry is applied; row taps then open manyViewView with the menu's operation
     * list.
     */
    private boolean isManyView = false;

    private String manyViewView;

    /**
     * Key of the last custom add operation registered by initOperation; forgiven to forms opened
     * by row taps.
     */
    protected String manyviewAdd;

    /**
     * Lowercased operation keys. When non-empty, initOperation builds the menu from this list
     * only.
     */
    protected ArrayList<String> manyViewOperations = new ArrayList<>();
    private String perigonView;

    // 多视图的过滤条件
    private JSONArray manyViewSearchConditon = new JSONArray();


    /**
     * Set only by the delete operation; okBtn then confirms and posts a delete instead of opening
     * a form.
     */
    protected boolean isManyConfirm = false;

    protected boolean isPickModule = false;

    /**
     * Prefill for add forms, built from the rule's "eq" conditions as field name to value text.
     */
    protected JSONObject manyViewInitData = new JSONObject();

    /**
     * Set once an RC_SCAN result arrives, after which onResume stops reloading so the scanned rows
     * stay on screen.
     */
    private boolean isScan = false;

    /**
     * Set while the menu is built when a batch operation's id is customer_transfer. okBtn then
     * opens the customer transfer form and posts to customer/transfer.
     */
    private boolean manyCustomerTransfer;

    protected boolean isManyEdit;

    /**
     * Reassigned several times in clickListener. When initSearchBar later runs it holds the search
     * pop-up's content, which the date pickers use as their anchor and touch target.
     */
    protected View popView;
    protected PopupWindow mPopupWindow;
    protected PopupWindow mPopupWindowSearch;
    protected PopupWindow mPopupWindowGrid;
    protected PopupWindow mPopupWindowToolBar;
    /**
     * Container of the filter grids; initSearchBar empties and refills it.
     */
    protected LinearLayout popWindowLinear;
    /**
     * The tab RadioGroup inside mPopupWindow. clickListener creates it, so clickListener must run
     * before initView fills it.
     */
    protected RadioGroup listPopGroup;
    /**
     * Field name to the picked date-range label; read by getSearchValues.
     */
    protected HashMap<String, String> selectDateMap;
    /**
     * Field name to the grid adapter of each select field; okBtn in the grid pop-up reads the
     * picks back from it.
     */
    protected HashMap<String, ListPopGridAdapter> selectMap;
    protected JSONArray selectArray;
    /**
     * Field name to the confirmed picks as [{value, text}]; getSearchValues turns it into "in"
     * conditions.
     */
    protected Map<String, JSONArray> selectedMap = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Global.initSystemBar(ListActivity.this);

        x.view().inject(this);

        setSupportActionBar(toolbar);
        // The title is drawn by toolbarTitle, so the action bar's own title is turned off.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolbar.setNavigationIcon(R.mipmap.arrow_left_blue);

        // initSet calls finish and leaves moduleSet null when the module is unknown, and the check
        // below then skips all view setup.
        initSet();


        if (moduleSet == null)
            finish();
        else {
            // Order matters: initListener creates listPopGroup, popWindowLinear and searchText,
            // which initView and initSearchBar use.
            initListener();
            initView();
            initSearchBar();
            // Registered with ExitAppUtils here and removed again in onDestroy.
            ExitAppUtils.getInstance().addActivity(this);
        }
    }

    /**
     * Reads the intent extras into fields, resolves moduleSet, viewSet and the store, and adds
     * menu or module flags to initSearchValues. It runs before any view setup, so it may only
     * touch views that need no prior setup, such as toolbarTitle.
     */
    protected void initSet() {

        totalViewFlag = getIntent().getBooleanExtra("TOTALVIEW", false);

        //主页多视图
        initValues = getIntent().getStringExtra("initValues");
        childMobileViewId = getIntent().getStringExtra("childMobileViewId");
        childPerigonViewId = getIntent().getStringExtra("childPerigonViewId");
        // The caller's operation list replaces manyViewOperations only when it has items; an empty
        // list keeps the default.
        ArrayList<String> totalViewOperations = getIntent().getStringArrayListExtra("totalViewOperations");
        if (totalViewOperations != null && totalViewOperations.size() > 0) {
            manyViewOperations = totalViewOperations;
        }
        //加载操作增加跟随关系
        String jsonObjectInit = getIntent().getStringExtra("JsonObjectInit");
        isSelectListField = getIntent().getBooleanExtra("isSelectListField", false);
        // Malformed JSON is logged and jsonObjectInitData stays null, so add items skip the extra
        // field.
        if (!ValueUtil.isEmpty(jsonObjectInit)) {
            try {
                jsonObjectInitData = new JSONArray(jsonObjectInit);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        noTab = getIntent().getBooleanExtra("NOTAB", false);

        isPhoto = getIntent().getBooleanExtra("isPhoto", false);

        module = getIntent().getStringExtra("module");
        Log.e("module", module);
        viewId = getIntent().getStringExtra("viewId");

        Log.e("viewId", viewId + "");

        // Raw extras kept before viewId gets its default; resetModule and resetListAndForm fall
        // back to them.
        defaultModule = module;
        defaultViewId = viewId;
        //移动选客户
        isPickModule = getIntent().getBooleanExtra("ispick", false);

        //多菜单
        menuId = getIntent().getLongExtra("menuId", -1);

        // Example: module "customer" with no viewId extra gives "customerMList", looked up below
        // as "customermlist".
        if (viewId == null)
            viewId = module + "MList";

        // An unknown module ends the activity and returns before anything reads moduleSet.
        if (ModuleUtil.getModuleMap().containsKey(module)) {
            moduleSet = ModuleUtil.getModuleMap().get(module);
            Log.e("moduleSet", moduleSet + "");
        } else {
            finish();
            return;
        }

        searchValue = getIntent().getStringExtra("initSearchValues");

        String searchCondition = getIntent().getStringExtra("searchCondition");

        String searchConditionExtra = getIntent().getStringExtra("searchConditionExtra");


        // For each of the three parses, malformed text is logged and the field keeps its empty
        // default.
        if (!ValueUtil.isEmpty(searchValue))
            try {

                initSearchValues = new JSONObject(searchValue);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        if (!ValueUtil.isEmpty(searchCondition))
            try {

                initSearchCondition = new JSONObject(searchCondition);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        if (!ValueUtil.isEmpty(searchConditionExtra))
            try {

                initSearchConditionExtra = new JSONArray(searchConditionExtra);

            } catch (JSONException e) {
                e.printStackTrace();
            }

        // The view map is keyed by lowercase ids.
        viewSet = moduleSet.getView().get(viewId.toLowerCase());
        Log.e("viewSet", viewSet + "");
        viewSet.setModule(module);

        // Title precedence: the title extra, then the view's title when non-empty; otherwise the
        // layout's text stays.
        if (getSupportActionBar() != null && getIntent().getStringExtra("title") != null)
            toolbarTitle.setText(getIntent().getStringExtra("title"));
        else if (getSupportActionBar() != null && viewSet.getTitle() != null && !"".equals(viewSet.getTitle()))
            toolbarTitle.setText(viewSet.getTitle());
        //设置客户只看自定义页面的信息
        isCustomPortal = getIntent().getBooleanExtra("customPortal", false);

        isMainFragment = getIntent().getBooleanExtra("mainFragment", false);

        storeKey = getIntent().getStringExtra("store");

        // An explicit store extra wins. Otherwise courseDetail gets a new BaseStore, modules
        // listed in Global.MODULESCONTRAL use their mapped store key, and all others use the
        // module name.
        if (storeKey == null) {
            if (module.equals("courseDetail"))
                store = new BaseStore(module);
            else if (Global.MODULESCONTRAL.containsKey(module))
                store = StoreUtil.getStore(Global.MODULESCONTRAL.get(module));
            else
                store = StoreUtil.getStore(module);

            if (isCustomPortal && store != null) {
                store.setUrl(Global.BASEURL + "customUserPortal/commonList");

            }
        } else
            store = StoreUtil.getStore(storeKey);

        // finish here only requests the end; the rest of initSet still runs.
        if (store == null)
            finish();

        String submitV = getIntent().getStringExtra("submitValues");

        // Parse failure logs and keeps the empty default.
        if (submitV != null && !"".equals(submitV))
            try {
                submitValues = new JSONObject(submitV);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        //task list submit with data
        String operationWithDataString = getIntent().getStringExtra("operationwithdata");

        if (operationWithDataString != null)
            try {
                operationWithData = new JSONObject(operationWithDataString);
            } catch (JSONException e) {
                e.printStackTrace();
            }


        // A view's default sort field overrides the store's, when set.
        String defSortField = viewSet.getDefSortField();

        if (!ValueUtil.isEmpty(defSortField))
            store.setDefSortField(defSortField);



        // installTask always gets these four fixed tabs. Each tab object has text and
        // searchValues, and the searchValues are copied into tabSearchValues when the tab is
        // picked.
        if ("installTask".equals(module)) {
            try {
                viewSet.setTabItems(new JSONArray("[{text:'全部',searchValues:{myAll:true}},{text:'已逾期',searchValues:{overdue:today}},{text:'待处理',searchValues:{dcl:true}},{text:'已处理',searchValues:{ycl:true}}]"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // With a menu id, each menu entry with that id is applied through resetModule, in the
        // map's order. Without one, the module's own flags are added unless this is the custom
        // portal or main fragment.
        if (menuId != -1) {
            if (moduleSet != null) {
                Map<String, MenuModel> menu = moduleSet.getMenu();
                if (menu.size() > 0) {
                    for (String key : menu.keySet()) {
                        MenuModel menuModel = menu.get(key);
                        long id = menuModel.getId();
                        if (id == menuId) {
                            // 说明为重置后的菜单
                            resetModule(menuModel);
                        }
                    }
                }
            }
        } else if (!isCustomPortal && !isMainFragment) {
            // isExcludeEmp is added only when non-empty and never overwrites a value the caller
            // passed. The three flags below overwrite whenever they are non-empty.
            Object excludeEmp = moduleSet.isExcludeEmp();
            try {
                if (!ValueUtil.isEmpty(excludeEmp) && !initSearchValues.has("isExcludeEmp")) {
                    initSearchValues.put("isExcludeEmp", excludeEmp);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            Object isViewAllDeptData = moduleSet.isViewAllDeptData();

            try {
                if (!ValueUtil.isEmpty(isViewAllDeptData)) {
                    initSearchValues.put("isViewAllDeptData", isViewAllDeptData);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            Object empUpperAndLowerFields = moduleSet.getEmpUpperAndLowerFields();
            try {
                if (!ValueUtil.isEmpty(empUpperAndLowerFields)) {
                    initSearchValues.put("empUpperAndLowerFields", empUpperAndLowerFields);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            Object isOnlySearchOwner = moduleSet.isOnlySearchOwner();
            try {
                if (!ValueUtil.isEmpty(isOnlySearchOwner)) {
                    initSearchValues.put("onlySearchOwner", isOnlySearchOwner);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Applies a menu entry at start-up. It marks the list as multi-view, picks view ids with
     * fallbacks, merges fixedParams and permission flags into initSearchValues, and parses the
     * rule into conditions and "eq" prefills. It also replaces moduleSet's dict fields and the
     * operation list and switches viewSet. Unlike resetListAndForm it keeps the current
     * initSearchValues and does not rebind the adapter, because it runs before initView.
     */
    private void resetModule(MenuModel menuModel) {
        isManyView = true;
        String mobileViewId = menuModel.getMobileViewId();
        manyViewView = menuModel.getMobileViewView();
        if (ValueUtil.isEmpty(manyViewView)) {
            manyViewView = defaultModule + "MView";
        }
        if (ValueUtil.isEmpty(mobileViewId)) {
            mobileViewId = defaultViewId;
        }
        perigonView = menuModel.getPerigonView();
        JSONArray dicFields = menuModel.getDicFields();
        JSONArray operationIds = menuModel.getOperationIds();
        Object excludeEmp = menuModel.isExcludeEmp();
        Object isViewAllDeptData = menuModel.getIsViewAllDeptData();
        String empUpperAndLowerFields = menuModel.getEmpUpperAndLowerFields();
        Object isOnlySearchOwner = menuModel.isOnlySearchOwner();
        String fixedParams = menuModel.getFixedParams();
        String rule = menuModel.getRule();

        try {
            // fixedParams has the form "key:value;key:value"; for example "status:1;type:2" puts
            // "status" → "1" and "type" → "2", both as strings.
            if (!ValueUtil.isEmpty(fixedParams)) {
                String[] split = fixedParams.split(";");
                for (int i = 0; i < split.length; i++) {
                    String[] sp = split[i].split(":");
                    initSearchValues.put(sp[0], sp[1]);
                }
            }
            if (!isCustomPortal && !isMainFragment) {
                // Put without an emptiness check; org.json's put removes the key when the value is
                // null.
                initSearchValues.put("onlySearchOwner", isOnlySearchOwner);

                // Checked against the module-level flag and the key's absence, but the value put
                // is the menu entry's.
                Object moduleExcludeEmp = moduleSet.isExcludeEmp();
                if (!ValueUtil.isEmpty(moduleExcludeEmp) && !initSearchValues.has("isExcludeEmp")) {
                    initSearchValues.put("isExcludeEmp", excludeEmp);
                }
                if (!ValueUtil.isEmpty(isViewAllDeptData)) {
                    try {
                        initSearchValues.put("isViewAllDeptData", isViewAllDeptData);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                if (!ValueUtil.isEmpty(empUpperAndLowerFields)) {
                    try {
                        initSearchValues.put("empUpperAndLowerFields", empUpperAndLowerFields);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        //ruler 如果有值的话
        try {
            // The rule must be a JSON array of condition objects; a parse error leaves
            // manyViewSearchConditon as it was.
            if (!ValueUtil.isEmpty(rule)) {
                manyViewSearchConditon = new JSONArray(rule);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Only "eq" conditions that have both a name and a value become prefills. Example:
        // {"searchFieldName":"status","searchFieldOperation":"eq","searchFieldValue":1} adds
        // "status" → "1", since getString turns the number into text.
        if (manyViewSearchConditon.length() > 0) {
            int length = manyViewSearchConditon.length();
            for (int i = 0; i < length; i++) {
                try {
                    JSONObject jsonObject = manyViewSearchConditon.getJSONObject(i);
                    if (jsonObject.has("searchFieldOperation")) {
                        String searchFieldOperation = jsonObject.getString("searchFieldOperation");
                        if (searchFieldOperation.equals("eq")) {
                            if (jsonObject.has("searchFieldName") && jsonObject.has("searchFieldValue")) {
                                String searchFieldValue = jsonObject.getString("searchFieldValue");
                                String searchFieldName = jsonObject.getString("searchFieldName");
                                manyViewInitData.put(searchFieldName, searchFieldValue);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // 字段
        Map<String, JSONObject> dictFields = new LinkedHashMap<>();
        // 操作
        manyViewOperations = new ArrayList<>();
        try {
            // Keyed by each field's "name" in array order; the LinkedHashMap keeps that order,
            // which sets the order of the filter grids. An error stops the loop and keeps the
            // entries added so far, and a null array leaves the map empty.
            for (int i = 0; i < dicFields.length(); i++) {
                dictFields.put(dicFields.getJSONObject(i).getString("name"), dicFields.getJSONObject(i));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            for (int i = 0; i < operationIds.length(); i++) {
                // Each operation id loses the text of Global.transformModule(module) and every
                // underscore, then is lowercased. Example: if that text were "crm_customer",
                // "crm_customer_delete" becomes "delete".
                String key = operationIds.getString(i).replace(Global.transformModule(module), "").replace("_", "");
                manyViewOperations.add(key.toLowerCase());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Replaces the dict fields that initSearchBar and the grid pop-up's OK button read.
        moduleSet.setDictFields(dictFields);
        // When the menu's view id is not in the map, viewSet becomes null and initView looks up
        // viewId again.
        viewSet = moduleSet.getView().get(mobileViewId.toLowerCase());
    }

    /**
     * Sets up the list, the empty view, the adapter and the summary header, and fills the tab
     * pop-up from the view's tab items. It must follow initListener, because listPopGroup is
     * created there.
     */
    protected void initView() {

        // Fallback for when resetModule switched to a view id the module does not have.
        if (viewSet == null) {
            viewSet = moduleSet.getView().get(viewId.toLowerCase());
            viewSet.setModule(module);
        }

        // The divider height is changed only when the view sets a value other than the default.
        if (viewSet.getDividerHeight() != ViewModel.DEFAULT_DIVIDERHEIGHT)
            mListView.setDividerHeight(viewSet.getDividerHeight());

        mRefreshLayout.setListView(mListView);
        mRefreshLayout.setOnListLoadListener(this);
        mRefreshLayout.setOnRefreshListener(this);


        emptyView.setOnListLoadListener(this);
        emptyView.setOnRefreshListener(this);

        // The adapter starts empty; rows arrive in onLoaded.
        adapter = new ListAdapter(new JSONArray(), viewSet, moduleSet, this, viewSet.getListItemRes(), viewSet.getSetListItem());

        // The header holds both the pager and the single-total layout; initHeadViewPager shows one
        // or neither after each load.
        View listHeadView = LayoutInflater.from(this).inflate(R.layout.layout_headview, null);
        headViewPager = (RelativeLayout) listHeadView.findViewById(R.id.headview_relative);
        mHeadViewSingle = (RelativeLayout) listHeadView.findViewById(R.id.headview);

        initheadView(headViewPager);

        // The header is added before setAdapter, which older Android versions require.
        mListView.addHeaderView(listHeadView);

        mListView.setAdapter(adapter);
        mListView.setOnItemClickListener(this);

        // planSummary tabs are plain strings. onCheckedChanged(RadioGroup, int) maps each to a
        // planSummaryType and view suffixes.
        if ("planSummary".equals(module)) {
            JSONArray array = new JSONArray();
            try {
                array.put(0, "日报");
                array.put(1, "周报");
                array.put(2, "月报");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            viewSet.setTabItems(array);
        }
        // These modules replace the view's tab items with fixed ones. Values such as today are
        // unquoted words, which org.json's lenient parser reads as strings.
        if ("customer".equals(module)) {
            try {
                viewSet.setTabItems(new JSONArray("[{text:'全部',searchValues:{myAll:true}},{text:'待跟进',searchValues:{following:today}},{text:'已逾期',searchValues:{overdue:today}}]"));
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        if ("customerShare".equals(module)) {
            try {
                viewSet.setTabItems(new JSONArray("[{text:'全部',searchValues:{shareType:1}},{text:'我的共享',searchValues:{shareType:2}},{text:'共享给我',searchValues:{shareType:3}}]"));
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        if ("myTaskWF".equals(module)) {
            try {
                viewSet.setTabItems(new JSONArray("[{text:'待审任务',searchValues:{taskType:2}},{text:'待领任务',searchValues:{taskType:1}},{text:'已派任务',searchValues:{taskType:3}},{text:'已逾期',searchValues:{taskType:4}}]"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }


        // Tabs show only when there is at least one item and NOTAB is not set.
        boolean showTabs = viewSet.getTabItems() != null && viewSet.getTabItems().length() != 0 && !noTab;
        if (showTabs) {
            // The listener is set before the buttons are added, so checking the first button runs
            // onCheckedChanged, which fills tabSearchValues and starts a reload during setup.
            listPopGroup.setOnCheckedChangeListener(this);
            for (int i = 0; i < viewSet.getTabItems().length(); i++) {
                try {
                    RadioButton rb;
                    if (viewSet.getTabItems().get(i) instanceof JSONObject) {
                        JSONObject obj = viewSet.getTabItems().getJSONObject(i);

                        rb = (RadioButton) getLayoutInflater().inflate(R.layout.widget_list_tab, null);
                        rb.setText(obj.getString("text"));
                        rb.setTag(obj);
                        // Weight 1 gives every tab an equal share of the row.
                        RadioGroup.LayoutParams lp = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.MATCH_PARENT, RadioGroup.LayoutParams.MATCH_PARENT, 1);
                        listPopGroup.addView(rb, lp);

                        if (i == 0)
                            rb.setChecked(true);
                    } else if (viewSet.getTabItems().get(i) instanceof String) {
                        String str = (String) viewSet.getTabItems().get(i);
                        rb = (RadioButton) getLayoutInflater().inflate(R.layout.widget_list_tab, null);
                        rb.setText(str);
                        rb.setTag(str);
                        RadioGroup.LayoutParams lp = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.MATCH_PARENT, RadioGroup.LayoutParams.MATCH_PARENT, 1);
                        listPopGroup.addView(rb, lp);
                        if (i == 0)
                            rb.setChecked(true);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else {
            listAll.setVisibility(View.GONE);
        }
    }

    protected void initListener() {
        // The menu switcher is built only outside TOTALVIEW, when the module has more than one
        // menu entry and the list is not opened in pick mode.
        if (moduleSet != null && !totalViewFlag) {
            Map<String, MenuModel> menu = moduleSet.getMenu();
            if (menu.size() > 1 && !isPickModule) {
                View popView = getLayoutInflater().inflate(R.layout.layout_list_pop, null);
                // A local RadioGroup inside the switcher pop-up, separate from the tab group field
                // of the same name.
                RadioGroup listPopGroup = (RadioGroup) popView.findViewById(R.id.list_pop);
                mPopupWindowToolBar = new PopupWindow(popView, RadioGroup.LayoutParams.MATCH_PARENT, RadioGroup.LayoutParams.WRAP_CONTENT, true);
                mPopupWindowToolBar.setTouchable(true);
                mPopupWindowToolBar.setFocusable(true);
                mPopupWindowToolBar.setOutsideTouchable(true);
                ColorDrawable dw = new ColorDrawable(Color.TRANSPARENT);
                mPopupWindowToolBar.setBackgroundDrawable(dw);
                // On dismiss the window's full opacity and the downward arrow beside the title
                // come back.
                mPopupWindowToolBar.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        WindowManager.LayoutParams lp = getWindow().getAttributes();
                        lp.alpha = 1f;
                        getWindow().setAttributes(lp);
                        Drawable drawable = getResources().getDrawable(R.mipmap.main_arrow_bottom_gray);
                        drawable.setBounds(0, 0, 40, 40);
                        toolbarTitle.setCompoundDrawables(null, null, drawable, null);
                        toolbarTitle.setCompoundDrawablePadding(4);
                    }
                });
                // One button per menu entry. The entry whose title equals the current title is
                // checked before the listener is set, so this check does not reload the list.
                for (String key : menu.keySet()) {
                    MenuModel menuModel = menu.get(key);
                    String title = menuModel.getTitle();
                    RadioButton rb = (RadioButton) getLayoutInflater().inflate(R.layout.widget_list_tab, null);
                    rb.setText(title);
                    rb.setTag(menuModel);
                    RadioGroup.LayoutParams lp = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.MATCH_PARENT, RadioGroup.LayoutParams.MATCH_PARENT, 1);
                    listPopGroup.addView(rb, lp);
                    if (title.equals(toolbarTitle.getText()))
                        listPopGroup.check(rb.getId());
                }
                // Fires only when a different entry is checked, since RadioGroup reports changes
                // only. The new entry's title is shown and its fields, filters and rows are
                // loaded.
                listPopGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        RadioButton rb = (RadioButton) group.findViewById(checkedId);
                        MenuModel tag = (MenuModel) rb.getTag();
                        toolbarTitle.setText(tag.getTitle());
                        disMissPopUpWindow(mPopupWindowToolBar);
                        isManyView = true;
                        resetListAndForm(tag);
                    }
                });
                Drawable drawable = getResources().getDrawable(R.mipmap.main_arrow_bottom_gray);
                drawable.setBounds(0, 0, 40, 40);
                toolbarTitle.setCompoundDrawables(null, null, drawable, null);
                toolbarTitle.setCompoundDrawablePadding(4);
            }
        }
        // Runs whether or not a menu switcher was built.
        clickListener();
    }

    /**
     * Wires the title, back and confirm buttons and builds the tab, filter-grid and search
     * pop-ups. It assigns listPopGroup, popWindowLinear and searchText, which initView and
     * initSearchBar need.
     */
    protected void clickListener() {
        toolbarTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no switcher, taps on the title do nothing.
                if (mPopupWindowToolBar != null) {
                    Drawable drawable;
                    if (!mPopupWindowToolBar.isShowing()) {
                        mPopupWindowToolBar.showAsDropDown(toolbar);

                        WindowManager.LayoutParams lp = getWindow().getAttributes();
                        // The window is dimmed to 0.7 while a pop-up is open; each pop-up's
                        // dismiss listener restores 1.
                        lp.alpha = 0.7f;
                        getWindow().setAttributes(lp);
                        drawable = getResources().getDrawable(R.mipmap.main_arrow_top_blue);
                    } else {
                        disMissPopUpWindow(mPopupWindowToolBar);
                        drawable = getResources().getDrawable(R.mipmap.main_arrow_bottom_gray);
                    }
                    drawable.setBounds(0, 0, 40, 40);
                    toolbarTitle.setCompoundDrawables(null, null, drawable, null);
                    toolbarTitle.setCompoundDrawablePadding(4);
                }
            }
        });
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetChevkBoxData();
            }
        });

        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Delete mode confirms and posts at once; every other batch mode opens a form with
                // the picked ids.
                if (isManyConfirm) {
                    //多选确认后删除操作
                    new AlertDialog(ListActivity.this)
                            .builder()
                            .setMsg(getString(R.string.delete_pop_content))
                            .setNegativeButton("取消", new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                }
                            })
                            .setPositiveButton("确定", new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    String submitUrl;
                                    if (!module.equals("customer"))
                                        submitUrl = UrlUtil.getDeleteSubmitUrl(module);
                                    else {
                                        submitUrl = Global.BASEURL + "customer/delete";
                                    }

                                    //多选删除
                                    JSONArray array = new JSONArray();

                                    try {
                                        // Picked rows failing hasUserOption are left out without
                                        // notice. An error stops the loop and keeps the ids
                                        // already collected.
                                        for (int i = 0; i < selectCheckBox.size(); i++) {

                                            Integer rowIndex = selectCheckBox.get(i);
                                            JSONObject record = adapter.list.getJSONObject(rowIndex);
                                            if (hasUserOption(userOptConditions, record)) {
                                                long id = record.getLong("id");
                                                array.put(id);
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    // When nothing picked may be operated on, a message shows and
                                    // no request is sent.
                                    if (array.length() == 0) {


                                        Global.showMessage("当前所选不能操作");

                                    } else {
                                        CommonRequestParams rp = new CommonRequestParams(submitUrl);
                                        // The ids go as JSON array text, for example "[12,15]".
                                        rp.addQueryStringParameter("ids", array.toString());
                                        rp.addQueryStringParameter("moduleId", Global.transformModule(module));
                                        // Success and error both leave multi-select mode and
                                        // reload the list.
                                        x.http().post(rp, new CommonHttpCallback(new HttpCallbackListener() {
                                            @Override
                                            public void onSuccess(JSONObject json, int resultCode, String result) {

                                                resetChevkBoxData();

                                                refresh();
                                            }

                                            @Override
                                            public void onError(int resultCode, String result) {

                                                resetChevkBoxData();

                                                refresh();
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
                            }).show();
                } else {
                    Intent i;
                    // myTaskWF uses opreationModule and operationViewId as set by the batch-audit
                    // item and flags the form as a batch task.
                    if ("myTaskWF".equals(module)) {
                        i = new Intent(ListActivity.this, FormActivity.class);
                        i.putExtra("module", opreationModule);
                        i.putExtra("viewId", operationViewId);
                        i.putExtra("many_task_wf", true);
                        i.putExtra("readOnly", false);
                    } else {
                        if (manyCustomerTransfer) {
                            i = new Intent(ListActivity.this, FormActivity.class);
                            i.putExtra("module", "customer");
                            i.putExtra("viewId", "customerMTransfer");
                            i.putExtra("customer_transfer", true);
                        } else {
                            // Global.createIntent can return null, which the check below handles.
                            i = Global.createIntent(opreationModule, operationViewId, FormActivity.class, ListActivity.this);
                        }
                    }

                    if (i != null) {
                        try {
                            JSONObject obj = new JSONObject();
                            JSONArray array = new JSONArray();
                            for (int m = 0; m < selectCheckBox.size(); m++) {

                                Integer rowIndex = selectCheckBox.get(m);

                                JSONObject record = adapter.list.getJSONObject(rowIndex);

                                if (hasUserOption(userOptConditions, record)) {
                                    long id = record.getLong("id");
                                    // Fare claims send the whole record; every other operation
                                    // sends the id.
                                    if (isSpecialFareClaims)
                                        array.put(record);
                                    else
                                        array.put(id);
                                }
                            }
                            if (array.length() == 0) {
                                Global.showMessage("当前所选不能操作");
                            } else {
                                // Example: picks with ids 7 and 9 give {"ids":"[7,9]"}, or
                                // {"taskIds":"[7,9]"} for myTaskWF; the value is the array's text.
                                if ("myTaskWF".equals(module)) {
                                    obj.put("taskIds", array.toString());
                                } else {
                                    obj.put("ids", array.toString());
                                }

                                JSONObject formData = new JSONObject();
                                // Fare claims carry the records in data.detail and send no
                                // submitValues.
                                if (isSpecialFareClaims) {
                                    formData.put("detail", array);
                                } else {
                                    i.putExtra("submitValues", obj.toString());
                                }

                                if (manyCustomerTransfer) {
                                    String submitUrl = Global.BASEURL + "customer/transfer";
                                    i.putExtra("submiturl", submitUrl);
                                } else {
                                    i.putExtra("submiturl", operationUrl);
                                }

                                // For every operation other than fare claims this is "{}".
                                i.putExtra("data", formData.toString());

                                if (!"myTaskWF".equals(module)) {
                                    if (isSpecialFareClaims) {
                                        i.putExtra("readOnly", false);
                                        i.putExtra("isadd", true);
                                        i.putExtra("special_fare_claims", true);
                                    } else if (isManyEdit) {
                                        i.putExtra("readOnly", false);
                                        i.putExtra("ismanyedit", true);
                                    }
                                }
                                // This activity stays in multi-select mode; onResume leaves it
                                // when the user returns.
                                startActivity(i);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });

        popView = getLayoutInflater().inflate(R.layout.layout_list_pop, null);
        listPopGroup = (RadioGroup) popView.findViewById(R.id.list_pop);

        //PopUpWindow
        mPopupWindow = new PopupWindow(popView, RadioGroup.LayoutParams.MATCH_PARENT, RadioGroup.LayoutParams.WRAP_CONTENT, true);
        mPopupWindow.setTouchable(true);
        mPopupWindow.setFocusable(true);
        mPopupWindow.setOutsideTouchable(true);

        mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                WindowManager.LayoutParams lp = getWindow().getAttributes();
                lp.alpha = 1f;
                getWindow().setAttributes(lp);
            }
        });

        // Both listeners are needed: a checked change opens the pop-up through onCheckedChanged,
        // and the click listener reopens it when the button is tapped while already checked, which
        // fires no checked change.
        btnAll.setOnCheckedChangeListener(ListActivity.this);


        btnAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mPopupWindow != null) {
                    if (!mPopupWindow.isShowing()) {
                        mPopupWindow.showAsDropDown(divider);
                        WindowManager.LayoutParams lp = getWindow().getAttributes();
                        lp.alpha = 0.7f;
                        getWindow().setAttributes(lp);
                    }
                }
            }
        });


        // The filter-grid pop-up; initSearchBar fills popWindowLinear.
        popView = getLayoutInflater().inflate(R.layout.layout_list_grid, null);
        popWindowLinear = (LinearLayout) popView.findViewById(R.id.list_linear);
        Button btnOk = (Button) popView.findViewById(R.id.manager_ok);
        Button btnCancle = (Button) popView.findViewById(R.id.manager_cancle);
        // For each select field, turns the picked grid positions into {value, text} entries by
        // matching option text, stores them in selectedMap, and reloads. refresh keeps the current
        // page number, whereas onRefresh resets it to 1.
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectMap != null) {
                    for (Map.Entry<String, ListPopGridAdapter> fieldEntry : selectMap.entrySet()) {
                        ListPopGridAdapter value = fieldEntry.getValue();
                        String key = fieldEntry.getKey();
                        List<String> list = value.getList();
                        Map<Integer, Integer> selectList = value.getSelectList();
                        // A new array per field. Every option whose text equals the pick is added,
                        // so two options with the same text both go in.
                        selectArray = new JSONArray();
                        for (Map.Entry<Integer, Integer> entry : selectList.entrySet()) {
                            JSONObject object = new JSONObject();
                            Integer position = entry.getValue();
                            // Example: grid list ["A","B"] with picks {1:1} gives "B", and the
                            // option with text "B" and value 2 gives [{"value":2,"text":"B"}].
                            String pickedText = list.get(position);
                            JSONObject field = moduleSet.getDictFields().get(key);
                            try {
                                JSONArray options = field.getJSONArray("options");
                                for (int i = 0; i < options.length(); i++) {
                                    JSONObject jsonObject = options.getJSONObject(i);
                                    String text = jsonObject.getString("text");
                                    if (text.equals(pickedText)) {
                                        object.put("value", jsonObject.get("value"));
                                        object.put("text", pickedText);
                                        selectArray.put(object);
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        // Fields with no picks get an empty array, which getSearchValues skips.
                        selectedMap.put(key, selectArray);
                    }

                    refresh();

                    // The pop-up closes only when selectMap exists, which initSearchBar ensures
                    // once the module has dict fields.
                    disMissPopUpWindow(mPopupWindowGrid);
                }
            }
        });

        btnCancle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                disMissPopUpWindow(mPopupWindowGrid);
            }
        });

        mPopupWindowGrid = new PopupWindow(popView, RadioGroup.LayoutParams.MATCH_PARENT, RadioGroup.LayoutParams.WRAP_CONTENT, true);
        mPopupWindowGrid.setTouchable(true);
        mPopupWindowGrid.setFocusable(true);
        mPopupWindowGrid.setOutsideTouchable(true);
        mPopupWindowGrid.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                WindowManager.LayoutParams lp = getWindow().getAttributes();
                lp.alpha = 1f;
                getWindow().setAttributes(lp);
            }
        });

        btnFilter.setOnCheckedChangeListener(ListActivity.this);


        btnFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mPopupWindowGrid != null) {
                    if (!mPopupWindowGrid.isShowing()) {
                        mPopupWindowGrid.showAsDropDown(divider);
                        WindowManager.LayoutParams lp = getWindow().getAttributes();
                        lp.alpha = 0.7f;
                        getWindow().setAttributes(lp);
                    }
                }
            }
        });
        // 客户查重

        if (module.equals("customerCheck")) {
            popView = getLayoutInflater().inflate(R.layout.layout_list_search_customer_check, null);

            searchText = (EditText) popView.findViewById(R.id.searchView);
            searchRecordsLl = (LinearLayout) popView.findViewById(R.id.search_records_list_layout);
            ListView recordsListLv = (ListView) popView.findViewById(R.id.search_records_lv);
            final List<String> data = new ArrayList<>();
            checkDate = new HashMap<>();
            try {
                // The first list entry joins the mohu field names with commas, for example
                // ["name","phone"] gives "name,phone". The labels of all textField fields follow.
                Map<String, JSONArray> mohu = moduleSet.getMohu();
                JSONArray mohuFields = mohu.get("mohu");
                StringBuilder buffer = new StringBuilder();
                for (int i = 0; i < mohuFields.length(); i++) {
                    try {
                        String str = (String) mohuFields.get(i);
                        if (i < mohuFields.length() - 1) {
                            buffer.append(str + ",");
                        } else {
                            buffer.append(str);
                        }
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                }
                if (!ValueUtil.isEmpty(buffer.toString())) {
                    data.add(buffer.toString());
                }

                Iterator<Map.Entry<String, JSONObject>> iterator = moduleSet.getDictFields().entrySet().iterator();
                while (iterator.hasNext()) {
                    JSONObject value = iterator.next().getValue();
                    if (value.getString("xtype").equals("textField")) {
                        String label = value.getString("label");
                        String name = value.getString("name");
                        checkDate.put(label, name);
                        data.add(label);
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            // Tapping an entry hides the list and makes that label both the search field and the
            // hint.
            final CheckAdapter checkAdpater = new CheckAdapter(ListActivity.this, data);
            recordsListLv.setAdapter(checkAdpater);
            recordsListLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    searchLabel = data.get(position);
                    searchRecordsLl.setVisibility(View.GONE);

                    checkAdpater.setSelection(position);
                    searchText.setHint(data.get(position));
                    checkAdpater.notifyDataSetChanged();

                }
            });

            ((DrawClickEditText) searchText).setOnDrawableLeftListener(new DrawClickEditText.OnDrawableLeftListener() {
                @Override
                public void onDrawableLeftClick(View view) {
                    searchRecordsLl.setVisibility(View.VISIBLE);
                }
            });
        } else {
            popView = getLayoutInflater().inflate(R.layout.layout_list_search, null);
            searchText = (EditText) popView.findViewById(R.id.searchView);
        }

        // btnQuick only closes the search pop-up.
        final TextView btnQuick = (TextView) popView.findViewById(R.id.btn_quick);
        mPopupWindowSearch = new PopupWindow(popView, RadioGroup.LayoutParams.MATCH_PARENT, RadioGroup.LayoutParams.WRAP_CONTENT, true);
        mPopupWindowSearch.setFocusable(true);
        mPopupWindowSearch.setOutsideTouchable(true);
        mPopupWindowSearch.setTouchable(true);
        mPopupWindowSearch.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                WindowManager.LayoutParams lp = getWindow().getAttributes();
                lp.alpha = 1f;
                getWindow().setAttributes(lp);

                // Only customerCheck has the record list; for other modules the field is null.
                if (searchRecordsLl != null)
                    searchRecordsLl.setVisibility(View.GONE);
            }
        });

        btnSearch.setOnCheckedChangeListener(ListActivity.this);

        btnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mPopupWindowSearch != null) {
                    if (!mPopupWindowSearch.isShowing()) {
                        searchText.setFocusable(true);
                        // The soft keyboard is toggled as the pop-up opens at the top of the
                        // window.
                        InputMethodManager inputMethodManager = (InputMethodManager) searchText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);

                        mPopupWindowSearch.showAtLocation(getWindow().getDecorView(), Gravity.TOP, 0, 0);
                        WindowManager.LayoutParams lp = getWindow().getAttributes();
                        lp.alpha = 0.7f;
                        getWindow().setAttributes(lp);
                    }
                }
            }
        });
        btnQuick.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                disMissPopUpWindow(mPopupWindowSearch);
            }
        });
        searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Other editor actions do not search.
                // Returning false keeps the editor's default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    refresh();
                    disMissPopUpWindow(mPopupWindowSearch);
                }
                return false;
            }
        });
    }

    /**
     * Applies a menu entry picked at run time. It works like resetModule but rebuilds
     * initSearchValues, manyViewSearchConditon and manyViewInitData from scratch. Then it binds an
     * empty adapter, rebuilds the filters and the menu, and reloads from page 1.
     */
    private void resetListAndForm(MenuModel tag) {
        String mobileViewId = tag.getMobileViewId();
        if (ValueUtil.isEmpty(mobileViewId)) {
            mobileViewId = defaultViewId;
        }
        manyViewView = tag.getMobileViewView();
        if (ValueUtil.isEmpty(manyViewView)) {
            manyViewView = module + "MView";
        }
        perigonView = tag.getPerigonView();
        JSONArray dicFields = tag.getDicFields();
        JSONArray operationIds = tag.getOperationIds();
        Object excludeEmp = tag.isExcludeEmp();
        Object isViewAllDeptData = tag.getIsViewAllDeptData();
        String empUpperAndLowerFields = tag.getEmpUpperAndLowerFields();
        Object isOnlySearchOwner = tag.isOnlySearchOwner();
        String fixedParams = tag.getFixedParams();
        String rule = tag.getRule();

        try {
            // The base is restored from the intent's initSearchValues, or emptied when it gave
            // none, so no key of the previous menu stays.
            initSearchValues = ValueUtil.isEmpty(searchValue) ? new JSONObject() : new JSONObject(searchValue);
            if (!ValueUtil.isEmpty(fixedParams)) {
                // Same "key:value;key:value" format as in resetModule.
                String[] split = fixedParams.split(";");
                for (int i = 0; i < split.length; i++) {
                    String[] sp = split[i].split(":");
                    initSearchValues.put(sp[0], sp[1]);
                }
            }
            if (!isCustomPortal && !isMainFragment) {
                // A null menu value removes the key; the checks below match resetModule.
                initSearchValues.put("onlySearchOwner", isOnlySearchOwner);

                Object moduleExcludeEmp = moduleSet.isExcludeEmp();
                if (!ValueUtil.isEmpty(moduleExcludeEmp) && !initSearchValues.has("isExcludeEmp")) {
                    initSearchValues.put("isExcludeEmp", excludeEmp);
                }
                if (!ValueUtil.isEmpty(isViewAllDeptData)) {
                    try {
                        initSearchValues.put("isViewAllDeptData", isViewAllDeptData);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                if (!ValueUtil.isEmpty(empUpperAndLowerFields)) {
                    try {
                        initSearchValues.put("empUpperAndLowerFields", empUpperAndLowerFields);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Both are cleared first, so an empty or unreadable rule leaves no conditions and no
        // prefills from the previous entry.
        manyViewSearchConditon = new JSONArray();
        manyViewInitData = new JSONObject();
        try {
            // The rule text must be a JSON array. On a parse error no rule conditions are used.
            if (!ValueUtil.isEmpty(rule)) {
                manyViewSearchConditon = new JSONArray(rule);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (manyViewSearchConditon.length() > 0) {
            int length = manyViewSearchConditon.length();
            for (int i = 0; i < length; i++) {
                try {
                    JSONObject jsonObject = manyViewSearchConditon.getJSONObject(i);
                    if (jsonObject.has("searchFieldOperation")) {
                        String searchFieldOperation = jsonObject.getString("searchFieldOperation");
                        if (searchFieldOperation.equals("eq")) {
                            if (jsonObject.has("searchFieldName") && jsonObject.has("searchFieldValue")) {
                                String searchFieldValue = jsonObject.getString("searchFieldValue");
                                String searchFieldName = jsonObject.getString("searchFieldName");
                                // manyViewInitData is cleared above, so only this menu's "eq"
                                // defaults are kept.
                                manyViewInitData.put(searchFieldName, searchFieldValue);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // 字段
        Map<String, JSONObject> dictFields = new LinkedHashMap<>();
        // 操作
        manyViewOperations = new ArrayList<>();
        try {
            // The new entry's fields replace the old ones, which changes the filter grids built
            // below.
            for (int i = 0; i < dicFields.length(); i++) {
                dictFields.put(dicFields.getJSONObject(i).getString("name"), dicFields.getJSONObject(i));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            // Same id normalization as in resetModule.
            for (int i = 0; i < operationIds.length(); i++) {
                String key = operationIds.getString(i).replace(Global.transformModule(module), "").replace("_", "");
                manyViewOperations.add(key.toLowerCase());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        moduleSet.setDictFields(dictFields);
        viewSet = moduleSet.getView().get(mobileViewId.toLowerCase());

        // A fresh empty adapter is bound for the new viewSet.
        adapter = new ListAdapter(new JSONArray(), viewSet, moduleSet, this);
        mListView.setAdapter(adapter);

        // Rebuilds the grids for the new fields and clears all filter picks.
        initSearchBar();
        // Invalidation runs onPrepareOptionsMenu, which rebuilds the menu from the new operation
        // list.
        invalidateOptionsMenu();
        // Reloads from page 1 with the new search values.
        onRefresh();
    }

    /**
     * onCheckedChanged(CompoundButton, boolean) calls this and then checks the tapped button
     * again, so the three buttons act as one exclusive group.
     */
    private void resetRadio() {
        btnAll.setChecked(false);
        btnFilter.setChecked(false);
        btnSearch.setChecked(false);
    }

    /**
     * Rebuilds the filter pop-up and the search hint from moduleSet. Each selectField gets a
     * multi-pick grid and each timeField gets preset ranges plus custom pickers. selectedMap,
     * selectDateMap and selectMap are replaced, so earlier picks drop out of the next request.
     */
    protected void initSearchBar() {
        popWindowLinear.removeAllViews();
        if (moduleSet.getFields() != null && moduleSet.getDictFields().size() > 0) {
            // The hint joins the mohu field names with commas, for example ["name","mobile"] gives
            // "name,mobile". An empty result uses the placeholder text.
            if (moduleSet.getMohu() != null) {
                Map<String, JSONArray> mohu = moduleSet.getMohu();
                JSONArray mohuFields = mohu.get("mohu");
                StringBuilder buffer = new StringBuilder();
                for (int i = 0; i < mohuFields.length(); i++) {
                    try {
                        String str = (String) mohuFields.get(i);
                        if (i < mohuFields.length() - 1) {
                            buffer.append(str + ",");
                        } else {
                            buffer.append(str);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                if (!ValueUtil.isEmpty(buffer.toString())) {
                    searchText.setHint(buffer.toString());
                } else {
                    searchText.setHint("请输入...");
                }
            }
            selectedMap = new HashMap<>();
            selectDateMap = new HashMap<>();
            selectMap = new HashMap<>();

            // Iterates the dict fields in their map order, so the grids appear in that order.
            for (String key : moduleSet.getDictFields().keySet()) {
                try {
                    JSONObject field = moduleSet.getDictFields().get(key);
                    JSONArray options = new JSONArray();
                    // Fields without an xtype, and xtypes other than the two handled, get no grid.
                    if (field.has("xtype")) {
                        String xtype = field.getString("xtype");
                        //得到关键字作为参数
                        final String name = field.getString("name");
                        final String label = field.getString("label");
                        if (xtype.equals("selectField")) {
                            View inflate = getLayoutInflater().inflate(R.layout.list_popupwindow, null);
                            TextView title = (TextView) inflate.findViewById(R.id.list_tittle);
                            MyGridView gridView = (MyGridView) inflate.findViewById(R.id.list_pop_grids);
                            if (field.has("options")) {
                                options = field.getJSONArray("options");
                            }
                            final List<String> list = new ArrayList<>();
                            for (int i = 0; i < options.length(); i++) {
                                JSONObject jsonObject = options.getJSONObject(i);
                                String text = jsonObject.getString("text");
                                // Empty texts are skipped, so grid positions may not match option
                                // indexes; the OK button therefore maps picks back by text.
                                if (!ValueUtil.isEmpty(text)) {
                                    list.add(text);
                                }
                            }
                            final ListPopGridAdapter adapter = new ListPopGridAdapter(this, list);
                            gridView.setAdapter(adapter);
                            // -1 means no single highlighted item; multi-pick state is kept in the
                            // select list.
                            adapter.setSelection(-1);
                            selectMap.put(key, adapter);
                            // The picked set for this grid, kept as position → position and shared
                            // with the adapter through setSelectList. The OK button reads it back
                            // through getSelectList.
                            final Map<Integer, Integer> data = new HashMap<>();
                            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                    // Tapping a picked position rebuilds the map without it;
                                    // tapping any other adds it. Example: picks {0,2}, tap 2 gives
                                    // {0}, then tap 1 gives {0,1}.
                                    if (data.containsValue(position)) {
                                        Map<Integer, Integer> map = new HashMap<>();
                                        for (Map.Entry<Integer, Integer> entry : data.entrySet()) {
                                            Integer pickedPosition = entry.getValue();
                                            if (pickedPosition != position) {
                                                map.put(pickedPosition, pickedPosition);
                                            }
                                        }
                                        data.clear();
                                        data.putAll(map);
                                    } else {
                                        data.put(position, position);
                                    }
                                    adapter.setSelectList(data);
                                    adapter.notifyDataSetChanged();

                                }
                            });
                            title.setText(field.getString("label"));
                            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
                            popWindowLinear.addView(inflate, lp);
                        } else if (xtype.equals("timeField")) {
                            View inflate = getLayoutInflater().inflate(R.layout.list_popupwindow_date, null);
                            TextView title = (TextView) inflate.findViewById(R.id.list_tittle);
                            final TextView startTime = (TextView) inflate.findViewById(R.id.starttime);
                            final TextView endTime = (TextView) inflate.findViewById(R.id.endtime);
                            // The picked date is shown in Global.DATEFORMATDAY and stored for
                            // submission in Global.DATEFORMAT, under this field's name.
                            final DatePicker startPicker = new DatePicker(this, new OnDatePickerOkListener() {
                                @Override
                                public void OnDatePickerOk(Date date) {
                                    String shownDate = Global.DATEFORMATDAY.format(date);
                                    String submittedDate = Global.DATEFORMAT.format(date);
                                    startTimeSubmit.put(name, submittedDate);
                                    startTime.setText(shownDate);
                                }
                            }, "datetimefield");
                            startPicker.setValue(new Date());
                            startTime.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Shown at the bottom of popView, the search pop-up's content
                                    // at this point.
                                    startPicker.showAtLocation(popView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                                }
                            });

                            final DatePicker endPicker = new DatePicker(this, new OnDatePickerOkListener() {
                                @Override
                                public void OnDatePickerOk(Date date) {
                                    String shownDate = Global.DATEFORMATDAY.format(date);
                                    String submittedDate = Global.DATEFORMAT.format(date);

                                    endTimeSubmit.put(name, submittedDate);
                                    endTime.setText(shownDate);
                                }
                            }, "datetimefield");
                            endPicker.setValue(new Date());
                            endTime.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    endPicker.showAtLocation(popView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                                }
                            });

                            // Any touch-down on popView closes open pickers. Returning false lets
                            // the touch carry on to its normal target.
                            popView.setOnTouchListener(new View.OnTouchListener() {
                                @Override
                                public boolean onTouch(View v, MotionEvent event) {
                                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                                        if (startPicker.isShowing()) {
                                            startPicker.dismiss();
                                        }
                                        if (endPicker.isShowing()) {
                                            endPicker.dismiss();
                                        }
                                    }
                                    return false;
                                }
                            });
                            title.setText(label);
                            MyGridView gridView = (MyGridView) inflate.findViewById(R.id.list_pop_grids);
                            // Twelve labels, the same ones getSearchValues maps to range
                            // constants; the last one is the custom range.
                            final List<String> list = new ArrayList<>();
                            list.add("今天");
                            list.add("本周");
                            list.add("本月");
                            list.add("本年");
                            list.add("明天");
                            list.add("下周");
                            list.add("下月");
                            list.add("昨天");
                            list.add("上周");
                            list.add("上月");
                            list.add("去年");
                            list.add("自定义");
                            final ListPopDateGridAdapter adapter = new ListPopDateGridAdapter(this, list);
                            gridView.setAdapter(adapter);
                            adapter.setSelection(-1);
                            // The start and end pickers open only after the custom label is
                            // picked.
                            startTime.setClickable(false);
                            endTime.setClickable(false);
                            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                    Log.e("点击事件", position + "");
                                    // Picking the custom label enables the pickers. Any other
                                    // label disables them and clears both dates to "", on screen
                                    // and for submission.
                                    if (position == list.size() - 1) {
                                        startTime.setClickable(true);
                                        endTime.setClickable(true);
                                    } else {
                                        startTime.setClickable(false);
                                        endTime.setClickable(false);
                                        startTime.setText("");
                                        endTime.setText("");
                                        endTimeSubmit.put(name, "");
                                        startTimeSubmit.put(name, "");
                                    }
                                    // The entry is removed when the tapped label is already this
                                    // field's choice. Otherwise the tapped label replaces this
                                    // field's choice.
                                    if (list.get(position).equals(selectDateMap.get(name))) {
                                        selectDateMap.remove(name);
                                        adapter.setSelection(-1);
                                    } else {
                                        selectDateMap.put(name, list.get(position));

                                        adapter.setSelection(position);
                                    }
                                    adapter.notifyDataSetChanged();
                                }
                            });

                            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
                            popWindowLinear.addView(inflate, lp);

                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else {
            // Without dict fields only the hint is set; the pop-up stays empty and earlier picks
            // stay in their maps.
            if (moduleSet.getMohu() != null) {
                Map<String, JSONArray> mohu = moduleSet.getMohu();
                JSONArray mohuFields = mohu.get("mohu");
                StringBuilder buffer = new StringBuilder();
                for (int i = 0; i < mohuFields.length(); i++) {
                    try {
                        String str = (String) mohuFields.get(i);
                        if (i < mohuFields.length() - 1) {
                            buffer.append(str + ",");
                        } else {
                            buffer.append(str);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                if (!ValueUtil.isEmpty(buffer.toString())) {
                    searchText.setHint(buffer.toString());
                } else {
                    searchText.setHint("请输入...");
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isHandle;
        switch (item.getItemId()) {
            // The toolbar's home arrow closes the list.
            case android.R.id.home:
                finish();
                isHandle = true;
                break;
            default:
                isHandle = super.onOptionsItemSelected(item);
                break;
        }
        return isHandle;
    }

    /**
     * In multi-select mode a tap toggles the row's pick. Otherwise taps are debounced and open a
     * form chosen in order by: the view's item callback, planSummary, myTaskWF's task type, a menu
     * view, the TOTALVIEW child view, or the module's MView.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        int itemIdAtPosition = (int) parent.getItemIdAtPosition(position);
        // -1 comes back for the header row, which has no record.
        if (itemIdAtPosition == -1)
            return;
        if (!isManyClick) {


            // The flags are rebuilt from scratch on every tap, sized to the current row count.
            int length = adapter.list.length();
            checkBoxData = new ArrayList<Boolean>();
            for (int i = 0; i < length; i++) {
                checkBoxData.add(false);
            }

            // m counts the entries scanned before a match; m equal to size means the row was not
            // picked. Example: picks [3,5], tapping 5 removes it at m=1, and tapping 7 ends with
            // m=2 and adds it.
            int m = 0;
            int size = selectCheckBox.size();
            for (int i = 0; i < size; i++) {
                if ((itemIdAtPosition) == selectCheckBox.get(i)) {
                    selectCheckBox.remove(i);
                    break;
                }
                m++;
            }
            if (m == size) {
                selectCheckBox.add(itemIdAtPosition);
            }

            for (int n = 0; n < selectCheckBox.size(); n++) {

                Integer rowIndex = selectCheckBox.get(n);

                Log.e("被选择的positon", rowIndex + "");
                checkBoxData.set(rowIndex, true);
            }

            adapter.setCheckBoxData(checkBoxData);

            adapter.notifyDataSetChanged();

            return;
        }
        // Example: taps at t and t+400 ms open only once, while a tap at t+1200 ms opens again.
        if (System.currentTimeMillis() - backKeyDownTime >= 1000) {
            backKeyDownTime = System.currentTimeMillis();
        } else {
            return;
        }

        if (viewSet.getOnListItemClick() != null && !totalViewFlag) {
            try {

                viewSet.getOnListItemClick().onItemClick(view, adapter.list.getJSONObject(itemIdAtPosition), this);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if ("planSummary".equals(module)) {
            Intent i = new Intent(this, FormActivity.class);
            try {
                i.putExtra("module", module);
                // The view suffix comes from Global.SUFFIX_WORKVIEW, which the planSummary tab
                // choice sets.
                i.putExtra("viewId", module + Global.SUFFIX_WORKVIEW);
                i.putExtra("data", adapter.list.getString(itemIdAtPosition));
                i.putExtra("initSearchValues", initSearchValues.toString());
                i.putExtra("readOnly", true);

                startActivity(i);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if ("myTaskWF".equals(module)) {
            final Intent i = new Intent(this, FormActivity.class);
            try {
                // Tab values are stored as strings, and getString and getInt both read them, so
                // "2" passes the numeric test as well. Type "4" opens the row read-only; types 3,
                // 2 and 1 first fetch the task's module and data.
                if ("4".equals(getSearchValues().getString("taskType"))) {
                    i.putExtra("module", module);
                    i.putExtra("viewId", module + "MView");
                    i.putExtra("data", adapter.list.getString(itemIdAtPosition));
                    i.putExtra("initSearchValues", initSearchValues.toString());
                    i.putExtra("readOnly", true);
                    i.putExtra("taskType", getSearchValues().getInt("taskType"));
                    startActivity(i);
                } else if ("3".equals(getSearchValues().getString("taskType"))) {
                    JSONObject obj = (JSONObject) adapter.list.get(itemIdAtPosition);
                    final int taskId = obj.getInt("id");
                    // The server answers with moduleId, viewData and an optional processNodeSet
                    // for this task.
                    CommonRequestParams rp = new CommonRequestParams(UrlUtil.getUrl("myTaskWF/getViewIdAndViewDataByTaskId"));
                    rp.addQueryStringParameter("taskId", taskId + "");
                    x.http().post(rp, new Callback.CommonCallback<String>() {
                        @Override
                        public void onSuccess(String result) {
                            try {
                                JSONObject obj = new JSONObject(result);
                                String moduleId = obj.getString("moduleId");
                                JSONObject viewData = obj.getJSONObject("viewData");
                                String module = ModuleUtil.transformModule(moduleId);
                                // The form opens only when the returned module is known and has an
                                // MView view; otherwise a message shows.
                                if (ModuleUtil.hadModuleSet(module)) {
                                    boolean contains = ModuleUtil.getModuleMap().get(module).getView().containsKey((module + "MView").toLowerCase());
                                    if (!contains) {
                                        showMessage(x.app().getString(R.string.unknowview));
                                    } else {
                                        i.putExtra("module", module);
                                        i.putExtra("viewId", module + "MView");
                                        i.putExtra("data", viewData.toString());
                                        i.putExtra("initSearchValues", initSearchValues.toString());
                                        i.putExtra("readOnly", true);
                                        // Forms for the data_modify module get an extra flag.
                                        if (moduleId.equals("data_modify")) {
                                            i.putExtra("containsDatamodify", true);
                                        }
                                        //表单权限
                                        if (obj.has("processNodeSet")) {

                                            try {
                                                boolean isAllowModifyForm = obj.getJSONObject("processNodeSet").getBoolean("isAllowModifyForm");
                                                i.putExtra("isAllowModifyForm", isAllowModifyForm);

                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                        i.putExtra("id", taskId);
                                        i.putExtra("taskType", getSearchValues().getInt("taskType"));
                                        startActivity(i);
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }

                        @Override
                        public void onError(Throwable ex, boolean isOnCallback) {
                            showMessage("网络错误");
                        }

                        @Override
                        public void onCancelled(Callback.CancelledException cex) {

                        }

                        @Override
                        public void onFinished() {

                        }
                    });
                } else if (2 == getSearchValues().getInt("taskType")) {
                    JSONObject obj = (JSONObject) adapter.list.get(itemIdAtPosition);
                    final int taskId = obj.getInt("id");
                    // Same request and handling as the type-3 case, except that an unknown module
                    // also calls Global.getModuleSet before its message.
                    CommonRequestParams rp = new CommonRequestParams(UrlUtil.getUrl("myTaskWF/getViewIdAndViewDataByTaskId"));
                    rp.addQueryStringParameter("taskId", taskId + "");
                    x.http().post(rp, new Callback.CommonCallback<String>() {
                        @Override
                        public void onSuccess(String result) {
                            try {
                                JSONObject obj = new JSONObject(result);
                                String moduleId = obj.getString("moduleId");
                                JSONObject viewData = obj.getJSONObject("viewData");
                                String module = ModuleUtil.transformModule(moduleId);
                                if (ModuleUtil.hadModuleSet(module)) {
                                    boolean contains = ModuleUtil.getModuleMap().get(module).getView().containsKey((module + "MView").toLowerCase());
                                    if (!contains) {
                                        showMessage(x.app().getString(R.string.unknowview));
                                    } else {
                                        i.putExtra("module", module);
                                        i.putExtra("viewId", module + "MView");
                                        i.putExtra("data", viewData.toString());
                                        i.putExtra("initSearchValues", initSearchValues.toString());
                                        i.putExtra("readOnly", true);
                                        i.putExtra("id", taskId);
                                        if (moduleId.equals("data_modify")) {
                                            i.putExtra("containsDatamodify", true);
                                        }
                                        //表单权限
                                        if (obj.has("processNodeSet")) {

                                            try {
                                                boolean isAllowModifyForm = obj.getJSONObject("processNodeSet").getBoolean("isAllowModifyForm");
                                                i.putExtra("isAllowModifyForm", isAllowModifyForm);

                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                        i.putExtra("taskType", getSearchValues().getInt("taskType"));

                                        startActivity(i);
                                    }
                                } else {
                                    Global.getModuleSet(module);
                                    showMessage(x.app().getString(R.string.unknowmodule));
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }

                        @Override
                        public void onError(Throwable ex, boolean isOnCallback) {
                            showMessage("网络错误");
                        }

                        @Override
                        public void onCancelled(Callback.CancelledException cex) {

                        }

                        @Override
                        public void onFinished() {

                        }
                    });
                } else if ("1".equals(getSearchValues().getString("taskType"))) {
                    JSONObject obj = (JSONObject) adapter.list.get(itemIdAtPosition);
                    final int taskId = obj.getInt("id");
                    // Same request and handling as the type-3 case, except that an unknown module
                    // shows nothing.
                    CommonRequestParams rp = new CommonRequestParams(UrlUtil.getUrl("myTaskWF/getViewIdAndViewDataByTaskId"));
                    rp.addQueryStringParameter("taskId", taskId + "");
                    x.http().post(rp, new Callback.CommonCallback<String>() {
                        @Override
                        public void onSuccess(String result) {
                            try {
                                JSONObject obj = new JSONObject(result);
                                String moduleId = obj.getString("moduleId");
                                JSONObject viewData = obj.getJSONObject("viewData");
                                String module = ModuleUtil.transformModule(moduleId);
                                if (ModuleUtil.hadModuleSet(module)) {
                                    boolean contains = ModuleUtil.getModuleMap().get(module).getView().containsKey((module + "MView").toLowerCase());
                                    if (!contains) {
                                        showMessage(x.app().getString(R.string.unknowview));
                                    } else {
                                        i.putExtra("module", module);
                                        i.putExtra("viewId", module + "MView");
                                        i.putExtra("data", viewData.toString());
                                        i.putExtra("initSearchValues", initSearchValues.toString());
                                        i.putExtra("readOnly", true);
                                        i.putExtra("id", taskId);
                                        if (moduleId.equals("data_modify")) {
                                            i.putExtra("containsDatamodify", true);
                                        }
                                        //表单权限
                                        if (obj.has("processNodeSet")) {

                                            try {
                                                boolean isAllowModifyForm = obj.getJSONObject("processNodeSet").getBoolean("isAllowModifyForm");
                                                i.putExtra("isAllowModifyForm", isAllowModifyForm);

                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                        i.putExtra("taskType", getSearchValues().getInt("taskType"));

                                        startActivity(i);
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }

                        @Override
                        public void onError(Throwable ex, boolean isOnCallback) {
                            showMessage("网络错误");
                        }

                        @Override
                        public void onCancelled(Callback.CancelledException cex) {

                        }

                        @Override
                        public void onFinished() {

                        }
                    });
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else {
            Intent i;
            // Menu-driven lists open the entry's view with its operation list, optional
            // perigonView and the last custom add key.
            if (isManyView) {
                i = Global.createIntent(module, manyViewView, FormActivity.class, this);
                if (i != null) {
                    if (!ValueUtil.isEmpty(perigonView)) {
                        i.putExtra("perigonView", perigonView);
                    }
                    i.putStringArrayListExtra("operationlist", manyViewOperations);
                    if (!ValueUtil.isEmpty(manyviewAdd)) {
                        i.putExtra("manyviewAdd", manyviewAdd);
                    }
                    i.putExtra("readOnly", true);
                }
            } else if ((totalViewFlag && !ValueUtil.isEmpty(childMobileViewId))) {
                Log.e("mmp", childMobileViewId);
                i = Global.createIntent(module, childMobileViewId, FormActivity.class, this);

                if (i == null)
                    return;
                i.putExtra("readOnly", true);
                i.putStringArrayListExtra("operationlist", manyViewOperations);
                if (!ValueUtil.isEmpty(manyviewAdd)) {
                    i.putExtra("manyviewAdd", manyviewAdd);
                }
                if (!ValueUtil.isEmpty(childPerigonViewId)) {
                    i.putExtra("childPerigonViewId", childPerigonViewId);
                }
            } else {
                i = Global.createIntent(module, module + "MView", FormActivity.class, this);
            }

            if (i != null)
                try {
                    // Every path sends the row as JSON text plus the base search values and the
                    // pick flag.
                    i.putExtra("data", adapter.list.getString(itemIdAtPosition));
                    i.putExtra("initSearchValues", initSearchValues.toString());
                    i.putExtra("ispick", isPickModule);

                    // customerCheck opens a row only when its owner's id equals
                    // Global.EMPLOYEE_ID; a missing or empty owner shows the same refusal toast.
                    if ("customerCheck".equals(module)) {
                        JSONObject jsonObject = adapter.list.getJSONObject(itemIdAtPosition);
                        if (jsonObject.has("owner")) {
                            if (!ValueUtil.isEmpty(jsonObject.getJSONObject("owner"))) {
                                long ownerId = jsonObject.getJSONObject("owner").getLong("id");
                                if (Global.EMPLOYEE_ID == ownerId) {
                                    startActivity(i);
                                } else {
                                    Toast.makeText(this, "无法查看", Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                Toast.makeText(this, "无法查看", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(this, "无法查看", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        startActivity(i);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // onPrepareOptionsMenu clears and rebuilds the same items before each display.
        initOperation(menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Only operations whose optRecords is "many" add an item. Delete starts multi-select in
     * confirm mode; the other keys call getOperationData to pick the form and submit URL.
     */
    protected void dealWithPcOperation(final OperationModel operationModel, Menu menu, final String key) {
        String optRecords = operationModel.getOptRecords();
        if (!TextUtils.isEmpty(optRecords)) {
            if (optRecords.equals("many")) {

                MenuBean menuBean = new MenuBean();
                menuBean.setTitle(operationModel.getText());
                if (key.equals("delete")) {
                    menuBean.setIconRes(R.mipmap.form_operation_delete);
                    menuBean.setOnItemClickListener(new MenuBean.OnItemClickListener() {
                        @Override
                        public void onItemClick() {

                            adapter.setVisisble(true);
                            // Flipped, not set, so resetChevkBoxData must end this mode exactly
                            // once.
                            isManyClick = !isManyClick;
                            operationTittle.setText(operationModel.getText());
                            isManyConfirm = true;
                            userOptConditions = operationModel.getUserOptConditions();
                            tabBar.setVisibility(View.INVISIBLE);
                            ActionBar actionBar = getSupportActionBar();
                            if (actionBar != null) {
                                actionBar.hide();
                            }

                            formBar.setVisibility(View.VISIBLE);
                            // Shifts the content down as the action bar hides and the form bar
                            // appears.
                            mainlayout.setPadding(0, Global.dip2px(getApplicationContext(), 20), 0, 0);
                            adapter.notifyDataSetChanged();
                        }
                    });

                    menuItem.add(menuBean);
                } else {
                    // No icon is set for these items, unlike the delete item.
                    menuBean.setOnItemClickListener(new MenuBean.OnItemClickListener() {
                        @Override
                        public void onItemClick() {
                            adapter.setVisisble(true);
                            isManyClick = !isManyClick;
                            operationTittle.setText(operationModel.getText());
                            getOperationData(key);
                            userOptConditions = operationModel.getUserOptConditions();
                            tabBar.setVisibility(View.INVISIBLE);
                            ActionBar actionBar = getSupportActionBar();
                            if (actionBar != null) {
                                actionBar.hide();
                            }

                            formBar.setVisibility(View.VISIBLE);
                            mainlayout.setPadding(0, Global.dip2px(getApplicationContext(), 20), 0, 0);
                            adapter.notifyDataSetChanged();
                        }
                    });

                    menuItem.add(menuBean);
                }
            }

        }
    }


    /*按操作键设置批量操作的表单模块、视图和提交地址*/
    public void getOperationData(String key) {

        // Keys not listed here keep the module, view and URL of the previous operation.
        if (key.equals("depart")) {
            opreationModule = "outsiteRecord";
            operationViewId = "outsiteRecordDepart";
            operationUrl = UrlUtil.getDepartSubmitUrl(module);
        } else if (key.equals("reach")) {
            opreationModule = "outsiteRecord";
            operationViewId = "outsiteRecordReach";
            operationUrl = UrlUtil.getReachSubmitUrl(module);
        } else if (key.equals("sign")) {
            opreationModule = "outsiteRecord";
            operationViewId = "outsiteRecordSignOn";
            operationUrl = UrlUtil.getSignOnSubmitUrl(module);
        } else if (key.equals("signout")) {
            opreationModule = "outsiteRecord";
            operationViewId = "outsiteRecordSignOut";
            operationUrl = UrlUtil.getSignOutSubmitUrl(module);
        } else if (key.equals("createfareclaims")) {
            opreationModule = "fareClaims";
            operationViewId = "fareClaimsMAdd";
            // Stays set until resetChevkBoxData clears it.
            isSpecialFareClaims = true;
            operationUrl = Global.BASEURL + "fareClaims/insert";
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Cleared first so that rebuilding does not duplicate items.
        menu.clear();
        initOperation(menu);
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Rebuilds menuItem, the pop-up list, and adds one toolbar item that opens it. With a menu
     * operation list only the listed operations appear. Otherwise the list takes the module's add
     * and batch operations, scan-card items, module-specific items, the photo action and the
     * view's scan button.
     */
    protected void initOperation(Menu menu) {
        if (manyViewOperations.size() > 0) {
            // Recreated on each build, so items from an earlier build never carry over.
            menuItem = new ArrayList<>();
            for (int i = 0; i < manyViewOperations.size(); i++) {
                final String key = manyViewOperations.get(i);
                Map<String, OperationModel> operation = moduleSet.getOperation();
                if (operation != null) {
                    final OperationModel operationModel = operation.get(key);
                    if (operationModel != null) {
                        // These six keys are handled by dealWithPcOperation, whatever other
                        // settings the operation has.
                        if (key.equals("depart") || key.equals("reach") || key.equals("sign") || key.equals("signout") || key.equals("delete") || key.equals("createfareclaims")) {
                            dealWithPcOperation(operationModel, menu, key);
                        } else {
                            // Custom, enabled "add" operations. When moduleId, mobile view and URL
                            // are all set the target form comes from them; otherwise the module's
                            // MAdd view is used.
                            if (operationModel.isCustom() && !operationModel.isAutodisabled() && operationModel.getOptType().equals("add")) {
                                MenuBean menuBean = new MenuBean();
                                menuBean.setTitle(operationModel.getText());
                                menuBean.setIconRes(R.mipmap.list_operation_add);
                                final String moduleId = operationModel.getModuleId();
                                final String viewId = operationModel.getMobileVw();
                                final String url = operationModel.getSubmitUrl();
                                if (!ValueUtil.isEmpty(moduleId) && !ValueUtil.isEmpty(viewId) && !ValueUtil.isEmpty(url)) {
                                    menuBean.setOnItemClickListener(new MenuBean.OnItemClickListener() {
                                        @Override
                                        public void onItemClick() {
                                            Intent i = Global.createIntent(ModuleUtil.transformModule(moduleId), viewId, FormActivity.class, ListActivity.this);
                                            if (i != null) {
                                                // A submit URL whose text ends in "null" is replaced
                                                // by BASEURL + module + "/insert".
                                                if (!url.endsWith("null")) {
                                                    i.putExtra("submiturl", url);
                                                } else {
                                                    String defaultUrl = Global.BASEURL + module + "/insert";
                                                    i.putExtra("submiturl", defaultUrl);
                                                }
                                                try {
                                                    JSONObject data;
                                                    // initValues wins over the menu prefills when
                                                    // present.
                                                    if (!TextUtils.isEmpty(initValues)) {
                                                        data = new JSONObject(initValues);
                                                    } else {
                                                        // This is the manyViewInitData object itself, so the
                                                        // select-field put below also writes into it and
                                                        // stays for later add taps.
                                                        data = manyViewInitData;
                                                    }
                                                    if (isSelectListField) {
                                                        if (jsonObjectInitData != null) {
                                                            try {
                                                                // jsonObjectInitData must hold [field name, object];
                                                                // anything else is logged and the field is left out.
                                                                String fieldName = jsonObjectInitData.getString(0);
                                                                JSONObject jsonObject = jsonObjectInitData.getJSONObject(1);
                                                                data.put(fieldName, jsonObject);
                                                            } catch (JSONException e) {
                                                                e.printStackTrace();
                                                            }
                                                        }
                                                    }
                                                    i.putExtra("isadd", true);
                                                    i.putExtra("data", data.toString());
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
                                                startActivity(i);
                                            }
                                        }
                                    });

                                } else {
                                    final ListActivity activity = this;
                                    menuBean.setOnItemClickListener(new MenuBean.OnItemClickListener() {
                                        @Override
                                        public void onItemClick() {
                                            Intent i = Global.createIntent(module, module + "MAdd", FormActivity.class, activity);
                                            try {
                                                JSONObject data;
                                                if (!TextUtils.isEmpty(initValues)) {
                                                    data = new JSONObject(initValues);
                                                } else {
                                                    data = manyViewInitData;
                                                }
                                                if (isSelectListField) {
                                                    if (jsonObjectInitData != null) {
                                                        try {
                                                            String fieldName = jsonObjectInitData.getString(0);
                                                            JSONObject jsonObject = jsonObjectInitData.getJSONObject(1);
                                                            data.put(fieldName, jsonObject);
                                                        } catch (JSONException e) {
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                }
                                                if (i == null)
                                                    return;
                                                i.putExtra("isadd", true);
                                                i.putExtra("data", data.toString());
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                            startActivity(i);
                                        }
                                    });
                                }

                                // When several custom add operations exist, the last one
                                // registered is kept.
                                manyviewAdd = key;
                                menuItem.add(menuBean);
                            } else if (operationModel.isCustom() && operationModel.isAuto() && operationModel.isShowWin() && operationModel.getOptRecords().equals("many")) {
                                MenuBean menuBean = new MenuBean();
                                menuBean.setTitle(operationModel.getText());
                                menuBean.setIconRes(R.mipmap.form_operation_update);
                                final String moduleId = operationModel.getModuleId();
                                final String viewId = operationModel.getMobileVw();
                                final String url = Global.BASEURL + "base/batchEdit";
                                if (operationModel.getId().equals("customer_transfer")) {
                                    manyCustomerTransfer = true;
                                }
                                menuBean.setOnItemClickListener(new MenuBean.OnItemClickListener() {
                                    @Override
                                    public void onItemClick() {
                                        adapter.setVisisble(true);
                                        isManyClick = !isManyClick;
                                        isManyEdit = true;
                                        operationTittle.setText(operationModel.getText());
                                        if (!ValueUtil.isEmpty(moduleId))
                                            opreationModule = ModuleUtil.transformModule(moduleId);
                                        else
                                            opreationModule = module;
                                        operationViewId = viewId;
                                        String submitUrl = operationModel.getSubmitUrl();
                                        // A URL ending in "null", or equal to BASEURL +
                                        // "base/batchEdit", posts to batchEdit; any other URL is
                                        // kept as given.
                                        if (submitUrl.endsWith("null")) {
                                            operationUrl = url;
                                        } else if (submitUrl.equals(Global.BASEURL + "base/batchEdit")) {
                                            operationUrl = url;
                                        } else
                                            operationUrl = submitUrl;
                                        userOptConditions = operationModel.getUserOptConditions();
                                        tabBar.setVisibility(View.INVISIBLE);
                                        ActionBar actionBar = getSupportActionBar();
                                        if (actionBar != null) {
                                            actionBar.hide();
                                        }

                                        formBar.setVisibility(View.VISIBLE);
                                        mainlayout.setPadding(0, Global.dip2px(getApplicationContext(), 20), 0, 0);
                                        adapter.notifyDataSetChanged();
                                    }
                                });
                                menuItem.add(menuBean);
                            }
                        }
                    }
                }
            }

            // The toolbar item is added once, after the loop, and only when the list has items.
            if (menuItem != null && menuItem.size() > 0) {
                MenuItem menuItem = menu.add(getString(R.string.menu));
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menuItem.setIcon(R.drawable.message_add);
                menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        showMenu();
                        return true;
                    }
                });
            }
        } else {
            menuItem = new ArrayList<>();
            if (moduleSet != null && moduleSet.getOperation() != null) {
                final ListActivity activity = this;
                // The module's add item comes first in the list.
                if (moduleSet.getOperation().containsKey("add")) {
                    MenuBean menuBean = new MenuBean();
                    menuBean.setTitle(getString(R.string.add));
                    menuBean.setIconRes(R.mipmap.list_operation_add);
                    menuBean.setOnItemClickListener(new MenuBean.OnItemClickListener() {
                        @Override
                        public void onItemClick() {
                            Intent i = Global.createIntent(module, module + "MAdd", FormActivity.class, activity);
                            try {
                                JSONObject data;
                                if (!TextUtils.isEmpty(initValues)) {
                                    data = new JSONObject(initValues);
                                } else {
                                    data = new JSONObject();
                                }
                                if (isSelectListField) {
                                    if (jsonObjectInitData != null) {
                                        try {
                                            String fieldName = jsonObjectInitData.getString(0);
                                            JSONObject jsonObject = jsonObjectInitData.getJSONObject(1);
                                            data.put(fieldName, jsonObject);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                                if (i == null)
                                    return;
                                i.putExtra("isadd", true);
                                i.putExtra("data", data.toString());

                                Log.e("data", data.toString());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            startActivity(i);
                        }
                    });
                    menuItem.add(menuBean);
                }
                // Same batch rules as the menu path, applied to every operation of the module.
                for (String key : moduleSet.getOperation().keySet()) {
                    final OperationModel operationModel = moduleSet.getOperation().get(key);
                    if (operationModel != null) {
                        if (key.equals("depart") || key.equals("reach") || key.equals("sign") || key.equals("signout") || key.equals("delete") || key.equals("createfareclaims")) {
                            dealWithPcOperation(operationModel, menu, key);
                        } else if (operationModel.isCustom() && operationModel.isAuto() && operationModel.isShowWin() && operationModel.getOptRecords().equals("many")) {
                            MenuBean menuBean = new MenuBean();
                            menuBean.setTitle(operationModel.getText());
                            menuBean.setIconRes(R.mipmap.form_operation_update);
                            final String moduleId = operationModel.getModuleId();
                            final String viewId = operationModel.getMobileVw();
                            final String url = Global.BASEURL + "base/batchEdit";
                            if (operationModel.getId().equals("customer_transfer")) {
                                manyCustomerTransfer = true;
                            }
                            menuBean.setOnItemClickListener(new MenuBean.OnItemClickListener() {
                                @Override
                                public void onItemClick() {
                                    adapter.setVisisble(true);
                                    isManyClick = !isManyClick;
                                    isManyEdit = true;
                                    operationTittle.setText(operationModel.getText());
                                    if (!ValueUtil.isEmpty(moduleId))
                                        opreationModule = ModuleUtil.transformModule(moduleId);
                                    else
                                        opreationModule = module;
                                    operationViewId = viewId;
                                    String submitUrl = operationModel.getSubmitUrl();
                                    if (submitUrl.endsWith("null")) {
                                        operationUrl = url;
                                    } else if (submitUrl.equals(Global.BASEURL + "base/batchEdit")) {
                                        operationUrl = url;
                                    } else
                                        operationUrl = submitUrl;
                                    userOptConditions = operationModel.getUserOptConditions();
                                    tabBar.setVisibility(View.INVISIBLE);
                                    ActionBar actionBar = getSupportActionBar();
                                    if (actionBar != null) {
                                        actionBar.hide();
                                    }

                                    formBar.setVisibility(View.VISIBLE);
                                    mainlayout.setPadding(0, Global.dip2px(getApplicationContext(), 20), 0, 0);
                                    adapter.notifyDataSetChanged();
                                }
                            });
                            menuItem.add(menuBean);
                        }
                    }
                }
            }
            // Scan-card items appear only when Global.MenuData_work has an entry with moduleId
            // scan_card. Under TOTALVIEW this holds only for contact; otherwise it holds for
            // customer and contact.
            if (totalViewFlag) {
                if (module.equals("contact")) {

                    for (int i = 0; i < Global.MenuData_work.length(); i++) {
                        try {
                            String modules = Global.MenuData_work.getJSONObject(i).getString("moduleId");
                            if ("scan_card".equals(modules)) {
                                MenuBean menuBean = new MenuBean();
                                menuBean.setTitle("扫一扫");
                                menuBean.setIconRes(R.mipmap.list_operation_scan);
                                menuBean.setOnItemClickListener(new MenuBean.OnItemClickListener() {
                                    @Override
                                    public void onItemClick() {
                                        int requestCode = RC_SCANCARD_TOTALVIEW;

                                        OpenApi openApi = OpenApi.instance(Global.CAMCARDAPIKEY);
                                        boolean camCardInstalled = openApi.isCamCardInstalled(ListActivity.this);
                                        boolean openApiSupported = openApi.isExistAppSupportOpenApi(ListActivity.this);
                                        // The card scan starts only when the card app is installed
                                        // and supports the OpenApi; otherwise a message asks the
                                        // user to install it.
                                        if (camCardInstalled && openApiSupported) {
                                            OpenApiParams params = new OpenApiParams() {
                                                {
                                                    setRecognizeLanguage("");
                                                    setReturnCropImage(true);
                                                }
                                            };
                                            openApi.recognizeCardByCapture(ListActivity.this, requestCode, params);
                                        } else {
                                            Global.showMessage("未下载名片全能王，请下载。。");
                                        }
                                    }
                                });

                                if (menuItem == null) {
                                    menuItem = new ArrayList<>();
                                    menuItem.add(menuBean);

                                    MenuItem menuItem = menu.add(getString(R.string.menu));
                                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                                    menuItem.setIcon(R.drawable.message_add);
                                    menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                                        @Override
                                        public boolean onMenuItemClick(MenuItem menuItem) {
                                            showMenu();
                                            return true;
                                        }
                                    });
                                } else {
                                    menuItem.add(menuBean);//增加扫描按钮

                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                }
            } else if (module.equals("customer") || module.equals("contact")) {

                for (int i = 0; i < Global.MenuData_work.length(); i++) {
                    try {
                        String modules = Global.MenuData_work.getJSONObject(i).getString("moduleId");
                        if ("scan_card".equals(modules)) {
                            MenuBean menuBean = new MenuBean();
                            menuBean.setTitle("扫一扫");
                            menuBean.setIconRes(R.mipmap.list_operation_scan);
                            menuBean.setOnItemClickListener(new MenuBean.OnItemClickListener() {
                                @Override
                                public void onItemClick() {
                                    // The request code tells onActivityResult which form to open
                                    // from the scan.
                                    int requestCode = 0;
                                    if ("customer".equals(module)) {
                                        requestCode = RC_SCANCARD_CUSTOMER;
                                    } else if ("contact".equals(module)) {
                                        requestCode = RC_SCANCARD_CONTACT;
                                    }
                                    OpenApi openApi = OpenApi.instance(Global.CAMCARDAPIKEY);
                                    boolean camCardInstalled = openApi.isCamCardInstalled(ListActivity.this);
                                    boolean openApiSupported = openApi.isExistAppSupportOpenApi(ListActivity.this);
                                    if (camCardInstalled && openApiSupported) {
                                        OpenApiParams params = new OpenApiParams() {
                                            {
                                                setRecognizeLanguage("");
                                                setReturnCropImage(true);
                                            }
                                        };
                                        openApi.recognizeCardByCapture(ListActivity.this, requestCode, params);
                                    } else {
                                        Global.showMessage("未下载名片全能王，请下载。。");
                                    }
                                }
                            });
                            if (menuItem == null) {
                                menuItem = new ArrayList<>();
                                menuItem.add(menuBean);
                                MenuItem menuItem = menu.add(getString(R.string.menu));
                                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                                menuItem.setIcon(R.drawable.message_add);
                                menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                                    @Override
                                    public boolean onMenuItemClick(MenuItem menuItem) {
                                        showMenu();
                                        return true;
                                    }
                                });
                            } else {
                                menuItem.add(menuBean);//增加扫描按钮

                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            if ("planSummary".equals(module)) {
                MenuBean menuBean = new MenuBean();
                menuBean.setTitle(getString(R.string.add));
                menuBean.setIconRes(R.mipmap.list_operation_add);
                final ListActivity activity = this;
                menuBean.setOnItemClickListener(new MenuBean.OnItemClickListener() {
                    @Override
                    public void onItemClick() {
                        // The add view's suffix comes from Global.SUFFIX_WORKADD, set by the
                        // planSummary tab choice.
                        Intent i = Global.createIntent(module, module + Global.SUFFIX_WORKADD, FormActivity.class, activity);
                        if (i == null)
                            return;
                        i.putExtra("isadd", true);
                        startActivity(i);
                    }
                });
                if (menuItem == null) {
                    menuItem = new ArrayList<>();
                    menuItem.add(menuBean);
                    MenuItem menuItem = menu.add(getString(R.string.menu));
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.message_add);
                    menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem menuItem) {
                            showMenu();
                            return true;
                        }
                    });
                } else {
                    menuItem.add(menuBean);
                }
            }
            if ("myTaskWF".equals(module)) {
                MenuBean menuBean = new MenuBean();
                // The batch-audit item for myTaskWF.
                menuBean.setTitle("批量审核");
                menuBean.setIconRes(R.mipmap.form_operation_complete_task);
                final String url = Global.BASEURL + "myTaskWF/batchAudit";
                menuBean.setOnItemClickListener(new MenuBean.OnItemClickListener() {
                    @Override
                    public void onItemClick() {

                        adapter.setVisisble(true);
                        isManyClick = !isManyClick;
                        isManyEdit = true;
                        operationTittle.setText("批量审核");
                        opreationModule = "myTaskWF";
                        operationViewId = "myTaskWFMCompleteMany";
                        try {
                            ModuleModel moduleSet = ModuleUtil.getModuleMap().get("myTaskWF");
                            ViewModel viewSet = moduleSet.getView().get("myTaskWFMCompleteMany".toLowerCase());
                            // Each tap replaces the options of the first field of
                            // myTaskWFMCompleteMany with three choices: a blank one, one with
                            // value "1" and one with value "0".
                            JSONObject jsonObject = viewSet.getFieldset().getJSONObject(0);
                            JSONArray array = new JSONArray();
                            JSONObject object = new JSONObject();
                            object.put("text", "");
                            object.put("value", "");
                            array.put(object);
                            JSONObject passOption = new JSONObject();
                            passOption.put("text", "通过");
                            passOption.put("value", "1");
                            array.put(passOption);
                            JSONObject failOption = new JSONObject();
                            failOption.put("text", "不通过");
                            failOption.put("value", "0");
                            array.put(failOption);
                            jsonObject.put("options", array);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        operationUrl = url;

                        tabBar.setVisibility(View.INVISIBLE);
                        ActionBar actionBar = getSupportActionBar();
                        if (actionBar != null) {
                            actionBar.hide();
                        }

                        formBar.setVisibility(View.VISIBLE);
                        mainlayout.setPadding(0, Global.dip2px(getApplicationContext(), 20), 0, 0);
                        adapter.notifyDataSetChanged();
                    }
                });
                if (menuItem == null) {
                    menuItem = new ArrayList<>();
                    menuItem.add(menuBean);
                    MenuItem menuItem = menu.add(getString(R.string.menu));
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.message_add);
                    menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem menuItem) {
                            showMenu();
                            return true;
                        }
                    });
                } else {
                    menuItem.add(menuBean);
                }
            }
            if (isPhoto) {
                // A separate toolbar item, not part of the pop-up list.
                MenuItem takePhotoItem = menu.add(getString(R.string.takephoto));
                takePhotoItem.setIcon(R.mipmap.list_operation_add_photo);
                takePhotoItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                takePhotoItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        Intent i = Global.createIntent(module, module + "Photo", FormActivity.class, ListActivity.this);

                        if (i != null) {
                            i.putExtra("submitValues", submitValues.toString());
                            // Uses the first key of submitValues to build the photo submit URL.
                            i.putExtra("submiturl", UrlUtil.getPhotoSubmitUrl(submitValues.keys().next()));
                            startActivity(i);
                        }
                        return false;
                    }
                });
            }
            if (viewSet != null) {
                // A view-defined scan button; its callback gets an empty object, the button and
                // this activity.
                if (viewSet.buttons.containsKey("scan")) {
                    final ActionBarBtnModel btn = viewSet.buttons.get("scan");
                    MenuBean menuBean = new MenuBean();
                    menuBean.setTitle(btn.getText());
                    menuBean.setIconRes(btn.getRes());
                    menuBean.setOnItemClickListener(new MenuBean.OnItemClickListener() {
                        @Override
                        public void onItemClick() {
                            JSONObject object = new JSONObject();
                            btn.getCallback().callback(object, btn, ListActivity.this);
                        }
                    });
                    if (menuItem == null) {
                        menuItem = new ArrayList<>();
                        menuItem.add(menuBean);
                        MenuItem menuItem = menu.add(getString(R.string.menu));
                        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                        menuItem.setIcon(R.drawable.message_add);
                        menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem menuItem) {
                                showMenu();
                                return true;
                            }
                        });
                    } else {
                        menuItem.add(menuBean);
                    }
                }
            }
            // Adds the single toolbar item that opens the pop-up list.
            if (menuItem != null && menuItem.size() > 0) {
                MenuItem menuItem = menu.add(getString(R.string.menu));
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menuItem.setIcon(R.drawable.message_add);

                menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        showMenu();
                        return true;
                    }
                });
            }
        }
    }

    /**
     * The next three fields are set by the batch items and read by okBtn when it opens the batch
     * form.
     */
    protected String operationUrl;

    protected String opreationModule;

    protected String operationViewId;

    /**
     * Opens the pop-up list of menuItem under the toolbar, dimming the window to 0.5 until it
     * closes.
     */
    protected void showMenu() {
        PopupMenu popupMenu = new PopupMenu(ListActivity.this, menuItem);
        popupMenu.showLocation(toolbar);
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = 0.5f;
        getWindow().setAttributes(lp);
        popupMenu.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                WindowManager.LayoutParams lp = getWindow().getAttributes();
                lp.alpha = 1f;
                getWindow().setAttributes(lp);
            }
        });
    }

    /**
     * Items of the toolbar pop-up; the build in initOperation replaces it before each display.
     */
    protected ArrayList<MenuBean> menuItem;

    @Override
    protected void onResume() {
        super.onResume();

        // Reloads each time the activity comes back, unless a device scan result is on screen.
        if (!isScan)
            refresh();

        // Coming back from a batch form, multi-select mode is left and the picks are cleared.
        if (!isManyClick) {
            //如果正在处于多选状态 就将多选状态给去除
            resetChevkBoxData();
        }
    }

    protected int currentPosition;
    protected int currentPositionTop;


    @Override
    public void onPause() {

        // Saves the first visible row and its top offset; onRefresh sets both to 0.
        currentPosition = mListView.getFirstVisiblePosition();
        View v = mListView.getChildAt(0);
        currentPositionTop = (v == null) ? 0 : v.getTop();

        super.onPause();
    }


    /**
     * Store pages start at 1. onRefresh resets the value and onLoad increments it; a failed page
     * load moves it back.
     */
    protected int currentPage = 1;
    /**
     * True while a next-page load is out. onLoaded uses it to step currentPage back only when a
     * page load fails, not when a full reload fails.
     */
    private boolean loadingPage;

    /**
     * Builds fresh request params on each call: a copy of initSearchValues, then tab values, then
     * scan values, later keys overwriting earlier ones. customerCheck adds one ilike condition on
     * the picked field or on name. Other modules add searchValue, select "in" conditions and date
     * conditions, then append intent, extra and menu-rule conditions.
     */
    private JSONObject getSearchValues() {
        JSONObject params = null;
        if (module.equals("customerCheck")) {

            try {
                // A copy through JSON text, so the puts below leave initSearchValues unchanged.
                params = new JSONObject(initSearchValues.toString());
                for (Iterator<String> it = tabSearchValues.keys(); it.hasNext(); ) {
                    String key = it.next();
                    // Values are copied as strings, for example {taskType:2} gives "2".
                    params.put(key, tabSearchValues.getString(key));
                }
                for (Iterator<String> it = scanSearchValues.keys(); it.hasNext(); ) {
                    String key = it.next();
                    params.put(key, scanSearchValues.getString(key));
                }

                if (!ValueUtil.isEmpty(searchLabel)) {

                    JSONArray searchCondition = new JSONArray();

                    JSONObject item = new JSONObject();

                    // Example: label "Phone" mapped to "phone" gives
                    // {"searchFieldName":"phone","dbType":"java.lang.String","searchFieldOperation":"ilike","searchFieldValue":typed
                    // text}.
                    item.put("searchFieldName", checkDate.get(searchLabel));
                    item.put("dbType", "java.lang.String");
                    item.put("searchFieldOperation", "ilike");
                    item.put("searchFieldValue", searchText.getText());
                    searchCondition.put(item);
                    if (searchCondition.length() > 0) {
                        params.put("searchCondition", searchCondition);
                    }
                } else if (!"".equals(searchText.getText().toString())) {

                    JSONArray searchCondition = new JSONArray();

                    JSONObject item = new JSONObject();

                    item.put("searchFieldName", "name");
                    item.put("dbType", "java.lang.String");
                    item.put("searchFieldOperation", "ilike");
                    item.put("searchFieldValue", searchText.getText());
                    searchCondition.put(item);
                    if (searchCondition.length() > 0) {
                        params.put("searchCondition", searchCondition);
                    }
                }


            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else {
            try {
                params = new JSONObject(initSearchValues.toString());

                for (Iterator<String> it = tabSearchValues.keys(); it.hasNext(); ) {
                    String key = it.next();
                    params.put(key, tabSearchValues.getString(key));
                }
                for (Iterator<String> it = scanSearchValues.keys(); it.hasNext(); ) {
                    String key = it.next();
                    params.put(key, scanSearchValues.getString(key));
                }
                if (!"".equals(searchText.getText().toString())) {
                    params.put("searchValue", searchText.getText());
                }

                JSONArray searchCondition = new JSONArray();

                // Example: selectedMap {"status":[{"value":1},{"value":3}]} gives
                // {"searchFieldName":"status","dbType":"java.lang.Integer","searchFieldOperation":"in","searchFieldValue":[1,3]}.
                // A value that is not a number is logged and skipped, and a field with no values
                // adds no condition.
                if (selectedMap != null) {
                    Set<String> key = selectedMap.keySet();
                    for (final String name : key) {
                        JSONObject item = new JSONObject();
                        item.put("searchFieldName", name);
                        item.put("dbType", "java.lang.Integer");
                        item.put("searchFieldOperation", "in");
                        final JSONArray searchFieldValue = new JSONArray();
                        JsonUtil.eachJSONArray(selectedMap.get(name), new OnJSONArrayEachListener() {
                            @Override
                            public boolean onEach(JSONObject item, int index) {
                                try {
                                    searchFieldValue.put(item.getInt("value"));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                return false;
                            }
                        });
                        item.put("searchFieldValue", searchFieldValue);
                        if (searchFieldValue.length() != 0) {
                            searchCondition.put(item);
                        }
                    }
                }
                if (selectDateMap != null && selectDateMap.size() > 0) {
                    Set<String> key = selectDateMap.keySet();
                    for (final String name : key) {

                        JSONObject item = new JSONObject();
                        String dateChoice = selectDateMap.get(name);
                        // A custom range sends the picked start and end texts. A date never picked
                        // reads as null, and put with null leaves that key out.
                        if (dateChoice.equals("自定义")) {
                            item.put("searchFieldName", name);
                            item.put("dbType", "java.util.Date");
                            item.put("searchFieldOperation", "ilike");
                            item.put("searchFieldValue", "CUSTOM");
                            item.put("startDateFieldValue", startTimeSubmit.get(name));
                            item.put("endDateFieldValue", endTimeSubmit.get(name));
                        } else {
                            // An unknown label falls back to TODAY.
                            String fieldValue = "TODAY";
                            switch (dateChoice) {
                                case "今天":
                                    fieldValue = "TODAY";
                                    break;
                                case "本周":
                                    fieldValue = "THIS_WEEK";
                                    break;
                                case "本月":
                                    fieldValue = "THIS_MONTH";
                                    break;
                                case "本年":
                                    fieldValue = "THIS_YEAR";
                                    break;
                                case "明天":
                                    fieldValue = "TOMORROW";
                                    break;
                                case "下周":
                                    fieldValue = "NEXT_WEEK";
                                    break;
                                case "下月":
                                    fieldValue = "NEXT_MONTH";
                                    break;
                                case "昨天":
                                    fieldValue = "YESTERDAY";
                                    break;
                                case "上周":
                                    fieldValue = "LAST_WEEK";
                                    break;
                                case "上月":
                                    fieldValue = "LAST_MONTH";
                                    break;
                                case "去年":
                                    fieldValue = "LAST_YEAR";
                                    break;
                                default:
                                    break;
                            }

                            item.put("searchFieldName", name);
                            item.put("dbType", "java.util.Date");
                            item.put("searchFieldOperation", "ilike");
                            item.put("searchFieldValue", fieldValue);
                        }
                        searchCondition.put(item);
                    }
                }
                if (searchCondition.length() > 0) {
                    params.put("searchCondition", searchCondition);
                }

                // The JSONObject's text is never null, so only the "{}" comparison decides whether
                // this block runs.
                if (initSearchCondition.toString() != null && !"{}".equals(initSearchCondition.toString())) {

                    JSONArray mergedConditions = new JSONArray();
                    if (params.has("searchCondition")) {
                        // The array taken here is the one already in params, so appending changes
                        // it in place.
                        mergedConditions = params.getJSONArray("searchCondition");
                    }
                    if (initSearchCondition.has("searchCondition")) {
                        JSONArray intentConditions = initSearchCondition.getJSONArray("searchCondition");
                        for (int i = 0; i < intentConditions.length(); i++) {
                            JSONObject jsonObject = intentConditions.getJSONObject(i);
                            mergedConditions.put(jsonObject);
                        }

                    } else {
                        mergedConditions.put(initSearchCondition);
                    }
                    params.put("searchCondition", mergedConditions);
                }

                // An empty JSONArray prints as "[]", not "{}", so this block always runs; with
                // nothing to merge it still puts an empty searchCondition array.
                if (initSearchConditionExtra.toString() != null && !"{}".equals(initSearchConditionExtra.toString())) {

                    JSONArray mergedConditions = new JSONArray();
                    if (params.has("searchCondition")) {
                        mergedConditions = params.getJSONArray("searchCondition");
                    }
                    for (int i = 0; i < initSearchConditionExtra.length(); i++) {
                        JSONObject jsonObject = initSearchConditionExtra.getJSONObject(i);
                        mergedConditions.put(jsonObject);
                    }
                    params.put("searchCondition", mergedConditions);
                }
                // The menu rule's conditions are appended last.
                if (manyViewSearchConditon.length() > 0) {
                    JSONArray mergedConditions = new JSONArray();
                    if (params.has("searchCondition")) {
                        mergedConditions = params.getJSONArray("searchCondition");
                    }
                    for (int i = 0; i < manyViewSearchConditon.length(); i++) {
                        JSONObject jsonObject = manyViewSearchConditon.getJSONObject(i);
                        mergedConditions.put(jsonObject);
                    }
                    params.put("searchCondition", mergedConditions);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Log.e("params", params.toString());
        }
        return params;
    }

    /**
     * Full reload: scroll reset, page 1, both spinners on, scan values cleared, then refresh.
     */
    @Override
    public void onRefresh() {
        currentPosition = 0;
        currentPositionTop = 0;
        currentPage = 1;


        mRefreshLayout.setLoading(true);
        mRefreshLayout.setRefreshing(true);
        emptyView.setLoading(true);
        scanSearchValues = new JSONObject();
        refresh();
    }

    /**
     * Loads currentPage with fresh params. Both branches make the same call and pass false where
     * onLoad passes true for a following page.
     */
    public void refresh() {
        if (store instanceof TreeStore) {
            store.load(currentPage, getSearchValues(), false, this);
        } else {
            store.load(currentPage, getSearchValues(), false, this);
        }
    }

    @Override
    public void onLoad() {

        // No paging when the store reports no next page or a full reload is running; the loading
        // indicators are turned off instead.
        if (!store.hasNextPage(currentPage) || mRefreshLayout.isRefreshing() || emptyView.isRefreshing()) {
            mRefreshLayout.setLoading(false);

            emptyView.setLoading(false);
        } else {
            // Example: after page 2, scrolling to the end asks for page 3; if that load fails,
            // onLoaded steps back to 2.
            currentPage++;
            loadingPage = true;
            store.load(currentPage, getSearchValues(), true, this);
        }
    }

    @Override
    public void onLoaded(boolean success) {
        // Undoes the increment from onLoad so that the next scroll retries the same page.
        if (!success && loadingPage) {
            currentPage--;
        }
        loadingPage = false;

        // The non-short-circuit & evaluates both sides but gives the same result as && here. Tree
        // stores show their rows without resizing the pick flags.
        if (store instanceof TreeStore & success) {
            data = store.datas;
            if (adapter == null) {
                adapter = new ListAdapter(data, viewSet, moduleSet, this);
                mListView.setAdapter(adapter);
            } else {
                adapter.list = data;
                initHeadViewPager();
                adapter.notifyDataSetChanged();
            }

        } else if (success) {

            if (adapter == null) {

                adapter = new ListAdapter(store.datas, viewSet, moduleSet, this);
                initHeadViewPager();
                mListView.setAdapter(adapter);
            } else {
                adapter.list = store.datas;
                initHeadViewPager();
                // Pick flags follow the row count. When the list grew, the old flags are copied to
                // the front and the rest are false; for example 20 old flags and 40 rows keep the
                // first 20. Otherwise the old list is passed on unchanged.
                int length = adapter.list.length();
                List<Boolean> newCheckBoxData = new ArrayList<Boolean>();

                for (int i = 0; i < length; i++) {
                    newCheckBoxData.add(false);
                }

                if (newCheckBoxData.size() > checkBoxData.size()) {

                    for (int n = 0; n < checkBoxData.size(); n++) {
                        newCheckBoxData.set(n, checkBoxData.get(n));
                    }

                    adapter.setCheckBoxData(newCheckBoxData);

                } else {
                    adapter.setCheckBoxData(checkBoxData);
                }

                adapter.notifyDataSetChanged();


                // A PhotoList view that is not read-only and loads no rows opens the photo form by
                // itself, once per activity instance.
                if (store.datas.length() == 0 && viewId.endsWith("PhotoList") && !notFirst
                        && !getIntent().getBooleanExtra("readOnly", false)) {
                    notFirst = true;

                    Intent i = Global.createIntent(module, module + "Photo", FormActivity.class, this);

                    if (i == null)
                        return;


                    i.putExtra("submitValues", submitValues.toString());
                    i.putExtra("submiturl", UrlUtil.getPhotoSubmitUrl(submitValues.keys().next()));
                    startActivity(i);
                }
            }
        }

        // The empty view is set only after the first load, so it does not flash before any data
        // arrives.
        if (mListView.getEmptyView() == null) {
            mListView.setEmptyView(emptyView);
        }


        // Spinners stop whether the load succeeded or not.
        mRefreshLayout.setLoading(false);
        mRefreshLayout.setRefreshing(false);

        emptyView.setLoading(false);
        emptyView.setRefreshing(false);
    }

    /**
     * Rebuilds the summary header after each load. With no summary items only the single total row
     * shows. Otherwise each page has two slots: page 0 shows the record total and summary[0], and
     * page i shows summary[2i-1] and summary[2i] beside it. Example: 3 items give 2 pages, (total,
     * s0) and (s1, s2). With an even count the last page shows only summary[2i-1], its right slot
     * hidden.
     */
    public void initHeadViewPager() {
        mHeadViewSingle.setVisibility(View.GONE);
        headViewPager.setVisibility(View.GONE);
        // A new list each time; pagerAdapter reads this field when notified.
        views = new ArrayList<View>();
        if (store.summary == null || store.summary.length() == 0) {
            if (store.summary == null || store.summary.length() == 0) {
                mHeadViewSingle.setVisibility(View.VISIBLE);
                TextView total = (TextView) (mHeadViewSingle.findViewById(R.id.headview_text_total));
                total.setText(String.valueOf(store.total));
            }
        } else {
            // pairCount is the number of pairs and oddCount the remainder. At least one pair gives pairCount + 1
            // pages, and a single item (pairCount = 0, oddCount = 1) gives one page with the indicator hidden.
            int pairCount = store.summary.length() / 2;
            int oddCount = store.summary.length() % 2;
            if (pairCount > 0) {
                // 第一页显示总记录和第一个汇总项，之后每页显示两个汇总项
                for (int i = 0; i < pairCount + 1; i++) {
                    View view = getLayoutInflater().inflate(R.layout.layout_headview_item, null);
                    TextView totalMoney = (TextView) view.findViewById(R.id.headview_text_total);
                    ImageView logo = (ImageView) view.findViewById(R.id.headview_total);
                    TextView totalNam = (TextView) view.findViewById(R.id.headview_totalname);
                    TextView name1 = (TextView) view.findViewById(R.id.headview_shouldname);
                    TextView money1 = (TextView) view.findViewById(R.id.headview_text_should);
                    RelativeLayout rv = (RelativeLayout) view.findViewById(R.id.headview_right);
                    // Page 0 pairs the record total with summary item 0.
                    if (i == 0) {
                        totalMoney.setText(String.valueOf(store.total));
                        totalNam.setText("总记录");
                        logo.setImageResource(R.mipmap.list_summary_total);
                        try {
                            Map<String, JSONObject> fields = moduleSet.getFields();
                            JSONObject obj = (JSONObject) store.summary.get(0);
                            String fieldName = obj.getString("fieldName");
                            if (fields != null && fieldName != null) {
                                JSONObject object = fields.get(fieldName.toLowerCase());
                                if (object != null) {
                                    String text = object.getString("text");
                                    if (text != null) {
                                        name1.setText(text);
                                    }
                                }
                            }
                            // Below 10000 the amount is rounded half-up to two places; otherwise
                            // it is divided by 10000, rounded, and shown with a suffix. Example:
                            // 1234.567 gives "1234.57" and 56789 gives "5.68" plus the suffix. new
                            // BigDecimal(double) takes the exact binary value, so 1.005 gives
                            // "1.0".
                            double summary = obj.getDouble("summary");

                            double roundedAmount;
                            if (summary < 10000) {

                                BigDecimal amountDecimal = new BigDecimal(summary);
                                roundedAmount = amountDecimal.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                                money1.setText(String.valueOf(roundedAmount));

                            } else {
                                summary = summary / 10000;
                                BigDecimal amountDecimal = new BigDecimal(summary);
                                roundedAmount = amountDecimal.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                                money1.setText(String.valueOf(roundedAmount) + "万");
                            }
                            views.add(view);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else if (oddCount != 0) {
                        JSONArray summary = store.summary;
                        Map<String, JSONObject> fields = moduleSet.getFields();
                        int secondIndex = i * 2;
                        try {
                            JSONObject obj = (JSONObject) summary.get(secondIndex - 1);
                            String fieldName = obj.getString("fieldName");
                            // An empty field name returns from the whole method, so the header
                            // stays hidden for this load.
                            if (TextUtils.isEmpty(fieldName)) {
                                return;
                            }
                            // Field texts are looked up by lowercased field name.
                            JSONObject object = fields.get(fieldName.toLowerCase());
                            String text = object.getString("text");
                            double moneyNum = obj.getDouble("summary");
                            double roundedAmount;
                            if (moneyNum < 10000) {
                                BigDecimal amountDecimal = new BigDecimal(moneyNum);
                                roundedAmount = amountDecimal.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                                totalMoney.setText(String.valueOf(roundedAmount));
                            } else {
                                moneyNum = moneyNum / 10000;
                                BigDecimal amountDecimal = new BigDecimal(moneyNum);
                                roundedAmount = amountDecimal.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                                totalMoney.setText(String.valueOf(roundedAmount) + "万");
                            }
                            totalNam.setText(text);

                            JSONObject secondItem = (JSONObject) summary.get(secondIndex);
                            String secondFieldName = secondItem.getString("fieldName");
                            if (TextUtils.isEmpty(secondFieldName)) {
                                return;
                            }
                            JSONObject secondField = fields.get(secondFieldName.toLowerCase());
                            String secondText = secondField.getString("text");
                            double secondAmount = secondItem.getDouble("summary");
                            if (secondAmount < 10000) {
                                BigDecimal amountDecimal = new BigDecimal(secondAmount);
                                roundedAmount = amountDecimal.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                                money1.setText(String.valueOf(roundedAmount));
                            } else {
                                secondAmount = secondAmount / 10000;
                                BigDecimal amountDecimal = new BigDecimal(secondAmount);
                                roundedAmount = amountDecimal.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                                money1.setText(String.valueOf(roundedAmount) + "万");
                            }
                            name1.setText(secondText);
                            views.add(view);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {

                        JSONArray summary = store.summary;
                        Map<String, JSONObject> fields = moduleSet.getFields();
                        int secondIndex = i * 2;
                        try {
                            JSONObject obj = (JSONObject) summary.get(secondIndex - 1);
                            String fieldName = obj.getString("fieldName");
                            if (TextUtils.isEmpty(fieldName)) {
                                return;
                            }
                            JSONObject object = fields.get(fieldName.toLowerCase());
                            String text = object.getString("text");

                            double moneyNum = obj.getDouble("summary");
                            if (moneyNum < 10000) {
                                BigDecimal amountDecimal = new BigDecimal(moneyNum);
                                double roundedAmount = amountDecimal.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                                totalMoney.setText(String.valueOf(roundedAmount));
                            } else {
                                moneyNum = moneyNum / 10000;
                                BigDecimal amountDecimal = new BigDecimal(moneyNum);
                                double roundedAmount = amountDecimal.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                                totalMoney.setText(String.valueOf(roundedAmount) + "万");
                            }
                            totalNam.setText(text);
                            // Item 2i shares the page; only the last page shows one item.
                            if (i < pairCount) {
                                JSONObject secondItem = (JSONObject) summary.get(secondIndex);
                                double secondAmount = secondItem.getDouble("summary");
                                money1.setText(secondAmount < 10000
                                        ? String.valueOf(new BigDecimal(secondAmount).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue())
                                        : new BigDecimal(secondAmount / 10000).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue() + "万");
                                name1.setText(fields.get(secondItem.getString("fieldName").toLowerCase()).getString("text"));
                            } else {
                                rv.setVisibility(View.INVISIBLE);
                            }
                            views.add(view);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // Pages that failed to build are left out, and when only one page remains the dots
                // are hidden.
                if (views.size() == 1) {
                    mIndicatorView.setVisibility(View.GONE);
                }
                headViewPager.setVisibility(View.VISIBLE);
                // Both are notified because the pager rebuilds every page on change.
                pagerAdapter.notifyDataSetChanged();
                mIndicatorView.notifyDataSetChanged();
            } else if (pairCount == 0 && oddCount > 0) {
                View view = getLayoutInflater().inflate(R.layout.layout_headview_item, null);
                TextView totalMoney = (TextView) view.findViewById(R.id.headview_text_total);
                ImageView logo = (ImageView) view.findViewById(R.id.headview_should);
                TextView totalNam = (TextView) view.findViewById(R.id.headview_totalname);
                TextView name1 = (TextView) view.findViewById(R.id.headview_shouldname);
                TextView money1 = (TextView) view.findViewById(R.id.headview_text_should);
                totalMoney.setText(String.valueOf(store.total));
                totalNam.setText("总记录");
                logo.setImageResource(R.mipmap.list_summary_total);
                try {
                    Map<String, JSONObject> fields = moduleSet.getFields();
                    JSONObject obj = (JSONObject) store.summary.get(0);
                    String fieldName = obj.getString("fieldName");
                    if (fields != null && fieldName != null) {
                        JSONObject object = fields.get(fieldName.toLowerCase());
                        if (object != null) {
                            String text = object.getString("text");
                            if (text != null) {
                                name1.setText(text);
                            }
                        }
                    }
                    double summary = obj.getDouble("summary");
                    double roundedAmount;
                    if (summary < 10000) {
                        BigDecimal amountDecimal = new BigDecimal(summary);
                        roundedAmount = amountDecimal.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                        money1.setText(String.valueOf(roundedAmount));
                    } else {
                        summary = summary / 10000;
                        BigDecimal amountDecimal = new BigDecimal(summary);
                        roundedAmount = amountDecimal.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                        money1.setText(String.valueOf(roundedAmount) + "万");
                    }
                    views.add(view);
                    mIndicatorView.setVisibility(View.GONE);
                    headViewPager.setVisibility(View.VISIBLE);
                    pagerAdapter.notifyDataSetChanged();
                    mIndicatorView.notifyDataSetChanged();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                mHeadViewSingle.setVisibility(View.VISIBLE);
                TextView total = (TextView) (mHeadViewSingle.findViewById(R.id.headview_text_total));
                total.setText(String.valueOf(store.total));
            }
        }
    }

    /**
     * Acts only when a button becomes checked. It unchecks the others, checks this one again, and
     * opens the matching pop-up with the window dimmed.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        if (isChecked) {

            resetRadio();

            ((RadioButton) buttonView).setChecked(true);

            WindowManager.LayoutParams lp = getWindow().getAttributes();

            switch (buttonView.getId()) {
                case R.id.radiobtn_all:
                    mPopupWindow.showAsDropDown(divider);
                    lp.alpha = 0.7f;
                    getWindow().setAttributes(lp);
                    break;
                case R.id.radiobtn_search:
                    mPopupWindowSearch.showAtLocation(getWindow().getDecorView(), Gravity.TOP, 0, 0);
                    lp.alpha = 0.7f;
                    getWindow().setAttributes(lp);
                    // Focus goes to the search box so typing can start at once.
                    searchText.requestFocus();
                    break;
                case R.id.radiobtn_filter:
                    mPopupWindowGrid.showAsDropDown(divider);
                    lp.alpha = 0.7f;
                    getWindow().setAttributes(lp);
                    break;
                default:
                    break;
            }
        }
    }

    public String getModule() {
        return module;
    }

    public String getViewId() {
        return viewId;
    }

    public ModuleModel getModuleSet() {
        return moduleSet;
    }

    public ViewModel getViewSet() {
        return viewSet;
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public BaseStore getStore() {
        return store;
    }

    public JSONObject getInitSearchValues() {
        return initSearchValues;
    }

    public ListActivity getInstance() {
        return this;
    }

    /**
     * Handles the tab group only; the menu switcher has its own listener. JSON tags replace
     * tabSearchValues with the tab's searchValues and reload from page 1. planSummary's string
     * tags set planSummaryType and the Global view suffixes.
     */
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        RadioButton rb = (RadioButton) group.findViewById(checkedId);
        if (rb.getTag() instanceof JSONObject) {
            JSONObject obj = (JSONObject) rb.getTag();
            try {
                JSONObject searchValues = obj.getJSONObject("searchValues");
                String text = obj.getString("text");
                Log.e("text", text);
                btnAll.setText(text);
                // A new object, so keys of the previous tab drop out.
                tabSearchValues = new JSONObject();

                for (Iterator<String> it = searchValues.keys(); it.hasNext(); ) {
                    String key = it.next();
                    // Values become strings, which onItemClick relies on when it reads taskType.
                    tabSearchValues.put(key, searchValues.getString(key));
                }

                onRefresh();
                disMissPopUpWindow(mPopupWindow);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            String tag = (String) rb.getTag();
            btnAll.setText(tag);
            if ("日报".equals(tag)) {
                try {
                    // Added to the existing tab values rather than replacing them. The suffixes
                    // are read by onItemClick and by the planSummary add item.
                    tabSearchValues.put("planSummaryType", 1);
                    Global.SUFFIX_WORKVIEW = "MViewday";
                    Global.SUFFIX_WORKADD = "MAddday";
                    btnAll.setText("日报");
                    onRefresh();
                    disMissPopUpWindow(mPopupWindow);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if ("周报".equals(tag)) {
                try {
                    tabSearchValues.put("planSummaryType", 2);
                    Global.SUFFIX_WORKVIEW = "MViewweek";
                    Global.SUFFIX_WORKADD = "MAddweek";
                    btnAll.setText("周报");
                    onRefresh();
                    disMissPopUpWindow(mPopupWindow);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if ("月报".equals(tag)) {
                try {
                    tabSearchValues.put("planSummaryType", 3);
                    Global.SUFFIX_WORKVIEW = "MViewmonth";
                    Global.SUFFIX_WORKADD = "MAddmonth";
                    btnAll.setText("月报");
                    onRefresh();
                    disMissPopUpWindow(mPopupWindow);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Only the ImageButton with id listitem_expanded acts. On a row that is not a leaf, the shown
     * list is replaced by the row's children.
     */
    @Override
    public void onClick(View v) {
        if (v instanceof ImageButton) {
            ImageButton imageButton = ((ImageButton) v);
            if (imageButton.getId() == R.id.listitem_expanded) {
                JSONObject json = (JSONObject) imageButton.getTag();
                if (json.has("children")) {

                    try {
                        // A row with children but no "leaf" key throws here; the error is logged
                        // and the list stays as it was.
                        if (!json.getBoolean("leaf")) {
                            JSONArray children = json.getJSONArray("children");
                            data = children;
                            if (adapter == null) {
                                adapter = new ListAdapter(data, viewSet, moduleSet, this);
                                mListView.setAdapter(adapter);
                            } else {
                                adapter.list = data;
                                adapter.notifyDataSetChanged();
                            }
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results other than RESULT_OK are passed straight to super.
        if (resultCode == RESULT_OK) {
            if (requestCode == RC_SCANCARD_CUSTOMER) {
                if (data == null) {
                    return;
                }
                String vcf = data.getStringExtra("result_vcf");
                final String imagePath = data.getStringExtra("result_trimed_image");
                // Code 200, also the default when the extra is missing, takes the scan path; 300
                // shows nothing; any other code shows error-message in a toast.
                int error = data.getIntExtra("error-code", 200);
                String errorMessage = data.getStringExtra("error-message");
                if (error == 200) {
                    JSONObject json = VcfReader.vcfToJson(vcf);

                    try {
                        json.put("logo", imagePath);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    //扫描名片后的数据
                    try {
                        // Copies recognised card fields into a customer object and a contact
                        // object under the form field names; the contact is nested in the
                        // customer. The key "ailas" is read as it stands.
                        final JSONObject customer = new JSONObject();
                        final JSONObject contact = new JSONObject();
                        if (json.has("cname")) {
                            customer.put("name", json.getString("cname"));
                        }
                        if (json.has("mobile1")) {
                            customer.put("mobile", json.getString("mobile1"));
                            contact.put("mobile1", json.getString("mobile1"));
                        }
                        if (json.has("address")) {
                            customer.put("address", json.getString("address"));
                            contact.put("address", json.getString("address"));
                        }

                        if (json.has("website")) {
                            customer.put("webUrl", json.getString("website"));
                            contact.put("webUrl", json.getString("website"));
                        }
                        if (json.has("phone")) {
                            customer.put("phone", json.getString("phone"));
                            contact.put("phone1", json.getString("phone"));
                        }
                        if (json.has("email")) {
                            customer.put("email", json.getString("email"));
                            contact.put("email1", json.getString("email"));
                        }
                        if (json.has("fax")) {
                            customer.put("fax", json.getString("fax"));
                            contact.put("fax", json.getString("fax"));
                        }
                        if (json.has("name")) {
                            customer.put("contactName", json.getString("name"));
                            contact.put("name", json.getString("name"));
                        }
                        if (json.has("role")) {
                            customer.put("appellAtion", json.getString("role"));
                            contact.put("appellAtion", json.getString("role"));
                        }
                        if (json.has("ailas")) {
                            customer.put("alias", json.getString("ailas"));
                            contact.put("alias", json.getString("ailas"));
                        }
                        customer.put("card", imagePath);
                        contact.put("card", imagePath);
                        customer.put("contact", contact);

                        final JSONObject search = new JSONObject();
                        // Searches existing customers by company name. A card with no "cname"
                        // throws here, and nothing opens.
                        search.put("searchValue", json.getString("cname"));


                        // A separate store, so the list's own rows and paging are unaffected; page
                        // 0 is requested.
                        final BaseStore store = new BaseStore("customer");

                        store.load(0, search, false, new OnStoreLoadListener() {
                            @Override
                            public void onLoaded(boolean success) {
                                JSONArray datas = store.datas;
                                // When customers match, the sweep screen opens with the search and
                                // prefill; when none match, the customer add form opens prefilled.
                                if (datas.length() > 0) {
                                    Intent i = Global.createIntent("customer", "customermlist", SweepActivity.class, ListActivity.this);

                                    if (i == null)
                                        return;
                                    i.putExtra("searchCondition", search.toString());
                                    i.putExtra("data", customer.toString());
                                    i.putExtra("initValues", contact.toString());
                                    i.putExtra("isCustomer", true);
                                    startActivity(i);
                                } else {
                                    Intent i = Global.createIntent("customer", "customerMAdd", FormActivity.class, ListActivity.this);

                                    if (i == null)
                                        return;
                                    i.putExtra("data", customer.toString());
                                    i.putExtra("isCard", true);

                                    startActivity(i);
                                }
                            }
                        });
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if (error != 300) {
                    Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show();
                }
            } else if (requestCode == RC_SCANCARD_CONTACT) {
                if (data == null) {
                    return;
                }
                // Same flow as the customer scan, except that isCustomer is false for the sweep
                // screen.
                String vcf = data.getStringExtra("result_vcf");
                final String imagePath = data.getStringExtra("result_trimed_image");
                int error = data.getIntExtra("error-code", 200);
                String errorMessage = data.getStringExtra("error-message");
                if (error == 200) {
                    JSONObject json = VcfReader.vcfToJson(vcf);

                    try {
                        json.put("logo", imagePath);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    //扫描名片后的数据
                    try {
                        final JSONObject customer = new JSONObject();
                        final JSONObject contact = new JSONObject();
                        if (json.has("cname")) {
                            customer.put("name", json.getString("cname"));
                        }
                        if (json.has("mobile1")) {
                            customer.put("mobile", json.getString("mobile1"));
                            contact.put("mobile1", json.getString("mobile1"));
                        }
                        if (json.has("address")) {
                            customer.put("address", json.getString("address"));
                            contact.put("address", json.getString("address"));
                        }

                        if (json.has("website")) {
                            customer.put("webUrl", json.getString("website"));
                            contact.put("webUrl", json.getString("website"));
                        }
                        if (json.has("phone")) {
                            customer.put("phone", json.getString("phone"));
                            contact.put("phone1", json.getString("phone"));
                        }
                        if (json.has("email")) {
                            customer.put("email", json.getString("email"));
                            contact.put("email1", json.getString("email"));
                        }
                        if (json.has("fax")) {
                            customer.put("fax", json.getString("fax"));
                            contact.put("fax", json.getString("fax"));
                        }
                        if (json.has("name")) {
                            customer.put("contactName", json.getString("name"));
                            contact.put("name", json.getString("name"));
                        }
                        if (json.has("role")) {
                            customer.put("appellAtion", json.getString("role"));
                            contact.put("appellAtion", json.getString("role"));
                        }
                        if (json.has("ailas")) {
                            customer.put("alias", json.getString("ailas"));
                            contact.put("alias", json.getString("ailas"));
                        }
                        customer.put("card", imagePath);
                        contact.put("card", imagePath);
                        customer.put("contact", contact);

                        final JSONObject search = new JSONObject();
                        search.put("searchValue", json.getString("cname"));


                        final BaseStore store = new BaseStore("customer");

                        store.load(0, search, false, new OnStoreLoadListener() {
                            @Override
                            public void onLoaded(boolean success) {
                                JSONArray datas = store.datas;
                                if (datas.length() > 0) {
                                    Intent i = Global.createIntent("customer", "customermlist", SweepActivity.class, ListActivity.this);

                                    if (i == null)
                                        return;
                                    i.putExtra("searchCondition", search.toString());
                                    i.putExtra("data", customer.toString());
                                    i.putExtra("initValues", contact.toString());
                                    i.putExtra("isCustomer", false);
                                    startActivity(i);
                                } else {
                                    Intent i = Global.createIntent("customer", "customerMAdd", FormActivity.class, ListActivity.this);

                                    if (i == null)
                                        return;
                                    i.putExtra("data", customer.toString());
                                    i.putExtra("isCard", true);

                                    startActivity(i);
                                }
                            }
                        });
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if (error != 300) {
                    Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show();
                }
            } else if (requestCode == RC_SCANCARD_TOTALVIEW) {
                if (data == null) {
                    return;
                }
                String vcf = data.getStringExtra("result_vcf");
                final String imagePath = data.getStringExtra("result_trimed_image");
                int error = data.getIntExtra("error-code", 200);
                String errorMessage = data.getStringExtra("error-message");
                if (error == 200) {
                    JSONObject json = VcfReader.vcfToJson(vcf);

                    try {
                        json.put("logo", imagePath);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    //扫描名片后的数据
                    try {
                        // Most fields go only to the contact, and the customer keeps just its
                        // name, web address and card image.
                        JSONObject customer = new JSONObject();
                        JSONObject contact = new JSONObject();
                        if (json.has("cname")) {
                            customer.put("name", json.getString("cname"));
                        }
                        if (json.has("mobile1")) {
                            contact.put("mobile1", json.getString("mobile1"));
                        }
                        if (json.has("address")) {
                            contact.put("address", json.getString("address"));
                        }

                        if (json.has("website")) {
                            customer.put("webUrl", json.getString("website"));
                            contact.put("webUrl", json.getString("website"));
                        }
                        if (json.has("phone")) {
                            contact.put("phone1", json.getString("phone"));
                        }
                        if (json.has("email")) {
                            contact.put("email1", json.getString("email"));
                        }
                        if (json.has("fax")) {
                            contact.put("fax", json.getString("fax"));
                        }
                        if (json.has("name")) {
                            contact.put("name", json.getString("name"));
                        }
                        if (json.has("role")) {
                            contact.put("appellAtion", json.getString("role"));
                        }
                        if (json.has("ailas")) {
                            contact.put("alias", json.getString("ailas"));
                        }
                        customer.put("card", imagePath);
                        contact.put("card", imagePath);
                        contact.put("customer", customer);

                        // Opens the contact add form directly, with the customer nested inside the
                        // contact.
                        Intent i = Global.createIntent("contact", "contactMAdd", FormActivity.class, this);
                        if (i == null)
                            return;
                        i.putExtra("data", contact.toString());
                        i.putExtra("isCard", true);

                        startActivity(i);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if (error != 300) {
                    Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show();
                }
            } else if (requestCode == RC_SCAN) {
                // The scanned text is sent as encyDeviceNo on page 1, replacing the shown rows.
                String result = data.getExtras().getString("result");
                JSONObject params = new JSONObject();
                try {
                    params.put("encyDeviceNo", result);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Stops onResume from reloading over the scan result.
                isScan = true;
                store.load(1, params, false, new OnStoreLoadListener() {
                    @Override
                    public void onLoaded(boolean success) {
                        adapter.list = store.datas;
                        if (adapter.list.length() < 1) {
                            Toast.makeText(ListActivity.this, "设备不存在", Toast.LENGTH_SHORT).show();
                        }
                        initHeadViewPager();
                        adapter.notifyDataSetChanged();
                        if (mListView.getEmptyView() == null) {
                            mListView.setEmptyView(emptyView);
                        }

                        mRefreshLayout.setLoading(false);
                        mRefreshLayout.setRefreshing(false);
                        // Pull-to-refresh is turned off while the scan result is shown.
                        mRefreshLayout.setEnabled(false);

                        emptyView.setLoading(false);
                        emptyView.setRefreshing(false);
                    }
                });

            }
        }
        // Always forwarded, whichever request code arrived.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onSuccess(JSONObject json, int resultCode, String result) {
        // HttpCallbackListener method: a result code of 0 with a non-empty data array shows the
        // customer-exists message.
        if (resultCode == 0) {
            try {
                JSONArray datas = json.getJSONArray("data");
                if (datas.length() > 0) {
                    Global.showMessage(getString(R.string.customerexist));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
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

    /**
     * Header pages rebuilt by initHeadViewPager and shown by pagerAdapter.
     */
    protected ArrayList<View> views = new ArrayList<>();

    /**
     * Creates the pager adapter over the views field and links the dots to the pager. The adapter
     * reads the field on each call, so the list initHeadViewPager assigns is seen after each
     * notify.
     */
    private void initheadView(RelativeLayout pagerLayout) {
        views = new ArrayList<>();
        MyViewPager mViewPager = (MyViewPager) pagerLayout.findViewById(R.id.listhead_viewpager);
        mIndicatorView = (CirclePageIndicator) pagerLayout.findViewById(R.id.listhead_indicatorview);
        pagerAdapter = new PagerAdapter() {


            @Override
            public int getCount() {
                return views.size() == 0 ? 0 : views.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                ViewPager pager = (ViewPager) container;
                pager.addView(views.get(position));
                return views.get(position);
            }


            //数据变化时重建所有页面
            @Override
            public int getItemPosition(Object object) {
                // POSITION_NONE makes the pager drop and recreate every page on notify, which a
                // wholly replaced views list needs.
                return POSITION_NONE;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                ViewPager pager = (ViewPager) container;
                pager.removeView((View) object);
            }
        };
        mViewPager.setAdapter(pagerAdapter);
        mIndicatorView.setViewPager(mViewPager);
    }

    /**
     * Uses the application context so callbacks can show messages without an activity reference.
     */
    public static void showMessage(String message) {
        Toast.makeText(x.app(), message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Accepts null and dismisses only a pop-up that is showing, so it is harmless to call twice.
     */
    public void disMissPopUpWindow(PopupWindow popupWindow) {
        if (popupWindow != null) {
            if (popupWindow.isShowing()) {
                popupWindow.dismiss();
            }
        }
    }

    /**
     * Holds a position set by other callers; this class does not read it.
     */
    public void setPosition(int clickPosition) {
        this.clickPosition = clickPosition;
    }

    public int getPosition() {
        return clickPosition;
    }

    protected int clickPosition;
    private String defaultModule;

    private String defaultViewId;

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        // Back first leaves multi-select mode; only in normal mode does it close the list.
        if (!isManyClick) {
            resetChevkBoxData();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * ResetCheckBox Data and be initial the actionbar
     */
    protected void resetChevkBoxData() {
        // Clears the batch mode flags, shows the bars again, clears the picks and flips
        // isManyClick back. Because it flips rather than sets, it must be called only while in
        // multi-select mode.
        tabBar.setVisibility(View.VISIBLE);
        isManyConfirm = false;
        isManyEdit = false;
        isSpecialFareClaims = false;
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.show();
        }
        formBar.setVisibility(View.GONE);
        selectCheckBox.clear();
        mainlayout.setPadding(0, Global.dip2px(getApplicationContext(), 20), 0, 0);
        adapter.setVisisble(false);
        isManyClick = !isManyClick;

        // Every flag goes false, sized to the current rows.
        int length = adapter.list.length();
        checkBoxData = new ArrayList<Boolean>();
        for (int i = 0; i < length; i++) {
            checkBoxData.add(false);
        }

        adapter.setCheckBoxData(checkBoxData);

        adapter.notifyDataSetChanged();
    }

    /**
     * Returns true when every condition group fails at least one of its details. Example: two
     * groups, the first failing one detail and the second passing all, give n=1 < 2, so false.
     * With no groups it returns true. A group that throws, or has no details, counts as passing.
     */
    public boolean hasUserOption(JSONArray userOptConditions, JSONObject data) {
        int n = 0;

        for (int i = 0; i < userOptConditions.length(); i++) {
            try {
                JSONObject jsonObject = userOptConditions.getJSONObject(i);
                // A group without "name" throws here and counts as passing.
                jsonObject.getString("name");
                if (jsonObject.has("userOptConditionDetail")) {
                    JSONArray userOptConditionDetail = jsonObject.getJSONArray("userOptConditionDetail");
                    for (int j = 0; j < userOptConditionDetail.length(); j++) {
                        JSONObject detail = userOptConditionDetail.getJSONObject(j);
                        // Details missing any of the four keys are skipped and do not fail the
                        // group.
                        if (detail.has("fieldName") && detail.has("operator") && detail.has("value") && detail.has("dbType")) {
                            String fieldName = detail.getString("fieldName");
                            String operator = detail.getString("operator");
                            String value = detail.getString("value");
                            String dbType = detail.getString("dbType");
                            Object o = ValueUtil.dateFromJSON(data, fieldName);
                            boolean compare = compare(operator, value, o, dbType, detail);
                            if (!compare) {
                                n++;
                                break;
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return n >= userOptConditions.length();
    }

    /**
     * Checks in order. emptyType 1 or 2 tests emptiness; for an object field with value "me", the
     * id is compared to Global.EMPLOYEE_ID; for an array field with value "me", membership is
     * tested; a Date field compares times; anything else does list or text matching. Cases not
     * covered return false.
     */
    protected boolean compare(String operator, String value, Object data, String dbType, JSONObject jsonObject) {

        boolean result = false;
        String emptyType = "";
        if (jsonObject.has("emptyType")) {
            try {
                emptyType = jsonObject.getString("emptyType");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (!ValueUtil.isEmpty(emptyType)) {
            // Only 1 (empty) and 2 (not empty) set the result; any other number returns false.
            switch (Integer.parseInt(emptyType)) {
                case 1:
                    result = ValueUtil.isEmpty(data);
                    break;
                case 2:
                    result = !ValueUtil.isEmpty(data);
                    break;
            }
            return result;
        }

        // An object field with any value other than "me", or with toMany true, falls through to
        // false.
        if (data instanceof JSONObject) {
            if (value.equals("me")) {
                try {
                    boolean toMany = jsonObject.getBoolean("toMany");
                    long employeeId = Global.EMPLOYEE_ID;
                    if (!toMany) {
                        JSONObject obj = (JSONObject) data;
                        String id = obj.getString("id");
                        result = ValueUtil.evalExpression(Long.parseLong(id),
                                employeeId, operator);
                        return result;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else if (data instanceof JSONArray) {
            // For to-many fields the ids of all related objects are collected first. "in" and "=="
            // need one id equal to the employee id as text, while "notin" and "!=" need none.
            if (value.equals("me")) {
                try {
                    boolean toMany = jsonObject.getBoolean("toMany");
                    long employeeId = Global.EMPLOYEE_ID;
                    List<String> list = new ArrayList<String>();
                    if (toMany) {
                        JSONArray array = (JSONArray) data;
                        for (int i = 0; i < array.length(); i++) {

                            JSONObject relatedObject = array.getJSONObject(i);
                            String id = relatedObject.getString("id");
                            list.add(id);
                        }

                        // Example: related ids ["3","8"] with employee id 8 passes "in" and fails
                        // "notin".
                        if (operator.equals("in") || operator.equals("==")) {
                            for (int i = 0; i < list.size(); i++) {
                                if (list.get(i).equals(String.valueOf(employeeId))) {
                                    return true;
                                }

                            }

                        } else if (operator.equals("notin") || operator.equals("!=")) {
                            int j = 0;
                            for (int i = 0; i < list.size(); i++) {

                                if (!list.get(i).equals(String.valueOf(employeeId))) {
                                    j++;
                                }
                            }
                            if (j == list.size()) {
                                return true;
                            }
                        }


                        return result;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else if (data != null && dbType.equals("java.util.Date")) {
            // The condition text must match yyyy-MM-dd HH:mm:ss and the record value
            // Global.UTCFORMAT; a parse failure falls through to false.
            SimpleDateFormat sdf = new SimpleDateFormat(
                    "yyyy-MM-dd HH:mm:ss", Locale.CHINA);
            try {
                Date conditionDate = sdf.parse(value);
                result = ValueUtil.evalExpression(
                        Global.UTCFORMAT.parse((String) data).getTime(),
                        conditionDate.getTime(), operator);
                return result;

            } catch (ParseException e) {
                e.printStackTrace();
            }
        } else {
            if (data == null) {
                return false;
            }

            String[] strings;
            // Example: value "1,2,3" with data 2 passes "in" because "2" matches; data 4 passes
            // "notin" because no item matches.
            if (value.contains(",")) {
                strings = value.split(",");
            } else {
                strings = new String[1];
                strings[0] = value;
            }

            int j = 0;
            if (operator.equals("in")) {
                for (int i = 0; i < strings.length; i++) {
                    if (strings[i].equals(String.valueOf(data))) {
                        return true;
                    }
                }
            } else if (operator.equals("notin")) {

                for (int i = 0; i < strings.length; i++) {
                    if (!strings[i].equals(String.valueOf(data))) {
                        j++;
                    }
                }

                if (j == strings.length) {
                    return true;
                }
            } else {
                // Other operators compare the data's text with the value through
                // ValueUtil.compareString; an empty value gives false.
                result =
                        data != null && !TextUtils.isEmpty(value) && ValueUtil.compareString(data.toString(),
                                value, operator);
                return result;
            }
        }
        return result;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the registration made in onCreate.
        ExitAppUtils.getInstance().delActivity(this);
    }

    // 固定字体缩放，不跟随系统设置
    @Override
    public Resources getResources() {
        // Every call applies a default Configuration, so the font scale and the other
        // configuration values return to their defaults before the resources are used.
        Resources res = super.getResources();
        Configuration config = new Configuration();
        config.setToDefaults();
        res.updateConfiguration(config, res.getDisplayMetrics());
        return res;
    }
}
