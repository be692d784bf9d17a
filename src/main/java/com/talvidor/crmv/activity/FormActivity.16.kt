package com.talvidor.crmv.activity

import android.app.Activity
import com.example.lc_print_sdk.PrintUtil
import com.talvidor.crmv.dataModels.FieldModel
import com.talvidor.crmv.extents.clone
import com.talvidor.crmv.extents.parseDouble
import com.talvidor.crmv.extents.parseJSONObject
import com.talvidor.crmv.extents.parseOptString
import com.talvidor.crmv.extents.parseString
import com.talvidor.crmv.extents.putAny
import com.talvidor.crmv.extents.putAnyOfCrude
import com.talvidor.crmv.extents.toMap
import com.talvidor.crmv.extents.toDoubleList
import com.talvidor.crmv.extents.toJSONList
import com.talvidor.crmv.extents.toStringList
import com.talvidor.crmv.extents.toJSONArray
import com.talvidor.crmv.extents.toDateOfServiceFormat
import com.talvidor.crmv.extents.toStringOfDefaultPattern
import com.talvidor.crmv.extents.toJSONObject
import com.talvidor.crmv.helper.FieldHelper
import com.talvidor.crmv.helper.LoginHelper
import com.talvidor.crmv.viewModels.FormFieldViewModel
import org.json.JSONArray
import org.json.JSONObject

// Price-update logic that runs when a product, a detail row or a sales org changes,
// and the builders that collect the real-time and temporary-save form values.
// Members used here but declared in other parts of the class:
//   private fun setFieldValue(model: FormFieldViewModel?, value: Any?)
//   private fun setFieldValue(name: String, value: Any?)
//   fun getFieldViewModel(name: String): FormFieldViewModel?
//   private fun loadCustomPrice1(extendField: String, address: String, isAdd: Boolean, customer: String, products: List<String>, response: (List<JSONArray>) -> Unit)
class FormActivity : Activity(),PrintUtil.PrinterBinderListener {

    private var detailFieldModel: FieldModel? = null
    private var enterSuperFormValues:JSONObject?=null

    var formValues = JSONObject()


    private var fieldList: List<FormFieldViewModel> = emptyList()


    /**
     * 详细信息客户价格刷新
     */
    private fun customPriceOfProductChange(productFieldModel: FormFieldViewModel){

        // Without custom price settings on this field there is nothing to look up, so no price is
        // changed.
        var customPriceData = productFieldModel.customPriceData?:return

        val isCustomerAddress = detailFieldModel?.isCustomerAddress?:false

        val customerAddressId = enterSuperFormValues?.let {
            it.parseOptString("customerAddress.id")
        }?:""

        val extendField = customPriceData.parseString("extendField")

        // Only the first path segment names the customer, e.g. "customer.name" gives "customer",
        // so the id is read from "customer.id" in the parent form values.
        val customerField = customPriceData.parseString("customerField").split(".").first()
        val customer = enterSuperFormValues?.parseString("$customerField.id") ?: return

        if (customer.isEmpty())return

        val productField = customPriceData.parseString("productField").split(".").first()

        var product = getRealTimeFormValues().parseJSONObject(productField)
        product?: return

        var productNum = getRealTimeFormValues().parseDouble("num")

        var productId = product.parseString("id")
        if (productId.isEmpty())return

        var isCustomerAddressFinal = isCustomerAddress
        // For this account the product id sent for lookup becomes "<id>_<delivery date>" when a
        // delivery date is set, and address-based pricing is always on.
        if (LoginHelper.accountModel.userId=="ZJKN"){
            // For this account the delivery date is appended to the product id
            val deliveryDate = getRealTimeFormValues().parseString("deliveryTime").toDateOfServiceFormat()?.toStringOfDefaultPattern()
            if (!deliveryDate.isNullOrEmpty()){
                productId += "_"+deliveryDate
            }

            isCustomerAddressFinal = true
        }


        loadCustomPrice1(extendField,customerAddressId, isCustomerAddressFinal,customer, listOf(productId)){

            val priceField = customPriceData!!.parseString("priceField")

            if (LoginHelper.accountModel.isCustomerPriceAdvance){

                it.forEach{

                    val customFieldValues = it.toStringList()
                    // A price row is [product id, price, min qty, max qty, ...]; columns from
                    // index 6 hold extend field values.
                    if (customFieldValues.size < 4)return@forEach

                    //设置自定义字段
                    if (!extendField.isNullOrEmpty()){
                        // extendField is "key:value" pairs joined by ";". The pair at position idx
                        // takes column idx + 6, so "a:x;b:y" sets a from column 6 and b from
                        // column 7. A pair without exactly one ":" is skipped but still uses up
                        // its column.
                        var fs = extendField.split(";")
                        for (idx in 0..fs.size - 1) {
                            var kv = fs[idx].split(":")
                            if (kv.size != 2)continue
                            var key = kv[0]
                            if (customFieldValues.size > idx + 6){
                                setFieldValue(key, customFieldValues[idx+6])
                            }
                        }
                    }

                    if (customFieldValues.size < 4)return@forEach

                    val price = customFieldValues[1]
                    if (customFieldValues[2]=="null"||customFieldValues[3]=="null")return@forEach

                    val minNum = customFieldValues[2].toDouble()
                    val maxNum = customFieldValues[3].toDouble()

                    // The range is half-open: with min 0 and max 10, a quantity of 10 does not
                    // match, but it does match min 10, max 20. When several rows match, the last
                    // one sets the price.
                    if (productNum >= minNum && productNum < maxNum){
                        setFieldValue(priceField,price)
                    }
                }

            }else{

                // Without advanced pricing a price is set only when exactly one row comes back.
                if(it.size != 1)return@loadCustomPrice1

                val prices = mutableListOf<Any>()
                it.forEach {
                    val priceFieldValues = it.toDoubleList()
                    if (priceFieldValues.size < 1)return@forEach

                    prices.add(priceFieldValues[1])
                }

                //设置价格
                setFieldValue(priceField, prices[0])

            }
        }
    }


