/*
 * Lists form records cached in the local SQLite table upload_record and sends them to the server
 * one by one or all at once. initAdapter reloads every row into newList as JSONObjects and
 * rebuilds the adapter, and it is the common refresh step after deleting, editing or uploading. A
 * record whose title contains 删除 has its stored parameters posted as they are. Other records load
 * their module's view definition, upload photo and signature fields through FileHelper, then have
 * their form values flattened into a parameter list by submitFormValues. batchNum is shared across
 * the asynchronous callbacks so that a batch upload reloads the list when the count reaches zero.
 */
package com.talvidor.crmv.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.view.View
import com.talvidor.crmv.Global
import com.talvidor.crmv.R
import com.talvidor.crmv.adapter.UploadRecordAdapter
import com.talvidor.crmv.dataModels.OperationModel
import com.talvidor.crmv.extents.parseBoolean
import com.talvidor.crmv.extents.parseInt
import com.talvidor.crmv.extents.parseJSONArray
import com.talvidor.crmv.extents.parseJSONObject
import com.talvidor.crmv.extents.parseOptBoolean
import com.talvidor.crmv.extents.parseString
import com.talvidor.crmv.extents.toDateOfServiceFormat
import com.talvidor.crmv.extents.toJSONArray
import com.talvidor.crmv.extents.toJSONList
import com.talvidor.crmv.extents.toJSONObject
import com.talvidor.crmv.extents.toMap
import com.talvidor.crmv.extents.toStringOfDefaultPattern
import com.talvidor.crmv.helper.DeviceHelper
import com.talvidor.crmv.helper.FieldHelper
import com.talvidor.crmv.helper.FileHelper
import com.talvidor.crmv.helper.HttpRequestHelper
import com.talvidor.crmv.helper.LanguagesHelper
import com.talvidor.crmv.helper.ModuleHelper
import com.talvidor.crmv.helper.SQLManger
import com.talvidor.crmv.views.CustomTitleView
import com.talvidor.crmv.views.OperationView
import com.talvidor.crmv.views.SlideRecyclerView
import com.talvidor.crmv.widget.WaitDialog
import org.json.JSONObject
import java.util.Locale

class UploadRecordActivity : Activity() {
    private var adapter: UploadRecordAdapter? = null
    private var listView1: SlideRecyclerView? = null
    // 当前选择的行
    private var currentEditRow = -1
    /**
     * Holds one JSONObject per upload_record row, in query order, with each column copied under
     * its own key; adapter positions and currentEditRow index into it.
     */
    var newList: MutableList<JSONObject> = java.util.ArrayList()
    /**
     * Counts the records of a batch upload still outstanding; it starts at -1 and is set to
     * newList.size when a batch begins. The delete and submit callbacks decrement it for single
     * uploads as well.
     */
    var batchNum = -1
    private var operationView: OperationView? = null
    private var titleView: CustomTitleView? = null
    override fun onBackPressed() {
        super.onBackPressed()
    }

