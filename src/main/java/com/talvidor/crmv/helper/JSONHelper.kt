package com.talvidor.crmv.helper

import com.talvidor.crmv.extents.parseBoolean
import com.talvidor.crmv.extents.parseInt
import com.talvidor.crmv.extents.parseJSONArray
import com.talvidor.crmv.extents.parseJSONObject
import com.talvidor.crmv.extents.parseOptAny
import com.talvidor.crmv.extents.parseOptBoolean
import com.talvidor.crmv.extents.parseOptDouble
import com.talvidor.crmv.extents.parseString
import com.talvidor.crmv.extents.putAny
import com.talvidor.crmv.extents.putAnyOfCrude
import com.talvidor.crmv.extents.toJSONArray
import com.talvidor.crmv.extents.toJSONList
import com.talvidor.crmv.extents.toJSONObject
import org.json.JSONArray
import org.json.JSONObject

/**
 * The JSON extensions of the extents package as plain functions taking the object first.
 */
object JSONHelper {
    fun parseString(json: JSONObject, path: String) = json.parseString(path)

    fun parseInt(json: JSONObject, path: String) = json.parseInt(path)

    fun parseBoolean(json: JSONObject, path: String) = json.parseBoolean(path)

    fun parseJSONObject(json: JSONObject, path: String) = json.parseJSONObject(path)

    fun parseJSONArray(json: JSONObject, path: String) = json.parseJSONArray(path)

    fun parseOptBoolean(json: JSONObject, path: String) = json.parseOptBoolean(path)

    fun parseOptDouble(json: JSONObject, path: String) = json.parseOptDouble(path)

    fun parseOptAny(json: JSONObject, path: String) = json.parseOptAny(path)

    fun putAny(json: JSONObject, path: String, value: Any) = json.putAny(path, value)

    fun putAnyOfCrude(json: JSONObject, path: String, value: Any?) = json.putAnyOfCrude(path, value)

    fun toJSONObject(str: String) = str.toJSONObject()

    fun toJSONArray(str: String) = str.toJSONArray()

    fun toJSONList(array: JSONArray) = array.toJSONList()
}
