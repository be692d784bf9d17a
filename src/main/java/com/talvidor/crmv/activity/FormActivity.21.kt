package com.talvidor.crmv.activity

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.view.View
import com.example.lc_print_sdk.PrintUtil
import com.talvidor.crmv.Global
import com.talvidor.crmv.dataModels.FieldModel
import com.talvidor.crmv.dataModels.PerigonItemModel
import com.talvidor.crmv.extents.parseBoolean
import com.talvidor.crmv.extents.parseInt
import com.talvidor.crmv.extents.parseJSONArray
import com.talvidor.crmv.extents.parseString
import com.talvidor.crmv.extents.toJSONArray
import com.talvidor.crmv.extents.toJSONList
import com.talvidor.crmv.extents.toJSONObject
import com.talvidor.crmv.helper.HttpRequestHelper
import com.talvidor.crmv.helper.JSONHelper
import com.talvidor.crmv.helper.LanguagesHelper
import com.talvidor.crmv.helper.LoginHelper
import com.talvidor.crmv.helper.ParametersHelper
import com.talvidor.crmv.helper.PatternMatchHelper
import com.talvidor.crmv.helper.PermissionHelper
import com.talvidor.crmv.helper.StoreHelper
import com.talvidor.crmv.helper.UrlHelper
import com.talvidor.crmv.viewModels.FormFieldViewModel
import com.talvidor.crmv.views.FormPerigonView
import com.talvidor.crmv.widget.WaitDialog
import com.talvidor.crmv.widget.view.AlertDialog
import org.json.JSONArray
import org.json.JSONObject

//表单
class FormActivity : Activity(), PrintUtil.PrinterBinderListener {

    private var repeatUpdateUrl: String? = null
    private var repeatUpdateParameters: Map<String, Any>? = null
    //businessInfo字段回填表单其他字段使用
    private var businessInfoSubmitParameters: Map<String, Any>? = null

    var moduleId = ""
    var formValues = JSONObject()
    private var isUpdatedFormValues = false
    private var fieldList = listOf<FormFieldViewModel>()
    private val fieldMap = LinkedHashMap<String, FormFieldViewModel>()
    var currentEditField: FormFieldViewModel? = null
    var perigonView: FormPerigonView? = null
    private var perigonItemList = listOf<PerigonItemModel>()

    private fun uniqueVerifyResultEvent(
        model: FormFieldViewModel,
        isPass: Boolean,
        data: JSONObject
    ) {
        if (isPass) {
            model.passUniqueVerify = true
            submitFormOfValidate()
        } else {
            val hint = LanguagesHelper.hintFieldMustBeUnique(model.fieldModel.label)
            Global.showMessage(hint)
            // A repeat update is offered only if the field allows it, has an update URL and the
            // server returned the existing record's id. Otherwise the message is shown and
            // submission stops here.
            if (!model.fieldModel.repeatUpdate || model.fieldModel.updateUrl.isEmpty() || !data.has(
                    "id"
                )
            ) {
                return
            }
            val msg = LanguagesHelper.remindRepeatUpdateMessage(model.fieldModel.label, model.showString)
            AlertDialog(this).builder()
                .setTitle(LanguagesHelper.remindAlert)
                .setMsg(msg)
                .setPositiveButton(LanguagesHelper.remindConfirm,
                    View.OnClickListener {
                        // Keeps the URL and id of the existing record for the submit that follows.
                        // The field is marked verified before resubmitting so the unique check
                        // passes.
                        repeatUpdateUrl = model.fieldModel.updateUrl
                        val id = data.parseString("id")
                        repeatUpdateParameters = mapOf("id" to id)
                        model.passUniqueVerify = true
                        submitFormOfValidate()
                    }
                )
                .setNegativeButton(LanguagesHelper.remindCancel, View.OnClickListener { })
                .show()
        }
    }