    private fun customPriceOfDetailChange(detailFieldModel: FormFieldViewModel) {


        if (detailFieldModel.fieldModel.customPrice == null)return
        val customPriceObj = detailFieldModel.fieldModel.customPrice?.toJSONObject()?:return

        val isCustomerAddress = detailFieldModel?.isCustomerAddress ?: false
        // This uses the address in this form's own values, while a product change reads it from
        // the parent form values.
        val customerAddressId = getRealTimeFormValues().parseOptString("customerAddress.id")?:""

        val extendField = customPriceObj.parseString("extendField")

        var customerObj = getFieldViewModel("${customPriceObj.parseString("customerField")}.name")?.value as? JSONObject

        customerObj?:return

        val customer = customerObj.parseString("id")

        if (customer.isEmpty())return

        val productField = customPriceObj.parseString("productField").split(".").first()

        var products = (detailFieldModel.value as? JSONArray)?.run { toJSONList() }
        var productIds = products?.map { it.parseString("$productField.id") } ?: return

        if (productIds.isEmpty())return

        // Price rows returned by the server, grouped by product id
        val dicId = mutableMapOf<String,MutableList<List<String>>>()
        for (productId in productIds){
            dicId[productId] = mutableListOf()
        }

        //根据客户与产品拿价格
        loadCustomPrice1(extendField,customerAddressId, isCustomerAddress, customer, productIds){

            val priceField = customPriceObj.parseString("priceField")

            if (LoginHelper.accountModel.isCustomerPriceAdvance){

                it.forEach{

                    val customFieldValues = it.toStringList()
                    if (customFieldValues.size < 4)return@forEach

                    dicId[customFieldValues[0]]?.add(customFieldValues)
                }

                product@for (d in products!!){

                    var productId = d.parseJSONObject("productFieldFirst").parseString("id")
                    var productNum = d.parseDouble("num")

                    // Detail rows with no matching price rows keep their current values.
                    val classPrices = dicId[productId]?.takeIf { !it.isNullOrEmpty() }?:continue


                    classPrice@for (classPrice in classPrices!!){

                        //设置自定义字段
                        if (!extendField.isNullOrEmpty()){
                            var fs = extendField.split(";")
                            for (idx in 0..fs.size - 1) {
                                var kv = fs[idx].split(":")
                                if (kv.size != 2)continue
                                var key = kv[0]
                                if (classPrice.size > idx + 6){
                                    d.putAny(key, classPrice[idx+6])
                                }
                            }
                        }

                        if (classPrice.size < 4)continue@classPrice

                        val price = classPrice[1]
                        val minNum = classPrice[2].toDouble()
                        val maxNum = classPrice[3].toDouble()

                        // Same half-open range as above; a later matching row overwrites an
                        // earlier price.
                        if (productNum >= minNum && productNum < maxNum){
                            d.putAny(priceField,price)
                        }

                    }

                }

            }else{

                val prices = mutableListOf<Any>()
                it.forEach {
                    val priceFieldValues = it.toDoubleList()
                    if (priceFieldValues.size < 1)return@forEach

                    prices.add(priceFieldValues[1])
                }

                //设置价格
                prices.forEachIndexed { index, price ->
                    products!![index].putAny(priceField, price)
                }

            }

            // The whole detail array is written back, even when no row was changed.
            setFieldValue(detailFieldModel, products?.toJSONArray())

        }

    }












