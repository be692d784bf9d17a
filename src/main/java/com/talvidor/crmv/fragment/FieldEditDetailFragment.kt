/*
 * Shows one form field's detail rows (JSON objects) as a list, lets the user start adding rows
 * through bound callbacks, and offers an edit mode where rows are ticked for deletion. Callers set
 * the flags, models and handlers before the view is created, because onCreateView and
 * initAddLayout read them once. detailList holds the rows: refreshList builds a fresh adapter from
 * it, combined with isEditMode and selectedRowsSet. updateDetailList, and deletion in
 * editResultComplete, post the field name and the serialized rows as an UPDATE_FIELD_VALUE message
 * on EventBusService.
 */
package com.talvidor.crmv.fragment

import android.app.Fragment
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import com.talvidor.crmv.R
import com.talvidor.crmv.adapter.ListListAdapter
import com.talvidor.crmv.dataModels.FieldModel
import com.talvidor.crmv.dataModels.ViewModel
import com.talvidor.crmv.extents.parseString
import com.talvidor.crmv.extents.toJSONArray
import com.talvidor.crmv.extents.toJSONList
import com.talvidor.crmv.extents.toJSONObject
import com.talvidor.crmv.helper.FieldHelper
import com.talvidor.crmv.helper.LanguagesHelper
import com.talvidor.crmv.service.EventBusMessage
import com.talvidor.crmv.service.EventBusMessageType
import com.talvidor.crmv.service.EventBusService
import com.talvidor.crmv.viewModels.ListListItemModel
import org.json.JSONObject

class FieldEditDetailFragment : Fragment() {
    private var addLayout: LinearLayout? = null
    private var addScanLayout: LinearLayout? = null
    private var addview: LinearLayout? = null
    private var addTitleTextView: TextView? = null
    private var listView: ListView? = null
    private var didSelectedItemHandle: ((JSONObject) -> Unit)? = null
    private var updateEditTitleHandle: ((String) -> Unit)? = null

    private var listAdapter: ListListAdapter? = null
    private var fieldModel: FieldModel? = null
    private var viewModel: ViewModel? = null
    /// 是否可编辑 true不可编辑
    private var readOnly = true

    /// 添加按钮是否可用 添加按钮可用才会显示添加按钮
    private var addEnable = true
    /**
     * Readable from outside but replaced only by setFieldValue, updateDetailList and
     * editResultComplete; the adapter's num callback also changes its objects in place.
     */
    var detailList: List<JSONObject> = emptyList()
        private set

    // 0 addLayout 1 add_scan_layout
    private var addHandle: (() -> Unit)? = null
    private var sacnAddHandle: (() -> Unit)? = null

    /**
     * While true, row taps toggle selection for deletion instead of calling didSelectedItemHandle.
     */
    private var isEditMode = false
    /// 保存编辑状态下选定的数据源行
    private val selectedRowsSet = mutableSetOf<Int>()
    /// 当前编辑的行 新增时为null
    var editRow: Int? = null
        private set

    /// 超级表单的字段数值 主要用于判断明细按钮的禁用问题
    private var superFormValues: JSONObject? = null

    /**
     * readOnly and addEnable are applied here as set beforehand; addview is hidden when either one
     * rules out adding, and initListView builds the first adapter.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val fieldEditView = inflater.inflate(R.layout.fragment_field_edit_detail, container, false)
        addLayout = fieldEditView.findViewById(R.id.add_layout) as? LinearLayout
        addScanLayout = fieldEditView.findViewById(R.id.add_scan_layout) as? LinearLayout
        addview = fieldEditView.findViewById(R.id.addview) as LinearLayout?
        if ((readOnly || !addEnable) && addview != null) {
            addview!!.visibility = View.GONE
        }
        addTitleTextView = fieldEditView.findViewById(R.id.add_title_text_view) as? TextView
        listView = fieldEditView.findViewById(R.id.list_view) as? ListView
        initAddLayout()
        initListView()
        return fieldEditView
    }

    /**
     * Returning early leaves addLayout without a click listener, so a read-only or add-disabled
     * field never calls addHandle.
     */
    private fun initAddLayout() {
        if (readOnly || !addEnable) {
            return
        }
        addLayout?.visibility = View.VISIBLE
        addTitleTextView?.text = fieldModel?.label ?: LanguagesHelper.operationAdd
        // Both add taps clear editRow first, so the handler reads null and treats the result as a
        // new row.
        addLayout?.setOnClickListener {
            editRow = null
            addHandle?.invoke()
        }
        // A null viewModel, or a null isScanQrcode, hides the scan entry.
        if (viewModel?.isScanQrcode == true) {
            addScanLayout?.visibility = View.VISIBLE
        } else {
            addScanLayout?.visibility = View.GONE
        }
        addScanLayout?.setOnClickListener {
            print("sdfg")
            editRow = null
            sacnAddHandle?.invoke()
        }
    }