    /**
     * initSubView must run first: initViewBlock binds handlers on titleView, and initAdapter
     * attaches the adapter to listView1, both of which are looked up there.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_upload_record)
        initSubView()
        initViewBlock()
        initAdapter()
    }

    private fun initSubView() {
        titleView = findViewById(R.id.title_view) as CustomTitleView?
        titleView?.setTitle("单据上传")
        titleView?.setRightImage("operation_menu")
        listView1 = findViewById(R.id.list_view1) as SlideRecyclerView?
        val layoutManager = LinearLayoutManager(this)
        layoutManager.orientation = LinearLayoutManager.VERTICAL
        if(listView1 != null) {
            listView1!!.layoutManager = layoutManager
        }

        // The safe cast leaves operationView null if the view is not an OperationView, and every
        // later use goes through ?.
        operationView = findViewById(R.id.operation_view) as? OperationView
        var modelList: MutableList<OperationModel> = java.util.ArrayList()
        // The ids alldelete and allupload are the values matched in
        // operationViewDidSelectItemHandle.
        modelList.add(OperationModel("upload_record", "{\"id\":\"alldelete\",\"text\":\"一键删除\"}".toJSONObject()))
        modelList.add(OperationModel("upload_record", "{\"id\":\"allupload\",\"text\":\"一键上传\"}".toJSONObject()))
        operationView?.setModelList(modelList.map { operation ->
            OperationView.OperationViewModel(operation.text, operation.operationId, operation)
        })
        operationView?.bindDidSelectItem(operationViewDidSelectItemHandle)
    }

    private val operationViewDidSelectItemHandle: (OperationModel) -> Unit = { it: OperationModel ->
        when (it.operationId) {
            "alldelete" -> {
                // The list is reloaded only if both statements report success.
                if(SQLManger.goExecSQL("delete from upload_record")){
                    // Resetting the sqlite_sequence entry makes AUTOINCREMENT ids start again from
                    // 1 after the table is emptied.
                    if(SQLManger.goExecSQL("update sqlite_sequence SET seq = 0 where name ='upload_record'")){
                        initAdapter()
                    }
                }
            }
            "allupload" -> {
                if(!HttpRequestHelper.checkConnectOfNetwork()) {
                   Global.showMessage("请在有网络环境提交")
                } else {
                   // The counter is filled before the loop because skipBatchRecord can decrement
                   // it synchronously inside the loop, and the upload callbacks can run before the
                   // loop ends.
                   batchNum = newList.size
                   // 批量上传
                   for (i in 0 until newList.size){
                       // The loop does not wait for any upload to finish, so every record is
                       // started at once and each one decrements batchNum when it completes or is
                       // skipped.
                       uploadRecord(newList[i],i,true)
                   }
                }
            }
        }
    }

    private fun initViewBlock() {
        titleView?.bindBack(titleViewBackHandle)
        titleView?.bindRight(titleViewRightHandle)
    }
    private val titleViewBackHandle = {
        this@UploadRecordActivity.onBackPressed()
    }

    /**
     * The title's right image opens the operation menu with the two bulk actions.
     */
    private val titleViewRightHandle = {
        operationView?.visibility = View.VISIBLE
    }

    /**
     * Each call recreates the table if needed, re-reads every row and builds a new adapter over
     * the same newList object, which is cleared and refilled in place.
     */
    private fun initAdapter() {
        SQLManger.initCreateTable(this)
        if (SQLManger.creatTable("CREATE TABLE IF NOT EXISTS upload_record (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,moduleId TEXT,viewId TEXT,parameter TEXT,code TEXT,url TEXT,title TEXT NOT NULL)")) {
            // 表创建成功
        } else {
            Global.showMessage("暂无缓存单据")
        }
        val records = SQLManger.readRecords(this, "select * from upload_record")
        // An empty table still goes on to build and attach an adapter with no rows, so the list is
        // cleared on screen.
        if (records.size==0) {
            Global.showMessage("暂无缓存单据")
        }
        newList.clear()
        for (map in records) {
            val jsonObject = JSONObject()
            for((key, value) in map) {
                jsonObject.put(key, value)
            }
            newList.add(jsonObject)
        }

        adapter = UploadRecordAdapter(this, newList)
        // The per-row upload button checks the network first, then uploads a single record with
        // isBatch false.
        adapter?.bindItemUploadClick { json, row ->
            if(!HttpRequestHelper.checkConnectOfNetwork()) {
                Global.showMessage("请在有网络环境提交")
                return@bindItemUploadClick
            }
            uploadRecord(json, row)
        }
        adapter?.setListener(object : UploadRecordAdapter.MyclickListener {
            override fun onItemClickListener(postion: Int) {
                // The row index is kept so that onActivityResult knows which stored record the
                // edited form belongs to.
                currentEditRow = postion
                goEditPage(newList[postion])
            }

            override fun onItemClickDeleteListener(position: Int){
                // Resetting the row makes onActivityResult ignore any form result that arrives
                // after a delete.
                currentEditRow = -1
                // The swipe menu is closed before the delete, because the delete rebuilds the
                // adapter.
                listView1?.closeMenu()
                val json = newList[position]
                val id = json.parseString("id")
                // 执行删除
                deleteRecordFormDB(id)
            }
        })
        listView1?.adapter = adapter
    }

