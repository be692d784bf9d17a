package com.talvidor.crmv.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.ListView
import com.talvidor.crmv.Global
import com.talvidor.crmv.R
import com.talvidor.crmv.adapter.PrintModelListAdapter
import com.talvidor.crmv.dialogs.ActionSheetDialog2
import com.talvidor.crmv.extents.parseBoolean
import com.talvidor.crmv.extents.parseJSONArray
import com.talvidor.crmv.extents.parseString
import com.talvidor.crmv.extents.toJSONList
import com.talvidor.crmv.helper.ExternalStorageHelper
import com.talvidor.crmv.helper.FileHelper
import com.talvidor.crmv.helper.HttpRequestHelper
import com.talvidor.crmv.helper.LanguagesHelper
import com.talvidor.crmv.helper.ModuleHelper
import com.talvidor.crmv.helper.SQLiteHelper
import com.talvidor.crmv.helper.UrlHelper
import com.talvidor.crmv.viewModels.PrintModelModel
import com.talvidor.crmv.views.CustomTitleView
import com.talvidor.crmv.widget.WaitDialog

/**
 * Print templates of one record (MODULE_ID, OBJECT_ID, OBJECT_NAME). base/replacePrintModel, or
 * ENTER_GET_FILE_URL for the export operations, fills the templates with the record and gives
 * them back ({data: [{id, name, fileAddress}]}). A template is previewed online, or downloaded
 * into the print-model folder, listed in My files and opened.
 */
class PrintModelActivity : Activity() {

    private var modelList = listOf<PrintModelModel>()
    private var listAdapter: PrintModelListAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_print_model)
        findViewById<CustomTitleView>(R.id.title_view).apply {
            setTitle(intent.getStringExtra("ENTER_TITLE") ?: "打印模板")
            bindBack { finish() }
        }
        listAdapter = PrintModelListAdapter(this, modelList)
        findViewById<ListView>(R.id.list_view).apply {
            adapter = listAdapter
            setOnItemClickListener { _, _, position, _ -> selectModel(modelList[position]) }
        }
        loadModels()
    }

    private fun loadModels() {
        val url = intent.getStringExtra("ENTER_GET_FILE_URL") ?: UrlHelper.printModelFileAddressUrl
        val moduleId = intent.getStringExtra("MODULE_ID") ?: ""
        val parameters = mapOf("moduleId" to ModuleHelper.getUnderLineModuleId(moduleId),
                "id" to (intent.getStringExtra("OBJECT_ID") ?: ""), "name" to (intent.getStringExtra("OBJECT_NAME") ?: ""))
        val dialog = WaitDialog.showProgressDialog(this, "")
        HttpRequestHelper.requestOfPost(url, parameters) { success, result ->
            dialog.dismiss()
            if (!success || !result.parseBoolean("success")) {
                return@requestOfPost Global.showMessage(result.parseString("msg").ifEmpty { LanguagesHelper.errorRequestDataFailure })
            }
            modelList = result.parseJSONArray("data").toJSONList().map { PrintModelModel(it) }
            listAdapter?.updateModelList(modelList)
        }
    }

    private fun selectModel(model: PrintModelModel) {
        val fileUrl = UrlHelper.getFileAddress(model.fileAddress)
        ActionSheetDialog2(this).apply {
            addAction("预览") {
                val url = if (fileUrl.endsWith(".pdf", true)) UrlHelper.getPrintModelShowPDFFileUrl(fileUrl) else UrlHelper.getPrintModelShowFileUrl(fileUrl)
                startActivity(Intent(this@PrintModelActivity, WebViewActivity::class.java).putExtra("ENTER_URL", url))
            }
            addAction("下载") { download(model, fileUrl) }
            addCancle(LanguagesHelper.operationCancel)
            show()
        }
    }

    private fun download(model: PrintModelModel, fileUrl: String) {
        val ext = model.fileAddress.substringAfterLast('.', "docx")
        // Each download keeps its own file: a name already taken gets a number, e.g. "报价单(1).docx"
        var name = model.name + "." + ext
        var n = 0
        while (ExternalStorageHelper.createPrintModelFilePath(this, name).exists()) name = model.name + "(" + ++n + ")." + ext
        val file = ExternalStorageHelper.createPrintModelFilePath(this, name)
        val dialog = WaitDialog.showProgressDialog(this, "")
        HttpRequestHelper.downloadFile(fileUrl, file.absolutePath) { success ->
            runOnUiThread {
                dialog.dismiss()
                if (!success) return@runOnUiThread Global.showMessage(LanguagesHelper.errorRequestDataFailure)
                SQLiteHelper.insertMyFileRecord(this, name)
                if (!FileHelper.openOfficeFile(this, file)) Global.showMessage(LanguagesHelper.errorOpenFileFailure)
            }
        }
    }
}
