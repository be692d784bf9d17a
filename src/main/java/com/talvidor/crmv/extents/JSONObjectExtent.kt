/*
 * Gives JSONObject getters and setters that take dot-separated paths such as "a.b.c", with one
 * nested object per segment. Every parse getter goes through parseOpt, which returns null when any
 * step is missing or is not an object. The plain forms then fall back to "", 0, 0.0, false or an
 * empty JSONObject or JSONArray, while the Opt forms keep null. Writes are printed on
 * JSONException rather than thrown.
 */
package com.talvidor.crmv.extents

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * A value whose text is "null", which is how JSON null reads through optString, becomes "" here
 * and null in parseOptString.
 */
fun JSONObject.parseString(path: String): String = (parseOpt(path, ParseType.STRING)?.toString()?:"").let { if (it == "null") "" else it }

fun JSONObject.parseOptString(path: String): String? = parseOpt(path, ParseType.STRING)?.toString()?.let { if (it == "null") null else it }

/**
 * optInt coerces numeric strings and gives 0 for text that does not parse, so a present but
 * non-numeric field also yields 0 rather than null.
 */
fun JSONObject.parseInt(path: String): Int = parseOpt(path, ParseType.INT) as? Int ?: 0

fun JSONObject.parseOptInt(path: String): Int? = parseOpt(path, ParseType.INT) as? Int

fun JSONObject.parseLong(path: String): Long = parseOpt(path, ParseType.LONG) as? Long ?: 0

fun JSONObject.parseOptLong(path: String): Long? = parseOpt(path, ParseType.LONG) as? Long

/**
 * optDouble gives NaN for non-numeric values; NaN maps to 0.0 here and to null in parseOptDouble.
 */
fun JSONObject.parseDouble(path: String): Double = (parseOpt(path, ParseType.DOUBLE) as? Double ?: 0.0).let { if (it.isNaN()) 0.0 else it }

fun JSONObject.parseOptDouble(path: String): Double? = (parseOpt(path, ParseType.DOUBLE) as? Double)?.let { if (it.isNaN()) null else it }

fun JSONObject.parseBoolean(path: String): Boolean = parseOpt(path, ParseType.BOOLEAN) as? Boolean ?: false

fun JSONObject.parseOptBoolean(path: String): Boolean? = parseOpt(path, ParseType.BOOLEAN) as? Boolean

fun JSONObject.parseJSONObject(path: String): JSONObject = parseOpt(path, ParseType.JSON_OBJECT) as? JSONObject ?: JSONObject()

fun JSONObject.parseOptJSONObject(path: String): JSONObject? = parseOpt(path, ParseType.JSON_OBJECT) as? JSONObject

fun JSONObject.parseJSONArray(path: String): JSONArray = parseOpt(path, ParseType.JSON_ARRAY) as? JSONArray ?: JSONArray()

fun JSONObject.parseOptJSONArray(path: String): JSONArray? = parseOpt(path, ParseType.JSON_ARRAY) as? JSONArray

fun JSONObject.parseAny(path: String): Any = (parseOpt(path, ParseType.ANY)?:"").let { if (it.toString()=="null") "" else it }

fun JSONObject.parseOptAny(path: String): Any? = parseOpt(path, ParseType.ANY)?.let{ if(it.toString()=="null")null else it}

fun JSONObject.putAny(path: String, value: Any) {
    putOptAny(path, value)
}

fun JSONObject.putAnyOfCrude(path: String, value: Any?) {
    try {
        putOpt(path, value)
    } catch (e: JSONException) {
        e.printStackTrace()
    }
}

/**
 * Keys are copied literally, not as paths, and an existing key with the same name is overwritten.
 */
fun JSONObject.addAll(json: JSONObject) {
    json.keys().forEach { key ->
        json.opt(key)?.let { value ->
            putAnyOfCrude(key, value)
        }
    }
}

fun JSONObject.toMap(): Map<String, Any> {
    val map = mutableMapOf<String, Any>()
    keys().forEach { key ->
        opt(key)?.let { value ->
            map.put(key, value)
        }
    }
    return map
}

/**
 * optString turns numbers, booleans, arrays and nested objects into text, so every value fits the
 * String map.
 */
fun JSONObject.toMapOfStringValue(): Map<String, String> {
    val map = mutableMapOf<String, String>()
    keys().forEach { key ->
        val value = optString(key)
        map.put(key, value)
    }
    return map
}

fun JSONObject.toMapOfIntValue(): Map<String, Int> {
    val map = mutableMapOf<String, Int>()
    keys().forEach { key ->
        map.put(key, optInt(key))
    }
    return map
}

fun JSONObject.clone(): JSONObject  = this.toString().toJSONObject()

/**
 * Only the last segment may hold any value; each earlier one must be a JSONObject. For
 * {"a":{"b":1}}, "a.b" is true and "a.b.c" is false.
 */
private fun JSONObject.hasPath(path: String): Boolean {
    if (path.isEmpty()||!keys().hasNext()) return false
    val pathList = path.split(".")
    var tempJsonObj: JSONObject = this
    for ((index, it) in pathList.withIndex()) {
        if (index == pathList.size - 1) {
            return tempJsonObj.has(it)
        }
        if(!tempJsonObj.has(it) || tempJsonObj.optJSONObject(it)==null)return false
        tempJsonObj = tempJsonObj.optJSONObject(it)?:JSONObject()
    }
    return false
}

private fun JSONObject.parseOpt(path: String, type: ParseType): Any? {
    // An empty path or an object with no keys returns null at once.
    if (path.isEmpty()||!keys().hasNext()) return null
    val pathList = path.split(".")
    var tempJsonObj: JSONObject = this
    for ((index, it) in pathList.withIndex()) {
        if (index == pathList.size - 1) {
            if(!tempJsonObj.has(it))return null
            return when (type) {
                ParseType.STRING -> tempJsonObj.optString(it)
                ParseType.INT -> tempJsonObj.optInt(it)
                ParseType.LONG -> tempJsonObj.optLong(it)
                ParseType.DOUBLE -> tempJsonObj.optDouble(it)
                ParseType.BOOLEAN -> tempJsonObj.optBoolean(it)
                ParseType.JSON_OBJECT -> tempJsonObj.optJSONObject(it)
                ParseType.JSON_ARRAY -> tempJsonObj.optJSONArray(it)
                ParseType.ANY -> tempJsonObj.opt(it)
            }
        }
        // A missing or non-object step ends the lookup, so for {"a":[1]} the path "a.x" returns
        // null.
        if(!tempJsonObj.has(it) || tempJsonObj.optJSONObject(it)==null)return null
        tempJsonObj = tempJsonObj.optJSONObject(it)?:JSONObject()
    }
    return null
}

private fun JSONObject.putOptAny(path: String, value: Any) {
    val pathList = path.split(".")
    if (pathList.size == 1) {
        try {
            putOpt(path, value)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    } else {
        var thisPath = ""
        // Rejoins every segment after the first, so "a.b.c" recurses with "b.c" into the child
        // under "a".
        for ((index, it) in pathList.withIndex()) {
            if (index != 0) {
                if (thisPath.isNotEmpty()) thisPath += "."
                thisPath += it
            }
        }
        // This yields the existing child or a new empty one, so missing levels get created and a
        // non-object value at that key is replaced. Putting the child back afterwards is what
        // attaches a newly made level.
        val childJson = this.parseJSONObject(pathList[0])
        childJson.putOptAny(thisPath, value)
        try {
            putOpt(pathList[0],childJson)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }
}
