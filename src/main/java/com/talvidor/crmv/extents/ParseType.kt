package com.talvidor.crmv.extents

/**
 * The kind of value JSONObject.parseOpt reads at a path.
 */
internal enum class ParseType { STRING, INT, LONG, DOUBLE, BOOLEAN, JSON_OBJECT, JSON_ARRAY, ANY }