    /**
     * salesOrgPriceLock is cleared on each early return and in the callback, so every path that
     * ends here releases it.
     */
    private fun salesOrgPriceOfSalesOrgChange(detailFieldModel: FormFieldViewModel){

        val salesOrgPriceData = detailFieldModel.salesOrgPriceData
        if (salesOrgPriceData == null){

            detailFieldModel.salesOrgPriceLock = false
            return
        }

        val detailField = getFieldViewModel(salesOrgPriceData.parseString("detailField"))

        val details = detailField?.value?.let { (it as? JSONArray)?.run { it.toJSONList() } }
        if (details.isNullOrEmpty()){

            detailFieldModel.salesOrgPriceLock = false
            return
        }

        FieldHelper.getDetailSalesOrgPrice(salesOrgPriceData, details,getRealTimeFormValues()){

            setFieldValue(detailField, it.toJSONArray())

            detailFieldModel.salesOrgPriceLock = false
        }
    }

    private fun salesOrgPriceOfProductChange(detailFieldModel: FormFieldViewModel){

        val salesOrgPriceData = detailFieldModel.salesOrgPriceData
        val entrySuperFormValues = enterSuperFormValues

        if (salesOrgPriceData == null||entrySuperFormValues == null){

            detailFieldModel.salesOrgPriceLock = false
            return
        }

        val productField = salesOrgPriceData.parseString("productField")

        // The current form values go in as the single detail, with the parent form values as
        // context; the productField object of the first returned row becomes this field's value.
        FieldHelper.getDetailSalesOrgPrice(salesOrgPriceData, listOf(getRealTimeFormValues()),entrySuperFormValues){

            val product = it.first().parseJSONObject(productField)

            setFieldValue(detailFieldModel, product)

            detailFieldModel.salesOrgPriceLock = false
        }
    }

    /**
     * Form values merged with the current values of all fields.
     */
    private fun getRealTimeFormValues(): JSONObject {

        val values = formValues.clone()

        for (field in fieldList){

            if (field.fieldModel.label == "单价"){
                print(field.value)
            }

            if (field.fieldModel.xtype == FieldModel.FieldType.SPLITTER)continue

            if (field.fieldModel.xtype == FieldModel.FieldType.SELECT_LIST_FIELD
                    || field.fieldModel.xtype == FieldModel.FieldType.SELECT_LIST_TREE_FIELD){

                // A select field is stored under its first name segment as the whole selected
                // object, e.g. "customer.name" fills "customer"; no selection stores null.
                val name = field.fieldModel.name.split(".").first()
                val selected = field.value as? JSONObject
                values.putAnyOfCrude(name, selected?.clone())
                continue
            }

            if (field.fieldModel.xtype == FieldModel.FieldType.LOCATION_FIELD){

                (field.value as? JSONObject)?.let {
                    // A location value is flattened, so each of its keys becomes a top-level
                    // entry.
                    for ((key, value) in it.toMap()){
                        values.putAnyOfCrude(key, value)
                    }
                }
                continue
            }

            // A field with no value is stored as "". A later field with the same name overwrites
            // an earlier one.
            values.putAny(field.fieldModel.name, field.value ?: "")
        }

        return values
    }

    /**
     * Non-empty field values that differ from their defaults, or null when there are none.
     */
    private fun getTempSaveFormValues(): JSONObject? {

        val values = JSONObject()

        for (field in fieldList){

            if (field.fieldModel.xtype == FieldModel.FieldType.SPLITTER)continue

            if (field.fieldModel.xtype == FieldModel.FieldType.SELECT_LIST_FIELD
                    || field.fieldModel.xtype == FieldModel.FieldType.SELECT_LIST_TREE_FIELD){

                val name = field.fieldModel.name.split(".").first()
                val selected = field.value as? JSONObject
                // Empty selection objects are left out, so they do not count as entered data.
                if (selected != null && selected.keys().hasNext()){
                    values.putAnyOfCrude(name, selected.clone())
                }
                continue
            }

            if (field.fieldModel.xtype == FieldModel.FieldType.LOCATION_FIELD){

                (field.value as? JSONObject)?.let {
                    for ((key, value) in it.toMap()){
                        // Location parts whose text is empty are left out.
                        if (value.toString().isNotEmpty()){
                            values.putAnyOfCrude(key, value)
                        }
                    }
                }
                continue
            }

            val value = field.value ?: continue
            // The value and the default are compared as strings, so 0 and "0" count as equal and
            // the value is skipped.
            if (value.toString().isNotEmpty() && value.toString() != field.fieldModel.defValue.toString()){
                values.putAny(field.fieldModel.name, value)
            }
        }

        // This returns null rather than an empty object when nothing was entered.
        return if (!values.keys().hasNext()) null else values
    }

}
