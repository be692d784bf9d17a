/*
 * Turns configuration strings into request data: query maps read from a URL, URLs built from a
 * JSON field config plus a record and the login token, parameter maps from "key:value;key:value"
 * strings, and search-condition JSON objects. The record passed as data is where values are looked
 * up, whether written as "$field" or named by paramField, and a field holding an object with an
 * "id" gives that id. Search parsing runs through parseSearchConditions, which hands each array
 * element, or the lone object, to parseCondition. The helper keeps no state of its own, and only
 * the URL builder reads the shared login model.
 */
package com.talvidor.crmv.helper

import com.talvidor.crmv.extents.parseAny
import com.talvidor.crmv.extents.parseJSONObject
import com.talvidor.crmv.extents.parseString
import com.talvidor.crmv.extents.putAny
import com.talvidor.crmv.extents.putAnyOfCrude
import com.talvidor.crmv.extents.toJSONArray
import com.talvidor.crmv.extents.toJSONList
import com.talvidor.crmv.extents.toJSONObject
import org.json.JSONObject
import java.net.URLEncoder

object ParametersHelper {

    /**
     * Takes the text after the last "?" (the whole string when there is none), splits it on "&"
     * and keeps each pair that has exactly one "=". For example, "/p?a=1&b&c=2=3" gives {a=1}.
     * Values stay as undecoded strings, and a repeated key keeps its last value.
     */
    fun getParamOfUrlString(url:String):Map<String,Any> {
        val map = mutableMapOf<String,Any>()
        url.split("?").last().split("&").forEach {
            val list = it.split("=")
            if(list.size != 2)return@forEach
            map[list.first()] = list.last()
        }
        return map
    }

    /**
     * Builds a query from cfg, a JSON array of objects with fieldName and target. A target of
     * "authToken" becomes the current token, "$name" becomes the URL-encoded value of name in
     * record, and any other target is appended as written without encoding. Entries with an empty
     * fieldName or an empty resolved target are skipped. Example: url "/p", cfg
     * [{"fieldName":"id","target":"$rid"}] and record {"rid":"a b"} give "/p?id=a+b&authToken="
     * followed by the token.
     */
    fun getURLOfURLAndCfg(url:String,cfg:String,record:JSONObject):String {
        // An empty url yields an empty string, so no token is appended either.
        if(url.isEmpty()) return ""
        var url = "$url?"
        cfg.toJSONArray().toJSONList().forEach {
            val fieldName = it.parseString("fieldName")
            if(fieldName.isEmpty())return@forEach
            var target = it.parseString("target")
            if(target == "authToken"){
                target = LoginHelper.accountModel.authToken
            }else if(target.startsWith("$")){
                target = URLEncoder.encode(record.parseString(target.removePrefix("$")), "UTF-8")
            }
            if(target.isEmpty())return@forEach
            // A trailing "?" means no pair has been written yet, so the first pair follows it
            // directly and later ones get "&".
            if(!url.endsWith("?")){
                url = "$url&"
            }
            url = "$url$fieldName=$target"
        }
        // Adds the token when no config entry produced it. The check is a substring test on the
        // whole URL, so any earlier "authToken=" text stops it.
        if(!url.contains("authToken=")){
            if(!url.endsWith("?")) url = "$url&"
            url = "${url}authToken="+LoginHelper.accountModel.authToken
        }
        return url
    }

    /**  固定参数解析
     *
     * @param fixedString 固定参数字符串
     * @param data        关联数据源
     * @return 映射map对象
     * */
    fun parseFixedParameters(fixedString: String, data: JSONObject? = null): Map<String, Any?>? {
        // Entries are split on ";" and then on ":", and an entry without exactly one ":" is
        // dropped, including one whose value contains ":". A value starting with "$" is read from
        // data only when data is given; otherwise the "$name" text itself is stored. For
        // "a:1;b:$owner" with data {"owner":{"id":"7"}}, the result is {a=1, b=7}.
        if (fixedString.isEmpty()) {
            return null
        }
        val parameters = mutableMapOf<String, Any?>()
        fixedString.split(";").forEach {
            val array = it.split(":")
            if (array.size != 2) return@forEach
            if (array[1].startsWith("$") && data != null) {
                val field = array[1].substring(1)
                val obj = data.parseJSONObject(field)
                // When the field parses as an object with an "id", that id is stored; otherwise
                // the field's string form is stored.
                if (obj.has("id")) {
                    parameters[array[0]] = obj.parseString("id")
                } else {
                    parameters[array[0]] = data.parseString(field)
                }
            } else {
                parameters[array[0]] = array[1]
            }
        }
        // Returns null rather than an empty map, so callers get null both for an empty string and
        // when every entry was dropped.
        return if (parameters.isEmpty()) null else parameters
    }

