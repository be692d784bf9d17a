/*
 * Shows a form as a RecyclerView list of three row kinds: splitter rows, text field rows and image
 * field rows, all backed by one FormFieldViewModel list. getItemViewType picks the kind from each
 * model, onCreateViewHolder builds the matching custom view, and onBindViewHolder pushes the model
 * into that view and wires the view's events to the adapter's handler fields. Callers set the
 * handlers through the bind methods and setOnItemClickListener, and load rows through setData.
 * Each listener reads its handler field when the event fires, so a handler set after the rows are
 * bound is still used.
 */
package com.talvidor.crmv.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.talvidor.crmv.R
import com.talvidor.crmv.dataModels.FieldModel
import com.talvidor.crmv.viewModels.FormFieldViewModel
import com.talvidor.crmv.views.FormFieldViewNew
import com.talvidor.crmv.views.FormFieldViewNewImage
import com.talvidor.crmv.views.FormSplitterView

class FormRecylerAdapter(val context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Source of truth for positions, view types and counts; setData replaces its contents in
     * place.
     */
    var list: MutableList<FormFieldViewModel> = ArrayList()
    private var itemClickHandle: ((FormFieldViewModel) -> Unit)? = null//表单项点击事件
    private var itemClickTitleHandler: ((FormFieldViewModel) -> Unit)? = null //表单项点击title事件
    private var itemClickListener: MyclickListener? = null//表单项点击事件接口
    /**
     * Unlike most handlers, the clear handler gets the model the view passes back, not
     * list[position].
     */
    private var clearHandle: ((FormFieldViewModel) -> Unit)? = null
    private var callHandle: ((FormFieldViewModel) -> Unit)? = null
    private var scanHandle: ((FormFieldViewModel) -> Unit)? = null//扫描事件
    /**
     * Called with the row's model and the text the field view reports when editing completes.
     */
    private var completeEditingHandler: ((FormFieldViewModel, String) -> Unit)? = null
    private var splitterOpenHandle: ((FormFieldViewModel) -> Unit)? = null
    private var showBigPictureHandle:((String)-> Unit)? = null
    private var overBlock: (() -> Unit)? = null

    /**
     * Clears and refills the existing list, then redraws every row, since no finer change
     * notification is sent.
     */
    fun setData(data: List<FormFieldViewModel>) {
        list.clear()
        list.addAll(data)
        this.notifyDataSetChanged()
    }

    /**
     * viewType values come from getItemViewType. Any value other than TYPE_SP or TYPE_NORMAL falls
     * through to an image row.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType == TYPE_SP) {
            return SpliterViewHolder(FormSplitterView(context))
        }
        return if (viewType == TYPE_NORMAL) {
            FormFieldViewHolder(FormFieldViewNew(context))
        } else {
            FormFieldImageViewHolder(FormFieldViewNewImage(context))
        }

    }

    /**
     * The field type is checked before the show type, so a SPLITTER model becomes TYPE_SP whatever
     * its showType is. Otherwise STRING gives TYPE_NORMAL (1) and every other showType gives
     * TYPE_IMAGE (2).
     */
    override fun getItemViewType(position: Int): Int {
        val model = list[position]
        if (model.fieldModel.xtype === FieldModel.FieldType.SPLITTER) {
            return TYPE_SP
        }
        return if (model.showType === FormFieldViewModel.ShowType.STRING) TYPE_NORMAL else TYPE_IMAGE

    }

    /**
     * Returns list.size, which is 0 for an empty list.
     */
    override fun getItemCount(): Int {
        return if (list.size > 0) {
            list.size
        } else 0
    }

    /**
     * Recomputes the view type from the same list so each holder cast matches the view built in
     * onCreateViewHolder. The position is captured in each listener at bind time, and
     * list[position] is looked up again when the event fires.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val type = getItemViewType(position)
        if (type == TYPE_SP) {
            val viewholder = holder as SpliterViewHolder
            viewholder.setData(list[position])
            // The row-wide click reports only the index, and only when a MyclickListener is set.
            viewholder.itemView.setOnClickListener { view ->
                System.out.print("ggg")
                if (itemClickListener != null)
                    itemClickListener!!.onItemClickListener(position)
            }
            (viewholder.itemView as FormSplitterView).bindOpen { formFieldViewModel ->
                if (splitterOpenHandle != null) {
                    // Passes the adapter's own model at this position rather than the model the
                    // splitter view reports.
                    splitterOpenHandle!!.invoke(list[position])
                }
            }
        } else if (type == TYPE_NORMAL) {
            // Marks text field holders as not recyclable, so RecyclerView keeps them out of its
            // reuse pool instead of rebinding them to other rows.
            holder?.setIsRecyclable(false)
            val viewholder = holder as FormFieldViewHolder
            viewholder.setData(list[position])
            viewholder.itemView.setOnClickListener { view ->
                if (itemClickListener != null)
                    itemClickListener!!.onItemClickListener(position)
            }

            (viewholder.itemView as FormFieldViewNew).bindNavClick {
                // Nav clicks on text and image rows go to the same itemClickHandle.
                if (itemClickHandle != null) {
                    itemClickHandle!!.invoke(list[position])
                }
            }
            (viewholder.itemView as FormFieldViewNew).bindUpdateModel { _, _ ->

            }
            (viewholder.itemView as FormFieldViewNew).bindClickTitle {
                if (itemClickTitleHandler != null)
                    itemClickTitleHandler?.invoke(list[position])
            }

            (viewholder.itemView as FormFieldViewNew).bindClear {
                if (clearHandle != null) {
                    // Like clear, the scan handler receives the model supplied by the view.
                    clearHandle!!.invoke(it)
                }
            }
            (viewholder.itemView as FormFieldViewNew).bindScan {
                if (scanHandle != null) {
                    scanHandle!!.invoke(it)
                }
            }
            (viewholder.itemView as FormFieldViewNew).bindCall {
                if (callHandle != null) {
                    callHandle!!.invoke(list[position])
                }
            }
            (viewholder.itemView as FormFieldViewNew).bindCompleteEditing { string ->
                if (completeEditingHandler != null) {
                    // Pairs the bound row's model with the finished text.
                    completeEditingHandler!!.invoke(list[position], string)
                }
            }

        } else if (type == TYPE_IMAGE) {
            // Image rows connect only the row click, nav click and big-picture events. The String
            // from the view goes to showBigPictureHandle unchanged.
            val viewHolder = holder as FormFieldImageViewHolder
            viewHolder.setData(list[position])
            viewHolder.itemView.setOnClickListener { view ->
                if (itemClickListener != null)
                    itemClickListener!!.onItemClickListener(position)
            }
            (viewHolder.itemView as FormFieldViewNewImage).bindNavClick {
                if (itemClickHandle != null) {
                    itemClickHandle!!.invoke(list[position])
                }
            }
            (viewHolder.itemView as FormFieldViewNewImage).bindShowBigPicture {
                if(showBigPictureHandle!=null){
                    showBigPictureHandle?.invoke(it)
                }
            }

        }

    }

    /**
     * Each bind method replaces the single stored handler, so a later call overrides an earlier
     * one.
     */
    fun bindItemClick(handle: (formFieldViewModel: FormFieldViewModel) -> Unit) {
        this.itemClickHandle = handle
    }


    fun bindSplitterOpen(handle: (formFieldViewModel: FormFieldViewModel) -> Unit) {
        this.splitterOpenHandle = handle
    }

    fun bindItemClickTitle(handler: (formFieldViewModel: FormFieldViewModel) -> Unit) {
        this.itemClickTitleHandler = handler
    }

    fun bindClear(handle: (formFieldViewModel: FormFieldViewModel) -> Unit) {
        this.clearHandle = handle
    }

    fun bindScanHandle(handle: (formFieldViewModel: FormFieldViewModel) -> Unit) {
        this.scanHandle = handle
    }

    /**
     * Stores the edit-complete callback, which receives the row's model and the new text.
     */
    fun bindCompleteEditing(handler: (formFieldViewModel: FormFieldViewModel, newValue: String) -> Unit) {

        completeEditingHandler = handler

    }

    fun bindShowBigPicture(handle:(String)-> Unit){
        showBigPictureHandle = handle
    }

    fun bindCall(handle: (formFieldViewModel: FormFieldViewModel) -> Unit) {
        this.callHandle = handle
    }

    /**
     * Passing null turns off row-wide click reporting for all row kinds.
     */
    fun setOnItemClickListener(listener: MyclickListener?) {
        this.itemClickListener = listener
    }

    /**
     * Holder for text field rows. Its itemView must be a FormFieldViewNew, because setData casts
     * it.
     */
    class FormFieldViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tit: TextView
        val showContext: TextView

        init {
            tit = itemView.findViewById(R.id.title_text_view)
            showContext = itemView.findViewById(R.id.showContentView)

        }

        fun setData(model: FormFieldViewModel) {
            (itemView as FormFieldViewNew).setModel(model)
        }
    }

    class FormFieldImageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun setData(model: FormFieldViewModel) {
            (itemView as FormFieldViewNewImage).setModel(model)

        }
    }

    class SpliterViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun setData(model: FormFieldViewModel) {
            (itemView as FormSplitterView).setModel(model)

        }
    }


    /**
     * 定义自己的点击事件接口
     */
    interface MyclickListener {
        fun onItemClickListener(postion: Int)
    }

    /**
     * These view type codes link getItemViewType to onCreateViewHolder and onBindViewHolder, so
     * all three must agree on them.
     */
    companion object {
        val TYPE_SP = 0
        val TYPE_NORMAL = 1
        val TYPE_IMAGE = 2
    }
}
