/*
 * Shows a sales-trend line chart with a popup of filters that choose which data the chart requests
 * from the server. The title constructor builds everything in order: inflate the layouts, set up
 * the popup and chart axes, fill the filter grids and start fetching the department tree, attach
 * listeners, then request chart data. The filter grids only write the shared fields saleTrendTime,
 * saleTrendType and deptIdType, and nothing is sent until the OK button calls initLineData.
 * initLineData reads those fields and redraws the chart from the response. Chart requests need
 * deptIdType, so the first chart load actually comes from the department tree callback that sets
 * it.
 */
package com.talvidor.crmv.main;

import android.content.Context;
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
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.formatter.IFillFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.dataprovider.LineDataProvider;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.talvidor.crmv.Global;
import com.talvidor.crmv.R;
import com.talvidor.crmv.common.CommonRequestParams;
import com.talvidor.crmv.widget.MyGridView;
import com.talvidor.crmv.widget.WaitDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.common.task.Priority;
import org.xutils.x;

public class ManagerLineChartRelativeLayout extends RelativeLayout {
    private static final String TITTLE = "tittle";
    private LineChart mLineChart; // 销售趋势的图表
    private Context mContext;
    private TextView tv; // 画布上的条件筛选
    private View popView, divider; //筛选的界面，筛选条件的分割线
    private ImageView iv, ivArrow; //左边的图片，右边的箭头
    private MyGridView grid, grid1, grid2, grid3; //筛选的界面
    private ManagerGridAdapter adapter, adapter1, adapter2, adapter3; // grid的条目的adapter
    private PopupWindow mPopupWindow; //筛选的窗口
    private Button btnCancle, btnOk; // 取消和确定按钮
    /**
     * data, data1 and data2 are the labels shown in the first three grids; dataChoose1 and
     * dataChoose2 hold, at the same index, the value sent to the server for each label in data1
     * and data2.
     */
    private ArrayList<String> data, data1, data2, dataChoose1, dataChoose2;
    private ArrayList<String> data3 = new ArrayList<>(); //部门集合
    /**
     * Runs parallel to data3: the department named at index i in data3 has the id at index i here,
     * which the grid3 click listener relies on.
     */
    private ArrayList<Integer> data4 = new ArrayList<>(); //筛选的部门集合的id
    private String saleTrendTime; //筛选接口销售趋势部分请求时需要用的时间
    private String saleTrendType = "customer";//请求图表数据时所用到的type类型默认为客户type
    /**
     * Null means no department is chosen, and initLineData then sends no request at all.
     */
    private Integer deptIdType; //部门集合的id值
    private boolean isFirst = true;

    /**
     * Only the (Context, String) constructor builds views; this one and the next two only call
     * super, so mContext and every view field stay null.
     */
    public ManagerLineChartRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ManagerLineChartRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ManagerLineChartRelativeLayout(Context context) {
        super(context);
    }

    /**
     * Order matters: initView uses views found by initViews, initData sets adapters on grids
     * created in initView, and initListener attaches to those grids. The initLineData call here
     * returns without a request because deptIdType is still null.
     */
    public ManagerLineChartRelativeLayout(Context context, String title) {
        super(context);
        mContext = context;
        initViews(title);
        initView();
        initData();
        initListener();

        initLineData();
    }

    private void initViews(String title) {
        View inflate = LayoutInflater.from(mContext).inflate(R.layout.layout_linechart, this);
        popView = LayoutInflater.from(mContext).inflate(R.layout.layout_popline, null, false);
        tv = (TextView) inflate.findViewById(R.id.fl_tv);
        TextView name = (TextView) inflate.findViewById(R.id.before_name);
        name.setText(title);
        // The yyyy pattern gives the four-digit current year, the same value as dataChoose1 at
        // index 0, so the default time filter is this year.
        SimpleDateFormat datafFormat2 = new SimpleDateFormat("yyyy", Locale.CHINA);
        saleTrendTime = datafFormat2.format(new Date());

        ivArrow = (ImageView) inflate.findViewById(R.id.iv_arrow);
        divider = inflate.findViewById(R.id.manager_divider);
        mLineChart = (LineChart) inflate.findViewById(R.id.linechart);
    }

