package com.talvidor.crmv.activity

import android.app.Activity
import com.example.lc_print_sdk.PrintUtil
import com.talvidor.crmv.extents.parseDouble
import com.talvidor.crmv.extents.parseJSONObject
import com.talvidor.crmv.extents.parseOptString
import com.talvidor.crmv.extents.parseString
import com.talvidor.crmv.extents.putAny
import com.talvidor.crmv.extents.toDateOfServiceFormat
import com.talvidor.crmv.extents.toDoubleList
import com.talvidor.crmv.extents.toJSONArray
import com.talvidor.crmv.extents.toJSONList
import com.talvidor.crmv.extents.toStringList
import com.talvidor.crmv.extents.toStringOfDefaultPattern
import com.talvidor.crmv.helper.LoginHelper
import com.talvidor.crmv.viewModels.FormFieldViewModel
import org.json.JSONArray
import org.json.JSONObject

class FormActivity : Activity(), PrintUtil.PrinterBinderListener {

    /**
     * Reprices the detail rows when the customer address changes. It stops without touching the
     * rows when there is no address id, no customer id or no product ids.
     */
    private fun customPriceOfCustomerAddressChange(model: FormFieldViewModel) {
        model.customPriceData?.also { customPriceData ->
            val value = model.value as? JSONObject
            val address = value?.parseOptString("id")

            if (address.isNullOrEmpty()) {
                return
            }

            val fromValues = getRealTimeFormValues()
            val customer = fromValues.parseJSONObject("customer")
            val customId = customer.parseString("id")

            if (customId.isEmpty()) {
                return
            }

            val extendField = customPriceData.parseString("extendField")
            // Only the first path segment is kept, so "product.name" becomes "product" and ids are
            // read from "product.id".
            val productField = customPriceData.parseString("productField").split(".").first()
            val detailField = customPriceData.parseString("detailField")
            val detailFieldModel = getFieldViewModel(detailField)
            val productsJSONArray = detailFieldModel?.value as? JSONArray

            productsJSONArray?.also { jArray ->
                val isCustomerAddress = getFieldViewModel(detailField)?.fieldModel?.isCustomerAddress ?: false
                val products = jArray.toJSONList()

                val productIds = mutableListOf<String>()
                for(product in products) {
                    // For this account the product id is suffixed with the delivery date
                    val id = if(LoginHelper.getAccountModel().userId == "ZJKN") {
                        var innerId = product.parseString("${productField}.id")
                        product.parseString("deliveryTime").toDateOfServiceFormat()?.toStringOfDefaultPattern()
                            ?.also { date ->
                                if (date.isNotEmpty()) {
                                    innerId += "_$date"
                                }
                            }
                        innerId
                    } else {
                        product.parseString("${productField}.id")
                    }
                    productIds.add(id)
                }

                if (productIds.isEmpty()) {
                    return
                }

                // Every requested id is seeded with an empty list. Response rows whose first
                // column is not one of these ids are then dropped by the null-safe add below.
                val priceMap = mutableMapOf<String, MutableList<List<String>>>()
                for (key in productIds) {
                    priceMap[key] = mutableListOf()
                }

                // The rows are written back only inside this callback, after the price rows have
                // loaded.
                loadCustomPrice1(extendField, address, isCustomerAddress, customId, productIds) {
                    val priceFieldName = customPriceData.parseString("priceField")

                    if (LoginHelper.getAccountModel().isCustomerPriceAdvance) {
                        for (detailData in it) {
                            val dStrings = detailData.toStringList()
                            if (dStrings.size < 4) continue
                            // Row layout: column 0 is the product id, 1 the price, and 2 and 3 the
                            // quantity range.
                            priceMap[dStrings[0]]?.add(dStrings)
                        }

                        for (product in products) {
                            val productId = product.parseJSONObject("productFieldFirst").parseString("id")
                            val quantity = product.parseDouble("num")

                            priceMap[productId]?.also {
                                // Every matching row is visited. When several rows fit, the last
                                // one wins, for both the price and the extend fields.
                                for (map in it) {
                                    // Extend fields are taken from the price row starting at column 6
                                    if (!extendField.isNullOrEmpty()) {
                                        // extendField has the form "a:x;b:y". Entry i is read from
                                        // column i+6, so "a" comes from column 6 and "b" from
                                        // column 7. An entry without exactly one colon is skipped
                                        // but still uses up its column.
                                        val fields = extendField.split(";")
                                        for (i in fields.indices) {
                                            val originField = fields[i].split(":")
                                            if (originField.size == 2) {
                                                val field = originField[0]
                                                val index = i+6
                                                if(map.size>index) {
                                                    product.putAny(field, map[index])
                                                }
                                            }
                                        }
                                    }

                                    if (map.size < 4) continue
                                    val priceValue = map[1]
                                    val upper = map[2].toDouble()
                                    val lower = map[3].toDouble()
                                    // The range includes map[2] and excludes map[3]. For the row
                                    // ["12","9.5","10","50"], a num of 20 sets the price "9.5",
                                    // and a num of 50 leaves the price unchanged.
                                    if (quantity >= upper && quantity < lower) {
                                        product.putAny(priceFieldName, priceValue)
                                    }
                                }
                            }
                        }

                    } else {
                        // Prices are applied by position. The i-th row with at least two values
                        // prices the i-th product, so the response order must follow productIds.
                        val productData = mutableListOf<Double>()
                        for (detailData in it) {
                            val dStrings = detailData.toDoubleList()
                            if (dStrings.size < 2) continue
                            productData.add(dStrings[1])
                        }

                        for (i in productData.indices) {
                            products[i].putAny(priceFieldName, productData[i])
                        }
                    }
                    // The whole list is written back so that the detail field picks up the changed
                    // rows.
                    setFieldValue(detailField, products.toJSONArray())
                }
            }
        }
    }

