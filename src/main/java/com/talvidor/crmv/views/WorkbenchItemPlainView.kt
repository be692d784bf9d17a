/*
 * A workbench card view that inflates a title bar, a content area and a filter panel, then shows
 * one of three model kinds: plain items as a list or a three-column grid, proportion items as a
 * grid, or a bulletin as three text labels. The host wires behaviour through the bind methods, and
 * any callback left unbound is skipped by safe calls. The title bar's refresh and the filter
 * panel's confirm both dispatch on the runtime type of the last model set. Filter confirmation
 * first writes search conditions or parameters into that model and then hands it to the host's
 * load callback, so a set*Model call must come before any confirm.
 */
package com.talvidor.crmv.views

import android.content.Context
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import com.talvidor.crmv.R
import com.talvidor.crmv.adapter.HomeTodaySchudeListViewAdapter
import com.talvidor.crmv.extents.parseString
import com.talvidor.crmv.helper.DeviceHelper
import com.talvidor.crmv.viewModels.FilterItemChooseModel
import com.talvidor.crmv.viewModels.FilterItemData
import com.talvidor.crmv.viewModels.WorkbenchItemBaseModel
import com.talvidor.crmv.viewModels.WorkbenchItemNewBulletinModel
import com.talvidor.crmv.viewModels.WorkbenchItemPlainModel
import com.talvidor.crmv.viewModels.WorkbenchItemProportionModel
import com.talvidor.crmv.viewModels.WorkbenchItemStyle
import java.util.Date
import org.json.JSONObject

/**
 * 工作台通用单元
 */
class WorkbenchItemPlainView : RelativeLayout {

    /**
     * Invoked only from the title bar's more action, and only while the current model is a plain
     * model.
     */
    private var moreBlock: ((WorkbenchItemPlainModel) -> Unit)? = null

    fun bindPopMoreVc(handle: (WorkbenchItemPlainModel) -> Unit) {
        moreBlock = handle
    }

    /**
     * Receives the tapped item and its adapter position; only the LIST style of a plain model
     * calls it.
     */
    private var clickItemHandle: ((WorkbenchItemPlainModel.ItemModel, Int) -> Unit)? = null

    fun bindClickItem(handle: (WorkbenchItemPlainModel.ItemModel, Int) -> Unit) {
        clickItemHandle = handle
    }

    /**
     * Passes the filter panel's title text and data on to the host without changing them.
     */
    private var resretTitleBlock: ((String, List<FilterItemData>) -> Unit)? = null

    fun bindTitleUpdate(handle: (String, List<FilterItemData>) -> Unit) {
        resretTitleBlock = handle
    }

    /**
     * Fired by cells of the plain grid; the list style uses clickItemHandle instead.
     */
    private var selectPlainItemHandle: ((WorkbenchItemPlainModel.ItemModel) -> Unit)? = null

    fun bindSelectPlainItem(handle: (WorkbenchItemPlainModel.ItemModel) -> Unit) {
        selectPlainItemHandle = handle
    }

    private var selectProportionItemHandle: ((WorkbenchItemProportionModel.ItemModel) -> Unit)? = null

    fun bindSelectProportionItem(handle: (WorkbenchItemProportionModel.ItemModel) -> Unit) {
        selectProportionItemHandle = handle
    }

    /**
     * Fired when the filter panel asks for a date; setSelectedDate passes a chosen date back into
     * the panel.
     */
    private var filterViewSelectDateHandle: (() -> Unit)? = null

    fun bindFilterViewSelectDate(handle: () -> Unit) {
        filterViewSelectDateHandle = handle
    }

    /**
     * Nullable because each lookup uses a safe cast, which gives null if the id is absent or the
     * view has another type.
     */
    internal var titleView: WorkbenchItemTitleView? = null
    private var contentLayout: RelativeLayout? = null
    private var listView: RecyclerView? = null
    private var filterView: ListFilterView? = null

    private var adapter: HomeTodaySchudeListViewAdapter? = null

    /**
     * Setting true adds a 10dp bottom padding and setting false removes it, while the other three
     * paddings stay as they are.
     */
    var isLast: Boolean
        get() {
            return isLastValue
        }
        set(value) {
            isLastValue = value
            if (value) {
                setPadding(paddingLeft, paddingTop, paddingRight, getPxi(10f))
            } else {
                setPadding(paddingLeft, paddingTop, paddingRight, 0)
            }
        }
    private var isLastValue: Boolean = false

    /**
     * The last model bound by any setter; refresh, more and filter confirm all choose their path
     * by its runtime type.
     */
    internal var model: WorkbenchItemBaseModel? = null

