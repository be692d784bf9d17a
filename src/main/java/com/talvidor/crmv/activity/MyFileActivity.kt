/*
 * Shows the locally cached file records from SQLite as a paged, pull-to-refresh list and opens a
 * tapped file, or lets the user pick a batch operation (delete or send by email) to apply to
 * checked rows. onCreate wires the views and handlers, loadFileList fills fileRecordList one page
 * at a time, and refreshListView copies the check mode and selection into every model before
 * handing the list to the adapter. changeCheckState switches between the title bar and the batch
 * bar and clears the selection, and each batch operation ends by calling it. The selection is kept
 * as row positions, so it only holds while fileRecordList keeps its order.
 */
package com.talvidor.crmv.activity

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v4.content.FileProvider
import android.view.View
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.Toast

import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.talvidor.crmv.Global
import com.talvidor.crmv.R
import com.talvidor.crmv.adapter.MyFileListAdapter
import com.talvidor.crmv.dataModels.OperationModel
import com.talvidor.crmv.extents.toJSONObject
import com.talvidor.crmv.helper.ExternalStorageHelper
import com.talvidor.crmv.helper.FileHelper
import com.talvidor.crmv.helper.LanguagesHelper
import com.talvidor.crmv.helper.SQLiteHelper
import com.talvidor.crmv.viewModels.MyFileRecordModel
import com.talvidor.crmv.views.BatchOperationView
import com.talvidor.crmv.views.CustomTitleView
import com.talvidor.crmv.views.OperationView

class MyFileActivity : Activity() {
    /**
     * Grows across pages: page 1 replaces it and later pages are appended to it.
     */
    private var fileRecordList: List<MyFileRecordModel> = listOf()
    private var listAdapter: MyFileListAdapter? = null
    /**
     * Page number passed to selectMyFileRecords, starting at 1; a refresh resets it and load-more
     * increments it before loading.
     */
    private var curPage = 1
    /**
     * True while in batch selection mode, where a row tap toggles its selection instead of opening
     * the file.
     */
    private var isCheck = false
    /**
     * Operation picked in the operation view; its operationId decides what confirm runs, and it is
     * null outside check mode.
     */
    private var curOperationModel: OperationModel? = null
    /**
     * Holds indices into fileRecordList, not the models themselves.
     */
    private val selectedRowsSet = mutableSetOf<Int>()

    private var titleView: CustomTitleView? = null
    private var batchOperationView: BatchOperationView? = null
    private var listRefreshLayout: SmartRefreshLayout? = null
    private var listView: ListView? = null
    private var operationView: OperationView? = null
    /**
     * Overlay shown while a permission request is pending and hidden again when the result
     * arrives.
     */
    private var tanchuang: RelativeLayout? = null

    /**
     * 初始化注入的视图
     */
    private fun initInjectViews() {
        // Safe casts leave a field null if the view is missing or of another type, and every later
        // use goes through ?.
        titleView = findViewById<View>(R.id.title_view) as? CustomTitleView
        batchOperationView = findViewById<View>(R.id.batch_operation_view) as? BatchOperationView
        listRefreshLayout = findViewById<View>(R.id.list_refresh_layout) as? SmartRefreshLayout
        listView = findViewById<View>(R.id.list_view) as? ListView
        operationView = findViewById<View>(R.id.operation_view) as? OperationView
        // Unlike the lines above, this cast throws if the view exists with another type, though a
        // missing view still gives null.
        tanchuang = findViewById<View>(R.id.tanchuang) as RelativeLayout?
    }

    /**
     * 标题视图返回处理事件
     */
    private val titleViewBackHandle: () -> Unit = {
        onBackPressed()
    }

    /**
     * 标题视图右侧按钮处理事件，显示操作视图
     */
    private val titleViewRightHandle: () -> Unit = {
        operationView?.visibility = View.VISIBLE
    }

    /**
     * 初始化标题视图
     */
    private fun initTitleView() {
        titleView?.setTitle(LanguagesHelper.uiMineMineFiles)
        titleView?.setRightImage("operation_menu")
        titleView?.bindBack(titleViewBackHandle)
        titleView?.bindRight(titleViewRightHandle)
    }

    /**
     * 取消按钮点击事件
     */
    private val batchOperationViewCancelHandle: () -> Unit = {
        changeCheckState(false)
    }

