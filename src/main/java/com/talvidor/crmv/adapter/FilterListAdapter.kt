/*
 * Adapts a list of filter items for an AdapterView, choosing the row view by each item's dataType
 * and reusing a recycled view only when it is of the matching class. Choose, date, text and number
 * rows hand user actions to handlers that the owner sets with the bind methods. Before calling a
 * handler, the adapter records the row's position in selectIndex. The owner then calls
 * setSelectedDate, setModel or setModel1, which write into that row and redraw. Calling
 * setModelList with a reset flag clears each row's values the next time it is drawn.
 */
package com.talvidor.crmv.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter

import com.talvidor.crmv.helper.DeviceHelper
import com.talvidor.crmv.viewModels.FilterItemChooseModel
import com.talvidor.crmv.viewModels.FilterItemData
import com.talvidor.crmv.viewModels.FilterItemDataType
import com.talvidor.crmv.viewModels.FilterItemDateRangeModel
import com.talvidor.crmv.viewModels.FilterItemNumberModel
import com.talvidor.crmv.viewModels.FilterItemTextModel
import com.talvidor.crmv.views.FilterChooseItem
import com.talvidor.crmv.views.FilterDateRangeItem
import com.talvidor.crmv.views.FilterNumItem
import com.talvidor.crmv.views.FilterTextItem

import java.util.Date

class FilterListAdapter(context:Context, objects: List<FilterItemData>): ArrayAdapter<FilterItemData>(context, 0, objects){
    private var modelList = mutableListOf<FilterItemData>()
    private var inputTextHandler:((FilterItemTextModel) -> Unit)? = null
    private var inputNumHandler:((FilterItemNumberModel) -> Unit)? = null
    private var selectDateHandle: (() -> Unit)? = null
    /**
     * Position of the last row whose date, text or number callback fired. The setter methods write
     * to this row, so they are only meaningful after such a callback.
     */
    private var selectIndex:Int = 0
    /** Positions a reset still has to clear; each is cleared once, at its next draw. */
    private val resetPositions = mutableSetOf<Int>()
    /**
     * Tells setSelectedDate whether the pending date is the range's start (true) or its end
     * (false).
     */
    private var isSelectStart = true
    /**
     * Screen width less 40; for example, a width of 1080 gives 1040f.
     */
    var contentWidth:Float = (DeviceHelper.getWidth(context) - 40).toFloat()
    init {
        // getCount and getItem read modelList rather than the list given to the superclass, so
        // setModelList can replace the rows.
        modelList = objects.toMutableList()
    }
    override fun getCount(): Int {
        return modelList.count()
    }

    override fun getItem(position: Int): FilterItemData {
        return modelList[position]
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val modelMaybe = this.getItem(position)
        if (modelMaybe.dataType == FilterItemDataType.CHOOSE || modelMaybe.dataType == FilterItemDataType.MARK|| modelMaybe.dataType == FilterItemDataType.MULTI_CHOOSE || modelMaybe.dataType == FilterItemDataType.TOGGLE){
            // A recycled view of another row class casts to null, so a fresh view is built
            // instead.
            var view = convertView as? FilterChooseItem
            if (view == null){
                view = FilterChooseItem(context)
            }
            view.contentWidth = contentWidth
            if(modelMaybe is FilterItemChooseModel){
                // A reset clears the item's choices once; a choice made after it stays on redraw.
                if (resetPositions.remove(position)){
                    modelMaybe.optionList.forEach {
                        it.selected = false
                    }
                }
                view.setModel(modelMaybe)
            }
            return view
        }else if (modelMaybe.dataType == FilterItemDataType.DATE_RANGE){
            var view = convertView as? FilterDateRangeItem
            if (view == null){
                view = FilterDateRangeItem(context)
            }
            view.contentWidth = contentWidth
            if(modelMaybe is FilterItemDateRangeModel){
                if (resetPositions.remove(position)){
                    modelMaybe.optionList.forEach {
                        it.selected = false
                    }
                }
                view.setModel(modelMaybe)
            }
            // Rebinding on every draw replaces the closure, so a recycled view reports the
            // position it now shows.
            view.bindSelectDate {
                this.selectIndex = position
                this.isSelectStart = it
                this.selectDateHandle?.invoke()
            }
            return view
        }else if (modelMaybe.dataType == FilterItemDataType.TEXT){
            var view = convertView as? FilterTextItem
            if (view == null){
                view = FilterTextItem(context)
            }
            if(modelMaybe is FilterItemTextModel){
                if (resetPositions.remove(position)){
                    // A reset text row redraws with an empty value.
                    modelMaybe?.valueText = ""
                }
                view.setModel(modelMaybe)
            }
            view.bindInputText {
                this.selectIndex = position
                this.inputTextHandler?.invoke(it)
            }
            return view
        }else if (modelMaybe.dataType == FilterItemDataType.NUM){
            var view = convertView as? FilterNumItem
            if (view == null){
                view = FilterNumItem(context)
            }
            // Unlike the other branches, this cast is unchecked and throws ClassCastException if a
            // NUM row is not a FilterItemNumberModel.
            val modelMaybe = modelMaybe as FilterItemNumberModel
            view.bindInputNum {

                this.selectIndex = position
                this.inputNumHandler?.invoke(it)
            }
            // A reset number row gets both bounds emptied before drawing.
            if (resetPositions.remove(position)){
                modelMaybe.apply {
                    this.minNum = ""
                    this.maxNum = ""
                }
            }
            view.setModel(modelMaybe)
            return view
        }

        // Rows of any other dataType show a blank view.
        return View(context)

    }

    /**
     * Clears any pending resets first, so they never carry over to a new list. With isreset, every
     * index is marked; three items give {0, 1, 2}.
     */
    fun setModelList(modelList: List<FilterItemData>, isreset: Boolean = false){
        resetPositions.clear()
        if (isreset) resetPositions.addAll(modelList.indices)
        this.modelList = modelList.toMutableList()
        notifyDataSetChanged()
    }
    fun setSelectedDate(date: Date){
        // The size check covers a selectIndex left past the end of a shorter list. Non-date rows
        // are ignored, with no redraw.
        if(modelList.size > this.selectIndex && modelList[this.selectIndex] is FilterItemDateRangeModel){
            if (isSelectStart){
                val model = modelList[this.selectIndex] as FilterItemDateRangeModel
                model.startDate = date
            }else{
                val model = modelList[this.selectIndex] as FilterItemDateRangeModel
                model.endDate = date
            }
            notifyDataSetChanged()
        }
    }
    /**
     * Replaces the whole entry at selectIndex. The list redraws even when that index is out of
     * range.
     */
    fun setModel(model: FilterItemTextModel){
        if(modelList.size > this.selectIndex){
            modelList[this.selectIndex] = model
        }
        notifyDataSetChanged()
    }
    fun setModel1(model:FilterItemNumberModel){
        if(modelList.size > this.selectIndex){
            modelList[this.selectIndex] = model
        }
        notifyDataSetChanged()
    }
    /**
     * Each handler slot holds one closure; binding again replaces the previous one.
     */
    fun bindSelectDate(handel: () -> Unit){
        this.selectDateHandle = handel
    }
    fun bindInputText(handler: (FilterItemTextModel) -> Unit){
        this.inputTextHandler = handler
    }
    fun bindInputNum(handler: (FilterItemNumberModel)-> Unit){
        this.inputNumHandler = handler
    }
}
