/*
 * Renders one workbench card as a line, bar, funnel or gauge chart below a shared title and filter
 * panel, and turns filter selections into search parameters for the owner to reload data. A caller
 * passes a chart model to one of the four set methods, which stores it in the shared model field,
 * shows only the matching chart and fills it. When the filter panel is confirmed, the model's
 * runtime type picks the load method, which rebuilds the model's searchParameters from the chosen
 * conditions and passes the same model to the handler registered through the matching bind method.
 * Nothing reloads unless that handler is bound, and conditions are dropped silently if the stored
 * model is of another type.
 */
package com.talvidor.crmv.views

import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.github.mikephil.charting.charts.BarChart
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.components.AxisBase
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.data.BarData
import com.github.mikephil.charting.data.BarDataSet
import com.github.mikephil.charting.data.BarEntry
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.formatter.IAxisValueFormatter
import com.talvidor.crmv.R
import com.talvidor.crmv.bean.FunnelBean
import com.talvidor.crmv.extents.parseString
import com.talvidor.crmv.extents.toMap
import com.talvidor.crmv.helper.DeviceHelper
import com.talvidor.crmv.viewModels.WorkbenchItemBarChartModel
import com.talvidor.crmv.viewModels.WorkbenchItemBaseModel
import com.talvidor.crmv.viewModels.WorkbenchItemFunnelChartModel
import com.talvidor.crmv.viewModels.WorkbenchItemGaguesChartModel
import com.talvidor.crmv.viewModels.WorkbenchItemLineChartModel
import com.talvidor.crmv.widget.FunnelTwoView

import java.math.BigDecimal
import java.util.ArrayList

import org.json.JSONObject

/**
 * The card inflates its own layout in both constructors, so every child reference is set before
 * any public method can run.
 */
class WorkbenchItemChartView: RelativeLayout {

    /**
     * Holds the last model given to a set method, and its runtime type decides which load method a
     * filter confirm runs, so only one chart kind is active at a time.
     */
    private var model: WorkbenchItemBaseModel? = null
    var isLast: Boolean = false
        set(value) {
            // Adds bottom padding only to the last card in a list: setting true makes the bottom
            // getPxi(10f), and setting false makes it 0, while the other three sides keep their
            // current values.
            setPadding(paddingLeft, paddingTop, paddingRight, if(value) getPxi(10f) else 0)
            field = value
        }
    private var titleView: WorkbenchItemTitleView? = null
    private var lineChart: LineChart? = null
    private var barChart: BarChart? = null
    private var funnelChart: FunnelTwoView? = null
    private var filterView: ListFilterView? = null
    private var gaugesChart: EchartView? = null
    private var fatherLabel: LinearLayout? = null
    private var mubiao: TextView? = null
    private var wancheng: TextView? = null

    /**
     * Callbacks supplied by the owner through the bind methods; while one is null, confirming the
     * filter for that chart kind updates the model's parameters but starts no load.
     */
    private var loadLineChartDataHandle: ((WorkbenchItemLineChartModel)->Unit)? = null
    private var loadBarChartDataHandle: ((WorkbenchItemBarChartModel)->Unit)? = null
    private var loadFunnelChartDataHandle: ((WorkbenchItemFunnelChartModel)->Unit)? = null
    private var loadGaugesChartDataHandle: ((WorkbenchItemGaguesChartModel)->Unit)? = null
    /**
     * Set after the first automatic funnel load so that later calls to setFunnelChartModel on this
     * view do not start that load again.
     */
    private var isDidInit = false

    constructor(context: Context): super(context) {
        initLayout(context)
    }
    constructor(context: Context, attrs: AttributeSet): super(context, attrs) {
        initLayout(context)
    }

