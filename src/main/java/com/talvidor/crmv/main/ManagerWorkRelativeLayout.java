/*
 * Shows a titled card with a bar chart of four performance totals (target and actual sales, target
 * and actual collections) fetched from the aimPerformance endpoint. The String constructor
 * inflates the layout, wires a popup period picker, then fills the chart from the static
 * Global.CHARTDATA_Y cache or, when that is empty, from a request without a period. Tapping the
 * period label or arrow opens the popup; tapping a grid cell sets one of four period flags, and OK
 * calls initData, which re-requests for that period and redraws. Successful current-month results
 * are written back to the shared cache for instances built later.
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
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.talvidor.crmv.Global;
import com.talvidor.crmv.R;
import com.talvidor.crmv.common.CommonRequestParams;
import com.talvidor.crmv.util.UrlUtil;
import com.talvidor.crmv.widget.MyGridView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.common.task.Priority;
import org.xutils.x;

public class ManagerWorkRelativeLayout extends RelativeLayout {
	private Context mContext;

	private BarChart chart;
	private TextView tv;
	private View divider;
	private ImageView ivArrow;
	private View popView;
	private PopupWindow mPopupWindow;
	private Button btnCancle;
	private Button btnOk;
	private TextView tittleTime;
	/**
	 * Bar colours; the data set cycles through them by entry index, so entries 0 and 2 get the
	 * first colour and entries 1 and 3 the second.
	 */
	private int[] chart_Colors = new int[] { Color.rgb(74, 217, 239), Color.rgb(250, 193, 158) };
	/**
	 * Period flags; the grid handler keeps exactly one true, and initData tests them in its own
	 * order to pick the request period. Current month is the starting choice.
	 */
	private boolean isThisMonth = true;
	private boolean isLastMonth = false;
	private boolean isThisYear = false;
	private boolean isLastYear = false;
	private static final String TITTLE = "tittle";

	/**
	 * These three constructors only call super, so chart, popup and listeners stay unset; only the
	 * (Context, String) constructor builds them.
	 */
	public ManagerWorkRelativeLayout(Context context) {
		super(context);
	}

	public ManagerWorkRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ManagerWorkRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	/** 构造器 */
	public ManagerWorkRelativeLayout(Context context, String tittle) {
		// Order matters: initViews must run first because initListener and refreshChart use the
		// views it finds. refreshChart may finish asynchronously, after setBarChart has styled the
		// chart.
		super(context);
		this.mContext = context;
		initViews(tittle);
		initListener();
		refreshChart(chart);
		setBarChart(chart);
	}

	/** 初始化控件等 */
	private void initViews(String tittle) {
		// Passing this as the root attaches the inflated layout directly to this RelativeLayout.
		View view = LayoutInflater.from(mContext).inflate(R.layout.fragment_managerwork, this);
		chart = (BarChart) view.findViewById(R.id.chart);
		TextView name = (TextView) view.findViewById(R.id.main_tittle);
		name.setText(tittle);

		tittleTime = (TextView) view.findViewById(R.id.main_tittletime);
		// Uses the default locale, unlike initData, which formats titles with Locale.CHINA.
		SimpleDateFormat datafFormat = new SimpleDateFormat("yyyy年MM月");// 设置日期格式
		String text = datafFormat.format(new Date(System
				.currentTimeMillis()));
		tittleTime.setText(text);

		tv = (TextView) view.findViewById(R.id.fl_tv);
		divider = view.findViewById(R.id.manager_divider);
		ivArrow = (ImageView) view.findViewById(R.id.iv_arrow_funnel);
		/* 弹窗 */
		popView = LayoutInflater.from(mContext).inflate(R.layout.layout_pop_manager, null, false);
		// The final true makes the popup focusable so it takes input while shown.
		mPopupWindow = new PopupWindow(popView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		mPopupWindow.setTouchable(true);
		mPopupWindow.setFocusable(true);
		mPopupWindow.setOutsideTouchable(true);
		// A non-null background drawable, even one wrapping no bitmap, lets outside touches
		// dismiss the popup.
		mPopupWindow.setBackgroundDrawable(new BitmapDrawable(getResources(), (Bitmap) null));
		mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				// Every dismissal, whether by Cancel, OK or an outside touch, restores the grey
				// arrow and label colour set while open.
				ivArrow.setImageResource(R.mipmap.main_arrow_bottom_gray);
				tv.setTextColor(Color.rgb(128, 128, 128));
			}
		});

		final MyGridView grid = (MyGridView) popView.findViewById(R.id.pop_gridf);
		ArrayList<String> data = new ArrayList<>();
		data.add("本月");
		data.add("上月");
		data.add("今年");
		data.add("去年");
		final ManagerGridAdapter adapter = new ManagerGridAdapter(mContext, data);
		grid.setAdapter(adapter);
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
				// The flags change on tap, not on OK, so Cancel leaves the new choice in place for
				// the next OK without reloading.
				adapter.setSelection(position);
				adapter.notifyDataSetChanged();
				switch (position) {
				case 0:
					isThisMonth = true;
					isLastMonth = false;
					isThisYear = false;
					isLastYear = false;
					break;
				case 1:
					isThisMonth = false;
					isLastMonth = true;
					isThisYear = false;
					isLastYear = false;
					break;
				case 2:
					isThisMonth = false;
					isLastMonth = false;
					isThisYear = true;
					isLastYear = false;
					break;
				case 3:
					isThisMonth = false;
					isLastMonth = false;
					isThisYear = false;
					isLastYear = true;
					break;
				}
			}
		});

		btnCancle = (Button) popView.findViewById(R.id.manager_cancle);
		btnOk = (Button) popView.findViewById(R.id.manager_ok);
	}

	/** 初始化弹窗事件 */
	private void initListener() {
		// The label and the arrow do the same thing: open the picker below the divider and switch
		// to the blue "open" look.
		tv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mPopupWindow.showAsDropDown(divider);
				ivArrow.setImageResource(R.mipmap.main_arrow_top_blue);
				tv.setTextColor(Color.rgb(72, 177, 249));
			}
		});

		ivArrow.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mPopupWindow.showAsDropDown(divider);
				ivArrow.setImageResource(R.mipmap.main_arrow_top_blue);
				tv.setTextColor(Color.rgb(72, 177, 249));
			}
		});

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
				// initData is called before dismissal; its request is asynchronous, so the popup
				// closes before any response arrives.
				initData();
				if (mPopupWindow.isShowing() && mPopupWindow != null) {
					mPopupWindow.dismiss();
				}
			}
		});
	}

	/** 按所选时间段请求业绩数据并刷新柱状图 */
	private void initData() {
		// A fresh list per call; on success it may become the shared cache, so it must not be
		// reused between requests.
		final List<BarEntry> list_y = new ArrayList<>();
		CommonRequestParams rp = new CommonRequestParams(UrlUtil.getUrl("aimPerformance/statAimPerformanceByMonthForPhone"));
		rp.setPriority(Priority.BG_TOP);
		// Only one branch runs. If no flag were true, no aimYearMonth would be added and the title
		// would stay unchanged.
		if (isLastMonth){
			Calendar cal = Calendar.getInstance();
			// Calendar.add rolls the year, so subtracting one month in January gives December of
			// the previous year.
			cal.add(Calendar.MONTH, -1);
			SimpleDateFormat titleFormat = new SimpleDateFormat(
					"yyyy年MM月",Locale.CHINA);
			String titleText = titleFormat.format(cal.getTime());
			tittleTime.setText(titleText);
			
			SimpleDateFormat aimYearMonthFormat = new SimpleDateFormat(
					"yyyy-MM",Locale.CHINA);
			String aimYearMonth = aimYearMonthFormat.format(cal.getTime());
			// Month periods send "yyyy-MM"; year periods below send only "yyyy" under the same
			// parameter name.
			rp.addQueryStringParameter("aimYearMonth",aimYearMonth);
		}else if (isThisMonth){
			SimpleDateFormat titleFormat = new SimpleDateFormat(
					"yyyy年MM月",Locale.CHINA);
			String titleText = titleFormat.format(new Date());
			tittleTime.setText(titleText);
			
			SimpleDateFormat aimYearMonthFormat = new SimpleDateFormat(
					"yyyy-MM",Locale.CHINA);
			String aimYearMonth = aimYearMonthFormat.format(new Date());
			rp.addQueryStringParameter("aimYearMonth",aimYearMonth);
		}else if (isThisYear){
			SimpleDateFormat titleFormat = new SimpleDateFormat(
					"yyyy年",Locale.CHINA);
			String titleText = titleFormat.format(new Date());
			tittleTime.setText(titleText);
			
			SimpleDateFormat aimYearMonthFormat = new SimpleDateFormat(
					"yyyy",Locale.CHINA);
			String aimYearMonth = aimYearMonthFormat.format(new Date());
			rp.addQueryStringParameter("aimYearMonth",aimYearMonth);
		}else if (isLastYear){
			Calendar cal = Calendar.getInstance();
			cal.add(Calendar.YEAR, -1);
			SimpleDateFormat titleFormat = new SimpleDateFormat(
					"yyyy年",Locale.CHINA);
			String titleText = titleFormat.format(cal.getTime());
			tittleTime.setText(titleText);
			
			SimpleDateFormat aimYearMonthFormat = new SimpleDateFormat(
					"yyyy",Locale.CHINA);
			String aimYearMonth = aimYearMonthFormat.format(cal.getTime());
			rp.addQueryStringParameter("aimYearMonth",aimYearMonth);
		}
		// The callback runs after this method returns; the title is already updated even if the
		// request fails.
		x.http().post(rp, new Callback.CommonCallback<String>() {
			@Override
			public void onSuccess(String result) {
				try {
					// Made visible again here because an earlier failure may have hidden it.
					chart.setVisibility(VISIBLE);
					JSONObject json = new JSONObject(result);
					JSONObject aimPerformance = json
							.getJSONObject("aimPerformance");
					// 此处得到的相当于int
					int aimOrderMoney = (int) aimPerformance.getDouble("aimOrderMoney");
					list_y.add(new BarEntry(0, aimOrderMoney));
					// 此处得到的相当于int
					int aimOrderMoneyComplete = (int) aimPerformance
							.getDouble("aimOrderMoneyComplete");
					list_y.add(new BarEntry(1, aimOrderMoneyComplete));

					// 此处得到的相当于int
					int aimPayMoney = (int) aimPerformance.getDouble("aimPayMoney");
					list_y.add(new BarEntry(2, aimPayMoney));
					// 此处得到的相当于int
					int aimPayMoneyComplete = (int) aimPerformance.getDouble("aimPayMoneyComplete");
					list_y.add(new BarEntry(3, aimPayMoneyComplete));
					// The shared cache is replaced only after all four values parse, so a JSON
					// error leaves it untouched. Only the current month is stored, since any
					// instance built later titles the chart with the current month.
					if (isThisMonth) {
						Global.CHARTDATA_Y = list_y;
					}
					
					// 创建BarDataSet类
					BarDataSet barDataSet = new BarDataSet(list_y, "目标业绩");
					// 柱子的颜色
					barDataSet.setColors(chart_Colors);
					// 数值的字号和颜色
					barDataSet.setValueTextSize(16f);
					barDataSet.setValueTextColor(Color.rgb(200, 30, 30));
					List<IBarDataSet> barDataSets = new ArrayList<>();

					// 把柱状数据添加到组中
					barDataSets.add(barDataSet);
					BarData barData = new BarData(barDataSets);
					barData.setBarWidth(0.6f);
					// 设置数据并播放动画
					chart.setData(barData);
					chart.animateXY(0, 1000);
				} catch (JSONException e) {
					e.printStackTrace();
					chart.setVisibility(INVISIBLE);
				}
			}

			@Override
			public void onError(Throwable ex, boolean isOnCallback) {
				// Network or server errors hide the chart, leaving the previous data set in it but
				// unseen.
				chart.setVisibility(INVISIBLE);
			}

			@Override
			public void onCancelled(Callback.CancelledException cex) {

			}

			@Override
			public void onFinished() {
				
			}
		});
	}

	/** 初始化柱状图数据，已有缓存时直接使用 */
	private void refreshChart(final BarChart barChart) {
		// Built only when the cache is empty; the cached branch below reads Global.CHARTDATA_Y
		// directly.
		final List<BarEntry> list_y = new ArrayList<>();
		// An empty cache means no earlier instance stored data, so a request is sent with no
		// aimYearMonth parameter.
		if(Global.CHARTDATA_Y.size()==0){
			CommonRequestParams rp = new CommonRequestParams(UrlUtil.getUrl("aimPerformance/statAimPerformanceByMonthForPhone"));
			x.http().post(rp, new Callback.CommonCallback<String>() {
				@Override
				public void onSuccess(String result) {
					try {
						// Set visible before parsing; a JSON error here leaves the chart visible
						// with no data, so its no-data text shows.
						barChart.setVisibility(VISIBLE);
						JSONObject json = new JSONObject(result);
						JSONObject aimPerformance = json
								.getJSONObject("aimPerformance");
						// 此处得到的相当于int
						int aimOrderMoney = (int) aimPerformance.getDouble("aimOrderMoney");
						list_y.add(new BarEntry(0, aimOrderMoney));
						// 此处得到的相当于int
						int aimOrderMoneyComplete = (int) aimPerformance
								.getDouble("aimOrderMoneyComplete");
						list_y.add(new BarEntry(1, aimOrderMoneyComplete));

						// 此处得到的相当于int
						int aimPayMoney = (int) aimPerformance.getDouble("aimPayMoney");
						list_y.add(new BarEntry(2, aimPayMoney));
						// 此处得到的相当于int
						int aimPayMoneyComplete = (int) aimPerformance.getDouble("aimPayMoneyComplete");
						list_y.add(new BarEntry(3, aimPayMoneyComplete));
						// Stored before drawing, so later instances skip the request and reuse
						// these four entries.
						Global.CHARTDATA_Y = list_y;
						
						// 创建BarDataSet类
						BarDataSet barDataSet = new BarDataSet(list_y, "目标业绩");
						// 柱子的颜色
						barDataSet.setColors(chart_Colors);
						// 数值的字号和颜色
						barDataSet.setValueTextSize(16f);
						barDataSet.setValueTextColor(Color.rgb(200, 30, 30));
						List<IBarDataSet> barDataSets = new ArrayList<>();

						// 把柱状数据添加到组中
						barDataSets.add(barDataSet);
						BarData barData = new BarData(barDataSets);
						barData.setBarWidth(0.6f);
						// 设置数据并播放动画
						barChart.setData(barData);
						barChart.animateXY(0, 1000);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				@Override
				public void onError(Throwable ex, boolean isOnCallback) {
					barChart.setVisibility(INVISIBLE);
				}

				@Override
				public void onCancelled(Callback.CancelledException cex) {

				}

				@Override
				public void onFinished() {

				}
			});
		}else{
			// The cached list is passed as is, so this chart's data set and the shared cache refer
			// to the same entry list.
			BarDataSet barDataSet = new BarDataSet(Global.CHARTDATA_Y, "目标业绩");
			barDataSet.setColors(chart_Colors);
			barDataSet.setValueTextSize(16f);
			barDataSet.setValueTextColor(Color.rgb(200, 30, 30));
			List<IBarDataSet> barDataSets = new ArrayList<>();

			// 把柱状数据添加到组中
			barDataSets.add(barDataSet);
			BarData barData = new BarData(barDataSets);
			// X positions are one unit apart, so a width of 0.6 leaves a 0.4 gap between bars.
			barData.setBarWidth(0.6f);
			// 设置数据并播放动画
			barChart.setData(barData);
			barChart.animateXY(0, 1000);
		}
		
	}

	/** 图表的一些设置 */
	private void setBarChart(final BarChart barChart) {
		barChart.setDrawBorders(false);
		barChart.getDescription().setEnabled(false);
		// Shown whenever the chart has no data, such as before the first response or after a
		// failed parse in refreshChart.
		barChart.setNoDataText(mContext.getString(R.string.norecord));
		barChart.setDrawGridBackground(false);
		barChart.setGridBackgroundColor(Color.rgb(239, 240, 244));

		// With touch disabled, drag, scale and pinch settings have no visible effect; the chart is
		// display only.
		barChart.setTouchEnabled(false);
		barChart.setDragEnabled(false);
		barChart.setScaleEnabled(false);
		barChart.setPinchZoom(true);
		barChart.setDrawBarShadow(false);

		Legend mLegend = barChart.getLegend();
		mLegend.setEnabled(false);
		XAxis xAxis = barChart.getXAxis();
		// 设置X轴坐标在底部
		xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
		// 设置不画网格线
		xAxis.setDrawGridLines(false);
		// 设置x轴上的文字个数
		xAxis.setLabelCount(4);
		// x轴文字显示格式化
		final List<String> list_x = new ArrayList<>();
		list_x.add("目标销售额");
		list_x.add("实际销售额");
		list_x.add("目标回款额");
		list_x.add("实际回款额");
		// Maps each bar position to its label by index, matching the entry order used by initData
		// and refreshChart.
		xAxis.setValueFormatter(new IAxisValueFormatter() {
			@Override
			public String getFormattedValue(float value, AxisBase axis) {
				// The float position is cast to an index: value 2.0 gives the third label, the
				// target collection amount.
				return list_x.get((int) value);
			}
		});
		// 设置y轴方向两边的数据
		YAxis axisLeft = barChart.getAxisLeft();
		// 设置y轴上的文字个数
		axisLeft.setLabelCount(3, false);
		// 设置y轴顶部到柱状图顶部的距离
		axisLeft.setSpaceTop(15f);
		YAxis axisRight = barChart.getAxisRight();
		axisRight.setEnabled(false);
		// 设置y轴不从0开始绘制
		axisLeft.setStartAtZero(false);

	}
}
