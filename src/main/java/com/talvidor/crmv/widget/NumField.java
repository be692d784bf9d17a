/*
 * Implements a numeric form field that shows its value in a TextView, opens an editor activity on
 * tap, checks the entry, and drives formula calculations across the form. Setting a value formats
 * it for display, then runs this field's own formulas, which may first fetch coefficients from the
 * server, recomputes the activity's other detail rows, and re-evaluates a linked detail field's
 * row formulas. A formula is a string whose parameter names are replaced as text by values and
 * then evaluated with the Rhino script engine. Results go back through the target fields'
 * setValue, which can chain into their own formulas. Uniqueness checking is asynchronous: validate
 * returns false, and the server reply is kept in uniqueResult for the next call.
 */
package com.talvidor.crmv.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.InputType;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.talvidor.crmv.Global;
import com.talvidor.crmv.R;
import com.talvidor.crmv.activity.EditActivity;
import com.talvidor.crmv.activity.FormActivity;
import com.talvidor.crmv.bean.SumTargetBean;
import com.talvidor.crmv.common.CommonRequestParams;
import com.talvidor.crmv.util.CompareUtils;
import com.talvidor.crmv.util.JsonUtil;
import com.talvidor.crmv.util.ModuleUtil;
import com.talvidor.crmv.util.UrlUtil;
import com.talvidor.crmv.util.ValueUtil;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.x;

public class NumField extends BaseField {
    private TextView valueField;
    /**
     * DecimalFormat pattern built by init from the scale param, e.g. scale 2 gives "##0.00"; it
     * stays null when scale is absent or not positive.
     */
    private String format;
    private String shieldedValue;// 脱敏时的原始值
    /**
     * Built from the dateFormat param. When set, getValue parses the text with it and returns a
     * Double, and setValue prefers it over format for Integer or Double values.
     */
    private DecimalFormat dcmFmt;
    /**
     * Only type 1 turns on the maxValue and minValue checks in validate.
     */
    private int type = 0;
    /**
     * For maxValue, minValue, minLength and maxLength, -1 means no bound, so validate skips any of
     * them that equals -1.
     */
    private double maxValue = -1;
    private double minValue = -1;
    private int minLength = -1;
    private int maxLength = -1;
    /**
     * When true and the text is non-empty, validate asks the uniqueVerify endpoint whether the
     * value already exists.
     */
    private boolean unique = false;
    /**
     * Created on first need by numberCaculate and reused; it is shown while coefficient requests
     * are running.
     */
    private WaitDialog dialog;
    private boolean isShield = false;//判断是否为脱敏
    /**
     * Number of decimal places, read from params in init; 0 leaves format null.
     */
    private int scale = 0;
    /**
     * Counts formula entries completed in the current recalculation, with or without coefficient
     * requests.
     */
    private int coefficientindex = 0;
    /**
     * Matches a whole value that the script can read as it is: signed decimal or exponent numbers,
     * Infinity, NaN, true, false and null. For example "-3.5e2" matches and "1,200" does not.
     */
    private static final Pattern SCRIPT_LITERAL = Pattern.compile(
            "[-+]?((\\d+\\.?\\d*|\\.\\d+)([eE][-+]?\\d+)?|Infinity)|NaN|true|false|null");

    /**
     * 将字段值转换为公式中的字面量：数字原样代入，其他内容作为字符串代入
     */
    private static String toScriptLiteral(String value) {
        // The match must cover the whole string, so "12abc" fails and is quoted as a string
        // instead of being spliced into the expression as code.
        if (SCRIPT_LITERAL.matcher(value).matches()) {
            return value;
        }
        // JSONObject.quote wraps the text in double quotes and escapes quotes and backslashes, so
        // 1,200 becomes the string literal "1,200".
        return JSONObject.quote(value);
    }

