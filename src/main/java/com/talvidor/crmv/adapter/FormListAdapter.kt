package com.talvidor.crmv.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import com.talvidor.crmv.dataModels.FieldModel
import com.talvidor.crmv.viewModels.FormFieldViewModel
import com.talvidor.crmv.views.FormFieldView
import com.talvidor.crmv.views.FormSplitterView

/**
 * Read-only form rows for a ListView: a splitter row or a field row per model. Handlers are read
 * when an event happens, so binding them after the rows are shown still works.
 */
class FormListAdapter(context: Context, resource: Int, objects: List<FormFieldViewModel>) : ArrayAdapter<FormFieldViewModel>(context, resource, objects) {
    private var modelList: List<FormFieldViewModel> = objects.toList()
    private var itemClickHandle: ((FormFieldViewModel) -> Unit)? = null
    private var itemNavClickHandle: ((FormFieldViewModel) -> Unit)? = null
    private var itemClickTitleHandle: ((FormFieldViewModel) -> Unit)? = null
    private var splitterOpenHandle: ((FormFieldViewModel) -> Unit)? = null
    private var callHandle: ((FormFieldViewModel) -> Unit)? = null
    private var showBigPictureHandle: ((String) -> Unit)? = null

    override fun getCount() = modelList.size

    override fun getItem(position: Int): FormFieldViewModel = modelList[position]

    override fun getViewTypeCount() = 2

    override fun getItemViewType(position: Int) = if (getItem(position).fieldModel.xtype == FieldModel.FieldType.SPLITTER) 0 else 1

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val model = getItem(position)
        if (getItemViewType(position) == 0) {
            val view = convertView as? FormSplitterView ?: FormSplitterView(context)
            view.setModel(model)
            view.bindOpen { splitterOpenHandle?.invoke(it) }
            return view
        }
        val view = convertView as? FormFieldView ?: FormFieldView(context)
        view.setModel(model)
        view.bindClick { itemClickHandle?.invoke(model) }
        view.bindNavClick { itemNavClickHandle?.invoke(model) }
        view.bindClickTitle { itemClickTitleHandle?.invoke(model) }
        view.bindCall { callHandle?.invoke(model) }
        view.bindShowBigPicture { showBigPictureHandle?.invoke(it) }
        return view
    }

    fun updateModelList(modelList: List<FormFieldViewModel>) {
        this.modelList = modelList.toList()
        notifyDataSetChanged()
    }

    /** The model is shared with the row, so redrawing shows its new value. */
    fun updateModel(model: FormFieldViewModel) {
        notifyDataSetChanged()
    }

    fun bindItemClick(handle: (FormFieldViewModel) -> Unit) {
        itemClickHandle = handle
    }

    fun bindItemNavClick(handle: (FormFieldViewModel) -> Unit) {
        itemNavClickHandle = handle
    }

    fun bindItemClickTitle(handle: (FormFieldViewModel) -> Unit) {
        itemClickTitleHandle = handle
    }

    fun bindSplitterOpen(handle: (FormFieldViewModel) -> Unit) {
        splitterOpenHandle = handle
    }

    fun bindCall(handle: (FormFieldViewModel) -> Unit) {
        callHandle = handle
    }

    fun bindShowBigPicture(handle: (String) -> Unit) {
        showBigPictureHandle = handle
    }
}