    //加载表单初始化值
    fun loadFormValues() {
        // Only an existing record, one with an id, is reloaded. Otherwise nothing loads and
        // isUpdatedFormValues stays false.
        if (!formValues.has("id")) {
            return
        }
        val id = formValues.parseString("id")
        val dialog = WaitDialog.showProgressDialog(this, "")
        val url = UrlHelper.getModulePath(moduleId)
        StoreHelper.loadDataById(url, id) { isSuccess, data ->
            dialog.dismiss()
            if (isSuccess) {
                // formValues is replaced before the title, operations and fields are redrawn,
                // since they read it. The flag is set only on success.
                formValues = data
                repeatTitleView()
                initOperationView()
                setFieldValues()
                isUpdatedFormValues = true
            }
        }
    }

    //附营业务条数
    private fun loadPerigonItemsRecordNumber() {
        if (perigonItemList.isEmpty()) {
            return
        }
        // Counts outstanding requests so the dialog is dismissed and the view refreshed only once,
        // after the last response. The success flag is ignored, so every response, failed or not,
        // counts down; otherwise the dialog would never close.
        var asyncCount = perigonItemList.size
        val dialog = WaitDialog.showProgressDialog(this, "")
        perigonItemList.forEach { item ->
            val url = if (item.recordsUrl.isEmpty()) {
                UrlHelper.getRecordUrl(item.moduleId)
            } else {
                UrlHelper.getNormalUrl(item.recordsUrl)
            }
            val map = item.parseExtraParameters(formValues).toMutableMap()
            map["mainModuleId"] = moduleId
            map["module_id"] = item.moduleId
            map["moduleId"] = item.moduleId
            map["getTotalCount"] = true
            if (item.rule.isNotEmpty()) {
                map["searchCondition"] = item.rule
            }
            HttpRequestHelper.requestOfBgThreadPost(url, map) { _, data ->
                val total = data.parseInt("total")
                item.recordNumber = total
                --asyncCount
                if (asyncCount == 0) {
                    dialog.dismiss()
                    perigonView?.setModelList(perigonItemList)
                }
            }
        }
    }

    //加载实时选择框数据
    private fun loadRealTimeSelectData(model: FormFieldViewModel) {
        val loadUrl = model.fieldModel.loadUrl
        if (loadUrl.isEmpty()) {
            Global.showMessage(LanguagesHelper.hintURLNotConfigure)
            return
        }
        val valueParam = model.fieldModel.valueParam
        // valueParam must be "valueKey;textKey". For example, "id;name" turns
        // {"id":"7","name":"A"} into {"value":"7","text":"A"}.
        val valueParamList = valueParam.split(";")
        if (valueParamList.size != 2) {
            Global.showMessage(LanguagesHelper.hintValueParamNotConfigure)
            return
        }
        val url = UrlHelper.getNormalUrl(loadUrl)
        val params = ParametersHelper.parseDynamicParameters(model.fieldModel.loadParam, getRealTimeFormValues())
        val dialog = WaitDialog.showProgressDialog(this, "")
        HttpRequestHelper.requestOfBgThreadPost(url, params) requestFunction@{ isSuccess, data ->
            dialog.dismiss()
            if (!isSuccess || !data.parseBoolean("success")) {
                Global.showMessage(LanguagesHelper.errorGetDataDictFailure)
                return@requestFunction
            }
            val list = data.parseJSONArray("data").toJSONList().map {
                val value = it.parseString(valueParamList[0])
                val text = it.parseString(valueParamList[1])
                "{\"value\":\"$value\",\"text\":\"$text\"}".toJSONObject()
            }

            val intent = Intent(this, FieldEditActivity::class.java)
            intent.putExtra("FIELD_MODEL", model.fieldModel.fieldJson.toString())
            intent.putExtra("OPTION_LIST", list.toJSONArray().toString())
            startActivityForResult(intent, 2001)
        }
    }