    /**
     * The layout constructors do not call init, so valueField stays null unless setValueField is
     * used, and no click listener is installed.
     */
    public NumField(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NumField(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Form constructor. params and this instance go to JsonUtil.fromJson before init runs, and
     * isManyViewEdit is assigned before init because init reads it to decide on the many-view
     * button.
     */
    public NumField(final FormActivity context, JSONObject params, boolean readOnly,
                    boolean isManyView) {
        super(context, params, readOnly);
        JsonUtil.fromJson(params, this);
        this.isManyViewEdit = isManyView;
        init();
    }

    @Override
    public int getRes() {
        return R.layout.widget_numfield;
    }

    private void init() {
        // scale is optional. A JSONException from a value that is not an integer is printed and
        // leaves scale 0 and format null.
        if (params.has("scale")) {
            try {
                scale = params.getInt("scale");
                if (scale > 0) {
                    // For scale 3 the loop appends three zeros to "##0.", giving "##0.000", which
                    // shows 1234.5 as 1234.500.
                    format = "##0.";
                    StringBuffer buffer = new StringBuffer();
                    buffer.append(format);
                    for (int i = 0; i < scale; i++) {
                        buffer.append("0");
                    }
                    format = buffer.toString();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (params.has("dateFormat")) {
            try {
                String dateFormat = params.getString("dateFormat");
                // Only JSONException is caught here, so the IllegalArgumentException that
                // DecimalFormat throws for a malformed pattern leaves the constructor.
                dcmFmt = new DecimalFormat(dateFormat);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // valueField must be found before any getValueField call below, including the input-type
        // changes.
        valueField = (TextView) findViewById(R.id.field_value);
        final boolean isFillShield = getIsFillShield();//判断是否需要展示原始值
        isShield = getIsShield();//判断是否为脱敏
        if (isFillShield) {//用数字密码键盘
            getValueField().setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);

        }
        if (isFillShield && isShield) {//用数字密码键盘
            getValueField().setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);

        }
        // Taps are ignored while read-only. Otherwise this field becomes activity.toSetField and
        // EditActivity starts for a result with request code 16, receiving the current text,
        // label, shield flags, format and a number flag. The extra keys are spelled "tittle" and
        // "isSheld", and the receiver must use the same spelling.
        this.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isReadOnly()) {
                    activity.toSetField = NumField.this;
                    Intent intent = new Intent(activity, EditActivity.class);
                    intent.putExtra("content", getValueField().getText().toString());
                    intent.putExtra("tittle", label);
                    intent.putExtra("isSheld", isShield);
                    intent.putExtra("isFillShield", isFillShield);
                    intent.putExtra("format", format);
                    intent.putExtra("number", true);
                    activity.startActivityForResult(intent, 16);
                }
            }
        });
        ImageView select = (ImageView) findViewById(R.id.select);
        setReadOnly(readOnly);
        if (isReadOnly()) {
            select.setVisibility(View.GONE);
        }
        // In many-view edit mode the toggle is hidden for required fields. Each tap flips
        // isManyViewButtonClicked and swaps between the orange selected style and the black
        // default style.
        if (isManyViewEdit) {
            manyViewButton = (TextView) findViewById(R.id.field_item_button);
            if (required) {
                manyViewButton.setVisibility(View.GONE);
            } else {
                manyViewButton.setVisibility(View.VISIBLE);
            }
            manyViewButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (isManyViewButtonClicked == false) {

                        manyViewButton.setBackgroundResource(R.drawable.btn_select);
                        manyViewButton.setTextColor(Color.rgb(252, 134, 99));
                    } else {
                        manyViewButton.setBackgroundResource(R.drawable.btn_manager);
                        manyViewButton.setTextColor(Color.rgb(0, 0, 0));
                    }
                    isManyViewButtonClicked = isManyViewButtonClicked ? false : true;
                }
            });
        }
    }

    @Override
    public void reset() {
        // Clears only the displayed text; shieldedValue and the visibility settings made by
        // setValue are left unchanged.
        getValueField().setText("");

    }

    public TextView getValueField() {
        return valueField;
    }

    public void setValueField(TextView valueField) {
        this.valueField = valueField;
    }

    /**
     * Returns a Double when dcmFmt is set and parsing succeeds, "" when parsing fails, and
     * otherwise either the raw shieldedValue string or the TextView's CharSequence. The isSubmit
     * flag does not change the result, so callers compare through toString().
     */
    @Override
    public Object getValue(boolean isSubmit) {
        Object value;
        if (isShield) {//判断是否为脱敏
            if (dcmFmt != null) {//如果有样式，进行样式转化
                try {
                    // In shielded mode the displayed text, which may be masked, is ignored and
                    // shieldedValue from setS1 is parsed instead.
                    value = dcmFmt.parse(shieldedValue).doubleValue();//返回转化后的原始值
                } catch (ParseException e) {
                    e.printStackTrace();
                    value = "";
                }
            } else {
                value = shieldedValue;//等于原始值
            }

        } else {//如果不为脱敏，直接返回value
            if (dcmFmt != null) {
                try {
                    // DecimalFormat.parse reads the longest leading number, so with pattern
                    // "#,##0.00" the text "1,234.50" gives 1234.5. Text with no leading digits
                    // throws ParseException and yields "".
                    value = dcmFmt.parse(getValueField().getText().toString()).doubleValue();
                } catch (ParseException e) {
                    e.printStackTrace();
                    value = "";
                }
            } else {
                // Without dcmFmt this is the TextView's CharSequence rather than a String.
                value = getValueField().getText();
            }
        }
        return value;
    }

    /**
     * Updates the display first, then runs this field's formulas (only for a non-empty value),
     * then detailUpdate, and last, when activity.fieldInFrom maps this field's name to a detail
     * field, that field's row formulas with the new value. Formula targets are set through
     * setValue, so one change can cascade through several fields.
     */
    @Override
    public void setValue(Object value) {
        if (ValueUtil.isEmpty(value)) {// 如果value是空，设置提示信息
            // The default applies only on an add page; on edit pages an empty value always falls
            // into the else branch below and clears the display.
            if (params.has("defValue") && activity.isAdd) {// 从添加页面带入过来的数据如果有默认值，使用默认值
                valueField.setVisibility(View.VISIBLE);
                // A visible value goes with a 14sp label and no padding. The empty state below
                // uses 16sp and a 12dp top padding, because there the label is shown alone.
                labelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                labelView.setPadding(0, 0, 0, 0);
                try {
                    if (dcmFmt != null) {// 如果带入的value有样式，使用样式进行转化返回值
                        Object defValue = params.get("defValue");
                        // Only Integer or Double defaults are formatted. For example, defValue 5
                        // with a dcmFmt pattern of "0.00" shows "5.00", while a string default "5"
                        // is shown unchanged.
                        if (defValue instanceof Integer || defValue instanceof Double) {
                            getValueField().setText(dcmFmt.format(defValue));
                        } else {
                            getValueField().setText(params.getString("defValue"));
                        }
                    } else {
                        if (!TextUtils.isEmpty(format)) {// 没有样式使用format进行转化返回值
                            Object defValue = params.get("defValue");
                            // This local dcmFmt hides the field of the same name and is built from
                            // the scale-based format.
                            DecimalFormat dcmFmt = new DecimalFormat(format);
                            if (defValue instanceof Integer || defValue instanceof Double) {
                                getValueField().setText(dcmFmt.format(defValue));
                            } else {
                                getValueField().setText(params.getString("defValue"));
                            }
                        } else {// 均无返回原始值
                            getValueField().setText(params.getString("defValue"));
                        }

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {// 不能使用默认值，设置提示信息
                valueField.setVisibility(View.GONE);
                labelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                int padingTop = Global.dip2px(activity, 12);
                labelView.setPadding(0, padingTop, 0, 0);
                getValueField().setText("");
            }

        } else {
            valueField.setVisibility(View.VISIBLE);
            labelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            labelView.setPadding(0, 0, 0, 0);
            // dcmFmt takes priority over format. String values, including formula results that
            // caculateAndSetValueFinal has already formatted, are displayed as given.
            if (dcmFmt != null && (value instanceof Integer || value instanceof Double)) {
                getValueField().setText(dcmFmt.format(value));
            } else {
                if (!TextUtils.isEmpty(format) && (value instanceof Integer || value instanceof Double)) {
                    DecimalFormat dcmFmt = new DecimalFormat(format);
                    String format = dcmFmt.format(value);
                    getValueField().setText(format);
                } else {
                    // Any other type is shown through string concatenation, e.g. a Long 7 shows as
                    // "7".
                    getValueField().setText(value + "");
                }
            }
        }
        // The raw value is passed on, not the displayed text, so display formatting does not reach
        // the substitution of this field's own name.
        if (params.has("formula") && !ValueUtil.isEmpty(value)) {// 使用公式进行计算
            this.numberCaculate(String.valueOf(value));
        }
        // detailUpdate runs on every setValue, including empty values and defaults.
        this.detailUpdate();
        // fieldInFrom maps a form field name to the name of the detail field passed to
        // updateAllDetailDate.
        Map<String, String> detailNumerMap = activity.fieldInFrom;
        if (detailNumerMap != null && detailNumerMap.containsKey(getName())) {
            String name = detailNumerMap.get(getName());
            this.updateAllDetailDate(name, String.valueOf(value));
        }
    }

    /**
     * 明细变化后，需要修改的detail更新方法
     */
    private void detailUpdate() {
        // Re-evaluates this field's formula list over each row of the activity's detail data
        // except the one at detailIndex, then stores the whole array, that row included, through
        // setArrayDetailShare. Nothing happens when the detail data string or the detail number
        // map is null.
        String detailDataArray = activity.getDetailDataArray();// 获取明细数据
        Map<String, Double> detailNumerMap = activity.getDetailNumerMap();// 获取明细内的数字集
        int detailIndex = activity.getDetailIndex();
        Map<String, Double> detailPercentValue = activity.getDetailPercentValue();
        // The current value is read once, so a parameter naming this field gets the same value in
        // every row.
        Object currentValue = getValue(false);
        JSONArray formula = getFormula();
        ScriptEngine jse = new ScriptEngineManager().getEngineByName("rhino");
        if (detailDataArray != null && detailNumerMap != null) {
            try {
                JSONArray array = new JSONArray(detailDataArray);
                JSONArray arrayDetailShare = new JSONArray();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject json = array.getJSONObject(i);
                    // The row at detailIndex is copied into the result unchanged.
                    if (i != detailIndex) {
                        for (int j = 0; j < formula.length(); j++) {
                            JSONObject formulaEntry = formula.getJSONObject(j);
                            String formula2 = formulaEntry.getString("formula");
                            String formulaParams = formulaEntry.getString("formulaParams");
                            List<String> list = ValueUtil.splitString(formulaParams);
                            Map<String, BaseField> fieldMap = activity.getfield();
                            // formular2 stays "" when formulaParams yields no names, and the empty
                            // check below then skips evaluation for that entry.
                            String formular2 = "";
                            for (int k = 0; k < list.size(); k++) {
                                String str = list.get(k);
                                // A name containing "$" takes its value from detailNumerMap, else
                                // "0"; e.g. with {"$qty": 3.0} the formula "$qty*2" becomes
                                // "3.0*2".
                                if (str.contains("$")) {
                                    if (detailNumerMap.containsKey(str)) {
                                        formular2 = formula2.replace(str, String.valueOf(detailNumerMap.get(str)));
                                    } else {
                                        formular2 = formula2.replace(str, "0");
                                    }
                                } else {
                                    if (str.contains("+")) {
                                        String field = str.replace("+", "");
                                        Object pValue;
                                        BaseField f = fieldMap.get(field);
                                        // A name containing "+" adds the named field's value, or
                                        // this field's current value, to detailPercentValue's
                                        // entry for the name; e.g. percent 40.0 plus field value
                                        // "60" substitutes "100.0".
                                        if (field.equals(getParams().getString("name"))) {
                                            pValue = currentValue;
                                        } else {
                                            if (f == null) {
                                                // If a referenced field is not in the form, the
                                                // whole method returns here without calling
                                                // setArrayDetailShare, so the activity keeps its
                                                // previous shared array.
                                                return;
                                            } else {
                                                pValue = f.getValue(true);
                                            }
                                        }
                                        // detailPercent中的值与字段当前值相加
                                        double dataPercent = 0;
                                        if (detailPercentValue != null && detailPercentValue.containsKey(str)) {
                                            dataPercent = detailPercentValue.get(str);
                                        }
                                        if (!ValueUtil.isEmpty(pValue)) {
                                            // Double.valueOf throws on non-numeric text; that
                                            // exception reaches the outer catch and also skips
                                            // setArrayDetailShare.
                                            dataPercent += Double.valueOf(pValue.toString());
                                        }
                                        if (dataPercent != 0) {
                                            formular2 = formula2.replace(str, String.valueOf(dataPercent));
                                        } else {
                                            formular2 = formula2.replace(str, "0");
                                        }
                                    } else {
                                        // Any other name is read from the row itself. A missing or
                                        // empty column gives "0", and other values go through
                                        // toScriptLiteral, so text ends up quoted.
                                        if (!json.has(str)) {
                                            formular2 = formula2.replace(str, "0");
                                        } else {
                                            Object value = json.get(str);
                                            if (!ValueUtil.isEmpty(String.valueOf(value))) {
                                                formular2 = formula2.replace(str, toScriptLiteral(String.valueOf(value).trim()));
                                            } else {
                                                formular2 = formula2.replace(str, "0");
                                            }
                                        }
                                    }
                                }
                                // Each substitution builds on the previous one, so after the loop
                                // every listed name has been replaced in one string.
                                formula2 = formular2;
                            }
                            // A failing expression is printed and skipped, so that row's targets
                            // keep their values while later entries and rows still run.
                            try {
                                if (!formular2.equals("")) {
                                    Object eval = jse.eval(formular2);
                                    String result = String.valueOf(eval).trim();
                                    String targetField = formulaEntry.getString("formulaTargetField");
                                    // formulaTargetField holds JSON array text of objects, each
                                    // naming a row column that receives the same result.
                                    JSONArray targetFields = new JSONArray(targetField);
                                    for (int m = 0; m < targetFields.length(); m++) {
                                        JSONObject target = targetFields.getJSONObject(m);
                                        String targetFieldName = target.getString("formulaTargetField");
                                        // The stored result is the trimmed String.valueOf text of
                                        // the eval result, not a number.
                                        json.put(targetFieldName, result);
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    arrayDetailShare.put(json);
                }
                // Rows keep their source order, so indices in the shared array match the detail
                // data.
                activity.setArrayDetailShare(arrayDetailShare);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public int getValueType() {
        return 1;
    }

    @Override
    public void setReadOnly(boolean readOnly) {
        // Only the flag is stored. The click handler checks isReadOnly on each tap, but init sets
        // the select icon's visibility once.
        this.readOnly = readOnly;
    }

    @Override
    public boolean validate() {
        if (isRequired()) {
            // getValue may return a Double, so its toString is compared with "", which matches an
            // empty entry or one dcmFmt could not parse.
            if ("".equals(getValue(true).toString())) {
                Global.showMessage(getLabel() + getContext().getString(R.string.donotbeempty));
                return false;
            }
        }
        // 通过正则表达式来区分数字及字符串，来限制输入框输入内容
        switch (getRegexType()) {
            // Each pattern also matches the empty string, so an empty field passes every regex
            // type; "123" passes type 1 but "12.5" fails.
            case 1:
                // 如果只能输入数字
                Pattern p1 = Pattern.compile("[0-9]*");
                Matcher m1 = p1.matcher(getValueField().getText().toString());
                if (!m1.matches()) {
                    Toast.makeText(activity, this.getLabel() + "请不要输入数字以外的其他符号", Toast.LENGTH_SHORT).show();
                    return false;
                }
                break;
            case 2:
                // 如果只能输入字符串
                Pattern p2 = Pattern.compile("[a-zA-Z]*");
                Matcher m2 = p2.matcher(getValueField().getText().toString());
                if (!m2.matches()) {
                    Toast.makeText(activity, this.getLabel() + "请不要输入字母以外的其他符号", Toast.LENGTH_SHORT).show();
                    return false;
                }
                break;
            case 3:
                // 如果可以输入数字或者字符串
                Pattern p3 = Pattern.compile("[0-9]*");
                Matcher m3 = p3.matcher(getValueField().getText().toString());
                Pattern p4 = Pattern.compile("[a-zA-Z]*");
                Matcher m4 = p4.matcher(getValueField().getText().toString());
                // Type 3 accepts all digits or all letters but not a mix, so "ab12" fails.
                if (!m3.matches() && !m4.matches()) {
                    Toast.makeText(activity, this.getLabel() + "请输入数字或者字母", Toast.LENGTH_SHORT).show();
                    return false;
                }
                break;
        }
        // Grouping commas are removed before parsing, e.g. "1,250" becomes 1250.0 and is compared
        // with maxValue. Text that still is not numeric shows the number-format message and fails.
        if (type == 1 && maxValue != -1 && !"".equals(valueField.getText().toString())) {
            try {
                double v = Double.parseDouble(getValue(true).toString().replace(",", ""));
                if (v > maxValue) {
                    Global.showMessage(
                            getLabel() + getContext().getString(R.string.morethanmaxvalue) + "" + maxValue);
                    return false;
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
                Global.showMessage(getContext().getString(R.string.NumberFormatException));
                return false;
            }
        }

        // Same parsing as the max check. Both checks run, so a value must satisfy each bound that
        // is set.
        if (type == 1 && minValue != -1 && !"".equals(valueField.getText().toString())) {
            try {
                double v = Double.parseDouble(getValue(true).toString().replace(",", ""));
                if (v < minValue) {
                    Global.showMessage(
                            getLabel() + getContext().getString(R.string.lessthanminvalue) + "" + minValue);
                    return false;
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
                Global.showMessage(getContext().getString(R.string.NumberFormatException));
                return false;
            }
        }

        // Length is measured on getValue's text, which with dcmFmt is the Double's text; the entry
        // "1,200" is measured as "1200.0", which has length 6.
        if (minLength != -1 && getValue(true).toString().length() < minLength) {
            Global.showMessage(
                    getLabel() + getContext().getString(R.string.lessthanminlength) + "" + minLength);
            return false;
        }
        if (maxLength != -1 && getValue(true).toString().length() > maxLength) {
            Global.showMessage(
                    getLabel() + getContext().getString(R.string.morethanmaxlength) + "" + maxLength);
            return false;
        }

        // The checks below only run when the displayed text is non-empty.
        if ("".equals(valueField.getText().toString())) {
            return true;
        }
        // uniqueResult holds 0 when not yet checked, 1 when the server confirmed the value, and 2
        // when it reported a duplicate. State 1 falls through so the remaining checks run.
        if (unique) {
            if (uniqueResult == 0) {
                // The record id is added only when the activity's data has one, which is the case
                // when an existing record is edited.
                CommonRequestParams rp = new CommonRequestParams(UrlUtil.getUrl("uniqueVerify"));
                rp.addQueryStringParameter("fieldName", getName());
                rp.addQueryStringParameter("value", getValue(true).toString());
                rp.addQueryStringParameter("moduleId", ModuleUtil.transformModule(activity.getModule()));
                try {
                    if (activity.getData() != null && activity.getData().has("id")) {
                        rp.addQueryStringParameter("id", activity.getData().getString("id"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The post is asynchronous and validate returns false at once. A reply with
                // success true sets state 1 and calls activity.submit again, so a later validate
                // call finds state 1 and proceeds.
                x.http().post(rp, new Callback.CommonCallback<String>() {

                    @Override
                    public void onCancelled(CancelledException cex) {

                    }

                    @Override
                    public void onError(Throwable ex, boolean isOnCallback) {
                        // A network error resets the state to 0 so the next validate sends a fresh
                        // request; no message is shown.
                        uniqueResult = 0;
                        ex.printStackTrace();
                    }

                    @Override
                    public void onFinished() {

                    }

                    @Override
                    public void onSuccess(String result) {
                        try {
                            JSONObject json = new JSONObject(result);
                            if (json.has("success") && json.getBoolean("success")) {
                                uniqueResult = 1;
                                activity.submit();

                            } else {
                                // A reply without success true records state 2 and shows the
                                // duplicate message right away.
                                uniqueResult = 2;
                                Global.showMessage(getLabel() + getContext().getString(R.string.isexist));

                            }

                        } catch (JSONException e) {
                            // A reply that cannot be parsed leaves uniqueResult at its current
                            // value.
                            e.printStackTrace();
                        }
                    }
                });
                return false;
            } else if (uniqueResult == 2) {
                // State 2 is cleared, so the next attempt asks the server again, for instance
                // after the user edits the value.
                uniqueResult = 0;
                Global.showMessage(getLabel() + getContext().getString(R.string.isexist));

                return false;
            }
        }
        // Each bitianCondition entry is tested by CompareUtils against the activity. The first
        // that holds while the value is empty fails validation, and a condition string that cannot
        // be parsed is printed and ignored.
        if (params.has("bitianCondition")) {//如果判断是否必填的字段内存在bitianCondition对象
            try {
                String string = params.getString("bitianCondition");
                JSONArray array = new JSONArray(string);
                CompareUtils instance = CompareUtils.getInstance();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject jsonObject = array.getJSONObject(i);
                    if (instance.isRequiredCondition(jsonObject, activity) && ValueUtil.isEmpty(getValue(true).toString())) {
                        Global.showMessage(getLabel() + getContext().getString(R.string.donotbeempty));
                        return false;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return true;
    }

    public double getMaxValue() {
        return maxValue;
    }

    public void setMaxValue(double maxValue) {
        this.maxValue = maxValue;
    }

    public double getMinValue() {
        return minValue;
    }

    public void setMinValue(double minValue) {
        this.minValue = minValue;
    }

    public int getMinLength() {
        return minLength;
    }

    public void setMinLength(int minLength) {
        this.minLength = minLength;
    }

    public int getMaxLength() {
        return maxLength;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }

    public boolean isUnique() {
        return unique;
    }

    public void setUnique(boolean unique) {
        this.unique = unique;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * Supplies the unmasked value that getValue returns while isShield is true; the displayed text
     * does not change.
     */
    public void setS1(String s) {
        this.shieldedValue = s;
    }

    /**
     * Read by caculateAndSetValueFinal to format results written into a NumField target.
     */
    public String getFormat() {
        return format;
    }

    /**
     * Evaluates each entry of the formula param for the value just set. Names from formulaParams
     * are replaced in two parallel strings: formular2 gets raw text and is used to find
     * coefficient placeholders, scriptFormular2 gets toScriptLiteral-quoted values and is what
     * gets evaluated. Entries without [[...]] are evaluated at once, and entries with placeholders
     * fetch each coefficient and are evaluated when every reply is in.
     */
    private void numberCaculate(String currentValue) {// 公式计算
        try {

            // Reset for each call so the count restarts; the wait dialog closes when it reaches
            // the number of formula entries.
            coefficientindex = 0;
            String formula = params.getString("formula");
            ScriptEngine jse = new ScriptEngineManager().getEngineByName("rhino");
            JSONArray formulaArray = new JSONArray(formula);
            if (formulaArray.length() > 0) {
                // bk makes the wait dialog show at most once per call, on the first entry that has
                // placeholders.
                boolean bk = true;

                for (int i = 0; i < formulaArray.length(); i++) {

                    JSONObject jsonObject = formulaArray.getJSONObject(i);
                    String formula2 = jsonObject.getString("formula");
                    String script2 = formula2;
                    String formulaParams = jsonObject.getString("formulaParams");
                    List<String> list = ValueUtil.splitString(formulaParams);

                    Map<String, BaseField> fieldMap = activity.getfield();
                    String formular2 = "";
                    String scriptFormular2 = "";
                    for (int j = 0; j < list.size(); j++) {
                        String str = list.get(j);

                        // Both strings get the same number from detailNumerMap, e.g. 3.0 for
                        // "$qty"; a missing key becomes "0".
                        if (str.contains("$")) {
                            // 如果是明细内的数字,去detailNumer中找到对应的key，如果存在，使用对应的值进行运算，不存在使用0标识
                            Map<String, Double> detailNumerMap = activity.getDetailNumerMap();
                            if (detailNumerMap != null && detailNumerMap.containsKey(str)) {
                                formular2 = formula2.replace(str, String.valueOf(detailNumerMap.get(str)));
                                scriptFormular2 = script2.replace(str, String.valueOf(detailNumerMap.get(str)));
                            } else {
                                formular2 = formula2.replace(str, "0");
                                scriptFormular2 = script2.replace(str, "0");
                            }

                        } else {
                            if (str.contains("+")) {// 如果是明细的数字+对应某个字段,将detailPercent中的值与字段当前值相加
                                String field = str.replace("+", "");
                                Object pValue;
                                BaseField f = fieldMap.get(field);
                                // A name equal to this field's own name uses currentValue passed
                                // from setValue instead of reading a field.
                                if (field.equals(params.getString("name"))) {
                                    pValue = currentValue;
                                } else {
                                    if (f == null) {
                                        // If a referenced field is missing, the method returns and
                                        // the remaining formula entries are not evaluated.
                                        return;
                                    } else {
                                        pValue = f.getValue(true);
                                    }
                                }
                                // detailPercent中的值与字段当前值相加
                                double dataPercent = 0;
                                Map<String, Double> detailPercentValue = activity.getDetailPercentValue();
                                if (detailPercentValue != null && detailPercentValue.containsKey(str)) {
                                    dataPercent = detailPercentValue.get(str);
                                }
                                if (!ValueUtil.isEmpty(pValue)) {
                                    try {
                                        // Non-numeric field text is printed and ignored here, so
                                        // only the percent amount counts; percent 25.0 plus "abc"
                                        // substitutes 25.0.
                                        dataPercent += Double.valueOf(pValue.toString());
                                    } catch (NumberFormatException e) {
                                        e.printStackTrace();
                                    }
                                }
                                if (dataPercent != 0) {
                                    formular2 = formula2.replace(str, String.valueOf(dataPercent));
                                    scriptFormular2 = script2.replace(str, String.valueOf(dataPercent));
                                } else {
                                    formular2 = formula2.replace(str, "0");
                                    scriptFormular2 = script2.replace(str, "0");
                                }
                            } else {// 如果是单纯的字段名称，去获取值，有则使用，无则用0替换
                                BaseField f = fieldMap.get(str);

                                Object value = null;
                                if (str.equals(params.getString("name"))) {
                                    value = currentValue;
                                } else {
                                    if (f != null) {
                                        value = f.getValue(true);
                                    }

                                }
                                if (!ValueUtil.isEmpty(String.valueOf(value))) {
                                    // Only scriptFormular2 quotes non-numeric values, so formular2
                                    // can carry raw search text into [[ ]] while the evaluated
                                    // string stays a valid expression; field text A-1 goes into
                                    // formular2 as A-1 and into scriptFormular2 as "A-1".
                                    formular2 = formula2.replace(str, String.valueOf(value).trim());
                                    scriptFormular2 = script2.replace(str, toScriptLiteral(String.valueOf(value).trim()));
                                } else {
                                    formular2 = formula2.replace(str, "0");
                                    scriptFormular2 = script2.replace(str, "0");
                                }
                            }
                        }
                        formula2 = formular2;
                        script2 = scriptFormular2;
                    }
                    // A placeholder is written [[(search)]]. For "2*[[(k1)]]+1", splitting on "[["
                    // gives "2*" and "(k1)]]+1", the search text becomes "k1", and a reply value
                    // of 3 rebuilds the expression "2*3+1".
                    if (formular2.contains("[[") && formular2.contains("]]")) {

                        String[] split = formular2.split("\\[\\[");
                        String[] scriptSplit = scriptFormular2.split("\\[\\[");
                        // valueTable is shared by the callbacks. Integer key 0 holds the text
                        // before the first placeholder, key n holds the fetched value for
                        // placeholder n, and "VALUE"+n holds the script text that follows it.
                        final Hashtable<Object, Object> valueTable = new Hashtable<>();

                        valueTable.put(0, scriptSplit.length > 0 ? scriptSplit[0] : "");
                        // One entry is added per finished request: the placeholder index on
                        // success, 0 on error. Indices start at 1, so 0 marks only a failure, and
                        // the entry is complete when the count reaches split.length - 1.
                        final Vector<Integer> integers = new Vector<>();
                        String coefficientkUrl = Global.BASEURL + "coefficient/getCoefficientValue";
                        if (bk) {

                            if (dialog == null) {
                                dialog = new WaitDialog(activity, "请稍后...");
                            }
                            activity.showWaitDialog(dialog);
                            bk = false;
                        }
                        for (int m = 1; m < split.length; m++) {
                            final int n = m;
                            final String[] split1 = split[m].split("\\]\\]");
                            final String[] scriptSplit1 = m < scriptSplit.length
                                    ? scriptSplit[m].split("\\]\\]") : new String[0];

                            // Parentheses are removed from the text before "]]", and what remains
                            // is sent as the searchParams query value.
                            String url = split1[0].replace("(", "").replace(")", "");
                            CommonRequestParams commonRequestParams = new CommonRequestParams(coefficientkUrl);
                            commonRequestParams.addQueryStringParameter("searchParams", url);
                            x.http().get(commonRequestParams, new Callback.CommonCallback<String>() {
                                @Override
                                public void onSuccess(String result) {

                                    try {
                                        integers.add(n);
                                        JSONObject json = new JSONObject(result);
                                        Object value = json.get("value");
                                        valueTable.put(n, toScriptLiteral(String.valueOf(value).trim()));
                                        // Text after "]]" is stored only if there is some; a
                                        // placeholder at the end of the formula has none.
                                        if (scriptSplit1.length > 1) {
                                            valueTable.put("VALUE" + n, scriptSplit1[1]);
                                        }
                                        // Only the callback that brings the count to split.length
                                        // - 1 assembles the expression, whichever request finished
                                        // last.
                                        if (integers.size() == split.length - 1) {
                                            coefficientindex++;
                                            if (coefficientindex == formulaArray.length()) {
                                                activity.hideWaitDialog(dialog);
                                            }
                                            StringBuilder builder = new StringBuilder();
                                            // Pieces are appended in placeholder order, not
                                            // arrival order, because they are looked up by index.
                                            for (int p = 0; p < split.length; p++) {
                                                Object piece = valueTable.get(p);
                                                builder.append(piece);
                                                if (valueTable.containsKey("VALUE" + p)) {
                                                    Object followingText = valueTable.get("VALUE" + p);
                                                    builder.append(followingText);
                                                }
                                            }
                                            // If any request failed, the entry still counts as
                                            // complete but is not evaluated, so its targets keep
                                            // their previous values.
                                            if (!integers.contains(0))
                                                caculateAndSetValueFinal(jse, jsonObject, list, fieldMap, builder.toString());
                                        }

                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                }

                                @Override
                                public void onError(Throwable ex, boolean isOnCallback) {
                                    // Failures join the same completion count, so the wait dialog
                                    // still closes once every entry has finished.
                                    integers.add(0);
                                    if (integers.size() == split.length - 1) {
                                        coefficientindex++;
                                        if (coefficientindex == formulaArray.length()) {
                                            activity.hideWaitDialog(dialog);
                                        }
                                    }
                                }

                                @Override
                                public void onCancelled(CancelledException cex) {

                                }

                                @Override
                                public void onFinished() {

                                }
                            });
                        }
                    } else {

                        // Entries without placeholders finish synchronously and count toward
                        // coefficientindex like the fetched ones.
                        coefficientindex++;
                        caculateAndSetValueFinal(jse, jsonObject, list, fieldMap, scriptFormular2);
                    }
                }

            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Evaluates the assembled expression and writes the trimmed result to each target in the
     * entry's formulaTargetField array. An empty expression does nothing, and any exception, a
     * script error included, is printed and ends the remaining targets.
     */
    private void caculateAndSetValueFinal(ScriptEngine jse, JSONObject jsonObject, List<String> list, Map<String, BaseField> fieldMap, String formular2) {
        try {
            Log.e("formular2", formular2);
            if (!formular2.equals("")) {
                Object eval = jse.eval(formular2);
                String result = String.valueOf(eval).trim();
                String targetField = jsonObject.getString("formulaTargetField");
                JSONArray targetFields = new JSONArray(targetField);
                for (int m = 0; m < targetFields.length(); m++) {
                    JSONObject target = targetFields.getJSONObject(m);
                    String targetFieldName = target.getString("formulaTargetField");
                    // isCapital must be present on every target; a target without it throws here
                    // and ends the loop. isSum is optional and defaults to false.
                    boolean isCapital = target.getBoolean("isCapital");
                    boolean isSum = false;
                    if (target.has("isSum")) {
                        isSum = target.getBoolean("isSum");
                    }
                    // A sum target is recorded on the activity as a SumTargetBean holding the
                    // capital flag, the target name and afterSumTargetField.
                    if (isSum) {
                        //记录数据
                        SumTargetBean sumTargetBean = new SumTargetBean();
                        sumTargetBean.setCapital(isCapital);
                        sumTargetBean.setFormulaTargetField(targetFieldName);
                        sumTargetBean.setAfterSumTargetField(target.getString("afterSumTargetField"));
                        activity.setFormula(sumTargetBean);
                    }

                    BaseField f = fieldMap.get(targetFieldName);
                    // bk stays true unless the target is also one of this entry's parameters; such
                    // a target is never overwritten, so a formula does not write into a field it
                    // reads.
                    boolean bk = true;
                    //判断是否重新赋值
                    for (int k = 0; k < list.size(); k++) {
                        String s = list.get(k);
                        if (s.equals(targetFieldName)) {
                            bk = false;
                            break;
                        }
                    }
                    // A NumField target with a format gets the result parsed and formatted first,
                    // e.g. "2.5" with "##0.00" sets "2.50". A non-numeric result throws
                    // NumberFormatException, which the outer catch handles, ending the remaining
                    // targets.
                    if (f instanceof NumField) {
                        if (bk) {
                            String format = ((NumField) f).getFormat();
                            if (!TextUtils.isEmpty(format)) {
                                DecimalFormat dcmFmt = new DecimalFormat(format);
                                double v = Double.parseDouble(result);
                                f.setValue(dcmFmt.format(v));
                            } else {
                                f.setValue(result);
                            }

                        }
                    } else {
                        // Other field types receive the raw result text. Their exceptions are
                        // caught per target, so later targets still run.
                        if (f != null && bk) {
                            try {
                                f.setValue(result);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Re-evaluates every formula in the named detail field's formulaList for each detail row,
     * using evaluate for the changed form field, and writes each row back through updateDetail.
     * Nothing happens unless name resolves to a DetailField with formulaList, and rows are
     * processed only when both the details and the formula list are non-empty.
     */
    private void updateAllDetailDate(String name, String evaluate) {
        BaseField detailField = activity.getfield().get(name);
        if (detailField instanceof DetailField && detailField.params.has("formulaList")) {
            try {
                JSONArray formulaList = detailField.params.getJSONArray("formulaList");
                JSONArray details = ((DetailField) detailField).getDetails();
                ScriptEngine jse = new ScriptEngineManager().getEngineByName("rhino");
                // 如果公式列表和明细数据不为空，才去进行公式计算
                if (!ValueUtil.isEmpty(details) && !ValueUtil.isEmpty(formulaList)) {
                    for (int i = 0; i < details.length(); i++) {
                        JSONObject item = details.getJSONObject(i);
                        for (int j = 0; j < formulaList.length(); j++) {
                            JSONObject formulaEntry = formulaList.getJSONObject(j);
                            String f2Params = formulaEntry.getString("formulaParams");
                            String formula2 = formulaEntry.getString("formula");
                            String f2Target = formulaEntry.getString("formulaTargetField");
                            JSONArray targetFields = new JSONArray(f2Target);
                            // Parameters are split on commas here, while this field's own formulas
                            // use ValueUtil.splitString.
                            String[] split = f2Params.split(",");
                            // 遍历当前公式的所有字段和参数
                            for (int k = 0; k < split.length; k++) {
                                String str = split[k];
                                String formular2 = "";
                                // 如果是字段，则代入被改变的字段值
                                if (str.contains("$")) formular2 = formula2.replace(str, toScriptLiteral(evaluate.trim()));
                                    // 如果是百分比，获取明细联动字段，再去获取明细内联动字段的总和
                                else if (str.contains("+")) {
                                    // For a "+" parameter, the column named without "+" is summed
                                    // over all rows: percent field "+amt" with rows 30 and 70
                                    // substitutes 100.0. A zero total substitutes "1", not "0".
                                    double dataPercentNumber = 0;
                                    // 先初始化一个map集合，用来装计算出来百分比总和的集合
                                    HashMap<String, Double> dataPercent = new HashMap<>();
                                    // 再获取联动字段集合，然后进行强制类型转化
                                    ArrayList<String> percentField = ((DetailField) detailField).percentField;
                                    // 存在联动字段时进行数据的计算，联动数字总和的方程式，以联动字段为key值，计算的结果为value，放进上面的Hashmap集合里
                                    if (percentField.size() > 0) {
                                        try {
                                            for (int j1 = 0; j1 < percentField.size(); j1++) {
                                                double percentValue = 0.0;
                                                String percent = percentField.get(j1);
                                                for (int l = 0; l < details.length(); l++) {
                                                    JSONObject obj = details.getJSONObject(l);
                                                    // obj.get throws when a row lacks the column, which
                                                    // stops the summing for all percent fields; the sums
                                                    // gathered before that point are still used.
                                                    Object columnValue = obj.get(percent.replace("+", ""));
                                                    if (!ValueUtil.isEmpty(columnValue)) {
                                                        percentValue += Double.valueOf(columnValue.toString());
                                                    }
                                                }
                                                dataPercent.put(percent, percentValue);
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    // 遍历完成之后再去判断，里面有没有这个联动字段，有则将联动字段对应的value代入公式，为零则用1代入
                                    if (dataPercent.containsKey(str)) {
                                        dataPercentNumber = dataPercent.get(str);
                                    }
                                    if (dataPercentNumber != 0) {
                                        formular2 = formula2.
                                                replace(str,
                                                        String.valueOf(dataPercentNumber));
                                    } else {
                                        formular2 = formula2.replace(str, "1");
                                    }
                                    // 最后一种情况是字段的情况，则在遍历内容中获取并进行计算
                                } else {
                                    // item.get throws when the row has no such column. That
                                    // exception reaches the outermost catch and ends the update of
                                    // this row and all later rows, and updateDetail is not called
                                    // for them.
                                    Object columnValue = item.get(str);
                                    if (!ValueUtil.isEmpty(String.valueOf(columnValue))) {
                                        formular2 = formula2.replace(str,
                                                toScriptLiteral(String.valueOf(columnValue).trim()));
                                    } else {
                                        formular2 = formula2.replace(str, "0");
                                    }
                                }
                                // Unlike the other methods, the evaluated string is formula2
                                // itself, so the empty check below skips only an empty formula.
                                formula2 = formular2;
                                Log.e("formula", formula2);
                            }
                            try {// 如果公式存在就计算，不存在就不去做了
                                if (!formula2.equals("")) {
                                    Object eval = jse.eval(formula2);
                                    String result = String.valueOf(eval).trim();
                                    // 将计算结果写入目标字段
                                    for (int k = 0; k < targetFields.length(); k++) {
                                        JSONObject target = targetFields.getJSONObject(k);
                                        String targetFieldName = target
                                                .getString("formulaTargetField");
                                        item.put(targetFieldName, result);
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        ((DetailField) detailField).updateDetail(i, item);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
