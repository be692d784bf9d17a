/*
 * Turns a list of workbench models into rows for an Android list, choosing a view family by each
 * model's style: plain, list, proportion and bulletin rows share one view class, line, bar, funnel
 * and gauge charts share another, and web charts a third. getView binds each row view to the
 * adapter's stored callbacks, so events raised inside a row reach whichever handler the owner
 * registered through the bind methods. The owner must register handlers before the rows fire
 * events; an unregistered handler is skipped silently. The date picker is a two-step exchange: a
 * row's date tap records the row and view, and a later setSelectedDate call sends the picked date
 * back to that view.
 */
package com.talvidor.crmv.adapter

import android.content.Context
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter

import com.talvidor.crmv.viewModels.FilterItemData
import com.talvidor.crmv.viewModels.WorkbenchItemBarChartModel
import com.talvidor.crmv.viewModels.WorkbenchItemBaseModel
import com.talvidor.crmv.viewModels.WorkbenchItemFunnelChartModel
import com.talvidor.crmv.viewModels.WorkbenchItemGaguesChartModel
import com.talvidor.crmv.viewModels.WorkbenchItemLineChartModel
import com.talvidor.crmv.viewModels.WorkbenchItemNewBulletinModel
import com.talvidor.crmv.viewModels.WorkbenchItemPlainModel
import com.talvidor.crmv.viewModels.WorkbenchItemProportionModel
import com.talvidor.crmv.viewModels.WorkbenchItemStyle
import com.talvidor.crmv.viewModels.WorkbenchItemWebChartModel
import com.talvidor.crmv.views.WorkbenchItemChartView
import com.talvidor.crmv.views.WorkbenchItemPlainView
import com.talvidor.crmv.views.WorkbenchItemWebChartView

import java.util.Date

/**
 * Passes resource id 0 to ArrayAdapter because getView builds every row itself and never inflates
 * a layout.
 */
class WorkbenchListAdapter(context: Context, objects: List<WorkbenchItemBaseModel>) : ArrayAdapter<WorkbenchItemBaseModel>(context, 0, objects) {
    /**
     * Assigned in init and replaced only by setModelList, so the non-null assertions used on every
     * read hold once construction finishes.
     */
    private var modelList: MutableList<WorkbenchItemBaseModel>? = null
    /**
     * Each handler stays null until its bind method runs, and every call site uses a safe call, so
     * events arriving before binding are dropped.
     */
    private var loadPlainDataHandle: ((WorkbenchItemPlainModel) -> Unit)? = null
    private var loadMoreDataHandle: ((WorkbenchItemPlainModel, Int) -> Unit)? = null
    private var clickItemCellHandle: ((WorkbenchItemPlainModel.ItemModel, Int, Int) -> Unit)? = null
    private var loadBulletinDataHandle: ((WorkbenchItemNewBulletinModel) -> Unit)? = null
    private var loadProportionDataHandle: ((WorkbenchItemProportionModel) -> Unit)? = null
    private var loadLineChartDataHandle: ((WorkbenchItemLineChartModel) -> Unit)? = null
    private var loadBarChartDataHandle: ((WorkbenchItemBarChartModel) -> Unit)? = null
    private var loadFunnelChartDataHandle: ((WorkbenchItemFunnelChartModel) -> Unit)? = null
    private var loadGaugesChartDataHandle: ((WorkbenchItemGaguesChartModel) -> Unit)? = null
    private var selectPlainItemHandle: ((WorkbenchItemPlainModel, WorkbenchItemPlainModel.ItemModel) -> Unit)? = null
    private var selectProportionItemHandle: ((WorkbenchItemProportionModel, WorkbenchItemProportionModel.ItemModel) -> Unit)? = null
    private var filterViewSelectDateHandle: (() -> Unit)? = null
    /**
     * Together with itemPlainView, records which row opened the date filter, so that
     * setSelectedDate can route the chosen date back to it.
     */
    private var selectedDateIndex = 0
    private var itemPlainView: WorkbenchItemPlainView? = null

    /**
     * getView compares this map's size with the row count to decide whether to build a web chart
     * view or read one back from the recycled view's tag.
     */
    var viewArr: Map<String, WorkbenchItemWebChartView> = mutableMapOf()

    init {
        // Copies the incoming list so that updateModel can replace entries without writing into
        // the caller's list.
        modelList = objects.toMutableList()
    }

    override fun getCount(): Int {
        return this.modelList!!.count()
    }

    override fun getItem(position: Int): WorkbenchItemBaseModel {
        return this.modelList!![position]
    }