    /**
     * 确定按钮点击事件
     */
    private val batchOperationViewConfirmHandle: () -> Unit = {
        val selectedModelList = mutableListOf<MyFileRecordModel>().apply {
            // Sorting passes the selected models to the batch action in list order, and getOrNull
            // skips any position that is no longer in the list.
            selectedRowsSet.sorted().forEach {
                val selectedModel = fileRecordList.getOrNull(it) ?: return@forEach
                this.add(selectedModel)
            }
        }
        val curOperation = curOperationModel
        if (selectedModelList.isEmpty()) {
            Global.showMessage(LanguagesHelper.hintNoRecordOfOperatingConditions)
        } else {
            // Any other operationId, or no operation, does nothing and leaves check mode on.
            when (curOperation?.operationId) {
                "delete" -> batchOperationOfDelete(selectedModelList)
                "sendemail" -> batchOperationOfSendEmail(selectedModelList)
            }
        }
    }

    /**
     * 初始化批量操作视图
     */
    private fun initBatchOperationView() {
        batchOperationView?.bindCancel(batchOperationViewCancelHandle)
        batchOperationView?.bindConfirm(batchOperationViewConfirmHandle)
    }

    /**
     * 初始化列表视图
     */
    private fun initListView() {
        listRefreshLayout?.setOnRefreshListener {
            curPage = 1
            loadFileList()
        }
        listRefreshLayout?.setOnLoadMoreListener {
            curPage += 1
            loadFileList()
        }
        listView?.setOnItemClickListener { _, _, position, _ ->
            if (fileRecordList.size <= position) {
                return@setOnItemClickListener
            }
            val listModel = fileRecordList[position]
            if (this.isCheck) {
                // Both the model and the set are updated, so a later refreshListView rebuilds the
                // same state, while updateModel redraws just this row.
                listModel.isSelected = !listModel.isSelected
                if (listModel.isSelected) {
                    selectedRowsSet.add(position)
                } else {
                    selectedRowsSet.remove(position)
                }
                listAdapter?.updateModel(listModel, position)

                // With three rows selected the bar reads the operation text followed by （3）.
                batchOperationView?.setTitleText("${curOperationModel?.text ?: ""}（${selectedRowsSet.size}）")
            } else {
                // The file path comes from the record name alone, and openOfficeFile returning
                // false shows the open-failure message.
                val file = ExternalStorageHelper.createPrintModelFilePath(this, listModel.name)
                if (!FileHelper.openOfficeFile(this, file)) {
                    Global.showMessage(LanguagesHelper.errorOpenFileFailure)
                }
            }
        }
    }

    /**
     * 操作视图选择项处理事件
     */
    private val operationViewDidSelectItemHandle: (OperationModel) -> Unit = {
        changeCheckState(true, it)
    }

    /**
     * 初始化操作视图
     */
    private fun initOperationView() {
        val listModelList = mutableListOf<OperationModel>()
        // The "id" values here must match the strings that the confirm handler's when switches on.
        listModelList.add(OperationModel(
                "",
                """{"id":"delete","text":"${LanguagesHelper.operationDelete}"}""".toJSONObject()
        ))
        listModelList.add(OperationModel(
                "",
                """{"id":"sendemail","text":"${LanguagesHelper.operationSendEmail}"}""".toJSONObject()
        ))
        operationView?.setModelList(listModelList.map {
            OperationView.OperationViewModel(it.text, it.operationId, it)
        })
        operationView?.bindDidSelectItem(operationViewDidSelectItemHandle)
    }

    /**
     * 刷新列表视图
     */
    private fun refreshListView() {
        // Re-applies mode and selection to every row, so after changeCheckState clears the set all
        // rows show as unselected.
        fileRecordList.forEachIndexed { index, model ->
            model.isCheck = this.isCheck
            model.isSelected = selectedRowsSet.contains(index)
        }
        // The adapter is created on first use and later only receives the new list.
        if (listAdapter == null) {
            listAdapter = MyFileListAdapter(this, fileRecordList)
            listView?.adapter = listAdapter
        } else
            listAdapter?.setModelList(fileRecordList)
    }

    /**
     * 加载文件列表
     */
    private fun loadFileList() {
        val fileList = SQLiteHelper.selectMyFileRecords(this, curPage)
        if (fileList.isEmpty()) {
            // Shown for any empty page, including a load-more that finds nothing further.
            Global.showMessage("您未缓存任何文件")
        }
        // Example: with 30 rows loaded, page 2 returning 12 rows gives a list of 42.
        fileRecordList = if (curPage == 1)
            fileList
        else
            fileRecordList + fileList
        if (curPage == 1) {
            listRefreshLayout?.finishRefresh()
        } else {
            listRefreshLayout?.finishLoadMore()
        }
        // Treats 30 as a full page: 30 rows keep load-more enabled, and 29 or fewer disable it.
        listRefreshLayout?.setEnableLoadMore(fileList.size >= 30)
        refreshListView()
    }

