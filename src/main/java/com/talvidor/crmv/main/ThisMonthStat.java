/*
 * Shows a card of statistics for a chosen time range, with a popup for picking that range and a
 * department. Only the three-argument constructor that takes a title inflates the views, fetches
 * data and wires listeners. Those steps run in the order views, data, listeners; the other
 * constructors only call super. Stats come from report/monthStat as a JSON "data" array held in
 * thisMonthStatData and fed to GridAdapterMonth. The department tree is flattened into two
 * parallel lists for the popup. Pressing OK posts the pending range and deptId again. Tapping a
 * stat opens ListActivity filtered by the committed range and that module's date field.
 */
package com.talvidor.crmv.main;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talvidor.crmv.Global;
import com.talvidor.crmv.R;
import com.talvidor.crmv.activity.ListActivity;
import com.talvidor.crmv.adapter.GridAdapterMonth;
import com.talvidor.crmv.common.CommonRequestParams;
import com.talvidor.crmv.util.UrlUtil;
import com.talvidor.crmv.widget.MyGridView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.common.task.Priority;
import org.xutils.x;

public class ThisMonthStat extends RelativeLayout {
    private Context mContext;
    /**
     * Its success() is called once the first stats request ends, whether it loaded, failed to
     * parse, or hit a network error; it is not called on cancellation.
     */
    private internetCallBack callBack;
    /**
     * Stays null until the first response parses, then each response's "data" array replaces it
     * whole; grid-item clicks index into it by position.
     */
    private JSONArray thisMonthStatData;
    private GridAdapterMonth thisMonthStatAdapter;
    private MyGridView thisMonthStatGrid;
    private View thisMonthStat_rightSelect_divider;
    private ImageView thisMonthStat_rightSelect_ivArrow;
    private PopupWindow thisMonthStatPopupWindow;
    private MyGridView thisMonthStatPopupWindow_timeRange_gridView;
    private MyGridView thisMonthStatPopupWindow_dept_gridView;
    private Button thisMonthStatPopupWindow_btnCancle;
    private Button thisMonthStatPopupWindow_btnOk;

    /**
     * Time-range labels whose indexes 0 to 5 match the switch cases that map to YESTERDAY, TODAY,
     * THIS_WEEK, LAST_WEEK, THIS_MONTH and LAST_MONTH.
     */
    private List<String> thisMonthStatPopupWindow_data = new ArrayList<>();
    /**
     * Department names, kept parallel to deptTypeData: the name at index i belongs to the id at
     * index i, because both are appended together in one pre-order walk.
     */
    private List<String> thisMonthStatPopupWindow_dept_data = new ArrayList<>();
    private ManagerGridAdapter thisMonthStatPopupWindow_timeRange_adapter;
    private ManagerGridAdapter thisMonthStatPopupWindow_dept_adapter;
    private List<Integer> deptTypeData = new ArrayList<>();
    /**
     * Department id sent as deptId when OK is pressed; it is 0 until the tree loads, then the root
     * id, then whatever department was last tapped.
     */
    private int deptIdType;
    //点击的哪个月份项
    private int clickMonthPosition;
    //已选中的哪个月份项
    private int selectMonthPosition = 4;
    private TextView thisMonthStat_rightSelect_title;

    public ThisMonthStat(Context context) {
        super(context);
    }

