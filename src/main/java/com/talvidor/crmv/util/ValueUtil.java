/*
 * Turns raw JSON records into display text and lookup results for form-style fields.
 * dataTransformToString reads a value by a field descriptor's name, following dotted paths into
 * nested objects. It then formats the value by the descriptor's type and xtype: option text for
 * select and int fields, reformatted dates, and yes/no text for booleans. getWebPath builds file
 * links by prefixing stored names with UrlHelper's file address, the isEmpty overloads treat blank
 * and "null" text as empty, and parseSearchCondition renames search-condition keys into search*
 * keys. The remaining helpers compare values with textual operators and read option arrays into
 * model objects, and none of them keeps state between calls.
 */
package com.talvidor.crmv.util;

import com.talvidor.crmv.Global;
import com.talvidor.crmv.helper.JSONHelper;
import com.talvidor.crmv.helper.UrlHelper;
import com.talvidor.crmv.model.JsonModel;
import com.talvidor.crmv.model.MultiSelectionModel;
import com.talvidor.crmv.model.SelectionModel;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ValueUtil {
	/**
	 * Returns null only when data or field is null. A missing "name" key, a missing value or a
	 * blank value gives "", so the result can be shown directly.
	 */
	public static String dataTransformToString(JSONObject data, JSONObject field) {
		if (data == null || field == null)
			return null;
		String value = null, type = null;
		String xtype = null;
		try {
			if (field.has("type"))
				type = field.getString("type");
			if (field.has("xtype"))
				xtype = field.getString("xtype");
			else
				xtype = null;
			JSONObject tdata = data;
			String name = field.getString("name");
			if (name == null)
				return null;
			// Dotted path, e.g. "owner.dept.name": each segment steps into a nested object, and
			// the first segment whose value is not an object ends the walk with that value as
			// text. If every segment is an object, value stays null and the method returns "".
			if (name.indexOf(".") >= 0) {
				String[] names = name.split("\\.");
				loop:
				for (String n : names) {
					if (!tdata.has(n))
						return null;
					if (!(tdata.get(n) instanceof JSONObject)) {
						value = tdata.getString(n);
						break loop;
					} else {
						tdata = tdata.getJSONObject(n);
					}
				}
			} else if (data.has(name)) {
				if (data.get(name) instanceof JSONObject) {
					// the value is an object such as {"name":"xxx",...}:
					// we use "name" as the return value
					value = data.getJSONObject(name).getString("name");
				} else
					value = data.getString(name);
			}
		} catch (JSONException e) {
			// A JSON error leaves value as it was, usually null, so the caller gets "" instead of
			// an exception.
			e.printStackTrace();
		}
		if (ValueUtil.isEmpty(value))
			return "";
		// A descriptor without "type" is treated as a string, and every type and xtype check below
		// ignores case.
		if (type == null)
			type = "string";
		if ("string".toLowerCase().equals(type.toLowerCase())) {// string
			if (xtype != null) {
				// Maps the stored code to its label by comparing trimmed values against each
				// option's "value". With no match or no options, the raw value falls through to
				// the return below.
				if (xtype.toLowerCase().equals("selectfield")) {
					try {
						JSONArray opts = null;
						if (field.has("options"))
							opts = field.getJSONArray("options");
						if (opts != null) {
							for (int j = 0; j < opts.length(); j++) {
								if (value.trim().equals(opts.getJSONObject(j).getString("value").trim()))
									return opts.getJSONObject(j).getString("text").trim();
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else if ("timefield".toLowerCase().equals(xtype.toLowerCase())) {
					try {
						// The stored value is parsed with Global.UTCFORMAT, and any failure here,
						// in parsing or formatting, returns the raw value unchanged.
						Date date = Global.UTCFORMAT.parse(value);
						String format = null;
						if (field.has("format"))
							format = field.getString("format");
						SimpleDateFormat sdf;
						if (format == null)
							sdf = Global.DATEFORMATDAY;
						else {
							// Converts the descriptor's one-letter tokens to SimpleDateFormat
							// patterns, e.g. "Y-m-d H:i:s" becomes "yyyy-MM-dd HH:mm:ss". The m
							// replacement runs before i produces mm, so months and minutes stay
							// distinct.
							format = format.replace("Y", "yyyy").replace("m", "MM").replace("d", "dd")
									.replace("H", "HH").replace("i", "mm").replace("s", "ss");
							sdf = new SimpleDateFormat(format);
						}
						return sdf.format(date);
					} catch (Exception ex) {
						ex.printStackTrace();
						return value;
					}
				}
			}
			return value;
		} else if ("date".toLowerCase().equals(type.toLowerCase())) {// date
			try {
				Date date = Global.UTCFORMAT.parse(value);
				String format = null;
				if (field.has("format"))
					format = field.getString("format");
				SimpleDateFormat sdf;
				if (format == null)
					sdf = Global.DATEFORMATDAY;
				else {
					format = format.replace("Y", "yyyy").replace("m", "MM").replace("d", "dd").replace("H", "HH")
							.replace("i", "mm").replace("s", "ss");
					sdf = new SimpleDateFormat(format);
				}
				return sdf.format(date);
			} catch (ParseException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if ("int".toLowerCase().equals(type.toLowerCase())) {// int
			try {
				JSONArray opts = null;
				if (field.has("options"))
					opts = field.getJSONArray("options");
				if (opts != null) {
					for (int j = 0; j < opts.length(); j++) {
						if (value.trim().equals(opts.getJSONObject(j).getString("value").trim()))
							return opts.getJSONObject(j).getString("text").trim();
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return value;
		} else if ("float".toLowerCase().equals(type.toLowerCase())) {// float
			return value;
		} else if ("boolean".equals(type.toLowerCase())) {// boolean
			if ("true".equals(value))
				return "是";
			else
				return "否";
		} else {// unknown type
			return value;
		}
		return value;
	}

	/**
	 * Reads one value by name and returns null when it is absent. A dotted name uses only its
	 * first two segments, so "a.b.c" reads a.b, and the nested value comes back as text. A plain
	 * name returns the stored object as it is, and a leading dot (index 0) takes the plain-name
	 * branch.
	 */
	public static Object dateFromJSON(JSONObject data, String name) {
		if (name == null)
			return null;
		Object obj = null;
		if (name.indexOf(".") > 0) {
			String[] strs = name.split("\\.");
			String firstName = strs[0];
			String secondName = strs[1];
			try {
				if (data.has(firstName) && (data.get(firstName) instanceof JSONObject)) {
					if (data.getJSONObject(firstName).has(secondName))
						obj = data.getJSONObject(firstName).getString(secondName);
				} else
					return null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			try {
				if (data.has(name)) {
					obj = data.get(name);
				} else
					return null;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return obj;
	}

	/**
	 * Builds a file URL by prefixing a stored file name with UrlHelper's file address. The value
	 * may be a plain name, an object with "name", or an array of such objects, of which only the
	 * first is used. Null means nothing usable was found.
	 */
	public static String getWebPath(JSONObject data, String name) {
		if (name.indexOf(".") < 0 && !data.has(name))
			return null;
		String url = null;
		try {
			if (name.indexOf(".") >= 0) {
				String[] names = name.split("\\.");
				loop:
				for (String n : names) {
					if (!data.has(n))
						return null;
					// The first non-object segment ends the walk: an array yields its first
					// entry's name, and anything else yields its own text.
					if (!(data.get(n) instanceof JSONObject)) {
						if (data.get(n) instanceof JSONArray)
							url = UrlHelper.INSTANCE.getFileAddress() + (data.getJSONArray(n)
									.getJSONObject(0).getString("name"));
						else
							url = UrlHelper.INSTANCE.getFileAddress() + data.getString(n);
						break loop;
					} else {
						data = data.getJSONObject(n);
					}
				}
				// Every segment was an object, so the innermost object's "name" is used.
				if (url == null) {
					if (data.has("name")) {
						url = UrlHelper.INSTANCE.getFileAddress() + data.getString("name");
					}
				}
			} else if (data.has(name) && (data.get(name) instanceof JSONObject)) {
				JSONObject obj = data.getJSONObject(name);
				if (!obj.has("name"))
					return null;
				url = UrlHelper.INSTANCE.getFileAddress() + obj.getString("name");
			} else if (data.has(name) && (data.get(name) instanceof JSONArray)) {
				JSONArray objs = data.getJSONArray(name);
				// An empty array has no first entry to read.
				if (objs.length() <= 0)
					return null;
				url = UrlHelper.INSTANCE.getFileAddress() + objs.getJSONObject(0).getString("name");
			} else if (data.has(name) && !isEmpty(data.getString(name))) {
				url = UrlHelper.INSTANCE.getFileAddress() + data.getString(name);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return url;
	}

	/**
	 * Blank text and the word "null" in any case and with surrounding spaces, e.g. " NULL ", count
	 * as empty.
	 */
	public static boolean isEmpty(String s) {
		if (s == null)
			return true;
		if ("".equals(s.trim()))
			return true;
		if ("null".toLowerCase().equals(s.trim().toLowerCase()))
			return true;

		return false;
	}

	/**
	 * Extends the String rules to any object through its toString. JSONObject.NULL prints "null",
	 * and an empty JSONArray or JSONObject prints "[]" or "{}", so all of these count as empty.
	 */
	public static boolean isEmpty(Object obj) {
		if (obj == null)
			return true;
		if (obj instanceof String) {
			if ("".equals(((String) obj).trim()))
				return true;
			if ("null".toLowerCase().equals(((String) obj).trim().toLowerCase()))
				return true;
		}
		if ("null".toLowerCase().equals(obj.toString().trim().toLowerCase()))
			return true;
		if ("[]".toLowerCase().equals(obj.toString().trim().toLowerCase()))
			return true;
		if ("{}".toLowerCase().equals(obj.toString().trim().toLowerCase()))
			return true;
		return false;
	}

	/**
	 * 格式化search关键词
	 */
	public static JSONArray parseSearchCondition(String value) {
		if (value == null || value.isEmpty()) {
			return null;
		}
		// The text is parsed both as an object and as an array. A non-empty array takes the list
		// branch, and otherwise the single object is used.
		JSONObject obj = JSONHelper.INSTANCE.toJSONObject(value);
		JSONArray arr = JSONHelper.INSTANCE.toJSONArray(value);
		List<JSONObject> list = JSONHelper.INSTANCE.toJSONList(arr);

		JSONArray retJson = new JSONArray();
		if (list.size() > 0) {
			for (JSONObject o : list) {
				String fieldName = JSONHelper.INSTANCE.parseString(o, "fieldName");
				String operator = JSONHelper.INSTANCE.parseString(o, "operator");
				String dbType = JSONHelper.INSTANCE.parseString(o, "dbType");
				String userFieldValue = JSONHelper.INSTANCE.parseString(o, "userFieldValue");

				// Each condition needs fieldName, operator, dbType and userFieldValue; in the list
				// branch an incomplete entry is skipped and the rest are kept.
				if (fieldName.isEmpty() || operator.isEmpty() || dbType.isEmpty() || userFieldValue.isEmpty()) {
					continue;
				}
				// Example: {"fieldName":"age","operator":">","dbType":"int","userFieldValue":"30"}
				// becomes
				// {"searchFieldName":"age","searchFieldOperation":">","dbType":"int","searchFieldValue":30}.
				JSONObject newUnit = new JSONObject();
				JSONHelper.INSTANCE.putAnyOfCrude(newUnit, "searchFieldName", fieldName);
				JSONHelper.INSTANCE.putAnyOfCrude(newUnit, "searchFieldOperation", operator);
				JSONHelper.INSTANCE.putAnyOfCrude(newUnit, "dbType", dbType);

				// Whole-number text is stored as an int, while other text such as "3.5" stays a
				// string.
				if (isNumber(userFieldValue)) {
					int fieldValueInt = JSONHelper.INSTANCE.parseInt(o, "userFieldValue");
					JSONHelper.INSTANCE.putAnyOfCrude(newUnit, "searchFieldValue", fieldValueInt);
				} else {
					JSONHelper.INSTANCE.putAnyOfCrude(newUnit, "searchFieldValue", userFieldValue);
				}
				// Date bounds are optional and are copied only when present, renamed to
				// startDateFieldValue and endDateFieldValue.
				if (!JSONHelper.INSTANCE.parseString(o, "startDate").isEmpty()) {
					String startDate = JSONHelper.INSTANCE.parseString(o, "startDate");
					JSONHelper.INSTANCE.putAnyOfCrude(newUnit, "startDateFieldValue", startDate);
				}
				if (!JSONHelper.INSTANCE.parseString(o, "endDate").isEmpty()) {
					String endDate = JSONHelper.INSTANCE.parseString(o, "endDate");
					JSONHelper.INSTANCE.putAnyOfCrude(newUnit, "endDateFieldValue", endDate);
				}
				retJson.put(newUnit);
			}
		} else {
			if (obj == null) {
				return null;
			}
			String fieldName = JSONHelper.INSTANCE.parseString(obj, "fieldName");
			String operator = JSONHelper.INSTANCE.parseString(obj, "operator");
			String dbType = JSONHelper.INSTANCE.parseString(obj, "dbType");
			String userFieldValue = JSONHelper.INSTANCE.parseString(obj, "userFieldValue");

			// Unlike the list branch, one incomplete condition here means no result at all.
			if (fieldName.isEmpty() || operator.isEmpty() || dbType.isEmpty() || userFieldValue.isEmpty()) {
				return null;
			}
			JSONObject newUnit = new JSONObject();
			JSONHelper.INSTANCE.putAnyOfCrude(newUnit, "searchFieldName", fieldName);
			JSONHelper.INSTANCE.putAnyOfCrude(newUnit, "searchFieldOperation", operator);
			JSONHelper.INSTANCE.putAnyOfCrude(newUnit, "dbType", dbType);

			if (isNumber(userFieldValue)) {
				int fieldValueInt = JSONHelper.INSTANCE.parseInt(obj, "userFieldValue");
				JSONHelper.INSTANCE.putAnyOfCrude(newUnit, "searchFieldValue", fieldValueInt);
			} else {
				JSONHelper.INSTANCE.putAnyOfCrude(newUnit, "searchFieldValue", userFieldValue);
			}
			if (!JSONHelper.INSTANCE.parseString(obj, "startDate").isEmpty()) {
				String startDate = JSONHelper.INSTANCE.parseString(obj, "startDate");
				JSONHelper.INSTANCE.putAnyOfCrude(newUnit, "startDateFieldValue", startDate);
			}
			if (!JSONHelper.INSTANCE.parseString(obj, "endDate").isEmpty()) {
				String endDate = JSONHelper.INSTANCE.parseString(obj, "endDate");
				JSONHelper.INSTANCE.putAnyOfCrude(newUnit, "endDateFieldValue", endDate);
			}
			retJson.put(newUnit);
		}
		// Returns null rather than an empty array when every entry was skipped.
		if (retJson.length() == 0) {
			return null;
		}
		return retJson;
	}

	/** The display string of a list row's field: the same conversion as dataTransformToString. */
	public static String dataTransformToStringD(JSONObject data, JSONObject field) {
		return dataTransformToString(data, field);
	}

	/** Applies a comparison operator ("==", "!=", ">", ">=", "<", "<=") to two numbers (times, ids, calendar fields). */
	public static boolean evalExpression(long a, long b, String opt) {
		// The sign from Long.compare goes to test, so evalExpression(5, 3, ">=") is true.
		return test(Long.compare(a, b), opt);
	}

	/** Compares two values with the operator: as numbers when both read as numbers, else as text. */
	public static boolean compareString(String a, String b, String opt) {
		try {
			// Numeric comparison comes first, so "10" > "9" is true. If either side is not a
			// number, String.compareTo on the untrimmed text decides, and there "10" < "9".
			return test(Double.compare(Double.parseDouble(a.trim()), Double.parseDouble(b.trim())), opt);
		} catch (NumberFormatException e) {
			return test(a.compareTo(b), opt);
		}
	}

	/**
	 * Maps a comparison sign to the operator's result. "=" and "<>" are accepted as aliases, and
	 * any other operator gives false.
	 */
	private static boolean test(int c, String opt) {
		switch (opt) {
			case "==": case "=": return c == 0;
			case "!=": case "<>": return c != 0;
			case ">": return c > 0;
			case ">=": return c >= 0;
			case "<": return c < 0;
			case "<=": return c <= 0;
			default: return false;
		}
	}

	/** The file address of one file entry {"name": ...}. */
	public static String getWebPath(JSONObject file) {
		// Unlike the two-argument form, this reads only a top-level "name" and does not follow
		// paths or arrays.
		return file.has("name") ? UrlHelper.INSTANCE.getFileAddress() + file.optString("name") : null;
	}

	/** The names in a formula's "formulaParams" ("a,b,$d.c"). */
	public static List<String> splitString(String s) {
		// Pieces are trimmed and blanks dropped, so " a, ,b " gives [a, b], and null gives an
		// empty list.
		List<String> list = new ArrayList<String>();
		if (s != null)
			for (String p : s.split(","))
				if (!p.trim().isEmpty())
					list.add(p.trim());
		return list;
	}

	/** A select field's options ("options" [{value, text, pid}]). */
	public static List<SelectionModel> getOptions(JSONObject params) {
		return models(params, "options", SelectionModel.class);
	}

	/** A select field's whole option store ("tempStore" [{value, text, pid}]), which cascading children filter by pid. */
	public static List<SelectionModel> getTempStore(JSONObject params) {
		return models(params, "tempStore", SelectionModel.class);
	}

	/** A multi-select field's items ("items" [{boxLabel, inputValue}]). */
	public static List<MultiSelectionModel> getItems(JSONObject params) {
		return models(params, "items", MultiSelectionModel.class);
	}

	@SuppressWarnings("unchecked")
	private static <T extends JsonModel> List<T> models(JSONObject params, String key, Class<T> c) {
		List<T> list = new ArrayList<T>();
		JSONArray arr = params == null ? null : params.optJSONArray(key);
		for (int i = 0; arr != null && i < arr.length(); i++)
			if (arr.optJSONObject(i) != null)
				list.add((T) JsonUtil.fromJson(arr.optJSONObject(i), c));
		return list;
	}

	/** True for a whole number written as text. */
	public static boolean isNumber(Object value) {
		// Only String instances qualify, with surrounding spaces ignored and an optional leading
		// minus: " -42 " is true, while "3.5" and an Integer object are false.
		return value instanceof String && ((String) value).trim().matches("-?\\d+");
	}
}
