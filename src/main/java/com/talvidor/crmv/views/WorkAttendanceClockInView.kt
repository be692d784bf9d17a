/*
 * Shows a work-attendance clock-in screen made of a header and a list with one row per clock-in
 * node. Callers register handlers through the bind methods and then pass the node list.
 * setNodeModelList builds a fresh adapter and copies the current handlers into it at that moment,
 * so a handler bound afterwards does not reach the rows until the list is set again. Location info
 * is pushed into the current adapter, which then redraws its rows.
 */
package com.talvidor.crmv.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.RelativeLayout
import com.talvidor.crmv.R
import com.talvidor.crmv.viewModels.WorkAttendanceClockInNodeModel
import com.talvidor.crmv.viewModels.WorkAttendanceNormalHeaderModel

class WorkAttendanceClockInView : RelativeLayout {

    private var headerView: WorkAttendanceNormalHeaderView? = null
    private var listView: ListView? = null
    private var listAdapter: NodeAdapter? = null

    /**
     * These handlers are only held here until setNodeModelList copies them into the adapter. The
     * adapter keeps its own references, so reassigning these fields later leaves an already built
     * adapter unchanged.
     */
    private var clockInHandle: ((model: WorkAttendanceClockInNodeModel) -> Unit)? = null
    private var refreshLocationHandle: (() -> Unit)? = null
    private var showLocationHandle: (() -> Unit)? = null
    private var supplementClockInHandle: ((model: WorkAttendanceClockInNodeModel) -> Unit)? = null
    /**
     * This one can be assigned directly, but like the other handlers it only takes effect on the
     * next setNodeModelList call.
     */
    var updateClockInHandle: ((model: WorkAttendanceClockInNodeModel) -> Unit)? = null

    constructor(context: Context) : super(context) {
        initLayout(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initLayout(context)
    }

    private fun initLayout(context: Context) {
        val layoutInflater = LayoutInflater.from(context)
        layoutInflater.inflate(R.layout.work_attendance_clock_in_view, this)

        // The as? casts leave a field null if the inflated layout has no matching view of that
        // type. Every later use goes through ?., so the call then does nothing.
        headerView = this.findViewById<View>(R.id.header_view) as? WorkAttendanceNormalHeaderView
        listView = this.findViewById<View>(R.id.list_view) as? ListView
    }

    fun setHeaderModel(model: WorkAttendanceNormalHeaderModel) {
        headerView?.setModel(model)
    }

    fun setNodeModelList(modelList: List<WorkAttendanceClockInNodeModel>) {
        // A new adapter is built on each call, so location info set on the previous adapter is
        // dropped and must be set again.
        this.listAdapter = NodeAdapter(context, 0, modelList)
        this.listAdapter?.clockInHandle = this.clockInHandle
        this.listAdapter?.refreshLocationHandle = this.refreshLocationHandle
        this.listAdapter?.showLocationHandle = this.showLocationHandle
        this.listAdapter?.supplementClockInHandle = this.supplementClockInHandle
        this.listAdapter?.updateClockInHandle = this.updateClockInHandle
        this.listView?.adapter = this.listAdapter
    }

    /**
     * Picks a row type per item. Activated nodes get an operation row with location and clock-in
     * actions, and other nodes get a plain node row with supplement and update actions.
     */
    private class NodeAdapter(context: Context, resource: Int, objects: List<WorkAttendanceClockInNodeModel>) : ArrayAdapter<WorkAttendanceClockInNodeModel>(context, resource, objects) {
        var locationInfo: WorkAttendanceClockInOperationItemView.LocationInfo? = null

        var clockInHandle: ((model: WorkAttendanceClockInNodeModel) -> Unit)? = null
        var refreshLocationHandle: (() -> Unit)? = null
        var showLocationHandle: (() -> Unit)? = null
        var supplementClockInHandle: ((model: WorkAttendanceClockInNodeModel) -> Unit)? = null
        var updateClockInHandle: ((model: WorkAttendanceClockInNodeModel) -> Unit)? = null

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {

            // convertView is never reused, so each call builds a new row view.
            val model = this.getItem(position)

            if (model != null) {
                if (model.isActivated) {
                    val nodeItemView = WorkAttendanceClockInOperationItemView(this.context)
                    nodeItemView.setModel(model)
                    // Only the first row hides its upper connector line: position 0 passes true
                    // and position 3 passes false.
                    nodeItemView.hideTopVerticalLine(position == 0)
                    if (this.locationInfo != null) {
                        nodeItemView.setLocationInfo(this.locationInfo!!)
                    }

                    // These lambdas read the adapter's handler fields when a row fires, so a
                    // handler that is still null then makes the tap do nothing.
                    nodeItemView.bindClockIn { this.clockInHandle?.invoke(it) }
                    nodeItemView.bindRefreshLocation { this.refreshLocationHandle?.invoke() }
                    nodeItemView.bindShowLocation { this.showLocationHandle?.invoke() }

                    return nodeItemView
                } else {
                    val nodeItemView = WorkAttendanceClockInNodeItemView(this.context)
                    nodeItemView.setModel(model)
                    nodeItemView.hideTopVerticalLine(position == 0)

                    nodeItemView.bindSupplementClockIn { this.supplementClockInHandle?.invoke(it) }
                    nodeItemView.bindUpdateClockIn { this.updateClockInHandle?.invoke(it) }

                    return nodeItemView
                }
            } else {
                // A null item yields an empty placeholder view.
                return View(this.context)
            }
        }
    }

    // Public Methods
    fun setLocationInfo(info: WorkAttendanceClockInOperationItemView.LocationInfo) {
        // This has no effect if called before setNodeModelList, because no adapter exists yet.
        // notifyDataSetChanged makes the list rebuild its rows, so activated rows pick up the new
        // info.
        this.listAdapter?.locationInfo = info
        this.listAdapter?.notifyDataSetChanged()
    }

    // Public Binds
    fun bindClockIn(handle: (model: WorkAttendanceClockInNodeModel) -> Unit) {
        this.clockInHandle = handle
    }

    fun bindRefreshLocation(handle: () -> Unit) {
        this.refreshLocationHandle = handle
    }

    fun bindShowLocation(handle: () -> Unit) {
        this.showLocationHandle = handle
    }

    fun bindSupplementClockIn(handel: (model: WorkAttendanceClockInNodeModel) -> Unit) {
        this.supplementClockInHandle = handel
    }

    fun bindUpdateClockIn(handel: (model: WorkAttendanceClockInNodeModel) -> Unit) {
        this.updateClockInHandle = handel
    }
}