    public ThisMonthStat(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ThisMonthStat(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * initViews must run first because initData and initListener use the adapters, grids and popup
     * it creates; a null callBack would fail once the first request ends.
     */
    public ThisMonthStat(Context context, String title, internetCallBack callBack) {
        super(context);
        mContext = context;
        this.callBack = callBack;
        initViews(title);
        initData();
        initListener();
    }

    private void initViews(String name) {
        // Inflating with this as root attaches the card's layout directly under this
        // RelativeLayout.
        View view = LayoutInflater.from(mContext).inflate(R.layout.fragment_main_thismonthstat, this);
        TextView thisMonthStatTittle = (TextView) view.findViewById(R.id.title_tv);
        thisMonthStatTittle.setText(name);
        thisMonthStatGrid = (MyGridView) view.findViewById(R.id.main_grid3);

        // The adapter starts with null data, since nothing has loaded yet; the request callbacks
        // hand it the array later through setList.
        thisMonthStatAdapter = new GridAdapterMonth(mContext, thisMonthStatData);
        thisMonthStatGrid.setAdapter(thisMonthStatAdapter);
        // The popup content is inflated with no parent, so it is attached only when the
        // PopupWindow shows it.
        View thisMonthStatPopView = LayoutInflater.from(mContext).inflate(R.layout.layout_pop, null, false);
        thisMonthStat_rightSelect_title = (TextView) view.findViewById(R.id.month_fl_tv);
        thisMonthStat_rightSelect_ivArrow = (ImageView) view.findViewById(R.id.month_iv_arrow_funnel);
        thisMonthStat_rightSelect_divider = view.findViewById(R.id.manager_divider_month);
        // Tag 4 is the committed range index and matches selectMonthPosition's default of 4 and
        // the THIS_MONTH value hard-coded in the first request; item clicks read the range from
        // this tag.
        thisMonthStatGrid.setTag(4);
        thisMonthStatPopupWindow = new PopupWindow(thisMonthStatPopView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        thisMonthStatPopupWindow.setTouchable(true);
        thisMonthStatPopupWindow.setFocusable(true);
        thisMonthStatPopupWindow.setOutsideTouchable(true);
        // A non-null background, even one built from a null bitmap, is what lets PopupWindow close
        // on outside touches and the back key on older Android versions.
        thisMonthStatPopupWindow.setBackgroundDrawable(new BitmapDrawable(getResources(), (Bitmap) null));
        // Undoes the blue arrow and title colour set by the open handlers; runs however the popup
        // closes, whether by OK, Cancel or an outside touch.
        thisMonthStatPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                thisMonthStat_rightSelect_ivArrow.setImageResource(R.mipmap.main_arrow_bottom_gray);
                thisMonthStat_rightSelect_title.setTextColor(Color.rgb(128, 128, 128));
            }
        });

        // The list starts empty at construction, so the six labels are added once, in the index
        // order the switch statements rely on.
        if (thisMonthStatPopupWindow_data.size() == 0) {
            thisMonthStatPopupWindow_data.add("昨日");
            thisMonthStatPopupWindow_data.add("今日");
            thisMonthStatPopupWindow_data.add("本周");
            thisMonthStatPopupWindow_data.add("上周");
            thisMonthStatPopupWindow_data.add("本月");
            thisMonthStatPopupWindow_data.add("上月");
        }
        thisMonthStatPopupWindow_btnCancle = (Button) thisMonthStatPopView.findViewById(R.id.manager_cancle);
        thisMonthStatPopupWindow_btnOk = (Button) thisMonthStatPopView.findViewById(R.id.manager_ok);

        ((TextView) thisMonthStatPopView.findViewById(R.id.pop_grids_title)).setText("部门");
        // pop_gridf holds the time ranges and pop_grids holds the departments; both use
        // ManagerGridAdapter over the lists above.
        thisMonthStatPopupWindow_timeRange_gridView = (MyGridView) thisMonthStatPopView.findViewById(R.id.pop_gridf);
        thisMonthStatPopupWindow_timeRange_adapter = new ManagerGridAdapter(getContext(), this.thisMonthStatPopupWindow_data);
        thisMonthStatPopupWindow_timeRange_gridView.setAdapter(this.thisMonthStatPopupWindow_timeRange_adapter);

        thisMonthStatPopupWindow_dept_gridView = (MyGridView) thisMonthStatPopView.findViewById(R.id.pop_grids);
        thisMonthStatPopupWindow_dept_adapter = new ManagerGridAdapter(getContext(), this.thisMonthStatPopupWindow_dept_data);
        thisMonthStatPopupWindow_dept_gridView.setAdapter(this.thisMonthStatPopupWindow_dept_adapter);
    }


