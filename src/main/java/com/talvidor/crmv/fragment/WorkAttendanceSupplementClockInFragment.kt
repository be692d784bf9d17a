/*
 * Builds a vertical list of supplement clock-in item views from a list of item models, plus a
 * remark text field. The host must call setModelList before the view is created, because
 * onCreateView builds the item views from modelList once and a later setModelList does not rebuild
 * them. Tapping an item named "certifier" or "location" calls the handler registered with
 * bindSelectCertifier or bindLookLocation. The host then sends the picked JSON back through
 * setCertifier or setLocation. itemViewList and modelList share indices, so those setters
 * re-render the view at the same position as the model they change.
 */
package com.talvidor.crmv.fragment

import android.app.Fragment
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import com.talvidor.crmv.R
import com.talvidor.crmv.extents.parseString
import com.talvidor.crmv.helper.LanguagesHelper
import com.talvidor.crmv.viewModels.WorkAttendanceSupplementClockInItemModel
import com.talvidor.crmv.views.WorkAttendanceSupplementClockInItemView

import org.json.JSONObject

class WorkAttendanceSupplementClockInFragment : Fragment() {
    private var selectCertifierHandle: (() -> Unit)? = null
    private var lookLocationHandle: (() -> Unit)? = null

    private var contentView: View? = null
    private var supplementClockInLayout: LinearLayout? = null
    private var remarkEditText: EditText? = null

    private val itemViewList = mutableListOf<WorkAttendanceSupplementClockInItemView>()
    private var modelList = mutableListOf<WorkAttendanceSupplementClockInItemModel>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        contentView = inflater.inflate(R.layout.fragment_work_attendance_supplement_clock_in, container, false)

        supplementClockInLayout = contentView?.findViewById(R.id.supplement_layoue)
        contentView?.findViewById<TextView>(R.id.remark_title_text_view)?.text = LanguagesHelper.uiWorkAttendanceSupplementRemark
        remarkEditText = contentView?.findViewById(R.id.remark_edit_text)

        initSupplementClockInLayout()

        return contentView
    }

    private fun initSupplementClockInLayout() {
        // Each onCreateView inflates a new, empty layout, so only the view list needs resetting to
        // keep its indices in step with modelList.
        itemViewList.clear()
        modelList.forEachIndexed { index, model ->
            val clockInItemView = WorkAttendanceSupplementClockInItemView(context!!)
            clockInItemView.setModel(model, index)

            // Only these two item names get a click handler. Every other item is shown for display
            // only.
            if (listOf("certifier", "location").contains(model.name)) {
                clockInItemView.bindItemClick {
                    if (model.name == "certifier") {
                        this.selectCertifierHandle?.invoke()
                    } else {
                        this.lookLocationHandle?.invoke()
                    }

                    // After forwarding the tap, the remark field loses focus and the soft keyboard
                    // is hidden for this fragment's window.
                    remarkEditText?.clearFocus()
                    val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
                    imm?.hideSoftInputFromWindow(contentView?.windowToken, 0)
                }
            }

            supplementClockInLayout?.addView(clockInItemView)
            itemViewList.add(clockInItemView)
        }
    }

    fun setModelList(modelList: List<WorkAttendanceSupplementClockInItemModel>) {
        // This copies the list but keeps the same model objects, so setCertifier and setLocation
        // change the caller's model instances too.
        this.modelList = modelList.toMutableList()
    }

    /**
     * Updates only the first model named "certifier", using the "name" field of value as its
     * display text, and does nothing if no such model exists. The view must already be created,
     * since itemViewList is indexed by the model's position.
     */
    fun setCertifier(value: JSONObject) {
        for ((index, model) in modelList.withIndex()) {
            if (model.name != "certifier") {
                continue
            }

            model.value = value
            model.valueText = value.parseString("name")
            modelList[index] = model
            itemViewList[index].setModel(model, index)

            break
        }
    }

    /**
     * Works like setCertifier, but for the "location" model, whose display text comes from the
     * "location" field of value.
     */
    fun setLocation(value: JSONObject) {
        for ((index, model) in modelList.withIndex()) {
            if (model.name != "location") {
                continue
            }

            model.value = value
            model.valueText = value.parseString("location")
            modelList[index] = model
            itemViewList[index].setModel(model, index)

            break
        }
    }

    /**
     * Returns the live list, so it includes any values set by setCertifier and setLocation.
     */
    fun getModelList() = modelList

    fun getRemark() = remarkEditText?.text.toString()

    fun bindSelectCertifier(handle: () -> Unit) {
        this.selectCertifierHandle = handle
    }

    fun bindLookLocation(handle: () -> Unit) {
        this.lookLocationHandle = handle
    }
}
