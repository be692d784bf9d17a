/*
 * Shows work-attendance statistics as a header plus a list of expandable rows. Parent rows can
 * open or close their sub rows. setModel builds the adapter from the model's visible items, and a
 * tap on an expandable parent toggles it and asks the model for the new visible rows. The header's
 * right button and tappable sub rows both go to the bindEnterCalendar handler: the first with no
 * date, the second with that row's date. The isRefreshItems flag is set to false by setModel and
 * back to true only by resetIsRefreshItems.
 */
package com.talvidor.crmv.views

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView
import com.talvidor.crmv.R
import com.talvidor.crmv.viewModels.WorkAttendanceNormalHeaderModel
import com.talvidor.crmv.viewModels.WorkAttendanceStatisticsModel
import com.talvidor.crmv.viewModels.WorkAttendanceStatisticsNormalModel
import java.util.Date

class WorkAttendanceStatisticsView : RelativeLayout {

    private var headerView: WorkAttendanceNormalHeaderView? = null
    private var listView: ListView? = null
    private var model: WorkAttendanceStatisticsModel? = null
    private var listAdapter: ItemAdapter? = null
    /**
     * Other code can read this flag but only this view can change it.
     */
    var isRefreshItems = true
        get
        private set
    private var enterCalendarHandle: ((Date?) -> Unit)? = null

    constructor(context: Context) : super(context) {
        this.initLayout(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        this.initLayout(context)
    }

    private fun initLayout(context: Context) {
        LayoutInflater.from(context).inflate(R.layout.work_attendance_statistics_view, this)

        this.headerView = this.findViewById<View>(R.id.header_view) as? WorkAttendanceNormalHeaderView
        this.headerView?.bindRight {
            // The header's right button opens the calendar with a null date, unlike sub rows,
            // which pass their own date.
            this.enterCalendarHandle?.let { it(null) }
        }

        this.listView = this.findViewById<View>(R.id.list_view) as? ListView
        this.listView?.setOnItemClickListener { _, _, i, _ ->
            this.listAdapter?.getItem(i)?.let { selectedModel ->
                when {
                    // A parent with children flips its open state, and the adapter's rows are then
                    // replaced by the model's visible items, computed with that parent.
                    !selectedModel.isSubItem && selectedModel.haveSubItem -> {
                        selectedModel.subItemSwitch()
                        this.model?.getShowItems(selectedModel)?.let { items ->
                            this.listAdapter?.setModelList(items)
                        }
                    }
                    // Sub rows reach the calendar only when intoCalendarEnable is set; every other
                    // tap, such as on a parent with no children, does nothing.
                    selectedModel.isSubItem && selectedModel.intoCalendarEnable -> {
                        this.enterCalendarHandle?.let { it(selectedModel.subItemDate) }
                    }
                }
            }
        }
    }

    fun setHeaderModel(model: WorkAttendanceNormalHeaderModel) {
        this.headerView?.setModel(model)
    }

    fun setModel(model: WorkAttendanceStatisticsModel) {
        this.isRefreshItems = false
        this.model = model
        // Each call builds a fresh adapter over getShowItems(), so rows shown from an earlier
        // expand are replaced by whatever the new model returns.
        this.listAdapter = ItemAdapter(context, model.getShowItems())
        this.listView?.adapter = this.listAdapter
    }

    fun resetIsRefreshItems() {
        this.isRefreshItems = true
    }

    fun bindEnterCalendar(handle: (Date?) -> Unit) {
        this.enterCalendarHandle = handle
    }

    private class ItemAdapter(
        context: Context,
        objects: List<WorkAttendanceStatisticsNormalModel>
    ) : ArrayAdapter<WorkAttendanceStatisticsNormalModel>(context, 0, objects) {

        /**
         * getItem and getCount read this list rather than ArrayAdapter's storage, so setModelList
         * can swap every row at once.
         */
        private var modelList: List<WorkAttendanceStatisticsNormalModel> = objects

        data class ViewHolder(
            val titleTextView: TextView?,
            val valueTextView: TextView?,
            val rightImageView: ImageView?
        )

        fun setModelList(modelList: List<WorkAttendanceStatisticsNormalModel>) {
            this.modelList = modelList
            this.notifyDataSetChanged()
        }

        override fun getItem(position: Int): WorkAttendanceStatisticsNormalModel {
            return this.modelList[position]
        }

        override fun getCount(): Int {
            return this.modelList.size
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var view = convertView
            val viewHolder: ViewHolder?

            if (view == null || view.tag !is ViewHolder) {
                view = LayoutInflater.from(this.context).inflate(R.layout.work_attendance_statistics_normal_item, parent, false)
                viewHolder = ViewHolder(
                    view.findViewById<View>(R.id.title_text_view) as? TextView,
                    view.findViewById<View>(R.id.value_text_view) as? TextView,
                    view.findViewById<View>(R.id.right_image_view) as? ImageView
                )
            } else {
                viewHolder = view.tag as? ViewHolder
            }

            val model = this.getItem(position)

            // Sub rows show only a title, so their value text and arrow are hidden, and a recycled
            // parent row is set back to visible here.
            viewHolder?.valueTextView?.visibility = if (model.isSubItem) View.GONE else View.VISIBLE
            viewHolder?.rightImageView?.visibility = if (model.isSubItem) View.GONE else View.VISIBLE

            if (!model.isSubItem) {
                view?.setBackgroundColor(Color.rgb(255, 255, 255))
                viewHolder?.titleTextView?.text = model.title
                viewHolder?.valueTextView?.text = model.valueText
                // Open parents show blue value text with an up arrow, and closed ones show gray
                // text with a down arrow.
                viewHolder?.valueTextView?.setTextColor(if (model.openSubItem) Color.rgb(64, 175, 252) else Color.rgb(136, 136, 136))
                viewHolder?.rightImageView?.setImageResource(if (model.openSubItem) R.mipmap.arrow_top_blue else R.mipmap.arrow_bottom_gray)
            } else {
                view?.setBackgroundColor(Color.rgb(247, 247, 247))
                // Five leading spaces indent sub-row titles under their parent on a light gray
                // background.
                viewHolder?.titleTextView?.text = "     " + model.subItemText
            }

            // Falls back to an empty View if no row view is available, so a non-null view is
            // always returned.
            return view ?: View(this.context)
        }
    }
}
