/*
 * Form field that shows a value picked from a related record list. A tap reads the popupCfg
 * parameter and looks up the current value of another form field through the activity's field map.
 * Each condition entry whose relationValue array contains that value is handed to
 * toSelectListField. That method stores the entry's hidden name, value field and extra values on
 * this widget, registers the widget as activity.toSetField, and starts SelectListActivity for a
 * result. setValue and the clear button both switch the label between a large, padded look when
 * empty and a small, tight look above a shown value.
 */
package com.talvidor.crmv.widget;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.talvidor.crmv.Global;
import com.talvidor.crmv.R;
import com.talvidor.crmv.activity.FormActivity;
import com.talvidor.crmv.activity.SelectListActivity;
import com.talvidor.crmv.util.ModuleUtil;
import com.talvidor.crmv.util.ValueUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 相关列表
 */
public class SelectListTextField extends BaseField {
    /**
     * Clear button; tapping it empties and hides the shown value, then hides itself.
     */
    private ImageView clear;
    private TextView valueField;
    /**
     * Column name taken from the matched condition's valueField, read back through
     * getSelectValueField.
     */
    private String selectValueField;
    /**
     * Set from the matched condition's hiddenName key each time a selection is launched.
     */
    private String hiddenName;
    /**
     * Only ever assigned through setHiddenNameValue; nothing in this class reads or clears it.
     */
    private String hiddenNameValue;

    /**
     * Raw extraValues string from the matched condition, stored unparsed.
     */
    private String extraValues;
    private String viewId;


    public SelectListTextField(Context context, AttributeSet rest) {
        super(context, rest);
    }

    public SelectListTextField(Context context, AttributeSet rest, int defStyle) {
        super(context, rest, defStyle);
    }

    public SelectListTextField(FormActivity activity, JSONObject params, boolean readonly) {
        super(activity, params, readonly);
        init();
    }