    /**  动态参数解析
     *
     * @param parameterString 动态参数字符串参数列表
     * @param data            记录数据
     * @return 映射列表
     */
    fun parseDynamicParameters(parameterString: String, data: JSONObject): Map<String, Any?>? {
        // Each "key:field" entry copies data's field into key. Unlike parseFixedParameters, the
        // field name has no "$" prefix, entries whose field is absent from data are skipped, and a
        // non-object value keeps its parsed type through parseAny. An empty string splits into one
        // empty entry, which fails the size check, so the result is null.
        val parameters = parameterString.split(";")
        if(parameters.isEmpty()) return null
        val map =  mutableMapOf<String, Any?>()
        for (para in parameters) {
            val keys = para.split(":")
            if (keys.size != 2) {
                continue
            }
            if (!data.has(keys[1])) {
                continue
            }
            // Object values with an "id" are reduced to that id, as in parseFixedParameters.
            val obj = data.parseJSONObject(keys[1])
            if (!obj.has("id")) {
                map[keys[0]] = data.parseAny(keys[1])
            } else {
                map[keys[0]] = obj.parseString("id")
            }
        }
        return if (map.isEmpty()) null else map
    }

    /**  条件参数解析
     *
     * @param conditionString 新条件格式
     * @param data            关联数据源
     * @return 条件列表
     */
    fun parseSearchConditions(conditionString: String, data: JSONObject? = null): List<Any>? {
        // Accepts either a JSON array of condition objects or one condition object. If the array
        // parse yields no elements, the whole string is parsed as a single object. Conditions for
        // which parseCondition returns null are left out, and an empty result becomes null.
        if (conditionString.isEmpty()) {
            return null
        }
        val searchConditions = mutableListOf<Any>()
        val conditions = conditionString.toJSONArray().toJSONList()
        if (conditions.isNotEmpty()) {
            for (condition in conditions) {
                val searchCondition = parseCondition(condition, data)
                if (searchCondition != null) {
                    searchConditions.add(searchCondition)
                }
            }
        } else {
            val searchCondition = parseCondition(conditionString.toJSONObject(), data)
            if (searchCondition != null) {
                searchConditions.add(searchCondition)
            }
        }
        return if (searchConditions.isEmpty()) null else searchConditions
    }

