package com.talvidor.crmv.extents

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Text that is not a JSON object gives an empty object.
 */
fun String.toJSONObject(): JSONObject = try {
    JSONObject(this)
} catch (e: JSONException) {
    JSONObject()
}

/**
 * Text that is not a JSON array gives an empty array.
 */
fun String.toJSONArray(): JSONArray = try {
    JSONArray(this)
} catch (e: JSONException) {
    JSONArray()
}

fun Map<*, *>.toJSONObject(): JSONObject = JSONObject(this)

fun Collection<*>.toJSONArray(): JSONArray = JSONArray(this)