    /**
     * Reprices the detail rows when the customer, or the field "customerAddress.name", changes. A
     * missing address id is sent as an empty string.
     */
    private fun customPriceOfCustomerChange(model: FormFieldViewModel) {
        model.customPriceData?.also { customPriceData ->
            val realEstateAddress = getRealTimeFormValues().parseOptString("customerAddress.id")?:""
            val customer = model.value as? JSONObject
            customer?.also { c ->
                var customId = c.parseString("id")
                // For this field, model.value holds the address, so the customer id comes from the
                // current form values instead.
                if(model.fieldModel.name == "customerAddress.name") {
                    customId = getRealTimeFormValues().parseString("customer.id")
                }

                if (customId.isEmpty()) {
                    return
                }

                val extendField = customPriceData.parseString("extendField")
                val productField = customPriceData.parseString("productField").split(".").first()
                val detailField = customPriceData.parseString("detailField")
                val detailFieldModel = getFieldViewModel(detailField)

                val productsJSONArray = detailFieldModel?.value as? JSONArray
                productsJSONArray?.also { jArray ->
                    var isCustomerAddress = getFieldViewModel(detailField)?.fieldModel?.isCustomerAddress ?: false

                    var products = jArray.toJSONList()
                    var productIds = mutableListOf<String>()

                    for(product in products) {
                        // For this account the product id is suffixed with the delivery date
                        val id = if(LoginHelper.getAccountModel().userId == "ZJKN") {
                            var innerId = product.parseString("${productField}.id")
                            // For this account the lookup is always made per customer address,
                            // whatever the field model says.
                            isCustomerAddress = true
                            product.parseString("deliveryTime").toDateOfServiceFormat()?.toStringOfDefaultPattern()
                                ?.also { date ->
                                    if (date.isNotEmpty()) {
                                        innerId += "_$date"
                                    }
                                }
                            innerId
                        } else {
                            product.parseString("${productField}.id")
                        }
                        productIds.add(id)
                    }

                    if (productIds.isEmpty()) {
                        return
                    }

                    val priceMap = mutableMapOf<String, MutableList<List<String>>>()
                    for (key in productIds) {
                        priceMap[key] = mutableListOf()
                    }
                    loadCustomPrice1(extendField, realEstateAddress, isCustomerAddress, customId, productIds) {
                        val priceFieldName = customPriceData.parseString("priceField")

                        if (LoginHelper.getAccountModel().isCustomerPriceAdvance) {
                            for (detailData in it) {
                                val dStrings = detailData.toStringList()
                                priceMap[dStrings[0]]?.add(dStrings)
                            }

                            for (product in products) {
                                var productId = product.parseJSONObject("productFieldFirst").parseString("id")
                                // Rows without productFieldFirst fall back to the id under
                                // "product".
                                if (productId.isNullOrEmpty()) {
                                    productId = product.parseJSONObject("product").parseString("id")
                                }

                                val quantity = product.parseDouble("num")
                                val priceData = priceMap[productId]
                                priceData?.also { maps ->
                                    for (map in maps) {
                                        // Extend fields are taken from the price row starting at column 6
                                        if (!extendField.isNullOrEmpty()) {
                                            val fields = extendField.split(";")
                                            for (i in fields.indices) {
                                                val originField = fields[i].split(":")
                                                if (originField.size == 2) {
                                                    val field = originField[0]
                                                    val index = i+6
                                                    if(map.size>index) {
                                                        product.putAny(field, map[index])
                                                    }
                                                }
                                            }
                                        }
                                        // Extend fields are copied before this length check, so a
                                        // short row can still set them.
                                        if (map.size < 4) continue
                                        val priceValue = map[1]
                                        val upper = map[2].toDouble()
                                        val lower = map[3].toDouble()
                                        if (quantity >= upper && quantity < lower) {
                                            product.putAny(priceFieldName, priceValue)
                                        }
                                    }
                                }
                            }

                        } else {
                            // Here rows are matched by id instead of by position. Only rows with
                            // exactly two values count, and the id is truncated to an integer
                            // string, so [1023.0, 8.5] prices product "1023".
                            val productFinal = mutableListOf<JSONObject>()
                            for (product in products) {
                                var productId = product.parseString("${productField}.id")

                                // The same date suffix as above is rebuilt here, because
                                // productIds is not reused in this mode.
                                if(LoginHelper.getAccountModel().userId == "ZJKN") {
                                    isCustomerAddress = true
                                    product.parseString("deliveryTime").toDateOfServiceFormat()?.toStringOfDefaultPattern()
                                        ?.also { date ->
                                            if (date.isNotEmpty()) {
                                                productId += "_$date"
                                            }
                                        }
                                }

                                for (detailData in it) {
                                    val dDoubles = detailData.toDoubleList()
                                    if (dDoubles.size != 2) continue
                                    var pidInner = dDoubles[0].toInt().toString()
                                    val priceFloat = dDoubles[1]
                                    if (pidInner == productId) {
                                        product.putAny(priceFieldName, priceFloat)
                                    }
                                }
                                // Every product is kept, whether or not a price row matched it, so
                                // the row count and order stay the same.
                                productFinal.add(product)
                            }
                            products = productFinal
                        }

                        setFieldValue(detailField, products.toJSONArray())
                    }

                }

            }
        }
    }
}
