package com.talvidor.crmv.extents

import org.json.JSONArray
import org.json.JSONObject

/**
 * Entries that are not objects are skipped.
 */
fun JSONArray.toJSONList(): List<JSONObject> = (0 until length()).mapNotNull { optJSONObject(it) }

/**
 * Entries that are not arrays are skipped.
 */
fun JSONArray.toJSONArrayList(): List<JSONArray> = (0 until length()).mapNotNull { optJSONArray(it) }

fun JSONArray.toStringList(): List<String> = (0 until length()).map { optString(it) }

/**
 * Numbers and numeric texts are read as they are; anything else becomes 0.0.
 */
fun JSONArray.toDoubleList(): List<Double> = (0 until length()).map { optDouble(it).let { d -> if (d.isNaN()) 0.0 else d } }
