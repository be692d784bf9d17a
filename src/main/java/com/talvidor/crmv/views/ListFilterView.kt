/*
 * A filter panel that inflates a layout holding a list of filter items, a text input view and a
 * number input view, and routes edits between them. Callers pass the items to setModelList, which
 * creates the FilterListAdapter on the first call and after that only hands the new list to it.
 * When the adapter asks for text or number entry, the matching input view is shown; when that view
 * reports it is done, the edited model goes back to the adapter. Confirm gathers search conditions
 * from the items for the bound confirm handler, while reset clears selections and reports an empty
 * list.
 */
package com.talvidor.crmv.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import com.talvidor.crmv.R
import com.talvidor.crmv.adapter.FilterListAdapter
import com.talvidor.crmv.helper.DeviceHelper
import com.talvidor.crmv.helper.LanguagesHelper
import com.talvidor.crmv.viewModels.FilterItemData
import com.talvidor.crmv.viewModels.FilterItemDataType
import com.talvidor.crmv.viewModels.FilterItemDateRangeModel
import com.talvidor.crmv.viewModels.FilterItemNumberModel
import com.talvidor.crmv.viewModels.FilterItemOption
import com.talvidor.crmv.viewModels.FilterItemTextModel
import org.json.JSONObject
import java.util.Date

class ListFilterView : LinearLayout {
    private var listView: ListView? = null
    private var modelList: List<FilterItemData> = listOf()
    private var copyModelList: List<FilterItemData> = listOf()
    internal var listAdapter: FilterListAdapter? = null
    internal var inputTextView: FilterInputTextView? = null
        private set
    internal var inputNumView: FilterInputNumberView? = null
        private set

    private var confirmHandle: ((List<Any>) -> Unit)? = null
    private var cancelHandle: (() -> Unit)? = null
    private var selectDateHandle: (() -> Unit)? = null
    private var searchEmployeeHandler: ((String, ViewGroup) -> Unit)? = null
    private var bottomView: View? = null; private var contentLayout: LinearLayout? = null
    private var updateTitleBlock: ((String, List<FilterItemData>) -> Unit)? = null
    /**
     * Defaults to the device width minus 40. The adapter reads it only when it is first created,
     * so setContentWidth has to be called before the first setModelList to have any effect.
     */
    private var contentWidth = DeviceHelper.getWidth(context) - 40f

    fun setContentWidth(width: Float) {
        contentWidth = width
    }