    private fun goEditPage(json: JSONObject) {
        var title = json.parseString("title")
        // Deletion records cannot be opened for editing, and tapping them does nothing.
        if (title.contains("删除")) {
            return
        }
        var id = json.parseString("id")
        var moduleId = json.parseString("moduleId")
        // Only here is viewId converted by getSmallHumpModuleId, and that happens before the
        // required-field check; uploadRecord uses the stored viewId as it is.
        var viewId = ModuleHelper.getSmallHumpModuleId(json.parseString("viewId"))
        var url = json.parseString("url")
        if (moduleId.isNullOrEmpty() || viewId.isNullOrEmpty() || url.isNullOrEmpty() ) {
            Global.showMessage("此单据缺少必要参数，无法上传")
            return
        }
        var jsonValue = json.parseString("parameter").toJSONObject()
        // The stored parameter JSON is passed to the form with isOffLine set to true.
        jsonValue.put("isOffLine", true)
        // 跳转表单
        var intent = Intent(this, FormActivity::class.java)
        intent.putExtra("MODULE_ID", moduleId)
        intent.putExtra("VIEW_ID", viewId)
        intent.putExtra("FORM_VALUES", jsonValue.toString())
        intent.putExtra("FORM_OPERATION_TYPE", 3)
        // FormActivity's result comes back to onActivityResult under this request code.
        startActivityForResult(intent, REQUEST_CODE_UPLOAD_REECORD)
    }

