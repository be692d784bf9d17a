/*
 * Decides whether a form's JSON condition list holds against the current values of a
 * FormActivity's fields. isRequiredCondition requires every entry to hold. Each entry picks its
 * comparison by type ('1' paramValue text, '2' the field named by paramField, '4' the current
 * time) and by whether it is a date condition, then delegates to compare, compareDateSelf or
 * compareDate, which pass the final test to ValueUtil. Field values become text through valueText,
 * and dates are parsed with the pattern yyyy-MM-dd HH:mm:ss. A missing key, a missing field or a
 * parse failure makes that entry false.
 */
package com.talvidor.crmv.util;

import android.text.TextUtils;
import android.util.Log;

import com.talvidor.crmv.Global;
import com.talvidor.crmv.activity.FormActivity;
import com.talvidor.crmv.widget.BaseField;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CompareUtils {
    //单例模式
    private static CompareUtils instance = new CompareUtils();

    private CompareUtils() {
    }

    public static CompareUtils getInstance() {
        return instance;
    }

    /**
     * Returns false when condition is absent, is not an array, or has an entry that fails to
     * parse. An empty array gives true, because a count of 0 equals a length of 0.
     */
    public boolean isRequiredCondition(JSONObject jsonObject, FormActivity activity) {
        boolean flag = false;
        int count = 0;
        if (jsonObject.has("condition")) {
            try {
                JSONArray jsonArray = jsonObject.getJSONArray("condition");
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject condition = jsonArray.getJSONObject(i);
                     if(isTrue(condition, activity)){
                         count++;
                     }
                }
                if(count == jsonArray.length())
                    flag = true;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return flag;

    }

    private boolean isTrue(JSONObject condition, FormActivity activity) {
        try {
            // isDateField is read with get, so a missing key throws and the entry is false. When
            // ValueUtil.isEmpty reports it empty, the plain comparisons run; otherwise the date
            // ones run.
            Object isDateTimeField = condition.get("isDateField");
            String fieldName = condition.getString("fieldName");
            BaseField baseField = activity.getfield().get(fieldName);
            if (baseField == null) {
                return false;
            }
            // The field's own value is always the left operand, passed as data to every comparison
            // below.
            String data = valueText(baseField.getValue(true));
            // type, paramField, paramValue and opt are all required even when the chosen type
            // ignores them, because a missing one throws and makes the entry false.
            String type = condition.getString("type");
            String paramField = condition.getString("paramField");
            String paramValue = condition.getString("paramValue");
            String opt = condition.getString("opt");
            if (ValueUtil.isEmpty(isDateTimeField)){
                switch (type){
                    case "1":
                        return  compare(opt, data,paramValue);
                    case "2":
                        BaseField paramBaseField = activity.getfield().get(paramField);
                        if (paramBaseField == null) {
                            return false;
                        }
                        String fieldValue = valueText(paramBaseField.getValue(true));
                        return compare(opt, data, fieldValue);
                    case "3":
                        // Type 3 never holds, and any unlisted type reaches the final return
                        // false.
                        return false;
                    case "4":
                        // The field's epoch milliseconds go first and the current time's go second
                        // to evalExpression. This parser uses the default locale. A parse failure
                        // falls out of the switch to the final false.
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        try {
                            Date date = simpleDateFormat.parse(data);
                            Date now = new Date();
                            return ValueUtil.evalExpression(date.getTime(),now.getTime(),opt);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                }
            }else {
                // Date conditions also require dateKind, isDiff and diffValue. dateKind chooses
                // year, month, week or day. isDiff chooses comparing the difference with diffValue
                // through compareDate over comparing the two unit values directly through
                // compareDateSelf.
                String dateKind= condition.getString("dateKind");
                boolean isDiff = condition.getBoolean("isDiff");
                String diffValue = condition.getString("diffValue");
                switch (type){
                    case "1":
                        if(isDiff){
                            return compareDate( dateKind, diffValue, data, paramValue, opt);
                        }else
                            return compareDateSelf(dateKind,data, paramValue, opt);
                    case "2":
                        BaseField paramDateField = activity.getfield().get(paramField);
                        if (paramDateField == null) {
                            return false;
                        }
                        String date = valueText(paramDateField.getValue(true));
                        if(isDiff){
                            return compareDate( dateKind, diffValue, data, date, opt);
                        }else
                            return compareDateSelf(dateKind,data, date, opt);
                    case "4":
                        // Now is formatted in the same pattern so both sides parse alike, which
                        // drops milliseconds.
                        String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date());
                        if(isDiff){
                            return compareDate( dateKind, diffValue, data, now, opt);
                        }else
                            return compareDateSelf(dateKind,data, now, opt);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        return false;
    }

    //直接比较两个日期的年、月、周或天
    private boolean compareDateSelf(String type, String data, String paramValue, String opt) {
        // Only the chosen calendar field of each date is compared, ignoring larger units. MONTH is
        // 0-based and compared without the year, so March 2023 and March 2024 compare equal. Week
        // and day compare WEEK_OF_YEAR and DAY_OF_YEAR the same way. An unknown type or a parse
        // failure gives false.
        if(ValueUtil.isEmpty(data) || ValueUtil.isEmpty(paramValue)){
            return false;
        }
        switch (type){
            case "year":
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
                try {
                    Date date = simpleDateFormat.parse(data);
                    // One Calendar is reused: each value is read before setTime loads the second
                    // date.
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(date);
                    int i1 = calendar.get(Calendar.YEAR);
                    Date date2 = simpleDateFormat.parse(paramValue);
                    calendar.setTime(date2);
                    int i2 = calendar.get(Calendar.YEAR);
                    return ValueUtil.evalExpression(i1,i2, opt);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                break;
            case "month":
                 simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.CHINA);
                try {
                    Date date = simpleDateFormat.parse(data);
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(date);
                    int i = calendar.get(Calendar.MONTH);
                    Date date2 = simpleDateFormat.parse(paramValue);
                    calendar.setTime(date2);
                    int j = calendar.get(Calendar.MONTH);
                    return ValueUtil.evalExpression(i,j,opt);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                break;
            case "week":
                simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.CHINA);
                try {
                    Date date = simpleDateFormat.parse(data);
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(date);
                    int i = calendar.get(Calendar.WEEK_OF_YEAR);
                    Date date2 = simpleDateFormat.parse(paramValue);
                    calendar.setTime(date2);
                    int j = calendar.get(Calendar.WEEK_OF_YEAR);
                    return ValueUtil.evalExpression(i,j,opt);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                break;
            case "day":
                simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.CHINA);
                try {
                    Date date = simpleDateFormat.parse(data);
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(date);
                    int i = calendar.get(Calendar.DAY_OF_YEAR);
                    Date date2 = simpleDateFormat.parse(paramValue);
                    calendar.setTime(date2);
                    int j = calendar.get(Calendar.DAY_OF_YEAR);
                    return ValueUtil.evalExpression(i,j,opt);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                break;
        }
        return false;
    }

    //比较两个日期的年、月、周或天之差与diff
    private boolean compareDate(String type, String diff,String data, String paramValue, String opt) {
        if(ValueUtil.isEmpty(data) || ValueUtil.isEmpty(paramValue)){
            return false;
        }
        // The difference counts across years, so 2 January less 30 December is 3 days and 1 month.
        // It is passed to compareString as text along with diff.
        switch (type){
            case "year":
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
                try {
                    Date date = simpleDateFormat.parse(data);
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(date);
                    int i1 = calendar.get(Calendar.YEAR);
                    Date date2 = simpleDateFormat.parse(paramValue);
                    calendar.setTime(date2);
                    int i2 = calendar.get(Calendar.YEAR);
                    // The year difference is data's year minus paramValue's year, so 2024-01-01
                    // against 2023-12-31 gives 1 although they are one day apart.
                    int i= i1-i2;
                    return ValueUtil.compareString(String.valueOf(i),diff,opt);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                break;
            case "month":
                simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.CHINA);
                try {
                    Date date = simpleDateFormat.parse(data);
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(date);
                    // Counting months as year*12+month lets the difference cross years: 2025-03
                    // minus 2024-11 is (2025*12+2)-(2024*12+10) = 4.
                    int i = calendar.get(Calendar.YEAR) * 12 + calendar.get(Calendar.MONTH);
                    Date date2 = simpleDateFormat.parse(paramValue);
                    calendar.setTime(date2);
                    int j = calendar.get(Calendar.YEAR) * 12 + calendar.get(Calendar.MONTH);
                    int z = i-j;
                    return ValueUtil.compareString(String.valueOf(z),diff,opt);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                break;
            case "week":
                simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.CHINA);
                try {
                    Date date = simpleDateFormat.parse(data);
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(date);
                    // Each side is the day number of its week's first day.
                    long i = dayNumber(calendar) - (calendar.get(Calendar.DAY_OF_WEEK) - calendar.getFirstDayOfWeek() + 7) % 7;
                    Date date2 = simpleDateFormat.parse(paramValue);
                    calendar.setTime(date2);
                    long j = dayNumber(calendar) - (calendar.get(Calendar.DAY_OF_WEEK) - calendar.getFirstDayOfWeek() + 7) % 7;
                    // Both sides are week starts, so their difference is a multiple of 7 and the
                    // division is exact. The first day of the week comes from the default locale's
                    // Calendar. With Sunday first, data Sunday 2024-01-07 against Saturday
                    // 2024-01-06 gives 1.
                    long z = (i - j) / 7;
                    return ValueUtil.compareString(String.valueOf(z),diff,opt);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                break;
            case "day":
                simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.CHINA);
                try {
                    if(!ValueUtil.isEmpty(data)) {
                        Date date = simpleDateFormat.parse(data);
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTime(date);
                        long i = dayNumber(calendar);
                        Date date2 = simpleDateFormat.parse(paramValue);
                        calendar.setTime(date2);
                        long j = dayNumber(calendar);
                        // The difference is in local calendar days, so 23:59 and 00:01 the next
                        // day differ by 1.
                        long z = i - j;
                        return ValueUtil.compareString(String.valueOf(z), diff, opt);
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                break;
        }
        return false;
    }

    /**
     * A date field's value is a Date; the conditions read it in the pattern yyyy-MM-dd HH:mm:ss.
     */
    private static String valueText(Object value) {
        // A null value throws NullPointerException here, which isTrue catches and treats as false.
        return value instanceof Date ? Global.DATEFORMAT.format((Date) value) : value.toString();
    }

    /**
     * Days from 1970-01-01 to the calendar's date, in the calendar's own time zone.
     */
    private static long dayNumber(Calendar calendar) {
        // Adding ZONE_OFFSET and DST_OFFSET turns UTC milliseconds into local wall time before the
        // division, so days change at local midnight. In UTC+8, 2024-01-01 07:00 local gives day
        // 19723.
        return (calendar.getTimeInMillis() + calendar.get(Calendar.ZONE_OFFSET) + calendar.get(Calendar.DST_OFFSET)) / (24 * 60 * 60 * 1000L);
    }

    /**
     * 根据条件比较不同类型的字段值
     */
    private boolean compare(String opt, String data, String paramValue) {
        // With in, every comma-separated data item must be one of paramValue's numbers. With
        // notin, none may be. Any other opt goes to compareString with data first.
        boolean r = true;
        if(opt.equals("in")){
            if(ValueUtil.isEmpty(paramValue) || ValueUtil.isEmpty(data)){
                return false;
            }
            try {
                // paramValue must be a JSON array of numbers. An entry that cannot be read as an
                // int throws, and the result is false.
                JSONArray jsonArray = new JSONArray(paramValue);
                // The integers are joined between commas, and each data item must equal a whole
                // entry. So [12,3] becomes ",12,3,", and data "23" does not match.
                StringBuilder stringBuilder = new StringBuilder(",");
                for (int i = 0; i < jsonArray.length(); i++) {
                    int anInt = jsonArray.getInt(i);
                    stringBuilder.append(anInt).append(",");
                }
                String[] s = null;
                // Data '3,12' splits into two items, and with in both must match.
                if(data.contains(","))
                    s = data.split(",");
                else
                    s = new String[]{data};
                int j = 0;
                for (int i = 0; i < s.length; i++) {
                    // Items are not trimmed, so data '3, 12' fails on ' 12'.
                    if(stringBuilder.toString().contains("," + s[i] + ","))
                        j++;
                }
                if(j == s.length)
                    return r;
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return false;
        }else  if(opt.equals("notin")){
            if(ValueUtil.isEmpty(paramValue) || ValueUtil.isEmpty(data)){
                return false;
            }
            try {
                JSONArray jsonArray = new JSONArray(paramValue);

                StringBuilder stringBuilder = new StringBuilder(",");
                for (int i = 0; i < jsonArray.length(); i++) {
                    int anInt = jsonArray.getInt(i);
                    stringBuilder.append(anInt).append(",");
                }
                String[] s = null;
                if(data.contains(","))
                    s = data.split(",");
                else
                    s = new String[]{data};
                for (int i = 0; i < s.length; i++) {
                    // notin fails on the first listed item it finds. For example, the list [1,2]
                    // with data '3,2' gives false.
                    if(stringBuilder.toString().contains("," + s[i] + ",")){
                        return false;
                    }
                }
                return r;
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return false;
        }


        // Other operators require data to be non-null and paramValue to be non-empty; an empty
        // paramValue gives false.
        r = false;
        // Logs both operands at error level under the tag data on every such comparison.
        Log.e("data",data+";;"+paramValue);
        if (data != null && !TextUtils.isEmpty(paramValue)) {

            r = ValueUtil.compareString(data, paramValue, opt);
        }
        return r;
    }
}