    constructor(context: Context) : super(context) {
        initLayout(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initLayout(context)
    }

    /**
     * Runs from the constructor bodies, which start after the property initializers and the init
     * block, so the four handler fields are already assigned when they are bound here.
     */
    private fun initLayout(context: Context) {
        val inflater = LayoutInflater.from(context)
        inflater.inflate(R.layout.list_filter_view, this)

        contentLayout = findViewById<View>(R.id.content_layout) as? LinearLayout
        listView = findViewById<View>(R.id.filter_list_view) as? ListView

        inputTextView = findViewById(R.id.input_text_view)
        inputNumView = findViewById(R.id.input_num_view)
        inputNumView?.bindInputDone(inputNumViewInputDoneHandler)

        //取消
        (findViewById<View>(R.id.reset_text_view) as? TextView)?.let {
            // When opened from the list page, reset clears every selection and confirms at once.
            // Otherwise it only redraws the adapter from the current models.
            it.setOnClickListener { if (isListActivity) resetClickEvent() else resetEvent() }
        }
        //确定
        (findViewById<View>(R.id.confirm_text_view) as? TextView)?.let {
            it.setOnClickListener { confirmClickEvent() }
        }
        (findViewById<View>(R.id.reset_text_view) as? TextView)?.text = LanguagesHelper.uiCustomFilterViewReset
        (findViewById<View>(R.id.confirm_text_view) as? TextView)?.text = LanguagesHelper.uiCustomFilterViewConfirm
        //点击空白处
        bottomView = findViewById(R.id.bottom_view)
        // Tapping the area below the content hides the panel, tells the caller it was cancelled,
        // and then redraws the adapter from modelList.
        bottomView?.setOnClickListener {
            visibility = View.GONE
            cancelHandle?.invoke()
            resetEvent()
        }


        inputTextView?.bindInputDone(inputTextViewInputDoneHandler)
        inputTextView?.bindSearchEmployee {
            // Passes the typed text along with this view as the container, for the handler to use.
            searchEmployeeHandler?.invoke(it, this)
        }

    }

    fun setCancleTitle(title: String) {
        (findViewById<View>(R.id.reset_text_view) as? TextView)?.text = title
    }


    // 是否从列表页展开
    var isListActivity = false

    /**
     * The adapter's date, text and number callbacks are bound only once, when the adapter is
     * created. Later calls pass just the list and the isReset flag to the existing adapter.
     */
    fun setModelList(modelList: List<FilterItemData>, isReset: Boolean = false) {
        this.modelList = modelList
        this.copyModelList = modelList.map {
            it.copy()
        }
        if (listAdapter == null) {
            listAdapter = FilterListAdapter(context, modelList)
            listAdapter?.contentWidth = contentWidth
            listAdapter?.bindSelectDate {
                selectDateHandle?.invoke()
            }
            listAdapter?.bindInputText(inputTextHandler)
            listAdapter?.bindInputNum(inputNumHandler)

            listView?.adapter = listAdapter
        } else {
            listAdapter?.setModelList(modelList, isReset)
        }
    }

    fun setSelectedDate(date: Date) {
        listAdapter?.setSelectedDate(date)
    }

    /**
     * Removes the content's bottom margin and hides the tap-to-dismiss area below it.
     */
    fun clearBottomSpace() {
        (contentLayout?.layoutParams as? LayoutParams)?.bottomMargin = 0
        bottomView?.visibility = View.GONE
    }

    fun solveScrollConflict() {
        // Stopping the parent from intercepting touches lets the list scroll inside a scrolling
        // parent. Returning false leaves the ListView's own touch handling in place.
        this.listView?.setOnTouchListener { v, event ->
            this.listView?.requestDisallowInterceptTouchEvent(true)
            return@setOnTouchListener false
        }
    }

    fun setEmployeeList(dataList: List<JSONObject>) {
        inputTextView?.setEmployeeList(dataList)
    }

    fun bindConfirm(handle: (List<Any>) -> Unit) {
        confirmHandle = handle
    }

    fun bindCancel(handle: () -> Unit) {
        cancelHandle = handle
    }

    fun bindSelectDate(handel: () -> Unit) {
        this.selectDateHandle = handel
    }

    private val inputTextHandler: (FilterItemTextModel) -> Unit
    private val inputNumHandler: (FilterItemNumberModel) -> Unit
    private val inputTextViewInputDoneHandler: (FilterItemTextModel) -> Unit
    private val inputNumViewInputDoneHandler: (FilterItemNumberModel) -> Unit

    init {
        inputTextHandler = { data ->
            inputTextView?.showView(data)
        }
        inputNumHandler = { data ->
            inputNumView?.showView(data)
        }
        inputTextViewInputDoneHandler = { data ->
            if (data.valueJSON != null) {
                // If the text view returns a selected JSON object, its "id" and "name" become a
                // new selected option before the model is sent back to the adapter.
                data.selectedOptions.add(FilterItemOption(data.valueJSON!!.getString("id"), data.valueJSON!!.getString("name")))
            }
            listAdapter?.setModel(data)
        }

        inputNumViewInputDoneHandler = { data ->
            listAdapter?.setModel1(data)
        }
    }

    fun bindSearchEmployee(handler: ((String, ViewGroup) -> Unit)?) {
        this.searchEmployeeHandler = handler
    }

    fun bindUpdateTitle(handler: (String, List<FilterItemData>) -> Unit) {
        updateTitleBlock = handler
    }

    /**
     * Feeds the same modelList back into the adapter so it redraws from the current state, then
     * resets the title to the fixed filter label.
     */
    fun resetEvent(isReset: Boolean = false) {
        setModelList(modelList, isReset = isReset)
        updateTitleBlock?.invoke("筛选", this.modelList)
    }

    /**
     * Clears each item's selections and sets date ranges to option 0, unselected. It then redraws
     * with isReset true and confirms with an empty list, so the caller drops all filters.
     */
    private fun resetClickEvent() {
        visibility = View.GONE
        for (data in modelList) {
            data.emptySelectedOptions()
            (data as? FilterItemDateRangeModel)?.selectOption(0, false)

        }
        resetEvent(true)
        confirmHandle?.invoke(listOf())
    }


    /**
     * The list holds each item's non-null searchCondition, followed by every entry from
     * getSearchCondition1 of NUM items. For example, a text item with a condition plus a NUM item
     * with no searchCondition whose getSearchCondition1 returns two entries gives three
     * conditions.
     */
    private fun confirmClickEvent() {
        visibility = View.GONE
        val conditions = arrayListOf<Any>()
        conditions.addAll(modelList.mapNotNull {
            it.searchCondition
        })
        for (data in modelList) {
            if (data.dataType == FilterItemDataType.NUM) {
                data.getSearchCondition1()?.let { conditions.addAll(it) }
            }
        }
        confirmHandle?.invoke(conditions)
    }
}
