package com.talvidor.crmv.activity

import android.app.Activity
import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.view.View
import com.example.lc_print_sdk.PrintUtil
import com.talvidor.crmv.Global
import com.talvidor.crmv.adapter.FormRecylerAdapter
import com.talvidor.crmv.dataModels.FieldModel
import com.talvidor.crmv.dataModels.ModuleModel
import com.talvidor.crmv.dataModels.OperationModel
import com.talvidor.crmv.extents.parseBoolean
import com.talvidor.crmv.extents.parseInt
import com.talvidor.crmv.extents.parseString
import com.talvidor.crmv.helper.HttpRequestHelper
import com.talvidor.crmv.helper.LanguagesHelper
import com.talvidor.crmv.helper.OperationHelper
import com.talvidor.crmv.helper.UrlHelper
import com.talvidor.crmv.viewModels.FormFieldViewModel
import com.talvidor.crmv.widget.WaitDialog
import com.talvidor.crmv.widget.view.AlertDialog
import org.json.JSONObject

class FormActivity : Activity(), PrintUtil.PrinterBinderListener {

    enum class FormOperationType {
        LOOK_FORM, INSERT, UPDATE, SAVE_FORM, BATCH_UPDATE, DATA_MODIFY
    }

    private var listView: RecyclerView? = null
    private var myTaskWFTaskType = 0
    private var myTaskWFAllowModify = false
    private var isBan = false
    internal var moduleId = ""
    private var viewId = ""
    internal var formOperationType = FormOperationType.LOOK_FORM
    internal var formValues = JSONObject()
    private var enterFilterOperationIds: List<String> = listOf()
    private var isDisableOperation = false
    internal var listAdapter: FormRecylerAdapter? = null
    internal var moduleModel: ModuleModel? = null
    private var operationList: List<OperationModel> = listOf()
    private var fieldList: List<FormFieldViewModel> = listOf()
    private var isNeedTempSaveFormValues: Boolean? = null
    private var isUpdatedFormValues: Boolean = false
    private var isHomeSchude: Boolean = false


    private fun refreshListView() {

        // Only fields shown on screen are kept, so refreshListView must run again after any
        // hidden, splitter or linkage flag changes.
        val list = fieldList.filter {
            it.fieldModel.xtype != FieldModel.FieldType.HIDDEN_FIELD && !it.fieldModel.initHidden && !it.isHiddenOfSplitter && !it.isHiddenOfLinkage
        }
        // Split-line hiding is decided on the filtered list, so a field just before a visible
        // "start" splitter hides its line even when hidden fields sit between them in fieldList.
        list.forEachIndexed { index, it ->

            if (index > 0) list[index - 1].setHideSplitLine(it.fieldModel.xtype == FieldModel.FieldType.SPLITTER && it.fieldModel.name == "start")

            // pushVc is recalculated only for text and number fields; other field types keep
            // whatever value they already had.
            if (it.fieldModel.xtype == FieldModel.FieldType.TEXT_FIELD || it.fieldModel.xtype == FieldModel.FieldType.NUMBER_FIELD) {
                when {
                    // The first matching branch wins, so the decode rule applies even to a
                    // read-only field, but only while inserting.
                    it.fieldModel.name == "decode" && it.fieldModel.isManualPrefixCode && formOperationType == FormOperationType.INSERT -> {
                        it.fieldModel.pushVc = true
                    }
                    !it.readOnly && it.fieldModel.isBarcode -> it.fieldModel.pushVc = true
                    !it.readOnly && it.fieldModel.isCourierNumber && it.fieldModel.expressCompanyField.isNotEmpty() && it.value != null -> it.fieldModel.pushVc = true
                    !it.readOnly && it.fieldModel.inputFormat == "baseQiXinApiField" && fieldIsNeedQueryBusinessInfoHandler(it) -> it.fieldModel.pushVc = true
                    !it.readOnly && it.fieldModel.isSpeechInput -> it.fieldModel.pushVc = true
                    else -> it.fieldModel.pushVc = false
                }
            }
        }

        // The adapter and its handlers are set up once. Later refreshes only replace the data.
        when (listAdapter) {
            null -> {
                listAdapter = FormRecylerAdapter(this).apply {
                    bindItemClick(fieldItemClickHandle)
                    bindSplitterOpen(fieldSplitterOpenHandle)
                    bindItemClickTitle(fieldItemClickTitleHandler)
                    bindClear(fieldClearHandle)
                    bindScanHandle(fieldScanHandle)
                    bindCompleteEditing(fieldCompleteEditingHandler)
                    bindShowBigPicture(fieldShowBigPictureHandle)
                    setData(list)
                }
                listView?.adapter = listAdapter
            }
            else -> {
                listAdapter!!.setData(list)
            }
        }
    }

