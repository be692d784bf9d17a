/*
 * Shows a month calendar of schedule records for the current user or a chosen owner. It lists the
 * records that start or end on the selected day, and offers adding a record, route planning and a
 * switch between the record list and the summary list. Each owner pick, tab switch, resume or
 * month change runs initDate, which splits the month into seven-day ranges and posts one request
 * per range to requestUrl. The answers are merged into the shared month list and the calendar
 * marks, and init then filters them into data for the ListView. A separate search panel pages
 * through employees ten at a time and, on a pick, sets ownerId so later month requests name that
 * owner. The fields mYear, mMonth and mDay carry the displayed date between these paths.
 */
package com.talvidor.crmv.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SearchView;
import android.widget.TextView;

import com.calendarview.CalendarView;
import com.calendarview.OnDateChangeListener;
import com.calendarview.OnDateSelectedListener;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.footer.ClassicsFooter;
import com.scwang.smartrefresh.layout.header.ClassicsHeader;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;
import com.talvidor.crmv.Global;
import com.talvidor.crmv.R;
import com.talvidor.crmv.adapter.ListMarkAdapter;
import com.talvidor.crmv.adapter.OperationListAdapter;
import com.talvidor.crmv.adapter.ScheduleOwnerListAdapter;
import com.talvidor.crmv.dataModels.ModuleModel;
import com.talvidor.crmv.dataModels.ScheduleOperationModel;
import com.talvidor.crmv.helper.DateHelper;
import com.talvidor.crmv.helper.HttpRequestHelper;
import com.talvidor.crmv.helper.JSONHelper;
import com.talvidor.crmv.helper.LanguagesHelper;
import com.talvidor.crmv.helper.ModuleHelper;
import com.talvidor.crmv.helper.ParametersHelper;
import com.talvidor.crmv.helper.UrlHelper;
import com.talvidor.crmv.model.ScheduleOwnerListItemModel;
import com.talvidor.crmv.util.ValueUtil;
import com.talvidor.crmv.widget.WaitDialog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * The xUtils ContentView annotation names the layout and ViewInject binds the fields below; they
 * are only filled by the injection step in initSet, so no injected view may be touched before it
 * runs.
 */