    constructor(context: Context) : super(context) {
        initLayout(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initLayout(context)
    }

    /**
     * Every child reference comes from this inflation, so it must run before any setter; until
     * then the setters do nothing through their null children.
     */
    private fun initLayout(context: Context) {
        val inflater = LayoutInflater.from(context)
        inflater.inflate(R.layout.workbench_item_plain_view, this)

        titleView = this.findViewById<View>(R.id.title_view) as? WorkbenchItemTitleView
        contentLayout = this.findViewById<View>(R.id.content_layout) as? RelativeLayout
        // The list lives inside contentLayout, so any removeAllViews on the content area detaches
        // it, and setPlainModel checks for that.
        listView = contentLayout?.findViewById<View>(R.id.list_schude_view) as RecyclerView?
        val manager = LinearLayoutManager(context)
        manager.orientation = LinearLayoutManager.VERTICAL
        listView?.layoutManager = manager
        filterView = this.findViewById<View>(R.id.filter_view) as? ListFilterView

        // Refresh sends the current model, unchanged, to the load callback for its type; a
        // bulletin model can only reload this way, since filter confirm ignores it.
        titleView?.bindRefresh {
            if (model is WorkbenchItemPlainModel) {
                loadPlainDataHandle?.invoke(model as WorkbenchItemPlainModel)
            } else if (model is WorkbenchItemProportionModel) {
                loadProportionDataHandle?.invoke(model as WorkbenchItemProportionModel)
            } else if (model is WorkbenchItemNewBulletinModel) {
                loadBulletinDataHandle?.invoke(model as WorkbenchItemNewBulletinModel)
            }
        }
        titleView?.bindMore {
            if (model is WorkbenchItemPlainModel) {
                moreBlock?.invoke(model as WorkbenchItemPlainModel)
            }
        }
        // Shows the filter panel while the title bar reports its filter as selected, and hides it
        // otherwise.
        titleView?.bindFilter {
            filterView?.visibility = if (titleView?.isSelectedFilter() == true) {
                View.VISIBLE
            } else {
                View.GONE
            }
        }
        // Property initializers run before a secondary constructor's body, so this handle already
        // exists when initLayout passes it here.
        filterView?.bindConfirm(filterViewConfirmHandle)
        filterView?.bindUpdateTitle { str, datas ->
            resretTitleBlock?.invoke(str, datas)
        }
        filterView?.bindSelectDate {
            filterViewSelectDateHandle?.invoke()
        }
        filterView?.solveScrollConflict()
    }

    // 筛选确认后按单元类型重新加载数据
    private val filterViewConfirmHandle: (List<*>) -> Unit = FilterViewConfirmHandle@{ modelArray ->
        if (model is WorkbenchItemPlainModel) {
            loadPlainDataEvent(modelArray)
        } else if (model is WorkbenchItemProportionModel) {
            loadProportionDataEvent(modelArray)
        }
    }

    /**
     * Binds a plain model, choosing between the RecyclerView list and the grid of cells by its
     * style.
     */
    fun setPlainModel(model: WorkbenchItemPlainModel) {

        this.model = model
        titleView?.model = model.titleModel
        if (model.style == WorkbenchItemStyle.LIST) {
            // A row last bound to a grid unit lost its list with the grid cells, so the cells go
            // and the list comes back.
            listView?.takeIf { it.parent == null }?.let {
                contentLayout?.removeAllViews()
                contentLayout?.addView(it)
            }
            listView?.visibility = View.VISIBLE
            // A new adapter is built on every bind; the click listener captures this model, so a
            // position always indexes this model's itemList.
            adapter = HomeTodaySchudeListViewAdapter(context, model.itemList)
            adapter?.setItemClickListener(object : HomeTodaySchudeListViewAdapter.MyclickListener {
                override fun onItemClickListener(postion: Int) {
                    clickItemHandle?.invoke(model.itemList[postion], postion)
                }
            })
            listView?.setAdapter(adapter)
        } else {
            // The hidden list is then detached as well, because setPlainContent clears the content
            // area.
            listView?.visibility = View.GONE
            setPlainContent(model.itemList)
        }

        // Without filter conditions the panel is left as the previous model configured it.
        if (model.filterConditionList != null) {
            filterView?.setContentWidth(DeviceHelper.getWidth(this.context) - 60)
            filterView?.setModelList(model.filterConditionList!!)
            filterView?.clearBottomSpace()
        }
    }

    /**
     * Replaces the content with three absolutely placed labels: a bold centred title at 0dp, 30dp
     * high; a right-aligned time at 30dp; and the content at 70dp with wrap height and 10dp side
     * and bottom margins. Their widths are the screen width from DeviceHelper minus 20, 30 or 40,
     * passed through getPxi. Clearing the content also detaches the list, which a later LIST bind
     * puts back.
     */
    fun setNewBulletinModel(model: WorkbenchItemNewBulletinModel) {
        this.model = model
        titleView?.model = model.titleModel

        contentLayout?.removeAllViews()

        val listW = (DeviceHelper.getWidth(context) - 20).toFloat()
        val titleLabel = TextView(context)
        titleLabel.text = model.title
        titleLabel.textSize = 17f
        titleLabel.paint.isFakeBoldText = true
        titleLabel.gravity = Gravity.CENTER
        var params = RelativeLayout.LayoutParams(getPxi(listW), getPxi(30f))
        params.leftMargin = getPxi(0f)
        params.topMargin = getPxi(0f)
        contentLayout?.addView(titleLabel, params)

        val timeLabel = TextView(context)
        timeLabel.text = model.time
        timeLabel.gravity = Gravity.RIGHT
        params = RelativeLayout.LayoutParams(getPxi((DeviceHelper.getWidth(context) - 30).toFloat()), getPxi(30f))
        params.leftMargin = getPxi(0f)
        params.topMargin = getPxi(30f)
        contentLayout?.addView(timeLabel, params)

        val contentLabel = TextView(context)
        contentLabel.text = model.content
        params = RelativeLayout.LayoutParams(getPxi((DeviceHelper.getWidth(context) - 40).toFloat()), ViewGroup.LayoutParams.WRAP_CONTENT)
        params.leftMargin = getPxi(10f)
        params.topMargin = getPxi(70f)
        params.bottomMargin = getPxi(10f)
        contentLayout?.addView(contentLabel, params)
    }

    /**
     * Binds a proportion model, which is always laid out as a grid of cells.
     */
    fun setProportionModel(model: WorkbenchItemProportionModel) {
        this.model = model
        titleView?.model = model.titleModel
        setProportionContent(model.itemList)
        // ------------------- 筛选条件 -----------------
        if (model.filterConditionList != null) {
            filterView?.setContentWidth(DeviceHelper.getWidth(this.context) - 60)
            filterView?.setModelList(model.filterConditionList)
            filterView?.clearBottomSpace()

            // Each condition is cast to FilterItemChooseModel, and the first selected option of
            // each one is taken. Later conditions overwrite earlier ones, so with A selecting
            // "Week" and B selecting "Dept" the title shows "Dept".
            val conditionList = model.filterConditionList
            var typeContent = ""
            for (currentModel in conditionList) {
                for (it in (currentModel as FilterItemChooseModel).optionList) {
                    if (it.isSelected) {
                        typeContent = it.text
                        break
                    }
                }
            }
            // An empty result means no option was selected, and the title's filter label is left
            // as it was.
            if (typeContent != "") {
                titleView?.setFilter(typeContent)
            }
        }
    }

    /**
     * Forwards the host's chosen date to the filter panel.
     */
    fun setSelectedDate(date: Date) {
        filterView?.setSelectedDate(date)
    }

    /**
     * Clearing removes the previous cells or bulletin labels, and also detaches the list view.
     */
    private fun setPlainContent(itemList: List<WorkbenchItemPlainModel.ItemModel>) {
        contentLayout?.removeAllViews()

        // Each cell is one third of the screen width minus 20, and that value is then passed
        // through getPxi.
        val itemWidth = ((DeviceHelper.getWidth(context) - 20) / 3).toFloat()
        var i = 0
        val size = itemList.size
        while (i < size) {
            val model = itemList[i]
            val itemView = WorkbenchItemPlainItemView(context)
            itemView.setModel(model)
            // The lambda captures this iteration's item, so each cell reports its own model.
            itemView.bindSelect { selectPlainItemHandle?.invoke(model) }
            val itemLayoutParams = RelativeLayout.LayoutParams(getPxi(itemWidth), getPxi(70f))
            // The grid has three columns and rows 70dp high. For example, index 4 lands in column
            // 1, row 1, so its left margin is itemWidth and its top margin is 70dp.
            itemLayoutParams.leftMargin = getPxi((i.rem(3) * itemWidth).toFloat())
            itemLayoutParams.topMargin = getPxi((i.div(3) * 70).toFloat())
            contentLayout?.addView(itemView, itemLayoutParams)
            i++
        }
    }

    /**
     * Lays out the same three-column grid as setPlainContent, but with rows 80dp high. For
     * example, index 5 lands in column 2, row 1, so its top margin is 80dp.
     */
    private fun setProportionContent(itemList: List<WorkbenchItemProportionModel.ItemModel>) {
        contentLayout?.removeAllViews()

        val itemWidth = ((DeviceHelper.getWidth(context) - 20) / 3).toFloat()
        var i = 0
        val size = itemList.size
        while (i < size) {
            val model = itemList[i]
            val itemView = WorkbenchItemProportionItemView(context)
            itemView.bindSelect {  selectProportionItemHandle?.invoke(model) }
            itemView.model = model
            val itemLayoutParams = RelativeLayout.LayoutParams(getPxi(itemWidth), getPxi(80f))
            itemLayoutParams.leftMargin = getPxi((i.rem(3) * itemWidth).toFloat())
            itemLayoutParams.topMargin = getPxi((i.div(3) * 80).toFloat())
            contentLayout?.addView(itemView, itemLayoutParams)
            i++
        }
    }

    // 普通文本加载数据
    private var loadPlainDataHandle: ((WorkbenchItemPlainModel) -> Unit)? = null

    fun bindLoadPlainData(handle: (WorkbenchItemPlainModel) -> Unit) {
        loadPlainDataHandle = handle
    }

    /**
     * WORK_BRIEF keeps the raw condition list, and CUSTOM_AGENCY turns it into a parameter map.
     * Any other data type changes nothing and only reloads.
     */
    internal fun loadPlainDataEvent(modelArray: List<*>) {
        val plainModel = model as? WorkbenchItemPlainModel
        if (plainModel != null) {
            if (plainModel.dataType == WorkbenchItemPlainModel.DataType.WORK_BRIEF) {
                plainModel.searchConditions = modelArray
            } else if (plainModel.dataType == WorkbenchItemPlainModel.DataType.CUSTOM_AGENCY) {
                // userPortal falls back to an empty string when it is null.
                val parameters = mutableMapOf<String, String?>()
                parameters["userPortal"] = plainModel.userPortal ?: ""
                for (item in modelArray) {
                    if (item is JSONObject) {
                        val statDate = item.parseString("searchFieldValue")
                        // "CUSTOM" takes the explicit start and end fields, with the start stored
                        // under statDate. Any other value becomes statDate itself and sets no
                        // endDate. Items that are not JSONObject are skipped, and with several
                        // items the last one wins.
                        if (statDate == "CUSTOM") {
                            parameters["statDate"] = item.parseString("startDateFieldValue")
                            parameters["endDate"] = item.parseString("endDateFieldValue")
                        } else {
                            parameters["statDate"] = statDate
                        }
                    }
                }
                plainModel.searchParameters = parameters
            }
            this.model = plainModel

            // The host receives the model after its search fields have been written.
            loadPlainDataHandle?.invoke(plainModel)
        }
    }

    // 比例加载数据
    private var loadProportionDataHandle: ((WorkbenchItemProportionModel) -> Unit)? = null

    fun bindLoadProportionData(handle: (WorkbenchItemProportionModel) -> Unit) {
        loadProportionDataHandle = handle
    }

    private var loadBulletinDataHandle: ((WorkbenchItemNewBulletinModel) -> Unit)? = null

    fun bindLoadBulletinData(handle: (WorkbenchItemNewBulletinModel) -> Unit) {
        loadBulletinDataHandle = handle
    }

    /**
     * Builds a parameter map that starts with empUpperAndLowerFields set to "employee". Each
     * JSONObject condition then adds searchFieldName mapped to searchFieldValue, so a duplicate
     * name keeps the last value and a condition with that same name replaces the default.
     */
    internal fun loadProportionDataEvent(modelArray: List<*>) {
        val proportionModel = model as? WorkbenchItemProportionModel
        if (proportionModel != null) {
            val parameters = mutableMapOf<String, Any>()
            parameters["empUpperAndLowerFields"] = "employee"
            for (item in modelArray) {
                if (item is JSONObject) {
                    parameters[item.parseString("searchFieldName")] = item.parseString("searchFieldValue")
                }
            }

            // userPortal is written after the loop, so for CUSTOM_STAT it overrides any condition
            // that uses the same key.
            if (proportionModel.dataType == WorkbenchItemProportionModel.DataType.CUSTOM_STAT) {
                parameters["userPortal"] = proportionModel.userPortal
            }
            proportionModel.searchParameters = parameters
            this.model = proportionModel

            loadProportionDataHandle?.invoke(proportionModel)
        }
    }

    /* -------------------------------------- tool event ---------------------------------------- */
    /**
     * dp 转为像素
     */
    private fun getPxi(dpValue: Float): Int {
        // DeviceHelper performs the dp-to-pixel conversion for this view's context.
        return DeviceHelper.getPixel(context, dpValue)
    }
}