    /**
     * Runs when the filter panel confirms; the list holds whatever the panel passes back, and only
     * JSONObject entries are later read by the load methods.
     */
    private val filterViewConfirmHandle: (List<*>) -> Unit = {
        titleView?.setIsSelectedFilter(false)
        when(model) {
            is WorkbenchItemLineChartModel -> {
                loadLineChartDataEvent(it)
            }
            is WorkbenchItemBarChartModel -> {
                loadBarChartDataEvent(it)
            }
            is WorkbenchItemFunnelChartModel -> {
                loadFunnelChartDataEvent(it)
            }
            is WorkbenchItemGaguesChartModel -> {
                loadGaugesChartDataEvent(it)
            }
            else -> {}
        }
    }

    /**
     * Inflates with this view as the root and attaches to it, then looks up the children; the safe
     * casts leave a field null if an id resolves to another type, and every later call through
     * that field does nothing.
     */
    private fun initLayout(context: Context) {
        LayoutInflater.from(context).inflate(R.layout.workbench_item_chart_view, this)
        titleView = findViewById<View>(R.id.title_view) as? WorkbenchItemTitleView
        lineChart = findViewById<View>(R.id.line_chart) as? LineChart
        barChart = findViewById<View>(R.id.bar_chart) as? BarChart
        funnelChart = findViewById<View>(R.id.funnel_chart) as? FunnelTwoView
        filterView = findViewById<View>(R.id.filter_view) as? ListFilterView
        gaugesChart = findViewById(R.id.gauges_chart)
        fatherLabel = findViewById(R.id.fatherLabel)
        mubiao = findViewById(R.id.mubiao)
        wancheng = findViewById(R.id.wancheng)

        // The title's filter toggle shows or hides the filter panel, reading the title's selected
        // state each time it is tapped.
        titleView?.bindFilter {
            filterView?.visibility = if(titleView?.isSelectedFilter() == true) View.VISIBLE else View.GONE
        }
        // The confirm handler is a property initialised before the constructor body calls
        // initLayout, so it is already set when it is passed here.
        filterView?.bindConfirm(filterViewConfirmHandle)
        filterView?.solveScrollConflict()
    }
    /**
     * Shows the line chart, hides the other three charts and the target labels, and fills the line
     * chart from the model's items; the filter panel is filled only when the model has a condition
     * list.
     */
    fun setLineChartModel(model: WorkbenchItemLineChartModel) {
        this.model = model
        lineChart?.visibility = View.VISIBLE
        barChart?.visibility = View.GONE
        funnelChart?.visibility = View.GONE
        gaugesChart?.visibility = View.GONE
        fatherLabel?.visibility = View.GONE
        titleView?.model = model.titleModel
        setLineChartContent(model.itemList)
        // The panel width is the device width less 60, as returned by DeviceHelper.getWidth.
        if(model.filterConditionList != null) {
            filterView?.setContentWidth(DeviceHelper.getWidth(context) - 60)
            filterView?.setModelList(model.filterConditionList)
            filterView?.clearBottomSpace()
        }
    }
    fun setBarChartModel(model: WorkbenchItemBarChartModel) {
        this.model = model
        barChart?.visibility = View.VISIBLE
        lineChart?.visibility = View.GONE
        funnelChart?.visibility = View.GONE
        gaugesChart?.visibility = View.GONE
        fatherLabel?.visibility = View.GONE
        titleView?.model = model.titleModel
        setBarChartContent(model.itemList)
        if(model.filterConditionList != null) {
            filterView?.setContentWidth(DeviceHelper.getWidth(context) - 60)
            filterView?.setModelList(model.filterConditionList)
            filterView?.clearBottomSpace()
        }
    }
    /**
     * Shows the web-based gauge and its label row, writes the target and completion figures, then
     * reloads the gauge page; the gauge value reaches the page only after it has finished loading.
     */
    fun setGaugesChartModel(model: WorkbenchItemGaguesChartModel) {
        this.model = model
        lineChart?.visibility = View.GONE
        barChart?.visibility = View.GONE
        funnelChart?.visibility = View.GONE
        gaugesChart?.visibility = View.VISIBLE
        fatherLabel?.visibility = View.VISIBLE
        var mubiaoText: String = model.mubiao.toString()
        // Reparsing the text through BigDecimal removes exponent notation, so a Double that prints
        // as 1.0E7 is shown as 10000000.
        mubiaoText = BigDecimal(mubiaoText).toPlainString()
        var wanchengText: String = model.wancheng.toString()
        wanchengText = BigDecimal(wanchengText).toPlainString()
        mubiao?.text = ("目标：$mubiaoText")
        wancheng?.text = ("完成：$wanchengText" )
        // The client is attached right after this call, and it is the client that pushes
        // model.value into the page when loading finishes, because the page's script has to exist
        // before it can take the option.
        gaugesChart?.loadUrl("file:///android_asset/echarts.html")
        gaugesChart?.setWebViewClient(object :WebViewClient(){
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                gaugesChart?.refreshEchartsWithOptionForGauge(model.value.toString())
            }
        })
        titleView?.model = model.titleModel
        if(model.filterConditionList != null) {
            filterView?.setContentWidth(DeviceHelper.getWidth(context) - 60)
            filterView?.setModelList(model.filterConditionList)
            filterView?.clearBottomSpace()
        }
    }
    /**
     * Unlike the line and bar setters, this one fills the filter panel only when the condition
     * list is non-empty, not just non-null.
     */
    fun setFunnelChartModel(model: WorkbenchItemFunnelChartModel) {
        this.model = model
        funnelChart?.visibility = View.VISIBLE
        lineChart?.visibility = View.GONE
        barChart?.visibility = View.GONE
        gaugesChart?.visibility = View.GONE
        fatherLabel?.visibility = View.GONE
        titleView?.model = model.titleModel
        setFunnelChartContent(model.itemList)
        if(model.filterConditionList.isNotEmpty()) {
            filterView?.setContentWidth(DeviceHelper.getWidth(context) - 60)
            filterView?.setModelList(model.filterConditionList)
            filterView?.clearBottomSpace()
        }

        // For the money statistics type, the first call builds a default query from each
        // condition's searchCondition and loads at once, without waiting for a filter confirm;
        // conditions whose searchCondition is null are skipped.
        if(model.dataType == WorkbenchItemFunnelChartModel.DataType.CHANCE_MONEY_STAT && !isDidInit && model.filterConditionList.isNotEmpty()) {
            val searchConditionList: MutableList<Any> = mutableListOf()
            model.filterConditionList.forEach {
                it.searchCondition?.let { condition -> searchConditionList.add(condition) }
            }

            loadFunnelChartDataEvent(searchConditionList)
            isDidInit = true
        }
    }

    /**
     * Each bind call replaces the handler stored before it, so only the latest handler for a chart
     * kind is invoked.
     */
    fun bindLoadLineChartData(handle: (WorkbenchItemLineChartModel)->Unit) {
        loadLineChartDataHandle = handle
    }
    fun bindLoadBarChartData(handle: (WorkbenchItemBarChartModel)->Unit) {
        loadBarChartDataHandle = handle
    }
    fun bindLoadFunnelChartData(handle: (WorkbenchItemFunnelChartModel)->Unit) {
        loadFunnelChartDataHandle = handle
    }
    fun bindLoadGaugesChartData(handle: (WorkbenchItemGaguesChartModel)->Unit) {
        loadGaugesChartDataHandle = handle
    }
    /**
     * Applies fixed styling, then plots one point per item, using the item's list index as its x
     * value.
     */
    private fun setLineChartContent(itemList: List<WorkbenchItemLineChartModel.ItemModel>) {
        lineChart?.axisLeft?.setDrawGridLines(false)
        lineChart?.axisRight?.isEnabled = false
        lineChart?.animateXY(500, 500)
        lineChart?.setExtraBottomOffset(10f)
        lineChart?.setExtraTopOffset(35f)

        // The description is taken from the stored model, so the model field must be set before
        // this runs, as setLineChartModel does.
        lineChart?.description?.text = (model as? WorkbenchItemLineChartModel)?.chartDescription ?: ""
        lineChart?.description?.textAlign = Paint.Align.CENTER
        lineChart?.description?.textSize = 14f
        lineChart?.legend?.isEnabled = false
        val labelValues = mutableListOf<String>()
        val lineValues = mutableListOf<Double>()
        for(item in itemList) {
            labelValues.add(item.title)
            lineValues.add(item.value)
        }
        val lineDataItems = lineValues.mapIndexed { index, value -> Entry(index.toFloat(), value.toFloat())}
        val lineDataSet = LineDataSet(lineDataItems, "")
        lineDataSet.mode = LineDataSet.Mode.HORIZONTAL_BEZIER
        lineChart?.data = LineData(lineDataSet)
        lineChart?.xAxis?.position = XAxis.XAxisPosition.BOTTOM
        // A granularity of 1 keeps x ticks on whole numbers; a tick at 1.5 would truncate to index
        // 1 in the formatter and repeat that label.
        lineChart?.xAxis?.granularity = 1f
        lineChart?.xAxis?.setDrawGridLines(false)
        // X axis shows the item titles by index
        lineChart?.xAxis?.valueFormatter = object : IAxisValueFormatter {
            override fun getFormattedValue(value: Float, axis: AxisBase?): String {
                return labelValues.getOrNull(value.toInt()) ?: ""
            }
        }
        lineChart?.axisLeft?.removeAllLimitLines()
        lineChart?.axisLeft?.setDrawLimitLinesBehindData(true)
    }
    /**
     * Builds one bar per item, using the item's index as x, and draws each bar's value above it in
     * red.
     */
    private fun setBarChartContent(itemList: List<WorkbenchItemBarChartModel.ItemModel>) {
        val labelValues = mutableListOf<String>()
        val barValues = mutableListOf<Double>()
        for(item in itemList) {
            labelValues.add(item.title)
            barValues.add(item.value)
        }
        val barDataItems = barValues.mapIndexed { index, value -> BarEntry(index.toFloat(), value.toFloat())}
        val barDataSet = BarDataSet(barDataItems, "")
        barDataSet.setDrawValues(true)
        barDataSet.valueTextSize = 15f
        barDataSet.valueTextColor = Color.RED

        // MPAndroidChart cycles the data set colors by entry, so bars alternate between these two
        // colors.
        barDataSet.colors = listOf(
            Color.rgb(217, 159, 62),
            Color.rgb(72, 218, 240)
        )

        val barChartData = BarData(barDataSet)
        // Bars take 0.4 of the one-unit gap between x positions, which leaves space between
        // neighbouring bars.
        barChartData.barWidth = 0.4f
        barChart?.data = barChartData
        barChart?.description?.text = (model as? WorkbenchItemBarChartModel)?.chartDescription ?: ""
        // Right-aligned text ends at half of the width less 20; for example a width of 1080 gives
        // (1080 - 20) / 2 = 530 with integer division, then 530f.
        barChart?.description?.setPosition(((DeviceHelper.getWidth(context) - 20) / 2).toFloat(), 10f)
        barChart?.description?.textAlign = Paint.Align.RIGHT
        barChart?.legend?.isEnabled = false

        barChart?.axisRight?.isEnabled = false
        barChart?.axisLeft?.axisMinimum = 0f
        // Leave 10% headroom above the highest bar
        barChart?.axisLeft?.mAxisRange = (barChart?.axisLeft?.axisMaximum ?: 0f) * 1.1f
        barChart?.axisLeft?.setDrawGridLines(false)

        barChart?.xAxis?.position = XAxis.XAxisPosition.BOTTOM
        barChart?.xAxis?.textColor = Color.rgb(136, 137, 139)
        barChart?.xAxis?.granularity = 1f
        // X axis shows the item titles by index
        barChart?.xAxis?.valueFormatter = object : IAxisValueFormatter {
            override fun getFormattedValue(value: Float, axis: AxisBase?): String {
                return labelValues.getOrNull(value.toInt()) ?: ""
            }
        }
        barChart?.xAxis?.setDrawGridLines(false)
        barChart?.animateY(500)
    }
    /**
     * Scales every item against the first item to get whole-number percentages for the funnel
     * widths, and gives each stage a color taken from its index.
     */
    private fun setFunnelChartContent(itemList: List<WorkbenchItemFunnelChartModel.ItemModel>) {
        val percentList = mutableListOf<Int>()
        val colorList = mutableListOf<String>()
        val labelList = mutableListOf<FunnelBean>()
        // With an empty list this defaults to 1.0, but the loop below then has nothing to scale.
        val firstValue = itemList.firstOrNull()?.value ?: 1.0

        for((index, itemModel) in itemList.withIndex()) {
            // For values [200, 50, 30] the percentages are 100.0, 25.0 and 15.0, and toInt
            // truncates any fraction, so 12.9 becomes 12.
            val percentage = itemModel.value / firstValue * 100.0
            val funnelBean = FunnelBean()
            funnelBean.name = itemModel.title
            funnelBean.value = percentage.toInt()
            funnelBean.realValue = itemModel.realValue.toInt()
            funnelBean.itemId = itemModel.itemId

            percentList.add(percentage.toInt())
            colorList.add(getRandColorCode(index))
            labelList.add(funnelBean)
        }
        // The casts rely on mutableListOf returning an ArrayList, which the funnel's setData
        // takes.
        funnelChart?.setData(percentList, colorList as ArrayList<String>, labelList as ArrayList<FunnelBean>)
    }

    /**
     * Builds a name-to-value map from the JSONObject conditions; if two conditions share a
     * searchFieldName, the later one wins. The map replaces the model's previous parameters
     * entirely before the handler runs.
     */
    internal fun loadLineChartDataEvent(searchConditions: List<*>) {
        val model = (model as? WorkbenchItemLineChartModel) ?: return
        val searchParameters = mutableMapOf<String, Any>()
        for(item in searchConditions) {
            val searchCondition = item as? JSONObject ?: continue
            searchParameters[searchCondition.parseString("searchFieldName")] = searchCondition.parseString("searchFieldValue")
        }
        model.searchParameters = searchParameters
        this.model = model
        loadLineChartDataHandle?.invoke(model)
    }
    /**
     * Works like the line version, and a custom ranking model also sends its userPortal, which
     * overrides any condition with that same name.
     */
    internal fun loadBarChartDataEvent(searchConditions: List<*>) {
        val model = (model as? WorkbenchItemBarChartModel) ?: return
        val searchParameters = mutableMapOf<String, Any>()
        for(item in searchConditions) {
            val searchCondition = item as? JSONObject ?: continue
            searchParameters[searchCondition.parseString("searchFieldName")] = searchCondition.parseString("searchFieldValue")
        }
        if(model.dataType == WorkbenchItemBarChartModel.DataType.CUSTOM_RANKING) {
            searchParameters["userPortal"] = model.userPortal
        }
        model.searchParameters = searchParameters
        this.model = model
        loadBarChartDataHandle?.invoke(model)
    }
    /**
     * The moduleId and groupField defaults are written before the conditions, so a condition with
     * either name overrides them.
     */
    internal fun loadFunnelChartDataEvent(searchConditions: List<*>) {
        val model = (model as? WorkbenchItemFunnelChartModel) ?: return
        val searchParameters = mutableMapOf<String, Any>()
        searchParameters["moduleId"] = "sale_chance"
        searchParameters["groupField"] = "followPhase"
        for(item in searchConditions) {
            val searchCondition = item as? JSONObject ?: continue
            searchParameters[searchCondition.parseString("searchFieldName")] = searchCondition.parseString("searchFieldValue")
        }
        // A missing or blank statField is removed, and the request then carries no statType; any
        // non-empty statField also gets statType sum, so {statField: amount} becomes {statField:
        // amount, statType: sum}.
        if((searchParameters["statField"] as? String ?: "").isEmpty()) {
            searchParameters.remove("statField")
        } else {
            searchParameters["statType"] = "sum"
        }
        model.searchParameters = searchParameters
        this.model = model
        loadFunnelChartDataHandle?.invoke(model)
    }
    /**
     * Fills in statDate and userPortalDetail when the conditions leave them out, then hands the
     * model to the gauge handler.
     */
    internal fun loadGaugesChartDataEvent(searchConditions: List<*>) {
        System.out.print(searchConditions)
        val model = (model as? WorkbenchItemGaguesChartModel) ?: return
        val searchParameters = mutableMapOf<String, Any>()
        for(item in searchConditions) {
            val searchCondition = item as? JSONObject ?: continue
            searchParameters[searchCondition.parseString("searchFieldName")] = searchCondition.parseString("searchFieldValue")
        }

        // A statDate given by the conditions is kept, even if it is empty; THIS_YEAR is used only
        // when the key is absent.
        if (!searchParameters.keys.contains("statDate")){
            searchParameters["statDate"] = "THIS_YEAR"
        }

        // The default takes the value of the first entry, in iteration order, of the map built
        // from the model's first userPortalDetail element, so that list needs at least one element
        // here; an empty map gives an empty string.
        if (!searchParameters.keys.contains("userPortalDetail")){
            var map: Map<String, Any> = model.userPortalDetail[0].toMap()
            var value: String = ""
            for ((key, entryValue) in map.entries){
                value = entryValue.toString()
                break
            }

            searchParameters["userPortalDetail"] = value
        }

        model.searchParameters = searchParameters
        this.model = model
        loadGaugesChartDataHandle?.invoke(model)
    }

    /**
     * Returns a #RRGGBB string from a cycle of eight entries picked by i % 8, so index 9 gets the
     * same color as index 1. Index 6 keeps the 00 defaults and gives #000000, and a negative i
     * matches no branch and gives the same result.
     */
    fun getRandColorCode(i: Int): String {
        var r = "00"
        var g = "00"
        var b = "00"

        when (i % 8) {
            0->{
                r = Integer.toHexString(0x93).uppercase()
                g = Integer.toHexString(0xBD).uppercase()
                b = Integer.toHexString(0xA1).uppercase()
            }
            1->{
                r = Integer.toHexString(0x61).uppercase()
                g = Integer.toHexString(0x90).uppercase()
                b = Integer.toHexString(0x71).uppercase()
            }
            2->{
                r = Integer.toHexString(0xB3).uppercase()
                g = Integer.toHexString(0x8E).uppercase()
                b = Integer.toHexString(0x29).uppercase()
            }
            3->{
                r = Integer.toHexString(0xCF).uppercase()
                g = Integer.toHexString(0x77).uppercase()
                b = Integer.toHexString(0x59).uppercase()
            }
            4->{
                r = Integer.toHexString(0xC6).uppercase()
                g = Integer.toHexString(0x38).uppercase()
                b = Integer.toHexString(0x21).uppercase()
            }
            5->{
                r = Integer.toHexString(0x3A).uppercase()
                g = Integer.toHexString(0x3A).uppercase()
                b = Integer.toHexString(0x3A).uppercase()
            }
            6->{
            }
            7->{
                r = Integer.toHexString(0xFA).uppercase()
                g = Integer.toHexString(0xD8).uppercase()
                b = Integer.toHexString(0x60).uppercase()
            }
        }
        return "#$r$g$b"
    }

    /**
     * Turns a dp size into whole pixels for this view's context through DeviceHelper.getPixel; the
     * isLast padding uses it.
     */
    private fun getPxi(dpValue: Float) = DeviceHelper.getPixel(context, dpValue)
}
