package com.talvidor.crmv.fragment

import android.app.Fragment
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.GridView
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.talvidor.crmv.R
import com.talvidor.crmv.extents.parseString
import com.talvidor.crmv.extents.toJSONArray
import com.talvidor.crmv.extents.toJSONList
import com.talvidor.crmv.extents.toJSONObject
import com.talvidor.crmv.helper.LanguagesHelper
import com.talvidor.crmv.helper.UrlHelper
import org.json.JSONObject

/**
 * 文件（图片、视频、附件）：已有文件为 {id, name, orgName}，新加的为 {localPath}；
 * 最多 maxNum 个，byCamera 时只能拍照
 */
class FieldEditFileFragment : Fragment() {
    private val files = mutableListOf<JSONObject>()
    private var maxNum = 9
    private var byCamera = false
    private var photographHandle: (() -> Unit)? = null
    private var selectPhotoHandle: ((Int) -> Unit)? = null
    private var selectVoideHandle: ((Int) -> Unit)? = null
    private var showBigPictureHandle: ((String, Int) -> Unit)? = null

    private var addLayout: View? = null
    private val fileAdapter = FileAdapter()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_field_edit_file, container, false)
        val gridView = view.findViewById<GridView>(R.id.grid_view)
        gridView.adapter = fileAdapter
        gridView.setOnItemClickListener { _, _, position, _ -> showBigPictureHandle?.invoke(pathOf(files[position]), 0) }
        addLayout = view.findViewById(R.id.add_layout)
        view.findViewById<TextView>(R.id.photograph_text_view).apply {
            text = LanguagesHelper.sheetCamera
            setOnClickListener { photographHandle?.invoke() }
        }
        view.findViewById<TextView>(R.id.select_photo_text_view).apply {
            text = LanguagesHelper.sheetPhotoLibrary
            visibility = if (byCamera) View.GONE else View.VISIBLE
            setOnClickListener { selectPhotoHandle?.invoke(maxNum - files.size) }
        }
        view.findViewById<TextView>(R.id.select_voide_text_view).apply {
            visibility = if (byCamera) View.GONE else View.VISIBLE
            setOnClickListener { selectVoideHandle?.invoke(maxNum - files.size) }
        }
        refresh()
        return view
    }

    private fun refresh() {
        addLayout?.visibility = if (files.size < maxNum) View.VISIBLE else View.GONE
        fileAdapter.notifyDataSetChanged()
    }

    private fun pathOf(file: JSONObject) =
            if (file.has("localPath")) file.parseString("localPath") else UrlHelper.getFileAddress(file.parseString("name"))

    fun setExistingFiles(value: String) {
        files.clear()
        files.addAll(value.toJSONArray().toJSONList())
        // 兼容单个json
        if (files.isEmpty() && value.isNotEmpty()) {
            value.toJSONObject().takeIf { it.length() > 0 }?.let { files.add(it) }
        }
    }

    fun setMaxNum(num: Int) {
        maxNum = num
    }

    fun setByCamera(enabled: Boolean) {
        byCamera = enabled
    }

    fun addFiles(list: List<JSONObject>) {
        files.addAll(list.take(maxNum - files.size))
        refresh()
    }

    fun getFiles(): String = files.toJSONArray().toString()

    fun bindPhotograph(handle: () -> Unit) {
        photographHandle = handle
    }

    fun bindSelectPhoto(handle: (Int) -> Unit) {
        selectPhotoHandle = handle
    }

    fun bindSelectVoide(handle: (Int) -> Unit) {
        selectVoideHandle = handle
    }

    fun bindShowBigPicture(handle: (String, Int) -> Unit) {
        showBigPictureHandle = handle
    }

    private inner class FileAdapter : BaseAdapter() {
        override fun getCount() = files.size
        override fun getItem(position: Int) = files[position]
        override fun getItemId(position: Int) = position.toLong()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val view = convertView ?: LayoutInflater.from(parent.context).inflate(R.layout.field_edit_file_item, parent, false)
            val file = files[position]
            val path = pathOf(file)
            val imageView = view.findViewById<ImageView>(R.id.image_view)
            val isImage = path.endsWith(".png") || path.endsWith(".jpg") || path.endsWith("jpeg")
            if (isImage) Glide.with(parent.context).load(path).into(imageView) else imageView.setImageResource(R.mipmap.file_default_icon)
            view.findViewById<TextView>(R.id.name_text_view).text =
                    if (isImage) "" else file.parseString("orgName").ifEmpty { path.substringAfterLast("/") }
            view.findViewById<View>(R.id.delete_image_view).setOnClickListener {
                files.remove(file)
                refresh()
            }
            return view
        }
    }
}