    /**
     * At construction thisMonthStatData is always null, so the request always runs.
     * callBack.success fires after the data is shown and also on a network error or a response that
     * fails to parse, but not when the request is cancelled.
     */
    private void initData() {
        if (thisMonthStatData == null || thisMonthStatData.length() == 0) {
            // The first load always asks for THIS_MONTH and sends no deptId, whatever is later
            // chosen in the popup.
            CommonRequestParams rp = new CommonRequestParams(UrlUtil.getUrl("report/monthStat"));
            rp.setPriority(Priority.BG_TOP);
            rp.addQueryStringParameter("searchParam", "THIS_MONTH");
            x.http().post(rp, new Callback.CommonCallback<String>() {
                @Override
                public void onSuccess(String result) {
                    try {
                        JSONObject json = new JSONObject(result);
                        thisMonthStatData = json.getJSONArray("data");
                        thisMonthStatAdapter.setList(thisMonthStatData);
                        thisMonthStatAdapter.notifyDataSetChanged();
                        thisMonthStatGrid.invalidate();
                        callBack.success();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        callBack.success();
                    }
                }

                @Override
                public void onError(Throwable ex, boolean isOnCallback) {
                    callBack.success();
                }

                @Override
                public void onCancelled(CancelledException cex) {
                }

                @Override
                public void onFinished() {
                }
            });
        } else {
            callBack.success();
        }


        // Sent right after the stats request without waiting for it, so the two responses can
        // arrive in either order; the URL is built from Global.BASEURL rather than UrlUtil.getUrl.
        CommonRequestParams rp = new CommonRequestParams(Global.BASEURL + "dept/getCurrAndSubDeptsTree");
        rp.setPriority(Priority.BG_TOP);
        x.http().post(rp, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                // Both lists are cleared first so that a repeated response replaces the entries
                // instead of appending duplicates.
                thisMonthStatPopupWindow_dept_data.clear();
                deptTypeData.clear();
                try {
                    JSONArray deptData = new JSONArray(result);
                    // Only the first top-level node is read as the root. For example, a root {id
                    // 1, text A} with children B(2), which has child C(3), and D(4) gives names A,
                    // B, C, D and ids 1, 2, 3, 4.
                    thisMonthStatPopupWindow_dept_data.add(deptData.getJSONObject(0).getString("text"));
                    deptTypeData.add(deptData.getJSONObject(0).getInt("id"));
                    // Defaults the pending department to the root, so pressing OK without tapping
                    // a department sends the root id.
                    deptIdType = deptData.getJSONObject(0).getInt("id");

                    dealWithData(deptData.getJSONObject(0));
                    thisMonthStatPopupWindow_dept_adapter.notifyDataSetChanged();
                    thisMonthStatPopupWindow_dept_gridView.invalidate();
                } catch (Exception e) {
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

    /**
     * Appends the node's children depth-first, each child before its own subtree, to the name and
     * id lists; nodes without "children" are leaves. A JSONException ends the loop only at that
     * level, and the parent level carries on with its remaining siblings.
     */
    private void dealWithData(JSONObject deptNode) {
        if (deptNode.has("children")) {
            try {
                JSONArray data = deptNode.getJSONArray("children");
                for (int i = 0; i < data.length(); i++) {

                    JSONObject jsonObject = data.getJSONObject(i);
                    String name = jsonObject.getString("text");
                    int id = jsonObject.getInt("id");
                    thisMonthStatPopupWindow_dept_data.add(name);
                    deptTypeData.add(id);
                    // The recursion goes as deep as the tree does.
                    dealWithData(jsonObject);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void initListener() {
        thisMonthStat_rightSelect_title.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The popup drops down below the divider under the card header.
                thisMonthStatPopupWindow.showAsDropDown(thisMonthStat_rightSelect_divider);
                thisMonthStat_rightSelect_ivArrow.setImageResource(R.mipmap.main_arrow_top_blue);
                thisMonthStat_rightSelect_title.setTextColor(Color.rgb(72, 177, 249));
                // The popup opens highlighting the committed range, and the pending choice starts
                // from it, so pressing OK without tapping a range reloads the same range.
                thisMonthStatPopupWindow_timeRange_adapter.setSelection(getSelectMonthPosition());
                setMonthPosition(getSelectMonthPosition());
            }
        });

        // The arrow opens the popup exactly as the title does, so both entry points reset the
        // pending range the same way.
        thisMonthStat_rightSelect_ivArrow.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                thisMonthStatPopupWindow.showAsDropDown(thisMonthStat_rightSelect_divider);
                thisMonthStat_rightSelect_ivArrow.setImageResource(R.mipmap.main_arrow_top_blue);
                thisMonthStat_rightSelect_title.setTextColor(Color.rgb(72, 177, 249));
                thisMonthStatPopupWindow_timeRange_adapter.setSelection(getSelectMonthPosition());
                setMonthPosition(getSelectMonthPosition());
            }
        });


        // Tapping a range only highlights it and records it as pending in clickMonthPosition;
        // nothing is requested until OK is pressed.
        thisMonthStatPopupWindow_timeRange_gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                thisMonthStatPopupWindow_timeRange_adapter.setSelection(position);
                thisMonthStatPopupWindow_timeRange_adapter.notifyDataSetChanged();
                setMonthPosition(position);


            }
        });
        // Unlike a range tap, a department tap sets deptIdType at once, and Cancel does not undo
        // it, so the next OK sends this department.
        thisMonthStatPopupWindow_dept_gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                thisMonthStatPopupWindow_dept_adapter.setSelection(position);
                thisMonthStatPopupWindow_dept_adapter.notifyDataSetChanged();
                // position indexes deptTypeData, which runs parallel to the names backing this
                // grid.
                deptIdType = deptTypeData.get(position);

            }
        });
        // Opens the module's list filtered by the committed range, taken from the grid tag rather
        // than any pending popup choice, on that module's own date field. position indexes
        // thisMonthStatData, which backs the adapter.
        thisMonthStatGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Every list filter starts as an ilike match on a Date field; searchFieldValue
                // comes from the range and searchFieldName from the module.
                JSONObject initSearchValues = new JSONObject();
                try {
                    initSearchValues.put("searchFieldOperation", "ilike");
                    initSearchValues.put("dbType", "java.util.Date");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The tag is always a boxed int set from a range index; an index outside 0 to 5
                // would leave the filter with no searchFieldValue.
                switch ((int) thisMonthStatGrid.getTag()) {
                    case 0:
                        try {
                            initSearchValues.put("searchFieldValue", "YESTERDAY");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    case 1:
                        try {
                            initSearchValues.put("searchFieldValue", "TODAY");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    case 2:
                        try {
                            initSearchValues.put("searchFieldValue", "THIS_WEEK");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    case 3:
                        try {
                            initSearchValues.put("searchFieldValue", "LAST_WEEK");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    case 4:
                        try {
                            initSearchValues.put("searchFieldValue", "THIS_MONTH");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    case 5:
                        try {
                            initSearchValues.put("searchFieldValue", "LAST_MONTH");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    default:
                        break;
                }
                try {
                    // moduleId picks the date column to filter, so a sale chance filters on
                    // foreseeDate and a signed order on signDate; any module not listed falls back
                    // to dateCreated.
                    String module = thisMonthStatData.getJSONObject(position).getString("moduleId");
                    switch (module) {
                        case "customer":
                            initSearchValues.put("searchFieldName", "dateCreated");
                            break;
                        case "customer_follow":
                            initSearchValues.put("searchFieldName", "dateCreated");
                            break;
                        case "sale_chance":
                            initSearchValues.put("searchFieldName", "foreseeDate");
                            break;
                        case "contract_order":
                            initSearchValues.put("searchFieldName", "signDate");
                            break;
                        case "finance_income":
                            initSearchValues.put("searchFieldName", "flowDate");
                            break;
                        case "pay_plan":
                            initSearchValues.put("searchFieldName", "payPlanDate");
                            break;
                        case "fare_claims":
                            initSearchValues.put("searchFieldName", "dateCreated");
                            break;
                        case "finance_expense":
                            initSearchValues.put("searchFieldName", "flowDate");
                            break;
                        case "contract_order_detail":
                            initSearchValues.put("searchFieldName", "dateCreated");
                            break;
                        // For invoices the date filter and an invoiceState = 2 integer filter are
                        // put into an array. That array is wrapped as {"searchCondition": [date,
                        // state]}, whereas every other module sends one flat condition object.
                        case "finance_invoice":
                            initSearchValues.put("searchFieldName", "invoiceDate");
                            JSONObject invoiceStateCondition = new JSONObject();
                            invoiceStateCondition.put("searchFieldName", "invoiceState");
                            invoiceStateCondition.put("searchFieldOperation", "eq");
                            invoiceStateCondition.put("searchFieldValue", "2");
                            invoiceStateCondition.put("dbType", "java.lang.Integer");
                            JSONArray objectArray = new JSONArray();
                            objectArray.put(initSearchValues);
                            objectArray.put(invoiceStateCondition);
                            initSearchValues = new JSONObject();
                            initSearchValues.put("searchCondition", objectArray);
                            break;
                        default:
                            initSearchValues.put("searchFieldName", "dateCreated");
                            break;
                    }
                    // When Global.createIntent returns null for the module, the click does
                    // nothing.
                    Intent intent = Global.createIntent(Global.transformModule(module), Global.transformModule(module) + "mlist", ListActivity.class, mContext);
                    if (intent != null) {
                        intent.putExtra("searchCondition", initSearchValues.toString());
                        // A second extra, initSearchValues, carries module-specific parameters:
                        // finance income and expense get their own searchParam plus one extra flag
                        // each, and every other module gets month_stat.
                        JSONObject object = new JSONObject();
                        if (module.equals("finance_income")) {
                            object.put("searchParam", "financeIncome");
                            object.put("taskType", "1");
                        } else if (module.equals("finance_expense")) {
                            object.put("searchParam", "financeExpense");
                            object.put("byself", "true");
                        } else {
                            object.put("searchParam", "month_stat");
                        }
                        intent.putExtra("initSearchValues", object.toString());
                        intent.putExtra("mainFragment", true);
                        mContext.startActivity(intent);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        // Cancel only closes the popup; the pending range is thrown away because each opening
        // resets it from the committed one.
        thisMonthStatPopupWindow_btnCancle.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (thisMonthStatPopupWindow.isShowing() && thisMonthStatPopupWindow != null) {
                    thisMonthStatPopupWindow.dismiss();
                }
            }
        });
        thisMonthStatPopupWindow_btnOk.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {

                if (thisMonthStatPopupWindow.isShowing() && thisMonthStatPopupWindow != null) {
                    thisMonthStatPopupWindow.dismiss();
                }
                // The pending range is committed to selectMonthPosition and the grid tag before
                // the request is sent. If the request then fails, item clicks use the new range
                // while the grid still shows the old figures.
                int selectedItemPosition = getMonthPosition();
                setSelectMonthPosition(selectedItemPosition);
                thisMonthStatGrid.setTag(selectedItemPosition);
                CommonRequestParams rp = new CommonRequestParams(UrlUtil.getUrl("report/monthStat"));
                // An index outside 0 to 5 sends no searchParam at all.
                switch (selectedItemPosition) {
                    case 0:
                        rp.addQueryStringParameter("searchParam", "YESTERDAY");
                        break;
                    case 1:
                        rp.addQueryStringParameter("searchParam", "TODAY");
                        break;
                    case 2:
                        rp.addQueryStringParameter("searchParam", "THIS_WEEK");
                        break;
                    case 3:
                        rp.addQueryStringParameter("searchParam", "LAST_WEEK");
                        break;
                    case 4:
                        rp.addQueryStringParameter("searchParam", "THIS_MONTH");
                        break;
                    case 5:
                        rp.addQueryStringParameter("searchParam", "LAST_MONTH");
                        break;
                    default:
                        break;
                }
                // The department goes as a string; it is 0 if the tree never loaded.
                rp.addQueryStringParameter("deptId", deptIdType + "");
                // The dialog is closed on any response or on a network error.
                final ProgressDialog pd = new ProgressDialog(mContext);
                pd.setMessage("正在刷新");
                pd.show();
                // Unlike the first load, this refresh does not call callBack.success.
                x.http().post(rp, new Callback.CommonCallback<String>() {
                    @Override
                    public void onSuccess(String result) {
                        try {
                            // If the response does not parse, thisMonthStatData and the grid keep
                            // their previous contents.
                            JSONObject json = new JSONObject(result);
                            thisMonthStatData = json.getJSONArray("data");
                            thisMonthStatAdapter.setList(thisMonthStatData);
                            thisMonthStatAdapter.notifyDataSetChanged();
                            thisMonthStatGrid.invalidate();
                            if (pd != null && pd.isShowing())
                                pd.dismiss();
                        } catch (JSONException e) {
                            e.printStackTrace();
                            if (pd != null && pd.isShowing())
                                pd.dismiss();
                        }
                    }

                    @Override
                    public void onError(Throwable ex, boolean isOnCallback) {
                        if (pd != null && pd.isShowing())
                            pd.dismiss();
                    }

                    @Override
                    public void onCancelled(CancelledException cex) {
                    }

                    @Override
                    public void onFinished() {
                    }
                });
            }
        });

    }

    /**
     * Stores the pending range chosen in the popup; OK reads it back through getMonthPosition and
     * only then commits it.
     */
    public void setMonthPosition(int clickPosition) {
        clickMonthPosition = clickPosition;
    }

    public int getMonthPosition() {
        return clickMonthPosition;
    }

    /**
     * The committed range, which starts at 4; the open handlers copy it into the pending slot and
     * the highlight, and OK overwrites it.
     */
    public int getSelectMonthPosition() {
        return selectMonthPosition;
    }

    public void setSelectMonthPosition(int selectPosition) {
        selectMonthPosition = selectPosition;
    }
}
