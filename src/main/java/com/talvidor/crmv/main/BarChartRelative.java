/*
 * Shows one titled bar chart, with a drop-down grid for picking one of eight date ranges. The
 * four-argument constructor inflates the views, wires the popup, fills the chart and then styles
 * it. Filling either reuses the static Global.CHARTDATA_Y list, when chartDataKey matches this
 * instance's portal and range, or posts a request to customUserPortal/fetchCustomUserPortalInfo.
 * Tapping a grid cell only records a range in statDate; OK posts a new request with it. A response
 * that parses fully replaces the chart data and the shared cache, and a failed request hides the
 * chart.
 */
package com.talvidor.crmv.main;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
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
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.common.task.Priority;
import org.xutils.x;

public class BarChartRelative extends RelativeLayout {
	private BarChart chart;
	/**
	 * Two bar colors that the data set cycles through by bar index, so bars 0, 2 and 4 get the
	 * first color and bars 1 and 3 the second.
	 */
	private int[] chart_Colors = { Color.rgb(74, 217, 239),
			Color.rgb(250, 193, 158) };
	private static final String TITTLE = "tittle";
	private Context mContext;
	private TextView tv, tittleTime;
	private View popView, divider;
	private PopupWindow mPopupWindow;
	private ImageView ivArrow;
	private Button btnCancle, btnOk;
	/**
	 * Range code sent as the statDate parameter; refreshChart sets it from the JSON, grid taps
	 * change it, and initData reads it when OK is pressed.
	 */
	private String statDate;
	/**
	 * Request options for this chart; its userPortal and statDate entries feed both the request
	 * parameters and cacheKey.
	 */
	private JSONObject json;
	// Portal and range that the values in Global.CHARTDATA_Y were loaded for.
	private static String chartDataKey;