    private void initView() {
        // The popup takes focus while open; its dismiss listener resets the arrow icon and text
        // colour to the gray, closed look.
        mPopupWindow = new PopupWindow(popView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        mPopupWindow.setTouchable(true);
        mPopupWindow.setFocusable(true);
        mPopupWindow.setBackgroundDrawable(new BitmapDrawable(getResources(), (Bitmap) null));
        mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                ivArrow.setImageResource(R.mipmap.main_arrow_bottom_gray);
                tv.setTextColor(Color.rgb(128, 128, 128));
            }
        });
        btnCancle = (Button) popView.findViewById(R.id.manager_cancle);
        btnOk = (Button) popView.findViewById(R.id.manager_ok);
        grid = (MyGridView) popView.findViewById(R.id.pop_grid_first);
        LinearLayout deptLinear = (LinearLayout) popView.findViewById(R.id.linear_dept);
        deptLinear.setVisibility(View.GONE);
        grid1 = (MyGridView) popView.findViewById(R.id.pop_grid_second);
        grid2 = (MyGridView) popView.findViewById(R.id.pop_grid_third);
        grid3 = (MyGridView) popView.findViewById(R.id.pop_grid_forth);
        //调整折线图四周的边距
        mLineChart.setViewPortOffsets(50, 20, 50, 80);
        //设置背景的颜色
        mLineChart.setBackgroundColor(Color.rgb(104, 241, 175));
        //不显示描述
        mLineChart.getDescription().setEnabled(false);
        //允许触摸手势
        mLineChart.setTouchEnabled(true);
        //是否允许图标进行拖动
        mLineChart.setDragEnabled(false);
        //是否允许图表进行缩放
        mLineChart.setScaleEnabled(false);
        //是否允许X轴、Y轴同时双指缩放
        mLineChart.setPinchZoom(false);
        //是否绘制背景网格
        mLineChart.setDrawGridBackground(false);
        //允许高亮选中的最大距离
        mLineChart.setMaxHighlightDistance(500f);

        //折线图的属性
        XAxis x = mLineChart.getXAxis();
        //设置值的数量
        x.setLabelCount(12, true);
        // With setLabelCount(12, true), twelve labels are spread evenly from the axis minimum to
        // its maximum, so when the data has twelve points at x 0 to 11 each label lands on a whole
        // month index.
        x.setPosition(XAxis.XAxisPosition.BOTTOM);
        //去掉每条X轴的每条线
        x.setDrawGridLines(false);
        //X轴的月份标签
        final List<String> list_x = new ArrayList<String>();
        // Index i is the label for x value i, so the first entry, at x 0, is January.
        list_x.add("一月");
        list_x.add("二月");
        list_x.add("三月");
        list_x.add("四月");
        list_x.add("五月");
        list_x.add("六月");
        list_x.add("七月");
        list_x.add("八月");
        list_x.add("九月");
        list_x.add("十月");
        list_x.add("十一月");
        list_x.add("十二月");
        x.setValueFormatter(new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                // The float is truncated to an index, so x 2.7 shows list_x.get(2); a value below
                // 0 or above 11 makes get throw IndexOutOfBoundsException.
                return list_x.get((int) value);
            }
        });
        //折线图的左侧的Y轴的一些属性
        YAxis y = mLineChart.getAxisLeft();
        //设置Y轴的值的数量，不强制
        y.setLabelCount(4, false);
        //设置文字的颜色
        y.setTextColor(Color.BLACK);
        //设置Y轴绘制的位置，如果需要绘制在图内则使用 InsideChart,默认为外侧
        y.setPosition(YAxis.YAxisLabelPosition.INSIDE_CHART);
        //设置是否从0开始
        y.setStartAtZero(true);
        //设置是否绘制网格
        y.setDrawGridLines(true);
        //设置顶部的间距
        y.setSpaceTop(60f);
        //Y轴线的颜色
        y.setAxisLineColor(Color.BLACK);
        //设置最小值下方的间距
        y.setSpaceMin(50f);
        //设置Y轴右边的组件显示否
        mLineChart.getAxisRight().setEnabled(false);
    }

    /**
     * Builds the three fixed filter grids and starts the department fetch for the fourth. Each
     * label list is paired by index with a value list that the click listeners read.
     */
    private void initData() {
        data = new ArrayList<>();
        data.add("部门");
        data.add("员工姓名");
        adapter = new ManagerGridAdapter(mContext, data);

        data1 = new ArrayList<>();
        dataChoose1 = new ArrayList<>();
        data1.add("今年");
        // Year strings come from the device clock, so if it reads year Y the three entries are Y,
        // Y-1 and Y-2.
        SimpleDateFormat datafFormat2 = new SimpleDateFormat("yyyy", Locale.CHINA);
        String thisYear = datafFormat2.format(new Date());
        dataChoose1.add(thisYear);

        data1.add("去年");
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.YEAR, -1);
        SimpleDateFormat datafFormat1 = new SimpleDateFormat("yyyy", Locale.CHINA);
        String lastYear = datafFormat1.format(cal.getTime());
        dataChoose1.add(lastYear);

        data1.add("前年");
        Calendar cal1 = Calendar.getInstance();
        cal1.add(Calendar.YEAR, -2);
        String lastLastYear = datafFormat1.format(cal1.getTime());
        dataChoose1.add(lastLastYear);
        adapter1 = new ManagerGridAdapter(mContext, data1);

        data2 = new ArrayList<>();
        dataChoose2 = new ArrayList<>();
        // Each label is added together with its request code, which keeps data2 and dataChoose2
        // aligned; for example, position 5 maps to contract_order_money.
        data2.add("客户");
        dataChoose2.add("customer");
        data2.add("客户跟进");
        dataChoose2.add("customer_follow");
        data2.add("商机");
        dataChoose2.add("sale_chance");
        data2.add("商机跟进");
        dataChoose2.add("sale_chance_follow");
        data2.add("订单");
        dataChoose2.add("contract_order");
        data2.add("销售额");
        dataChoose2.add("contract_order_money");
        data2.add("回款额");
        dataChoose2.add("pay_money");
        adapter2 = new ManagerGridAdapter(mContext, data2);

        // adapter3 starts on the still-empty data3 and is filled when the tree arrives.
        adapter3 = new ManagerGridAdapter(mContext, data3);
        //遍历出登录的人所有关联的部门的id
        if (data3.size() == 0 && data4.size() == 0) {
            String url = Global.BASEURL + "dept/getCurrAndSubDeptsTree";
            CommonRequestParams requestParams = new CommonRequestParams(url);
            // The wait dialog is dismissed in both onSuccess and onError; onCancelled leaves it
            // untouched.
            final WaitDialog dialog = WaitDialog.showProgressDialog(mContext, "加载中...", true, true);
            dialog.show();
            requestParams.setPriority(Priority.BG_TOP);
            x.http().get(requestParams, new Callback.CommonCallback<String>() {
                @Override
                public void onSuccess(String result) {
                    try {
                        data4.clear();
                        data3.clear();
                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        // The response is an array whose first element is the root department; its
                        // id becomes the default deptIdType, and only then can initLineData send
                        // its first request.
                        JSONArray deptData = new JSONArray(result);
                        data3.add(deptData.getJSONObject(0).getString("text"));
                        data4.add(deptData.getJSONObject(0).getInt("id"));
                        deptIdType = deptData.getJSONObject(0).getInt("id");
                        // Descendants are appended after the root, keeping names and ids aligned
                        // in data3 and data4.
                        dealWithData(deptData.getJSONObject(0));
                        adapter3.setList(data3);
                        adapter3.notifyDataSetChanged();
                        grid3.invalidate();

                        // This is the call that first draws the chart, since the constructor's
                        // call found deptIdType null.
                        initLineData();

                    } catch (JSONException e) {
                        // On bad JSON the lists may be partly filled and the chart is not loaded;
                        // the dialog was already dismissed above.
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(Throwable ex, boolean isOnCallback) {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                }

                @Override
                public void onCancelled(CancelledException cex) {
                }

                @Override
                public void onFinished() {
                }
            });
        }
        grid.setAdapter(adapter);
        grid1.setAdapter(adapter1);
        grid2.setAdapter(adapter2);
        grid3.setAdapter(adapter3);
    }

    /**
     * Walks the tree depth first, each node before its children. For example, a root A(1) with
     * children B(2), which holds D(4), and C(3) yields names A, B, D, C and ids 1, 2, 4, 3. Nodes
     * without a children key end the recursion, and a malformed child stops the walk for the
     * siblings after it at that level.
     */
    private void dealWithData(JSONObject deptNode) {
        if (deptNode.has("children")) {
            try {
                JSONArray data = deptNode.getJSONArray("children");
                for (int i = 0; i < data.length(); i++) {
                    JSONObject jsonObject = data.getJSONObject(i);
                    String name = jsonObject.getString("text");
                    int id = jsonObject.getInt("id");
                    data3.add(name);
                    data4.add(id);
                    dealWithData(jsonObject);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Most listeners only change selection fields; the server is contacted only by grid position 0
     * (department tree) and by OK (chart).
     */
    private void initListener() {
        tv.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The popup opens below the divider, and opening switches the arrow and text to
                // the blue, open look, which the dismiss listener undoes.
                mPopupWindow.showAsDropDown(divider);
                ivArrow.setImageResource(R.mipmap.main_arrow_top_blue);
                tv.setTextColor(Color.rgb(72, 177, 249));
            }
        });
        // Tapping the arrow behaves the same as tapping the text.
        ivArrow.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mPopupWindow.showAsDropDown(divider);
                ivArrow.setImageResource(R.mipmap.main_arrow_top_blue);
                tv.setTextColor(Color.rgb(72, 177, 249));
            }
        });
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                adapter.setSelection(position);
                adapter.notifyDataSetChanged();
                // Position 0 reloads the tree without a wait dialog and resets deptIdType to the
                // root id, dropping any department picked in grid3.
                if (position == 0) {
                    String url = Global.BASEURL + "dept/getCurrAndSubDeptsTree";
                    CommonRequestParams requestParams = new CommonRequestParams(url);
                    x.http().get(requestParams, new Callback.CommonCallback<String>() {
                        @Override
                        public void onSuccess(String result) {
                            try {
                                data4.clear();
                                data3.clear();
                                JSONArray deptData = new JSONArray(result);
                                data3.add(deptData.getJSONObject(0).getString("text"));
                                data4.add(deptData.getJSONObject(0).getInt("id"));
                                deptIdType = deptData.getJSONObject(0).getInt("id");
                                dealWithData(deptData.getJSONObject(0));
                                adapter3.setList(data3);
                                adapter3.notifyDataSetChanged();
                                grid3.invalidate();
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
                } else if (position == 1) {
                    // Position 1 clears the department, so initLineData sends nothing and the
                    // chart keeps its last data when OK is pressed.
                    deptIdType = null;
                }
            }
        });
        grid1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                adapter1.setSelection(position);
                adapter1.notifyDataSetChanged();
                // Positions 0, 1 and 2 pick this year, last year or the year before from
                // dataChoose1.
                saleTrendTime = dataChoose1.get(position);
            }
        });
        grid2.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                adapter2.setSelection(position);
                adapter2.notifyDataSetChanged();
                // Stores the request code paired with the tapped label; for example, position 6
                // gives pay_money.
                saleTrendType = dataChoose2.get(position);
            }
        });
        grid3.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                adapter3.setSelection(position);
                adapter3.notifyDataSetChanged();
                // The grid shows names from data3 but the id comes from data4, so both lists must
                // stay aligned by index.
                deptIdType = data4.get(position);
            }
        });
        mLineChart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
            @Override
            public void onValueSelected(Entry e, Highlight h) {
                float x = e.getX();
            }

            @Override
            public void onNothingSelected() {
            }
        });
        // Cancel only closes the popup; picks already made stay in the fields and apply on the
        // next OK.
        btnCancle.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mPopupWindow.isShowing() && mPopupWindow != null) {
                    mPopupWindow.dismiss();
                }
            }
        });
        btnOk.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mPopupWindow.isShowing() && mPopupWindow != null) {
                    mPopupWindow.dismiss();
                }
                // Reloads with whatever saleTrendTime, saleTrendType and deptIdType hold at this
                // moment.
                initLineData();
            }
        });
    }

    //设置线条的属性
    private void setData(ArrayList<Entry> yVals) {
        // Replaces the chart's data with a single data set built from yVals. Circles are turned
        // off here, but initLineData switches them on in black after this returns.
        LineDataSet set1 = new LineDataSet(yVals, "DataSet 1");
        //设置线条的模式，此处使用直线
        set1.setMode(LineDataSet.Mode.LINEAR);
        //设置曲线的弯曲程度
        set1.setCubicIntensity(0.2f);
        //设置是否绘制小圆点
        set1.setDrawCircles(false);
        //设置线条的宽度
        set1.setLineWidth(1.8f);
        //设置小圆点的半径
        set1.setCircleRadius(4f);
        //设置小圆点的颜色
        set1.setCircleColor(Color.WHITE);
        //设置高亮线条
        set1.setHighLightColor(Color.rgb(244, 117, 117));
        //设置颜色
        set1.setColor(Color.WHITE);
        //设置填充颜色
        set1.setFillColor(Color.WHITE);
        //设置填充透明度
        set1.setFillAlpha(100);
        //设置是否绘制高亮指示器线
        set1.setDrawHorizontalHighlightIndicator(false);
        //设置填充的底线位置
        set1.setFillFormatter(new IFillFormatter() {
            @Override
            public float getFillLinePosition(ILineDataSet dataSet, LineDataProvider dataProvider) {
                // The fill line sits at y -10, below the zero start of the left axis.
                return -10;
            }
        });
        LineData data = new LineData(set1);
        //设置数值文字大小
        data.setValueTextSize(9f);
        //设置显示值
        data.setDrawValues(true);
        //设置数据源
        mLineChart.setData(data);
    }

    /**
     * 进入和点击事件的填充下拉框的时候都需要改变的部分
     */
    public void initLineData() {
        // Sends saleTrendType and saleTrendTime as query parameters, and deptId only when one is
        // set. With deptIdType null the method returns without any request and leaves the chart as
        // it was.
        String url = Global.BASEURL + "saleTrend/index";
        CommonRequestParams requestParams = new CommonRequestParams(url);
        requestParams.addQueryStringParameter("saleTrendType", saleTrendType);
        requestParams.addQueryStringParameter("saleTrendTime", saleTrendTime);
        requestParams.setPriority(Priority.BG_TOP);
        if (deptIdType != null) {
            requestParams.addQueryStringParameter("deptId", deptIdType + "");
            x.http().get(requestParams, new Callback.CommonCallback<String>() {
                @Override
                public void onSuccess(String result) {
                    try {
                        // Expected reply: an object whose data array holds objects with an int
                        // data field, where the point at index i becomes x i;
                        // {"data":[{"data":5},{"data":8}]} gives entries (0,5) and (1,8).
                        JSONObject jo = new JSONObject(result);
                        JSONArray data = jo.getJSONArray("data");
                        ArrayList<Entry> yVals = new ArrayList<Entry>();
                        for (int i = 0; i < data.length(); i++) {
                            // A non-numeric value throws JSONException, so the whole reply is
                            // dropped and the chart is not updated.
                            int val = data.getJSONObject(i).getInt("data");
                            yVals.add(new Entry(i, val));
                        }
                        setData(yVals);
                        //不显示图例
                        mLineChart.getLegend().setEnabled(false);
                        //设置显示动画执行时间
                        mLineChart.animateXY(2000, 2000);
                        //获取图表的所有数据集
                        List<ILineDataSet> sets = mLineChart.getData().getDataSets();
                        // Runs over the data set that setData just built, overriding its
                        // setDrawCircles(false).
                        for (ILineDataSet iSet : sets) {
                            LineDataSet set = (LineDataSet) iSet;
                            //显示小圆点
                            set.setDrawCircles(true);
                            //小圆点的颜色
                            set.setCircleColor(Color.rgb(0, 0, 0));

                        }
                        // Redraws so the new circle settings show.
                        mLineChart.invalidate();

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // Failures are ignored, and the chart keeps its previous contents.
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
    }
}