    /**
     * A recycled view is reused only when it is already the class the current style needs;
     * otherwise a new view is built, so rows of different families never share a view.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val item = getItem(position)

        if (item.style == WorkbenchItemStyle.NEW_BULLETIN || item.style == WorkbenchItemStyle.PLAIN ||
                item.style == WorkbenchItemStyle.LIST || item.style == WorkbenchItemStyle.PROPORTION) {
            val view = if (convertView is WorkbenchItemPlainView) {
                convertView
            } else {
                WorkbenchItemPlainView(context)
            }

            // Checks both the style and the runtime type, so a model whose style does not match
            // its class gets no bindings and no data.
            if ((item.style == WorkbenchItemStyle.PLAIN || item.style == WorkbenchItemStyle.LIST) && item is WorkbenchItemPlainModel) {
                view.bindSelectPlainItem { itemModel ->
                    selectPlainItemHandle?.invoke(item, itemModel)
                }

                view.bindLoadPlainData { model ->
                    loadPlainDataHandle?.invoke(model)
                }

                // Stores the filter title and conditions on the model itself, so they are shown
                // again when the row is rebuilt from modelList after scrolling.
                view.bindTitleUpdate { title: String, filterConditionModel: List<FilterItemData> ->
                    item.titleModel.filterTitle = title
                    item.filterConditionList = filterConditionModel
                }

                // Passes the row position along with the model so the handler knows which row
                // asked for more data.
                view.bindPopMoreVc { model ->
                    loadMoreDataHandle?.invoke(model, position)
                }

                // The lambda's item parameter shadows the outer row model; the handler receives
                // the clicked cell, the view's integer argument and the row position.
                view.bindClickItem { item, fromView ->
                    clickItemCellHandle?.invoke(item, fromView, position)
                }

                // Saves the row and view before calling the handler, so a handler that calls
                // setSelectedDate at once already finds them set.
                view.bindFilterViewSelectDate {
                    this.selectedDateIndex = position
                    this.itemPlainView = view
                    filterViewSelectDateHandle?.invoke()
                }

                view.setPlainModel(item)
            } else if (item.style == WorkbenchItemStyle.PROPORTION && item is WorkbenchItemProportionModel) {
                view.bindSelectProportionItem { itemModel ->
                    selectProportionItemHandle?.invoke(item, itemModel)
                }

                view.bindLoadProportionData { model ->
                    loadProportionDataHandle?.invoke(model)
                }

                view.bindTitleUpdate { title: String, filterConditionModel: List<FilterItemData> ->
                    item.titleModel.filterTitle = title
                    item.filterConditionList = filterConditionModel
                }
                view.setProportionModel(item)
            } else if (item.style == WorkbenchItemStyle.NEW_BULLETIN && item is WorkbenchItemNewBulletinModel) {
                // Ignores the model the view passes in and hands the adapter's own model to the
                // handler.
                view.bindLoadBulletinData { _ ->
                    loadBulletinDataHandle?.invoke(item)
                }

                view.setNewBulletinModel(item)
            }

            // Marks only the final row; with 5 rows, position 4 gives 5 - 1 == 4, true, and every
            // other position gives false.
            view.isLast = this.modelList!!.count()-1 == position

            return view
        } else if (item.style == WorkbenchItemStyle.LINE_CHART || item.style == WorkbenchItemStyle.BAR_CHART || item.style == WorkbenchItemStyle.FUNNEL_CHART
                || item.style == WorkbenchItemStyle.GAUGES_CHART) {
            val view = if (convertView is WorkbenchItemChartView) {
                convertView
            } else {
                WorkbenchItemChartView(context)
            }

            if (item.style == WorkbenchItemStyle.LINE_CHART && item is WorkbenchItemLineChartModel) {
                view.bindLoadLineChartData { _ ->
                    loadLineChartDataHandle?.invoke(item)
                }
                view.setLineChartModel(item)
            } else if (item.style == WorkbenchItemStyle.BAR_CHART && item is WorkbenchItemBarChartModel) {
                view.bindLoadBarChartData { _ ->
                    loadBarChartDataHandle?.invoke(item)
                }
                view.setBarChartModel(item)
            } else if (item.style == WorkbenchItemStyle.FUNNEL_CHART && item is WorkbenchItemFunnelChartModel) {
                view.bindLoadFunnelChartData { _ ->
                    loadFunnelChartDataHandle?.invoke(item)
                }
                view.setFunnelChartModel(item)
            } else if (item.style == WorkbenchItemStyle.GAUGES_CHART && item is WorkbenchItemGaguesChartModel) {
                view.bindLoadGaugesChartData { _ ->
                    loadGaugesChartDataHandle?.invoke(item)
                }
                view.setGaugesChartModel(item)
            }

            view.isLast = this.modelList!!.count()-1 == position

            return view
        }  else if (item.style == WorkbenchItemStyle.WEB_CHART && item is WorkbenchItemWebChartModel) {
            // For example, with viewArr empty and 3 rows, 0 != 3, so this branch builds or reuses
            // the view and returns it.
            if (this.viewArr.count() != this.modelList!!.count()) {
                val view = if (convertView is WorkbenchItemWebChartView) {
                    convertView
                } else {
                    WorkbenchItemWebChartView(context)
                }

                view.isLast = this.modelList!!.count()-1 == position
                view.model = item

                // Keep the list from intercepting gestures while the chart is being touched
                view.webView?.setOnTouchListener(object : View.OnTouchListener {
                    // Releases the parent on ACTION_UP and holds it for every other action;
                    // returning false lets the web view still handle the event itself.
                    override fun onTouch(v: View?, e: MotionEvent): Boolean {
                        if (e.action == MotionEvent.ACTION_UP) {
                            parent.requestDisallowInterceptTouchEvent(false)
                        } else {
                            parent.requestDisallowInterceptTouchEvent(true)
                        }

                        return false
                    }
                })

                // Stores the chart view on the recycled view's tag, which the following else
                // branch reads back.
                convertView?.tag = view

                return view
            } else {
                // Fails when the recycled view carries no cached chart view
                convertView?.tag as WorkbenchItemWebChartView
            }
        }

        // Styles that match no branch get an empty placeholder view.
        return View(context)
    }

    /**
     * Replaces the row at the model's own index and redraws; an index at or past the end is
     * ignored, e.g. with 3 rows an index of 3 changes nothing.
     */
    fun updateModel(model: WorkbenchItemBaseModel) {
        if (this.modelList!!.count() > model.index) {
            this.modelList!![model.index] = model
            this.notifyDataSetChanged()
        }
    }

