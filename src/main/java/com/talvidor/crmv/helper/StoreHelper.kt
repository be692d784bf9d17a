/*
 * Sends record queries for a module to its record URL as background POSTs through
 * HttpRequestHelper and hands the outcome to a callback. Every loader sends both "module_id" and
 * "moduleId". loadData passes the raw response through untouched. The decode and id lookups cut
 * the response's "data" array down to its first record, and loadDetailRecords returns the whole
 * array as a list.
 */
package com.talvidor.crmv.helper

import com.talvidor.crmv.extents.parseJSONArray
import com.talvidor.crmv.extents.toJSONList
import org.json.JSONObject

object StoreHelper {
    fun loadData(moduleId: String, parameters: Map<String, Any?>, response: (success: Boolean, json: JSONObject) -> Unit){
        val url = UrlHelper.getRecordUrl(moduleId)
        val map = parameters.toMutableMap()
        // Caller-supplied keys win; the defaults are filled in only when absent.
        if (!map.containsKey("module_id")) map["module_id"] = ModuleHelper.getUnderLineModuleId(moduleId)
        if (!map.containsKey("moduleId")) map["moduleId"] = ModuleHelper.getUnderLineModuleId(moduleId)
        HttpRequestHelper.requestOfBgThreadPost(url, map, response)
    }

    fun loadDataByDecode(moduleId: String, decode: String, response: (success: Boolean, json: JSONObject) -> Unit) {
        val url = UrlHelper.getRecordUrl(moduleId)
        val parameters = mutableMapOf<String, Any>()
        parameters["module_id"] = ModuleHelper.getUnderLineModuleId(moduleId)
        parameters["moduleId"] = ModuleHelper.getUnderLineModuleId(moduleId)
        // JSONObject.quote wraps and escapes the decode value so that quotes in it cannot break
        // the filter, e.g. A"1 is sent as "A\"1".
        parameters["searchCondition"] = "[{\"searchFieldName\":\"decode\", \"searchFieldOperation\":\"eq\", " +
                "\"searchFieldValue\":${JSONObject.quote(decode)},\"dbType\":\"java.lang.String\"}]"
        parameters["isExcludeEmp"] = true
        HttpRequestHelper.requestOfBgThreadPost(url, parameters) { success: Boolean, json: JSONObject ->
            val array = json.parseJSONArray("data").toJSONList()
            // The request's own success flag is ignored here: an empty "data" list reports false
            // with the whole response, and otherwise true with only the first record.
            if (array.isEmpty()) {
                response.invoke(false, json)
            } else {
                response.invoke(true, array.first())
            }
        }
    }

    fun loadDataById(moduleId: String, id: String, response: (success: Boolean, json: JSONObject) -> Unit) {
        val url = UrlHelper.getRecordUrl(moduleId)
        val parameters = mutableMapOf<String, Any>()
        parameters["id"] = id
        parameters["module_id"] = ModuleHelper.getUnderLineModuleId(moduleId)
        parameters["moduleId"] = ModuleHelper.getUnderLineModuleId(moduleId)
        parameters["isExcludeEmp"] = true
        HttpRequestHelper.requestOfBgThreadPost(url, parameters) { success: Boolean, json: JSONObject ->
            val array = json.parseJSONArray("data").toJSONList()
            // Same reduction as in loadDataByDecode: no records gives false plus the raw response,
            // and any records gives true plus the first.
            if (array.isEmpty()) {
                response.invoke(false, json)
            } else {
                response.invoke(true, array.first())
            }
        }
    }

    fun loadDetailRecords(objectId: String, isDX: Boolean = false, pull_ids: List<Any>? = null, formModel: String? = "", moduleId: String, mainModuleId: String,
                          urlString: String? = null, parameters: Map<String, Any>? = null, response: (success: Boolean, list: List<JSONObject>) -> Unit) {
        val url = urlString ?: UrlHelper.getRecordUrl(moduleId)
        val requestParameters = mutableMapOf<String, Any>()
        // In DX mode rows are selected by pull_ids, sent as the list's toString form such as "[1,
        // 2]", and by formModel under the key "fromModule"; otherwise they are selected by
        // object_id.
        if (isDX) {
            if (!pull_ids.isNullOrEmpty()) {
                requestParameters["pull_ids"] = pull_ids.toString()
            }
            if (!formModel.isNullOrEmpty()) {
                requestParameters["fromModule"] = formModel
            }
        } else {
            requestParameters["object_id"] = objectId
        }
        // Unlike the other loaders, the module id is sent as given, without getUnderLineModuleId.
        requestParameters["module_id"] = moduleId
        requestParameters["moduleId"] = moduleId
        requestParameters["main_module_id"] = mainModuleId
        requestParameters["isPaging"] = false
        requestParameters["isExcludeEmp"] = true
        // Extra parameters are applied last, so they can override defaults such as isPaging.
        parameters?.forEach { item -> requestParameters[item.key] = item.value }
        HttpRequestHelper.requestOfBgThreadPost(url, requestParameters) { success: Boolean, json: JSONObject ->
            response.invoke(success, json.parseJSONArray("data").toJSONList())
        }
    }
}