    /**
     * Normalises one condition into searchFieldValue, searchFieldName, searchFieldOperation,
     * dbType and an optional start/end date pair. Four input shapes are recognised by their keys
     * and tried in order, so an object with fieldName, operator, opt and dbType is read by the
     * first branch. The result is null when no branch stored searchFieldValue.
     */
    private fun parseCondition(conditionJSON: JSONObject, data: JSONObject? = null): Any? {
        val searchJSON = JSONObject()
        if (conditionJSON.has("fieldName") && conditionJSON.has("operator") && conditionJSON.has("dbType")) {
            var fieldValue: String = conditionJSON.parseString("userFieldValue")
            val paramField: String = conditionJSON.parseString("paramField")
            // When paramField is set and data is present, the record's field replaces the literal
            // value. An empty value drops the whole condition.
            if (paramField.isNotEmpty() && data != null) {
                fieldValue = data.parseString(paramField)
            }
            if (fieldValue.isEmpty()) return null
            searchJSON.putAny("searchFieldValue", fieldValue)
            // Dates are copied only when both keys exist.
            if (conditionJSON.has("startDate") && conditionJSON.has("endDate")) {
                searchJSON.putAny("startDateFieldValue", conditionJSON.parseString("startDate"))
                searchJSON.putAny("endDateFieldValue", conditionJSON.parseString("endDate"))
            }
            searchJSON.putAny("searchFieldName", conditionJSON.parseString("fieldName"))
            searchJSON.putAny(
                "searchFieldOperation",
                conditionJSON.parseString("operator")
            )
            searchJSON.putAny("dbType", conditionJSON.parseString("dbType"))
        } else if (conditionJSON.has("name") && conditionJSON.has("operation") && conditionJSON.has(
                "dbType"
            )
        ) {
            // Same rules as the first shape, with name, operation and value as the source keys.
            var fieldValue: String = conditionJSON.parseString("value")
            val paramField: String = conditionJSON.parseString("paramField")
            if (paramField.isNotEmpty() && data != null) {
                fieldValue = data.parseString(paramField)
            }
            if (fieldValue.isEmpty()) return null
            searchJSON.putAny("searchFieldValue", fieldValue)
            if (conditionJSON.has("startDate") && conditionJSON.has("endDate")) {
                searchJSON.putAny(
                    "startDateFieldValue",
                    conditionJSON.parseString("startDate")
                )
                searchJSON.putAny(
                    "endDateFieldValue",
                    conditionJSON.parseString("endDate")
                )
            }
            searchJSON.putAny("searchFieldName", conditionJSON.parseString("name"))
            searchJSON.putAny(
                "searchFieldOperation",
                conditionJSON.parseString("operation")
            )
            searchJSON.putAny("dbType", conditionJSON.parseString("dbType"))
        } else if (conditionJSON.has("searchFieldName") && conditionJSON.has("searchFieldValue") && conditionJSON.has(
                "searchFieldOperation"
            )
        ) {
            // This shape is already in output form. Unlike the first two shapes it keeps an empty
            // value, and when paramField is set but data is null, the value becomes an empty
            // string.
            if (conditionJSON.parseString("paramField").isNotEmpty()) {
                val value: Any = data?.parseAny(conditionJSON.parseString("paramField")) ?: ""
                searchJSON.putOpt("searchFieldValue", value)
            } else {
                searchJSON.putOpt(
                    "searchFieldValue",
                    conditionJSON.parseString("searchFieldValue")
                )
            }
            searchJSON.putAny(
                "searchFieldName",
                conditionJSON.parseString("searchFieldName")
            )
            searchJSON.putAny(
                "searchFieldOperation",
                conditionJSON.parseString("searchFieldOperation")
            )
            searchJSON.putAny(
                "dbType",
                conditionJSON.parseString("dbType")
            )
            // Only the start key is checked, so endDateFieldValue is copied as parseString returns
            // it, even when that key is absent.
            if (conditionJSON.has("startDateFieldValue")) {
                searchJSON.putAny(
                    "startDateFieldValue",
                    conditionJSON.parseString("startDateFieldValue")
                )
                searchJSON.putAny(
                    "endDateFieldValue",
                    conditionJSON.parseString("endDateFieldValue")
                )
            }
        } else if (conditionJSON.has("fieldName") && conditionJSON.has("opt") && conditionJSON.has(
                "dbType"
            )
        ) {
            val paramField: String =
                conditionJSON.parseString("paramField")
            // Type "2" reads paramField from data as a raw value, and any other type takes
            // paramValue as given. Both paths store through putAnyOfCrude instead of reading the
            // value as a string.
            if (conditionJSON.parseString("type") == "2") {
                val value: Any = data?.parseAny(paramField) ?: ""
                searchJSON.putAnyOfCrude(
                    "searchFieldValue",
                    value
                )
            } else {
                searchJSON.putAnyOfCrude("searchFieldValue", conditionJSON.parseAny("paramValue"))
            }
            searchJSON.putAny(
                "searchFieldName",
                conditionJSON.parseString("fieldName")
            )
            searchJSON.putAny(
                "searchFieldOperation",
                conditionJSON.parseString("opt")
            )
            searchJSON.putAny(
                "dbType",
                conditionJSON.parseString("dbType")
            )
            val dbType = searchJSON.parseString("dbType")
            val startDate =
                conditionJSON.parseString("startDateFieldValue")
            // The date pair is kept only for dbType "java.util.Date" with a non-empty start date.
            if (dbType == "java.util.Date" && startDate.isNotEmpty()) {
                searchJSON.putAny("startDateFieldValue", startDate)
                searchJSON.putAny("endDateFieldValue",
                    conditionJSON.parseString("endDateFieldValue"))
            }
        }
        return if (searchJSON.has("searchFieldValue")) {
            searchJSON
        } else {
            null
        }
    }

}