    private fun uploadRecord(json: JSONObject, row: Int, isBatch : Boolean = false) {
        var id = json.parseString("id")
        var moduleId = json.parseString("moduleId")
        var viewId = json.parseString("viewId")
        var url = json.parseString("url")
        var title = json.parseString("title")
        // The parameter column holds the form values as a JSON string; this map is used only by
        // the deletion path below.
        var map = json.parseString("parameter").toJSONObject().toMap()
        if (title.contains("删除")) {
            val dialog = WaitDialog.showProgressDialog(this, "")
           // Deletion records are sent with their stored parameters as they are. The local row is
           // removed only when isSuccess is true.
           HttpRequestHelper.requestOfBgThreadPost(url, map){isSuccess, jsonValue ->
                dialog.dismiss()
                // The counter drops whether the request succeeds or not, so a failed deletion
                // still lets the batch finish.
                batchNum--
                var sql = "DELETE FROM upload_record WHERE id = $id"
                if (isSuccess) {
                    SQLManger.goExecSQL(sql)
                }
                // In a batch only the last completion reloads the list; a single upload reloads it
                // every time.
                if (isBatch) {
                    if (batchNum==0){
                        initAdapter()
                    }
                }else{
                    initAdapter()
                }
            }
            return
        }
        if (moduleId.isNullOrEmpty() || viewId.isNullOrEmpty() || url.isNullOrEmpty() ) {
            Global.showMessage("此单据缺少必要参数，无法上传")
            // A skipped record still counts toward the batch, so a batch with skipped records can
            // still reach zero and reload.
            skipBatchRecord(isBatch)
            return
        }

        // The rest of the upload runs inside this callback, once the module definition is
        // available.
        ModuleHelper.getModule(this, moduleId) { moduleModel ->
            if (moduleModel == null) {
                Global.showMessage(LanguagesHelper.hintModuleNotConfigured)
                skipBatchRecord(isBatch)
                return@getModule
            }

            val viewModel = moduleModel.getViewModel(viewId)
            if (viewModel == null) {
                Global.showMessage(LanguagesHelper.hintViewNotConfigure)
                skipBatchRecord(isBatch)
                return@getModule
            }

            // 提取需要局部上传的图片字段
            val fieldSet = viewModel.fieldSet
            // Fields are matched on xtype in lower case, so PhotoPanel and photopanel both count
            // as image fields.
            val imageFields : MutableList<String> = ArrayList()
            for (field in fieldSet) {
                val fieldType = field.parseString("xtype").lowercase(Locale.getDefault())
                val fieldName = field.parseString("name")
                if (fieldType== "photopanel" || fieldType== "signfield") {
                    imageFields.add(fieldName)
                }
            }

            // 提取 selectlistfield 字段名
            var multiSelectFields : MutableList<String> = ArrayList()
            for (field in fieldSet) {
                var fieldType = field.parseString("xtype").lowercase(Locale.getDefault())
                val fieldName = field.parseString("name")
                if (fieldType=="selectlistfield") {
                    multiSelectFields.add(fieldName)
                }
            }

            val formValues: JSONObject = json.parseString("parameter").toJSONObject()
            // uploadFormNum counts image fields not yet resolved. For example, with two image
            // fields where the first is empty, the first decrements the count to 1 at once. The
            // second decrements it to 0 in its upload callback, so submitFormValues runs once,
            // after the last field is resolved.
            if (imageFields.count()>0) {
                var uploadFormNum = imageFields.count()
                for (fieldName in imageFields) {
                    // Each image field stores its local images as a JSON array serialized to a
                    // string.
                    val images = formValues.parseString(fieldName).toJSONArray().toJSONList()
                    if (images.isEmpty()) {
                        uploadFormNum--
                        if (uploadFormNum == 0) {
                            this.submitFormValues(
                                fieldSet,
                                moduleId, formValues,
                                url,id, isBatch)
                        }
                        continue
                    }
                    val dialog = WaitDialog.showProgressDialog(this, "")
                    FileHelper.uploadFiles(this, images) { files ->
                        dialog.dismiss()
                        uploadFormNum--
                        formValues.put(fieldName, files.toJSONArray().toString())
                        if (uploadFormNum == 0) {
                            this.submitFormValues(
                                fieldSet,
                                moduleId, formValues,
                                url,id, isBatch)
                        }
                    }
                }
            } else {
                submitFormValues(fieldSet, moduleId, formValues, url,id, isBatch)
            }
        }
    }