    private fun getOperationList(): List<OperationModel> {
        // A disabled form shows no operations. Otherwise a workflow task type other than 0 takes
        // priority over the module's own operations.
        if (isDisableOperation) return listOf()

        return when {
            myTaskWFTaskType != 0 -> OperationHelper.getMyTaskWFOperations(moduleId, myTaskWFTaskType, myTaskWFAllowModify, viewId, isBan)
            moduleModel?.operationList != null -> OperationHelper.getFormOperations(moduleModel!!.operationList!!, formValues, enterFilterOperationIds)
            else -> listOf()
        }
    }

    /** 自动生成单号 */
    private fun autoCreateDecode(fvm: FormFieldViewModel) {
        // Edits go to a copy and reach the field only through setDecodeMap after a successful
        // reply.
        val decodeMap = fvm.decodeMap.toMutableMap()
        val decodeCodeFields = fvm.fieldModel.rule
        var codeStr = ""
        // Joins the billMultistageCode values in rule order, and a missing key adds nothing. Rule
        // indexes 1 and 2 with values "A" and "01" give "A01".
        decodeCodeFields.forEach {
            val index = parseInt(it, "index")
            val key = "billMultistageCode$index"
            codeStr += when (val str = decodeMap[key]) {
                null -> ""
                else -> str
            }
        }
        val url = UrlHelper.decodeBillCodeUrl
        val params = mapOf(
            "moduleId" to moduleId,
            "code" to codeStr
        )
        val waitDialog = WaitDialog.showProgressDialog(this, "")
        HttpRequestHelper.requestOfBgThreadPost(url, params) { isSuccess, result ->
            waitDialog.dismiss()
            when {
                isSuccess && parseBoolean(result, "success") -> {
                    when {
                        // With a manual prefix only the serial number is replaced, so the prefix
                        // already entered is kept.
                        fvm.fieldModel.isManualPrefixCode -> {
                            val serialNum = parseString(result, "serialNum")
                            decodeMap["billSerialNum"] = serialNum
                        }
                        else -> {
                            //自动完成
                            val serialNum = parseString(result, "serialNum")
                            val prefixCode = parseString(result, "prefixCode")
                            decodeMap["billSerialNum"] = serialNum
                            decodeMap["billPrefixCode"] = prefixCode
                        }
                    }
                    setDecodeMap(decodeMap)
                }
                else -> {
                    val msg = parseString(result, "msg")
                    // A failure with no message closes the wait dialog without telling the user
                    // anything.
                    if (msg.isNotEmpty()) Global.showMessage(msg)
                }
            }
        }
    }


    override fun onBackPressed() {
        when (formOperationType) {
            FormOperationType.LOOK_FORM -> {
                backEvent()
            }

            FormOperationType.INSERT -> {
                // Without a network the form closes without asking, and isNeedTempSaveFormValues
                // stays null.
                if (!HttpRequestHelper.checkConnectOfNetwork()) {//无网络
                    backEvent()
                    return
                }
                val alertDialog = AlertDialog(this)
                    .builder()
                    .setTitle(LanguagesHelper.remindAlert)
                    .setMsg(LanguagesHelper.remindBackReminderWhenFormInsertEditingMessage)

                // Both buttons leave the form. They differ only in whether the values are marked
                // for temporary saving.
                alertDialog.setPositiveButton(LanguagesHelper.otherTrue, View.OnClickListener {
                    isNeedTempSaveFormValues = true
                    backEvent()
                })
                alertDialog.setNegativeButton(LanguagesHelper.otherFalse, View.OnClickListener {
                    isNeedTempSaveFormValues = false
                    backEvent()
                })
                alertDialog.show()
            }

            else -> {
                // Offline forms and forms opened without a network close directly. The cancel
                // button keeps the user on the form.
                if (!HttpRequestHelper.checkConnectOfNetwork() || parseBoolean(formValues, "isOffLine")) {//无网络//离线表单
                    backEvent()
                    return
                }

                AlertDialog(this)
                    .builder()
                    .setTitle(LanguagesHelper.remindAlert)
                    .setMsg(LanguagesHelper.remindBackReminderWhenFormEditingMessage).run {
                        setNegativeButton(LanguagesHelper.remindCancel, View.OnClickListener { })
                        setPositiveButton(LanguagesHelper.operationBack, View.OnClickListener {
                            backEvent()
                        })
                        show()
                    }
            }
        }
    }

    private fun backEvent() {
        when {
            // Updated values go back as JSON under RECORD_DATA. isHomeSchude returns RESULT_OK
            // with no data, and any other case uses the default back handling.
            isUpdatedFormValues -> {
                Intent().run {
                    putExtra("RECORD_DATA", formValues.toString())
                    setResult(Activity.RESULT_OK, this)
                }
                finish()
            }
            isHomeSchude -> {
                setResult(Activity.RESULT_OK)
                finish()
            }
            else -> super.onBackPressed()
        }
    }
}