    private fun initListView() {
        // The position is checked against detailList before indexing; in read-only mode editRow
        // keeps its earlier value.
        listView?.setOnItemClickListener { _, _, position, _ ->
            if (detailList.count() > position) {
                if (!readOnly) {
                    editRow = position
                }
                val item = detailList[position]

                if (isEditMode) {
                    didSelectRowOfEditMode(position)
                } else {
                    didSelectedItemHandle?.invoke(item)
                }
            }
        }
        refreshList()
    }

    /**
     * This and setAddEnable each set addview from their own flag only, so the last call decides
     * visibility; before onCreateView, addview is null and only the flag is stored.
     */
    fun setReadOnly(readOnly: Boolean) {
        this.readOnly = readOnly

        if (readOnly) {
            addview?.visibility = View.GONE
        } else {
            addview?.visibility = View.VISIBLE
        }
    }

    fun setAddEnable(enable: Boolean) {
        this.addEnable = enable

        if (enable) {
            addview?.visibility = View.VISIBLE
        } else {
            addview?.visibility = View.GONE
        }
    }

    fun setFieldModel(model: FieldModel) {
        this.fieldModel = model
    }

    fun setViewModel(model: ViewModel) {
        this.viewModel = model
    }

    fun setSuperFormValues(superFormValues: JSONObject) {
        this.superFormValues = superFormValues
    }

    /**
     * An empty string returns at once and keeps the current rows; this does not rebuild the list
     * or post an event.
     */
    fun setFieldValue(value: String) {
        if (value.isEmpty()) return
        detailList = value.toJSONArray().toJSONList()

        // when sorted
        fieldModel?.localSortSet?.let {
            detailList = FieldHelper.sortDetailsData(detailList.toMutableList(), it)
        }
    }

    /**
     * Serializes the current rows back to a JSON array string, e.g. two rows give "[{...},{...}]".
     */
    val fieldValue: String
        get() = detailList.toJSONArray().toString()

    /**
     * Replaces the rows, sorts them when the field has a localSortSet, redraws, and then announces
     * the new value.
     */
    fun updateDetailList(details: List<JSONObject>) {
        this.detailList = details

        // when sorted
        fieldModel?.localSortSet?.let {
            this.detailList = FieldHelper.sortDetailsData(this.detailList.toMutableList(), it)
        }

        this.refreshList()

        // The payload is assembled as JSON text and parsed again; the array's toString is inserted
        // unquoted, so fieldValue is a real JSON array.
        val obj = "{\"fieldName\":\"${fieldModel?.name ?: ""}\",\"fieldValue\":${this.detailList.toJSONArray()}}".toJSONObject()
        val msg = EventBusMessage(EventBusMessageType.UPDATE_FIELD_VALUE, obj)
        EventBusService.post(msg)
    }

    fun bindAdd(handle: () -> Unit) {
        this.addHandle = handle
    }

    fun bindScanAdd(handle: () -> Unit) {
        this.sacnAddHandle = handle
    }

    fun bindDidSelectedItem(handle: (JSONObject) -> Unit) {
        didSelectedItemHandle = handle
    }

    fun bindUpdateEditTitle(handle: (String) -> Unit) {
        updateEditTitleHandle = handle
    }