    /**
     * 省略上传文件 提交表单数据
     */
     fun submitFormValues(fieldList: List<JSONObject>, moduleId: String, jsonValue: JSONObject, url: String, id: String, isBatch: Boolean = false) {
        // Pairs are used instead of a map because the same key can appear more than once, for
        // example for non-link multi-select items; the order follows fieldList.
        val paramArray = mutableListOf<Pair<String, Any?>>()
        for (field in fieldList) {
            val fieldType = field.parseString("xtype").lowercase(Locale.getDefault())
            val submitValue = field.parseOptBoolean("submitValue") ?: true
            // Fields with submitValue false, and splitters, are never sent (unset counts as true, as in FieldModel).
            if (fieldType == "splitter" || !submitValue) {
                continue
            }

            // 匹配配字段类型
            if (fieldType == "selectlistfield" || fieldType == "selectlisttreefield") {
                // Only the part of the name before the first dot is used. For example,
                // customer.name is sent as customer, with the id taken from the nested customer
                // object.
                val fieldName = field.parseString("name").split(".").first()
                val value = jsonValue.parseJSONObject(fieldName).parseString("id")
                paramArray.add(Pair(fieldName, value))
                // 多选字段
            }else if (fieldType == "selectlistmultifield") {
                // link多选需要传递值
                if (field.parseBoolean("isLink")) {
                    val fieldName = field.parseString("name").split("_").first()
                    val idFieldName = if (field.parseString("preservebField").isNullOrEmpty()) {
                        "id"
                    }else{
                        field.parseString("preservebField")
                    }
                    // The ids are joined as bracketed items. For example, items with ids 3 and 7
                    // give [3],[7]; preservebField, when set, chooses which key is read as the id.
                    var displayValue = ""
                    val array = jsonValue.parseJSONArray(fieldName).toJSONList()
                    array?.forEach {
                        if (displayValue.isNotEmpty()) {
                            displayValue += ","
                        }
                        val id = it.parseString(idFieldName)
                        displayValue += "[$id]"
                    }
                    paramArray.add(Pair(fieldName,displayValue))
                }else{
                    // Without isLink, each selected item adds its own pair under the same key, so
                    // three items send the key three times.
                    val fieldName = field.parseString("name").split("_").first()
                    val items = jsonValue.parseJSONArray(fieldName).toJSONList()
                    for (item in items) {
                        val id = item.parseString("id")
                        paramArray.add(Pair(fieldName,id))
                    }
                }
                // 定位字段
            }else if (fieldType == "locationfield") {
                // A location value is sent as its own keys and values, not under the field name.
                val dataDic = jsonValue.parseJSONObject(field.parseString("name")).toMap()
                for (entry in dataDic) {
                    paramArray.add(Pair(entry.key, entry.value))
                }
            }else if (fieldType == "photopanel" || fieldType == "signfield" || fieldType == "cardfield" || fieldType == "ocrfield") {
                // 文件不走这个
                val fieldName = field.parseString("name")
                val value = jsonValue.parseString(fieldName)
                paramArray.add(Pair(fieldName,value))
            } else if (fieldType == "gridfield" || fieldType == "grid") {
                // 列表字段
                val fieldName = field.parseString("name")
                // The grid array is serialized and then converted by
                // FieldHelper.makeSubmitDetailsData before it is sent.
                var value = jsonValue.parseJSONArray(fieldName).toString()
               if (value==null) {
                   paramArray.add(Pair(fieldName,"[]"))
               }else{
                   value =  FieldHelper.makeSubmitDetailsData(value)
                   paramArray.add(Pair(fieldName,value))
               }
            } else if (fieldType == "timefield") {
                // 时间字段
                var fieldName = field.parseString("name")
                var value = ""
                var timeString = jsonValue.parseString(fieldName)
                if (timeString!=null) {
                    // The time is parsed from the service format and written again in the default
                    // pattern; if it cannot be parsed, an empty string is sent.
                    var date = timeString.toDateOfServiceFormat()
                    if (date!=null) {
                        value =  date.toStringOfDefaultPattern() ?:""
                    }
                }
                paramArray.add(Pair(fieldName,value))
            } else if (fieldType == "multiselectfield") {
                var fieldName = field.parseString("name")
                var value = jsonValue.parseString(fieldName)
                if (field.parseBoolean("isSubmitItemArray")) {
                    // When isSubmitItemArray is set, the stored text is wrapped in brackets. For
                    // example, a,b becomes [a,b].
                    value = ("["+value+"]")
                }
                paramArray.add(Pair(fieldName,value))
            } else {
                // 当字典类型且对象嵌套的时候取id
                val fieldName = field.parseString("name")
                // A plain value is sent as a string; if the stored value is an object with an id,
                // only that id is sent.
                var value: String? = jsonValue.parseString(fieldName)
                var itemValue = jsonValue.parseJSONObject(fieldName)
                // 提交字典取id
                if (itemValue!=null && itemValue!!.has("id")) {
                    val jsonObject = jsonValue.parseJSONObject(fieldName)
                    value = jsonObject?.parseString("id")
                }
                paramArray.add(Pair(fieldName,value))
            }
        }

        // 针对出差添加必要参数
        if (moduleId.equals("outsite_record")) {
            // For outsite_record the device identifier, the model with the app version and the
            // battery percentage are appended, and a null battery value is sent as an empty
            // string.
            paramArray.add(Pair("mac",DeviceHelper.getUniqueIndication(this.contentResolver)))
            paramArray.add(Pair("model",DeviceHelper.getDeviceModel() + "-v" + DeviceHelper.getAppVersion(this)))
            // 并且不会为空
            val eleQuantity = DeviceHelper.batteryPercent ?: ""
            paramArray.add(Pair("eleQuantity",eleQuantity))
        }

        // 增加id参数
        if (jsonValue.has("id")) {
            paramArray.add(Pair("id", jsonValue.parseString("id")))
        }

        // auditState 为 10 时增加此参数
        if (jsonValue.parseInt("auditState") == 10) {
            // An auditState of 10 adds isReAudit=true to the parameters.
            paramArray.add(Pair("isReAudit", true))
        }

        var dialog = WaitDialog.showProgressDialog(this, "")
       HttpRequestHelper.requestOfBgThreadPostAndRepeatParameters(url, paramArray) { isSuccess, res ->
           dialog.dismiss()
           batchNum--
           if (isSuccess && res.parseBoolean("success")) {
                Global.showMessage(LanguagesHelper.hintSubmitSuccess)
               // The cached row is removed only after a successful submission, and the list is
               // reloaded only if that delete runs.
               var sql = "DELETE FROM upload_record WHERE id = $id"
               if(SQLManger.goExecSQL(sql)){
                   if (isBatch) {
                       if (batchNum==0){
                           initAdapter()
                       }
                   }else{
                       initAdapter()
                   }
               }
            } else{
               // On failure the row stays in the table, and this branch reloads the list only when
               // batchNum has reached zero.
               if (batchNum==0){
                   initAdapter()
               }
               // The server's msg is shown; if it is empty, the generic submit-failure text is
               // shown.
               var error = res.parseString("msg")
               if (error.isNullOrEmpty()) {
                   error = LanguagesHelper.errorSubmitFailure
               }
               Global.showMessage(error)
           }
        }
    }