    /**
     * 改变选择状态
     */
    private fun changeCheckState(check: Boolean, operation: OperationModel? = null) {
        this.isCheck = check
        this.curOperationModel = operation
        // Old positions belong to the previous mode or operation, so the selection always restarts
        // empty.
        this.selectedRowsSet.clear()
        titleView?.visibility = if (check) View.GONE else View.VISIBLE
        batchOperationView?.visibility = if (check) View.VISIBLE else View.GONE
        // A new operation starts with a count of zero in the batch bar title.
        if (check && operation != null)
            batchOperationView?.setTitleText("${operation.text}（0）")
        refreshListView()
    }

    /**
     * 批量删除操作
     */
    private fun batchOperationOfDelete(modelList: List<MyFileRecordModel>) {
        // Files are deleted first, then their records; autoRefresh then reloads page 1 so the
        // removed rows disappear.
        modelList.forEach {
            val file = ExternalStorageHelper.createPrintModelFilePath(this, it.name)
            ExternalStorageHelper.deleteFile(file)
        }
        SQLiteHelper.deleteMyFileRecords(this, modelList)
        changeCheckState(false)
        listRefreshLayout?.autoRefresh()
    }

    /**
     * 批量发送邮件操作
     */
    private fun batchOperationOfSendEmail(modelList: List<MyFileRecordModel>) {
        val attachmentList: ArrayList<Uri> = ArrayList()
        modelList.forEach {
            val file = ExternalStorageHelper.createPrintModelFilePath(this, it.name)
            // Missing files are skipped silently, and if none exist the chooser still opens with
            // an empty attachment list.
            if (!file.exists()) {
                return@forEach
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                attachmentList.add(FileProvider.getUriForFile(this, "com.talvidor.crmv.fileprovider", file))
            } else {
                attachmentList.add(Uri.fromFile(file))
            }
        }
        val emailIntent = Intent(Intent.ACTION_SEND_MULTIPLE)
        emailIntent.type = "application/*"
        emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, attachmentList)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // The grant flags let the chosen app open the content URIs it receives.
            emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        }
        startActivity(Intent.createChooser(emailIntent, LanguagesHelper.uiMyFileSelectSendEmailApp))
        // Check mode ends as soon as the chooser is launched, whatever the user then does in it.
        changeCheckState(false)
    }

    /**
     * Below Android M permissions are granted at install time, so target runs at once; otherwise,
     * when not yet granted, target is not called here and the result comes back through
     * onRequestPermissionsResult.
     */
    private fun applyWritePermission(requestCode: Int, target: () -> Unit) {
        val permissions = listOf("android.permission.READ_EXTERNAL_STORAGE")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, permissions[0]) == PackageManager.PERMISSION_GRANTED) {
                target()
            } else {
                requestPermissions(arrayOf(*permissions.toTypedArray()), requestCode)
                tanchuang?.visibility = View.VISIBLE
            }
        } else {
            target()
        }
    }

    override fun onRequestPermissionsResult(
            requestCode: Int,
            permissions: Array<out String>,
            grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        tanchuang?.visibility = View.GONE
        when (requestCode) {
            // Only this request code is handled, and on a grant the list is loaded.
            READ_EXTERNAL_STORAGE -> permissionHint(grantResults, "没有读取权限") { loadFileList() }
        }
    }

    private fun permissionHint(
            grantResults: IntArray,
            msg: String,
            target: (() -> Unit)) {
        // 请求被中断时 grantResults 为空
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            target()
        } else Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }

    /**
     * 初始化传入数据
     */
    private fun initEnterData() {
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_file)
        initInjectViews()
        initEnterData()
        initTitleView()
        initBatchOperationView()
        initListView()
        initOperationView()
        // autoRefresh fires the refresh listener, so page 1 is loaded from here as well as through
        // the permission path below.
        listRefreshLayout?.autoRefresh()

        applyWritePermission(READ_EXTERNAL_STORAGE) { loadFileList() }
    }

    companion object {
        /**
         * Request code used by applyWritePermission and matched in onRequestPermissionsResult.
         */
        const val READ_EXTERNAL_STORAGE = 1
    }
}