    /// 根据编辑状态下选定的数据重新排列detailsList
    fun editResultComplete(isDelete: Boolean) {
        // Keeps the rows whose index is not selected: with four rows and {1, 3} selected, rows 0
        // and 2 stay. Unlike updateDetailList, the result is not re-sorted.
        if (isDelete) {
            var detailList = mutableListOf<JSONObject>()
            for ((index, item) in this.detailList.withIndex()) {
                if (!selectedRowsSet.contains(index)) {
                    detailList.add(item)
                }
            }

            this.detailList = detailList

            val obj = "{\"fieldName\":\"${fieldModel?.name ?: ""}\",\"fieldValue\":${this.detailList.toJSONArray()}}".toJSONObject()
            val msg = EventBusMessage(EventBusMessageType.UPDATE_FIELD_VALUE, obj)
            EventBusService.post(msg)
        }
        // The set is cleared before edit mode closes, so the refresh that follows marks no row as
        // selected.
        selectedRowsSet.clear()
        this.openEditMode(false)
        this.refreshList()
    }

    /**
     * The add layout returns only when the field is editable and adding is enabled; the refresh
     * shows or hides the row checkboxes.
     */
    fun openEditMode(isOpen: Boolean) {
        if (isOpen) {
            addLayout?.visibility = View.GONE
            isEditMode = true
        } else {
            if (!readOnly && addEnable) {
                addLayout?.visibility = View.VISIBLE
            }
            isEditMode = false
        }
        this.refreshList()
    }

    /**
     * A new adapter is built on every call, so all per-row flags come only from detailList,
     * isEditMode and selectedRowsSet.
     */
    private fun refreshList() {
        var dataSource: MutableList<ListListItemModel> = mutableListOf()
        var fieldSet: List<JSONObject> = viewModel?.fieldSet ?: emptyList()

        for (i in 0 until detailList.count()) {
            val item = detailList[i]
            val model = ListListItemModel(fieldModel?.moduleId ?: "", fieldSet, item)

            if (isEditMode) {
                model.isCheck = true
            }
            model.isLogoHidden = viewModel?.isLogoHidden ?: false

            if (selectedRowsSet.contains(i)) {
                model.isSelected = true
            }

            dataSource.add(model)
        }

        // Without a viewModel, rows use the THREE_ITEM style and logos are shown.
        val viewStyle = viewModel?.viewStyle ?: ViewModel.ListViewStyle.THREE_ITEM
        listAdapter = ListListAdapter(context, viewStyle, dataSource)
        // The callback writes the value into the row's "num" key and rebuilds the list; no
        // UPDATE_FIELD_VALUE message is posted here.
        listAdapter!!.bindUpdateNum({ data, index ->
            this.detailList[index].put("num", data)
            this.refreshList()
        })
        listAdapter!!.isShowOperation = viewModel?.isEditNum ?: false
        listView?.adapter = listAdapter
    }

    private fun didSelectRowOfEditMode(index: Int) {
        if (detailList.count() <= index) return

        listAdapter?.getItem(index)?.let {
            it.isSelected = !it.isSelected
            listAdapter?.updateModel(it, index)

            // btnCondition is parsed into a list, and the "del" condition is looked up only when a
            // row becomes selected, so unselecting is never blocked.
            val itemsArray = fieldModel?.btnCondition?.let { it.toJSONArray() }?.toJSONList() ?: emptyList()
            var deleteBtnObj: JSONObject? = null
            if (it.isSelected && itemsArray.isNotEmpty()) {
                deleteBtnObj = itemsArray.find { it.parseString("itemId") == "del" }
            }

            if (deleteBtnObj != null) {
                // When the "del" condition forbids this row, undo the toggle in the adapter and
                // return before recording it, so selectedRowsSet and the edit title skip the row.
                if (FieldHelper.isForbiddenOfDetailOperation(deleteBtnObj, (superFormValues?:JSONObject()), it.data)) {
                    it.isSelected = false
                    listAdapter?.updateModel(it, index)
                    return
                }
            }

            if (it.isSelected) {
                selectedRowsSet.add(index)
            } else {
                selectedRowsSet.remove(index)
            }

            // The edit title shows the selection count, e.g. two rows give
            // uiFieldDeleteDetail("2").
            updateEditTitleHandle?.invoke(LanguagesHelper.uiFieldDeleteDetail(selectedRowsSet.count().toString()))
        }
    }
}