    //加载自定义价格
    private fun loadCustomPrice(address:String? , isAdd:Boolean, customer:String?,products:List<String> ,response:(List<Double>)-> Unit){

       var url = UrlHelper.getCustomPriceUrl
       val map: MutableMap<String,Any?> = LinkedHashMap()
         map["customer"] =  customer

         // Products are sent as one JSON array string, e.g. ["p1","p2"].
         map["product"] = products.toJSONArray().toString()

        // isAdd switches to the address endpoint and adds the customer address.
        if (isAdd){
            url = UrlHelper.getCustomPriceUrlofAddress
            map["customerAddress"] = address
        }

        val dialog = WaitDialog.showProgressDialog(this, "")
        // The request is sent 500 ms later, via a Handler bound to the calling thread's looper.
        Handler().postDelayed({
            HttpRequestHelper.requestOfBgThreadPost(url, map) { isSuccess, data ->
                dialog.dismiss()
                // On failure the callback gets an empty list rather than an error. A missing or
                // non-numeric entry becomes 0.0, so each index still matches the data array.
                val prices = ArrayList<Double>()
                if (isSuccess && data.parseBoolean("success")) {
                    val array = data.parseJSONArray("data")
                    for (i in 0 until array.length()) {
                        prices.add(array.optDouble(i, 0.0))
                    }
                }
                response(prices)
            }
        }, 500)

    }

    //加载自定义价格, 可附带extendField
    private fun loadCustomPrice1(extendField:String?,address:String? , isAdd:Boolean, customer:String?,products:List<String> ,response:(List<JSONArray>)-> Unit){

        var url = UrlHelper.getCustomPriceUrl
        val map: MutableMap<String,Any?> = LinkedHashMap()
        map["customer"] =  customer

        map["product"] = products.toJSONArray().toString()

        if (isAdd){
            url = UrlHelper.getCustomPriceUrlofAddress
            map["customerAddress"] = address
        }
        if(!extendField.isNullOrEmpty()){
            map["extendField"] = extendField
        }
        val dialog = WaitDialog.showProgressDialog(this, "")
        Handler().postDelayed({
            HttpRequestHelper.requestOfBgThreadPost(url, map) { isSuccess, data ->
                dialog.dismiss()
                val priceList = ArrayList<JSONArray>()
                if (isSuccess && data.parseBoolean("success")) {
                    val array = data.parseJSONArray("data")
                    for (i in 0 until array.length()) {
                        // A non-array entry becomes an empty JSONArray, so positions still match
                        // the request.
                        priceList.add(array.optJSONArray(i) ?: JSONArray())
                    }
                }
                response(priceList)
            }
        }, 500)

    }

    //拨打电话, 支持虚拟号码
    private  fun callTelephone(field:FormFieldViewModel){

        val phoneNumber = field.value?.toString()?: ""
        // Empty or malformed numbers are rejected before any permission check.
        if ( phoneNumber.isEmpty() || !PatternMatchHelper.matchPhoneNumber(phoneNumber) ){
            Global.showMessage(LanguagesHelper.hintPhoneNumberFormatError)

            return
        }

        if ( !PermissionHelper.checkCallPhonePermission(this, 0) ) {
            return
        }

        // 如果不启用虚拟回拨号码，则直接使用系统拨打电话
        if ( !LoginHelper.accountModel.enableVirtualNumber || !field.fieldModel.enableVirtualNumber) {
            val intent = Intent(Intent.ACTION_CALL, Uri.parse("tel:$phoneNumber"))
            startActivity(intent)
            return
        }

        // 虚拟回拨号码
        val url = UrlHelper.getVirtualNumberUrl
        val params = HashMap<String, Any?>()
        params["telB"] = phoneNumber
        val dialog = WaitDialog.showProgressDialog(this, "")
        HttpRequestHelper.requestOfBgThreadPost(url, params) { isSuccess, data ->
            dialog.dismiss()
            if ( !isSuccess || !JSONHelper.parseBoolean(data, "success")) {
                // The server's msg is preferred; the localized hint is used only when it is empty.
                var hint = JSONHelper.parseString(data, "msg")
                if (hint.isEmpty()) {
                    hint = LanguagesHelper.hintFailedToGetVirtualTrumpet
                }
                Global.showMessage(hint)
                return@requestOfBgThreadPost
            }
            val virtualPhone = JSONHelper.parseString(data, "telX")
            val optType = JSONHelper.parseInt(data, "optType")
            // Dials only when optType is 1 and telX is a valid number. Any other reply does
            // nothing.
            if ( optType == 1 && PatternMatchHelper.matchPhoneNumber(virtualPhone)) {
                val intent = Intent(Intent.ACTION_CALL, Uri.parse("tel:$virtualPhone"))
                startActivity(intent)
            }
        }
    }