    /**
     * Uses the row and view saved by the last date tap; if no row has tapped yet, index 0 is
     * checked and itemPlainView is still null, so nothing happens.
     */
    fun setSelectedDate (date: Date) {
        if (this.modelList!!.count() > this.selectedDateIndex) {
            val model = this.modelList!![this.selectedDateIndex]

            // The date is applied only when the remembered row is PLAIN, LIST or PROPORTION. For
            // other styles it is dropped.
            if (model.style == WorkbenchItemStyle.PLAIN || model.style == WorkbenchItemStyle.LIST || model.style == WorkbenchItemStyle.PROPORTION) {
                this.itemPlainView?.setSelectedDate(date)
            }
        }
    }

    /**
     * Swaps in a new copy of the list and redraws; selectedDateIndex is not reset, so it may now
     * point to a different row.
     */
    fun setModelList(modelList: List<WorkbenchItemBaseModel>) {
        this.modelList = modelList.toMutableList()
        this.notifyDataSetChanged()
    }

    /**
     * Each bind method replaces any earlier handler, so only the last handler registered for an
     * event is called.
     */
    fun bindLoadPlainData(handle: (WorkbenchItemPlainModel) -> Unit) {
        this.loadPlainDataHandle = handle
    }

    fun bindClickItem(handle: (WorkbenchItemPlainModel.ItemModel, Int, Int) -> Unit) {
        this.clickItemCellHandle = handle
    }

    /**
     * The handler receives the row position that getView captured when it bound the view.
     */
    fun bindMoreData(handle: (WorkbenchItemPlainModel, Int) -> Unit) {
        this.loadMoreDataHandle = handle
    }

    fun bindLoadNewBulletinData(handle: (WorkbenchItemNewBulletinModel) -> Unit) {
        this.loadBulletinDataHandle = handle
    }

    fun bindLoadProportionData(handle: (WorkbenchItemProportionModel) -> Unit) {
        this.loadProportionDataHandle = handle
    }

    fun bindLoadLineChartData(handle: (WorkbenchItemLineChartModel) -> Unit) {
        this.loadLineChartDataHandle = handle
    }

    fun bindLoadBarChartData(handle: (WorkbenchItemBarChartModel) -> Unit) {
        this.loadBarChartDataHandle = handle
    }

    fun bindLoadFunnelChartData(handle: (WorkbenchItemFunnelChartModel) -> Unit) {
        this.loadFunnelChartDataHandle = handle
    }

    fun bindLoadGaugesChartData(handle: (WorkbenchItemGaguesChartModel) -> Unit) {
        this.loadGaugesChartDataHandle = handle
    }

    fun bindSelectPlainItem(handle: (WorkbenchItemPlainModel, WorkbenchItemPlainModel.ItemModel) -> Unit) {
        this.selectPlainItemHandle = handle
    }

    fun bindSelectProportionItem(handle: (WorkbenchItemProportionModel, WorkbenchItemProportionModel.ItemModel) -> Unit) {
        this.selectProportionItemHandle = handle
    }

    /**
     * Called with no arguments; the handler shows the picker, and the chosen date comes back
     * through setSelectedDate.
     */
    fun bindFilterViewSelectDate(handle: () -> Unit) {
        this.filterViewSelectDateHandle = handle
    }
}
