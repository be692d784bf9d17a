/*
 * Copies JSONObject values onto bean setters by reflection, walks and rewrites JSONArrays, and
 * builds request JSON from rule strings read either from another JSON object or from the fields of
 * a FormActivity. The three fromJson variants share setMethodInvoke for type conversion, and the
 * two key-driven ones also use getSetMethod to find a setter from a JSON key. Most conversion and
 * lookup errors are printed and skipped, so callers get partly filled results rather than
 * exceptions; transJsonToCondition is the exception.
 */
package com.talvidor.crmv.util;

import com.talvidor.crmv.activity.FormActivity;
import com.talvidor.crmv.listener.OnJSONArrayEachListener;
import com.talvidor.crmv.model.JsonModel;
import com.talvidor.crmv.widget.SelectListField;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtil {
    /* ------
	    JSON 与 javabean 的 转换
     -----------  */
    public interface OnJSONObjectEachListener {
        /**
         * Receives each value of the object, not its key.
         */
        void onEach(Object child);
    }

    //json与javabean实体类转换
    @SuppressWarnings("unchecked")
    public static Object fromJson(JSONObject json, Class<? extends JsonModel> c) {
        // Setter-driven mapping: creates c through its no-argument constructor, hands the whole
        // JSON to setParams, then visits every public set method, inherited ones included, and
        // lowercases the letter after set to get the key, so setUserName reads userName. If
        // construction fails the result is null; a later exception ends the loop with the object
        // partly filled.
        Object object = null;

        try {
            object = c.newInstance();
            ((JsonModel) object).setParams(json);

            Method[] methods = c.getMethods();

            for (Method method : methods) {
                if (!method.getName().startsWith("set")) {
                    continue;
                }

                String fieldName = method.getName().substring(3, 4).toLowerCase() + method.getName().substring(4);
                // Setters whose key is absent, or that take no parameters, are skipped, so the
                // field keeps its default.
                if (!json.has(fieldName) || method.getParameterTypes().length == 0) {
                    continue;
                }
                setMethodInvoke(object, method, json, fieldName);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return object;
    }

    public static Object fromJson(JSONObject json, Class<? extends JsonModel> c, JsonModel object) {//另一种json to 实体类的方式
        // Key-driven mapping into the supplied object or, when it is null, a new instance of c:
        // each JSON key is capitalized into a setter name, so name looks up setName, and keys with
        // no matching setter are ignored.
        try {
            if (object == null) {
                object = c.newInstance();
            }
            object.setParams(json);

            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String fieldName = keys.next();
                String method_name = "set" + fieldName.substring(0, 1).toUpperCase() + fieldName.substring(1);
                Method method = getSetMethod(c, method_name);
                if (method == null || !json.has(fieldName) || method.getParameterTypes().length == 0) {
                    continue;
                }
                setMethodInvoke(object, method, json, fieldName);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return object;
    }

    public static Object fromJson(JSONObject json, Object object) {
        if (object == null) {
            return null;
        }

        // Same key-driven mapping, using the object's runtime class, without setParams and without
        // a surrounding catch.
        Class c = object.getClass();

        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String fieldName = keys.next();
            String method_name = "set" + fieldName.substring(0, 1).toUpperCase() + fieldName.substring(1);
            Method method = getSetMethod(c, method_name);
            if (method == null || !json.has(fieldName) || method.getParameterTypes().length == 0) {
                continue;
            }
            setMethodInvoke(object, method, json, fieldName);
        }

        return object;
    }

    @SuppressWarnings("unchecked")
    private static void setMethodInvoke(Object object, Method method, JSONObject json, String fieldName) {
        try {
            // Converts by the setter's first parameter type. getString also renders numbers as
            // text, and getDouble and getLong accept numeric strings, but int and boolean setters
            // are called only when the stored value already is an Integer or Boolean, so "5" or
            // 5.0 leaves an int field untouched. Other parameter types are never set.
            if (method.getParameterTypes()[0] == String.class) {
                method.invoke(object, json.getString(fieldName).trim());
            } else if (method.getParameterTypes()[0] == Integer.class || method.getParameterTypes()[0] == int.class) {
                if (json.get(fieldName) instanceof Integer) {
                    method.invoke(object, json.getInt(fieldName));
                }
            } else if (method.getParameterTypes()[0] == Float.class || method.getParameterTypes()[0] == float.class) {
                method.invoke(object, (float) json.getDouble(fieldName));
            } else if (method.getParameterTypes()[0] == Double.class || method.getParameterTypes()[0] == double.class) {
                method.invoke(object, json.getDouble(fieldName));
            } else if (method.getParameterTypes()[0] == JSONObject.class) {
                method.invoke(object, json.getJSONObject(fieldName));
            } else if (method.getParameterTypes()[0] == JSONArray.class) {
                method.invoke(object, json.getJSONArray(fieldName));
            } else if (method.getParameterTypes()[0] == Boolean.class || method.getParameterTypes()[0] == boolean.class) {
                if (json.get(fieldName) instanceof Boolean) {
                    method.invoke(object, json.getBoolean(fieldName));
                }
            } else if (method.getParameterTypes()[0] == Long.class || method.getParameterTypes()[0] == long.class) {
                method.invoke(object, json.getLong(fieldName));
            }
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private static Method getSetMethod(Class c, String method_name) {
        // Tries parameter types in a fixed order: String, int, boolean, double, JSONObject,
        // JSONArray, Boolean, Double, Integer. It returns the first public match or null. Setters
        // taking long, float, Long or Float are never found here, so only the setter-driven
        // fromJson can fill them.
        Method method = null;

        try {
            method = c.getMethod(method_name, String.class);
        } catch (NoSuchMethodException e) {
            try {
                method = c.getMethod(method_name, int.class);
            } catch (NoSuchMethodException ee) {
                try {
                    method = c.getMethod(method_name, boolean.class);
                } catch (NoSuchMethodException eee) {
                    try {
                        method = c.getMethod(method_name, double.class);
                    } catch (NoSuchMethodException eeee) {
                        try {
                            method = c.getMethod(method_name, JSONObject.class);
                        } catch (NoSuchMethodException ees) {
                            try {
                                method = c.getMethod(method_name, JSONArray.class);
                            } catch (NoSuchMethodException eess) {
                                try {
                                    method = c.getMethod(method_name, Boolean.class);
                                } catch (NoSuchMethodException eset) {
                                    try {
                                        method = c.getMethod(method_name, Double.class);
                                    } catch (NoSuchMethodException eeset) {
                                        try {
                                            method = c.getMethod(method_name, Integer.class);
                                        } catch (NoSuchMethodException eeses) {

                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        return method;
    }

    // json遍历
    public static void eachJSONObject(JSONObject obj, OnJSONObjectEachListener listener) {
        // Hands each value to the listener in the object's key order; a key whose read fails is
        // printed and the walk goes on.
        Iterator<String> iterator = obj.keys();
        while (iterator.hasNext()) {
            try {
                listener.onEach(obj.get(iterator.next()));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public static void eachJSONArray(JSONArray objs, OnJSONArrayEachListener listener) {
        for (int i = 0; i < objs.length(); i++) {
            try {
                // Elements that are not JSON objects throw here and are skipped; returning true
                // from onEach stops the walk early.
                JSONObject obj = objs.getJSONObject(i);
                if (listener.onEach(obj, i)) {
                    break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public static JSONArray deleteArrayItem(JSONArray objs, int position) {
        // Builds a copy without the element at position and leaves objs unchanged; an out-of-range
        // position yields a full copy.
        JSONArray newObjs = new JSONArray();

        for (int i = 0; i < objs.length(); i++) {
            if (i == position) {
                continue;
            }

            try {
                newObjs.put(objs.get(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return newObjs;
    }

    public static JSONArray updateArrayItem(JSONArray objs, int position, JSONObject data) {
        JSONArray newObjs = new JSONArray();

        for (int i = 0; i < objs.length(); i++) {
            if (i != position) {
                try {
                    newObjs.put(objs.get(i));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    // This is the same JSONObject held by objs, so the merge also changes the
                    // input array. Keys of data overwrite or add: merging {b:3} into {a:2} gives
                    // {a:2,b:3}. An element that is not an object is dropped from the result.
                    JSONObject obj = objs.getJSONObject(i);

                    Iterator<String> iterator = data.keys();
                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        obj.put(key, data.get(key));
                    }

                    newObjs.put(obj);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        return newObjs;
    }

    /**
     * 按 "键:取值路径;..." 规则从data中取值,键中含"."时放入对应的子对象
     */
    public static JSONObject transJson(String selectValues, JSONObject data) {
        // The rule "id:user.id;owner.name:user.name" produces {id:..., owner:{name:...}}: the part
        // before each colon is the target key and the part after is the path passed to
        // ValueUtil.dateFromJSON. Values are stored as strings, and null lookups add nothing.
        JSONObject jsonObject = new JSONObject();
        String[] objs = selectValues.split(";");
        for (int j = 0; j < objs.length; j++) {
            // A part without a colon makes keyValue[1] throw, and the catch skips only that part.
            String[] keyValue = objs[j].split(":");
            try {
                // Only the first two dot segments are used. Later dotted keys with the same prefix
                // reuse the sub-object already built, and the sub-object is stored even when its
                // value was null.
                if (keyValue[0].contains(".")) {
                    String[] reValue = keyValue[0].split("\\.");
                    String key = reValue[0];
                    JSONObject juserObj = new JSONObject();
                    if (jsonObject.has(key)) {
                        juserObj = jsonObject.getJSONObject(key);
                    }
                    //取出data中对应路径的值
                    Object object = ValueUtil.dateFromJSON(data, keyValue[1]);

                    if(object !=null){
                        juserObj.put(reValue[1], String.valueOf(object));
                    }
                    jsonObject.put(key, juserObj);
                } else {
                    String key = keyValue[0];
                    Object object = ValueUtil.dateFromJSON(data, keyValue[1]);
                    if(object != null){
                        jsonObject.put(key, String.valueOf(object));
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        return jsonObject;
    }

    /**
     * 按 "键:字段名;..." 规则从表单字段中取值
     */
    public static JSONObject transJsonToValues(String selectValuesRule, FormActivity form) {
        // The rule "key:fieldName;..." maps output keys to form field values read with
        // getValue(true); an empty rule gives an empty object.
        JSONObject jsonObject = new JSONObject();
        if (!ValueUtil.isEmpty(selectValuesRule)) {
            String[] objs = selectValuesRule.split(";");//根据;分割字符串
            for (int j = 0; j < objs.length; j++) {
                String[] keyValue = objs[j].split(":");//根据:分割字符串
                try {
                    Object object = null;

                    String field_name = keyValue[1];//取出所设置的规则字段名
                    List<String> fields_name = form.fieldName;//获取界面字段控件名
                    // An exact field name wins and stops the scan; otherwise the last
                    // SelectListField whose name contains the rule name is used. With no match,
                    // object stays null, and put with a null value leaves the key out.
                    for (int i = 0; i < fields_name.size(); i++) {
                        String field_name_search = fields_name.get(i);
                        if (field_name_search.equals(field_name)) {//字段名完全一致
                            object = form.getfield().get(field_name_search).getValue(true);
                            break;
                        } else if (field_name_search.contains(field_name) && form.getfield().get(field_name_search) instanceof SelectListField) {//包含该字段名的选择列表字段
                            object = form.getfield().get(field_name_search).getValue(true);
                        }
                    }

                    jsonObject.put(keyValue[0], object);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }
        return jsonObject;
    }

    /**
     * 关联条件转换
     */
    @SuppressWarnings("unchecked")
    public static JSONArray transJsonToCondition(String selectConditions, FormActivity form) throws Exception {
        // Parses selectConditions as a JSON array and, for each entry with a paramField, replaces
        // searchFieldValue with that form field's current value from getValue(false), dropping it
        // when the value is null. Parse errors and a missing paramField propagate to the caller
        // instead of being printed.
        JSONArray jsonArray = new JSONArray();
        if (!ValueUtil.isEmpty(selectConditions)) {
            JSONArray jsonListObject = new JSONArray(selectConditions);
            for (int i = 0; i < jsonListObject.length(); i++) {
                JSONObject object = jsonListObject.getJSONObject(i);
                //获得关联字段名称
                String paramField = object.getString("paramField");
                if (!ValueUtil.isEmpty(paramField)) {
                    //获取字段控件中对应的值
                    Object value = form.getfield().get(paramField).getValue(false);
                    object.remove("searchFieldValue");
                    if (value != null) {
                        //添加searchValue的值
                        object.put("searchFieldValue", value);
                    }
                }
                jsonArray.put(object);
            }
        }
        return jsonArray;
    }
}