    /**
     * Single uploads leave the counter unchanged here; only batch records are counted as done.
     */
    private fun skipBatchRecord(isBatch: Boolean) {
        if (isBatch) {
            batchNum--
            if (batchNum == 0) {
                initAdapter()
            }
        }
    }

    /**
     * The delete runs synchronously on the calling thread, with the progress dialog shown only
     * around it.
     */
    private fun deleteRecordFormDB(id: String) {
        val dialog = WaitDialog.showProgressDialog(this, "")
        var sql = "DELETE FROM upload_record WHERE id = $id"
        var success = SQLManger.goExecSQL(sql)
        dialog.dismiss()
        if(success){
            initAdapter()
        }else{
            Global.showMessage("删除失败")
        }
    }

    /**
     * resultCode is not checked; a result is applied whenever FORM_VALUES is present and a row is
     * still selected.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_CODE_UPLOAD_REECORD) {
            if (this.currentEditRow== -1) {
                return
            }
            // The id is read from the row at currentEditRow, so newList must still have the same
            // order as when the form was opened.
            var id = newList[currentEditRow].parseString("id")
            val values = data?.getStringExtra("FORM_VALUES")?.toJSONObject()
            if (values==null) {
                return
            }
            values?.let { print(it) }
            SQLManger.initCreateTable(this)
            // The returned form values are written back, serialized, into the row with this id,
            // and the list is then reloaded to show them.
            if(SQLManger.updateUploadRecord("upload_record", arrayOf(id), values.toString())){
                Global.showMessage("更新成功")
                initAdapter()
            }else{
                Global.showMessage("更新失败")
            }
        }
    }


    companion object {
        const val REQUEST_CODE_UPLOAD_REECORD = 5001
    }
}