@ContentView(R.layout.activity_schedule)
public class ScheduleActivity extends AppCompatActivity
        implements OnDateSelectedListener, OnDateChangeListener {
    /**
     * Records, as JSON strings, whose start or end falls on the selected day; ListMarkAdapter is
     * built on this same list, so a ListView position indexes straight into it.
     */
    private List<String> data = new ArrayList<>();
    /**
     * Every record kept for the displayed month by the latest initDate call; initDate swaps in a
     * fresh list on each call, and response callbacks compare against it to drop answers meant for
     * an earlier call.
     */
    private List<String> list = new ArrayList<>();
    private ListMarkAdapter adapter;
    private PopupWindow mPopupWindowToolBar;
    @ViewInject(R.id.list_toolbar)
    protected Toolbar toolbar;
    @ViewInject(R.id.calendarView)
    private CalendarView mCalendarView;
    @ViewInject(R.id.tv_month_day)
    private TextView mTextMonthDay;
    @ViewInject(R.id.tv_year)
    private TextView mTextYear;
    @ViewInject(R.id.tv_current_day)
    private TextView mTextCurrentDay;
    @ViewInject(R.id.list_mark)
    private ListView listView;
    @ViewInject(R.id.toolbar_title)
    protected TextView toolbarTitle;
    @ViewInject(R.id.tanchuang)
    private LinearLayout tanchuang;
    /**
     * Null until onCreateOptionsMenu runs; resetList toggles it so adding is offered only on the
     * record tab.
     */
    private MenuItem addItem;
    /**
     * Displayed date; mMonth is 1-based, since it is compared with months parsed through the "MM"
     * pattern, e.g. 3 for March.
     */
    private int mYear, mMonth, mDay;
    private View line_GG;
    private PopupWindow operationViewPop;
    /**
     * Read from the ISHOME extra; only the toolbar home button consults it, finishing with
     * RESULT_OK when true.
     */
    private Boolean isHome;
    /**
     * Endpoint for month requests; starts as the schedule record URL and resetList switches it
     * between that and the summary URL.
     */
    private String requestUrl = UrlHelper.INSTANCE.getRecordUrl("schedule", "");
    @ViewInject(R.id.schedule_main)
    private View scheduleMain;
    @ViewInject(R.id.schedule_search)
    private View scheduleSearch;
    @ViewInject(R.id.owner_search_view)
    private SearchView ownerSearchView;
    @ViewInject(R.id.owner_list)
    private ListView ownerList;
    @ViewInject(R.id.owner_refresh_layout)
    private SmartRefreshLayout ownerRefreshLayout;

    /**
     * Employees shown in the owner search list; loading page 1 replaces the reference, later pages
     * append to it.
     */
    private List<ScheduleOwnerListItemModel> ownerListItemModels = new ArrayList<>();
    /**
     * Name filter for the employee search; when empty, no searchCondition is sent.
     */
    private String ownerKeyword;
    /**
     * Id of the picked owner, sent as owner in month requests once set; clearing the search text
     * resets only the keyword, so this stays until another owner is picked.
     */
    private String ownerId;
    /**
     * 1-based page of the employee list; load-more increments it first and a failed load-more
     * rolls it back so the same page is retried.
     */
    private int page = 1;

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        // The permission hint panel shown in onCreate is hidden whatever the user chose, since
        // grantResults is not examined.
        tanchuang.setVisibility(View.GONE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initSet must run first: it injects the views and sets the title text that initListener
        // compares against when choosing which tab starts checked.
        initSet();
        initView();
        initListener();
        initOwnerSearchView();
        initOwnerList();
        // 动态申请日历读写权限
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_CALENDAR)
                != PackageManager.PERMISSION_GRANTED) {
            // The hint panel stays visible only while the system permission dialog is pending;
            // request code 1 is not checked in the result callback.
            tanchuang.setVisibility(View.VISIBLE);
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_CALENDAR, Manifest.permission.READ_CALENDAR}, 1);
        }
        Intent intent = getIntent();
        // No data is loaded in onCreate; onResume, which follows it, issues the first initDate for
        // the current day.
        isHome = intent.getBooleanExtra("ISHOME", false);
    }

    private void initSet() {
        Global.initSystemBar(this);
        x.view().inject(this);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolbar.setNavigationIcon(R.mipmap.back_icon);
        getSupportActionBar().setTitle(LanguagesHelper.INSTANCE.getUiScheduleSchedule());
        // The action bar title is hidden, so the visible title is toolbarTitle, whose text later
        // decides which tab starts checked.
        toolbarTitle.setText(LanguagesHelper.INSTANCE.getUiScheduleSchedule());
    }

    private void operationOfIndex(int index) {
        // The index is the tapped position in the operations popup list: 0 is the first entry
        // (add), 1 the second (route planning); the values strings given to each model play no
        // part here.
        switch (index) {
            case 0:
                operationOfAdd();
                break;
            case 1:
                operationOfGuiHua();
                break;
            default:
                break;
        }
    }

    private void operationOfAdd() {
        // The wait dialog covers the module metadata lookup and is dismissed in its callback
        // before the form opens.
        final WaitDialog waitDialog = WaitDialog.showProgressDialog(this, "");
        ModuleHelper.INSTANCE.getModule(this, "schedule", new Function1<ModuleModel, Unit>() {
            @Override
            public Unit invoke(final ModuleModel moduleModel) {
                waitDialog.dismiss();

                Intent intent = new Intent(ScheduleActivity.this, FormActivity.class);
                intent.putExtra("MODULE_ID", "schedule");
                intent.putExtra("VIEW_ID", "scheduleMAdd");
                JSONObject values = new JSONObject();
                Date date = new Date();
                Date selectedDate = DateHelper.INSTANCE.getDateForYmd(mYear, mMonth, mDay);
                // 所选日期尚未结束时，默认时间为所选日期0点到24点
                // 否则默认时间为当天0点到24点
                Date endTime = DateHelper.INSTANCE.dayEndDate(selectedDate);
                // Compared as epoch milliseconds. Worked case: with tomorrow selected, its end
                // lies after now, so the form gets tomorrow's bounds; with yesterday selected, its
                // end has passed, so today's bounds are used.
                if (endTime.getTime() > date.getTime()) {
                    Date startTime = DateHelper.INSTANCE.dayStartDate(selectedDate);
                    JSONHelper.INSTANCE.putAny(values,
                            "planStartDate", DateHelper.INSTANCE.dateToStringOfServicePattern(startTime));
                    JSONHelper.INSTANCE.putAny(values,
                            "planEndDate", DateHelper.INSTANCE.dateToStringOfServicePattern(endTime));
                } else {
                    Date startTime = DateHelper.INSTANCE.dayStartDate(date);
                    endTime = DateHelper.INSTANCE.dayEndDate(date);
                    JSONHelper.INSTANCE.putAny(values,
                            "planStartDate", DateHelper.INSTANCE.dateToStringOfServicePattern(startTime));
                    JSONHelper.INSTANCE.putAny(values,
                            "planEndDate", DateHelper.INSTANCE.dateToStringOfServicePattern(endTime));
                }

                // The form receives the prefilled dates as a JSON string, with operation type 1
                // and entry id add.
                intent.putExtra("FORM_VALUES", values.toString());
                intent.putExtra("FORM_OPERATION_TYPE", 1);
                intent.putExtra("ENTER_OPERATION_ID", "add");

                ScheduleActivity.this.startActivity(intent);
                return null;
            }
        });


    }

    private void operationOfGuiHua() {
        // Converts the selected day's records back into a JSON array for the route planner; an
        // entry that fails to parse is logged and left out instead of aborting the whole list.
        JSONArray scheduleList = new JSONArray();
        for (int i = 0; i < data.size(); i++) {
            String item = data.get(i);
            try {
                scheduleList.put(new JSONObject(item));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        Intent intent = new Intent(ScheduleActivity.this, BaiduRoutePlanActivity.class);
        intent.putExtra("wait_plan", scheduleList.toString());
        startActivity(intent);
    }

    private void initListener() {
        // line_gg is the anchor below which the operations popup drops down when the add menu item
        // is tapped.
        line_GG = scheduleMain.findViewById(R.id.line).findViewById(R.id.line_gg);

        /**
         * 日程管理 Menu
         */
        View schedulingView = getLayoutInflater().inflate(R.layout.scheduling_menu, null);
        //设置menu的宽度为屏幕的:2/5
        int widht = getWindowManager().getDefaultDisplay().getWidth() * 2 / 5;
        // Width example: on a 1080-pixel-wide display the popup is 1080 * 2 / 5 = 432 pixels; the
        // trailing true makes it focusable, so outside touches can dismiss it.
        operationViewPop = new PopupWindow(schedulingView, widht, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        operationViewPop.setTouchable(true);
        operationViewPop.setFocusable(true);
        operationViewPop.setOutsideTouchable(true);
        // Opening either popup dims the window to 0.7 alpha, and this listener restores full
        // opacity however the popup closes, including by an outside touch.
        operationViewPop.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                WindowManager.LayoutParams lp = getWindow().getAttributes();
                lp.alpha = 1f;
                getWindow().setAttributes(lp);
            }
        });
        ListView list = (ListView) schedulingView.findViewById(R.id.list);

        // The order here fixes the dispatch in operationOfIndex: position 0 adds, position 1 plans
        // routes.
        String[] names = new String[]{"新增", "路线规划"};
        String[] values = new String[]{"1", "2"};

        ArrayList<ScheduleOperationModel> operationModels = new ArrayList<>();
        for (int a = 0; a < names.length; a++) {
            ScheduleOperationModel model = new ScheduleOperationModel(values[a], names[a]);
            operationModels.add(model);
        }

        list.setAdapter(new OperationListAdapter(operationModels, this));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Dismissing first restores the window opacity before the chosen operation opens
                // another screen.
                disMissPopUpWindow(operationViewPop);
                operationOfIndex(position);
            }
        });

        /**
         * toolbar 显示内容切换 Menu
         */
        View viewRoot = getLayoutInflater().inflate(R.layout.layout_list_pop, null);
        // Tab chooser popup, dropped below the toolbar when the title is tapped.
        RadioGroup tabSchedulingGroup = (RadioGroup) viewRoot.findViewById(R.id.list_pop);
        mPopupWindowToolBar = new PopupWindow(viewRoot,
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        mPopupWindowToolBar.setTouchable(true);
        mPopupWindowToolBar.setFocusable(true);
        mPopupWindowToolBar.setOutsideTouchable(true);
        mPopupWindowToolBar.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                WindowManager.LayoutParams attributes = getWindow().getAttributes();
                attributes.alpha = 1.0f;
                getWindow().setAttributes(attributes);

                // Resets the title arrow to the collapsed state on any dismissal, matching what
                // the title click sets when it closes the popup itself.
                Drawable drawable = getResources().getDrawable(R.mipmap.main_arrow_bottom_gray);
                drawable.setBounds(0, 0, 40, 40);
                toolbarTitle.setCompoundDrawables(null, null, drawable, null);
                toolbarTitle.setCompoundDrawablePadding(4);
            }
        });

        String tabSchedulingOptions[] = new String[]{
                LanguagesHelper.INSTANCE.getUiScheduleSchedule(),
                LanguagesHelper.INSTANCE.getUiScheduleScheduleSummary()
        };
        // Each radio button's tag is its index, 0 for schedules and 1 for the summary, which the
        // change listener passes to resetList.
        for (int a = 0; a < tabSchedulingOptions.length; a++) {
            String option = tabSchedulingOptions[a];
            final RadioButton radioButton =
                    (RadioButton) getLayoutInflater().inflate(R.layout.widget_list_tab, null);
            radioButton.setText(option);
            radioButton.setTag(a);
            RadioGroup.LayoutParams layoutParams = new RadioGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT, 1);
            tabSchedulingGroup.addView(radioButton, layoutParams);
            // This check runs before the change listener is attached below, so building the tabs
            // does not trigger resetList; with the title set in initSet, the first tab starts
            // checked.
            if (option.equals(toolbarTitle.getText())) {
                tabSchedulingGroup.check(radioButton.getId());
            }
        }
        tabSchedulingGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkId) {
                RadioButton radioButton = (RadioButton) radioGroup.findViewById(checkId);
                toolbarTitle.setText(radioButton.getText());
                disMissPopUpWindow(mPopupWindowToolBar);

                // 重置Url  0 日程管理  1 日程总结
                int tab = (Integer) radioButton.getTag();
                resetList(tab);
            }
        });
        // The arrow starts pointing down; explicit 40 by 40 bounds are needed because
        // setCompoundDrawables draws with the bounds already set on the drawable.
        Drawable drawable = getResources().getDrawable(R.mipmap.main_arrow_bottom_gray);
        drawable.setBounds(0, 0, 40, 40);
        toolbarTitle.setCompoundDrawables(null, null, drawable, null);
        toolbarTitle.setCompoundDrawablePadding(4);
        toolbarTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the title toggles the popup: opening dims the window and shows the
                // upward blue arrow, closing restores the downward gray one.
                if (null != mPopupWindowToolBar) {
                    Drawable drawable;
                    if (!mPopupWindowToolBar.isShowing()) {
                        mPopupWindowToolBar.showAsDropDown(toolbar);
                        WindowManager.LayoutParams lp = getWindow().getAttributes();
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
    }

    private void initOwnerSearchView() {
        ownerSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                // Submitting stores the keyword and triggers a pull-to-refresh, whose listener
                // resets page to 1 and reloads employees.
                ownerSearchView.clearFocus();
                ownerKeyword = s;
                ownerRefreshLayout.autoRefresh();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // Only an emptied query reloads, listing all employees without a filter; other
                // edits wait for submit, and returning false keeps default handling.
                if (ownerSearchView.getQuery().toString().isEmpty()) {
                    ownerKeyword = "";
                    ownerRefreshLayout.autoRefresh();
                }
                return false;
            }
        });
    }

    private void initOwnerList() {
        ownerList.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(android.widget.AdapterView<?> parent, View view, int position, long id) {
                // The main panel returns even for an out-of-range position, which the size check
                // then ignores.
                scheduleMain.setVisibility(View.VISIBLE);
                scheduleSearch.setVisibility(View.GONE);
                if(ownerListItemModels.size() <= position){
                    return;
                }
                ScheduleOwnerListItemModel ownerListItemModel = ownerListItemModels.get(position);
                ownerKeyword = ownerListItemModel.getTitle();
                ownerSearchView.setQuery(ownerListItemModel.getTitle(), false);
                // The search list collapses to the picked employee, and its name fills the query
                // without resubmitting because submit is false.
                ownerListItemModels.clear();
                ownerListItemModels.add(ownerListItemModel);
                ScheduleOwnerListAdapter adapter = new ScheduleOwnerListAdapter(
                        ScheduleActivity.this, R.layout.layout_schedule_owner_list_item, ownerListItemModels);
                ownerList.setAdapter(adapter);
                ownerId = ownerListItemModel.getId();
                // Refetches the displayed month, now sending the owner, for the selected day.
                initDate(mDay);
            }
        });
        ownerRefreshLayout.setRefreshHeader(new ClassicsHeader(this));
        ownerRefreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                // Pull-to-refresh always restarts at page 1, which makes loadEmployeeListData
                // replace the list instead of appending.
                page = 1;
                loadEmployeeListData();
            }
        });
        ownerRefreshLayout.setRefreshFooter(new ClassicsFooter(this));
        ownerRefreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(RefreshLayout refreshLayout) {
                // Load-more advances the page before the request; a failed response undoes this.
                page = page + 1;
                loadEmployeeListData();
            }
        });
    }

    private void disMissPopUpWindow(PopupWindow mPopupWindow) {
        // Does nothing when the popup is null or already closed, so callers need not check.
        if (mPopupWindow != null && mPopupWindow.isShowing()) {
            mPopupWindow.dismiss();
        }
    }

    private void resetList(int tab) {
        // Tab 0 uses the record URL and shows the add item; any other tab uses the summary URL and
        // hides it. addItem must exist, which holds once the options menu is built; initDate then
        // reloads the month from the new URL.
        if (tab == 0) {
            requestUrl = UrlHelper.INSTANCE.getRecordUrl("schedule", "");
            addItem.setVisible(true);
        } else {
            requestUrl = UrlHelper.INSTANCE.getScheduleSumUrl();
            addItem.setVisible(false);
        }
        initDate(mDay);
    }

    /**
     * 初始化View
     */
    private void initView() {
        mTextMonthDay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switches the calendar to its year selection layout and shows the year in the
                // month label; back and the home button close it again.
                mCalendarView.showSelectLayout(mYear);
                mTextYear.setVisibility(View.GONE);
                mTextMonthDay.setText(String.valueOf(mYear));
            }
        });
        findViewById(R.id.fl_current).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCalendarView.scrollToCurrent();
            }
        });
        mCalendarView.setOnDateSelectedListener(this);
        mCalendarView.setOnDateChangeListener(this);
        // Starts on the calendar's current date; no request is made here, since onResume runs
        // initDate afterwards.
        mYear = mCalendarView.getCurYear();
        mMonth = mCalendarView.getCurMonth();
        mDay = mCalendarView.getCurDay();
        mTextMonthDay.setText(mCalendarView.getCurMonth() + "月");
        mTextCurrentDay.setText(String.valueOf(mCalendarView.getCurDay()));
        adapter = new ListMarkAdapter(this, data);
        listView.setAdapter(adapter);
        // 带标记字段点击事件
        listView.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(android.widget.AdapterView<?> parent, View view, int position, long id) {
                // The record JSON is passed unchanged as the form values for the scheduleMView
                // view, once module metadata arrives.
                final String scheduleValues = data.get(position);
                final WaitDialog waitDialog = WaitDialog.showProgressDialog(
                        ScheduleActivity.this, "");
                ModuleHelper.INSTANCE.getModule(
                    ScheduleActivity.this, "schedule", new Function1<ModuleModel, Unit>() {
                    @Override
                    public Unit invoke(final ModuleModel moduleModel) {
                        waitDialog.dismiss();

                        Intent intent = new Intent(ScheduleActivity.this, FormActivity.class);
                        intent.putExtra("MODULE_ID", "schedule");
                        intent.putExtra("VIEW_ID", "scheduleMView");
                        intent.putExtra("FORM_VALUES", scheduleValues);
                        ScheduleActivity.this.startActivity(intent);
                        return null;
                    }
                });
            }
        });

        TextView textCancel = (TextView) findViewById(R.id.owner_cancel_text_view);
        textCancel.setText(LanguagesHelper.INSTANCE.getOperationCancel());
    }

    /**
     * 设置每月的切割日期
     *
     * @return 每月的切割日期数组
     */
    private List<List<String>> getweekArr() {
        // 30 days is the fallback; January, February and the other 31-day months are set
        // explicitly. February follows the Gregorian leap rule, e.g. 2000 gives 29 and 1900 gives
        // 28.
        int daysInMonth = 30;
        if (mMonth == 1) {
            daysInMonth = 31;
        } else if (mMonth == 2) {
            if ((mYear % 400 == 0) || (mYear % 4 == 0 && mYear % 100 != 0)) {
                daysInMonth = 29;
            } else {
                daysInMonth = 28;
            }
        } else if (mMonth == 3 || mMonth == 5 || mMonth == 10 || mMonth == 12 || mMonth == 7 || mMonth == 8) {
            daysInMonth = 31;
        }
        String week = "";
        // Builds a string of day numbers, with commas inside a week, a colon after every seventh
        // day and nothing after the last day; a 30-day month yields
        // 1,...,7:8,...,14:15,...,21:22,...,28:29,30.
        for (int j = 1; j <= daysInMonth; j++) {
            if (j % 7 == 0) {
                week = week + j;
                if (j != daysInMonth) {
                    week = week + ":";
                }
            } else {
                week = week + j;
                if (j != daysInMonth) {
                    week = week + ",";
                }
            }
        }
        // Splitting on colons and then on commas gives one array of day strings per seven-day
        // chunk, the last chunk holding the remaining days.
        String[] splitWeek = week.split(":");
        List<String[]> reuselist = new ArrayList<>();
        for (int k = 0; k < splitWeek.length; k++) {
            reuselist.add(splitWeek[k].split(","));
        }
        List<List<String>> alist = new ArrayList<>();
        for (int l = 0; l < reuselist.size(); l++) {
            List<String> parent = new ArrayList<>();
            String[] weekDays = reuselist.get(l);
            // Each range runs from the chunk's first day to its last day plus one, as
            // year-month-day without zero padding; for March 2024 the first range is 2024-3-1 to
            // 2024-3-8.
            String dateStart = mYear + "-" + mMonth + "-" + weekDays[0];
            String dateEnd = mYear + "-" + mMonth + "-" + (Integer.parseInt(weekDays[weekDays.length - 1]) + 1);
            parent.add(dateStart);
            parent.add(dateEnd);
            alist.add(parent);
        }
        return alist;
    }


    /**
     * 初始化日期
     */
    private void initDate(final int day) {
        // Built from mYear and mMonth at call time, so callers must update them first, as
        // onDateChange does before calling here.
        final List<List<String>> arr = getweekArr();
        final List<String> monthList = new ArrayList<>();
        // Publishing the fresh list at once makes callbacks from any earlier call see a different
        // list and return early, and leaves init with an empty list until responses arrive.
        list = monthList;
        // Shared by all range callbacks of this call: idList holds ids already taken and schemes
        // collects the calendar marks.
        final List<String> idList = new ArrayList<>();
        final List<com.calendarview.Calendar> schemes = new ArrayList<>();
        final ScheduleActivity self = this;
        // Range requests are built inside the metadata callback, so nothing is sent until the
        // module lookup answers.
        ModuleHelper.INSTANCE.getModule(this, "schedule", new Function1<ModuleModel, Unit>() {
            @Override
            public Unit invoke(final ModuleModel moduleModel) {
                for (int i = 0; i < arr.size(); i++) {
                    List<String> weekRange = arr.get(i);
                    // getweekArr always builds two-entry ranges, so each range passes.
                    if (weekRange.size() == 2) {

                        // These options go with every range request; module settings are added
                        // only when metadata is present.
                        Map<String, Object> requestOptions = new HashMap<>();
                        requestOptions.put("moduleId", "schedule");
                        if (moduleModel != null) {
                            // isExcludeEmp is sent as the text of the boolean, while the two view
                            // flags are sent as booleans and only when true.
                            requestOptions.put("isExcludeEmp", "" + moduleModel.isExcludeEmp());
                            if (moduleModel.isViewAllDeptData()) {
                                requestOptions.put("isViewAllDeptData", true);
                            }
                            if (moduleModel.getOnlySearchOwner()) {
                                requestOptions.put("onlySearchOwner", true);
                            }
                            if (!moduleModel.getEmpUpperAndLowerFields().isEmpty()) {
                                requestOptions.put("empUpperAndLowerFields",
                                        moduleModel.getEmpUpperAndLowerFields());
                            }
                            if (!moduleModel.getRelEmpRangeSearchFieldName().isEmpty()) {
                                requestOptions.put("relEmpRangeSearchFieldName",
                                        moduleModel.getRelEmpRangeSearchFieldName());
                            }
                            if (!moduleModel.getEmpRangeFieldName().isEmpty()) {
                                requestOptions.put("empRangeFieldName",
                                        moduleModel.getEmpRangeFieldName());
                            }
                            // Fixed parameters are merged after the module flags and can overwrite
                            // them, but owner, start and end are put afterwards and so always win.
                            Map<String, Object> fixParams = ParametersHelper.INSTANCE.parseFixedParameters(
                                    moduleModel.getFixedParams(),
                                    new JSONObject());
                            if (fixParams != null && !fixParams.isEmpty()) {
                                for (String key : fixParams.keySet()) {
                                    requestOptions.put(key, fixParams.get(key));
                                }
                            }
                        }
                        if(!ValueUtil.isEmpty(ownerId)){
                            requestOptions.put("owner", ownerId);
                        }
                        requestOptions.put("start", weekRange.get(0));
                        requestOptions.put("end", weekRange.get(1));

                        // Each range request shows its own wait dialog, so a five-range month
                        // opens five dialogs, each closed by its own response.
                        final WaitDialog dialog = new WaitDialog(self, "");
                        dialog.show();
                        HttpRequestHelper.INSTANCE.requestOfBgThreadPost(
                                requestUrl,
                                requestOptions,
                                new Function2<Boolean, JSONObject, Unit>() {
                            @Override
                            public Unit invoke(Boolean success, JSONObject responseJson) {
                                dialog.dismiss();
                                // A newer initDate has replaced list, so this response belongs to
                                // an earlier month, owner or tab and is discarded.
                                if (list != monthList) {
                                    return null;
                                }

                                if(!success){
                                    Global.showMessage(
                                        LanguagesHelper.INSTANCE.
                                            getErrorRequestDataFailure());
                                    return null;
                                }
                                JSONArray array = null;
                                try {
                                    // A response with no data array throws here and is caught
                                    // below, skipping the calendar update for this range.
                                    array = responseJson.getJSONArray("data");
                                    if (array.length() > 0) {
                                        for (int i = 0; i < array.length(); i++) {
                                            JSONObject object = array.getJSONObject(i);
                                            String planStartDate = object.getString("planStartDate");
                                            String planEndDate = object.getString("planEndDate");
                                            String id = object.getString("id");
                                            // A record spanning two ranges can come back in both
                                            // responses; the id check keeps it once per month.
                                            if (idList.contains(id)) {
                                                continue;
                                            }

                                            try {
                                                Date mStartDate = Global.UTCFORMAT.parse(planStartDate);
                                                Date mEndDate = Global.UTCFORMAT.parse(planEndDate);
                                                // Day and month are taken as two-digit strings and
                                                // parsed to int, e.g. 2024-03-05 gives 5 and 3.
                                                SimpleDateFormat formatDayEn = new SimpleDateFormat("dd", Locale.CHINA);
                                                SimpleDateFormat formatMonthEn = new SimpleDateFormat("MM", Locale.CHINA);
                                                String startDay = formatDayEn.format(mStartDate);
                                                String endDay = formatDayEn.format(mEndDate);
                                                String startMonth = formatMonthEn.format(mStartDate);
                                                String endMonth = formatMonthEn.format(mEndDate);

                                                // A record is kept when it starts or ends in the
                                                // displayed month, marking whichever endpoint days
                                                // fall in it, with the year taken from mYear; one
                                                // from 28 Feb to 2 Mar is kept in March with only
                                                // day 2 marked.
                                                if (mMonth == Integer.parseInt(startMonth)
                                                        && mMonth == Integer.parseInt(endMonth)) {
                                                    com.calendarview.Calendar startCalendar = new com.calendarview.Calendar();
                                                    startCalendar.setYear(mYear);
                                                    startCalendar.setMonth(mMonth);
                                                    startCalendar.setDay(Integer.parseInt(startDay));
                                                    schemes.add(startCalendar);

                                                    com.calendarview.Calendar endCalendar = new com.calendarview.Calendar();
                                                    endCalendar.setYear(mYear);
                                                    endCalendar.setMonth(mMonth);
                                                    endCalendar.setDay(Integer.parseInt(endDay));
                                                    schemes.add(endCalendar);
                                                    list.add(object.toString());
                                                    idList.add(object.getString("id"));
                                                } else if (mMonth == Integer.parseInt(startMonth)) {
                                                    com.calendarview.Calendar startCalendar = new com.calendarview.Calendar();
                                                    startCalendar.setYear(mYear);
                                                    startCalendar.setMonth(mMonth);
                                                    startCalendar.setDay(Integer.parseInt(startDay));
                                                    schemes.add(startCalendar);
                                                    list.add(object.toString());
                                                    idList.add(object.getString("id"));
                                                } else if (mMonth == Integer.parseInt(endMonth)) {
                                                    com.calendarview.Calendar endCalendar = new com.calendarview.Calendar();
                                                    endCalendar.setYear(mYear);
                                                    endCalendar.setMonth(mMonth);
                                                    endCalendar.setDay(Integer.parseInt(endDay));
                                                    schemes.add(endCalendar);
                                                    list.add(object.toString());
                                                    idList.add(object.getString("id"));
                                                }
                                            } catch (ParseException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                    // Each response replaces the marks with everything gathered so
                                    // far and refilters for day, so the view fills in range by
                                    // range.
                                    mCalendarView.setSchemeDate(schemes);
                                    init(day);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                return null;
                            }
                        });
                    }
                }
                return null;
            }
        });
    }

    /**
     * 初始化日程
     *
     * @param day 选中的日期
     */
    private void init(int day) {

        // Rebuilds data from list. A record appears when its start day or end day in the displayed
        // month equals day, so a record running from the 3rd to the 6th is listed on the 3rd and
        // the 6th only.
        data.clear();
        for (int i = 0; i < list.size(); i++) {
            String json = list.get(i);
            try {
                JSONObject object = new JSONObject(json);

                String planStartDate = object.getString("planStartDate");
                String planEndDate = object.getString("planEndDate");
                Date mStartDate = Global.UTCFORMAT.parse(planStartDate);
                Date mEndDate = Global.UTCFORMAT.parse(planEndDate);
                SimpleDateFormat formatDayEn = new SimpleDateFormat("dd", Locale.CHINA);
                SimpleDateFormat formatMonthEn = new SimpleDateFormat("MM", Locale.CHINA);
                String startDay = formatDayEn.format(mStartDate);
                String endDay = formatDayEn.format(mEndDate);
                String startMonth = formatMonthEn.format(mStartDate);
                String endMonth = formatMonthEn.format(mEndDate);

                if (mMonth == Integer.parseInt(startMonth) && Integer.parseInt(startDay) == day) {
                    data.add(json);
                } else if (mMonth == Integer.parseInt(endMonth) && Integer.parseInt(endDay) == day) {
                    data.add(json);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        //判断当前list数据来源
        if (requestUrl.contains("summaryList")) {
            adapter.setIsSummary(true);
        } else {
            adapter.setIsSummary(false);
        }
        adapter.notifyDataSetChanged();
        // The list is hidden when the day has no records.
        if (data.size() > 0) {
            listView.setVisibility(View.VISIBLE);
        } else {
            listView.setVisibility(View.GONE);
        }
        mTextYear.setVisibility(View.VISIBLE);
        mTextYear.setText(String.valueOf(mYear));
    }


    @Override
    public void onDateChange(int year, int month, int day, String lunar, String scheme) {
        mTextYear.setVisibility(View.VISIBLE);
        mTextMonthDay.setText(month + "月");
        mTextYear.setText(String.valueOf(year));
        // Computed before mYear is overwritten, since the refetch test needs the old year.
        boolean yearChanged = mYear != year;
        mYear = year;
        mDay = day;
        // Data is refetched only when the month or year changes. Within the same month, init just
        // refilters the loaded records for the new day.
        if (mMonth != month || yearChanged) {
            // mMonth changes before initDate so getweekArr builds ranges for the new month; init
            // then runs on the empty list initDate just published, clearing the day's list until
            // responses arrive.
            mMonth = month;
            initDate(day);
        }
        init(day);
    }

    @Override
    public void onDateSelected(int year, int month, int day, String lunar, String scheme) {
    }

    @Override
    public void onYearChange(int year) {
        // During year selection the month label shows the year being browsed.
        mTextMonthDay.setText(String.valueOf(year));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // A hidden pager means the year selection layout is open, so home closes it instead of
            // leaving. Offset example: March 2024 gives (2024 - 2004) * 12 + 3 - 1 = 242.
            if (!mCalendarView.getViewPager().isShown()) {
                int position = (mYear - 2004) * 12 + mMonth - 1;
                mTextYear.setVisibility(View.VISIBLE);
                mTextMonthDay.setText(mMonth + "月");
                mCalendarView.closeSelectLayout(position);
            } else if (isHome){
                setResult(RESULT_OK);
                finish();
            } else {
                super.onBackPressed();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back first closes the owner search panel, then the year selection layout, and only then
        // leaves.
        if(scheduleSearch.getVisibility() == View.VISIBLE){
            scheduleMain.setVisibility(View.VISIBLE);
            scheduleSearch.setVisibility(View.GONE);
            return;
        }
        if (!mCalendarView.getViewPager().isShown()) {
            int position = (mYear - 2004) * 12 + mMonth - 1;
            mTextYear.setVisibility(View.VISIBLE);
            mTextMonthDay.setText(mMonth + "月");
            mCalendarView.closeSelectLayout(position);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Kept in a field so resetList can hide it on the summary tab.
        addItem = menu.add(LanguagesHelper.INSTANCE.getOperationAdd());
        addItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        addItem.setIcon(R.mipmap.list_operation_add);
        addItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                // Toggles the operations popup below line_GG, dimming the window while it shows;
                // returning false leaves the click unconsumed.
                if (null != operationViewPop) {
                    if (!operationViewPop.isShowing()) {
                        operationViewPop.showAsDropDown(line_GG);
                        WindowManager.LayoutParams lp = getWindow().getAttributes();
                        lp.alpha = 0.7f;
                        getWindow().setAttributes(lp);
                        getResources().getDrawable(
                                R.mipmap.main_arrow_top_blue);
                    } else {
                        disMissPopUpWindow(operationViewPop);
                    }
                }
                return false;
            }
        });
        MenuItem searchItem = menu.add(LanguagesHelper.INSTANCE.getOperationSearch());
        searchItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        searchItem.setIcon(R.mipmap.list_operation_search);
        searchItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                scheduleMain.setVisibility(View.GONE);
                scheduleSearch.setVisibility(View.VISIBLE);
                // Loads employees automatically only when nothing is listed and no keyword is set;
                // later openings keep the previous results.
                if(ownerListItemModels.size() == 0 && ValueUtil.isEmpty(ownerKeyword)){
                    ownerRefreshLayout.autoRefresh();
                }
                return false;
            }
        });
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads the displayed month for mDay each time the activity comes to the front,
        // including the first start after onCreate.
        initDate(mDay);

    }

    public void searchCancelClickEvent(View view){
        // Same panel switch as back while searching; the keyword and the list stay as they are.
        scheduleMain.setVisibility(View.VISIBLE);
        scheduleSearch.setVisibility(View.GONE);
    }

    /**
     * 加载员工列表数据
     */
    private void loadEmployeeListData() {
        String searchType = "";
        // Employee records, sorted by name ascending, ten per page; start is the zero-based
        // offset, e.g. page 3 sends start 20.
        String url = UrlHelper.INSTANCE.getRecordUrl("employee", searchType);
        Map<String, Object> fixParams = new HashMap<>();
        fixParams.put("page", String.valueOf(page));
        fixParams.put("start", String.valueOf((page - 1) * 10));
        fixParams.put("limit", "10");
        String sortType = "ASC";
        String sortField = "name";
        fixParams.put("order", sortType);
        fixParams.put("sort", sortField);
        if(!ValueUtil.isEmpty(ownerKeyword)){
            // The keyword becomes a one-element condition list matching name with ilike, sent as
            // its JSON text.
            JSONObject searchObject = new JSONObject();
            JSONHelper.INSTANCE.putAnyOfCrude(searchObject, "searchFieldName", "name");
            JSONHelper.INSTANCE.putAnyOfCrude(searchObject, "searchFieldOperation", "ilike");
            JSONHelper.INSTANCE.putAnyOfCrude(searchObject, "searchFieldValue", ownerKeyword);
            JSONHelper.INSTANCE.putAnyOfCrude(searchObject, "dbType", "java.lang.String");
            List<JSONObject> searchList = new ArrayList<>();
            searchList.add(searchObject);
            fixParams.put("searchCondition", searchList.toString());
        }
        HttpRequestHelper.INSTANCE.requestOfBgThreadPost(url, fixParams, new Function2<Boolean, JSONObject, Unit>() {
            @Override
            public Unit invoke(Boolean success, JSONObject response) {
                if (!success) {
                    Global.showMessage(LanguagesHelper.INSTANCE.getErrorRequestDataFailure());
                    // A failed first page just ends the refresh; a failed later page restores the
                    // previous page number so the next load-more asks for it again.
                    if (page == 1) {
                        ownerRefreshLayout.finishRefresh();
                    } else {
                        page = page - 1;
                        ownerRefreshLayout.finishLoadMore();
                    }
                    return null;
                }
                JSONArray dataArray = JSONHelper.INSTANCE.parseJSONArray(response, "data");
                List<JSONObject> jsonList = JSONHelper.INSTANCE.toJSONList(dataArray);
                JSONHelper.INSTANCE.parseInt(response, "total");
                List<ScheduleOwnerListItemModel> list = new ArrayList<>();
                for (JSONObject item : jsonList) {
                    ScheduleOwnerListItemModel model = new ScheduleOwnerListItemModel(item);
                    list.add(model);
                }
                // Page 1 replaces the list and later pages append to it; a new adapter is set
                // either way.
                if (page == 1) {
                    ownerListItemModels = list;
                    ownerRefreshLayout.finishRefresh();
                } else {
                    ownerListItemModels.addAll(list);
                    ownerRefreshLayout.finishLoadMore();
                }
                ScheduleOwnerListAdapter adapter = new ScheduleOwnerListAdapter(
                        ScheduleActivity.this, R.layout.layout_schedule_owner_list_item, ownerListItemModels);
                ownerList.setAdapter(adapter);
                return null;
            }
        });
    }
}