    /*
     * 判断是否包含某字段
     * isSelectListField 是否选择列表类型
     */
    private fun containsCorrespondField(fieldName: String, isSelectListField: Boolean = false
                                        ): FormFieldViewModel? {

        // The map is filled only on the first call that finds it empty; later changes to fieldList
        // are not picked up while it holds entries.
        if ( fieldMap.isEmpty() ) {
            fieldList.forEach {
                fieldMap[it.fieldModel.name] = it
            }
        }

        if ( fieldMap.containsKey(fieldName) ) {
            return fieldMap[fieldName]
        }

        // Falls back to a prefix match, e.g. "customer" finds "customer.name". Entries are scanned
        // in fieldList order, so the first match wins. With isSelectListField, only
        // SELECT_LIST_FIELD entries may match and the scan goes on past the others.
        fieldMap.forEach {
            if ( it.key.contains("$fieldName.") ) {
                if ( !isSelectListField ) {
                    return it.value
                } else if ( it.value.fieldModel.xtype == FieldModel.FieldType.SELECT_LIST_FIELD ) {
                    return it.value
                }
            }
        }
        return null
    }


    /*
     * businessInfo方法
     */

    private fun setBusinessInfo(data: JSONObject) {
        // type == 1 时弹框提醒, 有salesLead.name时可绑定线索
        val type = data.parseInt("type")

        // Type 1 only alerts and returns without filling any field. The bind button appears only
        // when the salesLead field holds a non-empty id.
        if ( type == 1 ) {

            val customerId : String = data.parseString("customerId")

            var dialog :AlertDialog = AlertDialog(this).builder().setTitle(LanguagesHelper.remindRemind)
                .setMsg(LanguagesHelper.remindBusinessInfoContainCustomerMessage)
                dialog.setNegativeButton(LanguagesHelper.remindConfirm, View.OnClickListener { })

            var currentSalesLeadField = getFieldViewModel("salesLead.name")
            val salesLeadID = (currentSalesLeadField?.value as? JSONObject)?.parseString("id")
            if (!salesLeadID.isNullOrEmpty()){
                dialog.setPositiveButton(LanguagesHelper.remindBindClue, View.OnClickListener {

                    businessInfoOfBindCustomerClue(customerId,salesLeadID)

                })
            }

            dialog.show()
            return

        } else if ( type == 2 ) {
            //回填集团客户
            val groupCustomer = data.parseString("groupCustomerId")
            val groupCustomerField = getFieldViewModel("groupCustomer.name")
            if (groupCustomerField != null) {
                val name = data.parseString("name")
                val obj = "{\"name\":\"$name\",\"id\":\"$groupCustomer\"}".toJSONObject()
                setFieldValue(groupCustomerField, obj)
            } else {
                // With no groupCustomer field on the form, the id is kept for the submit
                // parameters.
                businessInfoSubmitParameters = mapOf("groupCustomer" to groupCustomer)
            }
        }

        currentEditField?.apply {
            setFieldValue(this, data.parseString("name"))
            val fillCfg = fieldModel.fillCfg.toJSONArray()
            fillCfg.toJSONList().forEach { jsonObject ->
                val fieldName = jsonObject.parseString("fieldName")
                var target = jsonObject.parseString("target")

                // A "$" prefix means the value is read from the businessInfo response. Only the
                // key before the first comma is used, e.g. "$creditCode,x" reads
                // data["creditCode"]. Without the prefix, the target is a literal value.
                if ( target.startsWith("$") ) {
                    target = target.removePrefix("$")
                    if ( target.contains(",")) {
                        target = target.split(",")[0]
                    }
                    target = data.parseString(target)
                }

                val fieldViewModel = getFieldViewModel(fieldName)
                // Select fields take the value matched through
                // getValueOfSelectFieldAndByThreePartCode, not the raw text.
                if ( fieldViewModel != null && fieldViewModel.fieldModel.xtype == FieldModel.FieldType.SELECT_FIELD ) {
                    target = fieldViewModel.getValueOfSelectFieldAndByThreePartCode(target)
                }

                // An empty result is skipped, so an existing value is never cleared.
                if (target.isNotEmpty()) {
                    setFieldValue(fieldName, target)
                }
            }
        }
    }

}