	/**
	 * The three framework constructors only call super, so they inflate no layout and leave the
	 * chart, popup and json unset.
	 */
	public BarChartRelative(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);

	}

	public BarChartRelative(Context context, AttributeSet attrs) {
		super(context, attrs);

	}

	public BarChartRelative(Context context) {
		super(context);
		
	}

	/**
	 * The order matters: json must be set before refreshChart reads it, and initViews must run
	 * first because initListener and refreshChart use the views it finds.
	 */
	public BarChartRelative(Context context, String title,JSONObject object) {
		super(context);
		this.mContext = context;
		this.json = object;
		initViews(title);
		initListener();
		refreshChart(chart);
		setBarChart(chart);

	}

	private void initViews(String title) {
		// Inflating with this as root attaches the layout's children to this view and returns it,
		// so the lookups below search this layout.
		View view = LayoutInflater.from(mContext).inflate(
				R.layout.fragment_managerwork, this);
		chart = (BarChart) view.findViewById(R.id.chart);
		// This local title view is not the tv field, which is assigned below as the popup trigger.
		TextView tv = (TextView) view.findViewById(R.id.main_tittle);
		tv.setText(title);
		ImageView imageview = (ImageView) view
				.findViewById(R.id.work_tv_work);
		imageview.setImageResource(R.mipmap.custom_rank);
		tittleTime = (TextView) view.findViewById(R.id.main_tittletime);

		SimpleDateFormat datafFormat = new SimpleDateFormat("yyyy年MM月");

		tittleTime.setText(datafFormat.format(new Date(System.currentTimeMillis())));

		// popwindow控件
		this.tv = (TextView) view.findViewById(R.id.fl_tv);
		this.divider = view.findViewById(R.id.manager_divider);
		this.ivArrow = (ImageView) view.findViewById(R.id.iv_arrow_funnel);
		// Inflated without a parent because it becomes the PopupWindow's content, not part of this
		// layout.
		popView = LayoutInflater.from(mContext).inflate(
				R.layout.layout_pop_manager, null, false);

		mPopupWindow = new PopupWindow(popView, LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT, true);
		mPopupWindow.setTouchable(true);
		mPopupWindow.setFocusable(true);
		mPopupWindow.setOutsideTouchable(true);
		// A background drawable with no bitmap; PopupWindow needs some background for outside
		// touches to dismiss it on older Android versions.
		mPopupWindow.setBackgroundDrawable(new BitmapDrawable(getResources(),
				(Bitmap) null));
		// Runs however the popup closes, so Cancel, OK and outside taps all restore the gray
		// state.
		mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			// 关闭时恢复箭头和文字颜色
			public void onDismiss() {
				ivArrow.setImageResource(R.mipmap.main_arrow_bottom_gray);
				BarChartRelative.this.tv.setTextColor(Color.rgb(128, 128, 128));
			}
		});

		final MyGridView grid = (MyGridView) popView
				.findViewById(R.id.pop_gridf);
		// The order here must match the switch in onItemClick: position 0 maps to TODAY and
		// position 7 to LAST_YEAR.
		ArrayList<String> data = new ArrayList<String>();
		data.add("今天");
		data.add("本周");
		data.add("本月");
		data.add("今年");
		data.add("昨天");
		data.add("上周");
		data.add("上月");
		data.add("去年");
		final ManagerGridAdapter adapter = new ManagerGridAdapter(mContext,
				data);
		grid.setAdapter(adapter);

		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The adapter is given the tapped position and refreshed so the grid redraws its
				// cells.
				adapter.setSelection(position);
				adapter.notifyDataSetChanged();
				// A tap only records the range and sends no request until OK. Cancel leaves the
				// recorded value in place, so a later OK still uses it, and any other position
				// keeps the previous value.
				switch (position) {
				case 0:
					statDate = "TODAY";
					break;
				case 1:
					statDate = "THIS_WEEK";
					break;
				case 2:
					statDate = "THIS_MONTH";
					break;
				case 3:
					statDate = "THIS_YEAR";
					break;
				case 4:
					statDate = "YESTERDAY";
					break;
				case 5:
					statDate = "LAST_WEEK";
					break;
				case 6:
					statDate = "LAST_MONTH";
					break;
				case 7:
					statDate = "LAST_YEAR";
					break;

				default:
					break;
				}
			}
		});
		btnCancle = (Button) popView.findViewById(R.id.manager_cancle);
		btnOk = (Button) popView.findViewById(R.id.manager_ok);

	}

	private void initListener() {
		// The label and the arrow open the same popup below the divider and switch to the blue
		// active look, which the dismiss listener reverts.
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
				// The request is asynchronous, so the popup closes at once and the chart updates
				// when the response arrives.
				initData();

				if (mPopupWindow.isShowing() && mPopupWindow != null) {
					mPopupWindow.dismiss();
				}
			}
		});

	}

	/** 按所选时间请求数据 会改变x轴的值 */
	private void initData() {
		// A new list is built per request. On success it replaces Global.CHARTDATA_Y, so later
		// instances with the same portal and range reuse its values.
		final List<BarEntry> list_y = new ArrayList<BarEntry>();
		// Only this user-chosen reload sets BG_TOP priority; the first load in refreshChart keeps
		// the default.
		CommonRequestParams rp = new CommonRequestParams(
				UrlUtil.getUrl("customUserPortal/fetchCustomUserPortalInfo"));
		rp.setPriority(Priority.BG_TOP);
		// The key is computed before the request is sent, so the cache is labelled with the
		// requested range even if statDate changes before the reply. Example: portal p1 with
		// THIS_MONTH gives p1|THIS_MONTH.
		final String key = cacheKey(statDate);
		rp.addQueryStringParameter("statDate", statDate);
		try {
			// Without a userPortal entry the parameter is left out and the key's portal part is
			// empty, e.g. |THIS_WEEK.
			if(json.has("userPortal")){
				String id = json.getString("userPortal");
				rp.addQueryStringParameter("userPortal", id);
			}			
		} catch (Exception e) {
			e.printStackTrace();
		}
		x.http().post(rp, new Callback.CommonCallback<String>() {

			@Override
			public void onSuccess(String result) {
				try {
					// Made visible first, undoing a hide left by an earlier failed request.
					chart.setVisibility(View.VISIBLE);
					JSONObject jsonObject = new JSONObject(result);
					JSONArray data = jsonObject.getJSONArray("data");

					XAxis xAxis = chart.getXAxis();
					xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
					xAxis.setDrawGridLines(false);
					// One label per bar, e.g. five items give labels at x = 0 to 4.
					xAxis.setLabelCount(data.length());
					final List<String> list_x = new ArrayList<String>();

					// Example: data [{name:A,data:12},{name:B,data:7}] becomes entries (0,12) and
					// (1,7) with labels A and B; a missing or non-numeric field throws and ends
					// parsing.
					for (int i = 0; i < data.length(); i++) {
						JSONObject item = data.getJSONObject(i);
						list_y.add(new BarEntry(i, item.getInt("data")));
						list_x.add(item.getString("name"));

					}

					xAxis.setValueFormatter(new IAxisValueFormatter() {
						@Override
						public String getFormattedValue(float value, AxisBase axis) {

							// The axis value is a bar's x, which equals its index in list_x, so
							// truncating it to int picks that bar's name.
							return list_x.get((int) value);
						}
					});

					// Reached only after every item parsed, so the shared cache and its key never
					// hold a partial list.
					Global.CHARTDATA_Y = list_y;
					chartDataKey = key;

					BarDataSet barDataSet = new BarDataSet(list_y, "目标业绩");
					barDataSet.setColors(chart_Colors);
					barDataSet.setValueTextSize(16f);
					barDataSet.setValueTextColor(Color.rgb(200, 30, 30));
					List<IBarDataSet> barDataSets = new ArrayList<IBarDataSet>();
					barDataSets.add(barDataSet);

					BarData barData = new BarData(barDataSets);
					// Bars are 0.6 x-units wide on a spacing of 1, leaving a 0.4 gap; the
					// animation then grows the values over one second with no horizontal
					// animation.
					barData.setBarWidth(0.6f);
					chart.setData(barData);
					chart.animateXY(0, 1000);

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onError(Throwable ex, boolean isOnCallback) {
				// INVISIBLE keeps the chart's space in the layout while the failed request leaves
				// nothing new to draw.
				chart.setVisibility(View.INVISIBLE);

			}

			@Override
			public void onCancelled(Callback.CancelledException cex) {

			}

			@Override
			public void onFinished() {

			}
		});
	}

	/** 无缓存数据时请求数据，否则直接使用 Global.CHARTDATA_Y */
	private void refreshChart(final BarChart chart) {

		final List<BarEntry> list_y = new ArrayList<BarEntry>();

		// Global.CHARTDATA_Y is shared by every instance. When it was filled for this portal and
		// range, this instance draws the cached values without requesting.
		if (Global.CHARTDATA_Y.size() == 0
				|| !cacheKey(json.optString("statDate")).equals(chartDataKey)) {
			// chartDataKey is null before any load, so the first instance always requests.
			// Example: after a user picks THIS_MONTH for p1 the key is p1|THIS_MONTH, so a new
			// instance whose JSON says p1 and TODAY requests again.
			CommonRequestParams rp = new CommonRequestParams(
					UrlUtil.getUrl("customUserPortal/fetchCustomUserPortalInfo"));

			try {
				if(json.has("userPortal")){
					String id = json.getString("userPortal");
					rp.addQueryStringParameter("userPortal", id);
				}
				if(json.has("statDate")){
					// Stores the initial range in the field so OK without a tap reuses it.
					statDate = json.getString("statDate");
					rp.addQueryStringParameter("statDate", statDate);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			x.http().post(rp, new Callback.CommonCallback<String>() {

				@Override
				public void onSuccess(String result) {
					try {
						chart.setVisibility(View.VISIBLE);
						JSONObject jsonObject = new JSONObject(result);
						JSONArray data = jsonObject.getJSONArray("data");

						XAxis xAxis = chart.getXAxis();
						xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
						xAxis.setDrawGridLines(false);
						xAxis.setLabelCount(data.length());
						final List<String> list_x = new ArrayList<String>();

						for (int i = 0; i < data.length(); i++) {
							JSONObject item = data.getJSONObject(i);
							list_y.add(new BarEntry(i, item
									.getInt("data")));
							list_x.add(item.getString("name"));

						}

						xAxis.setValueFormatter(new IAxisValueFormatter() {
							@Override
							public String getFormattedValue(float value, AxisBase axis) {

								return list_x.get((int) value);
							}
						});

						Global.CHARTDATA_Y = list_y;
						// Recomputed from the same JSON used for the check above, so a later
						// instance with this portal and range finds a match.
						chartDataKey = cacheKey(json.optString("statDate"));

						BarDataSet barDataSet = new BarDataSet(list_y, "目标业绩");
						barDataSet.setColors(chart_Colors);
						barDataSet.setValueTextSize(16f);
						barDataSet.setValueTextColor(Color.rgb(200, 30, 30));
						List<IBarDataSet> barDataSets = new ArrayList<IBarDataSet>();
						barDataSets.add(barDataSet);

						BarData barData = new BarData(barDataSets);
						barData.setBarWidth(0.6f);
						chart.setData(barData);
						chart.animateXY(0, 1000);

					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				@Override
				public void onError(Throwable ex, boolean isOnCallback) {
					chart.setVisibility(View.INVISIBLE);
				}

				@Override
				public void onCancelled(Callback.CancelledException cex) {

				}

				@Override
				public void onFinished() {

				}
			});
		} else {
			// No request is made here, so statDate is filled from the JSON for a later OK; it is
			// null when the JSON has no statDate entry.
			statDate = json.optString("statDate", null);
			// Draws the shared cached entries directly instead of building a fresh list.
			BarDataSet barDataSet = new BarDataSet(Global.CHARTDATA_Y, "目标业绩");
			barDataSet.setColors(chart_Colors);
			barDataSet.setValueTextSize(16f);
			barDataSet.setValueTextColor(Color.rgb(200, 30, 30));
			List<IBarDataSet> barDataSets = new ArrayList<IBarDataSet>();
			barDataSets.add(barDataSet);

			BarData barData = new BarData(barDataSets);
			barData.setBarWidth(0.6f);
			chart.setData(barData);
			chart.animateXY(0, 1000);
		}

	}

	/**
	 * Joins portal and range with a bar, e.g. p7 and LAST_WEEK give p7|LAST_WEEK; a missing portal
	 * gives an empty first part and a null date becomes the text null.
	 */
	private String cacheKey(String date) {
		return json.optString("userPortal") + "|" + date;
	}

	/**
	 * 初始化柱状图设置
	 */
	private void setBarChart(BarChart barChart) {
		barChart.setDrawBorders(false);// 设置是否绘制表边
		barChart.getDescription().setEnabled(false);

		// Text shown while the chart has no data, such as before the first response arrives.
		barChart.setNoDataText(mContext.getString(R.string.norecord));
		barChart.setDrawGridBackground(false);
		barChart.setGridBackgroundColor(Color.rgb(239, 240, 244));

		// With touch disabled the chart takes no taps or gestures.
		barChart.setTouchEnabled(false);
		barChart.setDragEnabled(false);
		barChart.setScaleEnabled(false);
		barChart.setPinchZoom(true);

		barChart.setDrawBarShadow(false);// 设置是否绘制每一条数据的阴影

		Legend mLegend = barChart.getLegend();// 设置比例图标示
		mLegend.setEnabled(false);
		// 设置Y轴固定数值
		YAxis axisLeft = barChart.getAxisLeft();
		// About three left-axis labels; false lets the library choose their spacing instead of
		// forcing exactly three.
		axisLeft.setLabelCount(3, false);
		// Leaves 15 percent of the axis range free above the tallest bar so the value text fits.
		axisLeft.setSpaceTop(15f);

		YAxis axisRight = barChart.getAxisRight();
		// Only the left axis is drawn.
		axisRight.setEnabled(false);
		// The left axis minimum is not pinned to zero and may follow the data.
		axisLeft.setStartAtZero(false);
	}

}