    /**
     * Looks up child views by id, so it relies on the layout from getRes already being in place
     * when the constructor calls it.
     */
    public void init() {
        valueField = (TextView) findViewById(R.id.field_value);
        clear = (ImageView) findViewById(R.id.button_clear);
        clear.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Same styling as the empty branch of setValue: 16sp label with 12dp top padding.
                // Only the text is cleared; hiddenName and the other stored strings are kept.
                valueField.setVisibility(View.GONE);
                labelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                int top = Global.dip2px(activity, 12);
                labelView.setPadding(0, top, 0, 0);
                valueField.setText("");
                clear.setVisibility(View.GONE);

            }
        });
        // The tap listener is only attached when the field starts editable. The isReadOnly check
        // inside it also blocks taps if setReadOnly(true) is called later.
        if (!readOnly) {
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!isReadOnly()) toSelect();
                }
            });
        }
        setReadOnly(readOnly);

        // The selection arrow is hidden for read-only fields; it is not shown again if the field
        // later becomes editable.
        ImageView select = (ImageView) findViewById(R.id.select);
        if (isReadOnly())
            select.setVisibility(View.GONE);
    }

    /**
     * Example: popupCfg {"relationField":"type","conditions":[{"relationValue":["A","B"],...}]}
     * and the field "type" holds "B". The loop matches "B" and calls toSelectListField with that
     * entry. Values are compared as strings, so 2 and "2" match. An empty relation value, or no
     * match at all, shows an error toast instead.
     */
    public void toSelect() {
        // Without popupCfg, a global message is shown and nothing is launched.
        if (this.params.has("popupCfg")) {
            try {
                String popupCfg = this.params.getString("popupCfg");
                JSONObject jsonObject = new JSONObject(popupCfg);
                String relationField = jsonObject.getString("relationField");
                BaseField baseField = this.activity.getfield().get(relationField);
                // A relationField missing from the form gives null, which the empty check below
                // treats like an empty value.
                Object value = baseField == null ? null : baseField.getValue(false);
                String condition = jsonObject.getString("conditions");
                JSONArray jsonArray = new JSONArray(condition);
                if (!ValueUtil.isEmpty(value)) {
                    boolean flag = true;
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject options = jsonArray.getJSONObject(i);
                        // Entries whose relationValue is not a JSON array are skipped and can
                        // never match.
                        Object relationValues = options.get("relationValue");
                        if (relationValues instanceof JSONArray) {
                            for (int j = 0; j < ((JSONArray) relationValues).length(); j++) {
                                Object relationValue = ((JSONArray) relationValues).get(j);
                                if (relationValue.toString().equals(value.toString())) {
                                    // There is no break, so every matching entry and value
                                    // triggers its own launch.
                                    this.toSelectListField(options);
                                    flag = false;
                                }
                            }
                        }
                    }
                    if (flag) {
                        Toast.makeText(this.activity, getLabel() + "配置错误", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(this.activity, getLabel() + "配置错误", Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            Global.showMessage("视图条件配置错误");
        }

    }

    /**
     * All six keys are read with getString before anything is stored. A missing key therefore
     * throws before this widget's fields or activity.toSetField change.
     */
    public void toSelectListField(JSONObject options) {
        try {
            String moduleId = options.getString("moduleId");
            String paramViewId = options.getString("paramViewId");
            String hiddenName = options.getString("hiddenName");
            String valueField = options.getString("valueField");
            String extraCondition = options.getString("extraCondition");
            String extraValues = options.getString("extraValues");
            this.setExtraValues(extraValues);
            this.setSelectValueField(valueField);
            this.setHiddenName(hiddenName);
            // Tells the form activity which field started the selection, before the list screen is
            // opened.
            activity.toSetField = this;
            Intent intent = Global.createIntent(ModuleUtil.transformModule
                            (moduleId), paramViewId, SelectListActivity.class,
                    activity);
            // Global.createIntent can return null, and then a toast reports that the view is not
            // set up. In that case the values stored above stay on this widget.
            if (intent == null) {
                Toast.makeText(activity, this.getLabel() + "视图未配置", Toast.LENGTH_SHORT).show();
            } else {
                // extraCondition is a JSON array string of filter entries, rewritten below into
                // the key names put into the intent extra.
                if (!ValueUtil.isEmpty(extraCondition)) {
                    try {
                        JSONArray jsonArray = new JSONArray(extraCondition);
                        JSONArray jsonArrayNew = new JSONArray();
                        // Example: {"fieldName":"city","operator":"eq","userFieldValue":"X",...}
                        // becomes
                        // {"searchFieldName":"city","searchFieldOperation":"eq","searchFieldValue":"X",...}.
                        // startDate and endDate become startDateFieldValue and endDateFieldValue;
                        // the other keys keep their names.
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject object = jsonArray.getJSONObject(i);
                            JSONObject objectNew = new JSONObject();
                            String fieldName = object.getString("fieldName");
                            String fieldNameText = object.getString("fieldNameText");
                            String operator = object.getString("operator");
                            String operatorText = object.getString("operatorText");
                            String userFieldValue = object.getString("userFieldValue");
                            String userFieldTextValue = object.getString("userFieldTextValue");
                            String dbType = object.getString("dbType");
                            String startDate = object.getString("startDate");
                            String endDate = object.getString("endDate");
                            objectNew.put("searchFieldName", fieldName);
                            objectNew.put("fieldNameText", fieldNameText);
                            objectNew.put("searchFieldOperation", operator);
                            objectNew.put("operatorText", operatorText);
                            objectNew.put("searchFieldValue", userFieldValue);
                            objectNew.put("userFieldTextValue", userFieldTextValue);
                            objectNew.put("dbType", dbType);
                            objectNew.put("startDateFieldValue", startDate);
                            objectNew.put("endDateFieldValue", endDate);
                            jsonArrayNew.put(objectNew);
                        }
                        intent.putExtra("searchConditionExtra", jsonArrayNew.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // The selected record comes back to the form activity under request code 24.
                activity.startActivityForResult(intent, 24);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Only stores the flag; it neither adds nor removes the tap listener nor changes the arrow's
     * visibility.
     */
    @Override
    public void setReadOnly(boolean readonly) {
        this.readOnly = readonly;

    }

    @Override
    public int getRes() {
        return R.layout.widget_selectlistfield;
    }

    /**
     * Clears the text only; the value view and label keep their current visibility and size.
     */
    @Override
    public void reset() {
        valueField.setText("");

    }

    /**
     * Returns the shown text whether or not the form is submitting; after a clear this is an empty
     * string.
     */
    @Override
    public Object getValue(boolean isSubmit) {
        return valueField.getText().toString();
    }

    /**
     * Three cases: an empty value with a defValue param while activity.isAdd shows the default;
     * any other empty value hides the value view; a non-empty value shows its toString.
     */
    @Override
    public void setValue(Object value) {
        if (ValueUtil.isEmpty(value)) {
            if (params.has("defValue") && activity.isAdd) {
                try {
                    valueField.setVisibility(View.VISIBLE);
                    labelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                    labelView.setPadding(0, 0, 0, 0);
                    valueField.setText(params.getString("defValue"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                valueField.setVisibility(View.GONE);
                labelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                int top = Global.dip2px(activity, 12);
                labelView.setPadding(0, top, 0, 0);
                valueField.setText("");
            }
        } else {
            valueField.setVisibility(View.VISIBLE);
            labelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            labelView.setPadding(0, 0, 0, 0);
            valueField.setText(value.toString());
        }
    }

    @Override
    public int getValueType() {
        return 1;
    }

    /**
     * Never blocks form submission, whether or not the field is required.
     */
    @Override
    public boolean validate() {
        return true;
    }

    public void setExtraValues(String extraValues) {
        this.extraValues = extraValues;
    }

    public String getExtraValues() {
        return this.extraValues;
    }

    public void setHiddenName(String hiddenName) {
        this.hiddenName = hiddenName;
    }

    public void setHiddenNameValue(String hiddenNameValue) {
        this.hiddenNameValue = hiddenNameValue;
    }

    public String getHiddenName() {
        return this.hiddenName;
    }

    public String getHiddenNameValue() {
        return this.hiddenNameValue;
    }

    public void setSelectValueField(String valueField) {
        this.selectValueField = valueField;
    }

    public String getSelectValueField() {
        return this.selectValueField;
    }
}
